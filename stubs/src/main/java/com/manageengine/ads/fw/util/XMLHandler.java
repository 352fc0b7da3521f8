// Stand-in for the product framework's XMLHandler: reads and edits the web server's XML files
// (server.xml, context.xml, web.xml) with DOM. A relative name is taken from the working directory when
// the file is there, else from server.home/conf (so "server.xml" is conf/server.xml and
// "..\webapps\analytics\WEB-INF\web.xml" is the web app's web.xml); '\' and '/' both separate folders.
package com.manageengine.ads.fw.util;

import java.io.File;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLHandler
{
	protected String fileName;

	protected Document document;

	protected Element rootElement;

	public XMLHandler(String fileName) throws Exception
	{
		this.fileName = resolve(fileName);
		parseXml();
	}

	static String resolve(String name)
	{
		String path = name.replace('\\', File.separatorChar).replace('/', File.separatorChar);
		File file = new File(path);
		if (file.isAbsolute() || file.exists())
		{
			return file.getPath();
		}
		return new File(CommonUtil.getServerHome() + File.separator + "conf", path).toPath().normalize().toString();
	}

	public void parseXml() throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.parse(new File(fileName));
		rootElement = document.getDocumentElement();
	}

	private Element findElement(String tag, String attrName, String attrValue)
	{
		NodeList nodes = rootElement.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element element = (Element) nodes.item(i);
			if (attrValue.equals(element.getAttribute(attrName)))
			{
				return element;
			}
		}
		return null;
	}

	/**
	 * The attribute of the Connector whose attrName is attrValue; "" when there is none.
	 */
	public String getConnectionSettings(String attrName, String attrValue, String attribute)
	{
		Element connector = findElement("Connector", attrName, attrValue);
		return connector == null ? "" : connector.getAttribute(attribute);
	}

	/**
	 * {HTTP: port of the "WebServer" connector, HTTPS: port of the "SSL" connector or "NOT_SET",
	 * SSL: whether the SSL connector exists}.
	 */
	public JSONObject getConnectionSettings()
	{
		JSONObject settings = new JSONObject();
		settings.put("HTTP", getConnectionSettings("name", "WebServer", "port"));
		String https = getConnectionSettings("name", "SSL", "port");
		settings.put("HTTPS", https.isEmpty() ? "NOT_SET" : https);
		settings.put("SSL", !https.isEmpty());
		return settings;
	}

	public void updateConnectionSettings(String attrName, String attrValue, String attribute, String value)
	{
		Element connector = findElement("Connector", attrName, attrValue);
		if (connector != null)
		{
			connector.setAttribute(attribute, value);
		}
	}

	/**
	 * Adds a tag element, with the attributes given, under the first parent tag element.
	 */
	public void createRow(String parentTag, String tag, JSONObject attributes)
	{
		Node parent = rootElement.getTagName().equals(parentTag) ? rootElement : rootElement.getElementsByTagName(parentTag).item(0);
		if (parent == null)
		{
			return;
		}
		Element element = document.createElement(tag);
		Iterator<String> keys = attributes.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			element.setAttribute(key, String.valueOf(attributes.get(key)));
		}
		parent.appendChild(element);
	}

	public void deleteRow(String tag, String attrName, String attrValue)
	{
		Element element = findElement(tag, attrName, attrValue);
		if (element != null)
		{
			element.getParentNode().removeChild(element);
		}
	}

	/**
	 * Sets web.xml's transport-guarantee to CONFIDENTIAL (https only) or NONE, and saves the file.
	 */
	public void updateConfidential(boolean isSSL)
	{
		NodeList nodes = rootElement.getElementsByTagName("transport-guarantee");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			nodes.item(i).setTextContent(isSSL ? "CONFIDENTIAL" : "NONE");
		}
		writeToFile();
	}

	/**
	 * As above, SSL taken from the request's "req" JSON (key SSL).
	 */
	public void updateConfidential(HttpServletRequest request)
	{
		String req = request.getParameter("req");
		boolean isSSL = req != null && new JSONObject(req).optBoolean("SSL", false);
		updateConfidential(isSSL);
	}

	public void writeToFile()
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Through a stream: an older XSLT processor on the class path cannot open a file given as a File.
			try (java.io.OutputStream out = new java.io.FileOutputStream(new File(fileName)))
			{
				transformer.transform(new DOMSource(document), new StreamResult(out));
			}
		}
		catch (Exception e)
		{
			java.util.logging.Logger.getLogger("ADSLogger").log(java.util.logging.Level.SEVERE, "Cannot write " + fileName, e);
		}
	}
}
