/*
 * Groups device nodes under a group number with a total set by callers; addDeviceNode appends in
 * call order, and getDeviceNodes returns the list itself, so changes a caller makes reach the
 * group.
 */
package com.talderia.fdm.entities;

import com.talderia.fdm.DeviceNode;

import java.util.ArrayList;
import java.util.List;

public class Group {
	private int total;
	private int groupNo;
	private List<DeviceNode> deviceNodes = new ArrayList<DeviceNode>();

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getGroupNo() {
		return groupNo;
	}

	public void setGroupNo(int groupNo) {
		this.groupNo = groupNo;
	}

	public void addDeviceNode(DeviceNode dn) {
		deviceNodes.add(dn);
	}

	public List<DeviceNode> getDeviceNodes() {
		return deviceNodes;
	}
	

}
