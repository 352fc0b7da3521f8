/*
 * Applies Elasticsearch dynamic settings through the client from Node.getClient(), sending each
 * one either to persistent cluster settings or to index settings, and can also store it through
 * ESClusterUtil. loadDynamicSettings replays the settings reported by ESClusterDetails onto all
 * indices, for example after startup. Changing number_of_replicas also rewrites the replica count
 * in the logs_* and corr_* index templates before the setting itself is applied. A shared static
 * map collects node names; callers add or remove names and then call
 * applyRoutingAllocationExcludeSetting to push the comma-separated list to every index.
 */
package com.zoho.za.dae.escluster.dynamicsettings;

import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.clusterhandler.ESClusterDetails;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.cluster.settings.ClusterUpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateAction;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateRequest;
import org.elasticsearch.action.admin.indices.template.put.PutIndexTemplateResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will update Dynamic Settings to cluster.
 *
 */
public class UpdateDynamicSettings {

    public static Logger logger = Logger.getLogger(UpdateDynamicSettings.class.getName());

    public static String minimumMasterNodes = "discovery.zen.minimum_master_nodes";
    /**
     * Bare key with no "index." prefix; it contains no "cluster", so updatesDynamicSetting treats
     * it as an index setting, and updateSettings compares setting names against it
     * case-insensitively.
     */
    public static String replica = "number_of_replicas";
    public static String unassignedNodeTimeout = "index.unassigned.node_left.delayed_timeout";
    public static String indexAllocationMaxRetries = "index.allocation.max_retries";
    public static String routingAllocationWatermarkLow = "cluster.routing.allocation.disk.watermark.low";
    public static String routingAllocationWatermarkHigh = "cluster.routing.allocation.disk.watermark.high";
    public static String routingAllocationIncludeRelocations = "cluster.routing.allocation.disk.include_relocations";
    public static String indexRoutingAllocationRequire = "index.routing.allocation.require._name";
    public static String indexRoutingAllocationExclude = "index.routing.allocation.exclude._name";
    public static String indexRoutingAllocationInclude = "index.routing.allocation.include._name";
    public static String indexMaxWindowResult = "index.max_result_window";
    /**
     * Contains "cluster", so it is written as a persistent cluster setting and any index argument
     * is not used.
     */
    public static String clusterRoutingRebalanceEnable = "cluster.routing.rebalance.enable";
    /**
     * Maps node name to a flag marking the node as unknown; removeUnknownExcludeNodes drops only
     * the entries flagged true.
     */
    private static ConcurrentHashMap<String, Boolean> nodesTobeExcluded = new ConcurrentHashMap<>();
    /**
     * Setting keys that loadDynamicSettings skips when running for a child product.
     */
    private static final HashSet<String> EXCLUDE_FOR_CHILD_PROD = new HashSet<String>(Arrays.asList(new String[]{
            UpdateDynamicSettings.replica
    }));

    /**
     * Same as the four-argument form with updateInDB false, so nothing is stored.
     */
    public static JSONObject updateSettings(String settingName, String value, String... index) {
        return updateSettings(settingName, value, false, index);
    }

    public static JSONObject updateSettings(String settingName, String value, boolean updateInDB, String... index) {
        try {
            if (settingName.equalsIgnoreCase(replica)) {
                // Only the value "1" triggers the replication check; other values, including "0",
                // go straight to the template update.
                if (value.equalsIgnoreCase("1")) {
                    JSONObject canRepicateResponse = ESClusterUtil.canReplicateData();
                    if (!canRepicateResponse.getString("Status").equalsIgnoreCase("Success")) {
                        return ESClusterUtil
                                .responseBuilder("Failed", canRepicateResponse.getString("Message"));
                    }
                }
                // Runs before the setting is applied and its acknowledgement does not change the
                // result, but an exception here, such as a non-numeric value failing
                // Integer.parseInt, ends in the generic failure response below.
                UpdateDynamicSettings.updateSuperIndexTemplate(value);
            }
            java.lang.Boolean response = updatesDynamicSetting(settingName, value, index);
            if (response) {
                // Storing happens only after the cluster acknowledged the change, so a rejected
                // value is never saved.
                if (updateInDB) {
                    ESClusterUtil.updateSettingInDB(settingName, value);
                    if (settingName.equalsIgnoreCase(replica)) {
                        // Replicas are also stored under the key "replica", which is the key the
                        // no-argument updateSuperIndexTemplate reads back.
                        ESClusterUtil.updateSettingInDB("replica", value);
                    }
                }
                return ESClusterUtil.responseBuilder("Success");
            } else {
                return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes
                        .getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to update Dynamic Settings in ES " + ex.getMessage(), ex);
        }
        return ESClusterUtil.responseBuilder("Failed", ESConstants.ErrorCodes
                .getErrorMessage(ESConstants.ErrorCodes.FAILED_APPLY_SETTINGS));
    }

    /**
     * this method used to update number_of_replicas in the logs and correlation index templates
     * with the replica value stored in DB.
     */
    public static Boolean updateSuperIndexTemplate()
            throws JSONException, InterruptedException, ExecutionException, IOException {
        String value = ESClusterUtil.getSettingValue("replica");
        return updateSuperIndexTemplate(value);
    }

    /**
     * Builds {"index":{"number_of_replicas":N}} once and puts it into two templates at order 1,
     * one per index prefix; each put blocks on get(), and the result is true only if both are
     * acknowledged.
     */
    private static Boolean updateSuperIndexTemplate(String value)
            throws IOException, ExecutionException, InterruptedException {
        XContentBuilder settingsBuilder = null;
        settingsBuilder = XContentFactory.jsonBuilder();
        settingsBuilder.startObject().startObject("index").field("number_of_replicas", Integer.parseInt(value))
                .endObject().endObject();
        PutIndexTemplateRequest request = new PutIndexTemplateRequest("logs_indices_template");
        request.template("logs_*");
        request.order(1);
        request.settings(settingsBuilder.string());
        PutIndexTemplateResponse response1 = Node.getClient().admin().indices()
                .execute(PutIndexTemplateAction.INSTANCE, request).get();
        request = new PutIndexTemplateRequest("corr_indices_template");
        request.template("corr_*");
        request.order(1);
        request.settings(settingsBuilder.string());
        PutIndexTemplateResponse response2 = Node.getClient().admin().indices()
                .execute(PutIndexTemplateAction.INSTANCE, request).get();
        return (response1.isAcknowledged() && response2.isAcknowledged());
    }

    private static Boolean updatesDynamicSetting(String settingName, String value, String... index) {
        Client client = Node.getClient();
        // Any name containing "cluster", and the minimum master nodes setting, go to persistent
        // cluster settings and ignore index; all others are index settings.
        if (!settingName.contains("cluster") && !settingName.equals(minimumMasterNodes)) {
            try {
                // The options ignore unavailable indices, allow a pattern matching nothing, and
                // expand wildcards to open but not closed indices, so "_all" updates only open
                // indices.
                UpdateSettingsResponse updateResponse = client.admin().indices()
                        .prepareUpdateSettings(index)
                        .setIndicesOptions(
                                IndicesOptions.fromOptions(true, true, true, false))
                        .setSettings(Settings.builder().put(settingName, value))
                        .get();
                return updateResponse.isAcknowledged();
            }catch (Exception e){
                // A missing index counts as success, so applying a setting before any matching
                // index exists still reports success.
                if(e.getLocalizedMessage().equalsIgnoreCase("no such index")){
                    return true;
                }else
                e.printStackTrace();
            }
        } else {
            // Any exception here falls through to the false return without being logged.
            try {
                ClusterUpdateSettingsResponse response = client.admin().cluster()
                        .prepareUpdateSettings()
                        .setPersistentSettings(Settings.builder().put(settingName, value))
                        .get();
                return response.isAcknowledged();
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static JSONObject loadDynamicSettings() {
        return loadDynamicSettings(false);
    }

    /**
     * This method will load dynamic settings which previously updated in ES cluster.
     */
    public static JSONObject loadDynamicSettings(boolean isChildProd) {
        try {
            logger.info("Loading Dynamic setting");
            // Waits at most 30 seconds for green status; a timeout is only logged and loading
            // continues anyway.
            ClusterHealthResponse healthResponse = Node.getClient().admin().cluster().prepareHealth()
                    .setWaitForGreenStatus().setTimeout(TimeValue.timeValueMillis(30000)).execute().actionGet();
            if (healthResponse.isTimedOut()) {
                logger.info("cluster not in green state!");
            } else {
                logger.info("cluster ready and in green state.");
            }
            JSONObject response = ESClusterDetails.getSettingsDetails(true);
            // The "Message" field must hold a JSON object of setting name to value; a parse
            // failure reaches the catch and returns Failed.
            JSONObject settings = new JSONObject(response.getString("Message"));
            Iterator itr = settings.keys();
            while (itr.hasNext()) {
                String key = itr.next().toString();
                if(isChildProd && EXCLUDE_FOR_CHILD_PROD.contains(key)){
                    logger.info("Skipping " + key + " Dynamic setting as the prduct is a child product");
                    continue;
                }
                // Resolves to the four-argument overload, so each setting goes to "_all" without
                // being stored again; a single setting failing does not stop the loop or change
                // the final Success.
                updateSettings(key, settings.getString(key), "_all", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ESClusterUtil.responseBuilder("Failed");
        }
        logger.info("Loading Dynamic setting Done");
        return ESClusterUtil.responseBuilder("Success");
    }

    /**
     * this method used to update the Value of rebalance across cluster. If set to none,disallowed the rebalance across all indices.
     * If set to All, allowed the rebalance shard across all indices.
     */
    public static Boolean updateDataSharing(boolean sharedata) {
        // The returned true reflects only the stored flag: the outcome of updateSettings is not
        // checked, and that method catches its own exceptions, so only a JSONException from
        // updateSettingInDB gives false.
        try {
            ESClusterUtil.updateSettingInDB("sharedata", String.valueOf(sharedata));
            // true becomes "ALL" to allow shard rebalancing on all indices; false becomes "none"
            // to stop it.
            updateSettings(clusterRoutingRebalanceEnable, sharedata ? "ALL" : "none", new String[]{"_all"});
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Add the node to exclude for routing allocation exclude setting
     */
    public static void addNodeTobeExcluded(String nodeName, boolean unknownNode) {
        // Both branches insert only when the name is absent, so the unknown flag from the first
        // call for a name is kept until it is removed.
        if (nodesTobeExcluded.size() == 0) {
            nodesTobeExcluded.put(nodeName, unknownNode);
        } else if (!nodesTobeExcluded.containsKey(nodeName)) {
            nodesTobeExcluded.put(nodeName, unknownNode);
        }
    }

    /**
     * remove the node from exclude for routing allocation exclude setting
     */
    public static void removeNodeTobeExcluded(String nodeName) {

        if (nodesTobeExcluded.size() == 0) {
            return;
        } else if (nodesTobeExcluded.containsKey(nodeName)) {
            nodesTobeExcluded.remove(nodeName);
        }
    }

    /**
     * Apply the routing allocation exclude setting to all indices in cluster
     */
    public static JSONObject applyRoutingAllocationExcludeSetting() {
        String value = "";
        // Example: names "n1" and "n2" give "n1,n2" after the trailing comma is cut, in map
        // iteration order. An empty map leaves value as "", which is still sent to every index.
        if (nodesTobeExcluded != null && nodesTobeExcluded.size() != 0) {
            Set<String> keyset = nodesTobeExcluded.keySet();
            for (String nodeName : keyset) {
                value += nodeName + ",";
            }
            value = value.substring(0, value.length() - 1);
        }
        return updateSettings(indexRoutingAllocationExclude, value, new String[]{"_all"});
    }

    /**
     * remove the nodes marked as unknown from nodesToBeExclude
     */
    public static void removeUnknownExcludeNodes() {
        if (nodesTobeExcluded != null && nodesTobeExcluded.size() != 0) {
            Set<String> keyset = nodesTobeExcluded.keySet();
            // Removing entries while iterating is allowed here because ConcurrentHashMap key-set
            // iterators are weakly consistent and do not throw ConcurrentModificationException.
            for (String nodeName : keyset) {
                if (nodesTobeExcluded.get(nodeName)) {
                    nodesTobeExcluded.remove(nodeName);
                }
            }
        }
    }

    /**
     * Applies the given setting to a single index, optionally storing it in DB.
     */
    public static JSONObject updateSettings(String setting, String settingValue,
                                            String indexName, boolean updateDB) {
        // Reorders the arguments into the varargs form with indexName as the only index.
        return updateSettings(setting, settingValue, updateDB, indexName);
    }

}
