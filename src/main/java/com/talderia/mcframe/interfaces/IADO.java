package com.talderia.mcframe.interfaces;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库访问
 */
public interface IADO
{
	/** 打开已存在的数据库,打不开时返回false */
	boolean OpenDB(String dbPath);
	/**
	 * GetDB returns whatever OpenDB or SetDB stored last, or null.
	 */
	void SetDB(SQLiteDatabase db);
	SQLiteDatabase GetDB();
}
