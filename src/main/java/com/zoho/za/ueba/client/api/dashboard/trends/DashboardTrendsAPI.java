/*
 * Handles the trends dashboard's HTTP requests: summary cards, recent anomalies, aggregation
 * graphs, subcategory statistics, risk score distribution and several anomaly popups. Each method
 * builds a ClientRequest from the servlet pair and parses its query parameters. It delegates to
 * DashboardTrendsHandler, DashboardUtil, ReportUtil or VisualizationUtil, then writes the
 * resulting JSON's string form back through the ClientRequest. Apart from the lazily created
 * singleton, no state is shared. A missing or malformed required parameter, or any downstream
 * exception, is caught and logged, and no response body is written.
 */
package com.zoho.za.ueba.client.api.dashboard.trends;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.VisualizationUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardTrendsAPI {

    private static volatile DashboardTrendsAPI instance = null;

    /**
     * Uses double-checked locking on the class object together with the volatile field, so only
     * one instance is created even when the first calls race.
     */
    public static DashboardTrendsAPI getInstance() {
        if (instance == null) {
            synchronized (DashboardTrendsAPI.class) {
                if (instance == null) {
                    instance = new DashboardTrendsAPI();
                }
            }
        }
        return instance;
    }

    public void cardsData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // Needs no query parameters; only the caller's locale is passed to the handler.
            cReq.writeResponse(DashboardTrendsHandler.trendsCardsData(cReq.getLocale()).toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void recentAnomalies(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            String searchString = request.getParameter("searchString");
            // searchString is null when absent and is passed through as it stands, with an empty
            // string as the third argument.
            cReq.writeResponse(DashboardTrendsHandler.recentAnomaliesList(searchString, cReq, "").toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void aggregationGraphsData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            // The graph handler receives only the resource bundle taken from the ClientRequest,
            // not the ClientRequest itself.
            ADSResourceBundle rb = cReq.getRb();
            long startTime = Long.parseLong(request.getParameter("startTime"));
            long endTime = Long.parseLong(request.getParameter("endTime"));
            cReq.writeResponse(DashboardTrendsHandler.trendsAnomaliesGraphs(startTime, endTime, rb).toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void reportStatistics(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            long startTime = Long.parseLong(request.getParameter("startTime"));
            long endTime = Long.parseLong(request.getParameter("endTime"));
            String sortColumn = request.getParameter("sortColumn");
            // Absent sort parameters default to AnomaliesCount, descending; both values are echoed
            // in the response, so the client learns which sort was actually applied.
            if (sortColumn == null) {
                sortColumn = "AnomaliesCount";
            }
            String sortOrder = request.getParameter("sortOrder");
            if (sortOrder == null) {
                sortOrder = "desc";
            }
            JSONObject tableData = new JSONObject();
            tableData.put("reportStatistics", DashboardTrendsHandler.subcategoriesStatistics(startTime, endTime, sortColumn, sortOrder, cReq));
            tableData.put("sortColumn", sortColumn);
            tableData.put("sortOrder", sortOrder);
            cReq.writeResponse(tableData.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void distributionGraphData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            int entityType = Integer.parseInt(request.getParameter("entityType"));
            long startTime = Long.parseLong(request.getParameter("startTime"));
            long endTime = Long.parseLong(request.getParameter("endTime"));
            // entityType, startTime and endTime are all required; the handler is called without
            // the ClientRequest.
            cReq.writeResponse(DashboardTrendsHandler.riskScoreDistributionGraph(entityType, startTime, endTime).toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void anomalyDetailPopupData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long anomalyId = Long.parseLong(request.getParameter("ANOMALY_ID"));
            Long anomalyType = Long.parseLong(request.getParameter("ANOMALY_TYPE"));
            // isAlert is false when the parameter is absent or has any value other than "true".
            Boolean isAlert = Boolean.parseBoolean(request.getParameter("isAlert"));
            JSONObject resultObject;
            // Any anomalyType other than 2 builds the popup through DashboardUtil, choosing
            // DASHBOARD_ANOMALY_DATA for alerts and TRENDS_ANOMALY_DETAILS otherwise, and then
            // sets isRawLog to true; type 2 takes the base-model branch.
            if (anomalyType != 2) {
                String popupId = "TRENDS_ANOMALY_DETAILS";
                if (isAlert) {
                    popupId = "DASHBOARD_ANOMALY_DATA";
                }
                resultObject = DashboardUtil.anomalyDetailPopup(Long.parseLong(anomalyId.toString()), popupId, cReq);
                resultObject.put("isRawLog", true);
            } else {
                // In this branch BASE_MODEL_ID and tableInputParams are required, and the
                // subcategory id is derived from the base model id rather than read from the
                // request.
                Long baseModelId = Long.parseLong(request.getParameter("BASE_MODEL_ID"));
                Long subCategoryId = ReportUtil.getSubCategoryIdFromBaseModelId(baseModelId);
                JSONObject tabInputParams = new JSONObject(request.getParameter("tableInputParams"));
                // isAlert is copied into the table parameters, so both calls below receive it
                // inside tabInputParams.
                tabInputParams.put("isAlert", isAlert);
                if (isAlert) {
                    resultObject = DashboardUtil.countAnomalyDetailPopup(baseModelId, subCategoryId, tabInputParams, anomalyId, cReq);
                } else {
                    Long reportId = DashboardUtil.getReportIdFromBaseModelId(baseModelId);
                    UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
                    // The column list is fetched for the report that matches the base model, with
                    // level 0, the caller's resource bundle and "MSGFIELD", and is passed on to
                    // getTableData with the anomaly id.
                    JSONArray allColumnList = ReportUtil.getInstance().getColumnList(reportId, subCategoryId, 0, cReq.getRb(), "MSGFIELD");
                    resultObject = ReportUtil.getTableData(anomalyId, tabInputParams, reportId, allColumnList, cReq);
                }
            }
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void patternAnomalyPopupData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            Long anomalyid = Long.parseLong(request.getParameter("ANOMALY_ID"));
            JSONObject resultObject = VisualizationUtil.getVisializationPatternData(anomalyid, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getChildrenForPatternAnomalyPopupData(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            int level = Integer.parseInt(request.getParameter("level"));
            // node is URL-decoded as UTF-8 before use, so "a%20b" becomes "a b"; an absent node
            // makes decode fail, and the exception is caught below.
            String node = URLDecoder.decode(request.getParameter("node"), "utf-8");
            Long anomalyid = Long.parseLong(request.getParameter("ANOMALY_ID"));
            JSONObject resultObject = VisualizationUtil.getChildrens(anomalyid, node, level, cReq);
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void anomaliesThreatHistroryPopup(HttpServletRequest request, HttpServletResponse response) {
        try {
            ClientRequest cReq = new ClientRequest(request, response);
            long startTime = Long.parseLong(request.getParameter("startTime"));
            long endTime = Long.parseLong(request.getParameter("endTime"));
            // SUB_CATEGORY_ID, anomalyType, from and range are required; TIME and scrollDown are
            // optional.
            Integer subcategoryId = Integer.parseInt(request.getParameter("SUB_CATEGORY_ID"));
            Integer anomalyType = Integer.parseInt(request.getParameter("anomalyType"));
            // firstAnomalyTime stays 0 unless a TIME parameter is supplied.
            long firstAnomalyTime = 0;
            if (request.getParameter("TIME") != null) {
                firstAnomalyTime = Long.parseLong(request.getParameter("TIME"));
            }
            int from = Integer.parseInt(request.getParameter("from"));
            int range = Integer.parseInt(request.getParameter("range"));
            boolean scrollDown = false;
            if (request.getParameter("scrollDown") != null) {
                scrollDown = Boolean.parseBoolean(request.getParameter("scrollDown"));
            }

            // Declared as Object because only toString is used; scrollDown set to true calls
            // subCategoryAnomaliesPopupModalbody, otherwise subCategoryAnomaliesPopup runs, and
            // both take the same eight arguments.
            Object resultObject;
            if (scrollDown) {
                resultObject = DashboardTrendsHandler.subCategoryAnomaliesPopupModalbody(startTime, endTime, subcategoryId, anomalyType, firstAnomalyTime, from, range, cReq);
            } else {
                resultObject = DashboardTrendsHandler.subCategoryAnomaliesPopup(startTime, endTime, subcategoryId, anomalyType, firstAnomalyTime, from, range, cReq);
            }
            cReq.writeResponse(resultObject.toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

}
