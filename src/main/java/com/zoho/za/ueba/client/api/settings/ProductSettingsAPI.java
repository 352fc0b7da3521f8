/*
 * Serves the product settings screen in two ways: it reads the current configuration as JSON and
 * writes it back, and it applies an edited configuration. The save path parses the client's "req"
 * JSON and compares it with the live configuration from ProductSettingsHandler. It checks that any
 * changed HTTP or HTTPS port is free, and only then rewrites the server.xml, context.xml and
 * web.xml connection, cookie and session settings and the memory and log-level settings. The
 * export limit and the stored settings row are saved whether or not the port check passed. Each
 * outcome is written to the technician audit and returned as JSON carrying a "success" flag.
 */
package com.zoho.za.ueba.client.api.settings;

import com.manageengine.ads.fw.util.XMLHandler;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.DerivedXMLHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.memory.MemoryConfig;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class  ProductSettingsAPI {
    /**
     * Declared volatile so that a thread reading a non-null instance outside the lock sees a fully
     * constructed object, which double-checked locking depends on.
     */
    private static volatile ProductSettingsAPI instance = null;
    public static ProductSettingsAPI getInstance() {
        if (instance == null) {
            synchronized (ProductSettingsAPI.class) {
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (instance == null) {
                    instance = new ProductSettingsAPI();
                }
            }
        }
        return instance;
    }
    public void getProductSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request,response);
            // The isAdmin parameter becomes false when it is missing or is anything other than
            // "true" in any case, and productConfigurationDetails then returns an empty object. On
            // failure only a log entry is made and nothing is written to the response.
            cReq.writeResponse(ProductSettingsHandler.productConfigurationDetails(Boolean.parseBoolean(request.getParameter("isAdmin"))).toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void saveProductSettings(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        JSONObject result  = new JSONObject();
        ClientRequest cReq = null;
        try {
            cReq = new ClientRequest(request,response);
            boolean portCheck = true;
            JSONObject newConfigDetails = new JSONObject(request.getParameter("req"));
            JSONObject currentConfigdetails = ProductSettingsHandler.productConfigurationDetails(true);
            DerivedXMLHandler xmlH = new DerivedXMLHandler("server.xml");
            DerivedXMLHandler cxmlH = new DerivedXMLHandler("context.xml");
            int httpCur = currentConfigdetails.getInt("port");
            String redirectPortStr = xmlH.getConnectionSettings("name","WebServer","redirectPort");
            // An empty redirectPort attribute becomes -1, so an unset value can never match a real
            // port in the comparisons below.
            int redirectPort = redirectPortStr.isEmpty() ? -1 : Integer.parseInt(redirectPortStr);
            // When the HTTPS port reads "NOT_SET", the redirectPort from server.xml stands in as
            // the current HTTPS port.
            int httpsCur = currentConfigdetails.optString("httpsPort", null).equals("NOT_SET") ? redirectPort : currentConfigdetails.getInt("httpsPort");
            boolean isSSLCur = currentConfigdetails.getBoolean("SSL");
            int httpNew = newConfigDetails.getInt("HTTP");
            int httpsNew = newConfigDetails.getInt("HTTPS");
            boolean isSSLNew = newConfigDetails.getBoolean("SSL");
            String maxExportCount =  newConfigDetails.get("maxExportCount").toString();
            if(httpNew != httpCur) {
                // The probe is skipped when the new HTTP port is the server's current HTTPS port,
                // so swapping the two ports is accepted without a check. For example, with HTTP
                // 8080 and HTTPS 8443, submitting HTTP 8443 and HTTPS 8080 probes neither port.
                if (httpNew != httpsCur && !GeneralUtil.checkPortAvailability(httpNew)) {
                    portCheck = false;
                    result.put("portError",2);
                }
            }
            if(isSSLNew){
                if(httpsNew != httpsCur){
                    // HTTPS is probed only when SSL is requested. If both probes fail, the key is
                    // overwritten and portError ends as 3, not 2.
                    if(httpsNew != httpCur && !GeneralUtil.checkPortAvailability(httpsNew)) {
                        portCheck = false;
                        result.put("portError",3);
                    }
                }
            }
            // Created ahead of the port check because the same web.xml handler serves both the
            // confidential update and the session timeout update below.
            DerivedXMLHandler dxmlH = new DerivedXMLHandler("web.xml");
            if(portCheck) {
                // The XML rewrites run only when the HTTP port, the HTTPS port or the SSL flag
                // actually changed.
                if (httpNew != httpCur || isSSLCur != isSSLNew || httpsNew!= httpsCur) {
                    new XMLHandler("..\\webapps\\analytics\\WEB-INF\\web.xml").updateConfidential(request);
                    String NewHttp = newConfigDetails.optString("HTTP",null);
                    dxmlH.updateConfidential(request);
                    // The HTTP value already passed getInt above, so in practice this guard only
                    // rejects the literal string "null".
                    if (isSSLNew || (NewHttp!= null && !NewHttp.equals("null"))) {
                        xmlH.updateConnectionSettings(newConfigDetails);
                    }
                    if (isSSLNew) {
                        xmlH.updateConnectionSettings("name", "SSL", "maxHttpHeaderSize", "85000");
                        // writeToFile is called here only after the SSL header size is added; the
                        // non-SSL path relies on updateConnectionSettings alone.
                        xmlH.writeToFile();
                    }
                    cxmlH.updateCookies(isSSLNew);
                }
                if (newConfigDetails.getInt("uebaMemory") != currentConfigdetails.getInt("uebaMemory")) {
                    // Scaled by 1024 to undo the division in productConfigurationDetails, so a
                    // submitted 4 is stored as 4096.
                    MemoryConfig.setProductMemory(newConfigDetails.getInt("uebaMemory") * 1024);
                }

                if (newConfigDetails.getInt("uebaEsMemory") != currentConfigdetails.getInt("uebaEsMemory")) {
                    String uebaEsMemory =  newConfigDetails.get("uebaEsMemory").toString();
                    LogWriter.GENERAL.info("UEBA ES Memory : " + uebaEsMemory);
                    ESUtil.setEsJavaOpts(newConfigDetails.getInt("uebaEsMemory"));
                }
                if (newConfigDetails.getInt("sessionTimeout") != currentConfigdetails.getInt("sessionTimeout")) {
                    String expiryTime = newConfigDetails.get("sessionTimeout").toString();
                    dxmlH.updateSessionSettings(expiryTime);
                    // Minutes become seconds for the current session, so 30 gives 1800. The
                    // web.xml value covers sessions created later.
                    request.getSession().setMaxInactiveInterval(60 * Integer.parseInt(expiryTime));
                }
                String logLevelName = newConfigDetails.optString("LOG_LEVEL",null);
                // The levels are compared as strings, and updateLoggerSetting re-reads LOG_LEVEL
                // from the same "req" parameter.
                if(!logLevelName.equals(currentConfigdetails.optString("LOG_LEVEL",null))) {
                    ProductSettingsHandler.updateLoggerSetting(request);
                }
            }
            // Runs outside the port check, so the export limit is saved even when the response
            // reports failure.
            GeneralUtil.updateSystemParams("MAX_EXPORT_COUNT",maxExportCount);
            ProductConstants.getInstance().maxExportCount = Integer.parseInt(maxExportCount);
            ProductSettingsHandler.updateADSProductSettingTable(request);
            boolean status = portCheck;
            result.put("success", status);
            if(status) {
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.PRODUCT_SETTINGS, TechnicianAudit.TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.product_setting_updated");
            } else{
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.PRODUCT_SETTINGS, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.product_setting_failed");
            }
            cReq.writeResponse(result.toString());
        }catch (Exception e){
            // Any portError already placed in result is kept, and a response is written only if
            // the ClientRequest was built before the failure.
            result.put("success",false);
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,TechnicianAudit.TechinicianAuditActions.PRODUCT_SETTINGS,TechnicianAudit.TechinicianAuditStatus.FAILED,"ueba.techAudit.details.product_setting_failed");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            if (cReq != null) {
                try {
                    cReq.writeResponse(result.toString());
                } catch (Exception ex) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
                }
            }
        }

    }

}
