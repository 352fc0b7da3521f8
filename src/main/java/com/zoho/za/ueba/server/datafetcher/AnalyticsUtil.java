/*
 * Reads and writes the analytics bookkeeping kept in the QueryMapping, UEBAPGModelTable,
 * ClusterModelTable and AnalyticsConfiguration tables, and builds the QueryMapping select queries
 * used to pick which queries to train or analyze. It also holds per-product date-format and
 * time-zone caches in static maps. The static block seeds these caches, and they are later
 * overwritten by configuration reads and by REST calls to the ADAP product. findDateFormat then
 * uses them to find which pattern matches a sample timestamp. Almost every method catches and logs
 * its own exceptions, so callers get a default value (-1, 0, an empty map) instead of an error.
 */
package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.net.URLEncoder;
import java.sql.Connection;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsUtil
{
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private AnalyticsUtil()
    {
    }

    public static final String COUNT_KEY = "count"; // NO I18N
    public static final String RESULT_KEY = "result"; // NO I18N
    public static final String EVENTS_ARRAY_KEY = "eventsArray"; // NO I18N
    public static final String SCROLL_ID = "scrollId"; // NO I18N
    /**
     * Concurrent map of in-memory QueryMapping objects keyed by QUERY_ID; dumpQueryMappingDetails
     * walks it to write each entry's run status and date-time format back to the table.
     */
    public static final Map<Long, QueryMapping> QUERY_MAPPING_MAP = new ConcurrentHashMap<>();

    /**
     * Returns -1 when no QueryMapping row matches the sub-category, and also when the lookup or
     * parse fails, so callers must treat -1 as "never trained". If several rows match, only the
     * first row's value is used.
     */
    public static Long getLastTraintime(Long predefinedReportId)
    {
        long lasttrainTime = -1;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), predefinedReportId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("QueryMapping", crit);
            if (!dobj.isEmpty())
            {
                // The value is parsed from its string form, so any numeric type the persistence
                // layer returns is accepted; a null column value throws here and lands in the
                // catch, giving -1.
                lasttrainTime = Long.parseLong(dobj.getFirstValue("QueryMapping", "LAST_TRAIN_TIME").toString());
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return lasttrainTime;
    }

    /**
     * Same -1 convention as getLastTraintime, but read from UEBAPGModelTable by PG_MODEL_ID.
     */
    public static Long getLastAggregatedClusterTrainTime(Long pgModelId)
    {
        Long lastAggrClusterTrainTime = -1L;
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"), pgModelId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAPGModelTable", criteria);
            if (!dataObject.isEmpty())
            {
                lastAggrClusterTrainTime = Long.parseLong(dataObject.getFirstValue("UEBAPGModelTable", "LAST_AGGRREGATED_CLUSTER_TRAIN_TIME").toString());

            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return lastAggrClusterTrainTime;
    }

    /**
     * Overwrites the stored time without comparing it to the old one, unlike updateTime; a failure
     * is only logged, so the caller cannot tell whether the write happened.
     */
    public static void setLastAggregatedClusterTrainTime(Long pgModelId, Long time)
    {
        try
        {
            UpdateQuery query = new UpdateQueryImpl("UEBAPGModelTable");
            query.setUpdateColumn("LAST_AGGRREGATED_CLUSTER_TRAIN_TIME", time);
            query.setCriteria(new Criteria(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"), pgModelId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(query);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Same lookup as getLastTraintime but for LAST_ANALYZE_TIME; -1 means no row, a null value or
     * a failure.
     */
    public static Long getLastAnalyzeTime(Long predefinedReportId)
    {
        long lastAnalyzeTime = -1;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), predefinedReportId, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("QueryMapping", crit);
            if (!dobj.isEmpty())
            {
                lastAnalyzeTime = Long.parseLong(dobj.getFirstValue("QueryMapping", "LAST_ANALYZE_TIME").toString());
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return lastAnalyzeTime;
    }

    /**
     * Computes the earliest LAST_ANALYZE_TIME among ML queries that are enabled, not deleted and
     * not real-time, optionally limited to one product and excluding the given query IDs. It
     * returns -1 when no row qualifies, because MIN then yields null and the guarded branch is
     * skipped.
     */
    public static Long getLastAnalyzetime(Integer productID, List<Long> queryIds)
    {
        long lastanalyzeTime = -1;
        DataSet dataSet = null;
        Connection connection = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
            query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_ANALYZE_TIME").minimum());
            Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_ML"), true, QueryConstants.EQUAL);
            // Rows still at -1 (never analyzed) are excluded, otherwise they would always be the
            // minimum and hide the real earliest time.
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "LAST_ANALYZE_TIME"), -1, QueryConstants.NOT_EQUAL));
            if (productID != null)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), productID, QueryConstants.EQUAL));
            }
            if (queryIds != null && !queryIds.isEmpty())
            {
                // NOT_IN removes the listed queries; a null or empty list adds no exclusion at
                // all.
                criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryIds.toArray(), QueryConstants.NOT_IN));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "IS_DELETED"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), false, QueryConstants.EQUAL));
            query.setCriteria(criteria);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            if (dataSet.next() && dataSet.getValue(1) != null)
            {
                lastanalyzeTime = (long) dataSet.getValue(1);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally
        {
            // The connection is borrowed directly from RelationalAPI, so it has to be released
            // here on both the success and failure paths.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return lastanalyzeTime;
    }

    /**
     * Moves a time column forward only. The LESS_THAN criterion on the same column means a row is
     * updated only when its stored value is older. For example, a stored 1000 with time 1200
     * becomes 1200, while time 900 matches no row and leaves 1000 in place. columnName is used
     * both as the column to set and as the column compared.
     */
    public static void updateTime(Integer subCategoryID, String columnName, long time)
    {
        try
        {
            LogWriter.ML.info("updateTime -> subCategoryID : " + subCategoryID + " columnName : " + columnName + " time : " + GeneralUtil.millisToTime(time, Locale.ENGLISH));

            UpdateQuery updateObject = new UpdateQueryImpl("QueryMapping");
            updateObject.setUpdateColumn(columnName, time);
            Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), subCategoryID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", columnName), time, QueryConstants.LESS_THAN));
            updateObject.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateObject);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Copies every column of the product's first AnalyticsConfiguration row into a map keyed by
     * column name; the map is empty if no row exists or the read fails.
     */
    public static Map<String, Object> getAnalyticsConfigurations(int productID)
    {
        Map<String, Object> productAnalyticsConf = new HashMap<>();
        try
        {
            Criteria prodCrit = new Criteria(Column.getColumn("AnalyticsConfiguration", "PRODUCT_ID"), productID, QueryConstants.EQUAL);
            DataObject confDobj = CommonUtil.getPersistence().get("AnalyticsConfiguration", prodCrit);
            if (!confDobj.isEmpty())
            {
                Row row = confDobj.getFirstRow("AnalyticsConfiguration");
                List<?> columnList = row.getColumns();
                for (Object object : columnList)
                {
                    productAnalyticsConf.put(object.toString(), row.get(object.toString()));
                }
            }

            // Side effect: a stored TIME_ZONE_ID replaces the cached zone for this product, which
            // later findDateFormat calls then use.
            String timeZoneId = (String) productAnalyticsConf.get("TIME_ZONE_ID");
            if (timeZoneId != null)
            {
                productTimeZone.put(productID, TimeZone.getTimeZone(timeZoneId));
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return productAnalyticsConf;
    }

    /**
     * Batch form of the method above that returns one column-name map per row, keyed by
     * PRODUCT_ID. Products without a row are simply absent from the result.
     */
    public static Map<Integer, Map<String, Object>> getAnalyticsConfigurations(List<Integer> productIds)
    {
        Map<Integer, Map<String, Object>> productsAnalyticsConf = new HashMap<>();
        Connection connection = null;
        DataSet dataset = null;
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AnalyticsConfiguration"));
            query.addSelectColumn(Column.getColumn("AnalyticsConfiguration", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AnalyticsConfiguration", "PRODUCT_ID"), productIds.toArray(), QueryConstants.IN));
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            int columncount = dataset.getColumnCount();
            while (dataset.next())
            {
                Map<String, Object> productAnalyticsConf = new HashMap<>();
                for (int i = 1; i <= columncount; i++)
                {
                    productAnalyticsConf.put(dataset.getColumnName(i), dataset.getValue(i));
                }
                String timeZoneId = (String) productAnalyticsConf.get("TIME_ZONE_ID");
                if (timeZoneId != null)
                {
                    // PRODUCT_ID is read through Number so it works whatever integer type the
                    // driver returns for that column.
                    productTimeZone.put(((Number) productAnalyticsConf.get("PRODUCT_ID")).intValue(), TimeZone.getTimeZone(timeZoneId));
                }
                productsAnalyticsConf.put(((Number) productAnalyticsConf.get("PRODUCT_ID")).intValue(), productAnalyticsConf);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return productsAnalyticsConf;
    }

    /**
     * Persists the time zone fetched from the product so that later getAnalyticsConfigurations
     * reads refresh productTimeZone with the same value.
     */
    private static void updateAnalyticsConfigurations(int productId, String timeZoneId)
    {
        try
        {
            UpdateQuery query = new UpdateQueryImpl("AnalyticsConfiguration");
            query.setUpdateColumn("TIME_ZONE_ID", timeZoneId);
            query.setCriteria(new Criteria(Column.getColumn("AnalyticsConfiguration", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(query);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Returns 0 when the sub-category has no ClusterModelTable row or the read fails.
     */
    public static int getClusterTrainingCount(int subCategoryID)
    {
        int trainingCount = 0;
        try
        {
            Criteria crit = new Criteria(Column.getColumn("ClusterModelTable", "SUB_CATEGORY_ID"), subCategoryID, QueryConstants.EQUAL);
            DataObject dobj = CommonUtil.getPersistence().get("ClusterModelTable", crit);
            if (!dobj.isEmpty())
            {
                // The cast expects the column to come back as an Integer; any other type throws
                // and is caught, which also yields 0.
                trainingCount = (int) dobj.getFirstValue("ClusterModelTable", "TRAINING_COUNT");
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return trainingCount;
    }

    /**
     * Replaces TRAINING_COUNT outright with the given value; it does not increment the stored
     * count.
     */
    public static void updateClusterTrainingCount(int subCategoryID, int clusterTrainedDays)
    {
        try
        {
            UpdateQuery updateObject = new UpdateQueryImpl("ClusterModelTable");
            updateObject.setUpdateColumn("TRAINING_COUNT", clusterTrainedDays);
            Criteria criteria = new Criteria(Column.getColumn("ClusterModelTable", "SUB_CATEGORY_ID"), subCategoryID, QueryConstants.EQUAL);
            updateObject.setCriteria(criteria);
            CommonUtil.getPersistence().update(updateObject);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Marks the product timed out once its count reaches 4 or more. This method only ever sets the
     * flag, so clearing it is left to other code.
     */
    public static void checkTimedout(Product product)
    {
        if (product.getTimedOutCount() >= 4)
        {
            product.setTimedOut(true);
        }
    }

    /**
     * Loads QUERY_ID, LAST_RUN_STATUS and DATE_TIME_FORMAT for all QueryMapping rows in one read.
     * It then patches the matching row for each entry of QUERY_MAPPING_MAP in memory and writes
     * all changes back in a single update. Any exception inside the loop skips that final update,
     * so none of the rows are saved.
     */
    public static void dumpQueryMappingDetails()
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
            query.addSelectColumn(Column.getColumn("QueryMapping", "QUERY_ID"));
            query.addSelectColumn(Column.getColumn("QueryMapping", "LAST_RUN_STATUS"));
            query.addSelectColumn(Column.getColumn("QueryMapping", "DATE_TIME_FORMAT"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            for (Map.Entry<Long, QueryMapping> entry : QUERY_MAPPING_MAP.entrySet())
            {
                Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), entry.getKey(), QueryConstants.EQUAL);
                Row row = dObj.getRow("QueryMapping", criteria);
                row.set("LAST_RUN_STATUS", entry.getValue().getMlRunStatus().getStatus());
                row.set("DATE_TIME_FORMAT", entry.getValue().getDateTimeFormat());
                dObj.updateRow(row);
            }
            CommonUtil.getPersistence().update(dObj);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Candidate date patterns per product, tried in array order by findDateFormat; a product
     * without an entry passes null patterns.
     */
    public static Map<Integer, String[]> productDtFormats = new HashMap<>();
    /**
     * Time zone used when parsing each product's dates; it is refreshed from configuration reads
     * and from the ADAP REST responses.
     */
    public static Map<Integer, TimeZone> productTimeZone = new HashMap<>();
    /**
     * Domain names read from ADSDomainConfiguration; the list is replaced with a new instance on
     * each reload instead of being cleared.
     */
    public static List<String> adsDomains = new ArrayList<>();
    /**
     * Cloud domain names from the latest ADAP component-details response.
     */
    public static List<String> adCloudDomains = new ArrayList<>();

    /**
     * Seeds defaults so findDateFormat works before any product details are loaded. ELA and ADAP
     * start in the JVM default zone, CSP in UTC. ADAP's two default patterns are later replaced by
     * the single pattern the product reports.
     */
    static
    {
        productDtFormats.put(ProductConstants.PRODUCT_ID_ME_ELA, new String[] { "E MMM dd HH:mm:ss yyyy", "yyyy-MM-dd HH:mm:ss", "HH'hrs':mm'mins':ss'sec'", "yyyy-MM-dd.HH.mm.ss.SSSSSS" });
        productDtFormats.put(ProductConstants.PRODUCT_ID_ME_ADAP, new String[] { "MMM dd,yyyy hh:mm:ss a", "E MMM dd HH:mm:ss yyyy" });
        productDtFormats.put(ProductConstants.PRODUCT_ID_ME_CSP, new String[] { "yyyy-MM-dd'T'HH:mm:ss" });

        productTimeZone.put(ProductConstants.PRODUCT_ID_ME_ELA, TimeZone.getDefault());
        productTimeZone.put(ProductConstants.PRODUCT_ID_ME_ADAP, TimeZone.getDefault());
        productTimeZone.put(ProductConstants.PRODUCT_ID_ME_CSP, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Refreshes ADAP data in a fixed order: local ADS domains, then the remote component details,
     * then the cloud-domain table and list, then the ADAP date format and time zone.
     */
    static void loadADAPProductDetails()
    {
        try
        {
            if (Product.AD_AUDIT_PLUS.isIntegrated() && Product.AD_AUDIT_PLUS.isRunning()) // nothing is loaded when ADAP is not integrated or not running
            {
                // A null criteria fetches every row of the table.
                DataObject dObj = CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null);
                Iterator<?> itr = dObj.getRows("ADSDomainConfiguration");
                adsDomains = new ArrayList<>();
                while (itr.hasNext())
                {
                    adsDomains.add((String) ((Row) itr.next()).get("DOMAIN_NAME"));
                }
                Properties properties = new Properties();
                properties.put("fetchBasicDetail", URLEncoder.encode(Boolean.toString(false), "UTF-8")); // false -> fetch details like domains, date-format, timezone...
                // A null response stops the reload after adsDomains has already been rebuilt, so
                // the cloud domains, format and zone keep their previous values.
                String response = RestAPIUtil.executeWithRetryCatch(ProductConstants.PRODUCT_ID_ME_ADAP, "UEBA_FETCH_COMPONENT_DETAILS", properties);
                if (response == null)
                {
                    return;
                }
                JSONObject details = new JSONObject(response);
                JSONArray domains = details.getJSONArray("ADCloudDomains");
                // The table is synchronised before the in-memory list is rebuilt from the same
                // array, so both reflect one response.
                addOrUpdateADCDomains(domains);
                adCloudDomains = new ArrayList<>();
                for (int i = 0; i < domains.length(); i++)
                {
                    adCloudDomains.add(domains.getJSONObject(i).getString("cloudDomainName"));
                }
                // The ADAP entry becomes a single product-reported pattern, which replaces the
                // defaults from the static block.
                productDtFormats.put(ProductConstants.PRODUCT_ID_ME_ADAP, new String[] { details.getString("dateTimeFormat") });
                productTimeZone.put(ProductConstants.PRODUCT_ID_ME_ADAP, TimeZone.getTimeZone(details.getString("timeZone")));
                updateAnalyticsConfigurations(ProductConstants.PRODUCT_ID_ME_ADAP, details.getString("timeZone"));
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Synchronises ADCloudDomainConfiguration with the response. Rows are matched by CDS_NAME, new
     * names are inserted, existing ones get their type and domain names updated, and rows whose
     * DOMAIN_ID is not in the response are deleted, all in one persisted update.
     */
    private static void addOrUpdateADCDomains(JSONArray domains)
    {
        // An empty response returns before the delete step, so an empty array never wipes the
        // table.
        if (domains.isEmpty())
        {
            return;
        }
        try
        {
            DataObject dObj = CommonUtil.getPersistence().get("ADCloudDomainConfiguration", (Criteria) null);
            List<Integer> adCDomainIds = new ArrayList<>();
            for (int i = 0; i < domains.length(); i++)
            {
                JSONObject domain = domains.getJSONObject(i);
                Row row = dObj.getRow("ADCloudDomainConfiguration", new Criteria(Column.getColumn("ADCloudDomainConfiguration", "CDS_NAME"), domain.getString("cloudDomainName"), QueryConstants.EQUAL));
                if (row == null)
                {
                    row = new Row("ADCloudDomainConfiguration");
                    row.set("CDS_NAME", domain.getString("cloudDomainName"));
                    row.set("CDSTYPE_ID", domain.getLong("cloudDomainTypeID"));
                    row.set("DOMAIN_NAMES", domain.getString("domainNames"));
                    dObj.addRow(row);
                    // generateValues fills DOMAIN_ID on the new row so that the id can be
                    // collected below and kept out of the NOT_IN delete.
                    DataAccess.generateValues(row);
                }
                else
                {
                    row.set("CDSTYPE_ID", domain.getLong("cloudDomainTypeID"));
                    row.set("DOMAIN_NAMES", domain.getString("domainNames"));
                    dObj.updateRow(row);
                }
                adCDomainIds.add((int) row.get("DOMAIN_ID"));
            }
            dObj.deleteRows("ADCloudDomainConfiguration", new Criteria(Column.getColumn("ADCloudDomainConfiguration", "DOMAIN_ID"), adCDomainIds.toArray(), QueryConstants.NOT_IN));
            CommonUtil.getPersistence().update(dObj);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Currently only the ADAP details are refreshed.
     */
    public static void loadProductDetails()
    {
        loadADAPProductDetails();
    }

    /**
     * Any product other than ADAP is ignored.
     */
    public static void loadProductDetails(int productId)
    {
        try
        {
            if (productId == ProductConstants.PRODUCT_ID_ME_ADAP)
            {
                loadADAPProductDetails();
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Lighter version of loadADAPProductDetails that asks only for date format and time zone
     * (fetchBasicDetail true). It does no domain syncing and has no integrated or running check. A
     * null response leaves the caches unchanged.
     */
    private static void loadProductBasicDetails(int productId)
    {
        try
        {
            if (productId == ProductConstants.PRODUCT_ID_ME_ADAP)
            {
                Properties properties = new Properties();
                properties.put("fetchBasicDetail", URLEncoder.encode(Boolean.toString(true), "UTF-8")); // true -> fetch only basic details like date-format, timezone...
                String response = RestAPIUtil.executeWithRetryCatch(productId, "UEBA_FETCH_COMPONENT_DETAILS", properties);
                if (response != null)
                {
                    JSONObject details = new JSONObject(response);
                    productDtFormats.put(productId, new String[] { details.getString("dateTimeFormat") });
                    productTimeZone.put(productId, TimeZone.getTimeZone(details.getString("timeZone")));
                    updateAnalyticsConfigurations(productId, details.getString("timeZone"));
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Refreshes the product's basic details before every lookup. For ADAP, each call therefore
     * makes a REST request, and the result then depends on the freshly reported pattern and zone.
     */
    public static String findDateFormat(String str, int productId) throws ParseException
    {
        loadProductBasicDetails(productId);
        return findDateFormat(str, productDtFormats.get(productId), productTimeZone.get(productId));
    }

    /**
     * Uses the JVM default time zone with caller-supplied patterns, and does not touch the product
     * caches.
     */
    public static String findDateFormat(String str, String[] parsePatterns) throws ParseException
    {
        return findDateFormat(str, parsePatterns, TimeZone.getDefault());
    }

    /**
     * Returns the first pattern that parses the whole string, or throws ParseException when str is
     * null or no pattern fits. For example, a value shaped like yyyy-MM-dd HH:mm:ss checked
     * against the ELA list fails the first pattern and matches the second, so that pattern is
     * returned.
     */
    private static String findDateFormat(String str, String[] parsePatterns, TimeZone timeZone) throws ParseException
    {
        if (str != null)
        {
            SimpleDateFormat parser = new SimpleDateFormat();
            // Non-lenient parsing rejects out-of-range fields instead of rolling them over, so a
            // pattern only wins when its field values are valid.
            parser.setLenient(false);
            parser.setTimeZone(timeZone);
            ParsePosition pos = new ParsePosition(0);
            // the first pattern that consumes the whole string wins
            for (String parsePattern : parsePatterns)
            {
                parser.applyPattern(parsePattern);
                // The shared ParsePosition must be reset before each attempt; otherwise parsing
                // would start where the previous pattern stopped.
                pos.setIndex(0);
                Date date = parser.parse(str, pos);
                // Requiring the index to reach the end rejects partial matches. For example, the
                // CSP pattern parses the leading part of a value with trailing fractional seconds
                // but stops before them, so it is not accepted.
                if (date != null && pos.getIndex() == str.length())
                {
                    return parsePattern;
                }
            }
        }
        throw new ParseException("Unable to parse the date: " + str, -1); // NO I18N
    }
    
    /**
     * Selects enabled, non-real-time QueryMapping rows of one product. When isAnalyze is set, only
     * rows whose LAST_ANALYZE_TIME is below floorRoundOfHour of the current time are included, so
     * rows already analyzed at or after that value are skipped.
     */
    public static SelectQuery getQueryMappingsQuery(int productId, boolean isAnalyze)
    {
        Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "REPORT_ENABLED"), true, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), false, QueryConstants.EQUAL));
        if (isAnalyze)
        {
            criteria = criteria.and(Column.getColumn("QueryMapping", "LAST_ANALYZE_TIME"), DateTimeOpertionsUtil.floorRoundOfHour(System.currentTimeMillis()), QueryConstants.LESS_THAN);
        }
        return getQueryMappingsQuery(criteria);
    }

    /**
     * Selects real-time ML queries; an empty list adds no ID filter and so selects all of them.
     */
    public static SelectQuery getQueryMappingsQuery(List<Long> queryIds)
    {
        Criteria criteria = new Criteria(Column.getColumn("QueryMapping", "IS_REAL_TIME_ML_CONFIGURED"), true, QueryConstants.EQUAL);
        if (!queryIds.isEmpty())
        {
            criteria = criteria.and(new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryIds.toArray(), QueryConstants.IN));
        }
        return getQueryMappingsQuery(criteria);
    }

    /**
     * Shared query builder that adds the non-deleted filter and left-joins each QueryMapping row
     * to its pivot columns and their column types. Callers such as getFields then read TIME, USER
     * and HOST columns from the returned DataObject.
     */
    public static SelectQuery getQueryMappingsQuery(Criteria criteria)
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("QueryMapping"));
        query.addSelectColumn(Column.getColumn("QueryMapping", "*"));
        query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
        query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
        query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_TYPE"));
        query.addJoin(new Join("QueryMapping", "UEBAPivotColumns", new String[] { "SUB_CATEGORY_ID" }, new String[] { "SUB_CATEGORY_ID" }, Join.LEFT_JOIN));
        query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, Join.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("QueryMapping", "IS_DELETED"), false, QueryConstants.EQUAL);
        crit = crit.and(criteria);
        // Besides TIME, USER and HOST, the IN list carries null, the COLUMN_TYPE a left-joined row
        // gets when a sub-category has no pivot column.
        Criteria columnCrit = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), new Integer[] { UEBAColumnType.TIME.getType(), UEBAColumnType.USER.getType(), UEBAColumnType.HOST.getType(), null }, QueryConstants.IN);
        query.setCriteria(crit.and(columnCrit));
        return query;
    }

    /**
     * Resolves a query's time, user and host column names from a DataObject built by
     * getQueryMappingsQuery. The defaults are "TIME", "" and "". When two pivot columns share a
     * type, the later one overwrites the earlier. If an exception occurs, the names found so far
     * are returned.
     */
    public static Map<String, String> getFields(DataObject dObj, Row queryMapRow)
    {
        String timeField = "TIME", userField = "", hostField = "";
        try
        {
            Criteria crit = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), queryMapRow.get("SUB_CATEGORY_ID"), QueryConstants.EQUAL);
            Iterator<?> itr = dObj.getRows("UEBAPivotColumns", crit);
            while (itr.hasNext())
            {
                Row pivotColumnRow = (Row) itr.next();
                crit = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), pivotColumnRow.get("COLUMN_ID"), QueryConstants.EQUAL);
                // Assumes every pivot column has a matching UEBAColumns row in the same
                // DataObject; if not, the exception ends the scan early.
                Integer columnType = (Integer) dObj.getRow("UEBAColumns", crit).get("COLUMN_TYPE");
                if (columnType.equals(UEBAColumnType.TIME.getType()))
                {
                    timeField = (String)pivotColumnRow.get("COLUMN_NAME");
                }
                else if (columnType.equals(UEBAColumnType.USER.getType()))
                {
                    userField = (String)pivotColumnRow.get("COLUMN_NAME");
                }
                else if (columnType.equals(UEBAColumnType.HOST.getType()))
                {
                    hostField = (String)pivotColumnRow.get("COLUMN_NAME");
                }
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("TimeField", timeField);
        fields.put("UserField", userField);
        fields.put("HostField", hostField);
        return fields;
    }
}
