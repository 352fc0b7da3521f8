/*
 * Shared agent helpers: settings loaded once from agent.properties, token and pause-flag access
 * through DBUtils, switching of the hourly DB sync scheduler task, and the product build number
 * read from product.conf. The properties file is loaded in the static initializer, so the first
 * call to any static method triggers that load.
 */
package com.zoho.log360.agent.util;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * general util methods for productLog Sync
 */
@SuppressWarnings("deprecation")
public class AgentUtils {

	private static final Logger LOGGER = Logger.getLogger(AgentUtils.class.getName());

	public static final String
			PROP_KEY_LOG360_HOST_URL = "log360.host.url",
			PROP_KEY_LOG360_THREAT_HOST_URL = "log360.threat.host.url",
			PROP_KEY_LOG360_THREAT_HOST_EU_URL = "log360.threat.host_eu.url",
			PROP_KEY_LOG360_THREAT_HOST_AU_URL = "log360.threat.host_au.url",
			PROP_KEY_LOG360_THREAT_HOST_CA_URL = "log360.threat.host_ca.url",
			PROP_KEY_LOG360_THREAT_HOST_IN_URL = "log360.threat.host_in.url",
			PROP_KEY_LOG360_SSL_BYPASS_DOMAINS = "log360.ssl.bypass.domains",
			LOG_FIELD_TIMESTAMP = "_zl_timestamp";

	public static final String SCHEDULE_NAME_AGENTDBSYNC = "HourlyAgentDbSyncSchedule";
	public static final String TASK_NAME_AGENTDBSYNC = "HourlyAgentDbSyncSchedule";

	private static final String CONF_LOCATION = ".." + File.separator + "conf" + File.separator
			+ "Log360Agent" + File.separator + "agent.properties";
	private static final String AGENT_DBSYNCTASK_CLASS = "com.zoho.log360.agent.scheduler.AgentDBSyncTask";
	private static String build = null;
	/**
	 * Set only by the static initializer at the end of the class; static initializers run in text
	 * order, so LOGGER and CONF_LOCATION already hold values when it runs.
	 */
	private static final Properties AGENT_PROPERTY;

	public static String getProperty(String key){
		return AGENT_PROPERTY.getProperty(key);
	}

	public static String getAuthToken() {
		return DBUtils.getAuthToken();
	}

	/**
	 * Only replaces a threat token that is already stored, so no threat source is added here; with
	 * no stored token the call does nothing.
	 */
	public static void updateThreatAuthToken(String accessToken){
		if (DBUtils.getThreatAuthToken() != null) {
			DBUtils.setThreatAuthToken(accessToken);
		}
	}

	/**
	 * Works on the first task input of the named schedule; every exception, including one from an
	 * empty task list or a missing row, is logged and swallowed, so callers never see a failure.
	 */
	public static void modifySyncScheduler(boolean enableTask) {
		try {
			Scheduler schedulerBean = (Scheduler) BeanUtil.lookup("Scheduler");
			List<?> allTasks = schedulerBean.getAllTaskInput(SCHEDULE_NAME_AGENTDBSYNC, TASK_NAME_AGENTDBSYNC);
			WritableDataObject dataObject = (WritableDataObject) allTasks.get(0);
			Row taskInputRow = dataObject.getRow("Task_Input");
			int prevStatus = (Integer) taskInputRow.get("ADMIN_STATUS");
			if (enableTask) {
				// 3 marks the task as enabled, 4 as disabled
				if (prevStatus != 3) {
					LOGGER.info("enabling dbsync task");
					taskInputRow.set("ADMIN_STATUS", 3);
					dataObject.updateRow(taskInputRow);
					schedulerBean.updateTaskInput(dataObject);
				}
				LOGGER.info("executing dbsync task");
				// Runs the sync task once right away, whether or not it was already enabled.
				schedulerBean.executeAsynchronously(AGENT_DBSYNCTASK_CLASS, 0L, null, null, -1);
			} else {
				LOGGER.info("disabling dbsync task");
				taskInputRow.set("ADMIN_STATUS", 4);
				dataObject.updateRow(taskInputRow);
				schedulerBean.updateTaskInput(dataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception while modifying agentDbSync Scheduler", e);
		}
	}

	public static boolean isSyncPaused() {
		String isPaused = DBUtils.getAgentProperty("agentPaused");
		// A missing flag counts as paused; any value other than "true", such as "false", counts as
		// running.
		return isPaused == null || "true".equals(isPaused);
	}

	public static String getBuildNum() {
		// The build number is cached after the first read; when product.conf is absent it stays
		// null and the file is checked again on each call.
		if (build == null) {
			String productHome = System.getProperty("server.home");
			File file = new File(productHome + File.separator + "conf", "product.conf");
			if (file.exists()) {
				Properties prop = new Properties();
				try {
					prop.load(new FileInputStream(file));
					build = prop.getProperty("product.build_number");
				} catch (IOException e) {
					throw new RuntimeException("Exception while getting build number", e);
				}
			}
		}
		return build;
	}

	public static String getReadableTime(Long timeInMillis, String timeFormat) {
		String timeStr = "-";
		// A value of 0 yields "-"; a null argument throws NullPointerException when it is unboxed
		// here. A new formatter is built on each call, so no formatter is shared between threads.
		if (timeInMillis != 0 ) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timeInMillis);
			DateFormat formatter = new SimpleDateFormat(timeFormat);
			timeStr = formatter.format(calendar.getTime());
		}
		return timeStr;
	};

	static {
		// The path is relative, so it is resolved from the process working directory; a read
		// failure throws out of class initialization and leaves the class unusable for every later
		// call.
		LOGGER.log(Level.INFO, "loading agent properties1 from :{0}", CONF_LOCATION);
		Properties prop = new Properties();
		try (FileReader reader = new FileReader(CONF_LOCATION)) {
			prop.load(reader);
		} catch (IOException e) {
			throw new RuntimeException("exception while loading agent properties", e);
		}
		AGENT_PROPERTY = prop;
		LOGGER.log(Level.INFO, "agentProperties:{0}", AGENT_PROPERTY);
	}

	public static String generateRandomUniqueId() {
		UUID uniqueId = UUID.randomUUID();
		return uniqueId.toString();
	}

	public static String getThreatAuthToken() {
		return DBUtils.getThreatAuthToken();
	}
}
