// Stand-in for the host framework's persistence configuration (com.adventnet.persistence): reads persistence configuration XML and writes the extended (customer) configuration file.
package com.adventnet.persistence;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ConfigurationParser
{
	/** configuration name to value, from the last file parsed */
	private static final Map<String, String> CONFIGURATIONS = new LinkedHashMap<>();

	/** Parses the &lt;configuration name=".." value=".."/&gt; entries of a file (a missing file gives none). */
	public ConfigurationParser(String confFile) throws Exception
	{
		Map<String, String> read = read(new File(confFile));
		synchronized (CONFIGURATIONS)
		{
			CONFIGURATIONS.clear();
			CONFIGURATIONS.putAll(read);
		}
	}

	public static String getConfigurationValue(String name)
	{
		synchronized (CONFIGURATIONS)
		{
			return CONFIGURATIONS.get(name);
		}
	}

	private static DocumentBuilder builder() throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}

	private static Map<String, String> read(File f) throws Exception
	{
		Map<String, String> m = new LinkedHashMap<>();
		if (!f.isFile())
		{
			return m;
		}
		Document doc = builder().parse(f);
		NodeList list = doc.getElementsByTagName("configuration");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);
			m.put(e.getAttribute("name"), e.getAttribute("value"));
		}
		return m;
	}

	/**
	 * Writes the given configurations into &lt;server.home&gt;/conf/customer-config.xml, keeping the
	 * entries already there that are not given. The other maps and list (extended properties)
	 * carry nothing this stand-in keeps.
	 */
	public static void writeExtendedPersistenceConfFile(HashMap<String, String> configurations, HashMap properties, HashMap others, ArrayList list) throws Exception
	{
		File f = new File(System.getProperty("server.home", "."), "conf" + File.separator + "customer-config.xml");
		Map<String, String> all = new TreeMap<>(read(f));
		if (configurations != null)
		{
			all.putAll(configurations);
		}
		Document doc = builder().newDocument();
		Element root = doc.createElement("extended-configurations");
		doc.appendChild(root);
		for (Map.Entry<String, String> e : all.entrySet())
		{
			Element c = doc.createElement("configuration");
			c.setAttribute("name", e.getKey());
			c.setAttribute("value", e.getValue());
			root.appendChild(c);
		}
		File dir = f.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
		{
			throw new java.io.IOException("Cannot create " + dir);
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		// Through a stream: an older XSLT processor on the class path cannot open a file given as a File.
		try (java.io.OutputStream out = new java.io.FileOutputStream(f))
		{
			t.transform(new DOMSource(doc), new StreamResult(out));
		}
		synchronized (CONFIGURATIONS)
		{
			CONFIGURATIONS.putAll(all);
		}
	}
}
