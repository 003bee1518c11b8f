/*
 * Drives a linkage zone from the DI status word. A reading of 3 ends an active linkage: faults are
 * reset on each device named in the zone's rules, then the controller switches linkage off and
 * closes it. Any other reading, while no linkage is active, either starts one when the state is 启用
 * (linkage on, fire LED lit, alarm) or tears it down the same way as a reading of 3.
 */
package com.talderia.fdm.devices;

import com.talderia.fdm.FDM;
import com.talderia.fdm.FDMCTL;
import com.talderia.fdm.IFDM;
import com.talderia.fdm.LEDStat;
import com.talderia.fdm.entities.Linkage;
import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.device.Device;

public class FDM_Linkage extends FDM {
	/**
	 * The raw status word from the latest reading, kept between calls.
	 */
	int diStat;
	private Linkage linkage;// 联动区


	public Linkage getLinkage() {
		return linkage;
	}

	public void setLinkage(Linkage linkage) {
		this.linkage = linkage;
	}

	@Override
	protected void Recv() {
		diStat = getMapParms().get("ADD_DI_STATUS_STA");
		// With no zone attached the reading is ignored.
		if (linkage != null) {
			// 3 means bits 1 and 2 are both set.
			if (diStat == 3) {
				// Teardown runs once per active linkage, because the flag is cleared before any
				// device is touched.
				if (linkage.isLinkage()) {
					linkage.setLinkage(false);
					// The three rule strings are joined and must end in a comma, holding
					// "bus-address" pairs such as "1-5,2-7,". An empty join names no pair, and a
					// malformed pair throws from parseInt.
					String rules = linkage.getRules1() + linkage.getRules2()
							+ linkage.getRules3();
					String[] rule = Linkage.SplitRules(rules);// 去掉末尾的逗号后分割
					for (int j = 0; j < rule.length; j++) {
						String[] busNoAndAddress = rule[j].split("-");
						Device dev = MCFacade.Instance().GetDevice(
								Integer.parseInt(busNoAndAddress[0]),
								Integer.parseInt(busNoAndAddress[1]));
						if (dev != null) {
							((IFDM) dev).ResetFault(0,false);
						}
					}
					((FDMCTL) MCFacade.Instance().GetCTL()).LinkageOff();
					((FDMCTL) MCFacade.Instance().GetCTL()).CloseLinkage();
				}
			}
			else {
				// 当前无联动
				if (!(linkage.isLinkage())) {
					// 启用状态
					if (linkage.getState().equals("启用")) {
						// Set first, so later non-3 readings skip this branch until a reading of 3
						// clears it.
						linkage.setLinkage(true);
						String rules = linkage.getRules1() + linkage.getRules2()
								+ linkage.getRules3();
						String[] rule = Linkage.SplitRules(rules);// 去掉末尾的逗号后分割
						for (int j = 0; j < rule.length; j++) {
							String[] busNoAndAddress = rule[j].split("-");
							MCFacade.Instance().GetDevice(
									Integer.parseInt(busNoAndAddress[0]),
									Integer.parseInt(busNoAndAddress[1]));
						}
						((FDMCTL) MCFacade.Instance().GetCTL()).LinkageOn();
						((FDMCTL) MCFacade.Instance().GetCTL()).FireLedCtl(
								LEDStat.LIGHT, true, false);
						((FDMCTL) MCFacade.Instance().GetCTL()).FireAlarm(false);
					} 
					else {
						// The flag stays false here, so a zone that is not 启用 repeats this reset
						// and close on every non-3 reading.
						linkage.setLinkage(false);
						String rules = linkage.getRules1() + linkage.getRules2()
								+ linkage.getRules3();
						String[] rule = Linkage.SplitRules(rules);// 去掉末尾的逗号后分割
						for (int j = 0; j < rule.length; j++) {
							String[] busNoAndAddress = rule[j].split("-");
							Device dev = MCFacade.Instance().GetDevice(
									Integer.parseInt(busNoAndAddress[0]),
									Integer.parseInt(busNoAndAddress[1]));
							if (dev != null) {
								((IFDM) dev).ResetFault(0,false);
							}
						}
						((FDMCTL) MCFacade.Instance().GetCTL()).LinkageOff();
						((FDMCTL) MCFacade.Instance().GetCTL()).CloseLinkage();
					}
				}			
			}
		}
	}

}
