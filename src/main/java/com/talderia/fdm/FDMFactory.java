/*
 * Creates a device driver from its exact, case-sensitive class name. It covers the five FDM
 * variants and LoopCard, and any other name throws an Exception, so callers never receive a null
 * device. A null name fails with NullPointerException at the first equals call.
 */
package com.talderia.fdm;

import com.talderia.fdm.devices.FDM_DNC;
import com.talderia.fdm.devices.FDM_DNO;
import com.talderia.fdm.devices.FDM_Linkage;
import com.talderia.fdm.devices.FDM_SNC;
import com.talderia.fdm.devices.FDM_SNO;
import com.talderia.mcframe.IFactory;
import com.talderia.mcframe.device.Device;

public class FDMFactory implements IFactory {

	@Override
	public Device Factory(String className) throws Exception {
		Device di = null;
		if (className.equals("FDM_DNC")) {
			di = new FDM_DNC();
		} else if (className.equals("FDM_DNO")) {
			di = new FDM_DNO();
		} else if (className.equals("FDM_SNC")) {
			di = new FDM_SNC();
		} else if (className.equals("FDM_SNO")) {
			di = new FDM_SNO();
		} else if (className.equals("FDM_Linkage")) {
			di = new FDM_Linkage();
		}else if (className.equals("LoopCard")) {
			di = new LoopCard();
		}  else {
			throw new Exception("设备类型不存在");
		}
		return di;

	}

}
