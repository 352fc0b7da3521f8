/*
 * Replaces the servlet container's default error page for responses with status 400 or above that
 * have no body yet. A 400 caused by a fixed-window URL throttle is rewritten to status 200 and
 * answered with a localized message, as JSON or as plain text depending on the request path; any
 * other 400 gets no body from this code. Every other error status gets a page read from an HTML
 * template whose $key$ placeholders are filled from the request's resource bundle. Failures while
 * building the page are logged and not rethrown.
 */
package com.zoho.za.ueba.client.api.app;

import com.adventnet.iam.security.FixedWindowAccessInfoLock;
import com.adventnet.iam.security.IAMSecurityException;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18N;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Writer;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class CustomErrorReportValve extends ErrorReportValve {

    @Override
    protected void report(Request request, Response response, Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        int statusCode = response.getStatus();
        String Filepath = null;
        // Runs only when nothing has been written yet and setErrorReported succeeds for this call,
        // so a response that already has content, or was already reported, is left alone.
        if (statusCode >= 400 && response.getContentWritten() <= 0L && response.setErrorReported()) {
            try {
                ADSResourceBundle rb = I18N.getInstance().getBundle(request);
                if (statusCode == 400) {
                    IAMSecurityException iamException =(IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
                    // The security layer leaves its exception as a request attribute under its
                    // class name; only the throttle error code gets a body here.
                    if(iamException != null && iamException.getErrorCode()  != null && iamException.getErrorCode().equals("URL_FIXED_THROTTLES_LIMIT_EXCEEDED")) {
                        response.setStatus(200);
                        FixedWindowAccessInfoLock lock = ((FixedWindowAccessInfoLock)iamException.getAccessInfoLock());
                        // Lock period in whole minutes, rounded down: 150000 ms gives 2, while
                        // 30000 ms gives 0, which the message then shows as 1.
                        long lockPeriod = (lock.getLockPeriodInMillis()/(1000*60));
                        String errorMsg = String.format(rb.getString("ads.ueba_security.error.url_throttles_limit_exceeded"), lockPeriod == 0L ? 1: lockPeriod);
                        // Query-run, raw-config and export-download requests get the bare message
                        // text; all others get a JSON object with the message, a flag, status 200
                        // and the error code.
                        if(!request.getRequestURI().contains("/runQuery.do") && !request.getRequestURI().contains("rawConfig.do") && !request.getAttribute("ZSEC_URL_UNIQUE_PATH").toString().contains("/RestAPI/WC/Export?mTCall=downLoadFile")) {
                            JSONObject retObject = new JSONObject();
                            retObject.put("eSTATUS", errorMsg);
                            retObject.put("IAM_ERROR_STATUS", true);
                            retObject.put("status", 200);
                            retObject.put("errMsg", "URL_FIXED_THROTTLES_LIMIT_EXCEEDED");
                            response.getWriter().print(retObject);
                        }else {
                            response.getWriter().print(errorMsg);
                        }
                    }
                }else{
                Filepath = System.getProperty("server.home") + File.separator + "webapps"+ File.separator + "analytics"+ File.separator + "html" + File.separator + "customerror.html";
                try (BufferedReader reader = new BufferedReader(new FileReader(Filepath));) {
                    try (Writer writer = response.getReporter();) 
                    {
                        String line;
                        // readLine strips line endings and none are appended, so the filled
                        // template is written as one line.
                        while ((line = reader.readLine()) != null) 
                        {
                            if(line.contains("$"))
                            {
                                // Only the first $...$ pair on each line is looked up and
                                // replaced.
                                String key=StringUtils.substringBetween(line, "$", "$");
                                sb.append(line.replace("$"+key+"$", rb.getString(key)));
                            }
                            else
                            {
                                sb.append(line);
                            }
                        }
                        // When the reporter writer is null, the built page is discarded.
                        if(writer!=null)
                        {
                            writer.write(sb.toString());
                        }
                    }
                }

                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.info("Exception while writing the ErrorPage");
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
    }

}
