/*
 * Request handlers for the predefined reports screens. Each public method builds a ClientRequest
 * to get the user id, admin flag and resource bundle. It then hands the work to
 * PredefinedReportsHandler, ReportUtil or direct persistence updates, and writes a JSON string
 * back through ClientRequest.writeResponse. One lazily created shared instance serves all callers
 * through getInstance, and the class keeps no per-request state. Every method catches any
 * Exception and only logs its stack trace. A malformed parameter therefore ends the call with
 * nothing written from the catch block.
 */
package com.zoho.za.ueba.client.api.reports.predefinedreports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.app.GlobalSearchRunnable;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PredefinedReportsAPI {
    
    /**
     * Volatile, so that a thread which sees a non-null value in getInstance's unsynchronized first
     * check also sees the fully constructed object.
     */
    private static volatile PredefinedReportsAPI instance = null;
    
    public static PredefinedReportsAPI getInstance() {
        
        // Double-checked locking: the outer check avoids taking the class lock once the instance
        // exists. The inner check stops two threads that both saw null from each creating an
        // instance.
        if (instance == null) {
            synchronized (PredefinedReportsAPI.class) {
                if (instance == null) {
                    instance = new PredefinedReportsAPI();
                }
            }
        }
        
        return instance;
    }
    
    /**
     * Sends one object with the module list, the category data and the value of
     * PredefinedReportsHandler.getRTAEnabledCount under rtaEnabledCount.
     */
    public void getModulesAndCategories(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            
            JSONObject returnObject = new JSONObject();
            JSONArray modulesJSONArray = ReportUtil.getModules(request, null);
            ClientRequest cReq = new ClientRequest(request, response);
            ADSResourceBundle rb = cReq.getRb();
            JSONArray modules = new JSONArray();
            // Reshapes each module from ReportUtil's id/value pairs into moduleId/moduleName. A
            // module without "value" makes getString throw, which aborts the whole response.
            for (int i = 0; i < modulesJSONArray.length(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("moduleId", modulesJSONArray.getJSONObject(i).get("id"));
                jsonObject.putOpt("moduleName", modulesJSONArray.getJSONObject(i).getString("value"));
                modules.put(jsonObject);
            }
            
            // Category data is always fetched for module id 1, whatever modules were listed above;
            // getCategories serves the other module ids.
            JSONArray categoryData = PredefinedReportsHandler.getcategoryData(1, rb, cReq.getUserId());
            
            returnObject.putOpt("modules", modules);
            returnObject.putOpt("category", categoryData);
            returnObject.putOpt("rtaEnabledCount", PredefinedReportsHandler.getRTAEnabledCount());
            cReq.writeResponse(returnObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void getCategories(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            // A missing or non-numeric moduleId makes parseInt throw, so no response is written.
            Integer moduleId = Integer.parseInt(request.getParameter("moduleId"));
            ClientRequest cReq = new ClientRequest(request, response);
            ADSResourceBundle rb = cReq.getRb();
            JSONArray returnObject = PredefinedReportsHandler.getcategoryData(moduleId, rb, cReq.getUserId());
            cReq.writeResponse(returnObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void getCategoryGroup(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            
            // Same parsing rule as getCategories: a missing or non-numeric categoryId aborts
            // before the handler is called.
            int categoryId = Integer.parseInt(request.getParameter("categoryId"));
            ClientRequest cReq = new ClientRequest(request, response);
            ADSResourceBundle rb = cReq.getRb();
            JSONArray jsonArray = PredefinedReportsHandler.getCategoryGroup(categoryId, rb, cReq.getUserId());
            JSONObject returnData = new JSONObject();
            returnData.put("result", "Success");
            cReq.writeResponse(jsonArray.toString());
            
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Reorders the children of one parent. The req JSON carries the parent id, the child ids in
     * their new order under data, and reportType, which selects the table.
     */
    public void updateReportPriority(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            JSONArray data = inputJSONObject.getJSONArray("data");
            Long id = Long.parseLong(inputJSONObject.get("id").toString());
            String reportType = inputJSONObject.get("reportType").toString();
            Row row = null;
            JSONObject returnData = new JSONObject();
            // "module" reorders CategoryTable rows under MODULE_ID. "group" reorders
            // SubCategoryGroup rows under CATEGORY_ID. Any other reportType reorders UEBAReports
            // rows under REPORT_CATEGORY_ID.
            if (reportType.equalsIgnoreCase("module")) {
                Criteria crit = new Criteria(Column.getColumn("CategoryTable", "MODULE_ID"), id, 0);
                // All rows of the parent are loaded once, so each lookup in the loop runs in
                // memory and only matches ids that belong to this parent.
                DataObject dataObject = CommonUtil.getPersistence().get("CategoryTable", crit);
                for (int index = 0; index < data.length(); index++) {
                    Long categoryId = Long.parseLong(data.get(index).toString());
                    Criteria columnCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), categoryId, 0);
                    row = dataObject.getRow("CategoryTable", columnCriteria);
                    if (row != null) {
                        // Priority is the 1-based position in data: for data [12, 7, 30], row 12
                        // gets 1, row 7 gets 2 and row 30 gets 3. Ids not found under the parent
                        // are skipped, and unlisted rows keep their old priority. An id listed
                        // twice ends with its last position.
                        row.set("PRIORITY", (index + 1));
                        dataObject.updateRow(row);
                    }
                }
                // Changes are written in a single update after the loop. If an id fails to parse
                // partway through, nothing is persisted.
                CommonUtil.getPersistence().update(dataObject);
                returnData.put("result", "Success");
            } else if (reportType.equalsIgnoreCase("group")) {
                Criteria crit = new Criteria(Column.getColumn("SubCategoryGroup", "CATEGORY_ID"), id, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("SubCategoryGroup", crit);
                for (int index = 0; index < data.length(); index++) {
                    Long categoryId = Long.parseLong(data.get(index).toString());
                    Criteria columnCriteria = new Criteria(Column.getColumn("SubCategoryGroup", "GROUP_ID"), categoryId, 0);
                    row = dataObject.getRow("SubCategoryGroup", columnCriteria);
                    if (row != null) {
                        row.set("PRIORITY", (index + 1));
                        dataObject.updateRow(row);
                    }
                }
                CommonUtil.getPersistence().update(dataObject);
                returnData.put("result", "Success");
            } else {
                Criteria crit = new Criteria(Column.getColumn("UEBAReports", "REPORT_CATEGORY_ID"), id, 0);
                DataObject dataObject = CommonUtil.getPersistence().get("UEBAReports", crit);
                for (int index = 0; index < data.length(); index++) {
                    Long categoryId = Long.parseLong(data.get(index).toString());
                    Criteria columnCriteria = new Criteria(Column.getColumn("UEBAReports", "UEBA_REPORT_ID"), categoryId, 0);
                    row = dataObject.getRow("UEBAReports", columnCriteria);
                    if (row != null) {
                        row.set("PRIORITY", (index + 1));
                        dataObject.updateRow(row);
                    }
                }
                CommonUtil.getPersistence().update(dataObject);
                returnData.put("result", "Success");
            }
            cReq.writeResponse(returnData.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void getSubCategory(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            
            ClientRequest cReq = new ClientRequest(request, response);
            // categoryId is parsed inline; a missing or non-numeric value throws before the
            // handler runs.
            JSONArray jsonArray = PredefinedReportsHandler.getSubCategory(Integer.parseInt(request.getParameter("categoryId")), cReq.getRb(), cReq.getUserId());
            cReq.writeResponse(jsonArray.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void toggleReport(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            
            ClientRequest cReq = new ClientRequest(request, response);
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            // The opt getters default a missing reportStatus to false and missing ids to 0. An
            // absent field is therefore passed to the handler with those values instead of
            // failing.
            Boolean reportStatus = inputJSONObject.optBoolean("reportStatus");
            Long reportId = inputJSONObject.optLong("reportId");
            Long moduleId = inputJSONObject.optLong("moduleId");
            JSONObject jsonObject;
            String reportType = inputJSONObject.optString("reportType");
            // "category" and "group" go to their own handler methods. Any other reportType,
            // including an absent one, toggles a single report.
            if (reportType.equalsIgnoreCase("category")) {
                jsonObject = PredefinedReportsHandler.toggleReportforCategory(moduleId, reportId, reportStatus, request, cReq.getUserId(), cReq.isAdmin());
            } else if (reportType.equalsIgnoreCase("group")) {
                jsonObject = PredefinedReportsHandler.toggleReportforGroup(moduleId, reportId, reportStatus, request, cReq.getUserId(), cReq.isAdmin());
            } else {
                jsonObject = PredefinedReportsHandler.toggleReport(moduleId, reportId, reportStatus, request, cReq.getUserId(), cReq.isAdmin());
            }
            // GlobalSearchRunnable runs on a new thread that is started and not joined, so the
            // response is written without waiting for it.
            Thread thread = new Thread((Runnable) (new GlobalSearchRunnable()));
            thread.start();
            cReq.writeResponse(jsonObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void togglePGForReport(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            
            ClientRequest cReq = new ClientRequest(request, response);
            // Unlike the other handlers, req is URL-decoded as UTF-8 before it is parsed as JSON.
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"), "utf-8"));
            Boolean enablePGForReport = inputJSONObject.optBoolean("enablePGForReport");
            Long reportId = inputJSONObject.optLong("reportId");
            
            JSONObject jsonObject = new JSONObject();
            // Whatever togglePGForReport returns is wrapped under result; putOpt leaves result out
            // if that value is null.
            jsonObject.putOpt("result", PredefinedReportsHandler.togglePGForReport(reportId, enablePGForReport, request));
            cReq.writeResponse(jsonObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void toggleRealTimeAD(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            
            ClientRequest cReq = new ClientRequest(request, response);
            // param maps each subcategory id to its requested state, for example {"12": true,
            // "15": false}.
            JSONObject param = new JSONObject(request.getParameter("param"));
            
            JSONArray rtaEnabledSubcategoryIds = new JSONArray();
            JSONArray rtaDisabledSubcategoryIds = new JSONArray();
            // The ids are split into enabled and disabled lists only for auditing; the handler
            // receives the original param. A value that is not a Boolean fails the cast and aborts
            // the request before the handler is called.
            for (String key : param.keySet()) {
                if ((Boolean) param.get(key)) {
                    rtaEnabledSubcategoryIds.put(key);
                } else {
                    rtaDisabledSubcategoryIds.put(key);
                }
            }
            JSONObject returnObject = PredefinedReportsHandler.toggleRealTimeAD(param, cReq.getUserId(), cReq.isAdmin());
            // On success, each enabled id is audited as configured and each disabled id as
            // disabled. The isEmpty checks skip the subcategory key lookup when a list holds no
            // ids.
            if ((Boolean) returnObject.get("status")) {
                if (!rtaEnabledSubcategoryIds.isEmpty()) {
                    List<String> rtaEnabledSubcategoryKeyList = ReportUtil.getSubcategoryKey(cReq, JSONUtil.JSONArrayToList(rtaEnabledSubcategoryIds).toArray());
                    for (String subcategoryKey : rtaEnabledSubcategoryKeyList) {
                        TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.RTA, TechnicianAudit.TechinicianAuditActions.CONFIGURE_RTA, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.configure_rta_successful", subcategoryKey);
                    }
                }
                if (!rtaDisabledSubcategoryIds.isEmpty()) {
                    List<String> rtaDisabledSubcategoryKeyList = ReportUtil.getSubcategoryKey(cReq, JSONUtil.JSONArrayToList(rtaDisabledSubcategoryIds).toArray());
                    for (String subcategoryKey : rtaDisabledSubcategoryKeyList) {
                        TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.RTA, TechnicianAudit.TechinicianAuditActions.CONFIGURE_RTA, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.disable_rta_successful", subcategoryKey);
                    }
                }
                
            } else {
                // On failure, every id in param is audited as a failed configuration, whether it
                // was being enabled or disabled.
                List<String> subcategoryKeyList = ReportUtil.getSubcategoryKey(cReq, param.keySet().toArray());
                for (String subcategoryKey : subcategoryKeyList) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.RTA, TechnicianAudit.TechinicianAuditActions.CONFIGURE_RTA, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.configure_rta_failed", subcategoryKey);
                }
            }
            cReq.writeResponse(returnObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void disableRealTimeAD(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // The same ids sent to the handler are then resolved through
            // ReportUtil.getSubcategoryKey to the keys that appear in the audit entries.
            JSONArray rtaActionIds = new JSONArray(request.getParameter("rtaActionIds"));
            JSONObject returnObject = PredefinedReportsHandler.disableRealTimeAD(rtaActionIds, cReq.getUserId(), cReq.isAdmin());
            List<String> subcategoryKeyList = ReportUtil.getSubcategoryKey(cReq, JSONUtil.JSONArrayToList(rtaActionIds).toArray());
            for (String subcategoryKey : subcategoryKeyList) {
                // The handler's single status decides the outcome for every key, so either all
                // entries are logged as successful or all as failed.
                if ((Boolean) returnObject.get("status")) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.RTA, TechnicianAudit.TechinicianAuditActions.DISABLE_RTA, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.disable_rta_successful", subcategoryKey);
                } else {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.RTA, TechnicianAudit.TechinicianAuditActions.DISABLE_RTA, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.disable_rta_failed", subcategoryKey);
                }
            }
            
            cReq.writeResponse(returnObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    public void getRTAActions(HttpServletRequest request, HttpServletResponse response) {
        
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // The raw tableparams and tablenavigate strings are passed on unparsed, and the
            // handler interprets them together with the ClientRequest.
            JSONObject resultObject = PredefinedReportsHandler.getRTAActionTableData(request.getParameter("tableparams"), request.getParameter("tablenavigate"), cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
