/*
 * Runs the agent's periodic heartbeat: each run fetches app data from the server, applies any sync
 * or heartbeat payload through WAFDeltaDataSync, and writes the heartbeat's retry count and
 * control-message status back to the local cache store. A run is skipped while the proxy reports a
 * push in progress, unless it was built for an instant sync. All work happens under the proxy's
 * heartbeat lock. When a server call fails, the retry count grows and the proxy is asked to
 * reschedule with a longer delay.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.util.constant.AppConstant;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;
import com.zoho.waf.util.format.JSONDataFormat;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HeartBeatScheduler extends WAFAgentPeriodicScheduleTask {

    private static final Logger LOGGER = Logger.getLogger(HeartBeatScheduler.class.getName());

    private WAFAgentProxy agentProxy;
    private WAFLocalCacheStore localCacheStore;
    /**
     * Marks a one-off run that ignores the push check; process clears it on the first run, so
     * later runs of this instance follow the normal rule.
     */
    private boolean instantSync = false;

    HeartBeatScheduler(WAFAgentProxy agentProxy, WAFLocalCacheStore localCacheStore, long delayTime, boolean instantSync) {
        // The fixed 300000 ms (five minutes) is the same unit the failure path multiplies by when
        // it computes a backoff delay.
        super("waf_agent_heart_beat", 300000L, delayTime);
        this.agentProxy = agentProxy;
        this.localCacheStore = localCacheStore;
        this.instantSync = instantSync;
    }

    @Override
    protected void process() {
        if (!instantSync) {
            if (this.agentProxy.getIsPushActive()) {
                LOGGER.log(Level.SEVERE, "PUSHIN PROGRESS so skipped");
                return;
            }
        } else {
            LOGGER.log(Level.SEVERE, "IMMEDIATE sync is being triggered");
            instantSync = false;
        }
        
        // Holding the proxy's shared lock keeps this sync from overlapping any other code that
        // takes the same lock.
        synchronized (this.agentProxy.getHeartBeatLockObj()) {
            LOGGER.log(Level.FINE, "DATA SYNC started");
            long startTime = System.currentTimeMillis();
            try {
                WAFAppDataFetcher configurationFetcher = new WAFAppDataFetcher(this.agentProxy);
                JSONObject data = configurationFetcher.fetchData();

                // A leftover control-message status is cleared, and the cleared heartbeat is
                // saved, before the new data is applied.
                if (this.agentProxy.getHeartBeat().getControlMessageStatus() != null) {
                    this.removeSendCommandStatus();
                }
                if (data.has("sync_data") || data.has("heart_beat_data")) {
                    DataFormat fetchedData = new JSONDataFormat(data);
                    WAFDeltaDataSync deltaSync = new WAFDeltaDataSync(this.agentProxy, this.localCacheStore);
                    deltaSync.updateData(fetchedData);
                }

                // A successful fetch resets the backoff, but the store write happens only when the
                // retry count is not already 0.
                if (this.agentProxy.getHeartBeat().getRetry() != 0) {
                    this.updateHeartBeatRetry(0);
                }

                // If a control-message status is present after the sync, the proxy is asked to
                // reschedule with delay 0 and true, matching the delay and instant-flag pair this
                // class's constructor takes.
                if (this.agentProxy.getHeartBeat().getControlMessageStatus() != null) {
                    this.agentProxy.reIniHeartBeatScheduler(0,true);
                }
            } catch (WAFAgentServerCallException e) {
                LOGGER.log(Level.SEVERE, "DATA SYNC FAILED with exception. Errocode:{0}. Exception: {1}. Timetaken :{2}ms", new Object[]{e.getErrorCode(), e, System.currentTimeMillis() - startTime});
                try {
                    this.increaseHeartBeatRetry();
                    // The backoff key is the updated retry plus one, and the entry is scaled by
                    // 300000 ms. For example, retry 1 reads entry 2, and an entry of 3 gives
                    // 900000 ms.
                    long delayTime = (AppConstant.HEART_BEAT_TIME_INTERVAL.get(this.agentProxy.getHeartBeat().getRetry() + 1)) * 300000L;
                    this.agentProxy.reIniHeartBeatScheduler(delayTime,false);
                } catch (WAFAgentException exp) {
                    LOGGER.log(Level.SEVERE, "Increase heartBeat retry failed with WAFAgentException: {0}, Timetaken :{1}ms", new Object[]{exp, System.currentTimeMillis() - startTime});
                }
            } catch (WAFAgentException exp) {
                LOGGER.log(Level.SEVERE, "Updating heartBeat data failed with WAFAgentException: {0}, Timetaken :{1}ms", new Object[]{exp, System.currentTimeMillis() - startTime});
            }
            LOGGER.log(Level.FINE, "DATA SYNC ended");
        }
    }

    /**
     * This helper and the two below follow one pattern: change the in-memory heartbeat, serialize
     * it as JSON and store it, so the cached copy matches memory.
     */
    private void updateHeartBeatRetry(int count) throws WAFAgentException {
        this.agentProxy.getHeartBeat().setRetry(count);
        DataFormat heartBeatData = this.agentProxy.getHeartBeat().getData(FormatFactory.JSON);
        this.localCacheStore.storeHeartBeat(heartBeatData);
        LOGGER.log(Level.SEVERE, "Retry has been updated to {0}", this.agentProxy.getHeartBeat().getRetry());
    }

    private void increaseHeartBeatRetry() throws WAFAgentException {
        this.agentProxy.getHeartBeat().increaseRetry();
        DataFormat heartBeatData = this.agentProxy.getHeartBeat().getData(FormatFactory.JSON);
        this.localCacheStore.storeHeartBeat(heartBeatData);
        LOGGER.log(Level.SEVERE, "Retry has been increased to {0}", this.agentProxy.getHeartBeat().getRetry());
    }

    private void removeSendCommandStatus() throws WAFAgentException {
        this.agentProxy.getHeartBeat().cleanControlMessageData();
        DataFormat dataSync = this.agentProxy.getHeartBeat().getData(FormatFactory.JSON);
        this.localCacheStore.storeHeartBeat(dataSync);
    }
}
