/*
 * Handles AJAX POST requests that change the ES_ARCHIVE_DAYS system parameter. Requests are
 * dispatched on the methodName parameter, and the result is written back as a JavaScript-encoded
 * JSON object.
 */
package com.zoho.za.ueba.common.Servlet;

import com.adventnet.iam.xss.IAMEncoder;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.RawConfigAPI;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AjaxJSPServlet extends HttpServlet
{
    /**
     * Process the HTTP Post request
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            // Only updateArchiveDays is recognised, and other names produce no response body; a
            // missing parameter throws here and is only logged.
            String methodName = request.getParameter("methodName");
            if (methodName.equals("updateArchiveDays")) {
                updateArchiveDays(request, response);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private void updateArchiveDays(HttpServletRequest request, HttpServletResponse response) {
        try {
                JSONObject responseInfo = new JSONObject();
                PrintWriter out = response.getWriter();
                // There are three outcomes: demo installs get demo set to true, non-admins get
                // success set to false, and admins have ES_ARCHIVE_DAYS stored exactly as sent and
                // get success set to true.
                boolean isDemo = CommonUtil.isDemo();
                    if (!isDemo) {
                        ClientRequest cReq = new ClientRequest(request, response);
                        if (cReq.isAdmin()) {
                            String archiveTime = request.getParameter("ES_ARCHIVE_DAYS");
                            GeneralUtil.updateSystemParams("ES_ARCHIVE_DAYS", archiveTime);
                            responseInfo.put("success", true);
                        } else {
                            responseInfo.put("success", false);
                        }
                    } else {
                        responseInfo.put("demo", true);
                    }
                    // Runs for every outcome, after the setting may have changed and before the
                    // JSON is written.
                    RawConfigAPI.populateRequest(request);
                    out.println(IAMEncoder.encodeJavaScript(responseInfo));

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
