/*
 * Reads fault events through a view that joins each event to its device and position descriptions,
 * with optional filters held in the instance. Callers set BusNo, Address, ExceptionType or the
 * time bounds, then call GetData for one page or GetCount for the total. Both methods build the
 * same where clause in AppendSql and pass TimeArgs as the values for its placeholders. Save does
 * nothing, so this entity only reads, and CreateView builds the view it queries.
 */
package com.talderia.fdm.entities;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ExceptionEventsView extends Entity
{
	/**
	 * Shared instance: filters set on it remain for later queries until they are reset.
	 */
	public static ExceptionEventsView eev = new ExceptionEventsView();
	/**
	 * Zero here, and in Address, means no filter on that column.
	 */
	private int BusNo;
	private int Address;
	private int TypeId;
	private String Position;
	private String ExceptionType;
	private String ExceptionContent;
	private float MeasValue;
	private Calendar HappenedTime;
	private Calendar HappenedTimeStart;
	private Calendar HappenedTimeEnd;
	
	public int getBusNo()
	{
		return BusNo;
	}
	public void setBusNo(int busNo)
	{
		BusNo = busNo;
	}
	public int getAddress()
	{
		return Address;
	}
	public void setAddress(int address)
	{
		Address = address;
	}
	public int getTypeId()
	{
		return TypeId;
	}
	public void setTypeId(int typeId)
	{
		TypeId = typeId;
	}
	public String getPosition()
	{
		return Position;
	}
	public void setPosition(String position)
	{
		Position = position;
	}
	public String getExceptionType()
	{
		return ExceptionType;
	}
	public void setExceptionType(String exceptionType)
	{
		ExceptionType = exceptionType;
	}
	public String getExceptionContent()
	{
		return ExceptionContent;
	}
	public void setExceptionContent(String exceptionContent)
	{
		ExceptionContent = exceptionContent;
	}
	public float getMeasValue()
	{
		return MeasValue;
	}
	public void setMeasValue(float measValue)
	{
		MeasValue = measValue;
	}
	public Calendar getHappenedTime()
	{
		return HappenedTime;
	}
	public void setHappenedTime(Calendar happenedTime)
	{
		HappenedTime = happenedTime;
	}
	public Calendar getHappenedTimeStart()
	{
		return HappenedTimeStart;
	}
	public void setHappenedTimeStart(Calendar happenedTimeStart)
	{
		HappenedTimeStart = happenedTimeStart;
	}
	public Calendar getHappenedTimeEnd()
	{
		return HappenedTimeEnd;
	}
	public void setHappenedTimeEnd(Calendar happenedTimeEnd)
	{
		HappenedTimeEnd = happenedTimeEnd;
	}

	@Override
	public void Save()
	{
	}
	private String GroupDesc;
	public String getGroupDesc()
	{
		return GroupDesc;
	}
	public void setGroupDesc(String groupDesc)
	{
		GroupDesc = groupDesc;
	}
	public String getDeviceDesc()
	{
		return DeviceDesc;
	}
	public void setDeviceDesc(String deviceDesc)
	{
		DeviceDesc = deviceDesc;
	}
	private String DeviceDesc;
	public Cursor GetData(int offset, int limit)
	{
		String sqlStr = "select * from ExceptionEventsView";
		sqlStr = AppendSql(sqlStr);
		// Sorting the minute text in descending order puts the newest first; offset 20 with limit
		// 10 returns the 21st to 30th newest matches.
		sqlStr = sqlStr + " order by happenedTime desc limit " + limit + " offset " + offset;
		// TimeArgs gives exactly one value for each ? placeholder that AppendSql added, in the
		// same order.
		return DoSqlRead(sqlStr, TimeArgs());
	}
	//取总记录数
	public int GetCount()
	{
		String sqlStr = "select count(*) from ExceptionEventsView";
		sqlStr = AppendSql(sqlStr);
		// Uses the same clause and arguments as GetData, so the count matches what paging can
		// reach.
		int num = Aggregation(sqlStr, TimeArgs());
		return num;
	}
	@SuppressLint("SimpleDateFormat")
	public String AppendSql(String sqlStr)
	{
		String tempStr = "";
		//判断有无查询条件
		if (BusNo != 0 || Address != 0 || ExceptionType != null || HappenedTimeStart != null || HappenedTimeEnd != null)
		{
			tempStr += " where ";
			if (BusNo != 0)
				tempStr += "busNo = " + BusNo + " and ";
			if (Address != 0)
				tempStr += "address = " + Address + " and ";
			if (HappenedTimeStart != null)
				tempStr += "happenedTime >= ? and ";
			if (HappenedTimeEnd != null)
				tempStr += "happenedTime <= ? and ";
			if (ExceptionType != null)
				tempStr += "exceptionType = '" + ExceptionType.replace("'", "''") + "' and";
			// Cuts the last four characters, which are the trailing "and " or, when the type
			// clause is present, " and". Example: BusNo 3 alone gives " where busNo = 3 and ",
			// trimmed to " where busNo = 3 "; adding type x gives "... exceptionType = 'x' and",
			// trimmed to "... exceptionType = 'x'". The type clause must therefore stay last.
			tempStr = tempStr.substring(0,tempStr.length() - 4);
		}
		sqlStr += tempStr;
		return sqlStr;
	}
	/**
	 * The set time bounds in the stored minute text form, in the order AppendSql places them.
	 */
	@SuppressLint("SimpleDateFormat")
	private String[] TimeArgs()
	{
		// Same minute pattern as the stored text, so the bounds compare correctly as strings.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<String> args = new ArrayList<String>();
		if (HappenedTimeStart != null)
			args.add(df.format(HappenedTimeStart.getTime()));
		if (HappenedTimeEnd != null)
			args.add(df.format(HappenedTimeEnd.getTime()));
		// Empty when no bound is set, which matches a clause with no placeholders.
		return args.toArray(new String[0]);
	}
	public void CreateView()
	{
		// Left outer joins keep every event, even one whose bus and address match no device or
		// whose device has no position row; GroupDesc and DeviceDesc are then null.
		String sqlStr = 
				"create view ExceptionEventsView as " + 
				"select " + 
				"a.[busNo]," + 
				"a.[address]," + 
				"a.[uiposition]," + 
				"a.[typeId]," + 
				"c.[GroupDesc]," +
				"c.[DeviceDesc]," +
				"a.[exceptionType]," + 
				"a.[exceptionContent]," + 
				"a.[happenedTime] " + 
				"from ExceptionEvents as a " +
				"left outer join PhyDevices as b " +
				"on a.[busNo] = b.[busNo] and a.[address] = b.[address]" +
				"left outer join Positions c on b.[MacAddr] = c.[MacAddr]";
		DoSqlNonQuery(sqlStr);
	}
}
