/*
 * Finds Elasticsearch nodes whose committed JVM heap looks too small for the data they store, and
 * turns them into localized alert text. calculateHeaps asks the cluster for JVM, filesystem, OS
 * and store statistics. It keeps an entry in the static ES_NODES map only for nodes that need more
 * heap, and sets notificationAvailable from the map's size. buildAndGetNotificationMessage reads
 * that shared state, so it only has content after calculateHeaps has run. Nothing here
 * synchronizes the map.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.zoho.za.dae.elastic.Node;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.indices.stats.CommonStatsFlags;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.unit.ByteSizeValue;

public class ESLowHeapAllocatedNotification {

    /**
     * Required heap is stored data in GB divided by this value, so 180 GB of data needs 3 GB of
     * heap.
     */
    private static final long DISK_TO_HEAP_RATIO = 60;

    /**
     * Keyed by "name;hostName". Only nodes that currently fail the check are kept. Entries for
     * nodes missing from a later stats response stay in the map.
     */
    private static final Map<String, ESNode> ES_NODES = new HashMap<>();
    private static boolean notificationAvailable = false;

    private static final Logger LOGGER = Logger.getLogger(ESLowHeapAllocatedNotification.class.getName());

    public static void calculateHeaps() {
        try {
            NodesStatsResponse stats = Node.getClient().admin().cluster()
                    .nodesStats(Requests.nodesStatsRequest()
                            .clear().jvm(true).fs(true)
                            .os(true)
                            .indices(new CommonStatsFlags(CommonStatsFlags.Flag.Store))).actionGet();
            for (NodeStats node : stats.getNodes()) {
                ByteSizeValue heapAllocated = node.getJvm().getMem().getHeapCommitted();
                ByteSizeValue diskUsed = node.getIndices().getStore().getSize();
                double osMemGB = node.getOs().getMem().getTotal().getGbFrac();
                String key = node.getNode().getName() + ";" + node.getNode().getHostName();
                // compute drops the entry when the lambda returns null, so a node that now passes
                // the check is removed.
                ES_NODES.compute(key, (k, v) -> {
                    double heapAllocatedGb = heapAllocated.getGbFrac();
                    double diskUsedGb = diskUsed.getGbFrac();
                    double heapRequired = diskUsedGb / DISK_TO_HEAP_RATIO;
                    // A node is recorded only if both conditions hold. Example: 2 GB committed
                    // heap, 8 GB OS memory and 180 GB of data give 2+1=3 > 8/3≈2.67 and 3 > 2, so
                    // the node is recorded.
                    return ((heapAllocatedGb + 1) > (osMemGB / 3) && heapRequired > heapAllocatedGb)
                            ? new ESNode(heapRequired, heapAllocatedGb, diskUsedGb)
                            : null;
                });
            }
            notificationAvailable = ES_NODES.size() > 0;
        } catch (Exception e) {
            // On any failure, the map and the flag keep their values from the previous run.
            LOGGER.log(Level.SEVERE, "Exception while calculation required ES heap");
        }
    }

    public static String buildAndGetNotificationMessage() throws Exception{
        if(!isNotificationAvailable()) {
            return null;
        }
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        List<String> messages = new ArrayList<>();
        for(Map.Entry<String, ESNode> node : ES_NODES.entrySet()) {
            // Splits the key built in calculateHeaps back into node name and host name.
            String[] key = node.getKey().split(";");
            String nodeName = key[0];
            String hostName = key[1];
            ESNode nodeVal = node.getValue();
            double heapAllocated = nodeVal.heapAllocated;
            double heapRequired = nodeVal.heapRequired;
            double diskUsed = nodeVal.diskUsed;
            // The node name's prefix picks a fixed label. Any other node is described through the
            // "es.additional" pattern with its host name filled in.
            if(nodeName.startsWith("ela_master")) {
                nodeName = rb.getString("es.eventlog");
            }  else if(nodeName.startsWith("int")) {
                nodeName = rb.getString("es.log360");
            } else {
                nodeName = MessageFormat.format(rb.getString("es.additional"), hostName);
            }
            String message;
            // Up to 32 GB, the message suggests a heap size rounded up after adding 0.5. For
            // example, 3 GB needed gives ceil(3.5)=4, and 2.2 GB gives ceil(2.7)=3. Above 32 GB, a
            // message without a size is used.
            if(heapRequired <= 32) {
                message =  MessageFormat.format(rb.getString("es.low_heap_allocated_alert.info_1"), nodeName, (int) Math.ceil(heapRequired + 0.5));
            } else {
                message = MessageFormat.format(rb.getString("es.low_heap_allocated_alert.info_2"), nodeName);
            }
            LOGGER.info(message);
            LOGGER.log(Level.INFO, "{0}, {1} GB heap is too low for {2} GB of data", new Object[]{message, heapAllocated, diskUsed});
            messages.add(message);
        }
        // Per-node messages are returned as one string separated by ", ".
        return String.join(", ", messages);
    }

    public static boolean isNotificationAvailable() {
        return notificationAvailable;
    }

    private static class ESNode {
        double heapRequired;
        double diskUsed;
        double heapAllocated;
        public ESNode(double heapRequired, double heapAllocated, double diskUsed) {
            this.heapRequired = heapRequired;
            this.diskUsed = diskUsed;
            this.heapAllocated = heapAllocated;
        }
    }
}
