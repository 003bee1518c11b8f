package com.talderia.mcframe.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.talderia.mcframe.lib.MContext;

/**
 * 持久化实体: 通过MContext的数据库访问读写
 */
public abstract class Entity
{
	public abstract void Save();

	/**
	 * 保存本实体
	 */
	protected void Persistence()
	{
		// Runs Save on the calling thread, with no queue.
		Save();
	}

	private SQLiteDatabase GetDB()
	{
		return MContext.Instance().getIData().GetDB();
	}

	protected Cursor DoSqlRead(String sql, String... args)
	{
		try
		{
			// Returns null on error; callers must close any cursor they get.
			return GetDB().rawQuery(sql, args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	protected void DoSqlNonQuery(String sql, Object... args)
	{
		try
		{
			GetDB().execSQL(sql, args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 返回聚合查询第一行第一列
	 */
	protected int Aggregation(String sql, String... args)
	{
		Cursor c = DoSqlRead(sql, args);
		if (c == null)
			return 0;
		try
		{
			// Gives 0 both for no rows and for a failed query.
			return c.moveToNext() ? c.getInt(0) : 0;
		}
		finally
		{
			c.close();
		}
	}

	private static String Value(String v)
	{
		// null becomes the SQL literal NULL. Other values are quoted with inner quotes doubled, so
		// it's becomes 'it''s'.
		return v == null ? "NULL" : DatabaseUtils.sqlEscapeString(v);
	}

	private static String Join(Map<String, String> keyValue, String sep)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : keyValue.entrySet())
		{
			if (sb.length() > 0)
				sb.append(sep);
			sb.append(e.getKey()).append('=').append(Value(e.getValue()));
		}
		return sb.toString();
	}

	protected String GenInsertSql(String table, Map<String, String> keyValue)
	{
		StringBuilder cols = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		for (Map.Entry<String, String> e : keyValue.entrySet())
		{
			if (cols.length() > 0)
			{
				cols.append(',');
				vals.append(',');
			}
			cols.append(e.getKey());
			vals.append(Value(e.getValue()));
		}
		// Only values are escaped; table and column names go into the text as given.
		return "INSERT INTO " + table + "(" + cols + ") VALUES(" + vals + ")";
	}

	/**
	 * @param index WHERE条件(AND)
	 * @param keyValue SET的列
	 */
	protected String GenUpdateSql(String table, Map<String, String> index, Map<String, String> keyValue)
	{
		return "UPDATE " + table + " SET " + Join(keyValue, ",") + " WHERE " + Join(index, " AND ");
	}

	private static String Params(Map<String, String> keyValue, String sep)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : keyValue.keySet())
			sb.append(sb.length() > 0 ? sep : "").append(key).append("=?");
		return sb.toString();
	}

	/**
	 * 以下三个语句的值都作为参数绑定, 不拼进SQL文本
	 */
	protected void DoInsert(String table, Map<String, String> keyValue)
	{
		// Values are bound in keySet order, and "a,b,c" becomes "?,?,?". An empty map gives an
		// invalid statement, and DoSqlNonQuery only prints its error.
		String cols = String.join(",", keyValue.keySet());
		String vals = cols.replaceAll("[^,]+", "?");
		DoSqlNonQuery("INSERT INTO " + table + "(" + cols + ") VALUES(" + vals + ")", keyValue.values().toArray());
	}

	protected void DoUpdate(String table, Map<String, String> index, Map<String, String> keyValue)
	{
		// SET values come first, then WHERE values, matching the placeholder order. A map's keySet
		// and values iterate in the same order.
		List<Object> args = new ArrayList<Object>(keyValue.values());
		args.addAll(index.values());
		DoSqlNonQuery("UPDATE " + table + " SET " + Params(keyValue, ",") + " WHERE " + Params(index, " AND "), args.toArray());
	}

	protected void DoDelete(String table, Map<String, String> keyValue)
	{
		DoSqlNonQuery("DELETE FROM " + table + " WHERE " + Params(keyValue, " AND "), keyValue.values().toArray());
	}

	protected String GenDeleteSql(String table, Map<String, String> keyValue)
	{
		return "DELETE FROM " + table + " WHERE " + Join(keyValue, " AND ");
	}
}
