/*
 * Polls the pooled devices one per cycle on a background thread and turns lasting timeouts into an
 * offline state. Run starts the thread, which waits on lockRMonitor until Resume sets RMonitorCTL.
 * Stop and Suspend clear the flag, so the thread parks again at the top of its next cycle. Each
 * cycle asks one device to refresh and updates its fault timer. It checks the controller about
 * once a second, then sleeps so that cycles start PoolInvl apart.
 */
package com.talderia.mcframe.lib;

import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.device.DeviceStat;
import com.talderia.mcframe.support.RecvResult;

public class MCMonitor {

	private MCMonitor() {
		
	}

	private static MCMonitor monitor = null;

	private static Object singleton = new Object();

	public static MCMonitor Instance() {
		if (monitor == null) {
			synchronized (singleton) {
				if (monitor == null) {
					monitor = new MCMonitor();
				}
			}
		}
		return monitor;
	}
	private long nowTime;
	private Object lockRMonitor = new Object();
	private boolean RMonitorCTL=false;
	private String tag="MCMonitor";
    private Thread thrRealTimeMonitor=new ThrRealTimeMonitor();
    private long ctlTime;
    /**
     * The thread is started once; later calls skip start because run never leaves its loop.
     * Polling begins only after Resume, since RMonitorCTL starts false.
     */
    public void Run()
	{

	    if(!thrRealTimeMonitor.isAlive())
	    {
	        thrRealTimeMonitor.start();
	    }
	    try
		{
			Thread.sleep(50);
		} catch (InterruptedException e)
		{
			
			e.printStackTrace();
		}
	}
	
    
	/**
	 * Has the same effect as Suspend: the thread is not ended, and Resume starts polling again.
	 */
	public void Stop()
	{
		synchronized (lockRMonitor)
		{
			RMonitorCTL=false;
		}
		try
		{
			Thread.sleep(50);
		} catch (InterruptedException e)
		{
			
			e.printStackTrace();
		}
	}
	
	public void Suspend()
	{
		synchronized (lockRMonitor)
		{
			RMonitorCTL=false;
		}
		try
		{
			Thread.sleep(50);
		} catch (InterruptedException e)
		{
			
			e.printStackTrace();
		}
	}
	public void Resume()
	{
		synchronized (lockRMonitor)
		{
			RMonitorCTL=true;
			// Wakes the thread if it is parked in wait below.
			lockRMonitor.notify();
		}
		try
		{
			Thread.sleep(50);
		} catch (InterruptedException e)
		{
			
			e.printStackTrace();
		}
	}
    private class ThrRealTimeMonitor extends Thread
    {
    	private String func="ThrRealTimeMonitor";
    	public void run()
    	{
            int cnt = 0;
            int devIndex=0;
			MContext.Instance().GetDebugTools().Log(tag, func, "thrStart", 0);
			ctlTime = System.currentTimeMillis();
			
            while (true)
            {
                try
                {
                    // 同一时刻一台设备
	                synchronized (lockRMonitor)
	                {
	                	
	                	// Checked once per cycle, so a cycle already under way finishes after
	                	// Suspend or Stop.
	                	if (!RMonitorCTL)
	                	{
	                		MContext.Instance().GetDebugTools().Log(tag, func, "thrWait", 0);
							lockRMonitor.wait();
						}
	                }
                	cnt++;
                	MContext.Instance().GetDebugTools().Log(tag, func, "thrBegin", cnt, 0);

                    nowTime = System.currentTimeMillis();
                    long beginTime = System.currentTimeMillis();
                    long endTime = 0;
                    
                    Device dev = MContext.Instance().GetDevPool().GetDevByList(devIndex);
                    
                    // When GetDevByList returns null for the index, polling wraps back to the
                    // first device. Example: with three devices, index 3 yields null and index 0
                    // is polled instead.
                    if (dev == null)
                    {
                    	devIndex=0;
                    	dev = MContext.Instance().GetDevPool().GetDevByList(devIndex);
                    }

                    if (dev != null)
                    {
                    	MContext.Instance().GetDebugTools().Log(tag, func, "busNo:"+dev.getBusNo()+"address:"+dev.getAddress(), 1);
                    	devIndex++;				
                    	dev.RealTimeMonitor(false);
                    	if (dev.getDevStat() == DeviceStat.TimeOut)
                    	{	
							// A bus fault reported by the controller, or a recovering device,
							// resets the timer, so the device is not declared offline on that
							// account.
							if ((MContext.Instance().GetCTL() != null && MContext.Instance().GetCTL().BusFault())||dev.getRecover())
							{
								dev.setFaultHappendTime(0);
								dev.setRecover(false);
							}
							else
							{
								if (dev.getFaultHappendTime() == 0)
								{
								    dev.setFaultHappendTime(System.currentTimeMillis());
								}
							}				
							// Example: with FaultTestInvl 100, a device still timing out 3000 ms
							// after its first timeout is set Offline and gets one Fault. The timer
							// is then cleared, so a later timeout starts a new one.
							if (dev.getFaultHappendTime() > 0 && (nowTime - dev.getFaultHappendTime() >= MContext.Instance().GetAppCfg().getFaultTestInvl() * 30))
                    		{   
								dev.setDevStat(DeviceStat.Offline);
								dev.setFaultHappendTime(0);
								dev.OnRecvFrame(RecvResult.Fault, null);
							}
                    	}
						else
					
                    		dev.setFaultHappendTime(0);
                    }			
					// The controller is read and checked at most about once per 1000 ms, whatever
					// PoolInvl is.
					if (nowTime - ctlTime >=1000)
					{
						Thread.sleep(50);
						CTL ctl = MContext.Instance().GetCTL();
						if (ctl != null)
						{
							ctl.ReadCTLStat(false);
							ctl.CTLCheck(MContext.Instance().GetAppCfg().GetFaultCnt());
						}	
						ctlTime = System.currentTimeMillis();
					}

                    MContext.Instance().GetDebugTools().Log(tag, func, "thrEnd", cnt, 0); 
                    endTime = System.currentTimeMillis();
                    // Example: with PoolInvl 200, a cycle that took 50 ms sleeps 150 ms, while one
                    // that took 190 ms does not sleep at all.
                    if (endTime - beginTime < MContext.Instance().GetAppCfg().getPoolInvl() - 20)
                    {
                        Thread.sleep(MContext.Instance().GetAppCfg().getPoolInvl()- (endTime - beginTime));
                    }
                }
                catch (Exception e) 
                {
                	// Any exception only ends the current cycle; the loop carries on with the next
                	// one.
                	e.printStackTrace();
				}
            }

    	}
    }
}
