/*
 * Runs an SQL statement taken from the QUERY request parameter. unspecified delegates to queryDB,
 * which acts only when EXECUTE is present: it trims the query, screens it with validateSqlQuery,
 * and lets RunQueryHandler validate and classify it, then runs it as a query or an update
 * according to SQL_TASK. The resulting JSON carries any error and a CONFIG object with the
 * query-config flag and the administrator check, and is stored on the request for the "page" view.
 */
package com.zoho.za.ueba.common.db;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.RunQueryAPI;
import com.manageengine.ads.fw.util.RunQueryHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RunQuery {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RunQuery instance = null;
	
	public static RunQuery getInstance(){
		if (instance == null) {
            synchronized (RunQuery.class) {
                if (instance == null) {
                    instance = new RunQuery();
                }
            }
        }
        return instance;
	}
	
	 /**
	  * Always returns "page". If queryDB failed before adding CONFIG, getJSONObject throws here
	  * and the exception is only logged.
	  */
	 public String unspecified(HttpServletRequest request, HttpServletResponse response) {
		 try {
			String sqlQuery =request.getParameter("QUERY");
			JSONObject result= queryDB(request,sqlQuery);
			if( request.getParameter("EXECUTE") != null ){
				request.setAttribute("RESULT",result);
			}
			request.setAttribute("CONFIG",result.getJSONObject("CONFIG"));
		 } catch (Exception e) {
			 LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e)); 
		 }
         return "page";
    }
	 public JSONObject queryDB(HttpServletRequest request, String sqlQuery) {
		JSONObject result=new JSONObject();
		try {
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
			if( request.getParameter("EXECUTE") != null ){
				// Trimmed before being stored, so validation and execution see the same text.
				sqlQuery=sqlQuery.trim();
				result.put("QUERY", sqlQuery);
				boolean validateSql = this.validateSqlQuery(result, rb);
				if( validateSql ) {
					try {
						RunQueryHandler.validateQuery(sqlQuery, result, request);
						// With no SQL_TASK, optString yields null and toUpperCase throws; the
						// inner catch records that as ERROR_MESSAGE.
						String sqlTask=result.optString("SQL_TASK",null).toUpperCase(Locale.ENGLISH);
						RunQueryAPI.getInstance();
						// A task found in neither list adds no ROWS or ROWS_AFFECTED entry.
						if (Arrays.asList(RunQueryAPI.eQTasks).contains(sqlTask)) {
							result.put("ROWS", RunQueryHandler.executeQuery(sqlQuery, request));
						} else if (Arrays.asList(RunQueryAPI.eUTasks).contains(sqlTask)) {
							result.put("ROWS_AFFECTED", RunQueryHandler.executeUpdate(sqlQuery));
						}
					}catch(Exception exception){
						// Validation and execution failures are returned to the page as
						// ERROR_MESSAGE rather than propagated.
						result.put("ERROR_MESSAGE", exception.getMessage());
					}
				}
			}
			JSONObject config=new JSONObject();
			config.put("CONFIGENABLED", RunQueryHandler.getQueryConfig());
			config.put("AUTHCONSTRAINT",UEBATechnicianHandler.isAdministrator());
			result.put("CONFIG",config);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e)); 
		}
		return result;
	} 
	
	/**
	 * Returns false only after writing ERROR_MESSAGE; an exception during the checks is logged and
	 * yields true.
	 */
	private boolean validateSqlQuery(JSONObject result, ADSResourceBundle rb){
		try {
		    String sqlQuery = result.getString("QUERY");
			if (sqlQuery.toLowerCase().contains("aaaacchttpsession")) {
				result.put("ERROR_MESSAGE", rb.getString("ueba.runQuery.restricted_query"));
				return false;
			}
			// Reject a second SQL statement after the first ';'
			if(sqlQuery.contains(";")){
				// Only text after the first ';' is inspected. For "SELECT 1;", length 9 is not
				// greater than index 8 plus 1, so it passes. Otherwise any task keyword from
				// either list appearing as a substring of that remainder rejects it.
				if (sqlQuery.length()>sqlQuery.indexOf(';')+1){
					String nextQuery = sqlQuery.substring(sqlQuery.indexOf(';')+1);
					nextQuery = nextQuery.toUpperCase(Locale.ROOT);
					List<String> list = new ArrayList<>(Arrays.asList(RunQueryAPI.eQTasks));
					list.addAll(Arrays.asList(RunQueryAPI.eUTasks));
					for(String sqlTask: list){
						if(nextQuery.contains(sqlTask)){
							result.put("ERROR_MESSAGE",rb.getString("ads.common.runquery.multiple_query"));
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return true;
	}
}
