/*
 * Supplies static helpers for the UEBA analytics server: timestamp encoding with the configured
 * weekend days, event-to-JSON conversion, per-domain expansion of report parameters, and bucketing
 * of counts. Its main flow takes a batch of events and groups it first by user and then by host.
 * For each entity it trains or updates one Markov-chain model, and on the user pass it can collect
 * values of masked fields into a shared set-valued map. That map is also filled by replaying
 * stored anomalies and cluster model templates. It is then pruned against values already in the
 * datamask index, dumped and cleared; adds and the prune-and-dump step are synchronized on the
 * class.
 */
package com.zoho.za.ueba.server.analytics;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zlabs.ml.clustering.constream.Constream;
import com.zlabs.ml.sequencemining.markovchain.MarkovParameters;
import com.zoho.za.ano.ml.encoder.TimeEncoder;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;
import com.zoho.za.ueba.server.analytics.ml.ClusterModelObject;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.analytics.ml.StringPool;
import com.zoho.za.ueba.server.analytics.ml.UEBAModelObject;
import com.zoho.za.ueba.server.anomalydumper.Dumper;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.sql.Connection;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class MLUtil
{
    /**
     * Weekend days read from the WEEKENDS system parameter; stays null when the parameter is
     * missing or blank, and is passed as is to the timestamp encoder.
     */
    private static List<DayOfWeek> holidays = null;

    /**
     * Field names removed from each mask field set built in this class, so values are not
     * collected under these two keys from those sets.
     */
    private static List<String> excludeFieldList = Arrays.asList("USERNAME","HOSTNAME");
    
    /**
     * Shared collection of values to mask, keyed by mask category; being set-valued, a repeated
     * key/value pair is stored once. It accumulates across calls until checkExistingInES clears
     * it.
     */
    private static MultiValuedMap<String,String> maskMultiValueMap = new HashSetValuedHashMap<>();
    
    static
    {
        try
        {
            // Comma-separated DayOfWeek constant names such as "SATURDAY,SUNDAY";
            // DayOfWeek.valueOf is case-sensitive and rejects surrounding spaces, so an entry like
            // " SUNDAY" throws and leaves the list holding only the days parsed before it.
            Object weekend = GeneralUtil.getSysParams("WEEKENDS");
            if (weekend != null && !weekend.toString().isEmpty())
            {
                holidays = new ArrayList<>();
                String[] hols = weekend.toString().split(",");
                for (String hol : hols)
                {
                    holidays.add(DayOfWeek.valueOf(hol));
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private MLUtil()
    {
    }

    /**
     * Round-trips a timestamp string: encodes it in the product zone with the configured weekend
     * days, then decodes the result with the same 60 argument.
     */
    public static double decodeMarkovTime(String time)
    {
        return TimeEncoder.decodeWeekends(TimeEncoder.encodeTimestamp(time, null, UebaConstants.PRODUCT_ZONE_ID, 60, holidays, null), 60);
    }

    /**
     * Decodes an already encoded time value, using the same 60 as the encoding methods in this
     * class.
     */
    public static double decodeMarkovTime(double time)
    {
        return TimeEncoder.decodeWeekends(time, 60);
    }

    /**
     * Encoding half only, with the same zone, 60 and weekend list as decodeMarkovTime(String), so
     * values from both methods line up.
     */
    public static double encodeTimeStamp(String time)
    {
        return TimeEncoder.encodeTimestamp(time, null, UebaConstants.PRODUCT_ZONE_ID, 60, holidays, null);
    }

    /**
     * Copies every field of the event into processedEvent, putting "Unknown" for empty user-key
     * values, and derives calendar fields from TIME. An exception ends the copy early, leaving
     * processedEvent partly filled, and is only logged.
     */
    public static void eventToJSON(Event event, JSONObject processedEvent)
    {
        try
        {
            
            for (Map.Entry<String, String> pairs : event.entrySet())
            {
                String key = pairs.getKey();
                String value = pairs.getValue();
                if (ProductConstants.userKeys.contains(key) && value.isEmpty())
                {
                    value = "Unknown";
                }
                processedEvent.put(key, value);
                if (key.equals("TIME"))
                {
                    // TIME is read as epoch milliseconds; the derived fields use the JVM default
                    // zone, not the product zone used by the encoders above. Day of week follows
                    // DayOfWeek numbering, so Monday is 1 and Sunday is 7.
                    long millis = Long.parseLong(value);
                    int hourOfDay = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getHour();
                    int dayOfweek = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfWeek().getValue();
                    int dayOfYear = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getDayOfYear();
                    processedEvent.put("UEBA_HOUR_OF_DAY", hourOfDay);
                    processedEvent.put("UEBA_DAY_OF_WEEK", dayOfweek);
                    processedEvent.put("UEBA_DAY_OF_YEAR", dayOfYear);
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns the report parameter strings to fetch. For the ME_ADAP product the JSON params are
     * copied once per domain with DOMAIN_NAME set, e.g. domains [a, b] give two strings that
     * differ only in DOMAIN_NAME; an empty domain list gives an empty result. Other products get
     * the input unchanged; unparsable JSON is logged and yields an empty list.
     */
    public static List<String> getProductBasedReportParams(String paramsStr, int productID)
    {
        List<String> paramsList = new ArrayList<String>();
        try
        {

            if (ProductConstants.PRODUCT_ID_ME_ADAP == productID)
            {
                JSONObject params = new JSONObject(paramsStr);
                List<String> domainsList;
                if (params.optString("reportCategory").equals("Azure AD"))
                {
                    domainsList = AnalyticsUtil.adCloudDomains;
                    if (domainsList.isEmpty())
                    {
                        LogWriter.ML.info("Skipping fetch for report " + params + ", since no ADCloudDomain available");
                    }
                }
                else
                {
                    domainsList = AnalyticsUtil.adsDomains;
                    if (domainsList.isEmpty())
                    {
                        LogWriter.ML.info("Skipping fetch for report " + params + ", since no ADSDomain available");
                    }
                }
                // The same params object is reused, so toString must be taken inside the loop to
                // capture each domain.
                for (String domainName : domainsList)
                {
                    params.put("DOMAIN_NAME", domainName);
                    paramsList.add(params.toString());
                }
            }
            else
            {
                paramsList.add(paramsStr);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return paramsList;
    }

    /**
     * Syncs each model through AnomalyAnalyser.syncModel with its algorithm and encoding scheme,
     * and does nothing when the 32-bit architecture flag is set. Elapsed milliseconds are logged
     * at fine level.
     */
    public static void syncModels(Map<String, UEBAModelObject> models)
    {
        if (!RedisUtil.bit32ProdArchitecture)
        {
            Long sto = System.currentTimeMillis();
            for (Map.Entry<String, UEBAModelObject> model : models.entrySet())
            {
                UEBAModelObject modelObject = model.getValue();
                AnomalyAnalyser.syncModel(model.getKey(), modelObject.getMLAlgorithm(), modelObject.getEncodingScheme());
            }
            LogWriter.ML.fine("Time taken to update models:" + models.keySet().toString() + " from redis to disk: " + (System.currentTimeMillis() - sto));
        }
    }

    /**
     * Buckets a count into decade ranges, e.g. 150 gives "101-1000" and 100001 gives ">100000";
     * zero and negative counts fall into "1-10".
     */
    public static String getDiscretizedCount(long count)
    {
        String discretizedCount = "";
        if (count <= 10)
        {
            discretizedCount = "1-10";
        }
        else if (count <= 100)
        {
            discretizedCount = "11-100";
        }
        else if (count <= 1000)
        {
            discretizedCount = "101-1000";
        }
        else if (count <= 10000)
        {
            discretizedCount = "1001-10000";
        }
        else if (count <= 100000)
        {
            discretizedCount = "10001-100000";
        }
        else
        {
            discretizedCount = ">100000";
        }
        return discretizedCount;
    }
    
    /**
     * Runs the user pass first, collecting mask values only when any masked field is configured,
     * then the host pass with masking off. Order matters: the user pass rewrites "n/a" and "-"
     * user values and may add UEBA_ENTITY_NAME on the shared Event objects, and the host pass sees
     * those changes. The method holds the class lock, which addEventToDataMask and
     * checkExistingInES also use.
     */
    public static synchronized void trainEntityAndDataMaskMapping(List<Event> eventList, Map<String, String> fields, int subCategoryId, int productId)
    {
        seggregateEvents(eventList, fields, 0, subCategoryId, productId,!DataMaskUtil.maskedFields.isEmpty());
        seggregateEvents(eventList, fields, 1, subCategoryId, productId,false);
    }
    
    // entityType 0 groups events by user, 1 groups them by host
    private static synchronized void seggregateEvents(List<Event> eventList, Map<String, String> fields,  int entityType, int subCategoryId, int productId,Boolean isDataMask)
    {
        // Interns entity names to integer ids, so events of one entity share a key in eventMap.
        StringPool stringPool = new StringPool();
        Map<Integer, List<Event>> eventMap = new ConcurrentHashMap<>();
        String userField = fields.getOrDefault("UserField", "");
        String hostField = fields.getOrDefault("HostField", "");
        String entityField = userField;
        if (entityType == 1)
        {
            entityField = hostField;
        }
        
        for (Event event : eventList)
        {
            // Without masking, an event lacking either the user or host field is dropped; with
            // masking it is kept so its values can still be collected.
            if (!isDataMask && (event.getOrDefault(userField, null) == null || event.getOrDefault(hostField, null) == null))
            {
                continue;
            }
            // Computed before the "n/a" rewrite below, so the entity key reflects the user value
            // as it arrived.
            String entityName = EventUserMapping.getEntityName(event, subCategoryId, entityField, userField, hostField);

            if(event.get(userField) != null && (((String) event.get(userField)).equalsIgnoreCase("n/a") || ((String) event.get(userField)).equals("-")))
            {
                event.put(userField, "unknown");
            }
            
            // Example for the host pass: with host entity "PC1", a user name "CORP\bob" replaces
            // the user field, while "pc1\bob" leaves it unchanged because the comparison ignores
            // case.
            if (entityType == 1 && !event.getOrDefault(entityField, "").isEmpty())
            {
                String domainUserName = EventUserMapping.getEntityName(event, subCategoryId, userField, userField, hostField);
                // A user name without a backslash is left as it is. Otherwise the user field is
                // rewritten to the domain-qualified name unless its domain part equals the host.
                if (domainUserName.contains("\\") && !domainUserName.substring(0, domainUserName.indexOf("\\")).equalsIgnoreCase(entityName))
                {
                    event.put(userField, domainUserName);
                }
            }
            else
            {
                // On the user pass, or a host pass with an empty host, a domain-qualified entity
                // name such as "CORP\bob" is stored in UEBA_ENTITY_NAME, where addEventToDataMask
                // can record it.
                if (entityName.contains("\\"))
                {
                    event.put("UEBA_ENTITY_NAME", entityName);
                }
            }
            
            Integer id = stringPool.get(entityName);

            // Creates the entity's list on first sight; each list keeps its events in input order.
            if (null == eventMap.get(id))
            {
                List<Event> list = new ArrayList<>();
                eventMap.put(id, list);
            }
            eventMap.get(id).add(event);
        }
        processEventsForTopEntitiesAndDataMask(eventMap, fields, entityType, subCategoryId, productId,isDataMask);
    }

    
    /**
     * For each entity group, builds a JSON view of its first event, records mask values when
     * enabled, and trains or updates that entity's model when the user and host field names are
     * non-empty and present in that first event. A failure in one group is logged and the next
     * group still runs.
     */
    private static void processEventsForTopEntitiesAndDataMask(Map<Integer, List<Event>> eventMap, Map<String, String> fields, long entityType, int subCategoryId, int productId,Boolean isDataMask)
    {
        Set<String> maskingFieldList = new HashSet<>();
        if(isDataMask)
        {
            maskingFieldList = DataMaskUtil.getAllMaskFields();
            maskingFieldList.removeAll(excludeFieldList);
        }
        
        List<String> fieldList = new ArrayList<>();
        String fieldName;
        // The entity's own field comes first in fieldList, followed by the other one, and this
        // order is passed to the model; fieldName names the entity field used for the ID lookup.
        if(entityType==0)
        {
            fieldList.add(fields.get("UserField"));
            fieldList.add(fields.get("HostField"));
            fieldName = fields.get("UserField");
        }
        else
        {
            fieldList.add(fields.get("HostField"));
            fieldList.add(fields.get("UserField"));
            fieldName = fields.get("HostField");
        }

        // Resolved once and added to every JSON sent to the ID lookup.
        long categoryId = ReportUtil.getCategoryIdFromSubCategoryId(subCategoryId);

        for (Map.Entry<Integer, List<Event>> event : eventMap.entrySet())
        {
            try
            {
                // Only the first event of each entity is used to build the JSON for entity lookup;
                // mask values are collected from every event.
                Event eventValue = event.getValue().get(0);
                Iterator iterator = eventValue.entrySet().iterator();
                JSONObject eventJSON = new JSONObject();
                while (iterator.hasNext())
                {
                    Map.Entry pairs = (Map.Entry) iterator.next();
                    String key = pairs.getKey().toString();
                    String value = pairs.getValue().toString();
                    eventJSON.put(key, value);
                    if(isDataMask)
                    {
                        addEventToDataMask(maskingFieldList,key,value);
                    }
                }
                // The first event's values were already added above; adding them again here
                // changes nothing, since the shared map stores each pair once.
                if(isDataMask)
                {
                    for (Event otherEvent : event.getValue())
                    {
                        for (Map.Entry<String, String> otherPairs : otherEvent.entrySet())
                        {
                            addEventToDataMask(maskingFieldList, otherPairs.getKey(), String.valueOf(otherPairs.getValue()));
                        }
                    }
                }
                String userField = fields.get("UserField");
                String hostField = fields.get("HostField");
                // optString with a null default returns null only when the key is absent, so this
                // checks that both fields exist in the first event.
                if (!userField.isEmpty() && null != eventJSON.optString(userField, null) && !hostField.isEmpty() && null != eventJSON.optString(hostField, null))
                {
                    eventJSON.put("UEBA_CATEGORY_ID", categoryId);
                    trainOrUpdateModel(event.getValue(), eventJSON, fieldName, userField, hostField, subCategoryId, productId, fieldList);
                }
            }
            catch (Exception e)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
    }
    

    
    /**
     * Looks up the entity via DBServerUtil.getIDInfo. With no stored TOP_ENTITIES_MODEL_ID (the
     * "-" default), it trains a new Markov-chain model on all of the entity's events, with TIME as
     * the time field, and saves the returned id through EntitiesUtil.updateModelId. Otherwise it
     * updates the stored model with the same parameters. Failures are only logged.
     */
    private static void trainOrUpdateModel(List<Event> event, JSONObject eventJSON, String fieldName, String userField, String hostField, int subCategoryId, int productId, List<String> fieldList)
    {
        try
        {
            JSONObject entityDetails = DBServerUtil.getIDInfo(eventJSON, fieldName, userField, hostField, subCategoryId, productId);

            String modelId = entityDetails.optString("TOP_ENTITIES_MODEL_ID", "-");

            if (modelId.equals("-"))
            {
                modelId = AnomalyAnalyser.train(event, fieldList, "TIME", Model.MLAlgorithm.MARKOV_CHAIN, Model.EncodingScheme.NULL, Model.Priority.LOW, MarkovParameters.ThresholdType.AUTO_LOW);

                entityDetails.put("TOP_ENTITIES_MODEL_ID", modelId);
                EntitiesUtil.updateModelId(entityDetails);
            }
            else
            {
                AnomalyAnalyser.update(modelId, event, fieldList, "TIME", Model.MLAlgorithm.MARKOV_CHAIN, Model.EncodingScheme.NULL, Model.Priority.LOW, MarkovParameters.ThresholdType.AUTO_LOW);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Rebuilds the mask value set from stored anomalies by paging through the ueba_anomalies_*
     * indices 20000 hits at a time and feeding every field of each hit into addEventToDataMask. On
     * the first empty page it can add values from cluster models, then prunes and dumps the set
     * through checkExistingInES.
     */
    public static void restoreDataMaskIndices(Boolean isRestore)
    {   
        Set<String> fieldList = DataMaskUtil.getAllMaskFields();
        fieldList.removeAll(excludeFieldList);
        
        ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
        int start = 0;
        int range = 20000;
        while(true)
        {
            retriever.setRange(start, range);
            List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            if(searchHits.size()==0)
            {
                if(isRestore)
                {
                    restoreClusterModel(fieldList);
                }
                checkExistingInES();
                break;
            }
            LogWriter.SERVEROUT.severe("Restoring datmask indices ...... ");
            for (SearchHit hit : searchHits)
            {
                Map<String,Object> data = hit.getSourceAsMap();
                String oldAnomalyMessage = (String) data.getOrDefault("UEBA_ANOMALY_MESSAGE", null);
                // Anomalies lacking UEBA_ML_TIME_ZONE_ID but having a message get the user name
                // parsed out of it. The processed message is split on ", ", and each part holding
                // the user placeholder yields the text after "{ueba.dashboard.users.user} :". For
                // example, "{ueba.dashboard.users.user} : CORP\bob" gives "CORP\bob".
                if(data.getOrDefault("UEBA_ML_TIME_ZONE_ID", null) == null && oldAnomalyMessage != null)
                {
                    oldAnomalyMessage = AlertUtil.processAnoamlyMessage(oldAnomalyMessage);
                    String[] message = oldAnomalyMessage.split(", ");
                    for(int i=0;i<message.length;i++)
                    {
                        if(message[i].contains("{ueba.dashboard.users.user}"))
                        {
                            addEventToDataMask(fieldList,"UEBA_ENTITY_NAME",message[i].substring("{ueba.dashboard.users.user} :".length()).trim());
                        }
                    }
                }
                for(Map.Entry<String,Object> map:data.entrySet())
                {
                    addEventToDataMask(fieldList,map.getKey(),map.getValue().toString());
                }
            }
            // Advances by the page size; the loop ends only on an empty page.
            start += range;
        }
    }
    
    /**
     * Reads the model rows matching the MODEL_FILE_NAME criterion from UEBAPGModelTable, loads
     * each cluster model, and records template values of fields in maskingFieldList. Errors are
     * logged, and rows already processed keep their recorded values.
     */
    public static void restoreClusterModel(Set<String> maskingFieldList)
    {
        LogWriter.SERVEROUT.severe("Restoring datmask indices restoreClusterModel()...... ");

        SelectQuery modelQuery = new SelectQueryImpl(Table.getTable("UEBAPGModelTable"));
        modelQuery.addSelectColumn(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"));
        modelQuery.addSelectColumn(Column.getColumn("UEBAPGModelTable", "MODEL_FILE_NAME"));
        modelQuery.addSelectColumn(Column.getColumn("UEBAPGModelTable", "IS_DYNAMIC_PG_MODEL"));
        modelQuery.setCriteria(new Criteria(Column.getColumn("UEBAPGModelTable", "MODEL_FILE_NAME"), null, 1));

        Connection connection = null;
        DataSet dataset = null;

        try
        {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(modelQuery, connection);

            while (dataset != null && dataset.next())
            {
                Long pgModelId = dataset.getAsLong(1);
                String modelFileName = dataset.getAsString(2);
                boolean isDynamicPGModel = dataset.getAsBoolean(3);
                // The second argument is the negation of IS_DYNAMIC_PG_MODEL; a row whose model
                // comes back null is skipped.
                Constream model = AnomalyAnalyser.getClusterModel(modelFileName, !isDynamicPGModel);
                if (model != null)
                {
                    Map<Integer, Set<String>> clusterTemplate=null;
                    ClusterModelObject clusterModelObject = DBServerUtil.getClusterModelObject(pgModelId);
                    Set<Long> indices = model.getClusterIndices();
                    for (long index : indices)
                    {
                        ClusterDetails clusterDetails = model.getClusterDetails(index);
                        if (clusterDetails != null)
                        {
                            // The template maps a field position to its values; the position
                            // indexes the field list of the model's ClusterModelObject.
                            clusterTemplate = clusterDetails.getClusterTemplate();
                            List<String> fieldNames = clusterModelObject.getFieldList();
                            for (Map.Entry<Integer, Set<String>> fieldValues : clusterTemplate.entrySet())
                            {
                                // Template values carry a "<position>-" prefix that is stripped
                                // before recording: position 2 with value "2-alice" records
                                // "alice". replaceFirst reads the prefix as a regex, which for
                                // digits and a hyphen matches itself, and values left empty are
                                // not recorded.
                                String valuePrefix = fieldValues.getKey() + "-";
                                String key = fieldNames.get(fieldValues.getKey());
                                if (maskingFieldList.contains(key))
                                {
                                    Set s = fieldValues.getValue().stream().map(value -> {
                                        value = value.indexOf(valuePrefix) == 0 ? value.replaceFirst(valuePrefix, "") : value;
                                        if (!value.isEmpty() && value != null)
                                        {
                                            addEventToDataMask(maskingFieldList, key, value);
                                        }
                                        return value;
                                    }).collect(Collectors.toSet());
                                }
                            }
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally
        {
            // Closes the dataset and connection even when the query or model loading fails.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
    }
    
    /**
     * Files a value under a mask category, and the first matching rule wins. Domain alias keys
     * count only if they are masked fields. The IP and bucket keys go under a shared name whether
     * masked or not, other masked keys keep their own name, and UEBA_ENTITY_NAME (any case) is
     * otherwise recorded only with a backslash.
     */
    public synchronized static void addEventToDataMask(Set<String> maskingFieldList,String key,String value)
    {  if (maskingFieldList.contains(key)&& EventUserMapping.DOMAIN_ALIASES.contains(key))
        {
            maskMultiValueMap.put("DOMAIN", value);
        }
        else if(key.equals("SOURCE_IP") || key.equals("Ipaddress")|| key.equals("IPADDRESS")) 
        {
            maskMultiValueMap.put("IP Address", value);
            
        }
        else if(key.equals("resource_labels_bucket_name")|| key.equals("BUCKETNAME"))
        {
            maskMultiValueMap.put("requestParameters_bucketName", value);
        }
        else if (maskingFieldList.contains(key))
        {
            maskMultiValueMap.put(key, value);
        }
        else if (key.equalsIgnoreCase("UEBA_ENTITY_NAME") && value.contains("\\"))
        {
            maskMultiValueMap.put("UEBA_ENTITY_NAME", value);
        }
    }
    
    
    /**
     * Removes from the shared map each value found in the ueba_datamask index, dumps what remains
     * as one JSON object mapping each key to a JSON-array string, and clears the map. Paging stops
     * when the index has no hits, the map is empty, or the offset passes the total: with 45000
     * hits, pages start at 0, 20000 and 40000.
     */
    public synchronized static void checkExistingInES()
    {
        int from = 0;
        int range = 20000;
        long size = 0;
        
        do 
        {
            // Recomputed each page from the map's current keys, so the search fetches only the
            // fields still pending.
            String []keyArray = maskMultiValueMap.keySet().toArray(new String[maskMultiValueMap.keySet().size()]);
            
            ESRetriever retriever = new ESRetriever("ueba_datamask");
            retriever.setIncludeAndExcludeFields(keyArray,null);
            retriever.setRange(from, range);
            List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            size = retriever.getTotalHits();
            
            if(size == 0 || maskMultiValueMap.isEmpty())
            {
                break;
            }
            
            for (SearchHit hit : searchHits)
            {
                try
                {
                    Map<String, Object> data = hit.getSourceAsMap();
                    for (String key : data.keySet())
                    {
                        try
                        {
                            if (!maskMultiValueMap.containsKey(key))
                            {
                                break;
                            }
                            // Each stored field value is parsed as a JSON array, and each element
                            // is removed from that key's pending values.
                            JSONArray array = new JSONArray(data.get(key).toString());
                            for (int i=0;i<array.length();i++)
                            {
                                maskMultiValueMap.removeMapping(key, array.get(i));
                            }
                        }
                        catch (Exception e)
                        {
                            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        }
                    }
                }
                catch (Exception e)
                {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }
            from += range;   
        }while(size >= from);
        
        JSONObject json = new JSONObject();
        for (String key :maskMultiValueMap.keySet())
        {
            Collection<String> coll = maskMultiValueMap.get(key);
            json.put(key, new JSONArray(coll).toString());
        }
        Dumper.dumpDataMaskDetails(json);
        // Cleared after the dump so the next collection starts from an empty map.
        maskMultiValueMap.clear();
    } 
    
}
