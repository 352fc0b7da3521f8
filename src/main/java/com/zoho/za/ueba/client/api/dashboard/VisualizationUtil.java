/*
 * Builds the JSON that a dashboard uses to draw one anomaly: pattern anomalies become
 * node-and-link graphs, count and seasonal anomalies become bar-graph rows, and time anomalies
 * become start/end ranges. For pattern anomalies, getVisializationPatternData builds a tree from a
 * Markov map fetched for the anomaly's inner model, and getChildrens later expands one node of
 * that tree. Both store the map in a shared, synchronized, size-bounded cache keyed by anomaly id,
 * so an expansion can reuse the map instead of fetching it again. Node ids have the form
 * "level-value", and a regex strips that prefix before display. Most methods catch any exception,
 * log it, and return whatever they had built so far.
 */
package com.zoho.za.ueba.client.api.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zlabs.ml.anomalydetection.ema.EMAParameters.Period;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Model.Priority;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.analytics.MLUtil;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.report.AnomalyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers plus one static cache shared by every caller, so the cache is guarded
 * by synchronizing on it.
 */
public class VisualizationUtil {

    /**
     * Bar and range color for the expected value; the time graph pairs it with a darker highlight
     * passed separately.
     */
    private static final String EXPECTED_COLOR = "#7cb5ec";
    /**
     * Bar and range color for the obtained value; the time graph pairs it with its own darker
     * highlight.
     */
    private static final String OBTAINED_COLOR = "#FF0000";
    /**
     * Passed to AnomalyAnalyser.getMarkovMap as its limit argument each time a Markov map is
     * fetched.
     */
    private static final int RECORD_LIMIT = 20;
    /**
     * Maximum label length for a node; longer values are cut by getSubString to 10 characters plus
     * "..".
     */
    private static final int NODE_LENGTH = 12;

    /**
     * Insertion-ordered cache from anomaly id string to that anomaly's Markov map. addMarkovMap
     * evicts the oldest entry only once size exceeds 100 and then adds, so it can hold up to 101
     * maps. Every read and write in this class takes its monitor first.
     */
    private static final LinkedMap MARKOV_LINKED_MAP = new LinkedMap(100);
    /**
     * Resource bundle key for the legend label of obtained bars and ranges.
     */
    private static final String OBTAINED_LABEL = "ueba.dashboard.anomaly_visuaisation.obtained";
    /**
     * Resource bundle key for the legend label of expected bars and ranges.
     */
    private static final String EXPECTED_LABEL = "ueba.dashboard.anomaly_visuaisation.expected";
    /**
     * This method is used to get visualization data
     *
     * @param anomalyData
     * @return Visualisation data in JSONObject
     */

    public static JSONObject getVisualisationData(JSONObject anomalyData, ClientRequest cReq) {
        // Accumulates the result. On any exception the partial object is returned, and the
        // caller's anomalyData keeps its internal keys because the removals at the end are
        // skipped.
        JSONObject data = new JSONObject();
        try {
            ADSResourceBundle rb = cReq.getRb();
            String modelId = anomalyData.optString("UEBA_INNER_MODEL_ID", null);
            // getInt and getLong throw when the key is missing, which jumps to the catch and
            // returns only what was put before.
            int anomalyType = anomalyData.getInt("UEBA_ANOMALY_TYPE");
            String anomalyMsg = anomalyData.optString("UEBA_ANOMALY_MESSAGE", null);
            Long baseModelId = anomalyData.getLong("UEBA_BASE_MODEL_ID");

            String expectedValue = anomalyData.optString("UEBA_EXPECTED_VALUE", null);
            String actualValue = anomalyData.optString("UEBA_ACTUAL_VALUE", null);

            // The base model row supplies the algorithm id, the priority and the comma-separated
            // FEATURE_LIST used below.
            JSONObject baseModelData = DBServerUtil.getBaseModelData(baseModelId);
            int algorithm = baseModelData.getInt("ALGORITHM_ID");
            int priorityId = baseModelData.getInt("PRIORITY_ID");
            boolean isOldAnomalyMessageFormat = false;

            // Written first for every anomaly; the algorithm 3 branch overwrites it with 4.
            data.put("anomalyType", anomalyType);
            // Branch order matters: the pattern test runs before the algorithm test, so a pattern
            // anomaly never reaches the seasonal branch whatever its algorithm id.
            if (AnomalyType.PATTERN == AnomalyType.getAnomalyType(anomalyType)) {
                String patt = baseModelData.optString("FEATURE_LIST",null);
                // Comma-separated field names of the model, e.g. "USER,HOST" becomes
                // ["USER","HOST"]; a null FEATURE_LIST throws here and ends processing.
                String[] patternArray = patt.split(",");
                JSONObject uebaConversionFields = new JSONObject();
                // old anomaly will not have this value
                if(anomalyData.optString("UEBA_ML_TIME_ZONE_ID",null) != null) {
                    // New-format anomalies carry their own expected value, actual value, feature
                    // list (a JSON array string) and conversion-field map, which replace the
                    // base-model values.
                    expectedValue = anomalyData.getString("EXPECTED_VALUE");
                    actualValue = anomalyData.getString("ACTUAL_VALUE");
                    patternArray = JSONUtil.toStringArray(new JSONArray(anomalyData.getString("FEATURE_LIST")));
                    uebaConversionFields = new JSONObject((String) anomalyData.get("UEBA_CONVERSION_FIELDS"));
                }else {
                //To mask old anomaly values
                    JSONArray array = new JSONArray();
                    array.put(patt);
                    array.put(actualValue);
                    actualValue = AnomalyMessageUtil.maskExpectedValue(array, cReq.getRoleName(),true);
                    isOldAnomalyMessageFormat = true;
                }
                // The actual value is an arrow-separated sequence, e.g. "a->b->[c]" splits into
                // ["a","b","[c]"].
                String[] actualPattern = actualValue.split("->");

                // Mode 1 draws the field names as a chain; mode 2 draws the obtained values and
                // highlights a bracketed last element. The first call receives patternArray as
                // both arguments, and processPattern may write into its first slot.
                JSONObject pattern = processPattern(patternArray, 1, patternArray,uebaConversionFields,anomalyData);
                JSONObject obtainedPattern = processPattern(actualPattern, 2, patternArray,uebaConversionFields,anomalyData);
                data.put("pattern", pattern);
                data.put("obtained", obtainedPattern);
                // The expected tree is built only when neither text carries the rare-pattern key
                // and the message lacks the literal rare text; otherwise no currentModel key is
                // written. A null message or expected value throws here, and data keeps pattern
                // and obtained only.
                if (!anomalyMsg.contains("ueba.dashboard.rare_pattern_txt") && 
                    ( !expectedValue.contains("ueba.dashboard.rare_pattern_txt") ) &&
                    anomalyMsg.contains("This is a rare pattern hence marked as anomaly") == false) {
                    // UEBA_OBTAINED_FIELD names the column used to mask each expected value for
                    // the caller's role.
                    JSONObject expectedPattern = processExpectedPattern(expectedValue, actualPattern,anomalyData.optString("UEBA_OBTAINED_FIELD"), cReq.getRoleName(),isOldAnomalyMessageFormat);
                    data.put("currentModel", expectedPattern);
                }
            } else if(algorithm == 3) {
                // Seasonal models: currentModel receives the threshold bars, then anomalyView
                // compares the obtained and expected counts, and anomalyType is reported as 4
                // instead of the stored type.
                getSeasonalVisualisationData(data, modelId, priorityId, anomalyMsg, rb);
                JSONArray graphDataArray = new JSONArray();
                // With processValue true the text suffix is stripped before parsing, e.g. "57
                // events" becomes 57; id 1 marks the obtained bar and id 2 the expected bar.
                processCountBarGraphData(graphDataArray, rb.getString(OBTAINED_LABEL), actualValue, 1, OBTAINED_COLOR, true);
                processCountBarGraphData(graphDataArray, rb.getString(EXPECTED_LABEL), expectedValue, 2, EXPECTED_COLOR, true);
                // The last string arguments name the keys that processCountBarGraphData writes
                // into each row.
                JSONObject anomalyView = GraphDataHandler.prepareBarGraphData(graphDataArray, null, rb.getString("ueba.dashboard.anomaly_visuaisation.anomaly_representation"), "", rb.getString("ueba.dashboard.count"), "categoryAxis", "valueAxis", "id", null);
                data.put("anomalyView", anomalyView);
                data.put("anomalyType", 4);
            } else if(AnomalyType.COUNT == AnomalyType.getAnomalyType(anomalyType)) {
                JSONArray graphDataArray = new JSONArray();
                // Same two-bar comparison as the seasonal branch, but without the threshold graph
                // and with the stored anomaly type left as is.
                processCountBarGraphData(graphDataArray, rb.getString(OBTAINED_LABEL), actualValue, 1, OBTAINED_COLOR, true);
                processCountBarGraphData(graphDataArray, rb.getString(EXPECTED_LABEL), expectedValue, 2, EXPECTED_COLOR, true);
                JSONObject anomalyView = GraphDataHandler.prepareBarGraphData(graphDataArray, null, rb.getString("ueba.dashboard.anomaly_visuaisation.anomaly_representation"), "", rb.getString("ueba.dashboard.count"), "categoryAxis", "valueAxis", "id", null);
                data.put("anomalyView", anomalyView);
            } else if(AnomalyType.TIME == AnomalyType.getAnomalyType(anomalyType)) {
                JSONArray dataArray = new JSONArray();

                // Only new-format anomalies carry meridian hints, which processTimeGraphData uses
                // to rewrite the AM/PM word of each end.
                if(anomalyData.has("UEBA_ML_TIME_ZONE_ID")) {
                    processTimeGraphData(dataArray, rb.getString(OBTAINED_LABEL), actualValue, OBTAINED_COLOR, "#b0051c", anomalyData.optString("actualTimeMeridian", null));
                    processTimeGraphData(dataArray,  rb.getString(EXPECTED_LABEL), expectedValue, EXPECTED_COLOR, "#1671c9", anomalyData.optString("expectedTimeMeridian", null));
                } else {
                    // Old-format values keep the range inside parentheses, parsed by
                    // processTimeValue; a weekend text adds no entry.
                    processOldTimeAnomalyGraphData(dataArray, rb.getString(OBTAINED_LABEL), actualValue, OBTAINED_COLOR, "#b0051c", rb);
                    processOldTimeAnomalyGraphData(dataArray, rb.getString(EXPECTED_LABEL), expectedValue, EXPECTED_COLOR, "#1671c9", rb);
                }
                data.put("anomalyView", dataArray);
            }
            // Internal keys are removed from the caller's object only after every branch
            // succeeded, so the caller passes the remaining fields on.
            anomalyData.remove("UEBA_BASE_MODEL_ID");
            anomalyData.remove("UEBA_INNER_MODEL_ID");
            anomalyData.remove("UEBA_ANOMALY_TYPE");
            anomalyData.remove("UEBA_ANOMALY_MESSAGE");
            anomalyData.remove("UEBA_EXPECTED_VALUE");
            anomalyData.remove("UEBA_ACTUAL_VALUE");
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return data;
    }

    /**
     * This method is used to get the pattern tree of the anomaly
     * with its root nodes and selected nodes
     *
     * @param anomalyId
     * @return root nodes and selected nodes in JSONObject
     */
    public static JSONObject getVisializationPatternData(Long anomalyId,ClientRequest cReq) {
        // Returns rootNodes (level-0 nodes without children) and selectedNode (one node per level
        // on the obtained path, with the subtree built under it); showErrorMsg and errorMsg are
        // added when the inner model row is gone.
        JSONObject data = new JSONObject();
        try {
            JSONObject anomalyData = DashboardUtil.getAnomalyData(anomalyId,cReq);
            JSONObject uebaConversionFields = new JSONObject();
            JSONArray uebaFieldList = new JSONArray();
            // optString without a default yields "" when the key is missing, so the split below
            // gives one empty element.
            String actualValue = anomalyData.optString("UEBA_ACTUAL_VALUE");
            // old anomaly will not have this value
            if(anomalyData.optString("UEBA_ML_TIME_ZONE_ID",null) != null){
                // For new-format anomalies the unmasked ACTUAL_VALUE replaces the stored text only
                // while no fields are configured for masking.
                if(DataMaskUtil.maskedFields.isEmpty()) {
                actualValue = anomalyData.getString("ACTUAL_VALUE");
                }
                uebaConversionFields = new JSONObject((String) anomalyData.get("UEBA_CONVERSION_FIELDS"));
                uebaFieldList = new JSONArray((String) anomalyData.get("UEBA_FIELD_LIST"));
            }
            String modelId = anomalyData.optString("UEBA_INNER_MODEL_ID", null);
            // To Handle Innermodel removed for the anomaly
            if(isModelPresent(modelId) == false) {
                    data.put("showErrorMsg", true);
                    data.put("errorMsg","ueba.dashboard.anomaly_visuaisation.model_corrupted_msg");
            }
            Long baseModelId = anomalyData.getLong("UEBA_BASE_MODEL_ID");
            JSONObject baseModelData = DBServerUtil.getBaseModelData(baseModelId);
            String patternString = baseModelData.optString("FEATURE_LIST",null);
            String[] patternArray = patternString.split(",");
            String[] actualPattern = actualValue.split("->");

            // Mode 3 additionally returns selectNodes and obtainedNodes for every element but the
            // last; a single-element sequence yields one obtained id and no select nodes.
            JSONObject obtainedPattern = processPattern(actualPattern, 3, patternArray,uebaConversionFields,anomalyData);

            JSONArray selectNode = (JSONArray) obtainedPattern.remove("selectNodes");
            // Cast back to the List that processPattern stored with putOpt; removing both keys
            // leaves the plain nodes and links.
            List <String> obtained = (List <String>) obtainedPattern.remove("obtainedNodes");
            List <String> pattern = Arrays.asList(patternArray);
            int severityIndex = pattern.indexOf("SEVERITY");
            // The obtained id at the severity position is replaced with index, dash and the
            // anomaly's SEVERITY field, e.g. "1-" plus that value at index 1, so the Markov lookup
            // uses this key.
            if (severityIndex != -1 && obtained.size() > severityIndex) {
                obtained.set(severityIndex, (severityIndex + "-") + anomalyData.getString("SEVERITY"));
            }
            JSONObject selectedNode = new JSONObject();
            // Matches one level digit and a dash; with four fields the regex is "([0-3])(-)",
            // which strips "2-" from "2-admin". It is built for single-digit level counts.
            String regex = "([0-" + (pattern.size() - 1) + "])(-)";
            Pattern patt = Pattern.compile(regex);

            // Without a literal TIME field, the first conversion field marked "timeConversion"
            // that also appears in the pattern supplies the time index.
            Iterator<String> fieldNames = uebaConversionFields.keys();
            int timeIndex = pattern.indexOf("TIME");
            while(timeIndex == -1 && fieldNames.hasNext()) {
                String  fieldName = fieldNames.next();
                if(uebaConversionFields.get(fieldName).equals("timeConversion")){
                    timeIndex = pattern.indexOf(fieldName);
                }
            }
            JSONObject nodes = new JSONObject();
            JSONObject rootNodes = new JSONObject();
            // Only a literal TIME field gets its obtained id replaced with the encoded TIME of the
            // anomaly, without a level prefix, matching how processPattern ids a leading TIME
            // field.
            if (pattern.contains("TIME") && timeIndex < obtained.size()) {
                obtained.set(timeIndex, String.valueOf(MLUtil.encodeTimeStamp(anomalyData.getString("TIME"))));
            }
            // The code reads first-level values under the key "0" and the children of a node under
            // that node's own id.
            Map<String, String[]> markovMap = AnomalyAnalyser.getMarkovMap(modelId, obtained, RECORD_LIMIT);
            // Cached so that later getChildrens calls for the same anomaly reuse this map.
            addMarkovMap(anomalyId, markovMap);
            String[] firstLevelValues = markovMap.getOrDefault("0", new String[0]);
            // Decoded in place, so the array inside the cached map now holds display strings too.
            if(severityIndex == 0){
                decodeSeverityValues(anomalyData, firstLevelValues);
            }
            for(String firstLevelValue : firstLevelValues) {
                if(firstLevelValue != null){
                    // A value counts as time when it carries the time level's prefix, or when time
                    // is the first field, in which case every first-level value counts.
                    boolean isTimeValue = (timeIndex != -1 && (firstLevelValue.startsWith(timeIndex+"-") || timeIndex == 0)) ? true : false;
                    // nodes is a flat id-to-node object shared by the whole recursion, used to
                    // attach each child to its parent.
                    processPatternLinks(anomalyData, markovMap, firstLevelValue, null, timeIndex, isTimeValue, patt, 0, nodes, selectNode, selectedNode, rootNodes, cReq,anomalyData.optString("UEBA_ML_TIME_ZONE_ID"),uebaFieldList,patternArray
                    );
                }
            }
            // The flat nodes map is not returned; each subtree is reachable through the live
            // objects held in selectedNode.
            data.put("rootNodes",rootNodes);
            data.put("selectedNode",selectedNode);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return data;
    }
    
    private static boolean isModelPresent(String modelId) {
        // Stays false when the query fails, so a database error is reported the same as a missing
        // model.
        boolean isModelPresent = false;
        try {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("InnerModelTable"));
                selectQuery.addSelectColumn(Column.getColumn("InnerModelTable", "*"));
                // Matches rows whose MODEL_ID equals the given id; any row at all means the model
                // is present.
                selectQuery.setCriteria(new Criteria(Column.getColumn("InnerModelTable", "MODEL_ID"), modelId, 0, false));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if (dataObject.isEmpty() == false) {
                isModelPresent= true;
                }
        } catch(Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }    
    return isModelPresent;
    }

    /**
     * This method is used to get child nodes of reference node mentioned in model_table
     *
     * @param Anomaly_Id , node and level
     * @return Child nodes of that node in JSONObject
     */
    public static JSONObject getChildrens(Long anomalyId, String node, int level,ClientRequest cReq) {
        // Returns the next-level nodes under one node id sent back by the client, as
        // {"nodes":[...]}; an unknown id gives an empty array.
        JSONObject data = new JSONObject();
        try {
            JSONObject anomalyData = DashboardUtil.getAnomalyData(anomalyId,cReq);
            // The client sends the id Java-escaped, so it is unescaped to match the raw Markov map
            // keys.
            String nodeId = StringEscapeUtils.unescapeJava(node);
            // Display words already emitted, used to drop siblings that render the same.
            Set<String> nodeSet = new HashSet<String>();
            Map<String, String[]> markovMap = null;
            JSONObject uebaConversionFields = new JSONObject();
            JSONArray uebaFieldList = new JSONArray();
            if(anomalyData.optString("UEBA_ML_TIME_ZONE_ID",null) != null){
                uebaConversionFields = new JSONObject((String) anomalyData.get("UEBA_CONVERSION_FIELDS"));
                uebaFieldList = new JSONArray(anomalyData.getString("UEBA_FIELD_LIST"));
            }
            // When this level is the severity field, the value after the two-character "level-"
            // prefix is converted to search form so it matches the keys of the Markov map.
            if(uebaFieldList.length() > level && uebaFieldList.get(level).toString().equalsIgnoreCase("SEVERITY")){
                String hostType = (String) anomalyData.get("HOSTTYPE");
                boolean isWindows = hostType != null && hostType.equalsIgnoreCase("windows");
                nodeId = level + "-"+ (isWindows ? WindowsSeverityConverter.convertForSearch(nodeId.substring(2)) : SysLogSeverityConverter.convertForSearch(nodeId.substring(2)));
            }
            // A cache hit reuses the stored map. A miss rebuilds it from UEBA_ACTUAL_VALUE without
            // the severity and time substitutions that getVisializationPatternData applies, then
            // caches it.
            if(isMarkovMapPresent(anomalyId) == true) {
                synchronized (MARKOV_LINKED_MAP) {
                    markovMap = (Map) MARKOV_LINKED_MAP.get(anomalyId.toString());
                }
            } else {
                String modelId = anomalyData.optString("UEBA_INNER_MODEL_ID",null);
                String actualValue = anomalyData.optString("UEBA_ACTUAL_VALUE",null);

                String[] actualPattern = actualValue.split("->");
                Long baseModelId = anomalyData.getLong("UEBA_BASE_MODEL_ID");
                JSONObject baseModelData = DBServerUtil.getBaseModelData(baseModelId);
                String patternString = baseModelData.optString("FEATURE_LIST",null);
                String[] patternArray = patternString.split(",");

                JSONObject obtainedPattern = processPattern(actualPattern, 3, patternArray,uebaConversionFields,anomalyData);
                markovMap = AnomalyAnalyser.getMarkovMap(modelId, (List<String>) obtainedPattern.remove("obtainedNodes"), RECORD_LIMIT);
                addMarkovMap(anomalyId, markovMap);
            }

            // Children are stored under the full node id, prefix included.
            String[] nextLevelValue = markovMap.getOrDefault(nodeId, new String[0]);
            JSONArray nodes = new JSONArray();
            Long baseModelId = anomalyData.getLong("UEBA_BASE_MODEL_ID");
            Iterator<String> fieldNames = uebaConversionFields.keys();
            JSONObject baseModelData = DBServerUtil.getBaseModelData(baseModelId);
            String patternString = baseModelData.optString("FEATURE_LIST",null);
            List<String> pattern =  Arrays.asList(patternString.split(","));
            // Same time-index search as in getVisializationPatternData, repeated because this
            // request arrives separately.
            int timeIndex = pattern.indexOf("TIME");
            while(timeIndex == -1 && fieldNames.hasNext()) {
                String  fieldName = fieldNames.next();
                if(uebaConversionFields.get(fieldName).equals("timeConversion")){
                    timeIndex = pattern.indexOf(fieldName);
                }
            }
            String regex = "([0-" + (pattern.size() - 1) + "])(-)";
            Pattern patt = Pattern.compile(regex);
            String convertionField = "";
            // A node whose id carries the prefix of the level just before the time level has time
            // values as children, e.g. time index 2 gives the prefix "1-".
            if(timeIndex != -1 && nodeId.startsWith(timeIndex-1+"-")) {
                convertionField = "timeConversion";
            }
            // Child severities are decoded in place, which also changes the cached map's array.
            if(uebaFieldList.length() > level + 1 &&  uebaFieldList.get(level + 1).toString().equalsIgnoreCase("SEVERITY")){
                decodeSeverityValues(anomalyData, nextLevelValue);
            }
            for(String nextValue : nextLevelValue) {

                String word = nextValue;
                String id = word;
                Matcher matcher = patt.matcher(word);
                //To retain the node vaue if it starts with number or '-' ,only replace the starting with the regex format 
                if (matcher.find() && matcher.start() ==0) {
                    word = matcher.replaceFirst("");
                }
                boolean isDuplicate = false;
                if(convertionField.equals("timeConversion")) {
                    // Time children are decoded to an hour of the day (the decoded value modulo
                    // 24) and turned into a duration label in the caller's time zone.
                    double timeEncoder = (TimeEncoder.decodeWeekends(Double.parseDouble(word), 60)) % 24;
                    word = AnomalyMessageUtil.getUiTime(DateTimeUtil.getTimeDuration((int)timeEncoder, Priority.LOW), cReq.getTimeZone(), cReq.getRb(), anomalyData.optString("UEBA_ML_TIME_ZONE_ID")).getString("timeDuration");
                    if (nodeSet.contains(word)) {
                        isDuplicate = true;
                    }
                }
                // The mask column comes from uebaFieldList at the child level when that list is
                // present, otherwise from the base-model pattern.
                if (isDuplicate == false && nodeSet.contains(word) == false) {
                    String columnName ="";
                    if(uebaFieldList.isEmpty() == false) {
                    columnName = uebaFieldList.getString(level + 1);
                    } else if ( pattern.size() > level) {
                    columnName = pattern.get(level +1);
                    }
                    word = DataMaskUtil.getHashValue(word, columnName, cReq.getRoleName());
                    // The id keeps the raw map value so the client can send it back to expand this
                    // child next.
                    nodes.put(getNodeObject(level + 1, id, word));
                    nodeSet.add(word);
                }
            }
            data.put("nodes", nodes);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return data;
    }

    /**
     * This method is used to get node with respective id and level and nodevalue
     *
     * @param level (int),id and nodevalue(String)
     * @return return node in jsontype
     */
    public static JSONObject getNodeObject(int level, String id, String nodeValue) {
        JSONObject nodeObject = new JSONObject();
        try {
            // Null, the text "null" in any case, or blank becomes "-"; other values are
            // lowercased. E.g. "WorkstationAdmin01" gives title "workstationadmin01" and label
            // "workstatio..".
            nodeValue = nodeValue == null || nodeValue.equalsIgnoreCase("null") || nodeValue.trim().equals("") ? "-" : nodeValue.toLowerCase();
            nodeObject.put("id", id);
            nodeObject.put("level", level);
            nodeObject.put("label", getSubString(nodeValue, NODE_LENGTH));
            nodeObject.put("title", nodeValue);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return nodeObject;
    }

    /**
     * This method is used to get substring of that node value.
     *
     * @param NodeValue(String) and it's length (int)
     * @return return substring appended with "..".(String)
     */
    public static String getSubString(String text, int len) {
        // Keeps len-2 characters and appends "..", so the result is exactly len long; text no
        // longer than len is returned unchanged. A null text throws, is caught and null is
        // returned.
        try {
            if (text.length() > len) {
                text = text.substring(0, len - 2) + "..";
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return text;
    }

    /**
     * This method is used to get visualization pattern in node format for
     * expected
     *
     * @param expected expected value in string format
     * @param obtainedPattern obtained value array
     * @return Visualization pattern for expected
     */
    private static JSONObject processExpectedPattern(String expected, String[] obtainedPattern,String obtainedField,String roleName,boolean isOldAnomalyMessageFormat) {
        // Chains the obtained values, except the last, and fans every expected value out at the
        // last level from the last chained node. E.g. obtained [a,b,c] and expected [x,y] give
        // nodes 0-a, 1-b, 2-x, 2-y and links a→b, b→x, b→y.
        JSONObject expectedPattern = new JSONObject();
        try {
            String prevId = null;
            Set nodeSet = new HashSet<>();
            JSONArray nodes = new JSONArray();
            JSONArray links = new JSONArray();

            //Expected pattern contains only one level values. So Expected values are added in the final level.
            for (int i = 0; i < obtainedPattern.length; i++) {
                if (i == obtainedPattern.length - 1) {
                    JSONArray expectedArray;
                    if(isOldAnomalyMessageFormat) {
                        // Anomaly message array value will be in this format "[a, b, c]";
                        expectedArray = new JSONArray(expected.substring(1, expected.length() - 1).split(","));
                    } else {
                        expectedArray = new JSONArray(expected);    
                    }
                    for (int j = 0; j < expectedArray.length(); j++) {
                        String value = StringEscapeUtils.unescapeHtml(expectedArray.get(j).toString().trim().toLowerCase());
                        // Only expected values are masked here, using the obtained field's column
                        // and the caller's role.
                        value = DataMaskUtil.getHashValue(value, obtainedField, roleName);
                        String id = (i + "-") + value;
                        // A duplicate id adds no node or link; on the obtained side it also leaves
                        // prevId unchanged.
                        if (nodeSet.contains(id) == false) {
                            nodeSet.add(id);
                            nodes.put(getNodeObject(i, id, value));
                            if (prevId != null) {
                                JSONObject link = new JSONObject();
                                link.put("from", prevId).put("to", id);
                                links.put(link);
                            }
                        }
                    }
                } else {
                    String value = StringEscapeUtils.unescapeHtml(obtainedPattern[i].trim().toLowerCase());
                    String id = (i + "-") + value;
                    if (nodeSet.contains(id) == false) {
                        nodeSet.add(id);
                        nodes.put(getNodeObject(i, id, value));
                        if (prevId != null) {
                            JSONObject link = new JSONObject();
                            link.put("from", prevId).put("to", id);
                            links.put(link);
                        }
                        prevId = id;
                    }
                }
                // Rewritten on every pass; if obtainedPattern is empty the result has no nodes or
                // links keys at all.
                expectedPattern.put("nodes", nodes);
                expectedPattern.put("links", links);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return expectedPattern;
    }

    /**
     * This method is used to get visualization pattern in node format for
     * actual value,pattern of the anomaly
     *
     * @param pattern obtained array,fielarray,value for expected or
     * obtained,pattern for semanticts model
     * @return Visualization pattern for pattern array
     */
    private static JSONObject processPattern(String[] pattern, int processValue, String[] fieldArray,JSONObject uebaConversionFields,JSONObject anomalyData) {
        // processValue 2 highlights a bracketed last element; processValue 3 also collects
        // selectNodes and obtainedNodes for getVisializationPatternData and getChildrens. Each
        // node is linked to the next in order.
        JSONObject result = new JSONObject();
        try {
            JSONArray nodes = new JSONArray();
            JSONArray links = new JSONArray();
            JSONArray selectNodes = new JSONArray();
            List<String> obtainedNodes = new ArrayList<>();
            String prevId = null;
            String firstField = fieldArray[0];
            // A leading TIME field writes the encoded anomaly TIME into the caller's array, so
            // that array is changed after this call.
            if(firstField.equals("TIME")) {
                pattern[0] = String.valueOf(MLUtil.encodeTimeStamp(anomalyData.getString("TIME")));
            }
            for (int i = 0; i < pattern.length; i++) {
                JSONObject node = new JSONObject();
                String element = StringEscapeUtils.unescapeHtml(pattern[i].trim());
                // In mode 2 a bracketed last element, e.g. "[admin]", loses its brackets and gets
                // a red fill with white text.
                if (processValue == 2 && i == pattern.length - 1 && element.startsWith("[")) {
                    element = element.substring(element.indexOf("[") + 1, element.lastIndexOf("]"));
                    node.put("color", "#dd3f3e");
                    node.put("font", new JSONObject().putOpt("color", "#fff").putOpt("borderWidth", "0"));
                }
                // A leading TIME value is used bare as its id; others are prefixed with their
                // index, and "-" becomes "null", e.g. "-" at index 2 gives "2-null".
                String id = ((firstField.equals("TIME") && i == 0) ? element : (i + "-") + (element.equals("-") ? "null" : element));
                // The last element is left out of selectNodes and obtainedNodes, so both hold one
                // entry per level before the last.
                if (processValue == 3 && i != pattern.length - 1) {
                    selectNodes.put(getNodeObject(i, id, element));
                    obtainedNodes.add(id);
                }
                // A one-element sequence is skipped by the rule above, so its value is added here:
                // prefixed with "0-" for ordinary fields, or bare when the field is TIME or marked
                // for time conversion.
                if(pattern.length == 1 ){
                    if(!firstField.equals("TIME") && !(uebaConversionFields.optString(firstField).equals("timeConversion"))) {
                    obtainedNodes.add("0-" + (pattern[0].trim().equals("-") ? "null" : pattern[0]));
                    } else {
                    obtainedNodes.add(pattern[0]);
                    }
                }
                // The style keys set above are combined with the base node through JSONUtil.merge.
                nodes.put(JSONUtil.merge(getNodeObject(i, id, element), node));
                if (prevId != null) {
                    JSONObject link = new JSONObject();
                    link.put("from", prevId).put("to", id);
                    links.put(link);
                }
                prevId = id;
            }
            result.put("nodes", nodes);
            result.put("links", links);
            if (processValue == 3) {
                result.put("selectNodes", selectNodes);
                result.putOpt("obtainedNodes", obtainedNodes);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * This method represent the Count value
     *
     * @param value
     * @return String value of the anomaly count
     */
    private static String processCountValue(String value) {
        // Cuts the text at the first suffix found, e.g. "57 {ueba.dashboard.events}" or "57
        // events" both give "57"; text without either suffix is returned unchanged.
        int eventKeyIndex = value.indexOf(" {ueba.dashboard.events}");
        eventKeyIndex = eventKeyIndex == -1 ? value.indexOf(" events") : eventKeyIndex;
        return eventKeyIndex == -1 ? value : value.substring(0, eventKeyIndex);
    }

    /**
     * This method is used to add an anomaly count to the bar graph data
     *
     * @param graphDataArray, category, value, id, color, processValue
     */
    private static void processCountBarGraphData(JSONArray graphDataArray, String category, Object value, int id, String color, boolean processValue) {
        try {
            // Both paths end in Integer.parseInt, so a non-numeric text or a threshold beyond int
            // range throws, and the bar is skipped after logging.
            value = processValue ? Integer.parseInt(processCountValue(value.toString())) : value;
            value = Integer.parseInt(value.toString());
            JSONObject graphData = new JSONObject();
            graphData.put("categoryAxis", category);
            graphData.put("valueAxis", value);
            graphData.put("id", id);
            // Seasonal threshold bars pass no color and so have no barColor key.
            if (color != null) {
                graphData.put("barColor", color);
            }
            graphDataArray.put(graphData);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * This method is used to add old time anomalies to the graph data
     * @param graphDataArray, category, value, color, highLight, rb
     */
    private static void processOldTimeAnomalyGraphData(JSONArray graphDataArray, String category, String value, String color, String highLight, ADSResourceBundle rb) {
        try {
            // Weekend texts cannot be shown as a range, so they add no entry.
            if(value.contains("ueba.dashboard.weekend_anomaly_txt") == false) {
                JSONObject timeValue = processTimeValue(value);
                JSONObject graphData = new JSONObject();
                graphData.put("title", category);
                graphData.put("color", color);
                JSONArray timeValueArray = timeValue.optJSONArray("timeArr");
                JSONObject start = new JSONObject();
                JSONObject end = new JSONObject();
                // Without a parsed timeArr both ends stay empty, getString("amPM") throws, and no
                // entry is added.
                if(timeValueArray != null) {
                    start = timeValueArray.getJSONObject(0);
                    end = timeValueArray.getJSONObject(1);
                }
                graphData.put("start", start.optString("time", null) + " " + start.getString("amPM"));
                // The meridian is lowercased to pick a localized key, e.g. "PM" reads
                // "ueba.common.pm".
                graphData.put("startTitle", start.optString("time", null) + " " + rb.getString("ueba.common."+start.getString("amPM").toLowerCase()));
                graphData.put("end", end.optString("time", null) + " " + end.getString("amPM"));
                graphData.put("endTitle", end.optString("time", null) + " " + rb.getString("ueba.common."+end.getString("amPM").toLowerCase()));
                graphData.put("highlight", highLight);
                graphDataArray.put(graphData);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * This method is used to add time anomalies having a timezone to the graph data
     * @param graphDataArray, category, value, color, highLight,
     * timeMeridian.
     */
    private static void processTimeGraphData(JSONArray graphDataArray, String category, String value, String color,
        String highLight, String timeMeridian) {
        try {
            // Expects "start to end" with each end written as time, space, meridian; a missing "
            // to " throws on the second element and adds no entry.
            if (value != null && value.contains("ueba.dashboard.weekend_anomaly_txt") == false
                && value.contains("time_seasonal_monthly_anomaly_txt") == false) {
                JSONObject graphData = new JSONObject();
                graphData.put("title", category);
                graphData.put("color", color);
                String[] valuesArray = value.split(" to ");
                String startTime = valuesArray[0];
                String endTime = valuesArray[1];
                if (timeMeridian != null) {
                    JSONObject time = new JSONObject(timeMeridian);
                    // A meridian hint containing "am" gives "AM"; any other or missing hint gives
                    // "PM".
                    String start = time.optString("startMeridian").contains("am") ? "AM" : "PM";
                    String end = time.optString("endMeridian").contains("am") ? "AM" : "PM";
                    // Every occurrence of the second word is replaced, e.g. "9 am" with end "PM"
                    // becomes "9 PM"; the titles keep the original texts.
                    startTime = valuesArray[0].replace(valuesArray[0].split(" ")[1], start);
                    endTime = valuesArray[1].replace(valuesArray[1].split(" ")[1], end);
                }
                graphData.put("start", startTime).put("startTitle", valuesArray[0]).put("end", endTime)
                    .put("endTitle", valuesArray[1]).put("highlight", highLight);
                graphDataArray.put(graphData);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * This method is used to process anomaly time
     *
     * @param value
     * @return start and end time of the anomaly
     */
    private static JSONObject processTimeValue(String value) {
        JSONObject obj = new JSONObject();
        try {
            // The meridian comes from the end of the whole text, and the range is taken between
            // the first "(" and the first ")".
            String amPm = value.endsWith("PM") ? "PM" : value.endsWith("AM") ? "AM" : "";
            // Text without parentheses makes substring throw, leaving obj empty for the caller.
            value = value.substring(value.indexOf("(") + 1, value.indexOf(")"));
            // Splits on the bare word "to", e.g. "9:00 to 11:00" gives "9:00 " and " 11:00",
            // trimmed later.
            String[] arr = value.split("to");
            JSONArray timeArr = processTimeValue(arr, amPm);
            obj.put("timeArr", timeArr);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return obj;
    }

    public static JSONArray processTimeValue(Object[] pattern, String amPm) {
        JSONArray arr = new JSONArray();
        try {
            for (int i = 0; i < pattern.length; i++) {
                JSONObject obj = new JSONObject();
                // With no shared meridian each element decides its own: "9:00 PM" gives time
                // "9:00" and PM, while "10:30" with neither marker defaults to AM. Elements are
                // rewritten in the caller's array.
                if (amPm.equals("")) {
                    int pm = pattern[i].toString().indexOf("PM");
                    if (pm != -1) {
                        obj.put("amPM", "PM");
                        pattern[i] = pattern[i].toString().substring(0, pm).trim();
                    } else {
                        int am = pattern[i].toString().indexOf(" AM");
                        if (am != -1) {
                            pattern[i] = pattern[i].toString().substring(0, am).trim();
                        }
                        obj.put("amPM", "AM");
                    }
                } else {
                    obj.put("amPM", amPm);
                }
                obj.put("time", pattern[i].toString().trim());
                arr.put(obj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return arr;
    }

    /**
     * This method is used to get seasonal visualization data for baseline graph
     *
     * @param data,modelId, priority id, message, rb
     */
    private static void getSeasonalVisualisationData(JSONObject data, String modelId, int priorityId, String anomalyMsg, ADSResourceBundle rb) {
        try {
            Priority priority = getPriorityEnum(priorityId);
            // The period is chosen by finding the localized daily or monthly word in the message;
            // any other message falls back to INTERVAL.
            Period period = anomalyMsg.contains(rb.getString("ueba.dashboard.daily")) ? Period.DAILY
                : anomalyMsg.contains(rb.getString("ueba.dashboard.monthly")) ? Period.MONTHLY : Period.INTERVAL;
            // One threshold per bucket; the bucket count is expected to match the categories
            // chosen below.
            double[] threshold = AnomalyAnalyser.getThreshold(modelId, priority, period);

            String[] categories = getCategoryAxisForSeasonal(period, priority);
            JSONArray graphDataArray = new JSONArray();
            // If there are more thresholds than categories the index throws, and currentModel is
            // not written.
            for (int i = 0; i < threshold.length; i++) {
                // Floored to a whole count, e.g. 12.8 becomes 12; the bar id is the bucket index.
                long thresholdValue = (long) Math.floor(threshold[i]);
                // Daily and monthly categories are resource keys and are localized; interval
                // categories are literal hour ranges.
                String category = period == Period.DAILY || period == Period.MONTHLY ? rb.getString(categories[i]) : categories[i];
                processCountBarGraphData(graphDataArray, category, thresholdValue, i, null, false);
            }
            JSONObject currentModel = GraphDataHandler.prepareBarGraphData(graphDataArray, null,
                rb.getString("ueba.dashboard.anomaly_visuaisation.model_representation"),
                rb.getString("ueba.reports.hours"), rb.getString("ueba.dashboard.count"), "categoryAxis", "valueAxis",
                "id", null);
            data.put("currentModel", currentModel);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * This method is used to get Priority as an Enum
     * @param priorityId
     */
    private static Priority getPriorityEnum(int priorityId) {
        Priority priority;
        // Ids 1 to 3 map to HIGH, MEDIUM and LOW; 0, 4 and any other id map to VERY_LOW.
        switch (priorityId) {
            case 0:
                priority = Priority.VERY_LOW;
                break;
            case 1:
                priority = Priority.HIGH;
                break;
            case 2:
                priority = Priority.MEDIUM;
                break;
            case 3:
                priority = Priority.LOW;
                break;
            case 4:
                priority = Priority.VERY_LOW;
                break;
            default:
                priority = Priority.VERY_LOW;
        }
        return priority;
    }

    /**
     * This method is used to get axiscategories for seasonal model
     * visualization graph
     *
     * @return axis categories for current model graph for seasonal
     */
    private static String[] getCategoryAxisForSeasonal(Period period, Priority priority) {
        String[] categoryAxis;
        switch (period) {
            // Interval buckets split the day by priority: one 24-hour bucket for VERY_LOW, two for
            // LOW, four for MEDIUM, and 24 hourly buckets for HIGH or any other priority.
            case INTERVAL:
                switch (priority) {
                    case VERY_LOW:
                        categoryAxis = new String[]{"0-24"};
                        break;
                    case LOW:
                        categoryAxis = new String[]{"0-12", "12-24"};
                        break;
                    case MEDIUM:
                        categoryAxis = new String[]{"0-6", "6-12", "12-18", "18-24"};
                        break;
                    case HIGH:
                        categoryAxis = new String[]{"0-1", "1-2", "2-3", "3-4", "4-5", "5-6", "6-7", "7-8", "8-9", "9-10",
                            "10-11", "11-12", "12-13", "13-14", "14-15", "15-16", "16-17", "17-18", "18-19", "19-20",
                            "20-21", "21-22", "22-23", "23-24"};
                        break;
                    default:
                        categoryAxis = new String[]{"0-1", "1-2", "2-3", "3-4", "4-5", "5-6", "6-7", "7-8", "8-9", "9-10",
                            "10-11", "11-12", "12-13", "13-14", "14-15", "15-16", "16-17", "17-18", "18-19", "19-20",
                            "20-21", "21-22", "22-23", "23-24"};
                }
                break;
            case DAILY:
                // 35 day keys, five weeks of seven days.
                categoryAxis = new String[]{"ueba.vis.seas.week_1_day_1", "ueba.vis.seas.week_1_day_2",
                    "ueba.vis.seas.week_1_day_3", "ueba.vis.seas.week_1_day_4", "ueba.vis.seas.week_1_day_5",
                    "ueba.vis.seas.week_1_day_6", "ueba.vis.seas.week_1_day_7", "ueba.vis.seas.week_2_day_1",
                    "ueba.vis.seas.week_2_day_2", "ueba.vis.seas.week_2_day_3", "ueba.vis.seas.week_2_day_4",
                    "ueba.vis.seas.week_2_day_5", "ueba.vis.seas.week_2_day_6", "ueba.vis.seas.week_2_day_7",
                    "ueba.vis.seas.week_3_day_1", "ueba.vis.seas.week_3_day_2", "ueba.vis.seas.week_3_day_3",
                    "ueba.vis.seas.week_3_day_4", "ueba.vis.seas.week_3_day_5", "ueba.vis.seas.week_3_day_6",
                    "ueba.vis.seas.week_3_day_7", "ueba.vis.seas.week_4_day_1", "ueba.vis.seas.week_4_day_2",
                    "ueba.vis.seas.week_4_day_3", "ueba.vis.seas.week_4_day_4", "ueba.vis.seas.week_4_day_5",
                    "ueba.vis.seas.week_4_day_6", "ueba.vis.seas.week_4_day_7", "ueba.vis.seas.week_5_day_1",
                    "ueba.vis.seas.week_5_day_2", "ueba.vis.seas.week_5_day_3", "ueba.vis.seas.week_5_day_4",
                    "ueba.vis.seas.week_5_day_5", "ueba.vis.seas.week_5_day_6", "ueba.vis.seas.week_5_day_7"};
                break;
            case MONTHLY:
                // Twelve month keys, January to December.
                categoryAxis = new String[]{"ueba.common.calendar.jan", "ueba.common.calendar.feb",
                    "ueba.common.calendar.mar", "ueba.common.calendar.apr", "ueba.common.calendar.may",
                    "ueba.common.calendar.jun", "ueba.common.calendar.jul", "ueba.common.calendar.aug",
                    "ueba.common.calendar.sep", "ueba.common.calendar.oct", "ueba.common.calendar.nov",
                    "ueba.common.calendar.dec"};
                break;
            // getSeasonalVisualisationData only passes DAILY, MONTHLY or INTERVAL, so this default
            // is not reached from it.
            default:
                categoryAxis = new String[]{"#3378b9", "#397cbd", "#4082c2", "#4889c8", "#5393d0", "#5b9ad6", "#64a1dd", "#6ca9e3",
                    "#74aee8", "#79b3ed"};
        }
        return categoryAxis;
    }

    /**
     * This method is used to check Markov map is present for the anomaly
     *
     * @param anomalyId
     * @return true or false
     */
    public static boolean isMarkovMapPresent(Long anomalyId) {
        try {
            synchronized (MARKOV_LINKED_MAP) {
            // Presence means a non-null value is stored under the id's string form.
            if (MARKOV_LINKED_MAP.getOrDefault(anomalyId.toString(), null) != null) {
                return true;
            }
            return false;
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // Any failure, such as a null id, reports true, which sends getChildrens down its
            // cache-read path.
            return true;
        }
    }

    /**
     * This method is used to add Markov map to the MARKOV_LINKED_MAP
     *
     * @param anomalyId, markovMap
     */
    public static void addMarkovMap(Long anomalyId, Map<String, String[]> markovMap) {
        try {
            synchronized (MARKOV_LINKED_MAP) {
            // Evicts the oldest entry by position once more than 100 maps are held, bounding the
            // cache at 101 entries.
            if (MARKOV_LINKED_MAP.size() > 100) {
                MARKOV_LINKED_MAP.remove(0);
            }
            // An existing entry is removed before put so the refreshed map moves to the newest
            // position instead of keeping its old place in the order.
            if (MARKOV_LINKED_MAP.getOrDefault(anomalyId.toString(), null) != null) {
                MARKOV_LINKED_MAP.remove(anomalyId.toString());
            }
            MARKOV_LINKED_MAP.put(anomalyId.toString(), markovMap);
            }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the position of TIME, else of TIME_GENERATED, else -1.
     */
    static int getTimeIndex(List<String> pattern) {
        int index = -1;
        try {
            index =  pattern.indexOf("TIME");
            if(index == -1) {
                index =  pattern.indexOf("TIME_GENERATED");
            }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return index;
    }

    /**
     * True only for the two exact names TIME and TIME_GENERATED; a null name throws.
     */
    static Boolean isTimeField(String fieldName) {
        return fieldName.equals("TIME") || fieldName.equals("TIME_GENERATED");
    }
    /**
     * Depth-first build of the pattern tree: each call makes one node at the given level, links it
     * under fromId, then recurses into the Markov map's children of nodeVal at level + 1.
     */
    private static  void processPatternLinks(JSONObject anomalyData,Map<String, String[]> markovMap, String nodeVal, String fromId, int timeIndex, boolean isTimeValue, Pattern patt, int level, JSONObject nodes, JSONArray selectNode, JSONObject selectedNode, JSONObject rootNodes, ClientRequest cReq, String mlTimeZoneId, JSONArray uebaFieldList, String[] patternArray) {
        try {
            String word = nodeVal;
            Matcher matcher = patt.matcher(word);
        //To retain the node vaue if it starts with number or '-' ,only replace the starting with the regex format 
            if (matcher.find() && matcher.start() ==0) {
                word = matcher.replaceFirst("");
            }

            // The id is rebuilt from the current level, replacing whatever prefix the map value
            // had.
            String id = (level + "-") + word;

            boolean isDuplicate = false;
            // Time nodes keep the raw encoded value as id and show a duration label; siblings with
            // the same label are dropped.
            if(isTimeValue) {
                id = word;
                double decodeWeekends = TimeEncoder.decodeWeekends(Double.parseDouble(word), 60) % 24;
                word = AnomalyMessageUtil.getUiTime(DateTimeUtil.getTimeDuration((int)decodeWeekends, Priority.LOW), cReq.getTimeZone(), cReq.getRb(), mlTimeZoneId).getString("timeDuration");
                JSONObject nodeObject = nodes.optJSONObject(fromId);
                if(nodeObject != null) {
                    JSONObject childNodes = nodeObject.optJSONObject("children");
                    if (childNodes != null) {
                        // Titles were lowercased by getNodeObject, so the comparison ignores case.
                        isDuplicate = isDuplicateNode(childNodes, word);
                    }
                }
            }
            boolean isNextTimeValue = false;
            // Children of a node carrying the prefix of the level before the time level are
            // treated as time values.
            if(timeIndex != -1 && nodeVal.startsWith(timeIndex-1+"-")) {
                isNextTimeValue = true;
            }
            // A duplicate time node is skipped together with its whole subtree.
            if(isDuplicate == false) {
            // The field name at this level from the base model is used, unless uebaFieldList is
            // present and supplies it.
            String columnName = patternArray[level];
                if(uebaFieldList.isEmpty() == false) {
                columnName = uebaFieldList.getString(level);
                }
            word = DataMaskUtil.getHashValue(word, columnName , cReq.getRoleName());
        
            JSONObject node = getNodeObject(level, id, word);
            if(level == 0){
                // Copied through its text form before the children key is added, so root entries
                // carry no children.
                rootNodes.put(id ,new JSONObject(node.toString()));
            }
            node.put("children", new JSONObject());
            // selectedNode holds the live node keyed by level, so children attached later also
            // appear under it.
            if(isSelectedNode(selectNode, level, id)){
                selectedNode.put(String.valueOf(level), node);
        }
        // A later node with the same id replaces this map entry; a parent that already holds the
        // earlier object keeps it.
        nodes.put(id, node);
            if(fromId != null){
                // The parent is found through the flat map, so it must have been added earlier in
                // this traversal.
                nodes.getJSONObject(fromId).getJSONObject("children").put(id, nodes.getJSONObject(id));
        }
            
            // The value may be a display string left by decodeSeverityValues; it is converted back
            // to search form so the map lookup finds the stored key.
            if(columnName.equals("SEVERITY")  ) {
                String hostType= (String) anomalyData.opt("HOSTTYPE");
                boolean isWindows = hostType != null && hostType.equalsIgnoreCase("windows");
                nodeVal = splitAndConvertSeverity(anomalyData, nodeVal, isWindows, true);
                }
                // Children are looked up by the map value, not by the rebuilt id.
                String[] nextLevelValues = markovMap.getOrDefault(nodeVal, new String[0]);
                if(patternArray.length > level + 1 &&  patternArray[level + 1].equalsIgnoreCase("SEVERITY")){
                    // Child severities are decoded in place before recursing, so each child's node
                    // shows the display form.
                    decodeSeverityValues(anomalyData, nextLevelValues);
                }
            for(String nextLevelValue: nextLevelValues) {
                    processPatternLinks(anomalyData, markovMap, nextLevelValue, id, timeIndex, isNextTimeValue, patt, level + 1, nodes,selectNode, selectedNode, rootNodes, cReq, mlTimeZoneId, uebaFieldList, patternArray
                );
            }
        }
    } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    }
    private static boolean isDuplicateNode(JSONObject childNodes, String nodeVal) {
        try {
            // Returns true at the first child whose title matches; a child without a title throws
            // and false is returned.
            for(String key : childNodes.keySet()) {
                String nodeTitle = childNodes.getJSONObject(key).getString("title");
                if(nodeTitle.equalsIgnoreCase(nodeVal)) {
                    return true;
                }
            }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    return false;
    }
    private static boolean isSelectedNode(JSONArray selectNodes, int level,String key) {
        try {
            // Decides at the first select node of the given level: a matching id returns true, a
            // different id returns false without looking further. processPattern adds at most one
            // select node per level.
            for(int i=0;i < selectNodes.length();i++) {
            JSONObject node = selectNodes.getJSONObject(i);
                if(node.getInt("level") == level) {
                    if(node.optString("id", null).equals(key)) {
                        return true;
            }
                    else {
                        return false;
                }
            }
        }
        } catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    return false;
    }

    /**
     * Converts each non-null value in place to display form; non-numeric values are left unchanged
     * because isNode is false.
     */
    private static void decodeSeverityValues(JSONObject anomalyData, String[] firstLevelValues) {
        String hostType= (String) anomalyData.opt("HOSTTYPE");
        boolean isWindows = hostType != null && hostType.equalsIgnoreCase("windows");
        for( int index = 0; index <firstLevelValues.length;index++) {
            if(firstLevelValues[index]!= null) {
                firstLevelValues[index] = splitAndConvertSeverity(anomalyData, firstLevelValues[index], isWindows, false);
            }
        }
    }
    

    private static String splitAndConvertSeverity(JSONObject anomalyData, String level, Boolean isWindows, Boolean isNode) {
            // Splits on every dash and uses only the first two parts, e.g. "1-3" becomes "1-" plus
            // the display form of 3. A value without a dash throws here, and that exception
            // reaches the caller.
            String[] replaceString = level.split("-");
            try {
                int value = Integer.parseInt(replaceString[1]);
                return replaceString[0] + "-" +(isWindows ? WindowsSeverityConverter.convertForDisplay(value) : SysLogSeverityConverter.convertForDisplay(value));
            } catch(NumberFormatException e) {
                // A non-numeric severity is the expected case when the value was already decoded,
                // so it is logged at info level.
                LogWriter.EXCEPTION.info("Expected:Severity values convert integer to string");
                // For tree nodes the display text goes back to search form; otherwise the value is
                // returned as it came in.
                if(isNode) {
                    return replaceString[0] + "-" +(isWindows ? WindowsSeverityConverter.convertForSearch(replaceString[1]) : SysLogSeverityConverter.convertForSearch(replaceString[1]));
                } else {
                    return level;
                }
                
            }
    }

}
