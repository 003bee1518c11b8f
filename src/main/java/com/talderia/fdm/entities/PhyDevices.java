/*
 * Keeps the device table, keyed by MacAddr, with each device's bus, address and type. Save inserts
 * those four columns, and UpdateDevice, UpdateType and DeleteDevice select their row by MacAddr.
 * The load queries join Positions and UIPositions to add group, description and screen-position
 * details. UnPackRow copies one such joined row into this instance's fields. HasDev closes its own
 * cursor, while the other readers hand their open cursor to the caller.
 */
package com.talderia.fdm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备实体
 *
 */
public class PhyDevices extends Entity {
	/**
	 * Shared instance; UnPackRow overwrites its fields with each row it reads.
	 */
	public static PhyDevices pd = new PhyDevices();
	private int groupNo;
	private int deviceNo;
	private int errorCount;
	private String groupDesc;
	private String deviceDesc;
	public int BusNo;
	public int Address;
	public int TypeId;
	public int MacAddr;
	public String Position;
	/**
	 * Starts empty, and UnPackRow also replaces a null with empty text.
	 */
	public String shadowName = "";
	
	
	public int getUiPosition() {
		return uiPosition;
	}

	public void setUiPosition(int uiPosition) {
		this.uiPosition = uiPosition;
	}

	private int uiPosition;
	
	

	public int getGroupNo() {
		return groupNo;
	}
	
	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public int getDeviceNo() {
		return deviceNo;
	}

	public void setDeviceNo(int deviceNo) {
		this.deviceNo = deviceNo;
	}

	public int getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}
	
	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	public String getDeviceDesc() {
		return deviceDesc;
	}

	public void setDeviceDesc(String deviceDesc) {
		this.deviceDesc = deviceDesc;
	}

	public int getMacAddr() {
		return MacAddr;
	}

	public void setMacAddr(int macAddr) {
		MacAddr = macAddr;
	}
	
	public int getBusNo() {
		return BusNo;
	}

	public void setBusNo(int busNo) {
		BusNo = busNo;
	}

	public int getAddress() {
		return Address;
	}

	public void setAddress(int address) {
		Address = address;
	}

	public int getTypeId() {
		return TypeId;
	}

	public void setTypeId(int typeId) {
		TypeId = typeId;
	}

	public String getPosition() {
		return Position;
	}

	public void setPosition(String position) {
		Position = position;
	}
	/**
	 * 所有设备列表
	 * 列表包含设备分区信息
	 * @return Cursor 
	 */
	public Cursor LoadAllDevices() {
		// The filter on c.UIPosition drops devices that have no UIPositions row, because a null
		// from the outer join fails both comparisons. Only devices with a non-empty, non-zero
		// position are listed, sorted by bus and then by position.
		String sqlStr = "select a.*,c.UIPosition,b.ShadowName,b.GroupNo,b.GroupDesc,b.DeviceNo,b.DeviceDesc,b.ErrorCount " +
				        "from PhyDevices a " +
				        "LEFT OUTER JOIN Positions b ON a.MacAddr = b.MacAddr " +
						"LEFT OUTER JOIN UIPositions c ON a.MacAddr = c.MacAddr " +
						"where c.UIPosition != '' " +
						"and c.UIPosition != 0 " +
						"ORDER BY BusNo ASC, UIPosition ASC";
		Cursor c  = DoSqlRead(sqlStr);
		return c;
	}
	/**
	 * 类型ID大于127的设备列表
	 * @return Cursor 
	 */
	public Cursor LoadAllDevicesDM() {
		// Same rows as LoadAllDevices, limited to TypeId above 127 and sorted by position alone,
		// so positions from different buses interleave.
		String sqlStr = "select a.*,c.UIPosition,b.ShadowName,b.GroupNo,b.GroupDesc,b.DeviceNo,b.DeviceDesc,b.ErrorCount " +
				        "from PhyDevices a " +
				        "LEFT OUTER JOIN Positions b ON a.MacAddr = b.MacAddr " +
						"LEFT OUTER JOIN UIPositions c ON a.MacAddr = c.MacAddr " +
						"where c.UIPosition != '' " +
						"and c.UIPosition != 0 " +
						"and a.TypeId > 127 " +
						"ORDER BY UIPosition ASC";
		Cursor c  = DoSqlRead(sqlStr);
		return c;
	}
	
	/**
	 * Writes all four columns to the row whose macaddr equals MacAddr. macaddr is set to its own
	 * value, so this method never changes the key and cannot move a device to another MacAddr.
	 */
	public void UpdateDevice() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("busNo", Integer.toString(BusNo));
		keyValue.put("address", Integer.toString(Address));
		keyValue.put("typeId", Integer.toString(TypeId));
		keyValue.put("macaddr", Integer.toString(MacAddr));
		
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(MacAddr));
		String sqlStr = GenUpdateSql("PhyDevices", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	/**
	 * Changes only the type of the row selected by MacAddr.
	 */
	public void UpdateType() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("typeId", Integer.toString(TypeId));
		
		Map<String, String> index = new HashMap<String, String>();
		index.put("macaddr", Integer.toString(MacAddr));
		String sqlStr = GenUpdateSql("PhyDevices", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	public void SaveDevice() {
		Persistence();
	}

	public void DeleteAll() {
		String sql = "DELETE FROM PhyDevices";
		DoSqlNonQuery(sql);
	}
	
	/**
	 * 删除指定设备
	 */
	public void DeleteDevice() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("macaddr", Integer.toString(MacAddr));
		// Removes at most one row, because MacAddr is the table key.
		String sqlStr = GenDeleteSql("PhyDevices",keyValue);
		DoSqlNonQuery(sqlStr);
	}
	/**
	 * 删除指定回路上的设备
	 * @param busNo
	 */
	public void DeleteByBus(int busNo) {
		// Removes every device on that bus at once.
		String sql = "DELETE FROM PhyDevices where BusNo = "+busNo;
		DoSqlNonQuery(sql);
	}
	
	//从数据行记录获得实体的具体值
	public void UnPackRow(Cursor c) {
		// Expects a row that carries the joined columns, such as one from LoadAllDevices or
		// LoadAllDevicesDM; rows from ResearchDev or getBusDev lack GroupNo, DeviceNo and the
		// other Positions columns.
		BusNo=c.getInt(c.getColumnIndex("BusNo"));
		Address=c.getInt(c.getColumnIndex("Address"));
		TypeId=c.getInt(c.getColumnIndex("TypeId"));
		MacAddr=c.getInt(c.getColumnIndex("MacAddr"));
		groupNo=c.getInt(c.getColumnIndex("GroupNo"));
		deviceNo=c.getInt(c.getColumnIndex("DeviceNo"));
		errorCount=c.getInt(c.getColumnIndex("ErrorCount"));
		uiPosition = c.getInt(c.getColumnIndex("UIPosition"));
		// Null text from an unmatched Positions row becomes empty, so after unpacking these three
		// getters do not return null.
		shadowName = c.getString(c.getColumnIndex("ShadowName")) == null ? "" : c.getString(c.getColumnIndex("ShadowName"));
		groupDesc = c.getString(c.getColumnIndex("GroupDesc")) == null ? "" : c.getString(c.getColumnIndex("GroupDesc"));
		deviceDesc = c.getString(c.getColumnIndex("DeviceDesc")) == null ? "" : c.getString(c.getColumnIndex("DeviceDesc"));
	}
	
	/**
	 * PhyDevices,实时设备表,存储所有的设备地址和地址对应的设备类型
	 */
	public void CreateTable() {
		// MacAddr is the key that every update and delete here selects on, so each MacAddr appears
		// in at most one row.
		String sqlStr = "CREATE TABLE PhyDevices(" +
				"BusNo INTEGER NOT NULL," +//总线号
				"Address INTEGER NOT NULL," +//地址
				"MacAddr INTEGER, " +//器件硬地址
				"TypeId INTEGER, " +//类型ID
				"PRIMARY KEY(MacAddr))";
				DoSqlNonQuery(sqlStr);
	}

	@Override
	public void Save() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("busNo", Integer.toString(BusNo));
		keyValue.put("address", Integer.toString(Address));
		keyValue.put("typeId", Integer.toString(TypeId));
		keyValue.put("macaddr", Integer.toString(MacAddr));
		String sqlStr = GenInsertSql("PhyDevices",keyValue);
		DoSqlNonQuery(sqlStr);
	}
	
	//查询某个设备
	public Cursor ResearchDev(int macaddr){
		// Adds only the UI position, through a left join, so a device with no UIPositions row is
		// still returned, with a null position.
		String sqlStr = "select a.*, b.UIPosition from PhyDevices a left join UIPositions b on a.MacAddr = b.MacAddr where a.MacAddr = "
				         + macaddr;
		Cursor c = DoSqlRead(sqlStr);
		return c;
	}
	//判断某个设备是否存在
	public boolean HasDev(int macaddr){
		boolean result = false;
		String sqlStr = "select a.* from PhyDevices a where a.MacAddr = "+macaddr;
		Cursor c = DoSqlRead(sqlStr);
		// Only the existence of a first row is checked.
		if(c.moveToNext()){
			result = true;
		}
		c.close();
		return result;
	}
	//判断某个设备是否存在
	public boolean HasDev(int busNo,int address){
		// Returns true if any device sits at that bus and address, even if several do.
		boolean result = false;
		String sqlStr = "select a.* from PhyDevices a where a.BusNo = "+busNo+" and a.Address = "+address;
		Cursor c = DoSqlRead(sqlStr);
		if(c.moveToNext()){
			result = true;
		}
		c.close();
		return result;
	}
	//获得某个回路上的所有设备
	public Cursor getBusDev(int busNo) {
		// Returns plain table rows, without the joined Positions or UIPositions columns.
		String sqlStr = "select a.* from PhyDevices a where a.BusNo = "+busNo;
		Cursor c  = DoSqlRead(sqlStr);
		return c;
	}
}
