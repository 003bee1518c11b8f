/*
 * Stores device fault events in the ExceptionEvents table and, when the printer setting is Y, also
 * writes each one to the serial printer. Callers fill the fields through the setters and then
 * save. Save builds one insert from the fields, runs it, and then writes the printed ticket. The
 * shared df pattern writes the time as minute text, and DeleteRecords compares against text in
 * that same pattern, so the two must keep one format. CreateTable defines the columns that Save's
 * keys name.
 */
package com.talderia.fdm.entities;

import com.talderia.fdmsys.SerialPortPrinter;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.persistence.Entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExceptionEvents extends Entity {
	/**
	 * One shared instance; its field values stay between uses until they are overwritten.
	 */
	public static ExceptionEvents ee = new ExceptionEvents();
	private int busNo;
	private int address;
	private String exceptionType;
	private String exceptionContent;
	private int uiposition;
	private int typeID;
	private String installPosition;
	/**
	 * Defaults to the moment the object was built, so an event saved without setHappenTime carries
	 * its creation time.
	 */
	private Date happenTime = new Date();

	public Date getHappenTime() {
		return happenTime;
	}

	public void setHappenTime(Date happenTime) {
		this.happenTime = happenTime;
	}

	public int getUiposition() {
		return uiposition;
	}

	public void setUiposition(int uiposition) {
		this.uiposition = uiposition;
	}

	public int getAddress() {
		return address;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public int getBusNo() {
		return busNo;
	}

	public void setBusNo(int busNo) {
		this.busNo = busNo;
	}

	public String getExceptionType() {
		return exceptionType;
	}

	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}

	public String getExceptionContent() {
		return exceptionContent;
	}

	public void setExceptionContent(String exceptionContent) {
		this.exceptionContent = exceptionContent;
	}
	
	public void SaveException() {
		Persistence();
	}

	/**
	 * Zero-padded, fixed-width pattern, so the stored text sorts in time order; the text
	 * comparison in DeleteRecords depends on that.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public void Save() {
		// Keys name table columns, and SQLite matches column names without regard to case, so
		// busNo fills BusNo. installPosition is not among them, so it is printed but never stored.
		Map<String, String> keyValue = new HashMap<String, String>();
		keyValue.put("busNo", Integer.toString(busNo));
		keyValue.put("address", Integer.toString(address));
		keyValue.put("uiposition", Integer.toString(uiposition));
		keyValue.put("typeID", Integer.toString(typeID));
		keyValue.put("exceptionType", exceptionType);
		keyValue.put("exceptionContent", exceptionContent);
		// Seconds are dropped here; the printed ticket below keeps them.
		keyValue.put("HappenedTime", df.format(happenTime));
		String sqlStr = GenInsertSql("ExceptionEvents", keyValue);
		DoSqlNonQuery(sqlStr);

		// 打印输出
		if (MCFacade.Instance().GetSysCfgAttr("printer", "value")
				.equals("Y")) {
			// 打印机作为输出端口
			SerialPortPrinter.getSerialPortPrinter().Write(
					getExceptionContent() + "\n");
			SerialPortPrinter.getSerialPortPrinter().Write(" " + "\n");

			if (getInstallPosition() != null
					&& !getInstallPosition().isEmpty()) {
				// Positions longer than 15 characters print in two lines, tail first then head;
				// for a 20-character text the lines are chars 15..19 and then chars 0..14.
				if (getInstallPosition().length() > 15) {
					SerialPortPrinter.getSerialPortPrinter().Write(
							getInstallPosition().substring(15,
									getInstallPosition().length())
									+ "\n");
					SerialPortPrinter.getSerialPortPrinter().Write(
							getInstallPosition().substring(0, 15) + "\n");
				} else {
					SerialPortPrinter.getSerialPortPrinter().Write(
							getInstallPosition() + "\n");
				}
				SerialPortPrinter.getSerialPortPrinter().Write(" " + "\n");
			}

			// Bus 31 prints a fixed label in place of the bus and address line.
			if (getBusNo() == 31) {
				SerialPortPrinter.getSerialPortPrinter().Write("余压监控器\n");
			} else {
				SerialPortPrinter.getSerialPortPrinter().Write(
						getBusNo() + " 号总线" + ", " + getAddress() + "号地址"
								+ "\n");
			}

			SerialPortPrinter.getSerialPortPrinter().Write(" " + "\n");
			// The newline is part of the pattern, so the formatted text already ends the line.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss\n");
			SerialPortPrinter.getSerialPortPrinter().Write(
					dateFormat.format(happenTime));
			SerialPortPrinter.getSerialPortPrinter().Write(" " + "\n");
		}
	}

	public int getTypeID() {
		return typeID;
	}

	public void setTypeID(int typeID) {
		this.typeID = typeID;
	}

	public String getInstallPosition() {
		return installPosition;
	}

	public void setInstallPosition(String installPosition) {
		this.installPosition = installPosition;
	}

	public void DeleteAll() {
		String sqlStr = "delete from ExceptionEvents";
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * Deletes rows whose stored minute text sorts before the given time's text, and keeps rows
	 * from that same minute. Example: with date at 10:05, a row saved at 10:04 is removed and one
	 * saved at 10:05 stays.
	 */
	public void DeleteRecords(Date date) {
		String sqlStr = "delete from ExceptionEvents where HappenedTime < '"
				+ df.format(date) + "'";
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * Plain CREATE TABLE with no existence check, so a second call fails once the table exists.
	 */
	public void CreateTable() {
		// 故障事件实体
		// Id        --流水号
		// BusNo     --总线号
		// Address   --器件地址
		// TypeId    --器件类型
		// ExceptionType   --故障类型
		// ExceptionContent   --故障描述
		// HappenedTime  --故障发生时间，精度到分

		String sqlStr = "CREATE TABLE ExceptionEvents("
				+ "Id INTEGER PRIMARY KEY AUTOINCREMENT," + // 流水号
				"BusNo INTEGER NOT NULL," + // 总线号
				"Address INTEGER NOT NULL," + // 地址号
				"UIPosition INTEGER, " +
				"TypeID INTEGER  NOT NULL," + // 类型ID
				"ExceptionType VARCHAR(50) NOT NULL," + // 故障类型
				"ExceptionContent VARCHAR(50) NOT NULL," + // 故障描述
				"HappenedTime VARCHAR(50)" + // 故障时间
				")";
		DoSqlNonQuery(sqlStr);
	}
}
