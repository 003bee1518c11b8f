/*
 * Stores numbered areas with a text description in the Area table, keyed by AreaNum. Save inserts
 * a row, UpdateArea rewrites the row whose AreaNum equals the current field, DeleteArea removes
 * that row, and LoadAllArea returns a cursor over all rows. The static instance gives access
 * without building a new object.
 */
package com.talderia.fdm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

public class Area extends Entity
{
	public static Area area = new Area();
    
	private String desc;
	
	private int areaNum;
	
	public String getDesc()
	{
 		return desc;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	
	public int getAreaNum()
	{
		return areaNum;
	}
	
	public void setAreaNum(int areaNum)
	{
		this.areaNum = areaNum;
	}

	@Override
	public void Save()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("AreaNum", areaNum + "");
		keyValue.put("Desc", desc);
		String sqlStr = GenInsertSql("Area", keyValue);
		DoSqlNonQuery(sqlStr);
	}

	public void SaveArea()
	{
		Persistence();
	}

	public void UpdateArea()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("AreaNum", Integer.toString(areaNum));
		keyValue.put("Desc", desc);
		Map<String, String> index = new HashMap<String, String>();
		// The row is found by the current areaNum, so UpdateArea can change only the description;
		// changing areaNum first targets a different row.
		index.put("AreaNum", Integer.toString(areaNum));
		String sqlStr = GenUpdateSql("Area", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public void DeleteArea()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("AreaNum", Integer.toString(areaNum));
		String sqlStr = GenDeleteSql("Area", keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	//建表
	public  void CreateTable()
	{
		// AreaNum is the primary key, so saving a second area with an existing number breaks the
		// key.
		String sqlStr = "CREATE TABLE Area(AreaNum INTEGER PRIMARY KEY,"
                      + "Desc VARCHAR(100))";
		DoSqlNonQuery(sqlStr);
	}
	
	//加载所有区域信息
	public Cursor LoadAllArea()
	{
		String sqlStr = "SELECT * FROM Area";
		Cursor c = DoSqlRead(sqlStr);
		return c;	
	}
	

}
