/*
 * Keeps rows in the AlarmNode table that tie a node, identified by bus number, address and three
 * reserve values, to a linkage bus and address. Save inserts all seven fields. Update rewrites
 * only the linkage pair on rows matching the other five. The read methods return cursors filtered
 * by one key set or the other. CreateTable must have run before any of these.
 */
package com.talderia.fdm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

public class AlarmNode extends Entity
{
   /**
    * A shared instance for reaching the table and query methods without building a node.
    */
   public static AlarmNode an = new AlarmNode();
   /**
    * Not part of any column, so Save and Update never store it.
    */
   public int fireCount=0;
	
	private int linkageBusNo;
	
	private int linkageAddress;
	private int busNo;
	private int address;
	private int reserve1;
	private int reserve2;
	private int reserve3;
	
	
	
	public int getLinkageBusNo() {
		return linkageBusNo;
	}

	public void setLinkageBusNo(int linkageBusNo) {
		this.linkageBusNo = linkageBusNo;
	}

	public int getLinkageAddress() {
		return linkageAddress;
	}

	public void setLinkageAddress(int linkageAddress) {
		this.linkageAddress = linkageAddress;
	}

	public int getBusNo() {
		return busNo;
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getReserve1() {
		return reserve1;
	}

	public void setReserve1(int reserve1) {
		this.reserve1 = reserve1;
	}

	public int getReserve2() {
		return reserve2;
	}

	public void setReserve2(int reserve2) {
		this.reserve2 = reserve2;
	}

	public int getReserve3() {
		return reserve3;
	}

	public void setReserve3(int reserve3) {
		this.reserve3 = reserve3;
	}

	@Override
	public void Save()
	{
		Map<String, String> keyValue = new HashMap<String, String>();

		keyValue.put("LinkageBusNo", linkageBusNo + "");
		keyValue.put("LinkageAddress", linkageAddress + "");
		keyValue.put("BusNo", busNo + "");
		keyValue.put("Address", address + "");
		keyValue.put("Reserve1", reserve1 + "");
		keyValue.put("Reserve2", reserve2 + "");
		keyValue.put("Reserve3", reserve3 + "");
		
		String sqlStr = GenInsertSql("AlarmNode", keyValue);
		
		DoSqlNonQuery(sqlStr);
	}
	
	public void Update()
	{
		Map<String, String> keyValue = new HashMap<String, String>();

		keyValue.put("LinkageBusNo", linkageBusNo + "");
		keyValue.put("LinkageAddress", linkageAddress + "");
		
		
		// The node's own five values pick the rows, so a node can be re-linked but not moved by
		// Update.
		Map<String, String> index = new HashMap<String, String>();
		index.put("BusNo", busNo + "");
		index.put("Address", address + "");
		index.put("Reserve1", reserve1 + "");
		index.put("Reserve2", reserve2 + "");
		index.put("Reserve3", reserve3 + "");

		String sqlStr = GenUpdateSql("AlarmNode", index, keyValue);
		
		DoSqlNonQuery(sqlStr);
	}

	
	public Cursor LoadAllAlarmNode()
	{
		String sqlStr = "select * from AlarmNode";
		
		Cursor cursor = DoSqlRead(sqlStr);
		
		return cursor;
	}
	
	public Cursor Research(int busNo, int address, int reserve1, int reserve2, int reserve3)
	{
		// The ints are spliced in directly, so Research(1, 5, 0, 0, 0) reads "where BusNo = 1 and
		// Address = 5 and Reserve1 =0 and Reserve2 =0 and Reserve3 =0".
		String sqlStr = "select * from AlarmNode where BusNo = " + busNo + " and Address = "+ address 
				+ " and Reserve1 =" + reserve1 + " and Reserve2 =" + reserve2 + " and Reserve3 =" + reserve3;
		
		Cursor cursor = DoSqlRead(sqlStr);
		
		return cursor;
	}
	
	public Cursor LoadAlarmNode(int linkageBusNo, int linkageAddress)
	{
		// Returns every node bound to one linkage device; several rows may match.
		String sqlStr = "select * from AlarmNode where LinkageBusNo = " + linkageBusNo + " and LinkageAddress = "+ linkageAddress;
		
		Cursor cursor = DoSqlRead(sqlStr);
		
		return cursor;
	}
	
	public void SaveAlarmNode()
	{
		Persistence();
	}
	
	//建表
	public  void CreateTable()
	{		
		// ID is generated by the table and has no field, so Save never supplies it.
		String sqlStr = "CREATE TABLE AlarmNode(ID INTEGER PRIMARY KEY AUTOINCREMENT, LinkageBusNo INTEGER, LinkageAddress INTEGER, BusNo INTEGER, Address INTEGER, Reserve1 INTEGER, Reserve2 INTEGER, Reserve3 INTEGER)";

		DoSqlNonQuery(sqlStr);
	}

}
