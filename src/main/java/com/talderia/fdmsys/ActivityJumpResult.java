/*
 * Gives each screen a fixed int code to use as a startActivityForResult request code, and turns a
 * code back into its constant. getValue returns the number a constant was built with, and
 * GetActivityJumpResult does the reverse.
 */
package com.talderia.fdmsys;

public enum ActivityJumpResult{
	//设置界面
	Setting(1),
	//设备管理界面
	DeviceManage(2),
	//检查所有界面
	TestAll(3),
	//复位所有界面
	ResetAll(4),
	//消故障界面
	FaultReset(5),
	//消声界面
	SoundOff(6),
	//自检界面
	ConfirmSelf(7),
	//搜索界面
	Search(8),
	//参数设置界面
	ParmsSet(9),
	//登陆界面
	Login(10),
	//触发火警控制界面
	FireOn(11),
	//自由撤防,屏蔽界面
	FireCanel(12);
	
	
	/**
	 * Fixed per constant by its constructor argument, 1 through 12 in declaration order.
	 */
	private int value=0;  
    private ActivityJumpResult(int value) { 
        this.value = value;  
    }
    public int getValue(){
    	return this.value;
    }
    
    //通过枚举值得到枚举
    public static ActivityJumpResult GetActivityJumpResult(int value){
    	// A plain switch from code to constant, e.g. 9 gives ParmsSet, while any code outside 1 to
    	// 12 (0, 13, a negative) falls to default and returns null.
    	ActivityJumpResult result=null;
    	switch(value){
    	case 1:
    		result=Setting;
    		break;
    	case 2:
    		result=DeviceManage;
    		break;
    	case 3:
    		result=TestAll;
    		break;
    	case 4:
    		result=ResetAll;
    		break;
    	case 5:
    		result=FaultReset;
    		break;
    	case 6:
    		result=SoundOff;
    		break;
    	case 7:
    		result=ConfirmSelf;
    		break;
    	case 8:
    		result=Search;
    		break;
    	case 9:
    		result=ParmsSet;
    		break;
    	case 10:
    		result=Login;
    		break;
    	case 11:
    		result=FireOn;
    		break;
    	case 12:
    		result=FireCanel;
    		break;
    	default:
    		break;
    	}
    	return result;
    }
}
