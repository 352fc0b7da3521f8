/*
 * Serves alert home page requests, with GET handled the same as POST. The JSON in the "request"
 * parameter is parsed, and its OPERATION value picks which handler fills the ResponseBuilder. The
 * operations return toolbar filter options, read or save the user's view fields, count alerts by
 * category over a time range, or fetch one alert. Exceptions are logged, and the response built so
 * far is still written after the builder resolves its status message for the request locale.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertHomePageServlet extends HttpServlet{
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		ClientRequest cReq = new ClientRequest(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			String req1 = req.getParameter("request");
			// Without a request parameter nothing is dispatched and the empty builder is written.
			if(req1!=null){
				JSONObject reqJSONObject = new JSONObject(req1);
				String operation = reqJSONObject.optString("OPERATION", null);
				Long userId=cReq.getUserId();
				switch (operation) {
				case "GETTOOLDATA":
					AlertFilterOptions.getAlertToolData(UEBATechnicianHandler.isAdministrator(), cReq.getUserId(), cReq, responseBuilder);
					break;
				case "GET_VIEW_FIELDS":
					String tableName = reqJSONObject.optString("TABLE_NAME", null);
					JSONObject result = AlertFieldHandler.getViewFields(userId, tableName, cReq.getRb());
					responseBuilder.setResponse(result);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				case "SAVE_VIEW_FIELDS":
					JSONArray fieldsList = reqJSONObject.getJSONArray("FIELDS");
					boolean status = AlertFieldHandler.saveViewFields(userId, fieldsList);
					// The save result maps to status code 0 on success and 1 on failure.
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status ? 0 : 1));
					break;
				case "GET_ALERT_CATEGORY_DATA":
					// The start and end strings are parsed as UTC dates and turned into epoch
					// milliseconds for the count query.
					Long startTime=DateTimeUtil.getUTCDate(reqJSONObject.optString("startTime",null)).getTime();
					Long endTime=DateTimeUtil.getUTCDate(reqJSONObject.optString("endTime",null)).getTime();
					JSONArray resultArr = AlertCategoryDataRetriever.getCategoryBasedCount(reqJSONObject.getJSONArray("criteria"),startTime,endTime,userId,cReq);
					// The counts are added under the alertWidgetCount key instead of replacing the
					// whole response, as the other operations do.
					responseBuilder.addKeyPair("alertWidgetCount", resultArr);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					break;
				case "GETALERT":
					responseBuilder.setResponse(ManageAlertHandler.getAlertObject(reqJSONObject.optString("ALERTID",null), cReq));			    
				break;
				// An unrecognized operation leaves the builder untouched.
				default:	
				}
			}
			
		}
		catch (Exception e) {
			// Errors are only logged; control then falls through to write whatever the builder
			// already holds.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		cReq.writeResponse(responseBuilder.resolveStatusMsg(cReq.getLocale()).getResponse()); 
		
	}

}
