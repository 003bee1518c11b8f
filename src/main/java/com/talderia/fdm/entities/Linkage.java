/*
 * Holds linkage rule records in the Linkage table: a device's bus and address, an area number,
 * three rule texts, a position and an enabled state. Save inserts a new row, while UpdateLinkage
 * and DeleteLinkage act on the row that has this instance's id. The query methods return open
 * cursors and leave closing them to the caller. isLinkage exists only in memory and is never
 * written. SplitRules breaks stored rule text into its parts.
 */
package com.talderia.fdm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.util.HashMap;
import java.util.Map;

/**
 * 联动关系实体
 *
 */
public class Linkage extends Entity {
	
	/**
	 * Shared instance whose fields persist between uses.
	 */
	public static Linkage lin = new Linkage();
	
	private int id;
	private int areaNum;
	private int busNo;
	private int address;
	private String installPosition = "";//安装位置
	private String Rules1 = "";
	private String Rules2 = "";
	private String Rules3 = "";
	private int state = 1;//状态（1有效 0无效）
	
	/**
	 * Belongs to no stored column; only setLinkage changes it.
	 */
	private boolean isLinkage = false;//是否已联动，默认是没有联动
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAreaNum() {
		return areaNum;
	}

	public void setAreaNum(int areaNum) {
		this.areaNum = areaNum;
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

	public String getInstallPosition() {
		return installPosition;
	}

	public void setInstallPosition(String installPosition) {
		this.installPosition = installPosition;
	}
	
	public String getRules1() {
		return Rules1;
	}

	public void setRules1(String rules1) {
		Rules1 = rules1;
	}

	public String getRules2() {
		return Rules2;
	}

	public void setRules2(String rules2) {
		Rules2 = rules2;
	}

	public String getRules3() {
		return Rules3;
	}

	public void setRules3(String rules3) {
		Rules3 = rules3;
	}

	/**
	 * Returns a label rather than the number: one text for 1 and another for every other value, so
	 * 0 and any other value read the same.
	 */
	public String getState() {
		String stateStr = "启用";
		if(state != 1){
			stateStr = "禁用";
		}
		return stateStr;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public boolean isLinkage() {
		return isLinkage;
	}

	public void setLinkage(boolean isLinkage) {
		this.isLinkage = isLinkage;
	}
	
	@Override
	public void Save() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("BusNo", Integer.toString(busNo));
		keyValue.put("Address", Integer.toString(address));
		keyValue.put("AreaNum", Integer.toString(areaNum));
		// Appending "" turns a null rule into the text "null"; UpdateLinkage passes the field
		// without it.
		keyValue.put("Rules1", Rules1 + "");
		keyValue.put("Rules2", Rules2 + "");
		keyValue.put("Rules3", Rules3 + "");
		keyValue.put("Position", installPosition);
		keyValue.put("State", state + "");
		String sqlStr = GenInsertSql("Linkage",keyValue);
		DoSqlNonQuery(sqlStr);
	}
	//创建表
	public void CreateTable(){
		String sql = "CREATE TABLE Linkage(" +
				"ID INTEGER PRIMARY KEY AUTOINCREMENT," +//ID
				"BusNo INTEGER," +//总线编号
				"Address INTEGER," +//设备地址
				"AreaNum INTEGER," +//分区号
				"Rules1 VARCHAR(200)," +//规则1
				"Rules2 VARCHAR(200)," +//规则2
				"Rules3 VARCHAR(200)," +//规则3
				"Position VARCHAR(100)," +//安装位置
				"State INTEGER" +//状态（1有效 0无效）
				")";
		DoSqlNonQuery(sql);
	}
	//保存联动信息
	public void SaveLinkage() {
		Persistence();
	}
	//修改联动信息
	public void UpdateLinkage() {
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("BusNo", Integer.toString(busNo));
		keyValue.put("Address", Integer.toString(address));
		keyValue.put("AreaNum", Integer.toString(areaNum));
		keyValue.put("Rules1", Rules1);
		keyValue.put("Rules2", Rules2);
		keyValue.put("Rules3", Rules3);
		// This lower-case key still names the Position column, because SQLite column names ignore
		// case.
		keyValue.put("position", installPosition);
		keyValue.put("State", state + "");
		
		Map<String, String> index = new HashMap<String, String>();
		// ID is the only condition, so id must come from a loaded row; the default 0 matches
		// nothing, because AUTOINCREMENT ids start at 1.
		index.put("ID", Integer.toString(id));
		String sqlStr = GenUpdateSql("Linkage", index, keyValue);
		DoSqlNonQuery(sqlStr);
	}
	//删除联动
	public void DeleteLinkage(){
		Map<String, String> keyValue = new HashMap<String, String>();
		// Follows the same id rule as UpdateLinkage.
		keyValue.put("ID", Integer.toString(id));
		String sqlStr = GenDeleteSql("Linkage",keyValue);
		DoSqlNonQuery(sqlStr);
	}
	//加载已启用的联动信息
	public Cursor LoadLinkage(){
		// Returns only enabled rows (State 1); LoadAllLinkage also returns the disabled ones.
		String sqlStr = "select * from Linkage where State = 1";
		Cursor c = DoSqlRead(sqlStr);
		return c;
	}
	//加载所有联动信息
	public Cursor LoadAllLinkage(){
		String sqlStr = "select * from Linkage";
		Cursor c = DoSqlRead(sqlStr);
		return c;
	}
	//根据ID进行查询
	public Cursor LinkageSelect(int id){
		String sqlStr = "select * from Linkage where ID = " + id;
		Cursor cursor = DoSqlRead(sqlStr);
		return cursor;
	}
	//根据总线编号和设备地址号进行联动查询
	public Cursor linkageSelectCursor(int busno,int address){
		String sqlStr = "select * from Linkage where BusNo = " + busno + " and Address = " + address;
		Cursor cursor = DoSqlRead(sqlStr);
		return cursor;
	}
	/**
	 * Splits joined rule text that ends with a separator: "3,7," gives ["3","7"], and empty text
	 * names nothing.
	 */
	public static String[] SplitRules(String rules){
		// Expects non-null text that ends in a separator, because the last character is always
		// cut: "3,7" yields only ["3"], and a lone "," yields one empty string.
		return rules.isEmpty() ? new String[0] : rules.substring(0, rules.length() - 1).split(",");
	}
	//根据分区号进行联动查询
	public Cursor linkageSelectByArea(int areaNum){
		// Filters on State 1 as well as on the area, so disabled rules for that area are left out.
		String sqlStr = "select * from Linkage where State = 1 and AreaNum = " + areaNum;
		Cursor cursor = DoSqlRead(sqlStr);
		return cursor;
	}
	
}
