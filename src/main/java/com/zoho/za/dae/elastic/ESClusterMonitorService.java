/*
 * Runs one scheduled thread that, every 15 minutes after an initial 15-minute delay, reconnects to
 * Elasticsearch when the client is missing or disconnected, triggers heap calculation, and for
 * integrated products records which nodes are inactive. A JVM shutdown hook registered when the
 * class loads stops the scheduler.
 */
package com.zoho.za.dae.elastic;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.notifications.ESLowHeapAllocatedNotification;
import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.client.Client;

/**
 * To track the Elastic node connection and reconnect if needed
 */
public class ESClusterMonitorService {
    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(ESClusterMonitorService.class.getName());

    /**
     * Client supplier
     */
    private static final Supplier<Client> CLIENT = Node::getClient;

    /**
     * Service used for to track the Elastic cluster
     */
    private static final ScheduledExecutorService MONITOR_SERVICE = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder().setNameFormat("es-monitor-service-%d").build());

    static {
        // Registered when the class loads, so the scheduler is stopped at JVM exit even if
        // shutdown is never called.
        Runtime.getRuntime().addShutdownHook(new Thread(ESClusterMonitorService::shutdown));
    }

    /**
     * To start the monitor service
     */
    public static void start() {
        LOGGER.info("Starting connection monitor");
        // With a fixed delay, each run starts 15 minutes after the previous one ends; calling
        // start twice schedules two jobs, and any exception that escapes executeTasks cancels all
        // later runs.
        MONITOR_SERVICE.scheduleWithFixedDelay(ESClusterMonitorService::executeTasks, 15, 15, TimeUnit.MINUTES);
    }

    /**
     * To stop the monitor service
     */
    public static void shutdown() {
        LOGGER.log(Level.INFO, "Shutting down es-health-monitor");
        // shutdownNow also interrupts a run that is in progress.
        MONITOR_SERVICE.shutdownNow();
    }

    /**
     * Executes tasks
     * 1. Check connection to ES
     * 2. Heap memory monitoring trigger
     * 3. Node status check on cluster health
     */
    private static void executeTasks() {
        reconnectIfRequired();
        ESLowHeapAllocatedNotification.calculateHeaps();
        // The flag is reset on every cycle and only checkNodeIsDown sets it back to true, so for
        // products that are not integrated it stays false after each run.
        ESNodeDetails.setNodeDown(false);

        //For integrated products, the node status is checked here
        if (CommonUtil.isProductIntegrated(CommonUtil.getParentProductId())) {
            checkNodeIsDown();
        }

    }

    /**
     * Checks the nodes status to find whether any node is down
     * and records the inactive nodes
     */
    private static void checkNodeIsDown() {
        try {
            HashMap<String, String> esNodesDetails = ESNodeDetails.getNodesStatus();
            ArrayList<String> inactiveNodes = new ArrayList<>();
            Objects.requireNonNull(esNodesDetails).forEach((nodeName, status) -> {
                // Nodes are compared with a resource-key status string, ignoring case.
                if (status.equalsIgnoreCase("ads.admin.serchenginemgmt.display.inactive")) {
                    ESNodeDetails.setNodeDown(true);
                    inactiveNodes.add(nodeName);
                }
            });
            LOGGER.log(Level.INFO, "{0} node(s) are down out of {1} node(s)", new Object[]{inactiveNodes.size(), esNodesDetails.size()});
            // When every node is inactive, a single "Elasticsearch" entry replaces the names: 3 of
            // 3 down records ["Elasticsearch"], while 1 of 3 records that one node's name; an
            // empty map also matches, because 0 equals 0.
            if (inactiveNodes.size() == esNodesDetails.size()) {
                inactiveNodes.clear();
                inactiveNodes.add("Elasticsearch");
            }
            ESNodeDetails.setInactiveNodes(inactiveNodes);
        } catch (NullPointerException e) {
            LOGGER.log(Level.SEVERE, "Exception while executing NodeDownNotifier Hence Skipping, Check DBSYNC working fine for ESNODESDETAILS table", e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while executing NodeDownNotifier Hence Skipping, ", e);
        }
    }

    /**
     * Will re-connect to the ES nodes if already not connected
     */
    private static void reconnectIfRequired() {
        try {
            // A null client and a disconnected client both lead to the same handleConnection call
            // with a newly made ConnectException.
            if (CLIENT.get() != null) {
                if (!Elasticsearch.isClientConnected()) {
                    LOGGER.info("client is not connected, will trying connecting...");
                    NodeConnectionHandler.handleConnection(null,new ConnectException("ES is not responding"));
                }
            } else {
                LOGGER.info("client is not connected, will trying connecting...");
                NodeConnectionHandler.handleConnection(null,new ConnectException("ES is not responding"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to reconnect es: " + e.getMessage(), e);
        }
    }
}
