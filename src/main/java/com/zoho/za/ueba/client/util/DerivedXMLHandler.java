/*
 * Loads an XML configuration file into the inherited document and root element, then edits it in
 * memory: connector rows keyed by their name attribute, the transport-guarantee text, the
 * session-timeout text and a cookie attribute. Parsing first runs with a plain builder and, if
 * that throws, retries once with a builder whose entity resolver uses the template path, which
 * only the two-argument constructor sets. Edit methods change the DOM through the parent class's
 * row helpers and then call the parent's writeToFile, either directly or through writeDocTofile,
 * which holds one lock shared by all instances. The edit methods log errors instead of throwing
 * them.
 */
package com.zoho.za.ueba.client.util;

import com.manageengine.ads.fw.util.XMLHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.File;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class DerivedXMLHandler extends XMLHandler{
    private static Logger logger = Logger.getLogger(DerivedXMLHandler.class.getName());
    /**
     * Null unless the two-argument constructor ran; getDocumentBuilder installs the entity
     * resolver only when this is set.
     */
    protected String templatePath = null;
    /**
     * Static, so writeDocTofile serializes writes across every instance, not per object;
     * writeToFile calls made directly in other methods don't take this lock.
     */
    private static Object writeBlock = new Object();
    /**
     * findOrCreateKeyStoreFile falls back to this file name when no usable keystore is configured,
     * and also treats an existing file with this name as the default.
     */
    public static String keystoredefaultfile = "server.keystore";
    public static String keystorepassword = "KEYSTORE_PASSWORD";

    public DerivedXMLHandler(String fileName,String template) throws Exception{
        super(fileName);
    	// Resolved against the working directory: template "x.dtd" gives ../conf/x.dtd. It must be
    	// set before parseXmlfile runs on the next line so that the retry can use it.
    	templatePath = ".."+File.separator+"conf"+File.separator+template;
    	parseXmlfile();
    }

    public DerivedXMLHandler(String fileName) throws Exception{
        super(fileName);
        parseXmlfile();
    }

    /**
     * Does nothing; both constructors load the file through parseXmlfile instead.
     */
    public void parseXml() {
    }
    
    public void parseXmlfile() throws Exception {
        try
		{
			// First attempt has no entity resolver. If it fails for any reason, the error is
			// logged and the file is parsed again with the template resolver; a second failure
			// propagates to the constructor's caller.
			super.document = getDocumentBuilder(false).parse(new File(super.fileName));
		}
		catch(Exception e)
		{
  			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			super.document = getDocumentBuilder(true).parse(new File(super.fileName));
		}
        // Reached only after one parse succeeded; every edit method reads rootElement and relies
        // on it being set.
        super.rootElement = document.getDocumentElement();
    }
    
    private DocumentBuilder getDocumentBuilder(boolean tryWithTemplate) throws Exception
    {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// With validation off and external DTD loading disabled, the builder does not load the DTD
		// named in the DOCTYPE.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		// When templatePath is null, both builders are configured the same way.
		if(tryWithTemplate && templatePath != null)
		{
			builder.setEntityResolver(new XMLFileResolver(templatePath));
		}
		return builder;
    }

    /**
     * Reads HTTP and HTTPS port strings and a required boolean SSL; getBoolean throws when SSL is
     * missing, which skips every change and the final write. With SSL true, the WebServer
     * connector gets the HTTP port and redirects to the HTTPS port, and the SSL connector is
     * created or moved to the HTTPS port. With SSL false, the SSL row is deleted and only the
     * WebServer port is set.
     */
    public void updateConnectionSettings(JSONObject newConfigDetails) {
        try {
            String http = newConfigDetails.optString("HTTP", null);
            String https = newConfigDetails.optString("HTTPS", null);
            boolean checkSSL = newConfigDetails.getBoolean("SSL");
            if(checkSSL) {
                String isHttp = super.getConnectionSettings("name", "WebServer", "port");
                if(isHttp == null) {
                    // A missing WebServer row is built in full and written by
                    // createDefaultHttpConnector itself, so the file is written again at the end
                    // of this method.
                    createDefaultHttpConnector(http, https);
                }
                else {
                    super.updateConnectionSettings("name", "WebServer", "port", http);
                    super.updateConnectionSettings("name", "WebServer", "redirectPort", https);
                }
                String isExists = super.getConnectionSettings("name", "SSL", "port");
                if(isExists == null) {
                    JSONObject conRow = getNewSSLRowProperties(https);
                    // Keystore fields must go into conRow before createRow, because the new row
                    // takes its attributes from conRow.
                    findOrCreateKeyStoreFile(conRow);
                    super.createRow("Service", "Connector", conRow);
                }
                else {
                    super.updateConnectionSettings("name", "SSL", "port", https);
                }
            }
            else {
                super.deleteRow("Connector", "name", "SSL");
                String isHttp = super.getConnectionSettings("name", "WebServer", "port");
                if(isHttp == null) {
                    createDefaultHttpConnector(http, https);
                }
                else {
                    super.updateConnectionSettings("name", "WebServer", "port", http);
                }
            }
            // Reached only if no step above threw; this one write covers every change made by the
            // call.
            writeDocTofile();
        }
        catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * On a JSON error, the error is logged and neither the row nor the file is written.
     */
    private void createDefaultHttpConnector(String http, String https) {
        try {
            JSONObject conRow = defaultHttpRowProperties(http, https);
            super.createRow("Service", "Connector", conRow);
            writeDocTofile();
        }
        catch(JSONException e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Takes the class-wide writeBlock lock, so two instances can't write at the same time through
     * this method.
     */
    public void writeDocTofile() {
        synchronized(writeBlock)
        {
           super.writeToFile();
        }
    }

    /**
     * A null port leaves its key out, because org.json's put with a null value removes the key.
     * redirectPort points HTTP traffic at the HTTPS port.
     */
    private JSONObject defaultHttpRowProperties(String http, String redirectPort) throws JSONException {
        JSONObject conRow = new JSONObject();
        conRow.put("port", http);
        conRow.put("name", "WebServer");
        conRow.put("maxThreads", "150");
        conRow.put("minSpareThreads", "25");
        conRow.put("maxSpareThreads", "75");
        conRow.put("enableLookups", "false");
        conRow.put("disableUploadTimeout", "true");
        conRow.put("acceptCount", "100");
        conRow.put("scheme", "http");
        conRow.put("secure", "false");
        conRow.put("clientAuth", "false");
        conRow.put("SSLEnabled", "false");
        conRow.put("connectionTimeout", "20000");
        conRow.put("redirectPort", redirectPort);
        conRow.put("URIEncoding", "UTF-8");
        conRow.put("compressableMimeType", "text/html,text/xml");
        conRow.put("compression", "force");
        conRow.put("compressionMinSize", "1024");
        conRow.put("noCompressionUserAgents", "gozilla, traviata");
        conRow.put("protocol", "HTTP/1.1");
        return conRow;
     }

    /**
     * Keystore attributes are not set here; findOrCreateKeyStoreFile adds them before the row is
     * created.
     */
    private JSONObject getNewSSLRowProperties(String https) throws JSONException {
        JSONObject conRow = new JSONObject();
        conRow.put("port", https);
        conRow.put("name", "SSL");
        conRow.put("maxThreads", "150");
        conRow.put( "minSpareThreads", "25");
        conRow.put("maxSpareThreads", "75");
        conRow.put("enableLookups", "false");
        conRow.put("disableUploadTimeout", "true");
        conRow.put("acceptCount", "100");
        conRow.put("debug", "0");
        conRow.put("scheme", "https");
        conRow.put("secure", "true");
        conRow.put("clientAuth", "false");
        conRow.put("sslEnabledProtocols", "TLSv1.2");
        conRow.put("sslProtocol", "TLS");
        conRow.put("emptySessionPath", "true");
        conRow.put("SSLEnabled", "true");
        conRow.put("connectionTimeout", "20000");
        conRow.put("ciphers", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_256_CBC_SHA");
        return conRow;
    }

    /**
     * Uses the default keystore path and password when the configured keystoreFile is absent,
     * doesn't exist on disk, or is itself the default file name; otherwise it keeps that file with
     * its configured password and type. Example: a setting of /x/server.keystore that exists still
     * becomes ./conf/server.keystore.
     */
    private void findOrCreateKeyStoreFile(JSONObject conRow) throws JSONException {
        String keyStorefile = getConnectionSettings("name", "SSL", "keystoreFile");
        File keyStoreFile = null;
        if(keyStorefile != null) {
            keyStoreFile = new File(keyStorefile);
        }
        // The null test comes first, so keyStoreFile is never dereferenced while null.
        if(keyStorefile == null || !keyStoreFile.exists() || keyStoreFile.getName().equals(keystoredefaultfile)) {
            conRow.put("keystoreFile", "./conf/" + keystoredefaultfile );
            conRow.put("keystorePass", keystorepassword);
        }
        else {
            conRow.put("keystoreFile", keyStoreFile);
            conRow.put("keystorePass", super.getConnectionSettings("name", "SSL", "keystorePass"));
            conRow.put("keystoreType", super.getConnectionSettings("name", "SSL", "keystoreType"));
        }
    }

    /**
     * optString turns a boolean SSL into text, so {SSL:true} gives "true", which matches TRUE; any
     * other value gives NONE. Only the first child node of the first transport-guarantee element
     * changes, and the file is written even when the update failed.
     */
    public void updateConfidential(JSONObject request) {
        try {
            String checkSSL = request.optString("SSL", null);
            String confidential = "NONE";
            if(checkSSL.equalsIgnoreCase("TRUE")) {
                confidential = "CONFIDENTIAL";
            }
            rootElement.getElementsByTagName("transport-guarantee").item(0).getChildNodes().item(0).setNodeValue(confidential);
        }
        catch(Exception e) {
            logger.info("Exception while updating confidential in conf\\web.xml ");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        writeToFile();
     }

    /**
     * Returns true only when the first session-timeout element's text node was set; the file is
     * written in both cases.
     */
    public boolean updateSessionSettings(String sessionTimeout) {
        boolean check = false;
        try {
            rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).setNodeValue(sessionTimeout);
            check = true;
        }
        catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        writeToFile();
        return check;
    }

    /**
     * A missing element or text node makes item(0) return null, so the call throws; the error is
     * logged and an empty string is returned.
     */
    public String getSessionTimeOut() {
        try {
            return super.rootElement.getElementsByTagName("session-timeout").item(0).getChildNodes().item(0).getNodeValue();
        }
        catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return "";
    }

    /**
     * SSL selects sameSiteCookies none, otherwise lax. Only the first CookieProcessor element
     * changes; if there is none, the document is left as is but is still written.
     */
    public void updateCookies(boolean isSSL) {
        try {
	    String samesite = isSSL ? "none" : "lax";
	    Element element = (Element) rootElement.getElementsByTagName("CookieProcessor").item(0);
	    if(element != null) {
		    element.setAttribute("sameSiteCookies", samesite);
	    }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe("Exception while updating cookies in context.xml :" + LogWriter.getStackTrace(e));
        }
        writeToFile();
    }
}
