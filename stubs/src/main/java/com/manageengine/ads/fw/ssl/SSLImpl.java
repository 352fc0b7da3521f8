// Stand-in for the product framework's SSLImpl: turns on https in the web server's server.xml: an "SSL"
// connector (port = the "WebServer" connector's redirectPort, else 8443; keystore conf/server.keystore)
// that the product's data provider may adjust (ProductDataProvider.updateConnectionRow). The product
// subclasses it (the "sslImpl" plug-in of ADSPlugins).
package com.manageengine.ads.fw.ssl;

import com.manageengine.ads.fw.util.ProductDataProvider;
import com.manageengine.ads.fw.util.XMLHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SSLImpl
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public void enableSSLConfiguration()
	{
		try
		{
			XMLHandler serverXml = new XMLHandler("server.xml");
			if (!serverXml.getConnectionSettings("name", "SSL", "port").isEmpty())
			{
				return;
			}
			String port = serverXml.getConnectionSettings("name", "WebServer", "redirectPort");
			JSONObject conRow = new JSONObject();
			conRow.put("name", "SSL");
			conRow.put("port", port.isEmpty() ? "8443" : port);
			conRow.put("protocol", "org.apache.coyote.http11.Http11NioProtocol");
			conRow.put("SSLEnabled", "true");
			conRow.put("scheme", "https");
			conRow.put("secure", "true");
			conRow.put("keystoreFile", "conf/server.keystore");
			ProductDataProvider provider = ProductDataProvider.getInstance();
			if (provider != null)
			{
				provider.updateConnectionRow(conRow);
			}
			serverXml.createRow("Service", "Connector", conRow);
			serverXml.writeToFile();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot enable SSL", e);
		}
	}
}
