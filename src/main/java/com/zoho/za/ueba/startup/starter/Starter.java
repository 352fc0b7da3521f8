/*
 * Runs one-time web application startup when the servlet context initializes. It first loads
 * system parameters into shared application state and launches a background check for interrupted
 * sync and pending data migration. On a cold start only, it sets the masking salt, converts
 * predefined reports into models, creates pivot columns, fills the i18n table, adds risk columns,
 * sets product settings and the Redis flag, and writes the ActiveMQ and JMX password files. Every
 * start then restricts JMX password access, clears the saved date range, loads the masked fields
 * and starts a background check for unindexed templates. A static flag stops a second run.
 */
package com.zoho.za.ueba.startup.starter;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.api.settings.ProductSettingsHandler;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.es.ESTemplateIndexer;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.common.util.ProductsManager;
import com.zoho.za.ueba.server.dbsync.UEBAComponentsSync;
import com.zoho.za.ueba.server.i18n.I18NKeyValuesHandler;
import com.zoho.za.ueba.server.risk.riskhandler.RiskCustomization;
import com.zoho.za.ueba.startup.patch.PatchManager;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.json.JSONArray;

public class Starter implements ServletContextListener {

	/**
	 * Set before any work, so later calls do nothing, even if the first run failed partway.
	 */
	private static boolean isInitialized = false;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try{
			if(!isInitialized){
				isInitialized = true;

				checkSystemParams();

				//Thread to check if any sync operation was interrupted abruptly.
				new Thread(){
					// Runs alongside the rest of startup, so the steps below do not wait for it.
					public void run(){
						updateAnyInterruptedOperation();
					}
				}.start();

				if(PersistenceInitializer.isColdStart()){

					DataMaskUtil.setSalt();

					UEBAComponentsSync.convertPredefinedReportsToAnomalyModels();

					UEBAComponentsSync.createUEBAPivotColumnsForPredefinedSubCategories(-1);

					updateI18NKeyValuesTable();

					RiskCustomization.populateRSCClientColumns();

					ProductSettingsHandler.setADSProductSettings();

					setRedisEnableStatus();

					ActiveMQUtil.writeActiveMqPasswordToFile();
					ActiveMQUtil.writeJMXPasswordToFile();
				}

				// Runs on every start, including after the files were written on a cold start.
				ActiveMQUtil.restrictAccessForJMXPassword();

				updateRange();

				DataMaskUtil.setMaskedFields(true);

				//For Incompletely Indexed Templates
				new Thread(ESTemplateIndexer::checkForUnindexedTemplates).start();

			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	private void setRedisEnableStatus(){
		if (RedisUtil.bit32ProdArchitecture) {
			// Only on the 32-bit layout is ENABLE_REDIS=false written to conf/ml.properties under
			// catalina.base; otherwise the file is left as it is.
			String serverHome = System.getProperty("catalina.base");
			String confPath = serverHome+File.separator+"conf"+File.separator ;
			FileUtils.updatePopertiesFile(new File(confPath + "ml.properties"), "ENABLE_REDIS", "false");
		}
	}



	/**
	 * Nothing is cleaned up when the context shuts down.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
	}

	private void checkSystemParams(){
		try {
			AppData.getInstance().isDefaultPassword = GeneralUtil.checkSystemParams("IS_DEFAULT_PASSWORD","true");
			AppData.getInstance().isUsersImported = GeneralUtil.checkSystemParams("IS_USERS_IMPORTED","false");
			// The stored value must parse as a JSON array; otherwise the exception is caught below
			// and the mail flag is never set.
			ProductsManager.setTimedOutProducts(JSONUtil.JSONArrayToList(new JSONArray(GeneralUtil.getSysParams("RESTAPI_TIMED_OUT_PRODUCTS"))));

			String isMailConfigured = GeneralUtil.getSysParams("IS_MAIL_CONFIGURED");
			// An empty value counts as configured; any other value is true only for "true",
			// ignoring case.
			ProductConstants.getInstance().isMailConfigured= "".equals(isMailConfigured) ? true : Boolean.parseBoolean(isMailConfigured);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	private void updateI18NKeyValuesTable(){

		I18NKeyValuesHandler.processI8NTableColumnsConfiguration();

	}


	private void updateRange(){
		// Removing these three keys means no saved date range carries over from the last run.
		GeneralUtil.removeSystemParams("START_DATE");
		GeneralUtil.removeSystemParams("END_DATE");
		GeneralUtil.removeSystemParams("DATE_RANGE_LABEL");
	}



	private void updateAnyInterruptedOperation() {
		try {
			DomainHandler.checkSyncInterruptesStatus();
			PatchManager.getInstance().checkForDataMigration();

		} catch (Exception e) {
			// Unlike the other handlers, this logs only the exception's toString, without the
			// stack trace.
			LogWriter.GENERAL.severe("Starter.updateAnyInterruptedOperation "+e);
		}
	}
}
