/*
 * Holds the framework's shared services behind one lazily created singleton: configuration,
 * protocols, communication ports, device pool, controller, storage, debug tools and the UI
 * handler. Several getters build a default on first use: the Modbus and MOCAPLUS protocols, a
 * serial port, SqLite storage and a DevPool sized from AppConfigure. The setters replace these
 * defaults. Host and MCMonitor reach every service through Instance(). It also counts faulted
 * devices per bus, keeping one flag per bus and address slot so each device is counted once.
 */
package com.talderia.mcframe.lib;

import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;

import com.talderia.fdmsys.MyApplication;
import com.talderia.mcframe.IFactory;
import com.talderia.mcframe.MCEvent;
import com.talderia.mcframe.components.MOCAPLUS;
import com.talderia.mcframe.components.Modbus;
import com.talderia.mcframe.components.SqLite;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.interfaces.IADO;
import com.talderia.mcframe.interfaces.ICommunication;
import com.talderia.mcframe.interfaces.IConfigure;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.support.DebugTools;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;

public class MContext 
{
    private MContext()
	{
	}
	private static MContext context=null;	
	private static Object singleton = new Object();
	public static MContext Instance()
	{
		if(context==null)
		{
			synchronized (singleton) 
			{
				if(context==null)
				{
					context=new MContext();
				}
			}	
		}
		return context;			
	}
	private ContextWrapper androidContext;
	public ContextWrapper GetAndroidContext()
	{
		return androidContext;
	}
	public void SetAndroidContext(ContextWrapper cx)
	{
		this.androidContext=cx;
	}
	
	private AppConfigure appCfg = new AppConfigure();

	public AppConfigure GetAppCfg() 
	{
		return appCfg;
	}
	private IConfigure sysCfg;
	public IConfigure getSysICfg()
	{
		return sysCfg;
	}
	/**
	 * sysCfg stays null until this runs; each call builds a new XmlMode and loads it from the
	 * stream.
	 */
	public void SetSysCfgStream(InputStream is) 
	{
		sysCfg=new XmlMode();
		sysCfg.LoadCfgFile(is);
	}
	
	private IProtocol protocol;
	public IProtocol getIProl() 
	{
		// Defaults to Modbus; because Host routes by class simple name, this default sends over
		// the serial commu1 unless the target is bus 0, address 0.
		if(protocol==null)
		{
		    protocol=new Modbus();
		}
		
		return protocol;
	}
	public void SetIProl(IProtocol prol)
	{
		this.protocol=prol;
	}
	
	private IProtocol protocol1;
	public IProtocol getIProl1() 
    {
        // Defaults to MOCAPLUS, which Host sends through USB port 5 unless the target is bus 0,
        // address 0.
        if(protocol1==null)
        {
            protocol1=new MOCAPLUS();
        }
        
        return protocol1;
    }
    public void SetIProl1(IProtocol prol)
    {
        this.protocol1=prol;
    }
    
	private ICommunication commu1;
	public ICommunication getICommu1() 
	{
		// Opens /dev/ttyS2 on first use. If opening throws, the error is printed and null is
		// returned, and the next call tries again.
		if(commu1==null)
		{
		    MyApplication context =  ((MyApplication)MyApplication.getContext());
		    try
	        {
	            commu1=context.getSerialPort("/dev/ttyS2");
	        }
	        catch (InvalidParameterException e)
	        {
	            e.printStackTrace();
	        }
	        catch (SecurityException e)
	        {
	            e.printStackTrace();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
            }
		}
		
		return commu1;
	}
	public void SetCommu1(ICommunication commu)
	{
		this.commu1=commu;
	}	
	
	private ICommunication commu2;
	public ICommunication getICommu2() 
	{
		return commu2;
	}
	public void SetCommu2(ICommunication commu)
	{
		this.commu2=commu;
	}
	private ICommunication commu3;
    public ICommunication getICommu3() 
    {
        return commu3;
    }
    public void SetCommu3(ICommunication commu)
    {
        this.commu3=commu;
    }
    private ICommunication commu4;
    public ICommunication getICommu4() 
    {
        return commu4;
    }
    public void SetCommu4(ICommunication commu)
    {
        this.commu4=commu;
    }
    
	private IFactory factory;
	public IFactory GetFactory()
	{
		return factory;
	}
	public void SetFactory(IFactory factory)
	{
		this.factory=factory;
	}
	
	private IADO ado;
	public IADO getIData() 
	{
		if(ado==null)
		{
			this.ado=new SqLite();
		}
		return ado;
	}
	public void SetIADO(IADO ado)
	{
		this.ado = ado;
	}

	private DevPool devPool;
	public DevPool GetDevPool()
	{
		// Sized from AppConfigure's bus and device amounts on the first call only; later changes
		// to those amounts take effect through ResetDevPool.
		if(devPool==null)
		{
			devPool=new DevPool(appCfg.GetBusAmount(), appCfg.GetDevAmount());
		}
		return devPool;
	}
	/**
	 * Devices held in the old pool are no longer found by Host or MCMonitor, since both look
	 * devices up through GetDevPool.
	 */
	public void ResetDevPool(int busAmount,int devAmount)
	{
		devPool=new DevPool(busAmount, devAmount);
	}

	private CTL ctl;
	public CTL GetCTL()
	{
		return ctl;
	}
	public void SetCTL(CTL ctl)
	{
		this.ctl=ctl;
	}

	private SqlPool sqlPool;

	public SqlPool GetSqlPool() 
	{
		if(sqlPool==null)
		{
			sqlPool= new SqlPool();
		}
		return sqlPool;
	}

	private DebugTools debugTools;
	public DebugTools GetDebugTools()
	{
		if(debugTools==null)
		{
			debugTools=new DebugTools();
		}
		return debugTools;
	}
	
	private Handler handler;
	private Object lockHandler=new Object();
	public void SetHandler(Handler handler)
	{
		synchronized (lockHandler) 
		{
			this.handler = handler;
		}
	}
	public void ClearHandler()
	{
		synchronized (lockHandler) 
		{
			this.handler = null;
		}
	}
	private Handler lightHandler;
	public void SetLightHandler(Handler handler)
	{
		this.lightHandler = handler;
	}
	public Handler getLightHandler()
	{
		return lightHandler;
		
	}

	/**
	 * Posts the event with what 0x1 while holding lockHandler, so ClearHandler cannot null the
	 * handler midway. Returns false when no handler is set or posting throws.
	 */
	public boolean TrigEvent(MCEvent me)
	{
		synchronized (lockHandler) 
		{
			boolean result = false;

			result = false;
			if (handler != null)
			{
				try
				{
					result = true;
					Message msg = new Message();
					msg.what = 0x1;
					msg.obj = me;
					handler.sendMessage(msg);
					
				} catch (Exception e)
				{
					e.printStackTrace();
					result = false;
				}
			}

			return result;
		}
	}
	private int[] faultNum;
	private int[] faultFlag;
	public int[]  GetFaultNum()
	{
		// One counter per bus, indexed by busNo − 1 and sized by GetBusMax.
		if(faultNum==null)
			faultNum=new int[GetAppCfg().GetBusMax()];
		return faultNum;
	}
	
	public void IncFaultNum(int busNo,int address)
	{
	    int[] f = getFaultFlag();
	    // Each bus owns 202 consecutive slots. Example: bus 2, address 3 gives (2−1)×202+(3−1) =
	    // 204; out-of-range slots are ignored.
	    int sn = (busNo-1)*202+(address-1);
	    if (sn >= 0&&sn<f.length)
	    {
    	    // The flag keeps a device that faults repeatedly from being counted more than once.
    	    if (f[sn] == 0)
    	    {
    	        f[sn] = 1;		
    	        GetFaultNum()[busNo - 1]++;
    	    }
	    }
	}

	public void ClearFaultNum()
	{
		// Goes through both getters, so the arrays are created if missing before they are zeroed.
		for (int i = 0; i < getFaultFlag().length; i++)
		{
		    getFaultFlag()[i] = 0;
		}
		for (int i = 0; i < GetFaultNum().length; i++)
		{
			faultNum[i] = 0;
		}
	}

	public void DescFaultNum(int busno,int address)
	{
		// Decrements only when the slot's flag is set, then clears it, so each counted address is
		// subtracted at most once.
		if(getFaultFlag()[(busno-1)*202+(address-1)]!=0)
		{
		    faultNum[busno - 1]--;
		    getFaultFlag()[(busno-1)*202+(address-1)]=0;
		}
		
	}
	private int[] getFaultFlag()
	{
	    if(faultFlag==null)
	    {
	        // 202 slots per bus, matching the slot arithmetic in IncFaultNum and DescFaultNum.
	        faultFlag=new int[GetAppCfg().GetBusMax()*202];
	    }
	    return faultFlag;
	}





}
