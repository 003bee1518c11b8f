package com.talderia.mcframe.lib;

/**
 * SQL预处理: 实体的保存是同步执行的, 没有待处理的工作
 */
public class SqlPool
{
	public boolean GetFinish()
	{
		// Always true: Entity.Persistence runs Save directly, so nothing is queued.
		return true;
	}
}
