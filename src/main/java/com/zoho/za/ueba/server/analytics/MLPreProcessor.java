/*
 * Coordinates starting, pausing and stopping of the anomaly-detection pipeline around ML model
 * updates. preCheck blocks until Markov model handling is flagged done, data migration ends and
 * Elasticsearch and ActiveMQ are up, while statusCheck gates on license, disk space and product
 * state. init, pauseAndUpdateML and stopAndUpdateML each take the shared lock through lockCheck
 * and release it in finally, so across threads these runs are serialized. initialize starts the
 * subsystems once per initialized flag, updateML drains them, and the update methods clear the
 * flag so a later initialize restarts them.
 */
package com.zoho.za.ueba.server.analytics;

import com.manageengine.ads.fw.anomalydetection.SmartThreshold.SmartThresholdUtil;
import com.zoho.za.ueba.client.api.dashboard.DashboardCache;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.ProductsManager;
import com.zoho.za.ueba.server.alert.alertaction.ActionProfileManager;
import com.zoho.za.ueba.server.alert.processmanager.AlertProcessorHandler;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.anomalydumper.Dumper;
import com.zoho.za.ueba.server.anomalydumper.EsIndices;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;
import com.zoho.za.ueba.server.risk.riskhandler.AnomalyHandler;
import com.zoho.za.ueba.server.users.EventUserMapping;
import com.zoho.za.ueba.server.users.UIMProcessor;
import com.zoho.za.ueba.startup.patch.PatchManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class MLPreProcessor {

    private static volatile MLPreProcessor instance = null;

    private MLPreProcessor() {
    }

    /**
     * Lazily creates the shared instance on the first call and returns it thereafter.
     */
    public static MLPreProcessor getInstance() {
        if (instance == null) {
            instance = new MLPreProcessor();
        }
        return instance;
    }

    /**
     * Set only through setMarkovModelHandlingCompleted; preCheck polls it every 10 seconds and
     * keeps waiting until some caller sets it.
     */
    private final AtomicBoolean isMarkovModelHandlingCompleted = new AtomicBoolean(false);

    /**
     * Records when initialize last got past its already-initialized check.
     */
    private static final AtomicLong TIME = new AtomicLong();

    /**
     * Static, so it spans instances; initialize returns early while it is true, and updateML does
     * nothing while it is false.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    private final ReentrantLock mlPreProcessorLock = new ReentrantLock();

    /**
     * Raised for the span of pauseAndUpdateML, while stopAnomalyDetection is set by
     * stopAndUpdateML and never cleared in this class.
     */
    public static volatile AtomicBoolean pauseAnomalyDetection = new AtomicBoolean(false);

    public static volatile AtomicBoolean stopAnomalyDetection = new AtomicBoolean(false);

    /**
     * Starts at construction time, so the first model sync can happen no sooner than an hour after
     * the instance is created.
     */
    private long mlModelsSyncTime = System.currentTimeMillis();

    /**
     * Waits in order: Markov flag every 10 s, data migration every 5 s, then Elasticsearch and
     * ActiveMQ; returns true only once all have passed, and an interrupt during a sleep
     * propagates.
     */
    public boolean preCheck() throws Exception {

        while (!isMarkovModelHandlingCompleted.get()) {
            Thread.sleep(10000);
            LogWriter.ML.info("Waiting for corrupt models removal and/or convert markov case insensitive entries...");
        }
        while (PatchManager.getInstance().dataMigrationInProgress) {
            Thread.sleep(5000);
            LogWriter.ML.info("Waiting for data migration to get completed...");
        }
        LogWriter.ML.info("waiting for elastic search to start");
        ESUtil.waitForElasticsearchToGetStarted();
        ActiveMQUtil.waitForActiveMQToGetStarted();

        return true;
    }

    /**
     * Checks run in order license, disk, products; the first failure logs its reason and returns
     * false.
     */
    public boolean statusCheck(List<Integer> productIds) throws Exception {

        if (!Status.getInstance().isLicensed()) {
            LogWriter.ML.info("Free license or license expired");
            return false;
        }
        if (!Status.getInstance().diskSpaceAvailable()) {
            LogWriter.ML.info("Disk space not Available");
            return false;
        }
        if (!productsStatusCheck(productIds)) {
            LogWriter.ML.info("None of Product Integrated/Running");
            return false;
        }
        return true;
    }

    /**
     * Any exception from locking or initialize is logged and reported as false, and finally still
     * releases the lock.
     */
    public boolean init() {

        boolean status = false;
        try {
            lockCheck();
            initialize();
            status = true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            lockRelease();
        }
        return status;
    }

    /**
     * The flag is set only after every step returns, so an exception leaves it false and the next
     * call repeats all steps from the start.
     */
    public synchronized void initialize() throws Exception {

        LogWriter.ML.info("MLPreProcessor initialize");
        if (initialized.get()) {
            LogWriter.ML.info("MLPreProcessor initialize completed already");
            return;
        }
        TIME.set(System.currentTimeMillis());
        AnalyticsUtil.loadProductDetails();
        Dumper.initiateQueueMonitoring();
        AnomalyHandler.getInstance().initiateAnomalyHandling();
        UIMProcessor.getInstance().loadUIMConfigurationDetails();
        UIMProcessor.getInstance().initiateUIMProcessor();
        AlertProfileManager.getInstance().populateAlertProfileInstance();
        SmartThresholdUtil.reloadSmartThresholdBaseModels();
        ActionProfileManager.getInstance().setActionProfileMap();
        AlertProcessorHandler.initiateAlertProcess();

        initialized.set(true);
        LogWriter.ML.info("MLPreProcessor initialize completed");
    }

    public boolean pauseAndUpdateML() {

        boolean status = false;
        try {
            lockCheck();
            pauseAnomalyDetection.set(true);
            updateML();
            // Models are synced at most once an hour
            if (System.currentTimeMillis() - mlModelsSyncTime >= 3600000) {
                // For example, 3,599,999 ms after the last sync nothing happens; at 3,600,000 ms
                // the models are synced and the clock restarts.
                MLUtil.syncModels(AnalyticsInfo.getAndSetModelsToSyncMap());
                mlModelsSyncTime = System.currentTimeMillis();
                LogWriter.ML_RT.info("MLPreProcessor syncModels completed");
            }
            // Clearing the flag lets initialize restart the subsystems updateML stopped; without
            // real-time detection running they stay stopped until a later init.
            initialized.set(false);
            if (RealTimeADManager.isRealTimeADRunning)
                initialize();
            pauseAnomalyDetection.set(false);
            status = true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            lockRelease();
        }
        return status;
    }

    public boolean stopAndUpdateML() {

        boolean status = false;
        try {
            lockCheck();
            stopAnomalyDetection.set(true);
            // The dumper is stopped before the drain, and the flag is cleared without
            // reinitializing, leaving the pipeline down.
            Dumper.stopDumper();
            updateML();
            initialized.set(false);
            status = true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            lockRelease();
        }
        return status;
    }

    /**
     * When not initialized this is a no-op, so two update calls without an initialize between them
     * drain the subsystems only once.
     */
    public void updateML() throws InterruptedException {

        LogWriter.ML.info("MLPreProcessor pauseAndUpdateML");
        if (!initialized.get()) {
            LogWriter.ML.info("MLPreProcessor Not yet Initialized");
            return;
        }
        AnomalyHandler.getInstance().stopRiskProcessorAndWait();
        DashboardCache.rePopulateDashboard();
        // Card alerts are processed before alert processing is stopped, as the steps run in this
        // order.
        AlertProcessorHandler.doCardAlertProcess();
        AlertProcessorHandler.stopAlertProcess();
        UIMProcessor.getInstance().UIMProcessFinished();
        UIMProcessor.getInstance().clearIdentifiersMap();
        EsIndices.updateDocumentIdsDO();
        AnalyticsUtil.dumpQueryMappingDetails();
        LogWriter.ML.info("MLPreProcessor pauseAndUpdateML completed");
    }

    /**
     * Returns true at the first integrated parent that has an integrated, running child matched by
     * parent name, or that itself collects logs and is running; e.g. a parent whose only child is
     * stopped still passes if it collects logs and runs.
     */
    private boolean productsStatusCheck(List<Integer> productIds) {

        for (Product product : ProductsManager.getParentList()) {
            if (product.isIntegrated()) {
                for (Product childProduct : ProductsManager.getChildList()) {
                    if (childProduct.getParentName().equals(product.getProductName())) {
                        if (childProduct.isIntegrated()) {
                            if (childProduct.isRunning()) {
                                return true;
                            } else {
                                LogWriter.ML.info(childProduct.getProductName() + " product not Running");
                            }
                        } else {
                            LogWriter.ML.info(childProduct.getProductName() + " product not Integrated");
                        }
                    }
                }
                if (product.isLogCollection()) {
                    if (product.isRunning()) {
                        return true;
                    } else {
                        LogWriter.ML.info(product.getProductName() + " product not Running");
                    }
                }
            } else {
                LogWriter.ML.info(product.getProductName() + " product not Integrated");
            }
        }

        return false;
    }

    /**
     * Looks the product up by id and returns true only when it is both integrated and running.
     */
    public boolean productStatusCheck(Integer productId) throws Exception {

        Product product = ProductsManager.getProduct(productId);
        if (product.isIntegrated()) {
            if (product.isRunning()) {
                return true;
            } else {
                LogWriter.ML.info(product.getProductName() + " product not Running");
            }
        } else {
            LogWriter.ML.info(product.getProductName() + " product not Integrated");
        }
        return false;
    }

    /**
     * The class monitor wraps lock(), so a thread blocked waiting for the lock also holds the
     * monitor and other callers queue on the monitor; each call must be paired with lockRelease on
     * the same thread.
     */
    public boolean lockCheck() {
        LogWriter.ML.severe("Inside MLPreProcessor mlPreProcessorLock in");
        synchronized (MLPreProcessor.class) {
            LogWriter.ML.severe("Inside MLPreProcessor mlPreProcessorLock before Lock");
            mlPreProcessorLock.lock();
            LogWriter.ML.severe("Inside MLPreProcessor mlPreProcessorLock after Lock");
        }
        LogWriter.ML.severe("Outside MLPreProcessor mlPreProcessorLock out");
        return true;
    }

    public void lockRelease() {
        LogWriter.ML.severe("MLPreProcessor mlPreProcessorLock going to release");
        // ReentrantLock.unlock throws IllegalMonitorStateException if the calling thread does not
        // hold the lock.
        mlPreProcessorLock.unlock();
        LogWriter.ML.severe("MLPreProcessor mlPreProcessorLock released");
    }

    public void reRegisterColManager() {

        try {
            // If reRegister throws, the event-user mapping is not reloaded; the exception is only
            // logged.
            CollectionManager.getInstance().reRegister();
            EventUserMapping.loadEventUserMappingDO();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Releases the first wait loop in preCheck.
     */
    public void setMarkovModelHandlingCompleted() {
        isMarkovModelHandlingCompleted.set(true);
    }
}
