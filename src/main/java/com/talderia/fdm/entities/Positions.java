package com.talderia.fdm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Row of the Positions table: group and door description per hardware address.
 */
public class Positions extends Entity
{
	/**
	 * Shared instance for table-wide calls such as CreateTable and the queries that do not use row
	 * fields.
	 */
	public static Positions p = new Positions();

	private int macAddr;
	private int groupNo;
	private int deviceNo;
	private int status = 0;
	private String groupDesc = "";
	private String deviceDesc = "";
	private String deviceName = "";
	private String deviceStyle = "";
	private String deviceType = "";
	private String custNo = "";
	private String projectNo = "";
	private String projectName = "";
	private String editTime = "";

	public int getMacAddr() { return macAddr; }
	public void setMacAddr(int macAddr) { this.macAddr = macAddr; }
	public int getGroupNo() { return groupNo; }
	public void setGroupNo(int groupNo) { this.groupNo = groupNo; }
	public int getDeviceNo() { return deviceNo; }
	public void setDeviceNo(int deviceNo) { this.deviceNo = deviceNo; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getGroupDesc() { return groupDesc; }
	public void setGroupDesc(String groupDesc) { this.groupDesc = groupDesc; }
	public String getDeviceDesc() { return deviceDesc; }
	public void setDeviceDesc(String deviceDesc) { this.deviceDesc = deviceDesc; }
	public String getDeviceName() { return deviceName; }
	public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
	public String getDeviceStyle() { return deviceStyle; }
	public void setDeviceStyle(String deviceStyle) { this.deviceStyle = deviceStyle; }
	public String getDeviceType() { return deviceType; }
	public void setDeviceType(String deviceType) { this.deviceType = deviceType; }
	public void setCustNo(String custNo) { this.custNo = custNo; }
	public void setProjectNo(String projectNo) { this.projectNo = projectNo; }
	public void setProjectName(String projectName) { this.projectName = projectName; }
	public String getEditTime() { return editTime; }
	public void setEditTime(String editTime) { this.editTime = editTime; }

	/**
	 * Every stored column except the key MacAddr, so an update built from it never rewrites the
	 * key.
	 */
	private Map<String, String> Info()
	{
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("GroupNo", Integer.toString(groupNo));
		keyValue.put("GroupDesc", groupDesc);
		keyValue.put("DeviceNo", Integer.toString(deviceNo));
		keyValue.put("DeviceDesc", deviceDesc);
		keyValue.put("DeviceName", deviceName);
		keyValue.put("DeviceStyle", deviceStyle);
		keyValue.put("DeviceType", deviceType);
		keyValue.put("CustNo", custNo);
		keyValue.put("ProjectNo", projectNo);
		keyValue.put("ProjectName", projectName);
		// The column is spelled Statue in the table, and UnPack reads the same name.
		keyValue.put("Statue", Integer.toString(status));
		keyValue.put("EditTime", editTime);
		return keyValue;
	}

	private Map<String, String> Index()
	{
		Map<String, String> index = new HashMap<String, String>();
		index.put("MacAddr", Integer.toString(macAddr));
		return index;
	}

	@Override
	public void Save()
	{
		Map<String, String> keyValue = Info();
		// An insert needs the key as well, which Info leaves out.
		keyValue.put("MacAddr", Integer.toString(macAddr));
		DoInsert("Positions", keyValue);
	}

	public void SavePosition()
	{
		Persistence();
	}

	public void UpdateInfo()
	{
		DoUpdate("Positions", Index(), Info());
	}

	/**
	 * 本机修改门的位置: 只改DeviceDesc, 并记下修改时间
	 */
	public void UpdatePosition()
	{
		// Only DeviceDesc and EditTime change; all other columns keep their stored values.
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("DeviceDesc", deviceDesc);
		keyValue.put("EditTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
		DoUpdate("Positions", Index(), keyValue);
	}

	public void UnPack(Cursor c)
	{
		// Columns are found by name, so the cursor must carry all of them, as select * does; a
		// missing column gives index -1 and the read fails.
		macAddr = c.getInt(c.getColumnIndex("MacAddr"));
		groupNo = c.getInt(c.getColumnIndex("GroupNo"));
		deviceNo = c.getInt(c.getColumnIndex("DeviceNo"));
		status = c.getInt(c.getColumnIndex("Statue"));
		groupDesc = Text(c, "GroupDesc");
		deviceDesc = Text(c, "DeviceDesc");
		deviceName = Text(c, "DeviceName");
		deviceStyle = Text(c, "DeviceStyle");
		deviceType = Text(c, "DeviceType");
		custNo = Text(c, "CustNo");
		projectNo = Text(c, "ProjectNo");
		projectName = Text(c, "ProjectName");
		editTime = Text(c, "EditTime");
	}

	/**
	 * A NULL text column becomes an empty string, so the fields are never null.
	 */
	private static String Text(Cursor c, String column)
	{
		String s = c.getString(c.getColumnIndex(column));
		return s == null ? "" : s;
	}

	public Cursor ResearchPosition(int macAddr)
	{
		return DoSqlRead("select * from Positions where MacAddr = ?", Integer.toString(macAddr));
	}

	public Cursor CountOfGroup(int groupNo)
	{
		// One row, with the result in a column named count.
		return DoSqlRead("select count(*) as count from Positions where GroupNo = ?", Integer.toString(groupNo));
	}

	public Cursor LoadAll()
	{
		return DoSqlRead("select * from Positions");
	}

	/**
	 * 已导入但上次扫描没有找到的设备
	 */
	public Cursor getNSyn()
	{
		// Imported rows whose MacAddr has no PhyDevices row.
		return DoSqlRead("select * from Positions where MacAddr not in (select MacAddr from PhyDevices)");
	}

	public int NSynCount()
	{
		return Aggregation("select count(*) from Positions where MacAddr not in (select MacAddr from PhyDevices)");
	}

	public int SynCount()
	{
		return Aggregation("select count(*) from Positions where MacAddr in (select MacAddr from PhyDevices)");
	}

	/**
	 * Positions,设备位置表,按器件硬地址存放分组和门的描述
	 */
	public void CreateTable()
	{
		// MacAddr is the primary key, so a second insert for the same address conflicts.
		String sqlStr = "CREATE TABLE Positions(" +
				"MacAddr INTEGER NOT NULL," +
				"GroupNo INTEGER,GroupDesc VARCHAR(100)," +
				"DeviceNo INTEGER,DeviceDesc VARCHAR(100)," +
				"ShadowName VARCHAR(100),ErrorCount INTEGER," +
				"DeviceName VARCHAR(100),DeviceStyle VARCHAR(100),DeviceType VARCHAR(100)," +
				"CustNo VARCHAR(50),ProjectNo VARCHAR(50),ProjectName VARCHAR(100)," +
				"Statue INTEGER DEFAULT 0,EditTime VARCHAR(50) DEFAULT ''," +
				"PRIMARY KEY(MacAddr))";
		DoSqlNonQuery(sqlStr);
	}
}
