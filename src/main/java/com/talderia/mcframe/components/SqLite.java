package com.talderia.mcframe.components;

import java.io.File;

import android.database.sqlite.SQLiteDatabase;

import com.talderia.mcframe.interfaces.IADO;

/**
 * SQLite数据库
 */
public class SqLite implements IADO
{
	private SQLiteDatabase db;

	@Override
	public boolean OpenDB(String dbPath)
	{
		// A missing file returns false and never creates one; db keeps its previous value.
		if (!new File(dbPath).exists())
			return false;
		try
		{
			db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void SetDB(SQLiteDatabase db)
	{
		// Replaces the handle without closing the previous one.
		this.db = db;
	}

	@Override
	public SQLiteDatabase GetDB()
	{
		return db;
	}
}
