package com.talderia.mcframe.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.talderia.mcframe.ILoopCardInteraction;
import com.talderia.mcframe.lib.Host;
import com.talderia.mcframe.lib.MContext;

/**
 * 与回路卡的请求/应答交互: 向每张回路卡(总线n, 地址n)发送请求, 直到应答被接受或超时
 */
public class LoopCardInterHost
{
	private static LoopCardInterHost host = new LoopCardInterHost();

	public static LoopCardInterHost Instance()
	{
		return host;
	}

	private List<Integer> loopCards = new ArrayList<Integer>();
	private ILoopCardInteraction inter;
	private Map<Integer, Boolean> loopCardInterStat = new HashMap<Integer, Boolean>();
	private int timeOut;
	private int interval;
	private Thread thr;

	/**
	 * @param loopCards 回路卡总线号
	 * @param inter 交互过程
	 * @param timeOut 总超时(ms)
	 * @param interval 重发间隔(ms)
	 */
	public synchronized void Reset(List<Integer> loopCards, ILoopCardInteraction inter, int timeOut, int interval)
	{
		Stop();
		this.loopCards = new ArrayList<Integer>(loopCards);
		this.inter = inter;
		this.timeOut = timeOut;
		this.interval = interval;
		// A new state map is made, so a stopped run keeps reporting on its own map.
		loopCardInterStat = new HashMap<Integer, Boolean>();
		for (Integer n : loopCards)
			loopCardInterStat.put(n, false);
	}

	public synchronized void Exec()
	{
		// Copied so that a later Reset cannot swap the interaction or the state map under a
		// running loop.
		final ILoopCardInteraction inter = this.inter;
		final Map<Integer, Boolean> stat = loopCardInterStat;
		if (inter == null)
			return;
		thr = new Thread() {
			@Override
			public void run()
			{
				long start = System.currentTimeMillis();
				boolean timedOut = false;
				while (!isInterrupted())
				{
					// An empty card list ends at once, and Over gets timedOut false.
					if (!stat.containsValue(false))
						break;
					// The timeout is checked before each round; with timeOut 3000 and interval
					// 500, about six rounds go out.
					if (System.currentTimeMillis() - start >= timeOut)
					{
						timedOut = true;
						break;
					}
					for (Integer n : loopCards)
					{
						if (stat.get(n))
							continue;
						// Each card gets a fresh buffer, since LoopCardTask fills it.
						byte[] buf = new byte[512];
						int len = inter.LoopCardTask(buf);
						// Each card is addressed as bus n, address n.
						Host.Instance().LoopCardInterSend(n, n, buf, len, MContext.Instance().getIProl());
					}
					try
					{
						Thread.sleep(interval);
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
				// Over runs on this thread on every exit, including an interrupt, with timedOut
				// true only for the timeout.
				inter.Over(timedOut, stat);
			}
		};
		thr.start();
	}

	public synchronized void Stop()
	{
		if (thr != null)
			thr.interrupt();
		thr = null;
	}

	/**
	 * Host收到交互请求的应答(或超时)时调用
	 */
	public void RecvData(int busNo, int address, RecvResult result, int[] frameData)
	{
		ILoopCardInteraction inter = this.inter;
		Map<Integer, Boolean> stat = loopCardInterStat;
		// Replies from other buses or from cards already accepted are dropped, so Receiver runs
		// once per card.
		if (inter == null || !stat.containsKey(busNo) || stat.get(busNo))
			return;
		if (inter.Profiler(busNo, address, result, frameData))
		{
			inter.Receiver(busNo, address, result, frameData);
			stat.put(busNo, true);
		}
	}
}
