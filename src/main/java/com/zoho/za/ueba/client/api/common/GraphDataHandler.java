/*
 * Builds chart-ready JSON from rows of query results: column (bar) series with axis categories,
 * line-chart payloads with a time slice, and donut slices. The bar and donut builders walk the
 * input array once. They map caller-named columns to id, y and name, and copy any extra parameter
 * columns into a nested params object. Titles and axis data are attached only after the loop. Each
 * builder catches any exception, logs it and returns whatever it had built so far, so a failure
 * inside a loop yields an object with no series or data.
 */
package com.zoho.za.ueba.client.api.common;

import com.zoho.za.ueba.client.general.DateHistogram;
import com.zoho.za.ueba.common.api.log.LogWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphDataHandler {

    private GraphDataHandler () {
    }

    /**
     * Ten blues from darkest to lightest; barType1ColorAsc holds the same ten in reverse order.
     * Because prepareBarGraphData indexes the palette by row position, either palette covers at
     * most ten bars.
     */
    public static final String[] barType1ColorDsc = { "#3378b9", "#397cbd", "#4082c2", "#4889c8", "#5393d0", "#5b9ad6", "#64a1dd", "#6ca9e3", "#74aee8", "#79b3ed" };
    public static final String[] barType1ColorAsc = { "#79b3ed", "#74aee8", "#6ca9e3", "#64a1dd", "#5b9ad6", "#5393d0", "#4889c8", "#4082c2", "#397cbd", "#3378b9" };

    /**
     * Donut palettes of ten and four colors; a palette given to prepareDonutGraphData needs an
     * entry for every row, since it is indexed by row position with no fallback.
     */
    public static String[] donutType1Color = { "#8e2b7e", "#cf3d74", "#f36166", "#ffb134", "#f1ce53", "#0aceb7", "#06bb92", "#3a9194", "#387bbc", "#9c4ab2" };
    public static String[] donutType2Color = { "#06bb92", "#387bbc", "#f1ce53", "#f36166" };

    /**
     * Returns {series:[{data, name:xtitle, type:"column"}], title, xAxis:{categories,
     * categoryWithDomainNames, title}, ytitle, xtitle}. The i-th data point, category and
     * domain-qualified category all come from the i-th row, so the three arrays stay aligned by
     * index.
     */
    public static JSONObject prepareBarGraphData (JSONArray dataArray, String[] color, String title, String xtitle, String ytitle, String xcolumnAlias, String ycolumnAlias, String idAlias, String[] paramsAliases) {
        JSONObject graphData = new JSONObject();

        try {
            JSONArray data = new JSONArray();
            JSONArray categories = new JSONArray();
            JSONArray categoryWithDomainNames = new JSONArray();

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.getJSONObject(i);

                JSONObject obj = new JSONObject();
                obj.put("id", dataObject.get(idAlias));
                obj.put("y", dataObject.get(ycolumnAlias));
                obj.put("name", dataObject.get(xcolumnAlias));
                String barColor = dataObject.optString("barColor");
                // With no palette, a row's own barColor wins, and a missing or empty one falls
                // back to the darkest blue. With a palette, color[i] is used, and a palette
                // shorter than the row count throws, leaving the returned object empty.
                obj.put("color", (color == null) ? ((barColor.isEmpty()) ? "#3378b9" : barColor) : color[i]);

                // The x value is taken in its string form, so a numeric x column is accepted here
                // just as "name" above accepts it.
                categories.put(StringEscapeUtils.escapeHtml(String.valueOf(dataObject.get(xcolumnAlias))));
                // When the row has DOMAIN_NAME, the label is the domain, a single backslash, then
                // the x value; e.g. DOMAIN_NAME corp and x alice give corp\alice. Both category
                // labels are HTML-escaped, unlike the raw name stored in the data point.
                categoryWithDomainNames.put(StringEscapeUtils.escapeHtml(dataObject.has("DOMAIN_NAME") ? dataObject.get("DOMAIN_NAME") + "\\" + dataObject.optString(xcolumnAlias) : dataObject.optString(xcolumnAlias)));

                // Every alias in paramsAliases must exist in the row, because get throws on a
                // missing key and that aborts the whole chart.
                if (paramsAliases != null) {
                    JSONObject paramsObj = new JSONObject();

                    for (String param : paramsAliases) {
                        paramsObj.put(param, dataObject.get(param));
                    }

                    obj.put("params", paramsObj);
                }

                // Every bar gets the same fixed hover color regardless of its own color.
                obj.put("states", new JSONObject().put("hover", new JSONObject().put("color", "#e0c000")));

                data.put(obj);
            }

            JSONObject seriesObj = new JSONObject();
            seriesObj.put("data", data);
            seriesObj.put("name", xtitle);
            seriesObj.put("type", "column");
            graphData.put("series", new JSONArray().put(seriesObj));

            graphData.put("title", title);

            JSONObject xAxis = new JSONObject();
            xAxis.put("categories", categories);
            xAxis.put("categoryWithDomainNames", categoryWithDomainNames);
            xAxis.put("title", new JSONObject().put("text", xtitle));
            graphData.put("xAxis", xAxis);

            graphData.put("ytitle", ytitle);
            graphData.put("xtitle", xtitle);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return graphData;
    }

    /**
     * Passes the caller's coordinates through unchanged; only the time slice is computed, from the
     * start and end times via DateHistogram. A result without timeSlice gives null, which
     * org.json's put treats as removing the key, so TIME_SLICE is then absent.
     */
    public static JSONObject prepareLineGraphData (Long startTime, Long endTime, JSONArray coOrdinates, String xtitle, String ytitle, boolean customTooltip) {
        JSONObject graphData = new JSONObject();

        try {
            JSONObject object = DateHistogram.getTimeSlice(startTime, endTime);
            graphData.put ("TIME_SLICE", object.optString("timeSlice", null));
            graphData.put ("COORDINATES_DATA", coOrdinates);
            graphData.put ("Y_LABEL", ytitle);
            graphData.put ("X_LABEL", xtitle);
            graphData.put ("IS_TOOLTIP_CUSTOMIZED", customTooltip);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return graphData;
    }

    public static JSONObject prepareDonutGraphData (JSONArray dataArray, String[] color, String xcolumnAlias, String ycolumnAlias, String idAlias, String[] paramsAliases, String groupName) {
        JSONObject graphData = new JSONObject();

        try {
            JSONArray data = new JSONArray();

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.getJSONObject(i);

                JSONObject obj = new JSONObject();
                obj.put("id", dataObject.get(idAlias));
                obj.put("y", dataObject.get(ycolumnAlias));
                obj.put("name", dataObject.get(xcolumnAlias));
                // There is no fallback here: a null palette, or one shorter than dataArray,
                // throws. Because name and data are added after the loop, the returned object is
                // then empty.
                obj.put("color", color[i]);

                if (paramsAliases != null) {
                    JSONObject paramsObj = new JSONObject();

                    for (String param : paramsAliases) {
                        paramsObj.put(param, dataObject.get(param));
                    }

                    obj.put("params", paramsObj);
                }

                data.put(obj);
            }

            graphData.put("name", groupName);
            graphData.put("data", data);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace (e));
        }

        return graphData;
    }

}
