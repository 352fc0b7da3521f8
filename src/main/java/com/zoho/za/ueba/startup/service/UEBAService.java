/*
 * Brings the UEBA back end up and down as a framework Service. start runs its setup steps in a
 * fixed order: usage tracking, licensing, Elasticsearch, ML collection registration, event-user
 * mappings, data masking, alert and notification settings, Redis and ML configuration, technician
 * sync, old cluster cleanup, ActiveMQ and real-time anomaly detection. The servers are launched on
 * their own threads. stop shuts them down in roughly the reverse order. In start, any exception is
 * logged and the remaining steps are skipped.
 */
package com.zoho.za.ueba.startup.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.tools.zcutil.METrack;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.metracker.UEBAMETracker;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.analytics.RealTimeADManager;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.Starter;
import com.zoho.za.ueba.server.analytics.peergroups.EntityClusterDumper;
import com.zoho.za.ueba.server.notification.NotificationSettings;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.io.File;
import java.util.logging.Logger;

public class UEBAService implements Service{

	private static final Logger LOGGER = Logger.getLogger(UEBAService.class.getName());

	@Override
	public void create(DataObject data) {
		LOGGER.info("Creating Log360 UEBA ...");
	}

	@Override
	public void destroy() {
		LOGGER.info("Destroying Log360 UEBA ...");
	}

	@Override
	public void start() {
		try {
			LOGGER.info("Starting Log360 UEBA ...");

			String serverHome = System.getProperty("server.home");
			String confDir = serverHome+File.separator+"conf";
			// Both paths come from the server.home system property; if it is unset, string
			// concatenation gives "null" and "null/conf".
			METrack metrack = new METrack(confDir, serverHome, "mickeylite", null);
			Thread metrackThread = new Thread(metrack);
			metrackThread.start();

			UEBAMETracker.getInstance();
			LicenseUtil.setLicenseData();

			// Created before the branch because both the background Redis thread and the else
			// branch call configureMLModule on this one instance.
			Starter starter = new Starter();

			new Thread(ESUtil::startElasticsearch).start();

			CollectionManager.getInstance().register();

			EventUserMapping.loadEventUserMappingDO();

			DataMaskUtil.initialize();

			AlertProfileManager.getInstance();

			NotificationSettings.getInstance().init();

			// Off the 32-bit layout, Redis starts on a background thread, then ML is configured,
			// memory is capped at 512mb with allkeys-lfu eviction, and a rewrite runs; a failure
			// there is only logged. On 32-bit, ML is configured inline and Redis is never started.
			if (!RedisUtil.bit32ProdArchitecture) {
				new Thread() {
					@Override
					public void run() {
						try {
							RedisUtil.startServer();
							starter.configureMLModule();
							RedisUtil.setMaxMemory("512mb","allkeys-lfu");
							RedisUtil.reWrite();
						} catch (Exception e) {
							LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
						}
					}
				}.start();
			}
			else{
				starter.configureMLModule();
			}

			UEBATechnicianHandler.publishTechnicianSyncModules();

			EntityClusterDumper.deleteDumpedOutdatedClusters();

			new Thread(ActiveMQUtil::startServer).start();

			// Initailizing Real time Analysis Engine's manager
			RealTimeADManager.getInstance().init();

		}
		catch(Exception e){
			// Threads already started keep running after a failure here.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * There is no try/catch, so an exception in one shutdown step skips every step after it.
	 */
	@Override
	public void stop() {
		LOGGER.info("Stopping Log360 UEBA...");

		UEBAMETracker tracker = UEBAMETracker.getInstance();
		// update runs while the tracker is still live, before destroy.
		tracker.update();
		tracker.destroy();

		METrack.shutdown();

		RealTimeADManager.getInstance().stop();

		ESUtil.stopElasticsearch();

		// Matches start, which launches Redis only off the 32-bit layout.
		if(!RedisUtil.bit32ProdArchitecture) {
			RedisUtil.checkAndShutdownIfAlreadyRunning(true);
		}

		ActiveMQUtil.shutdownServer();

	}
}
