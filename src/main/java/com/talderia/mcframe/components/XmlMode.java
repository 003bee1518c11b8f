package com.talderia.mcframe.components;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.talderia.mcframe.interfaces.IConfigure;

/**
 * XML配置文件, 节点按元素名在整个文档中查找. DOM不是线程安全的, 所以每个方法都同步.
 */
public class XmlMode implements IConfigure
{
	private Document doc;

	@Override
	public synchronized void LoadCfgFile(InputStream is)
	{
		try
		{
			// On a parse error doc keeps its previous value, possibly null, and the error is only
			// printed.
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private synchronized Element GetNode(String nodeName)
	{
		if (doc == null)
			return null;
		// The first element with this tag anywhere in the document wins; later elements with the
		// same name cannot be reached.
		NodeList list = doc.getElementsByTagName(nodeName);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	@Override
	public synchronized String GetNodeValue(String nodeName)
	{
		return GetNodeAttr(nodeName, "value");
	}

	@Override
	public synchronized String GetNodeAttr(String nodeName, String attrName)
	{
		Element node = GetNode(nodeName);
		// getAttribute returns "" for a missing attribute, so hasAttribute is what tells a missing
		// attribute (null) from an empty one.
		if (node == null || !node.hasAttribute(attrName))
			return null;
		return node.getAttribute(attrName);
	}

	@Override
	public synchronized List<String> GetNodeChilds(String nodeName)
	{
		List<String> childs = new ArrayList<String>();
		Element node = GetNode(nodeName);
		if (node != null)
		{
			NodeList list = node.getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				// Only element children are listed; text and whitespace nodes are skipped. A
				// missing node gives an empty list, never null.
				if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
					childs.add(list.item(i).getNodeName());
			}
		}
		return childs;
	}

	@Override
	public synchronized boolean SetNodeAttr(String nodeName, String attrName, String attrValue)
	{
		Element node = GetNode(nodeName);
		if (node == null)
			return false;
		// Changes only the in-memory document; SaveCfgFile writes it out.
		node.setAttribute(attrName, attrValue);
		return true;
	}

	@Override
	public synchronized boolean SaveCfgFile(File file)
	{
		try
		{
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
