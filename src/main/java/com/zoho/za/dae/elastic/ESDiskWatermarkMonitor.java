/*
 * Watches free disk space on each Elasticsearch node against the cluster flood-stage watermark and
 * starts or stops log indexing to match. fetchNodesInfo queries node file-system stats and
 * replaces three shared static values: the node count, the names of nodes at or below the
 * watermark, and whether no node has more than PRE_DISK_THRESHOLD GB free. The query methods
 * either refetch or read these values. A single-thread scheduler runs updateNodeStatus every ten
 * minutes, and requestToRestartIndexer queues extra runs on that same thread. Flooded-node
 * notifications are limited to one per six hours.
 */
package com.zoho.za.dae.elastic;

import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.common.unit.TimeValue;

public class ESDiskWatermarkMonitor {
    /**
     * One thread means scheduled and requested runs of updateNodeStatus execute one after another
     * and never overlap.
     */
    private static final ScheduledExecutorService ES_DISK_MONITOR_SERVICE = Executors
            .newSingleThreadScheduledExecutor();
    private static final Logger LOGGER = Logger.getLogger(ESDiskWatermarkMonitor.class.getName());
    private static final TimeValue NOTIFY_INTERVAL = new TimeValue(6L, TimeUnit.HOURS);
    /**
     * fetchNodesInfo swaps in a new list instead of changing this one, so a reader always gets a
     * list built by a single fetch.
     */
    private static final AtomicReference<List<String>> FLOODED_NODES = new AtomicReference<>(new ArrayList<>());
    private static final AtomicInteger TOTAL_NODES = new AtomicInteger();
    private static final AtomicBoolean ALL_NODES_NEARLY_FULL = new AtomicBoolean(false);
    /**
     * Only notifyNodeStatus reads or writes this field, and it runs only on the monitor thread.
     */
    private static long lastNotifiedNS = 0;
    /**
     * Free-space limit in GB for the "nearly full" flag. It is separate from the flood-stage
     * watermark.
     */
    public static final int PRE_DISK_THRESHOLD = 20;

    public static void startDiskMonitor() {
        // Fixed delay: the first run is two minutes after start, and each later run starts ten
        // minutes after the previous one finishes.
        ES_DISK_MONITOR_SERVICE.scheduleWithFixedDelay(ESDiskWatermarkMonitor::updateNodeStatus, 2, 10,
                                                       TimeUnit.MINUTES);
        LOGGER.info("Disk Monitor Service Started");
        // Both calls run on the caller's thread, so the configured watermark is applied before the
        // first fetch compares nodes against it.
        updateESThreshold();
		fetchNodesInfo();
    }

    public static boolean requestToRestartIndexer() {
        // This refetches stats. If every node is full, nothing is queued and the caller gets
        // false.
        if (areAllNodesFull()) {
            LOGGER.info("All Nodes disk space is beyond threshold, can't start indexing");
            return false;
        }
        // Returns true as soon as the run is queued, before the check itself has happened.
        ES_DISK_MONITOR_SERVICE.submit(ESDiskWatermarkMonitor::updateNodeStatus);
        LOGGER.info("Request sent to start Indexing");
        return true;
    }

    private static void updateNodeStatus() {
        // Everything is caught because an exception escaping a scheduleWithFixedDelay task would
        // cancel all later runs.
        try {
            // This refreshes the shared stats that notifyNodeStatus and the log line below then
            // read.
            if (areAllNodesFull()) {
                LogIndexer.stopIndexingIfRequired();
            } else {
                LogIndexer.startIndexingIfRequired();
            }
            notifyNodeStatus();
            LOGGER.info("Flooded Nodes :: " + FLOODED_NODES.get());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in ES Disk Threshold Monitor", e);
        }
    }

	  /**
     *  Method to check if all nodes are full.
     * @return true if all nodes are full, false otherwise
     */
    public static synchronized boolean areAllNodesFull() {
		fetchNodesInfo();
		// Example: 3 nodes with 3 flooded gives true. If the response has no nodes, 0 equals 0 and
		// this also gives true.
		return TOTAL_NODES.get() == FLOODED_NODES.get().size();
    }

	  /**
     *  Method to check if any node is full.
     * @return true if at least one node is full, false otherwise
     */

    public static boolean isAnyNodeFull() {
		fetchNodesInfo();
		// Unlike areAllNodesFull, this method is not synchronized.
		return FLOODED_NODES.get().size() > 0;
    }



	/**
	 *  Method to check if only one node is left below the flood threshold and no node has more than
	 *  PRE_DISK_THRESHOLD GB free
	 * @return true if last node is nearly full, false otherwise
	 */

	public static boolean isLastNodeNearlyFull() {
		// No refetch here, so the result reflects the last fetch. Example: 4 nodes, 3 flooded and
		// none above 20 GB free gives true.
		return  (TOTAL_NODES.get() - FLOODED_NODES.get().size()) == 1 && ALL_NODES_NEARLY_FULL.get();
	}


	private static void fetchNodesInfo() {
		List<String> fullNodes = new ArrayList<>();
		// clear() followed by setFs(true) limits the request to file-system stats. get() blocks
		// until the cluster answers.
		NodesStatsResponse nodesStatsResponse = Node.getClient().admin().cluster().prepareNodesStats().
				clear().setFs(true).get();
		boolean isAnyNodeFree = false;
		for(NodeStats node : nodesStatsResponse.getNodes()) {
			double freeSize = node.getFs().getTotal().getFree().getGbFrac();
			String nodeName = node.getNode().getName();
			double floodThreshold = getEsDiskWatermark();
			// The comparison is inclusive. With a watermark of 10, a node with exactly 10.0 GB
			// free counts as flooded.
			if(freeSize <= floodThreshold) {
				fullNodes.add(nodeName);
			}
			// The comparison is strict, so a node with exactly 20.0 GB free still counts as nearly
			// full.
			if(freeSize > PRE_DISK_THRESHOLD){
				isAnyNodeFree = true;
			}
		}
	  	// Count, list and flag all come from one response, but the three sets are separate, so a
	  	// concurrent reader can see them mid-update.
	  	TOTAL_NODES.set(nodesStatsResponse.getNodes().size());
		FLOODED_NODES.set(fullNodes);
		ALL_NODES_NEARLY_FULL.set(!isAnyNodeFree);
	}


            /**
     * Method to notify user regarding node status
     */
    private static void notifyNodeStatus() {
        // Elapsed nanoseconds since the last sent notification are compared against six hours.
        if (System.nanoTime() - lastNotifiedNS > NOTIFY_INTERVAL.nanos()) {
            List<String> floodedNodesList = getProductFloodedNodes();
            if (!floodedNodesList.isEmpty()) {
                // The timestamp moves only when something is sent. With no flooded product nodes,
                // the check repeats on every run.
                lastNotifiedNS = System.nanoTime();
                LOGGER.log(Level.INFO, "Notifying user as nodes " + floodedNodesList + "  are full");
                ElasticUtils.sendESDiskThresholdNotification("es.disk_threshold_limit_crossed.subject",
                                                             "es.disk_threshold_limit_crossed.body",
                                                             floodedNodesList.toString());
            }
        }
    }

    public static List<String> getProductFloodedNodes() {
        List<String> floodedNodesList = FLOODED_NODES.get();
        if (DAEUtils.isParentProduct) {
            return floodedNodesList;
        }
        // A subscriber product keeps only node names containing its lowercased tag plus "_master".
        // Example: tag "ABC" matches nodes containing "abc_master".
        String productTagName = CommonUtil.getProductTagName().toLowerCase().concat("_master");
        return floodedNodesList.stream().filter(node -> node.contains(productTagName)).collect(Collectors.toList());
    }

    public static double getEsDiskWatermark() {
        // Expects a number with an optional "gb" suffix, for example "10gb" gives 10.0. Any other
        // form throws NumberFormatException.
        return Double.valueOf(
                ESClusterUtil.getSettingValue("cluster.routing.allocation.disk.watermark.floodstage").replace("gb", ""));
    }

    /**
     * Applies the configured ES Disk threshold to the cluster flood stage watermark when it differs,
     * then syncs with subscribers.
     */
    private static void updateESThreshold() {
        // Only a subscriber product applies the threshold. For the parent product this method does
        // nothing.
        if (!DAEUtils.isParentProduct) {
            // Checking is dae subscriber product.
            String value = ElasticUtils.getDynamicIndexSettings("ESClusterLevelSettings", "es_disk_threshold");
            LOGGER.info("ES Disk Threshold value " + value);
            // The setting is updated only when a stored value exists and its text differs from the
            // current cluster setting.
            if (value != null && !value.equals(
                    ESClusterUtil.getSettingValue("cluster.routing.allocation.disk.watermark.floodstage"))) {
                UpdateDynamicSettings.updateSettings("cluster.routing.allocation.disk.watermark.floodstage", value,
                                                     true);
            }
            // Subscribers are synced even when the setting did not change.
            DBSynchronizer.syncWithSubscribers();
        }
    }

    public static void stopDiskMonitor() {
        // shutdownNow interrupts a running check and discards queued ones.
        ES_DISK_MONITOR_SERVICE.shutdownNow();
        LOGGER.info("Disk Monitor Service Stopped");
    }
}
