/*
 * Keeps process-wide license and disk-space flags and tells the anomaly analyser whether Redis is
 * up, refreshing all three together. updateStatus refreshes at most once per ten minutes, while
 * forceUpdateStatus refreshes at once; both stamp lastCheckTime and then run updateAllStatus. That
 * method checks the license, then disk space, then product status, then Redis, in that order.
 * isLicensed and diskSpaceAvailable return the flags from the last refresh, and both are false
 * until the first refresh runs.
 */
package com.zoho.za.ueba.server.analytics;

import com.manageengine.ads.fw.license.LicenseManager;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ueba.common.api.NotificationMessage;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.licensing.EditionType;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.ProductsManager;

import org.json.JSONObject;

public class Status {

    private static volatile Status instance;

    private Status() {
    }

    /**
     * Static flags written only by updateAllStatus while holding the instance monitor; the two
     * getters read them without taking that lock.
     */
    private static boolean licensed = false;
    private static boolean diskSpace = false;
    /**
     * Epoch milliseconds of the last refresh; starting at zero makes the first updateStatus call
     * always refresh.
     */
    private static long lastCheckTime = 0;

    public static Status getInstance() {
        if (instance == null) {
            instance = new Status();
        }
        return instance;
    }

    public synchronized void updateStatus() {
        // The window is 600000 ms: with a last check at T, a call at T+5 min does nothing and a
        // call at T+11 min refreshes. The stamp is set before the checks run, so the window counts
        // from when a check starts.
        if ((System.currentTimeMillis() - lastCheckTime) > (10 * 60 * 1000)) {
            lastCheckTime = System.currentTimeMillis();
            updateAllStatus();
        }

    }

    /**
     * Ignores the window and restarts it from now, so a later updateStatus within ten minutes is
     * skipped.
     */
    public synchronized void forceUpdateStatus() {
        lastCheckTime = System.currentTimeMillis();
        updateAllStatus();

    }

    private synchronized void updateAllStatus() {
        licenseCheck();
        disSpaceCheck();
        ProductsManager.updateProductsStatus();
        setRedisStatus();
    }

    private void licenseCheck() {
        JSONObject licenseDetails = LicenseManager.getLicenseDetails();
        ProductSubscriptionInfo.getInstance().subscriptionType = LicenseUtil.getSubscriptionType(licenseDetails);
        int daysToExpire = LicenseUtil.getDaysToExpire(licenseDetails);
        // Licensed unless the edition is Free, or the edition is Standard and days-to-expire is
        // -1; a Standard license with 30 days left counts as licensed.
        licensed = ((ProductSubscriptionInfo.getInstance().subscriptionType != EditionType.Free.ordinal()) && !(ProductSubscriptionInfo.getInstance().subscriptionType == EditionType.Standard.ordinal() && daysToExpire == -1));
        if (!licensed) {
            LogWriter.GENERAL.info("Free license or license expired.");
        }

    }

    private void disSpaceCheck() {
        // A true result from ESUtil.spaceCheck() is negated into "no space", and each refresh in
        // that state adds the danger notification again.
        diskSpace = !ESUtil.spaceCheck();
        if (!diskSpace) {
            NotificationMessage.addNotificationMsg("lowDiskError", "ads.notification_center.disk_cleanup_manual_message", "danger");
            LogWriter.GENERAL.info("Status.disSpaceCheck() - spaceCheck Not available.");
        }
    }

    private void setRedisStatus() {
        boolean redisEnabled = false;
        // On the 32-bit architecture Redis is not probed at all, so the analyser is told Redis is
        // down.
        if (!RedisUtil.bit32ProdArchitecture) {
            try {//Checking Redis
                // When Redis is still starting, the code waits for it and counts it as up; a
                // failed wait goes to the catch block instead.
                if (RedisUtil.isRedisBeingStarted()) {
                    RedisUtil.waitForRedisToGetStarted(false);//waiting for 10 min
                    redisEnabled = true;
                } else if (RedisUtil.checkServerStatus()) {
                    redisEnabled = true;
                } else {
                    throw new Exception("Redis is not running");
                }
            } catch (Exception e) {
                LogWriter.GENERAL.info("Inside setRedisStatus() catch: " + e.getMessage());
                // Only these two exact messages trigger a restart: the wait timeout and the "not
                // running" exception thrown above. Any other failure is only logged.
                if (e.getMessage().equalsIgnoreCase("Waited for more than 10 minutes for Redis to start...")) {
                    LogWriter.GENERAL.info("Inside AnalyticsTask.execute(): Restarting redis after waiting for 10 min to get connection!");
                    RedisUtil.checkAndRestartRedis();
                } else if (e.getMessage().equalsIgnoreCase("Redis is not running")) {
                    LogWriter.GENERAL.info("Inside AnalyticsTask.execute(): Restarting redis since it's not running");
                    RedisUtil.checkAndRestartRedis();
                }
            }
            // Probes once more after a possible restart, so a Redis that came back up is reported
            // as up.
            if (!redisEnabled) {
                if (RedisUtil.checkServerStatus()) {
                    redisEnabled = true;
                }
            }

        }
        // Pushed on every refresh, false included, so a Redis that has gone down is also reported.
        AnomalyAnalyser.setRedisUp(redisEnabled);
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean diskSpaceAvailable() {
        return diskSpace;
    }

}
