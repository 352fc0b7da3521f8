/*
 * Turns persisted component rows and chart models into the JSON objects a dashboard renders.
 * componentDetails copies one component row into a flat object, and the construct methods wrap a
 * data model in an envelope whose NAME picks the renderer. linegraphDefaultData and
 * costructyAxisData build chart skeletons, and createRawData flattens a finished chart model into
 * RAW_DATA rows and columns for CSV export. modifyWidgetParams and setInRequest edit the JSON
 * objects passed to them in place. The class holds no state, and most methods log any exception
 * and return what they built up to that point.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.layout.customization.CalendarRangeOffset;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides generic utilities for Log360 UEBA Product Dashboard.
 */
public class Log360UEBADashboardUtil {

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private Log360UEBADashboardUtil()
    {

    }

    /**
     * Returns Details for a current Component.
     */
    public static JSONObject componentDetails(Long componentId)
    {
        JSONObject dataObject = new JSONObject();
        try
        {
            // Matches on COMPONENT_ID alone, and only the first returned row is read below.
            Criteria crit = new Criteria(Column.getColumn("Log360UEBADashboardComponents", "COMPONENT_ID"), componentId, QueryConstants.EQUAL);
            DataObject dataobject = CommonUtil.getPersistence().get("Log360UEBADashboardComponents", crit);
            // When no row matches, the method returns an empty JSONObject rather than null.
            if (!dataobject.isEmpty())
            {
                Row row = dataobject.getFirstRow("Log360UEBADashboardComponents");
                List columnList = row.getColumns();
                for (Object object : columnList)
                {
                    // Each column name becomes a key holding that column's value; with org.json,
                    // putting a null value removes the key, so null columns are simply absent.
                    dataObject.put(object.toString(), row.get(object.toString()));
                }
            }
        }
        catch (Exception e)
        {
            // On failure the result may hold only the columns copied before the exception.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dataObject;
    }

    /**
     * The method is used to Construct ChartComponenet for Dashboard by formatting the JsonArray.
     *
     * @param graphdata JSON data for the Graph
     * @return compData
     */
    public static JSONObject constructGraphComponenet(JSONObject graphdata)
    {
        JSONObject compData = new JSONObject();
        try
        {
            // The model is stored as given under DATA, and NAME selects the chart renderer.
            compData.put("DATA", graphdata);
            compData.put("responseType", "JSON");
            compData.put("NAME", "chart-component");
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return compData;
    }

    /**
     * The method is used to Construct Table Component for Dashboard
     *
     * @param graphdata, JSON data for the Graph
     * @return compData
     */
    public static JSONObject constructTableComponenet(JSONObject graphdata)
    {
        JSONObject compData = new JSONObject();
        try
        {
            // This envelope matches the chart one except for the NAME value.
            compData.put("DATA", graphdata);
            compData.put("responseType", "JSON");
            compData.put("NAME", "table-component");
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return compData;
    }

    /**
     * The method is used to Construct empty component Component for Dashboard
     *
     * @return compData
     */
    public static JSONObject constructNoDataComponenet(ADSResourceBundle rb)
    {
        JSONObject compData = new JSONObject();
        try
        {
            // Unlike the chart and table envelopes, no responseType is set, and DATA is an HTML
            // string rather than a JSON model.
            compData.put("NAME", "html-component");
            compData.put("DATA", "<div class='fwdash-db-chart-content' align='center'> <div class='fw-text-lg fw-mt-95'>"
                    + "<i class='fw-inline-icon fw-icn-info-lg fw-mr-6 fw-mt-m2'></i>" + rb.getString("ueba.common.no_data_available") + "</div></div>");
        }
        catch (Exception e)
        {
            // A null bundle fails at getString and is caught here, so the result then holds only
            // NAME.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return compData;
    }

    /**
     * Default Line Graph data model for Log360 UEBA Dashboard.
     *
     * @param title title text of the graph.
     * @param ylabel title text of the y axis.
     * @param xList x axis categories; when empty, the x axis type is used instead.
     * @param type x axis type.
     * @param height chart height, -1 for the default height.
     * @return the graphData, Highcharts data model for the Object and Create
     * with specify options.
     */
    public static JSONObject linegraphDefaultData(String title, String ylabel, JSONArray xList, String type, int height)
    {
        JSONObject graphData = new JSONObject();

        try
        {
            graphData.put("title", new JSONObject().put("text", title));
            JSONObject yAxis = new JSONObject();
            yAxis.put("title", new JSONObject().put("text", ylabel));
            yAxis.put("allowDecimals", false);
            graphData.put("yAxis", yAxis);

            JSONObject chart = new JSONObject();
            // Only -1 selects the default height of 335; any other value, including 0, is used as
            // given.
            chart.put("height", height != -1 ? height : 335);
            chart.put("type", "line");
            graphData.put("chart", chart);

            JSONObject xAxis = new JSONObject();
            // xList must not be null, because length() is called on it; a non-empty list sets
            // fixed categories, otherwise the axis takes the given type.
            if (xList.length() > 0)
            {
                xAxis.put("categories", xList);
            }
            else
            {
                xAxis.put("type", type);
            }

            graphData.put("xAxis", xAxis);
            // tooltip, plotOptions and series are empty placeholders for callers to fill, and
            // credits are switched off.
            graphData.put("tooltip", new JSONObject());
            graphData.put("plotOptions", new JSONObject());
            graphData.put("series", new JSONArray());
            graphData.put("credits", new JSONObject().put("enabled", false));
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return graphData;
    }

    /**
     * @param type (linear or datetime).
     * @param ylabel (Object)
     * @param allowDecimals (false).
     * @return the yAxis, Response JSONObject.
     */
    public static JSONObject costructyAxisData(String type, Object ylabel, boolean allowDecimals)
    {
        JSONObject yAxis = new JSONObject();
        try
        {
            // The label is wrapped as title.text, while type and allowDecimals are stored exactly
            // as passed.
            yAxis.put("title", new JSONObject().put("text", ylabel));
            yAxis.put("type", type);
            yAxis.put("allowDecimals", allowDecimals);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return yAxis;
    }

    /**
     * To create Raw data for the inbuild CSV generation.
     *
     * @param chartData, JSON model ported to fw graph for getting raw data.
     * @return The graph raw data constructed from the passed data model.
     */
    public static JSONObject createRawData(JSONObject chartData)
    {
        try
        {
            JSONObject rawData = new JSONObject();
            JSONArray columns = new JSONArray();
            JSONArray rows = new JSONArray();
            // A chart model without a series array throws here, so the method returns null.
            JSONArray data = chartData.getJSONArray("series");
            boolean isEmptyData = false;
            long count = 0;
            // More than one series takes the line path; a single series takes the bar path, and an
            // empty series array fails at getJSONObject(0) there and returns null.
            if (data.length() > 1) // for line-graph
            {
                // optString yields an empty string when the x axis has no type, so such charts are
                // treated as not date based.
                boolean isDateBasedGraph = chartData.getJSONObject("xAxis").optString("type").equalsIgnoreCase("datetime");
                // Zero counts are kept per series, one slot for each series.
                int[] countArray = new int[data.length()];
                int s = 0, numOfZeros = 0;
                for (int x = 0; x < data.length(); x++)
                {
                    JSONObject pointData = data.getJSONObject(x);
                    JSONArray dataArray = pointData.getJSONArray("data");
                    String zValue = pointData.optString("name");

                    JSONArray xRow = new JSONArray();
                    JSONArray yRow = new JSONArray();
                    // This is reset to the current series' point count on each pass, so after the
                    // loop it holds the count of the last series, which the emptiness test
                    // compares against.
                    numOfZeros = dataArray.length();
                    for (int len = 0; len < dataArray.length(); len++)
                    {
                        if (isDateBasedGraph)
                        {
                            // Timestamps become day, abbreviated month and 24-hour time strings,
                            // in the JVM's default time zone and locale.
                            SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM, HH:mm");
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(dataArray.getJSONArray(len).optLong(0));
                            xRow.put(formatter.format(calendar.getTime()));
                        }
                        else
                        {
                            xRow.put(dataArray.getJSONArray(len).optString(0));
                        }
                        // optLong returns 0 for a missing or non-numeric value, so such points are
                        // counted as zeros.
                        Long yValue = dataArray.getJSONArray(len).optLong(1);
                        if (yValue == 0)
                        {
                            countArray[s] += 1;
                        }
                        yRow.put(yValue);
                    }
                    s++;
                    JSONArray row = new JSONArray();
                    row.put(xRow);
                    row.put(yRow);
                    row.put(zValue);
                    // Each series becomes one row holding its x values, its y values and its name,
                    // in that order.
                    rows.put(row);
                }
                // The result is marked empty only when every point of the first two series is zero.
                // Two empty series also count as empty, since 0 == 0.
                if (countArray[0] == numOfZeros && countArray[1] == numOfZeros)
                {
                    isEmptyData = true;
                }
                // The first header is "DateTime" for date-based axes; otherwise it is the axis
                // type, or an empty string when none is set.
                columns.put(isDateBasedGraph ? "DateTime" : chartData.getJSONObject("xAxis").optString("type"));
                // A yAxis without a title object throws here, so the method returns null.
                columns.put(chartData.getJSONObject("yAxis").getJSONObject("title").optString("text"));
            }
            else //for bar-graph
            {
                // Only the first series is read; each of its points must be an object with name
                // and y.
                JSONArray seriesArray = chartData.getJSONArray("series").getJSONObject(0).getJSONArray("data");

                for (int x = 0; x < seriesArray.length(); x++)
                {
                    JSONArray row = new JSONArray();
                    row.put(seriesArray.getJSONObject(x).get("name"));
                    // y is parsed from its string form, so 3 becomes 3L, while a fractional value
                    // such as 2.5 throws and the method returns null.
                    Long y = Long.valueOf(String.valueOf(seriesArray.getJSONObject(x).get("y")));
                    if (y == 0)
                    {
                        count++;
                    }
                    row.put(y);
                    rows.put(row);
                }
                // All-zero points mark the data empty; an empty data array also does, since 0
                // equals 0.
                if (count == seriesArray.length())
                {
                    isEmptyData = true;
                }
                columns.put(chartData.getJSONObject("xAxis").getJSONObject("title").get("text"));
                // The second header comes from a top-level ytitle key, not from the yAxis object.
                columns.put(chartData.get("ytitle"));
            }
            rawData.put("ROWS", rows);
            rawData.put("COLUMNS", columns);
            rawData.put("isEmptyData", isEmptyData);

            // The result is wrapped as {"RAW_DATA": {...}} with ROWS, COLUMNS and isEmptyData.
            return new JSONObject().put("RAW_DATA", rawData);

        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }

    }

    /**
     * Each value in lhsComponents must be a widget object with COMP_NAME and MODULE_NAME, and
     * every widget is edited in place. Because the try surrounds the whole loop, one failing
     * widget stops processing of all later ones.
     */
    public static void modifyWidgetParams(JSONObject lhsComponents)
    {
        try
        {
            Iterator componentIds = lhsComponents.keys();
            while (componentIds.hasNext())
            {
                String componentID = (String) componentIds.next();
                JSONObject widget = lhsComponents.getJSONObject(componentID);
                String componentName = (String) widget.get("COMP_NAME");
                // This default stays true for every component except ANOMALY_TREND, which sets it
                // to false below.
                widget.put("IS_SUMMARY_AVAILABLE", true);
                JSONObject durations = new JSONObject();
                ArrayList<Long> uebaDurations = CalendarRangeOffset.getAllOffsetValues();
                // A fresh list is fetched for each widget, and the Long is boxed so that remove
                // deletes that value rather than the element at that index.
                uebaDurations.remove(Long.valueOf(CalendarRangeOffset.THIS_WEEK.getValue()));
                durations.put("DURATION_LIST", uebaDurations);
                durations.put("ONCLICK_FUNC", "handleDurationChange");
                durations.put("isCalendarOffset", true);
                widget.put("durations", durations);

                String moduleName = widget.getString("MODULE_NAME");
                widget.put("MODULE_KEY", DashboardModules.getUniqueNameForModule(moduleName));

                // Only the five names listed get graph flags, and a null COMP_NAME makes the
                // switch throw, which ends the loop.
                switch (componentName)
                {
                    case "TOP_USERS_BY_RISKSCORE":
                    case "ENTITIES_RISKSCORE_DISTRIBUTION":
                    case "USERS_RISKSCORE_DISTRIBUTION":
                    case "TOP_ENTITIES_BY_RISKSCORE":
                        widget.put("IS_GRAPH_ALLOWED", true);
                        widget.put("IS_3D_GRAPH", false);
                        widget.put("IS_SUMMARY_AVAILABLE", true);
                        break;
                    case "ANOMALY_TREND":
                        widget.put("IS_GRAPH_ALLOWED", true);
                        widget.put("IS_3D_GRAPH", true);
                        widget.put("IS_SUMMARY_AVAILABLE", false);
                        break;
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public static void setInRequest(JSONObject request) throws JSONException
    {
        // A missing duration throws JSONException and a non-numeric one throws
        // NumberFormatException, and neither is caught here.
        long duration = Long.valueOf(request.getString("duration"));
        CalendarRangeOffset.DateRange dateRange;
        try
        {
            dateRange = CalendarRangeOffset.getCalendarRangeOffset(duration).getDateRange();
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // Any failure while looking up the offset or computing its range falls back to today's
            // range.
            dateRange = CalendarRangeOffset.TODAY.getDateRange();
        }
        // The bounds are written back into the same request object and overwrite any existing
        // startTime and endTime.
        request.put("startTime", dateRange.getStartTime());
        request.put("endTime", dateRange.getEndTime());
    }
}
