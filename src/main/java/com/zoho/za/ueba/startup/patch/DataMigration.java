/*
 * Startup data migrations for the UEBA store, written as static methods that rewrite rows, drop or
 * rename columns and tables, clear Redis hash fields and search indices, and edit model files.
 * Most methods read through the persistence layer or a raw DataSet, build criteria or update
 * queries, write back in bulk, and catch and log their exceptions. Where schema objects are
 * dropped or swapped, the data they hold is read or copied first. Two peer-group steps switch the
 * IS_DYNAMIC_PG_ENABLED system parameter off while they run and switch it back on afterwards if it
 * was on. The corrupted-model check stores its findings on PatchManager, and removeModels takes a
 * model id list and an inner-to-base model map of the same kind that getMarkovModelsAndFields
 * builds.
 */
package com.zoho.za.ueba.startup.patch;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zlabs.ml.clustering.constream.Constream;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ueba.client.api.settings.notificationtemplate.UEBANotificationTemplateHandler;
import com.zoho.za.ueba.client.api.settings.peergroups.AttributeHandler;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsHandler;
import com.zoho.za.ueba.client.api.settings.peergroups.StaticGroupAttributes;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.redis.JedisPoolHandler;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.adsync.SyncInitiator;
import com.zoho.za.ueba.server.adsync.SyncObjectsConfig;
import com.zoho.za.ueba.server.adsync.peergroups.StaticGroupsSync;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * Holds no fields, so the methods share no state here; they share only the database, Redis, the
 * search indices and the PatchManager and MLPreProcessor objects they call into.
 */
public class DataMigration {

    /**
     * Marks as deleted in UEBAUniqueEntitiesTable each entity that a domain's own user table
     * already flags with IS_DELETED true. Ids from all domains are gathered first so one update
     * query covers them. A domain whose user table does not exist is skipped instead of failing
     * the pass.
     */
    public static void updateUniqueEntitiesTable() {
        LogWriter.GENERAL.info("Inside DataMigration.updateUniqueEntitiesTable()");
        try {
            // No criteria is given, so every configured domain row is read.
            DataObject domainObj = CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null);
            Iterator domainIterator = domainObj.getRows("ADSDomainConfiguration");
            List<Long> entityArray = new ArrayList<>();
            while (domainIterator.hasNext()) {
                Row domainRow = (Row) domainIterator.next();
                String domainId = domainRow.get("DOMAIN_ID").toString();
                // The table name is built from the domain id; for DOMAIN_ID 3 this reads
                // UEBAADUserDetails_3.
                String adUserTable = "UEBAADUserDetails_" + domainId;
                if (DBUtil.isTableExists(adUserTable)) {
                    // Only rows whose IS_DELETED equals true are fetched, so the list collects
                    // deleted entities and nothing else.
                    Criteria deleteCriteria = new Criteria(Column.getColumn(adUserTable, "IS_DELETED"), true, 0);
                    DataObject adUserTableObject = CommonUtil.getPersistence().get(adUserTable, deleteCriteria);
                    if (!adUserTableObject.isEmpty()) {
                        Iterator adUserTableIterator = adUserTableObject.getRows(adUserTable);
                        while (adUserTableIterator.hasNext()) {
                            Row adUserTableRow = (Row) adUserTableIterator.next();
                            // Parsed through toString, so the id is read the same way whatever
                            // numeric type the row returns.
                            Long entityId = Long.parseLong(adUserTableRow.get("ENTITY_ID").toString());
                            entityArray.add(entityId);
                        }
                    }
                }
            }
            // The update is sent only when at least one id was collected.
            if(entityArray.size() > 0) {
                    // All collected ENTITY_IDs go into this one criteria. An entity deleted in two
                    // domains appears twice in the list, and the update sets the same flag either
                    // way.
                    Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityArray.toArray(), 8);
                    UpdateQuery upquery = new UpdateQueryImpl("UEBAUniqueEntitiesTable");
                    upquery.setUpdateColumn("IS_DELETED",true);
                    upquery.setCriteria(entityCriteria);
                    CommonUtil.getPersistence().update(upquery);
           }

        } catch (Exception e) {
            LogWriter.GENERAL.info("Exception in DataMigration.updateUniqueEntitiesTable()");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Removes every SystemParams row whose PARAM_NAME is ES_JAVA_OPTS. The whole table is loaded,
     * the matching rows are marked deleted in memory, and the single update call writes those
     * deletions.
     */
    public static void deletESJavaOPTS() {
        LogWriter.GENERAL.info("Inside DataMigration.deletESJavaOPTS()");
        try {
            Persistence per = CommonUtil.getPersistence();
            DataObject delrow = per.get("SystemParams", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("SystemParams", "PARAM_NAME"), "ES_JAVA_OPTS", 0);
            delrow.deleteRows("SystemParams", criteria);
            per.update(delrow);
        } catch (Exception e) {
            LogWriter.GENERAL.info("Exception in DataMigration.deletESJavaOPTS()");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Rewrites stored display strings into translation keys, driven by the rule rows in
     * UEBATranslationDetails. Each rule names a table, a column, a match value, a target key and a
     * compare type. The rule table is dropped only after every rule has run, and any exception
     * jumps past the drop, so the rules remain for another run.
     */
    public static void updateTranslationKeys() {
        LogWriter.GENERAL.info("Inside DataMigration.updateTranslationKeys()");
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("UEBATranslationDetails", (Criteria) null);
            Iterator iterator = dataObject.getRows("UEBATranslationDetails");

            while (iterator.hasNext()) {

                Row row = (Row) iterator.next();
                String table = row.get("TABLE_NAME").toString();
                String column = row.get("COLUMN_NAME").toString();
                String value = row.get("VALUE").toString();
                String key = row.get("KEY").toString();
                String compareType = row.get("COMPARE_TYPE").toString();
                // Compare type "0" rewrites the matching cells directly with one update query. Any
                // other compare type loads the matching rows and rebuilds each value so that the
                // quoted arguments inside it are kept.
                if (compareType.equalsIgnoreCase("0")) {

                    Criteria criteria = new Criteria(Column.getColumn(table, column), value, 0, false);

                    UpdateQuery upquery = new UpdateQueryImpl(table);
                    // DETAILS cells hold JSON, so they receive an object with the key and an empty
                    // args list, for example {"key":"k","args":[]}. Any other column receives the
                    // bare key string.
                    if (column.equalsIgnoreCase("DETAILS")) {
                        JSONObject obj = new JSONObject();

                        obj.put("key", key).put("args", new JSONArray());
                        upquery.setUpdateColumn(column, obj.toString());
                    } else {
                        upquery.setUpdateColumn(column, key);
                    }
                    upquery.setCriteria(criteria);
                    CommonUtil.getPersistence().update(upquery);

                } else {
                    // Rows are loaded instead of updated in place because each new value depends
                    // on that row's own text.
                    Criteria criteria = new Criteria(Column.getColumn(table, column), value, 2);

                    DataObject dataObject1 = CommonUtil.getPersistence().get(table, criteria);

                    Iterator iterator1 = dataObject1.getRows(table);
                    while (iterator1.hasNext()) {
                        Row queryRow = (Row) iterator1.next();
                        String details = queryRow.get(column).toString();
                        // Each single-quoted fragment becomes an argument, in order: "Login by
                        // 'u1' on 'h1'" yields ["u1","h1"]. substringsBetween returns null when
                        // the text has no quoted pair, and the empty list covers that case.
                        String[] argsArray = StringUtils.substringsBetween(details, "'", "'");
                        JSONArray args = new JSONArray(argsArray == null ? new ArrayList<String>() : Arrays.asList(argsArray));
                        JSONObject obj = new JSONObject();
                        obj.put("key", key).put("args", args);

                        // The JSON replaces the whole cell, so text outside the quotes is not
                        // kept; only the key and the args remain.
                        queryRow.set(column, obj.toString());
                        // updateRow only marks the row as changed in the DataObject; nothing
                        // reaches the database until the update after the loop.
                        dataObject1.updateRow(queryRow);

                    }
                    // Writes every row changed by this rule in one call. When nothing matched, the
                    // DataObject carries no changes.
                    CommonUtil.getPersistence().update(dataObject1);

                }

            }
            // Runs only after every rule above succeeded, because the drop sits inside the same
            // try.
            DBUtil.dropTable("UEBATranslationDetails");

        } catch (Exception e) {
            LogWriter.GENERAL.info("Exception in DataMigration.updateTranslationKeys()");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }

    /**
     * Starts a user sync for each configured domain, tagged with the ppmIncrementalSync initiator.
     * addSyncConfigForObject runs before each startSync, so the domain's sync object configuration
     * is in place when the sync starts. The catch is outside the loop, so a failure on one domain
     * ends the loop for the domains after it.
     */
    public static void startSyncForGroupandGroupMembers() {
        try {
            LogWriter.GENERAL.info("Inside DataMigration.startSyncForgroupandGroupMembers()");
            DataObject dataObject = CommonUtil.getPersistenceLite().get("UEBAConfiguredDomains", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("UEBAConfiguredDomains");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
                    SyncObjectsConfig.addSyncConfigForObject(domainId);
                    JSONObject initiatorInfo = new JSONObject();
                    initiatorInfo.put("initiator", "ppmIncrementalSync");
                    // Only the user object type is requested here, unlike
                    // startSyncForGroupAndPrimaryGroupMembers, which adds group and groupMember.
                    SyncInitiator.startSync(domainId, initiatorInfo, false, new String[]{"user"});

                }
            }

        } catch (Exception e) {
            LogWriter.GENERAL.info("Exception in DataMigration.startSyncForgroupandGroupMembers()");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }

    /**
     * Follows the same flow as startSyncForGroupandGroupMembers. It tags the sync
     * ppmPrimaryGroupSync and requests users, groups and group members in one sync per domain.
     */
    public static void startSyncForGroupAndPrimaryGroupMembers() {
        try {
            LogWriter.GENERAL.info("Inside DataMigration.startSyncForGroupAndPrimaryGroupMembers()");
            DataObject dataObject = CommonUtil.getPersistenceLite().get("UEBAConfiguredDomains", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("UEBAConfiguredDomains");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
                    SyncObjectsConfig.addSyncConfigForObject(domainId);
                    JSONObject initiatorInfo = new JSONObject();
                    initiatorInfo.put("initiator", "ppmPrimaryGroupSync");
                    SyncInitiator.startSync(domainId, initiatorInfo, false, new String[]{"user","group","groupMember"});

                }
            }

        } catch (Exception e) {
            LogWriter.GENERAL.info("Exception in DataMigration.startSyncForgroupandGroupMembers()");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }

    /**
     * Starts a sync tagged ppmPhotoSync for each configured domain. It passes an empty object-type
     * list and does not add sync object configuration first, unlike the two methods above.
     */
    public static void startImageSyncSchedule() {
        try {
            LogWriter.GENERAL.info("Inside DataMigration.startImageSyncSchedule()");
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAConfiguredDomains", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("UEBAConfiguredDomains");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
                    JSONObject initiatorInfo = new JSONObject();
                    initiatorInfo.put("initiator", "ppmPhotoSync");
                    SyncInitiator.startSync(domainId, initiatorInfo, false, new String[]{});

                }
            }

        } catch (Exception e) {
            LogWriter.GENERAL.info("Exception in DataMigration.startImageSyncSchedule()");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }

    /**
     * Removes duplicate HostDetails rows that share an ENTITY_ID. A grouped count finds the
     * entities with more than one row. For each of them the first HOST_ID in ascending order is
     * chosen, and all chosen rows are deleted together. One row is removed per entity per call, so
     * an entity with three rows keeps two.
     */
    public static void deleteDuplicateHost() {
        try {
            LogWriter.GENERAL.info("Inside DataMigration.deleteDuplicateHost()");
            Table hostDetailsTable = Table.getTable("HostDetails");
            SelectQuery query = new SelectQueryImpl(hostDetailsTable);
            // Column 1 of the result is the row count per entity and column 2 is the ENTITY_ID;
            // the index-based reads below depend on this select order.
            query.addSelectColumn(Column.getColumn(hostDetailsTable.getTableAlias(), "ENTITY_ID").count());
            query.addSelectColumn(Column.getColumn(hostDetailsTable.getTableAlias(), "ENTITY_ID"));
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn(hostDetailsTable.getTableAlias(), "ENTITY_ID"));
            query.setGroupByClause(new GroupByClause(groupList));
            DataSet dataSet = null;
            Connection connection = null;
            ArrayList<Long> entityList = new ArrayList<>();
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

                while (dataSet != null && dataSet.next()) {
                    // A count above 1 means the entity has duplicates; an entity with a single row
                    // is left alone.
                    if (dataSet.getAsLong(1) > 1) {
                        entityList.add(dataSet.getAsLong(2));
                    }
                }
            } catch (Exception e) {
                // A failed grouped read is only logged. The list then holds whatever was read
                // before the failure, and only those entities are processed below.
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
            Long entityId = 0L;
            ArrayList<Long> arrayList = new ArrayList<>();
            for (int i = 0; i < entityList.size(); i++) {
                entityId = entityList.get(i);
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HostDetails"));
                selectQuery.addSelectColumn(Column.getColumn("HostDetails", "*"));
                Criteria entityCriteria = new Criteria(Column.getColumn("HostDetails", "ENTITY_ID"), entityId, 0);
                selectQuery.setCriteria(entityCriteria);
                // The ascending sort on HOST_ID decides which host id getFirstValue returns for
                // the entity.
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("HostDetails", "HOST_ID"), true));
                DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Long hostId = Long.parseLong(dataObject.getFirstValue("HostDetails", "HOST_ID").toString());
                    arrayList.add(hostId);
                }
            }
            
            // Runs only when at least one duplicate was found. All chosen HOST_IDs go into one
            // criteria, which is applied to the fully loaded table in a single update.
            if (arrayList.size() > 0) {
                    Persistence per = CommonUtil.getPersistence();
                    DataObject delrow = per.get("HostDetails", (Criteria) null);
                    Criteria criteria = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), arrayList.toArray(), 8);
                    delrow.deleteRows("HostDetails", criteria);
                    per.update(delrow);
            }
            
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }

    /**
     * Deletes the given inner models from InnerModelTable and, when Redis is in use, their
     * InnerModelTable hash fields. Each model id must be a key of innerModelBaseModelMap. A
     * missing key throws inside the per-model try and is logged; that model's hash field stays,
     * while its table row is still deleted below.
     */
    public static void removeModels(List<String> corruptedModels, Map<String, Long> innerModelBaseModelMap) {
        LogWriter.GENERAL.info("Inside removeModels()");
        Jedis jedis = null;
        try {
            // Redis cleanup is skipped on the 32-bit production layout; the table rows are deleted
            // in either case.
            if(!RedisUtil.bit32ProdArchitecture) {
                RedisUtil.resetCurrCount();
                jedis = RedisUtil.getJedisConnection(true, false);
                for(String innerModel : corruptedModels) {
                    if (jedis != null) {
                        try {
                            // The hash field is built from the base model id paired with -1, so it
                            // depends only on the base model. Two inner models of one base model
                            // name the same field, and the second delete of that field finds
                            // nothing to remove.
                            jedis.hdel("InnerModelTable", new String[]{RedisUtil.getHashCaseString(innerModelBaseModelMap.get(innerModel).toString(), String.valueOf(-1L))});
                        } catch (Exception e) {
                            LogWriter.GENERAL.severe("Exception while removing innerModelID with baseModelID: " + innerModelBaseModelMap.get(innerModel) + "from redis hash: " + e.getMessage());
                        }
                    }
                }
            }

            // The whole table is loaded so that deleteRows can mark the matching rows in memory
            // before the single update.
            DataObject delrow = CommonUtil.getPersistence().get("InnerModelTable", (Criteria) null);
            Criteria criteria = new Criteria(Column.getColumn("InnerModelTable", "MODEL_ID"), corruptedModels.toArray(), 8);
            delrow.deleteRows("InnerModelTable", criteria);
            CommonUtil.getPersistence().update(delrow);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            try {
                // The connection is returned in finally, so a failure in the database step does
                // not keep it. jedis is still null here when the Redis branch was skipped.
                JedisPoolHandler.returnRedis(jedis);
            }catch (Exception e){
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }
    }

    /**
     * Builds two maps keyed by inner MODEL_ID for inner models whose ModelTable row has
     * ALGORITHM_ID 2: modelFeatureMap holds the feature count and innerModelBaseModelMap holds the
     * base model id. If the read fails, neither map is placed in the result, and callers get null
     * for both keys.
     */
    private static Map<String, Map<String, ?>> getMarkovModelsAndFields(){
        Map<String, Map<String, ?>> map = new HashMap<>();
        Map<String, Integer> modelFeatureMap = new HashMap<>();
        Map<String, Long> innerModelBaseModelMap = new HashMap<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
            query.addSelectColumn(Column.getColumn("ModelTable", "BASE_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("ModelTable", "FEATURE_LIST"));
            query.addSelectColumn(Column.getColumn("ModelTable", "ALGORITHM_ID"));
            query.addSelectColumn(Column.getColumn("InnerModelTable", "BASE_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("InnerModelTable", "MODEL_ID"));
            // Joins each base model to its inner models on BASE_MODEL_ID, giving one result row
            // per inner model.
            Join join = new Join("ModelTable", "InnerModelTable", new String[]{"BASE_MODEL_ID"}, new String[]{"BASE_MODEL_ID"}, 2);
            query.addJoin(join);
            Criteria criteria = new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), 2, 0);
            query.setCriteria(criteria);
            DataSet dataSet = null;
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataSet.next()) {
                    String featureList = dataSet.getAsString("FEATURE_LIST");
                    String innerModel = dataSet.getAsString("MODEL_ID");
                    // The count is the number of comma-separated entries: "f1,f2,f3" gives 3. An
                    // empty FEATURE_LIST gives 1, because split returns the whole string as one
                    // entry.
                    modelFeatureMap.put(innerModel, featureList.split(",").length);
                    // BASE_MODEL_ID is selected from both joined tables, and the join makes the
                    // two values equal, so reading it by name yields the same id either way.
                    innerModelBaseModelMap.put(innerModel, dataSet.getAsLong("BASE_MODEL_ID"));
                }
                // The maps are stored only after the loop completes, so a failure partway through
                // leaves both keys absent rather than half-filled.
                map.put("modelFeatureMap", modelFeatureMap);
                map.put("innerModelBaseModelMap", innerModelBaseModelMap);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return map;
    }

    /**
     * Returns the MODEL_ID of every InnerModelTable row whose ENTITY_ID is -1. Errors are only
     * logged, so the list is empty or partial when the read fails.
     */
    private static List<String> getMarkovModels(){
        List<String> models = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("InnerModelTable"));
            query.addSelectColumn(Column.getColumn("InnerModelTable", "MODEL_ID"));
            Criteria criteria = new Criteria(Column.getColumn("InnerModelTable", "ENTITY_ID"), -1, 0);
            query.setCriteria(criteria);
            DataSet dataSet = null;
            Connection connection = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataSet.next()) {
                    String innerModel = dataSet.getAsString("MODEL_ID");
                    models.add(innerModel);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return models;
    }
    /**
     * Finds corrupted inner models but deletes nothing. The feature-count map goes to
     * AnomalyAnalyser.checkDelimiterRemoval, and its result and the inner-to-base model map are
     * stored on PatchManager rather than acted on here.
     */
    public static void removeCorruptedModels() {
        try {
            LogWriter.GENERAL.info("Inside removeCorruptedModels()");
            Map<String, Map<String, ?>> map = getMarkovModelsAndFields();
            PatchManager.corruptedModels = AnomalyAnalyser.checkDelimiterRemoval(map.get("modelFeatureMap"));
            // The unchecked cast matches what getMarkovModelsAndFields stores under this key, a
            // map of String to Long.
            PatchManager.getInstance().innerModelBaseModelMap = (Map<String, Long>) map.get("innerModelBaseModelMap");
            LogWriter.GENERAL.info("corruptedModels: " + PatchManager.corruptedModels.toString());
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Shrinks UEBAEntityClusterIndexMapping to the rows whose cluster index still exists in the
     * current dynamic peer-group models. Surviving rows are copied into a temp copy of the table,
     * and the temp table replaces the original only when every read and copy succeeded. Dynamic
     * peer groups are switched off during the work and switched back on in the last finally if
     * they were on at the start.
     */
    public static void deleteOutdatedClusters() {

        LogWriter.GENERAL.info("Deleting outdated clusters started!!!");
        // The starting value is kept, so the finally below writes true only when the flag was true
        // before.
        boolean isDynamicPGEnabled = PeerGroupsHandler.getPGStatus("IS_DYNAMIC_PG_ENABLED");
        if(isDynamicPGEnabled) {
            GeneralUtil.updateSystemParams("IS_DYNAMIC_PG_ENABLED", "false");
        }

        // Rows of clusters still present in the models are copied into a temp table that then replaces the original
        DBUtil.dropTempTable("UEBAEntityClusterIndexMapping_temp");
        // The suffix must produce the same name that the new rows, the existence check and the
        // rename below use.
        DBUtil.createTableCopy("UEBAEntityClusterIndexMapping","_temp");
        LogWriter.GENERAL.info("Deleting outdated clusters: Temp table created");

        SelectQuery modelQuery = new SelectQueryImpl(Table.getTable("UEBAPGModelTable"));
        modelQuery.addSelectColumn(Column.getColumn("UEBAPGModelTable","PG_MODEL_ID"));
        modelQuery.addSelectColumn(Column.getColumn("UEBAPGModelTable","MODEL_FILE_NAME"));
        // This is the same MODEL_FILE_NAME and IS_DYNAMIC_PG_MODEL filter that
        // updatePGModelIdInEntityMapping uses, so both steps work on the same set of models.
        Criteria criteria = new Criteria(Column.getColumn("UEBAPGModelTable","MODEL_FILE_NAME"),null,1);
        criteria=criteria.and(new Criteria(Column.getColumn("UEBAPGModelTable","IS_DYNAMIC_PG_MODEL"),true,0));
        modelQuery.setCriteria(criteria);
        Connection connection = null;
        DataSet dataset = null;
        // Maps each PG_MODEL_ID to the cluster indices its model still has; only models that load
        // successfully get an entry.
        Map<Long, Long[]> modelIdVsIndices = new HashMap<>();
        boolean copyFailed = false;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(modelQuery, connection);
            while(dataset.next()) {
                Long pgModelId = dataset.getAsLong(1);
                String modelFileName = dataset.getAsString(2);
                // A model file that yields no model adds no entry. That model's mapping rows are
                // then not copied, and they disappear when the temp table replaces the original.
                Constream model = AnomalyAnalyser.getClusterModel(modelFileName, false);
                if (model!= null) {
                    Map<Long, Map<Integer, Set<String>>> template = model.getClusterTemplates();
                    // The keys of the template map are the cluster indices still in the model, and
                    // they become the array matched against CLUSTER_INDEX below. For example, keys
                    // {0,2,5} keep rows with index 0, 2 or 5 and leave out a row with index 3.
                    Long[] clusterIndices = new Long[template.keySet().size()];
                    template.keySet().toArray(clusterIndices);
                    modelIdVsIndices.put(pgModelId, clusterIndices);
                }
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            // A failed model read sets copyFailed, which skips the swap below and leaves the
            // original table untouched.
            copyFailed = true;
        }finally{
            DBUtil.closeDataSetAndConnection(dataset,connection);
        }
        LogWriter.GENERAL.info("Deleting outdated clusters: Cluster Inner Model Table fetch completed.");
        // One select and one insert batch per model, each on its own connection.
        for(Map.Entry<Long, Long[]> keyValue : modelIdVsIndices.entrySet()){
            Long pgModelId = keyValue.getKey();
            Long[] clusterIndices = keyValue.getValue();
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAEntityClusterIndexMapping"));
            // The join to UEBAClusterModelEntityMapping on MAP_ID lets rows be filtered by that
            // table's PG_MODEL_ID.
            Join join = new Join("UEBAEntityClusterIndexMapping","UEBAClusterModelEntityMapping",new String[]{"MAP_ID"},new String[]{"MAP_ID"},2);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("UEBAEntityClusterIndexMapping","UNIQUE_ID"));
            query.addSelectColumn(Column.getColumn("UEBAEntityClusterIndexMapping","MAP_ID"));
            query.addSelectColumn(Column.getColumn("UEBAEntityClusterIndexMapping","CLUSTER_INDEX"));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAEntityClusterIndexMapping","UNIQUE_ID"),true));
            Criteria criteria1 = new Criteria(Column.getColumn("UEBAClusterModelEntityMapping", "PG_MODEL_ID"),pgModelId,0);
            criteria1 = criteria1.and(new Criteria(Column.getColumn("UEBAEntityClusterIndexMapping", "CLUSTER_INDEX"),clusterIndices,8));
            query.setCriteria(criteria1);
            LogWriter.GENERAL.info("Deleting outdated clusters: Copy table rows started for pgModelId: " + pgModelId + ", cluster index size: " + clusterIndices.length);
            Connection connection1 = null;
            DataSet dataset1 = null;
            try {
                connection1 = RelationalAPI.getInstance().getConnection();
                dataset1 = RelationalAPI.getInstance().executeQuery(query, connection1);
                // Every surviving row for one model is gathered in a single WritableDataObject and
                // added with one call.
                DataObject dObj = new WritableDataObject();
                while(dataset1.next()){
                    Long mapId = dataset1.getAsLong(2);
                    // CLUSTER_INDEX is read as text and parsed, so the value written to the temp
                    // table is a Long whatever type the DataSet reports.
                    Long clusterIndex = Long.parseLong(dataset1.getAsString(3));
                    Row newRow = new Row("UEBAEntityClusterIndexMapping_temp");
                    // UNIQUE_ID is never copied from the source row; only MAP_ID and CLUSTER_INDEX
                    // are set after generateValues.
                    DataAccess.generateValues(newRow);
                    newRow.set("MAP_ID", mapId);
                    newRow.set("CLUSTER_INDEX",clusterIndex);
                    dObj.addRow(newRow);
                }
                DataAccess.add(dObj);
                LogWriter.GENERAL.info("Deleting outdated clusters: Copy table rows completed for modelId: " + pgModelId);
            }catch(Exception e){
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                // A copy failure for any model blocks the swap. Rows already added for other
                // models stay in the temp table until the drop at the start of the next run.
                copyFailed = true;
            }finally {
                DBUtil.closeDataSetAndConnection(dataset1,connection1);
            }
        }
        try {
            // The original table is dropped only if the temp table exists and every read and
            // per-model copy above succeeded, so no rows are lost when it replaces the original.
            if (!copyFailed && DBUtil.isTableExists("UEBAEntityClusterIndexMapping_temp")) {
                // The original is dropped before the rename because the temp table takes its name.
                // A failure between the drop and the rename leaves only the temp table, and the
                // catch logs it.
                DBUtil.dropTable("UEBAEntityClusterIndexMapping");
                LogWriter.GENERAL.info("Deleting outdated clusters: UEBA_ENTITY_CLUSTER_INDEX_MAPPING dropped.");
                AlterTableQuery alterTableQuery = new AlterTableQueryImpl("UEBAEntityClusterIndexMapping_temp");
                alterTableQuery.renameTable("UEBAEntityClusterIndexMapping");
                DataAccess.alterTable(alterTableQuery);
                LogWriter.GENERAL.info("Deleting outdated clusters: UEBA_ENTITY_CLUSTER_INDEX_MAPPING temp table renamed.");
            }
            else{
                LogWriter.GENERAL.info("Deleting outdated clusters: UEBA_ENTITY_CLUSTER_INDEX_MAPPING temp table not present.");
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }finally{
            // Runs whether the swap succeeded, was skipped or threw, but only when the flag was on
            // at the start.
            if(isDynamicPGEnabled) {
                GeneralUtil.updateSystemParams("IS_DYNAMIC_PG_ENABLED", "true");
            }
        }
        LogWriter.GENERAL.info("Deleting outdated clusters completed!!!");
    }

    /**
     * Passes the inner models listed by getMarkovModels to AnomalyAnalyser for lowercase
     * conversion and logs the ones it changed. The finally sets the completion mark on
     * MLPreProcessor on both the success and the failure path.
     */
    public static void convertMarkovLowerCase() {
        try {
            LogWriter.GENERAL.info("Inside converMarkovLowerCase()");
            List<String> models = getMarkovModels();
            List<String> modifiedModels = AnomalyAnalyser.convertMarkovToLowercase(models);
            LogWriter.GENERAL.info("modifiedModels: "+modifiedModels);
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }finally{
            MLPreProcessor.getInstance().setMarkovModelHandlingCompleted();
        }
    }

    /**
     * Copies each dynamic peer-group model's PG_MODEL_ID into the UEBAClusterModelEntityMapping
     * rows that carry its CLUSTER_MODEL_ID, and then removes that column. The updates match on the
     * column, so the removal comes last and is skipped when the read or the batch update throws.
     * Dynamic peer groups are paused as in deleteOutdatedClusters.
     */
    public static void updatePGModelIdInEntityMapping() {

        LogWriter.GENERAL.info("Updating PGModelId EntityMapping started!!!");
        boolean isDynamicPGEnabled = PeerGroupsHandler.getPGStatus("IS_DYNAMIC_PG_ENABLED");
        if(isDynamicPGEnabled) {
            GeneralUtil.updateSystemParams("IS_DYNAMIC_PG_ENABLED", "false");
        }
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAPGModelTable"));
            query.addSelectColumn(Column.getColumn("UEBAPGModelTable","PG_MODEL_ID"));
            query.addSelectColumn(Column.getColumn("UEBAPGModelTable","CLUSTER_MODEL_ID"));
            // Sorting by PG_MODEL_ID means the queries are built and logged in ascending model
            // order.
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAPGModelTable","PG_MODEL_ID"), true));
            Criteria criteria = new Criteria(Column.getColumn("UEBAPGModelTable","MODEL_FILE_NAME"),null,1);
            criteria=criteria.and(new Criteria(Column.getColumn("UEBAPGModelTable","IS_DYNAMIC_PG_MODEL"),true,0));
            query.setCriteria(criteria);
            Connection connection = null;
            DataSet dataset = null;
            List<UpdateQuery> updateQueries = new ArrayList<>();
            try{
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(query,connection);
                while(dataset.next()){
                    Long pgModelId = dataset.getAsLong(1);
                    Long clusterModelId = dataset.getAsLong(2);
                    UpdateQuery updateQuery = new UpdateQueryImpl("UEBAClusterModelEntityMapping");
                    // One update per model: every mapping row with this CLUSTER_MODEL_ID receives
                    // this PG_MODEL_ID.
                    updateQuery.setCriteria(new Criteria(Column.getColumn("UEBAClusterModelEntityMapping", "CLUSTER_MODEL_ID"),clusterModelId,0));
                    updateQuery.setUpdateColumn("PG_MODEL_ID", pgModelId);
                    updateQueries.add(updateQuery);
                    LogWriter.GENERAL.info("UpdateQuery added to list for CLUSTER_MODEL_ID: " + clusterModelId + ", PG_MODEL_ID: " + pgModelId);
                }
            }catch(Exception e){
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                // Rethrown so the outer catch is reached and the column removal never follows a
                // failed read.
                throw e;
            }finally {
                DBUtil.closeDataSetAndConnection(dataset,connection);
            }
            // With no models, the batch update is skipped but the column is still removed.
            if(updateQueries.size()>0) {
                // All collected queries go to the database in one call, after the read connection
                // has been closed.
                DataAccess.update(updateQueries);
            }
            LogWriter.GENERAL.info("PG_MODEL_ID column updated successfully. UpdateQueriesList size: "+ updateQueries.size());
            AlterTableQuery alterTableQuery = new AlterTableQueryImpl("UEBAClusterModelEntityMapping");
            alterTableQuery.removeColumn("CLUSTER_MODEL_ID");
            DataAccess.alterTable(alterTableQuery);
            LogWriter.GENERAL.info("CLUSTER_MODEL_ID column dropped successfully from UEBA_ENTITY_CLUSTER_INDEX_MAPPING table.");
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }finally {
            if(isDynamicPGEnabled) {
                GeneralUtil.updateSystemParams("IS_DYNAMIC_PG_ENABLED", "true");
            }
        }
        LogWriter.GENERAL.info("Updating PGModelId EntityMapping completed!!!");
    }

    /**
     * For each configured domain, registers the static group attributes, feeds every group of the
     * domain with IS_DELETED 0 and its members from UEBADomainGroupDetails to a StaticGroupsSync
     * in pages of 500 rows, waits for that sync, and then runs attributeSync.
     * addStaticGroupAttributes runs before the GROUP attribute id is looked up, and
     * waitForCompletion runs before attributeSync. An exception on one domain ends the pass for
     * the domains after it.
     */
    public static void updateStaticPGDetailsForDomains() {
        try {
            LogWriter.GENERAL.info("Updating StaticPG Details for configured domains started!!!");
            DataObject dObj = CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator domains = dObj.getRows("ADSDomainConfiguration");
                while (domains.hasNext()) {
                    Row domainRow = (Row) domains.next();
                    // DOMAIN_ID is cast directly to Long here instead of being parsed from text as
                    // elsewhere, so the row value must already be a Long.
                    Long domainId = (Long) domainRow.get("DOMAIN_ID");
                    String domainName = domainRow.get("DOMAIN_NAME").toString();
                    String domainDnsName = domainRow.get("DOMAIN_DNS_NAME").toString();
                    String domainFlatName = domainRow.get("DOMAIN_FLAT_NAME").toString();
                    LogWriter.GENERAL.info("Updating StaticPG Details for domainId: " + domainId + " started!!!");
                    PeerGroupsHandler.addStaticGroupAttributes(domainId);
                    StaticGroupsSync staticGroupsSync = new StaticGroupsSync(domainId);
                    // initialize is called before any update calls on this sync object.
                    staticGroupsSync.initialize();
                    Criteria criteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_NAME"), StaticGroupAttributes.GROUP.getLdapName(), 0);
                    criteria = criteria.and(Column.getColumn("UEBAStaticGroupByAttributes", "DOMAIN_ID"), domainId, 0);
                    dObj = CommonUtil.getPersistence().get("UEBAStaticGroupByAttributes", criteria);
                    // The ATTRIBUTE_ID of the GROUP attribute for this domain; every group written
                    // below is tagged with it.
                    Long attributeId = (Long) dObj.getFirstValue("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID");
                    SelectQuery query = new SelectQueryImpl(Table.getTable("UEBADomainGroupDetails"));
                    // The join gives one row per group and member, so a group with three members
                    // yields three rows and is passed to updateGroupDetails three times.
                    query.addJoin(new Join("UEBADomainGroupDetails", "UEBADomainGroupMemberDetails", new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, 1));
                    query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "GROUP_ID"));
                    query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "SAMACCOUNT_NAME"));
                    query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "MEMBER_ID"));
                    query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "ENTITY_ID"));
                    query.addSortColumn(new SortColumn(Column.getColumn("UEBADomainGroupDetails", "GROUP_ID"), true));
                    // The three name tests cover the domain's name, DNS name and flat name, and
                    // they are chained with or; the IS_DELETED 0 test is added with and.
                    criteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "DOMAIN_NAME"), domainName, 0, false);
                    criteria = criteria.or(new Criteria(Column.getColumn("UEBADomainGroupDetails", "DOMAIN_NAME"), domainDnsName, 0, false));
                    criteria = criteria.or(new Criteria(Column.getColumn("UEBADomainGroupDetails", "DOMAIN_NAME"), domainFlatName, 0, false));
                    criteria = criteria.and(new Criteria(Column.getColumn("UEBADomainGroupDetails", "IS_DELETED"), 0, 0));
                    query.setCriteria(criteria);
                    // The count comes from the same joined query, and the ranges below page over
                    // that query's rows.
                    int groupsCount = DBUtil.countofQuery(query);
                    if(groupsCount > 0) {
                        // Groups are read in batches of batchSize rows
                        int start = 1, batchSize =  500;
                        // The first range is the smaller of the count and 500, so a count of 300
                        // is read in one page of 300.
                        int range = groupsCount < batchSize ? groupsCount : batchSize ;
                            do {
                                // Range starts at 1, so the first page covers rows 1 to 500.
                                query.setRange(new Range(start, range));
                                Connection connection = null;
                                DataSet dataset = null;
                                try {
                                    connection = RelationalAPI.getInstance().getConnection();
                                    dataset = RelationalAPI.getInstance().executeQuery(query, connection);
                                    while (dataset.next()) {
                                        Long domainGroupId = dataset.getAsLong(1);
                                        String groupName = dataset.getAsString(2);
                                        Long entityId = dataset.getAsLong(4);
                                        staticGroupsSync.updateGroupDetails(domainGroupId, groupName, attributeId);
                                        // A row with ENTITY_ID 0 records only the group, not a
                                        // member.
                                        if (entityId.compareTo(0L) != 0) {
                                            staticGroupsSync.updateGroupMemberDetails(domainGroupId, entityId);
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failed page is logged and the next page still runs, so one
                                    // bad page does not stop the domain.
                                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                                } finally {
                                    DBUtil.closeDataSetAndConnection(dataset, connection);
                                }
                                // With 1200 rows the pages are (1,500), (501,500) and (1001,200),
                                // and start then becomes 1501, which ends the loop. For a count
                                // that is an exact multiple, such as 1000, the remainder 0 is
                                // computed only once start is 1001 and already past the count, so
                                // it is never used.
                                start = start+batchSize;
                                if ((start+batchSize-1) > groupsCount) {
                                    range = groupsCount%batchSize;
                                } else {
                                    range = batchSize;
                                }
                            } while(start <= groupsCount);
                    }
                    LogWriter.GENERAL.info("Updating UEBAStaticGroups table completed for domainId: " + domainId);
                    staticGroupsSync.waitForCompletion();
                    LogWriter.GENERAL.info("Updating StaticPG Details for domainId: " + domainId + " completed!!!");
                    attributeSync(domainId);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        LogWriter.GENERAL.info("Updating StaticPG Details for configured domains completed!!!");
    }

    /**
     * Starts a custom user-attribute sync for one domain. It finds the domain's user sync object
     * id, registers the custom-attribute sync rows, and adds one custom sync attribute row per
     * static group attribute name for both objectId and objectId + 100. The customAttributeSync
     * sync is then started. If no user sync object exists, objectId stays 0 and the rows are
     * written against 0 and 100.
     */
    public static void attributeSync(Long domainId) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            Criteria crit = new Criteria(Column.getColumn("ADSADSyncObjects", "DOMAIN_ID"), domainId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE"), "user", 0));
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            long objectId = 0;
            if (!dObj.isEmpty()) {
                Row row = dObj.getFirstRow("ADSADSyncObjects");
                // Only the first matching row is used; any other row for the same domain and type
                // is ignored.
                objectId = new Long(row.get("OBJECT_ID").toString());
            }
            SelectQuery query1 = new SelectQueryImpl(Table.getTable("UEBAStaticGroupByAttributes"));
            Criteria crit1 = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "DOMAIN_ID"), domainId, 0);
            query1.setCriteria(crit1);
            query1.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_NAME"));
            query1.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"));
            DataObject dObj1 = CommonUtil.getPersistence().get(query1);
            if (!dObj1.isEmpty()) {
                Iterator it = dObj1.getRows("UEBAStaticGroupByAttributes");
                // Called once per domain, before the per-attribute rows, and only when the domain
                // has static group attributes.
                AttributeHandler.addCustomAttributesSyncRows(objectId, domainId);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String ldapName = row.get("ATTRIBUTE_NAME").toString();
                    SyncObjectsConfig.addCustomSyncAttributeRow(objectId, ldapName);
                    SyncObjectsConfig.addCustomSyncAttributeRow(objectId + 100L, ldapName);
                }
            }
            JSONObject initiatorInfo = new JSONObject();
            initiatorInfo.put("initiator", "customAttributeSync");
            // The sync starts even when the domain has no static group attributes.
            SyncInitiator.startSync(domainId, initiatorInfo, true, new String[]{"custom_user"});
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Applies every RemovedDynamicPGFeatures entry.
     */
    public static void removeDynamicPGFeatures() {
        EnumSet<PeerGroupsHandler.RemovedDynamicPGFeatures> subCategories = EnumSet.allOf(PeerGroupsHandler.RemovedDynamicPGFeatures.class);
        removeDynamicPGFeaturesForSubCategories(subCategories);
    }

    /**
     * Does the same work as removeDynamicPGFeatures, limited to the
     * APPLICATION_WHITELISTING_FILE_NOT_ALLOWED_TO_RUN entry.
     */
    public static void removeDynamicPGFeaturesForFileNotAllowedToRun() {
        EnumSet<PeerGroupsHandler.RemovedDynamicPGFeatures> subCategoryFileNotAllowedToRun = EnumSet.of(PeerGroupsHandler.RemovedDynamicPGFeatures.APPLICATION_WHITELISTING_FILE_NOT_ALLOWED_TO_RUN);
        removeDynamicPGFeaturesForSubCategories(subCategoryFileNotAllowedToRun);
    }

    /**
     * For each given sub category, parses its updated priorities and removed field indices from
     * comma-separated text. AnomalyAnalyser then removes those fields from the first matching
     * dynamic, non-aggregation peer-group model file. A failed lookup or removal is caught inside
     * the loop, so the next sub category still runs. A bad number in the text throws outside that
     * inner try, which ends the whole loop at the outer catch.
     */
    public static void removeDynamicPGFeaturesForSubCategories(EnumSet<PeerGroupsHandler.RemovedDynamicPGFeatures> subCategories) {
        try {
            subCategories.forEach(subCategory -> {
                String subCategoryName = subCategory.getSubCategoryKeyIdentifier();
                // For example, "3,1,2" becomes {3,1,2} with its order kept. Text with spaces, such
                // as "1, 2", fails parseInt.
                String[] updatedPrioritiesString = subCategory.getUpdatedPriorities().split(",");
                int[] updatedPriorities = new int[updatedPrioritiesString.length];
                int i = 0;
                for (String priority : updatedPrioritiesString) {
                    updatedPriorities[i++] = Integer.parseInt(priority);
                }
                String[] removedFieldIndicesString = subCategory.getRemovedFieldIndices().split(",");
                List<Integer> removedFieldIndices = new ArrayList<>();
                for (String index : removedFieldIndicesString) {
                    removedFieldIndices.add(Integer.parseInt(index));
                }
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAPGModelTable"));
                // The joins chain UEBAPGModelTable to ClusterInnerModelTable through
                // CLUSTER_MODEL_ID and UNIQUE_ID, then to ClusterModelTable on BASE_MODEL_ID and
                // to SubCategory on SUB_CATEGORY_ID, so the sub category name can select models.
                Criteria joinCrit = new Criteria(Column.getColumn("UEBAPGModelTable", "CLUSTER_MODEL_ID"), Column.getColumn("ClusterInnerModelTable", "UNIQUE_ID"), 0);
                selectQuery.addJoin(new Join(Table.getTable("UEBAPGModelTable"), Table.getTable("ClusterInnerModelTable"), joinCrit, 2));
                joinCrit = new Criteria(Column.getColumn("ClusterInnerModelTable", "BASE_MODEL_ID"), Column.getColumn("ClusterModelTable", "BASE_MODEL_ID"), 0);
                selectQuery.addJoin(new Join(Table.getTable("ClusterInnerModelTable"), Table.getTable("ClusterModelTable"), joinCrit, 2));
                joinCrit = new Criteria(Column.getColumn("ClusterModelTable", "SUB_CATEGORY_ID"), Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), 0);
                selectQuery.addJoin(new Join(Table.getTable("ClusterModelTable"), Table.getTable("SubCategory"), joinCrit, 2));
                Criteria criteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY"), subCategoryName, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAPGModelTable", "IS_DYNAMIC_PG_MODEL"), true, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("ClusterInnerModelTable", "IS_AGGREGATION_MODEL"), false, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAPGModelTable", "MODEL_FILE_NAME"), null, 1));
                selectQuery.setCriteria(criteria);
                selectQuery.addSelectColumn(Column.getColumn("UEBAPGModelTable", "MODEL_FILE_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"));
                try {
                    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                    if (!dataObject.isEmpty()) {
                        // Only the first row's model file is changed; any other matching model is
                        // left as it is.
                        Row row = dataObject.getFirstRow("UEBAPGModelTable");
                        String modelId = row.get("MODEL_FILE_NAME").toString();
                        AnomalyAnalyser.removeClusterFields(modelId, updatedPriorities, removedFieldIndices);
                    }
                } catch (Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            });
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Moves each report schedule's mail settings into a notification template linked to that
     * schedule. Schedules are read first, the EMAIL_ADDRESS and EMAIL_SUBJECT columns are dropped
     * next, and templates are built from the saved copy; reading after the drop would find the
     * columns gone. The drop runs even when there are no schedules.
     */
    public static void convertScheduleReportsMailConfiguration() {
        LogWriter.GENERAL.info("Inside convertScheduleReportsMailConfiguration()");
        List<JSONObject> scheduleReports = getScheduleReports();

        dropReportsScheduleTableColumns();
        if(scheduleReports.isEmpty()) {
            return;
        }
        try {
            ADSResourceBundle rb = null;
            for(JSONObject scheduleReport : scheduleReports) {
                Long userId = scheduleReport.getLong("USER_ID");
                // The bundle of the first schedule's user is fetched once and reused for every
                // schedule.
                if(rb == null) {
                    rb = UEBAI18N.getInitInstance().getBundle(userId);
                }
                Long reportsScheduleId = scheduleReport.getLong("UEBA_REPORTS_SCHEDULE_ID");
                String templateName = "Converted Schedule Report Mail Configuration - " + scheduleReport.getString("SCHEDULE_DISPLAY_NAME");
                // A schedule with a blank address list gets no template and no link.
                boolean isEmailAddressEmpty = checkIsEmailEmpty(scheduleReport.optString("EMAIL_ADDRESS", ""));
                if(!isEmailAddressEmpty) {
                    // Addresses are split on commas and trimmed, so "x , y" becomes ["x","y"].
                    String[] emailIds = scheduleReport.getString("EMAIL_ADDRESS").split(",");
                    for (int index = 0; index < emailIds.length; index++) {
                        emailIds[index] = emailIds[index].trim();
                    }
                    JSONArray emailIdsArray = new JSONArray(emailIds);
                    String emailSubject = scheduleReport.optString("EMAIL_SUBJECT", "");
                    JSONObject template = new JSONObject();
                    template.put("USER_ID", userId);
                    template.put("TEMPLATE_NAME", templateName);
                    template.put("TEMPLATE_DESC", "");
                    template.put("MODULE", 1L);
                    template.put("MODE", NotificationTemplatesConstants.Mode.MAIL.getValue());
                    template.put("TO_MAIL", emailIdsArray);
                    template.put("MAIL_SUBJECT", emailSubject);
                    JSONObject mailContent = new JSONObject();
                    // The mail content is the default report-schedule content from the bundle,
                    // since getScheduleReports reads no content for a schedule.
                    UEBANotificationTemplateHandler.getDefaultMailSubjectAndContent(rb, 1L, mailContent);
                    template.put("MAIL_CONTENT", mailContent.getString("defaultReportScheduleMailContent"));
                    template.put("MAIL_SEVERITY", com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants.DEFAULT_MAIL_SEVERITY);
                    JSONObject templateDetails = UEBANotificationTemplateHandler.getInstance().saveTemplate(template, rb, userId);
                    // -1 is the fallback when saveTemplate returns no TEMPLATE_ID; the schedule is
                    // then left without a link.
                    Long templateID = templateDetails.optLong("TEMPLATE_ID", -1L);
                    if(templateID != -1L) {
                        try {
                            DataObject dataObject = new WritableDataObject();
                            // The notification option is updated by its own query before the link
                            // row is built. Its failures are logged inside that method and do not
                            // stop the link.
                            updateReportsScheduleNotificationOption(reportsScheduleId);
                            addScheduleReportNotificationTemplate(dataObject, reportsScheduleId, templateID);
                            DataAccess.add(dataObject);
                        } catch (DataAccessException e) {
                            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        }
                    }
                }
            }
        }catch(Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }

    /**
     * Reads the id, display name, address, subject and user id of every UEBAReportsSchedule row
     * into JSON objects, and returns an empty list when the read fails. org.json drops a key that
     * is put with a null value, which is why the caller reads address and subject with optString
     * and a default.
     */
    public static List<JSONObject> getScheduleReports() {
        List<JSONObject> scheduleReports = new ArrayList<>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAReportsSchedule"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_DISPLAY_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EMAIL_ADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "EMAIL_SUBJECT"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAReportsSchedule", "USER_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("UEBAReportsSchedule");
                while(rows.hasNext()) {
                    Row row = (Row) rows.next();
                    JSONObject scheduleReport = new JSONObject();
                    scheduleReport.put("UEBA_REPORTS_SCHEDULE_ID", row.get("UEBA_REPORTS_SCHEDULE_ID"));
                    scheduleReport.put("SCHEDULE_DISPLAY_NAME", row.get("SCHEDULE_DISPLAY_NAME"));
                    scheduleReport.put("EMAIL_ADDRESS", row.get("EMAIL_ADDRESS"));
                    scheduleReport.put("EMAIL_SUBJECT", row.get("EMAIL_SUBJECT"));
                    scheduleReport.put("USER_ID", row.get("USER_ID"));
                    scheduleReports.add(scheduleReport);
                }
            }
        } catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
        return scheduleReports;
    }

    /**
     * Removes both columns in one alter query; a failure is logged and leaves both columns in
     * place.
     */
    private static void dropReportsScheduleTableColumns() {
        try {
            AlterTableQuery aTQ = new AlterTableQueryImpl("UEBAReportsSchedule");
            aTQ.removeColumn("EMAIL_ADDRESS");
            aTQ.removeColumn("EMAIL_SUBJECT");
            DataAccess.alterTable(aTQ);
        } catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }

    /**
     * True for null, for "" and for whitespace-only text such as "  ".
     */
    private static boolean checkIsEmailEmpty(String emailIds) {
        if(emailIds == null || emailIds.length() == 0 || emailIds.trim().equalsIgnoreCase("")) {
            return true;
        }
        return false;
    }

    /**
     * Sets NOTIFICATION_OPTION to the default for one schedule. A failure is logged and not passed
     * to the caller.
     */
    public static void updateReportsScheduleNotificationOption(Long reportsScheduleId) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("UEBAReportsSchedule");
            updateQuery.setUpdateColumn("NOTIFICATION_OPTION", com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants.DEFAULT_NOTIFICATION_OPTION);
            updateQuery.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "UEBA_REPORTS_SCHEDULE_ID"), reportsScheduleId, 0));
            CommonUtil.getPersistence().update(updateQuery);
        }
        catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }

    /**
     * Adds the row linking a schedule to a template in memory only; the caller's DataAccess.add
     * writes it.
     */
    public static void addScheduleReportNotificationTemplate(DataObject dataObject, Long reportsScheduleId, Long templateID) {
        try {
            Row row = new Row("UEBAScheduleReportsVsNotificationTemplate");
            row.set("UEBA_REPORTS_SCHEDULE_ID", reportsScheduleId);
            row.set("NOTIFICATION_TEMPLATE_ID", templateID);
            dataObject.addRow(row);
        } catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }

    /**
     * Performs the same conversion for alert profiles. Mail settings joined from the old
     * notification tables become a template with module 2 and an ALERT_BASED_ON value, linked to
     * the profile. The old tables are dropped after the read and before any template is saved, and
     * the bundle of the first entry's user serves every entry.
     */
    public static void convertAlertsMailConfiguration() {
        List<JSONObject> alertsMailConfiguration = getAlerts();

        dropAlertMailNotificationTables();
        if(alertsMailConfiguration.isEmpty()) {
            return;
        }
        try {
            ADSResourceBundle rb = null;
            for(JSONObject mailConfiguration : alertsMailConfiguration) {
                Long userId = mailConfiguration.getLong("USER_ID");
                if(rb == null) {
                    rb = UEBAI18N.getInitInstance().getBundle(userId);
                }
                Long alertProfileId = mailConfiguration.getLong("ALERT_PROFILE_ID");
                // The stored profile name is used as a bundle key, so the template name carries
                // its translated text.
                String templateName = "Converted Alert Mail Configuration - " + rb.getString(mailConfiguration.getString("ALERT_PROFILE_NAME"));
                // ALERT_BASED_ON is the profile type plus 1, so a type of 0 is stored as 1.
                Long alertBasedOnId = mailConfiguration.getLong("ALERT_PROFILE_TYPE") + 1L;
                boolean isEmailAddressEmpty = checkIsEmailEmpty(mailConfiguration.optString("MAIL_ID", ""));
                if(!isEmailAddressEmpty) {
                    String[] emailIds = mailConfiguration.getString("MAIL_ID").split(",");
                    for(int index = 0; index < emailIds.length; index++) {
                        emailIds[index] = emailIds[index].trim();
                    }
                    JSONArray emailIdsArray = new JSONArray(emailIds);
                    String emailSubject =  mailConfiguration.optString("MAIL_SUBJECT", "");
                    String emailContent =  mailConfiguration.optString("MAIL_CONTENT", "");
                    // Unlike subject and content, the plain-text content is read but not placed in
                    // the template.
                    mailConfiguration.optString("MAIL_CONTENT_PLAIN", "");
                    JSONObject template = new JSONObject();
                    template.put("USER_ID", userId);
                    template.put("TEMPLATE_NAME", templateName);
                    template.put("TEMPLATE_DESC", "");
                    template.put("MODULE", 2L);
                    template.put("MODE", NotificationTemplatesConstants.Mode.MAIL.getValue());
                    template.put("ALERT_BASED_ON", alertBasedOnId);
                    template.put("TO_MAIL", emailIdsArray);
                    template.put("MAIL_SUBJECT", emailSubject);
                    template.put("MAIL_CONTENT", emailContent);
                    template.put("MAIL_SEVERITY", com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants.DEFAULT_MAIL_SEVERITY);
                    JSONObject templateDetails = UEBANotificationTemplateHandler.getInstance().saveTemplate(template, rb, userId);
                    // With no TEMPLATE_ID the fallback -1 leaves the profile without a link.
                    Long templateId = templateDetails.optLong("TEMPLATE_ID", -1L);
                    if(templateId != -1L) {
                        try {
                            DataObject dataObject = new WritableDataObject();
                            addAlertNotificationTemplate(dataObject, alertProfileId, templateId);
                            DataAccess.add(dataObject);
                        } catch (DataAccessException e) {
                            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        }
                    }
                }
            }
        }catch(Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }

    /**
     * Joins UEBAAlertProfileMailNotiMap to the mail details on NOTIFICATION_ID and to the alert
     * profile on ALERT_PROFILE_ID, giving one entry per mapping row. A failure partway through
     * returns the entries built so far, and the connection is closed in finally.
     */
    public static List<JSONObject> getAlerts() {
        List<JSONObject> alertsMailConfiguration = new ArrayList<>();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAAlertProfileMailNotiMap"));
            selectQuery.addJoin(new Join("UEBAAlertProfileMailNotiMap", "UEBAMailNotificationDetails", new String[]{"NOTIFICATION_ID"}, new String[]{"NOTIFICATION_ID"}, 1));
            selectQuery.addJoin(new Join("UEBAAlertProfileMailNotiMap", "UEBAAlertProfile", new String[]{"ALERT_PROFILE_ID"}, new String[]{"ALERT_PROFILE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfile", "USER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAMailNotificationDetails", "MAIL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAMailNotificationDetails", "MAIL_SUBJECT"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAMailNotificationDetails", "MAIL_CONTENT"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAMailNotificationDetails", "MAIL_CONTENT_PLAIN"));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            while(dataSet.next()) {
                JSONObject mailConfiguration = new JSONObject();
                mailConfiguration.put("USER_ID", dataSet.getAsLong("USER_ID"));
                mailConfiguration.put("ALERT_PROFILE_ID", dataSet.getAsLong("ALERT_PROFILE_ID"));
                mailConfiguration.put("ALERT_PROFILE_NAME", dataSet.getAsString("ALERT_PROFILE_NAME"));
                mailConfiguration.put("ALERT_PROFILE_TYPE", dataSet.getAsLong("ALERT_PROFILE_TYPE"));
                mailConfiguration.put("MAIL_ID", dataSet.getAsString("MAIL_ID"));
                mailConfiguration.put("MAIL_SUBJECT", dataSet.getAsString("MAIL_SUBJECT"));
                mailConfiguration.put("MAIL_CONTENT", dataSet.getAsString("MAIL_CONTENT"));
                mailConfiguration.put("MAIL_CONTENT_PLAIN", dataSet.getAsString("MAIL_CONTENT_PLAIN"));
                alertsMailConfiguration.add(mailConfiguration);
            }
        } catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }  finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return alertsMailConfiguration;
    }

    /**
     * Adds the row linking an alert profile to a template in memory only; the caller's
     * DataAccess.add writes it.
     */
    public static void addAlertNotificationTemplate(DataObject dataObject, Long alertProfileId, Long templateID) {
        try {
            Row row = new Row("UEBAAlertProfileVsNotificationTemplate");
            row.set("ALERT_PROFILE_ID", alertProfileId);
            row.set("NOTIFICATION_TEMPLATE_ID", templateID);
            dataObject.addRow(row);
        } catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }

    /**
     * Each table is dropped only if it exists, so a run where both are already gone drops nothing.
     * The details table goes first, and a failure on it skips the map table.
     */
    private static void dropAlertMailNotificationTables() {
        try {
            if (DBUtil.isTableExists("UEBAMailNotificationDetails")) {
                DBUtil.dropTable("UEBAMailNotificationDetails");
            }
            if (DBUtil.isTableExists("UEBAAlertProfileMailNotiMap")) {
                DBUtil.dropTable("UEBAAlertProfileMailNotiMap");
            }
        } catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }

    /**
     * Requests asynchronous deletion of five index patterns. When one request throws and retry is
     * true, the method calls itself with retry false and sends all five requests again, including
     * those already sent, so there are at most two attempts.
     */
    static void deleteUnwantedESIndicesRTA(boolean retry) {
        try {
            ESIndexer.deleteIndexAsync("ueba_countdata_*");
            ESIndexer.deleteIndexAsync("ueba_innermdlids_*");
            ESIndexer.deleteIndexAsync("ueba_monthlyseasonalids_*");
            ESIndexer.deleteIndexAsync("ueba_dailyseasonalids_*");
            ESIndexer.deleteIndexAsync("ueba_intervalseasonalids_*");
        }
        catch(Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            if(retry)
                deleteUnwantedESIndicesRTA(false);
        }
    }
}
