/*
 * Builds the ML analyser's configuration from the servlet container's base directory, initialises
 * it, then passes two system parameters to it as ML properties. The properties are set only after
 * init returns, and the two dump calls run last.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.executor.AnomalyAnalyzerConfig;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.peergroups.EntityClusterDumper;
import com.zoho.za.ueba.server.risk.riskhandler.RiskDumper;

import java.io.File;

public class Starter {

	public void configureMLModule() {
		LogWriter.ML.info("Inside configureMLModule()");

		// If catalina.base is unset, getProperty returns null and string concatenation turns it
		// into the text "null", so every derived path starts with "null".
		String basePath = System.getProperty("catalina.base");
		// Ends with a separator so file names can be appended directly; for a base of /opt/app on
		// Unix, this gives /opt/app/conf/.
		String confPath = basePath + File.separator + "conf" + File.separator;

		AnomalyAnalyzerConfig analyzerConfig = new AnomalyAnalyzerConfig();
		analyzerConfig.setMaxAllowedThreads(5);
		analyzerConfig.setModelStorePath(basePath + File.separator + "store" + File.separator + "model");
		analyzerConfig.setZoneId(UebaConstants.PRODUCT_ZONE_ID);
		analyzerConfig.setPropertiesFilePath(confPath + "ml.properties");
		analyzerConfig.setRedisPassword("REDIS_PASSWORD_PLACEHOLDER");
		analyzerConfig.setRedisPort(RedisUtil.getRedisPort());
		AnomalyAnalyser.init(analyzerConfig);

		LogWriter.ML.info("Inside configureMLModule(): after AnomalyAnalyser.init()");
		AnomalyAnalyser.setMLProperty("LAST_DAY", GeneralUtil.getSysParams("LAST_DAY"));
		AnomalyAnalyser.setMLProperty("WEEKENDS", GeneralUtil.getSysParams("WEEKENDS"));

		RiskDumper.dumpRemainingTempTablesOrFiles();
		EntityClusterDumper.dumpRemainingFiles();
	}

}
