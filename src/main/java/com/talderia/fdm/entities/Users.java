package com.talderia.fdm.entities;

import android.database.Cursor;

import com.talderia.mcframe.persistence.Entity;

/**
 * Row of the Users table: a user name and its password.
 */
public class Users extends Entity
{
	/**
	 * Shared instance for table-wide operations.
	 */
	public static Users u = new Users();

	private String userName;
	private String passwd;

	public void setUserName(String userName) { this.userName = userName; }
	public void setPasswd(String passwd) { this.passwd = passwd; }

	@Override
	public void Save()
	{
		DoSqlNonQuery("INSERT INTO Users(UserName,Passwd) VALUES(?,?)", userName, passwd);
	}

	public void SaveUser()
	{
		Persistence();
	}

	/**
	 * 用户名和密码都相符时返回true
	 */
	public boolean Login(String userName, String passwd)
	{
		// Both values are bound as parameters, so quotes in them need no escaping.
		Cursor c = DoSqlRead("select * from Users where UserName = ? and Passwd = ?", userName, passwd);
		if (c == null)
			return false;
		// True when at least one row matched.
		boolean result = c.moveToNext();
		c.close();
		return result;
	}

	public void UpdatePasswd()
	{
		// Changes every row with this name, since UserName is not unique in the table.
		DoSqlNonQuery("UPDATE Users SET Passwd = ? WHERE UserName = ?", passwd, userName);
	}

	/**
	 * 删除序号相符的用户
	 */
	public void Delete(String index)
	{
		DoSqlNonQuery("DELETE FROM Users WHERE ID = ?", index);
	}

	/**
	 * Users,用户表
	 */
	public void CreateTable()
	{
		String sqlStr = "CREATE TABLE Users(" +
				"ID INTEGER PRIMARY KEY," +
				"UserName VARCHAR(50)," +
				"Passwd VARCHAR(50))";
		DoSqlNonQuery(sqlStr);
	}
}
