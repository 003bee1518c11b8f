package com.talderia.fdm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Row of the UIPositions table: the screen slot (1..200) a device takes on its bus.
 */
public class UIPositions extends Entity
{
	/**
	 * Shared instance for table-wide operations.
	 */
	public static UIPositions p = new UIPositions();

	private int macAddr;
	private int busNo;
	private int uiPosition;

	public void setMacAddr(int macAddr) { this.macAddr = macAddr; }
	public void setBusNo(int busNo) { this.busNo = busNo; }
	public void setUiPosition(int uiPosition) { this.uiPosition = uiPosition; }

	@Override
	public void Save()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("MacAddr", Integer.toString(macAddr));
		keyValue.put("BusNo", Integer.toString(busNo));
		keyValue.put("UIPosition", Integer.toString(uiPosition));
		DoInsert("UIPositions", keyValue);
	}

	public void SavePosition()
	{
		Persistence();
	}

	/**
	 * 删除本设备(按硬地址)的位置
	 */
	public void Delete()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("MacAddr", Integer.toString(macAddr));
		// Removes at most one row, as MacAddr is the primary key.
		DoDelete("UIPositions", keyValue);
	}

	public void DeleteAll()
	{
		DoSqlNonQuery("DELETE FROM UIPositions");
	}

	public Cursor ResearchPosition(int macAddr)
	{
		// The left join keeps the slot row when Positions has no entry; the joined columns are
		// then null.
		return DoSqlRead("select a.*,b.GroupNo,b.GroupDesc,b.DeviceNo,b.DeviceDesc from UIPositions a " +
				"left outer join Positions b on a.MacAddr = b.MacAddr where a.MacAddr = ?", Integer.toString(macAddr));
	}

	public Cursor getBusUIPosition(int busNo)
	{
		return DoSqlRead("select * from UIPositions where BusNo = ?", Integer.toString(busNo));
	}

	/**
	 * 总线上找到但没有导入的设备
	 */
	public Cursor getNSyn()
	{
		// Devices on a bus that have no Positions row yet.
		return DoSqlRead("select * from UIPositions where MacAddr not in (select MacAddr from Positions)");
	}

	public int NSynCount()
	{
		return Aggregation("select count(*) from UIPositions where MacAddr not in (select MacAddr from Positions)");
	}

	/**
	 * UIPositions,界面位置表,存放设备在所在总线上的显示位置
	 */
	public void CreateTable()
	{
		// One slot per device: MacAddr is the key, and bus and slot are required.
		String sqlStr = "CREATE TABLE UIPositions(" +
				"MacAddr INTEGER NOT NULL," +
				"BusNo INTEGER NOT NULL," +
				"UIPosition INTEGER NOT NULL," +
				"PRIMARY KEY(MacAddr))";
		DoSqlNonQuery(sqlStr);
	}
}
