package com.talderia.mcframe.lib;

/**
 * 应用配置参数
 */
public class AppConfigure
{
	/**
	 * These defaults hold until a setter overrides them.
	 */
	private int busMax = 64;
	private int busAmount = 1;
	private int devAmount = 200;
	private boolean syncAlarm = true;
	private boolean demo = false;
	private int poolInvl = 200;
	private int faultTestInvl = 100;
	private int faultCnt = 3;

	public int GetBusMax() { return busMax; }
	public void SetBusMax(int busMax) { this.busMax = busMax; }
	public int GetBusAmount() { return busAmount; }
	public void SetBusAmount(int busAmount) { this.busAmount = busAmount; }
	public int GetDevAmount() { return devAmount; }
	public void SetDevAmount(int devAmount) { this.devAmount = devAmount; }
	public boolean GetSyncAlarm() { return syncAlarm; }
	/**
	 * Only the exact string "Y" means true; "y", "N" and null all give false, and the same rule
	 * holds for SetDemo.
	 */
	public void SetSyncAlarm(String syncAlarm) { this.syncAlarm = "Y".equals(syncAlarm); }
	public boolean GetDemo() { return demo; }
	public void SetDemo(String demo) { this.demo = "Y".equals(demo); }
	public int getPoolInvl() { return poolInvl; }
	public void setPoolInvl(int poolInvl) { this.poolInvl = poolInvl; }
	public int getFaultTestInvl() { return faultTestInvl; }
	public void setFaultTestInvl(int faultTestInvl) { this.faultTestInvl = faultTestInvl; }
	public int GetFaultCnt() { return faultCnt; }
	public void SetFaultCnt(int faultCnt) { this.faultCnt = faultCnt; }
}
