package com.talderia.mcframe.interfaces;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * 配置文件: 节点按名称查找
 */
public interface IConfigure
{
	void LoadCfgFile(InputStream is);
	String GetNodeValue(String nodeName);
	/**
	 * Lookups return null for a missing node or attribute; GetNodeChilds returns an empty list
	 * instead.
	 */
	String GetNodeAttr(String nodeName, String attrName);
	List<String> GetNodeChilds(String nodeName);
	boolean SetNodeAttr(String nodeName, String attrName, String attrValue);
	boolean SaveCfgFile(File file);
}
