package com.talderia.mcframe;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.talderia.mcframe.device.CTL;
import com.talderia.mcframe.device.Device;
import com.talderia.mcframe.interfaces.IProtocol;
import com.talderia.mcframe.lib.MCMonitor;
import com.talderia.mcframe.lib.MContext;
import com.talderia.mcframe.support.AppCfgParms;
import com.talderia.mcframe.support.LoopCardInterHost;
import com.talderia.mcframe.support.SysSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * MC逻辑层总外观;
 * 所有其它包要访问MC的功能,都必须从这一层先访问;
 * 注:本app加载后都只有一个MC实例,一些管理功能暂不实现;
 *
 */
public class MCFacade {
	/**
	 * Single shared instance, created lazily by Instance(); every other package reaches the MC
	 * layer through it.
	 */
	private static MCFacade mc=null;		/* 单例模式 */
	private static Object singleton=new Object();	/* 单例需要用的另一辅助对象 */
	/* 外部命令:测试所有设备是否退出? */
	private volatile boolean testAllExit;			
	
	private MCFacade(){}
	
	/** 
	 * 获得实例的唯一静态方法
	 * @return
	 */
	public static MCFacade Instance(){
		// Double-checked locking: the outer test skips the lock once mc is set, and the inner test
		// stops two threads that both saw null from each building an instance.
		if (mc==null){
			synchronized (singleton) {
				if (mc==null) mc=new MCFacade();
			}
		}
		return mc;
	}
	
	/**
	 * MC初始化(首先需要调用的方法)
	 * @param androidContext Android环境句柄
	 * @param factory 设备工厂
	 * @param sysCfgFileName 系统配置文件名
	 */
	public void Init(ContextWrapper androidContext,IFactory factory, String sysCfgFileName){
		/* AndroidContext句柄 */
		MContext.Instance().SetAndroidContext(androidContext);
		/* 注册设备工厂 */
		MContext.Instance().SetFactory(factory);
		/* 获得系统配置流 */
		InputStream isSysCfgStream=SysSupport.GetInputStream(sysCfgFileName);
		// Init must run before any method that reaches the Android context or the factory, since
		// those read what is stored here.
		MContext.Instance().SetSysCfgStream(isSysCfgStream);
	}
	
	/**
	 * 设置handler
	 * @param handler
	 */
	public void SetHandler(Handler handler){
		MContext.Instance().SetHandler(handler);
	}
	
	/**
	 * 清除handler
	 */
	public void ClearHandler(){
		MContext.Instance().ClearHandler();
	}
	
	
	/**
     * 系统配置流(SystemConfig)
     * @param fileName 文件名
     */
    public void SetCfgStream(String fileName){
        try {
            // openFileInput reads only from the app's private files directory, so fileName is a
            // bare name and not a path.
            InputStream isCfgStream=MContext.Instance().GetAndroidContext().openFileInput(fileName);
            MContext.Instance().SetSysCfgStream(isCfgStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
	
	/**
     * 设置系统配置流(SystemConfig)
     * @param fileName 文件名
     */
	public void SetSysCfgStream(String fileName){
        try {
            InputStream isSysCfgStream=MContext.Instance().GetAndroidContext().openFileInput(fileName);
            MContext.Instance().SetSysCfgStream(isSysCfgStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得指定节点的值
     * @param nodeName 节点名
     * @return 指定节点值
     */
	public String GetSysCfgNode(String nodeName){
		return MContext.Instance().getSysICfg().GetNodeValue(nodeName);
	}

    /**
     * 获得指定节点某个属性的值
     * @param nodeName 节点名
     * @param attrName 属性名
     * @return 属性值
     */
	public String GetSysCfgAttr(String nodeName, String attrName){
		return MContext.Instance().getSysICfg().GetNodeAttr(nodeName, attrName);
	}

    /**
     * 获得指定节点的所有子节点
     * @param nodeName 节点名
     * @return 所有子节点集合
     */
    public List<String> GetSysCfgChilds(String nodeName){
        return MContext.Instance().getSysICfg().GetNodeChilds(nodeName);
    }
	
	/**
	 * 设置系统配置参数(value属性)
	 * @param nodeName 被设置参数名
	 * @param attrValue 参数值
	 */
	public void SetSysCfgAttr(String nodeName, String attrValue) throws Exception{
		// The two-argument form always writes the "value" attribute; a false return from the
		// config is turned into an exception.
		if (!MContext.Instance().getSysICfg().SetNodeAttr(nodeName, "value", attrValue))
			throw new Exception("设置参数失败");
	}
	
	/**
	 * 设置系统配置参数
	 * @param nodeName 被设置参数名
	 * @param attrName 属性名
	 * @param attrValue 属性值
	 */
	public void SetSysCfgAttr(String nodeName, String attrName,String attrValue) throws Exception{
		if (!MContext.Instance().getSysICfg().SetNodeAttr(nodeName,attrName,attrValue))
			throw new Exception("设置参数失败");
	}
	
	/**
	 * 获得监听Handler
	 * @return 灯总线滤波通讯线程要用的handler
	 */
	public Handler GetLightHandler(){
		return MContext.Instance().getLightHandler();
	}
	
	/**
	 * 设置灯柱勾画的句柄
	 * @param handler
	 */
	public void SetLightHandler(Handler handler){
		MContext.Instance().SetLightHandler(handler);
	}
	
	/**
	 * 保存启动配置文件
	 * @param fileName 文件名
	 * @return 保存是否成功
	 */
	public boolean SaveSysCfg(String fileName){
		// The file sits in the app's files directory and is created if absent; a failed create is
		// only printed, and saving is still tried.
		File file = new File(MContext.Instance().GetAndroidContext().getFilesDir().getPath()+ "/"+fileName);
		if(!file.exists())
		{
			try{
				file.createNewFile(); 
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		/* 保存xml文件 */
		return MContext.Instance().getSysICfg().SaveCfgFile(file);
	}
	
	/**
	 * 设置一些系统参数
	 * <p>上游给这个方法的参数,首先需要达到从配置文件读到的参数类似的步骤
	 * 即int参数经过转换后,再传进来;
	 * @param parm 参数名枚举
	 * @param value 参数值,string形式
	 */
	public void SetAppCfg(AppCfgParms parm, String value){
		// Numeric parameters go through Integer.parseInt, so a non-numeric string throws
		// NumberFormatException to the caller; unlisted enum values are ignored.
		switch (parm) {
		case BUSMAX:
			MContext.Instance().GetAppCfg().SetBusMax(Integer.parseInt(value));
			break;
		case BUSAMOUNT:
			MContext.Instance().GetAppCfg().SetBusAmount(Integer.parseInt(value));
			break;
		case SYNCALARM:
			MContext.Instance().GetAppCfg().SetSyncAlarm(value);
			break;
		case DEMO:
			MContext.Instance().GetAppCfg().SetDemo(value);
			break;
		case POOLINVL:
			MContext.Instance().GetAppCfg().setPoolInvl(Integer.parseInt(value));
			break;
		case FAULTTESTINVL:
			MContext.Instance().GetAppCfg().setFaultTestInvl(Integer.parseInt(value));
			break;
		case FAULTCNT:
			MContext.Instance().GetAppCfg().SetFaultCnt(Integer.parseInt(value));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置设备池参数
	 * <p> 暂只设置busamount, devamount
	 * <p> 在新的busamount, devamount参数传进来前,先释放旧有的设备池;
	 * <p> 并且变大的device参数只能在原设备的基础上自增;
	 * @param devAmount 一线上的最大设备数量
	 */
	public void SetDevPool(String devAmount){
		try {
			// busAmt is read from GetBusMax, so the check below compares the value with itself and
			// always passes; the pool is always rebuilt.
			int busAmt=MContext.Instance().GetAppCfg().GetBusMax(); /* 母线数量 */
			int devAmt=Integer.parseInt(devAmount);    				/* 设备数量 */
			/* 这里默认传进来的参数必须是没变小的,否则不能处理 */
			/* 同时,为防止不同步,需要关闭些设备调用 */
			if ((busAmt<=MContext.Instance().GetAppCfg().GetBusMax())){
				// The monitor is suspended so its thread does not touch devices while the pool is
				// emptied and rebuilt, then resumed. Any exception, including a bad devAmount, is
				// only printed.
				MonitorSuspend();
				MContext.Instance().GetDevPool().RemoveAll();
				MContext.Instance().ResetDevPool(busAmt, devAmt);
				MContext.Instance().GetAppCfg().SetDevAmount(devAmt);
				MCMonitor.Instance().Resume();
			}
		} catch (Exception e) {
			/* 出异常时只打印堆栈 */
			e.printStackTrace();
		}
	}
	
	/**
	 * 获得总线数量
	 * @return 当前全部设备占用的总线数量
	 */
	public int GetBusAmount(){
		return MContext.Instance().GetAppCfg().GetBusAmount();
	}
	
	/**
	 * 获得总的设备数量
	 * @return 当前全部设备总数
	 */
	public int GetDevAmount(){
		return MContext.Instance().GetAppCfg().GetDevAmount();
	}
	
	/**
	 * 设置具体的控制类(ctl)
	 * @param ctl 控制器(与上向协议连接)
	 */
	public void SetCTL(CTL ctl){
		MContext.Instance().SetCTL(ctl);
	}
	
	/**
	 * 获得控制类
	 * @return 控制类
	 */
	public CTL GetCTL(){
		return MContext.Instance().GetCTL();
	}
	
	/**
	 * 添加工厂生成的具体设备实例,并增加到池(pool)中对应的位置
	 * @param busNo 第N条母线
	 * @param address 母线上第address台设备
	 * @param className 类名
	 */
	public void AddDevice(int busNo,int address,String className) {
		try {
			// A null from the factory (unknown class name) adds nothing; exceptions are printed
			// and swallowed.
			Device dev = MContext.Instance().GetFactory().Factory(className);
			if (dev != null)
				MContext.Instance().GetDevPool().AddDev(busNo, address, dev);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除设备池上指定的设备dev
	 * @param busNo 第N条母线
	 * @param address 母线上第address台设备
	 */
	public void DelDevice(int busNo,int address){
		MContext.Instance().GetDevPool().RemoveDev(busNo, address);
	}
	
	/**
	 * 获得指定地址的设备
	 * @param busNo 第N条母线
	 * @param address 母线上第address台设备
	 * @return 指定的设备,没取到时返回空
	 */
	public Device GetDevice(int busNo,int address){
		Device dev = MContext.Instance().GetDevPool().GetDev(busNo, address);
		return dev;
	}
	
	/** 清空所有设备 */
	public void ClearDevices(){
		/* 清数据中心的设备池时,需要暂停setHandler池中的线程,不然有意外 */
		/* 清除设备池(devPool:MContext实例化,构造函数直接创建了设备池) */
		/* 同时,为防止不同步,需要关闭些设备调用 */
		MonitorSuspend();
		// Same suspend, clear, resume order as SetDevPool, so the monitor thread never walks a
		// pool being emptied.
		MContext.Instance().GetDevPool().RemoveAll();
		MCMonitor.Instance().Resume();
	}
	
	
	/**
	 * 获取特定设备的指定参数
	 * @param busNo 第N条母线
	 * @param address 母线上第address台设备
	 * @param parmName 参数名
	 * @return 参数值
	 */
	public int GetDevParmValue(int busNo, int address, String parmName){
		Device dev = MContext.Instance().GetDevPool().GetDev(busNo, address);
		// Throws NullPointerException if no device is at that address or the parameter is absent,
		// and ClassCastException if the stored value is not an Integer.
		return dev.getMapParms().get(parmName);
	}
	
	/**
	 * 运行后台监控线程(一次性)
	 */
	public void MonitorRun(){
		// Run starts the monitor thread and Resume lets it begin working; the facade calls both,
		// in this order.
		MCMonitor.Instance().Run();
		MCMonitor.Instance().Resume();
	}
	
	/**
	 * 挂起后台监控线程
	 */
	public void MonitorSuspend(){
		MCMonitor.Instance().Suspend();
	}
	
	/**
	 * 终止后台监控线程
	 */
	public void MonitorStop(){
		MCMonitor.Instance().Stop();
	}
	
	/**
	 * 唤醒后台监控线程
	 */
	public void MonitorResume(){
		MCMonitor.Instance().Resume();
	}
	
	
	/**
	 * 初始化通行模块指定
	 * @param no 匹配的接口编号(1,2,3,4)
	 * @param initParms 初始化需要用到的配置参数
	 * @return 初始是否成功
	 */
	public boolean InitCommu(int no,Map<String,String> initParms){
		boolean bl=false;
		// Only interface numbers 1 to 4 are mapped; any other number returns false without
		// touching a module.
		switch (no) {
		case 1:bl=MContext.Instance().getICommu1().Init(initParms);break;
		case 2:bl=MContext.Instance().getICommu2().Init(initParms);break;
		case 3:bl=MContext.Instance().getICommu3().Init(initParms);break;
		case 4:bl=MContext.Instance().getICommu4().Init(initParms);break;
		default:
			break;
		}
		
		return bl;
	}
	
	/**
	 * 打开通行模块(对应的设备),默认要在开启后台线程之前进行
	 * @param no 匹配的接口编号(1,2,3,4)
	 * @return 初始是否成功
	 */
	public boolean OpenCommu(int no){
		boolean bl=false;
		switch (no) {
		case 1:bl=MContext.Instance().getICommu1().Open();break;
		case 2:bl=MContext.Instance().getICommu2().Open();break;
		case 3:bl=MContext.Instance().getICommu3().Open();break;
		case 4:bl=MContext.Instance().getICommu4().Open();break;
		default:
			break;
		}
		
		return bl;
	}
	
	/**
	 * 启动线程检测全部设备的故障数量(前台调用)
	 */
	public void TestAll() {
		// Detection runs on a new thread each call; several calls can run at the same time and
		// share the single testAllExit flag. It is cleared before the thread starts, so a
		// StopTestAll issued right after this call is kept.
		testAllExit = false;
		Thread run = new Thread(){
			@Override
			public void run() {
				// DevNum is read again on each pass, so the loop follows a pool that changes while
				// it runs.
				for (int i = 0; i < MContext.Instance().GetDevPool().DevNum(); ++i) {
					if(testAllExit) break;
					Device dev = MContext.Instance().GetDevPool().GetDevByList(i);
					if(dev != null)
						dev.Detection(false);
				}
			}
		};
		run.start();
	}
	
	/**
	 * 发送命令给线程,测试所有设备即将退出
	 */
	public void StopTestAll(){
		// Checked once per device, so the current Detection finishes before the thread stops.
		testAllExit = true;
	}
	
	/**
	 * 按设备添加序号来返回上次添加该设备的设备
	 * @param index 指定的序号
	 * @return 返回居中添加的设备index个位set的Device
	 * (一般用于检测停止后选中设备不清空)
	 */
	public Device GetDevByList(int index){
		return MContext.Instance().GetDevPool().GetDevByList(index);
	}
	
	/**
	 * 获取当前设备数量
	 */
	public int GetDevPoolNum() {
		return MContext.Instance().GetDevPool().DevNum();
	}
	/**
	 * 刷新设备池
	 */
	public void RefreshDevPool(){
		MContext.Instance().GetDevPool().RefreshDevPool();
	}
	
	/**
	 * 打开(或创建)SQLite数据库
	 * @param dbName 给定的数据库名
	 * @return 创建或打开是否成功
	 */
	public boolean OpenDataBase(String dbName) throws Exception{
		/* Context.MODE_PRIVATE */
		/* 指定的数据库路径名 */
		String dbPath =
				MContext.Instance().GetAndroidContext().getDatabasePath(dbName).getPath();
		/* 先尝试用sqlite3命令打开,打不开时再试着create语句创建 */
		boolean bl = MContext.Instance().getIData().OpenDB(dbPath);	
		// Returns true only when OpenDB succeeds. On the fallback path the database is opened or
		// created and handed to the data layer, yet the method still returns false.
		if (bl) return true;
		else{
			SQLiteDatabase db = MContext.Instance().GetAndroidContext().
					openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
			MContext.Instance().getIData().SetDB(db);
			return false;
		}
	}
	
	/**
	 * 调试工具统一日志打印接口
	 * 
	 * @param moduleName 模块名
	 * @param funcName 函数名
	 * @param logInfo 日志信息
	 * @param level 日志等级
	 * 
	 */
	public void Log(String moduleName, String funcName,String logInfo,int level){
		MContext.Instance().GetDebugTools().Log(moduleName,funcName,logInfo, level);
	}
	
	/**
	 * 调试工具设置开关日志
	 * 
	 * @param debugEN 是否打印日志信息(总开关,未设置为true时,默认调用Log方法不做输出)
	 * @param debugLevel 日志等级(这个可以是总开关等级, 当然也可以是默认等级, 如果Log调用不传入等级,默认取此等级<br/> 
	 * 	小于等于这个等级时,不打印任何信息; 
	 * 	有用的等级设定从1开始, 0是肯定不会打印的)
	 */
	public void SetDebug(boolean debugEN, int debugLevel){
		MContext.Instance().GetDebugTools().SetDebug(debugEN,debugLevel);
	}
	
	/**
	 * 复位总线故障数量
	 */
	public void ResetFaultNum(){
		MContext.Instance().ClearFaultNum();
	}
	

	/**
	 * 减少指定设备所在总线的故障数量
	 * @param busno 总线号
	 * @param address 设备地址
	 */
	public void DescFaultNum(int busno,int address){
		MContext.Instance().DescFaultNum(busno,address);
	}
	
	/**
	 * 获取总线故障数量
	 * @return 返回总线的故障数量,默认返回0(index设为0时)
	 */
	public int GetFaultNum(int busNo){
		// busNo counts from 1, so bus 1 reads array slot 0; 0 or a negative number gives 0 instead
		// of an index error.
		return (busNo > 0)? MContext.Instance().GetFaultNum()[busNo - 1] : 0;
	}
	
	/**
	 * 获取预处理线程执行完成标识
	 * @return 标识(ture:完成,false:未完成)
	 */
	public boolean GetFinished(){
		return MContext.Instance().GetSqlPool().GetFinish();
	}
	
	/**
	 * 设置上向接口(尽量延时加载,一般设置为Log相关的接口)
	 * @param prol 上向接口
	 */
	public void SetMOCAType(IProtocol prol){
		MContext.Instance().SetIProl(prol);
	}
	
	public LoopCardInterHost GetLoopCardInterHost()
	{
		// Returns the LoopCardInterHost singleton directly and holds no state of its own.
		return LoopCardInterHost.Instance();
	}
	
}
