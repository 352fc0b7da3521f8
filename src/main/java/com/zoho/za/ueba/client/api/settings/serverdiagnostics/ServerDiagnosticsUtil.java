/*
 * Gathers server diagnostics as JSON: health of Elasticsearch, the database, the ActiveMQ broker,
 * optional Redis and integrated products; JVM heap figures; host and OS details; and installation
 * paths and service versions. A static initializer fills the singleton's host name, processor
 * count, OS name and version, and service versions at class load, and the report methods read
 * those fields later. Health and memory reports are kept in static caches stamped with their build
 * time and reused for five minutes unless the caller asks for fresh values.
 * writeServerDiagnosticsDetails logs all four reports, with fresh health and memory data.
 */
package com.zoho.za.ueba.client.api.settings.serverdiagnostics;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQProcess;
import com.zoho.za.ueba.common.ActiveMQ.ActiveMQUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.db.dbmanager.ChangeDBServer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.common.util.ProductsManager;
import com.zoho.za.ueba.common.util.UebaPaths;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerDiagnosticsUtil {

	private static volatile ServerDiagnosticsUtil instance = null;
	public static ServerDiagnosticsUtil getInstance() {

		if(instance == null) {
			synchronized(ServerDiagnosticsUtil.class) {
				if(instance == null) {
					instance = new ServerDiagnosticsUtil();
				}
			}
		}

		return instance;
	}

	/**
	 * Set only by the static initializer; these keep their default zero or null if that setup
	 * stops before reaching them.
	 */
	private int numProcessorsAvailable;
	private String hostName;
	private String osName = null;
	private String osVersion = null;

	/**
	 * Read once at class load; Redis entries are added to the health and installation reports only
	 * when the JVM data model property is "64".
	 */
	private static final boolean IS_64_BIT_JVM = System.getProperty("sun.arch.data.model").equals("64");

	private static final String FIELD_TOTAL_HEAP_SIZE = "totalHeapSize";
	private static final String FIELD_MAX_HEAP_SIZE = "maxHeapSize";
	private static final String FIELD_FREE_HEAP_SIZE = "freeHeapSize";
	private static final String FIELD_USED_HEAP_SIZE = "usedHeapSize";
	private static final String FIELD_NUM_PROCESSORS_AVAILABLE = "numProcessorsAvailable";
	protected static final String FIELD_ELASTIC_SEARCH = "elasticsearch";
	protected static final String FIELD_REDIS = "redis";
	protected static final String FIELD_DATABASE = "database";
	protected static final String FIELD_INTEGRATED_COMPONENTS = "integratedComponents";
	protected static final String FIELD_DESCRIPTION = "description";
	protected static final String FIELD_HEALTH = "health";
	protected static final String FIELD_ACTIVE_MQ = "activeMQ";

	/**
	 * Static and shared by all callers; the timestamp and the cache are written together at the
	 * end of each fresh computation.
	 */
	private static Long jvmMemoryInfoLastUpdateTs = null;
	private static final Long JVM_MEMORY_INFO_CACHE_DURATION = (5 * 60 * (1000L)); // 5 minutes
	private static JSONObject jvmMemoryInfoCache = null;
	
	private static Long healthInfoLastUpdateTs = null;
	private static final Long HEALTH_INFO_CACHE_DURATION = (5 * 60 * (1000L));
	private static JSONObject healthInfoCache = null;
	
	/**
	 * Filled by cacheServiceVersions during the static initializer and only read afterwards, by
	 * getInstallationInfo.
	 */
	private String dbVersion;
	private String elasticsearchVersion;
	private String redisVersion;

	/* If the caller wants to use cached values, the cached value is returned if it was calculated less than HEALTH_INFO_CACHE_DURATION ago.
	 * Else, it recalculates and returns the current value and updates the cache.
	 * */
	protected JSONObject getHealthInfo(boolean noCache) throws Exception {
		Long currentTimestamp = System.currentTimeMillis();
		// The cache is used only when it is not bypassed, a prior result exists, and that result
		// is strictly younger than the duration; e.g. for a result built at t=0, a call at 299999
		// ms reuses it and a call at 300000 ms rebuilds it.
		boolean shouldGetFromCache = !noCache
							&& (healthInfoCache != null && healthInfoLastUpdateTs != null
								&& (currentTimestamp - healthInfoLastUpdateTs < HEALTH_INFO_CACHE_DURATION));
		
		if (shouldGetFromCache) {
			return healthInfoCache;
		}
		
		JSONObject healthStatus = new JSONObject();
		
		/*
		 * Elastic search check
		 */
		JSONObject elasticSearchHealth = new JSONObject();
		
		// The host name comes from the static initializer, so it is null here if that lookup
		// failed.
		String elasticSearchURL = "http://" + hostName + ":" + ESUtil.getEsHttpPort();
		Boolean elasticSearchHealthStatus = ESUtil.isElasticsearchStarted();
		
		elasticSearchHealth.put(FIELD_DESCRIPTION, elasticSearchURL);
		elasticSearchHealth.put(FIELD_HEALTH, elasticSearchHealthStatus);
		
		/*
		 * Database check
		 */
		JSONObject databaseHealth = new JSONObject();
		
		// The URL is null when its lookup throws, while any exception other than SQLException from
		// the health probe propagates out of this method.
		String dbConnectionURL = getDBConnectionURL();
		Boolean databaseHealthStatus = getDatabaseHealth();
		
		databaseHealth.put(FIELD_DESCRIPTION, dbConnectionURL);
		databaseHealth.put(FIELD_HEALTH, databaseHealthStatus);
		
		healthStatus.put(FIELD_ELASTIC_SEARCH, elasticSearchHealth);
		healthStatus.put(FIELD_DATABASE, databaseHealth);
		healthStatus.put(FIELD_INTEGRATED_COMPONENTS, getIntegratedProductsHealth());
		
		/*
		 * ActiveMQ check
		 */
		JSONObject activeMQHealth = new JSONObject();
		activeMQHealth.put(FIELD_DESCRIPTION, "tcp://" + hostName + ":" + ActiveMQUtil.port);
		// Health here means the broker process is running, not that a connection attempt
		// succeeded.
		activeMQHealth.put(FIELD_HEALTH, ActiveMQProcess.getInstance().isProcessRunning());
		
		healthStatus.put(FIELD_ACTIVE_MQ, activeMQHealth);
		
		/*
		 * Redis check
		 */
		if (IS_64_BIT_JVM) {
			JSONObject redisHealth = new JSONObject();
			
			String redisURL = "http://" + hostName + ":" + RedisUtil.getRedisPort();
			Boolean redisHealthStatus = RedisUtil.checkServerStatus();
			
			redisHealth.put(FIELD_DESCRIPTION, redisURL);
			redisHealth.put(FIELD_HEALTH, redisHealthStatus);
			
			healthStatus.put(FIELD_REDIS, redisHealth);
		}
		
		healthInfoCache = healthStatus;
		// Stamped after all checks finish, so the five-minute window starts when the build ends,
		// not when it began.
		healthInfoLastUpdateTs = System.currentTimeMillis();
		
		return healthStatus;
	}
	
	/* If the caller wants to use cached values, the cached value is returned if it was calculated less than JVM_MEMORY_INFO_CACHE_DURATION ago.
	 * Else, it recalculates and returns the current value and updates the cache.
	 * */
	protected JSONObject getJVMMemoryInfo(boolean noCache) {
		Long currentTimestamp = System.currentTimeMillis();
		boolean shouldGetFromCache = !noCache
							&& (jvmMemoryInfoCache != null && jvmMemoryInfoLastUpdateTs != null
								&& (currentTimestamp - jvmMemoryInfoLastUpdateTs < JVM_MEMORY_INFO_CACHE_DURATION));
		
		if (shouldGetFromCache) {
			return jvmMemoryInfoCache;
		}
		
		JSONObject jvmMemoryInfo = new JSONObject();
		
		long totalHeapSize;
		long maxHeapSize = 0;
		long freeHeapSize;
		long usedHeapSize;
		
		totalHeapSize = Runtime.getRuntime().totalMemory();
		freeHeapSize = Runtime.getRuntime().freeMemory();
		// Used heap is the committed total minus the free space within it; e.g. 512 MB total and
		// 200 MB free give 312 MB used.
		usedHeapSize = totalHeapSize - freeHeapSize;
		
		// Max heap is the sum of the maximums reported by every heap-type memory pool, not
		// Runtime.maxMemory.
		for (MemoryPoolMXBean mpBean: ManagementFactory.getMemoryPoolMXBeans()) {
			if (mpBean.getType() == MemoryType.HEAP) {
				maxHeapSize += mpBean.getUsage().getMax();
			}
		}
		
		// Sizes are stored as strings from FileUtils.formatSize, so clients receive display text
		// rather than byte counts.
		jvmMemoryInfo.put(FIELD_TOTAL_HEAP_SIZE, FileUtils.formatSize(totalHeapSize));
		jvmMemoryInfo.put(FIELD_MAX_HEAP_SIZE, FileUtils.formatSize(maxHeapSize));
		jvmMemoryInfo.put(FIELD_FREE_HEAP_SIZE, FileUtils.formatSize(freeHeapSize));
		jvmMemoryInfo.put(FIELD_USED_HEAP_SIZE, FileUtils.formatSize(usedHeapSize));
		jvmMemoryInfo.put(FIELD_NUM_PROCESSORS_AVAILABLE, numProcessorsAvailable);
		
		jvmMemoryInfoCache = jvmMemoryInfo;
		jvmMemoryInfoLastUpdateTs = System.currentTimeMillis();
		
		return jvmMemoryInfo;
	}
	
	protected JSONObject getSystemInfo(Locale locale) {
		JSONObject systemInfo = getSystemInfo();
		
		// Adds the current time, rendered for the client's locale, on top of the locale-free
		// fields.
		systemInfo.put("serverTime", GeneralUtil.millisToTime(System.currentTimeMillis(), locale));
		
		return systemInfo;
	}
	
	protected JSONObject getSystemInfo() {
		JSONObject systemInfo = new JSONObject();
		
		InetAddress inetAddress = null;
		
		// A failed local-host lookup is logged and leaves the IP address and device name null
		// instead of aborting the report.
		try {
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		systemInfo.put("IPAddress", inetAddress != null ? inetAddress.getHostAddress() : null);
		systemInfo.put("deviceName", inetAddress != null ? inetAddress.getHostName() : null);
		// The OS fields come from cacheOSInfo at class load and are null if that command failed.
		systemInfo.put("OSType", osName);
		systemInfo.put("OSVersion", osVersion);
		systemInfo.put("timezone", System.getProperty("user.timezone"));
		
		return systemInfo;
	}
	
	protected JSONObject getInstallationInfo() throws Exception {
		JSONObject installationInfo = new JSONObject();
		JSONObject versions = new JSONObject();
		final String JRE_DIR = "jre";
		// The database type is looked up on each call, while its version is the one cached at
		// startup.
		String dbType = ChangeDBServer.getActiveDB();
		JSONObject dbInfo = new JSONObject();
		dbInfo.put("name", dbType);
		dbInfo.put("version", dbVersion);
		
		versions.put("JRE", System.getProperty("java.version"));
		versions.put(FIELD_ELASTIC_SEARCH, elasticsearchVersion);
		versions.put(FIELD_DATABASE, dbInfo);
		
		if (IS_64_BIT_JVM) {
			versions.put(FIELD_REDIS, redisVersion);
		}
		
		File installationDrive = FileUtils.getWorkingDrivePath().toFile();
		
		installationInfo.put("workingDirectory", Paths.get(UebaPaths.UEBA_ROOT_DIR));
		installationInfo.put("JREHome", Paths.get(UebaPaths.UEBA_ROOT_DIR).resolve(JRE_DIR));
		installationInfo.put("versions", versions);
		// Free space is measured on the drive given by FileUtils.getWorkingDrivePath and formatted
		// for display.
		installationInfo.put("freeDiskSpace", FileUtils.formatSize(installationDrive.getFreeSpace()));
		
		return installationInfo;
	}

	protected String getDBConnectionURL() {
		String dbConnectionURL = null;
		try {
			String dbType = ChangeDBServer.getActiveDB();
			HashMap<String, String> dbDetails = ChangeDBServer.getDBDetails(dbType);
			// For postgres the local host name is used as the host; other database types use the
			// configured HOST entry, with PORT and INSTANCENAME from the same details map.
			dbConnectionURL = ChangeDBServer.getConnectionURL(dbType, "postgres".equals(dbType) ? hostName : dbDetails.get("HOST"), dbDetails.get("PORT"), false, dbDetails.get("INSTANCENAME"));
			
			// Drops ";ssl=require" and everything after it, e.g. "base;ssl=require;x=1" becomes
			// "base"; any failure is logged, and the method then returns null.
			int index = dbConnectionURL.indexOf(";ssl=require");
			if (index != -1) {
				dbConnectionURL = dbConnectionURL.substring(0, index);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return dbConnectionURL;
	}
	
	protected static Boolean getDatabaseHealth() throws Exception {
		boolean isDatabaseRunning = true;
		Connection connection = null;
		try {
			// Health means a connection could be obtained; only a SQLException marks the database
			// down, and the connection is passed to closeConnection in finally whether or not one
			// was obtained.
			connection = RelationalAPI.getInstance().getConnection();
		} catch(SQLException e) {
			isDatabaseRunning = false;
		} finally {
			DBUtil.closeConnection(connection);
		}
		return isDatabaseRunning;
	}
	
	protected static JSONArray getIntegratedProductsHealth() {
		JSONArray integratedProductsHealth = new JSONArray();
		List<Row> integratedProductRows = new ArrayList<Row>();
		final String MANAGE_ENGINE = "ManageEngine";
		Iterator rowIterator = null;
		
		try {
			// every product except this one
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), ProductConstants.PRODUCT_ID_ME_UEBA, 1));
			// On a data access error the iterator stays null, the loop below adds nothing, and an
			// empty array is returned.
			rowIterator = dataObject.getRows("ADSProductDetails");
		} catch (DataAccessException e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		while (rowIterator != null && rowIterator.hasNext()) {
			integratedProductRows.add((Row) rowIterator.next());
		}
		
		// Rows are checked concurrently, so the array's order does not follow table order, and
		// adds to the shared array are made while holding its lock.
		integratedProductRows.parallelStream().forEach(row -> {
			JSONObject integratedProductHealth = new JSONObject();
			
			try {
				// A missing column, an unknown product or a failed status check skips only this
				// row, after it is logged.
				Product product = ProductsManager.getProduct(((Long) row.get("PRODUCT_ID")).intValue());
				String productName = product.getProductName();
				String protocol = row.get("PROTOCOL").toString().toLowerCase();
				String host = row.get("HOST").toString().toLowerCase();
				String port = row.get("PORT").toString();
				String IPAddress = protocol + "://" + host + ":" + port;
				String description = productName.replace(MANAGE_ENGINE + " ", "") + " - " + IPAddress;
				
				boolean newStatus = ProductUtil.checkifProductRunning(productName);
				
				// The stored run-status system parameter is rewritten only when it differs from
				// the freshly checked status, so repeated checks with no change write nothing.
				if (GeneralUtil.getSystemParam(product.getRunStatusParamName()) != newStatus) {
					GeneralUtil.updateSystemParams(product.getRunStatusParamName(), String.valueOf(newStatus));
				}
				
				integratedProductHealth.put(FIELD_DESCRIPTION, description);
				integratedProductHealth.put(FIELD_HEALTH, newStatus);
				
				synchronized (integratedProductsHealth) {
					integratedProductsHealth.put(integratedProductHealth);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		});
		
		return integratedProductsHealth;
	}
	
	protected void cacheServiceVersions() throws Exception {
		// Versions are read from stored system parameters rather than queried from the services;
		// Redis is read only on a 64-bit JVM, matching the reports.
		elasticsearchVersion = GeneralUtil.getSysParams("ELASTICSEARCH_VERSION");

		if (IS_64_BIT_JVM) {
			redisVersion = GeneralUtil.getSysParams("REDIS_VERSION");
		}
		
		cacheDBVersion();
	}

	protected void cacheDBVersion() throws Exception {
		DataSet dataSet = null;
		Connection connection = null;
		String dbType = ChangeDBServer.getActiveDB();
		String GET_VERSION_QUERY = null;
		
		// Only postgres and mssql have a version query. The text of the first column of the first
		// result row becomes dbVersion, which is left unchanged when no row comes back.
		switch (dbType) {
			case "postgres": {
				GET_VERSION_QUERY = "SELECT VERSION()";
			} break;

			case "mssql": {
				GET_VERSION_QUERY = "SELECT @@VERSION";
			} break;
		}
		
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(GET_VERSION_QUERY, connection);
			if (dataSet.next()) {
				dbVersion = dataSet.getAsString(1);
			}
		} finally {
			// The data set and connection are released even when the query throws, and the
			// exception still propagates to the caller.
			DBUtil.closeDataSetAndConnection(dataSet, connection, null);
		}
	}
	
	private void cacheOSInfo() throws IOException {
		// Relies on the layout of the systeminfo command's output: the first two lines are
		// skipped, and the third and fourth lines are read as "label: value" pairs for the OS name
		// and version.
		Process process = Runtime.getRuntime().exec("systeminfo");
		
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		
		bufferedReader.readLine();
		bufferedReader.readLine();
		// Only the text between the first and second colon is kept, trimmed; e.g. "Name:   X"
		// gives "X".
		osName = bufferedReader.readLine().split(":")[1].trim();
		osVersion = bufferedReader.readLine().split(":")[1].trim();
	}
	
	public void writeServerDiagnosticsDetails() {
		try {
			// Passing true forces fresh health and memory data, which also refreshes their caches;
			// any exception stops the remaining log lines.
			LogWriter.GENERAL.info("Health check -> " + ServerDiagnosticsUtil.getInstance().getHealthInfo(true));
			LogWriter.GENERAL.info("JVM Memory Information -> " + ServerDiagnosticsUtil.getInstance().getJVMMemoryInfo(true));
			LogWriter.GENERAL.info("System Information -> " + ServerDiagnosticsUtil.getInstance().getSystemInfo());
			LogWriter.GENERAL.info("Installation Information -> " + ServerDiagnosticsUtil.getInstance().getInstallationInfo());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	static {
		try {
			// Runs once when the class loads. The instance field is still null at this point, so
			// getInstance creates the singleton here, and its fields are then filled in order.
			instance = ServerDiagnosticsUtil.getInstance();
			instance.numProcessorsAvailable = Runtime.getRuntime().availableProcessors();
			instance.hostName = InetAddress.getLocalHost().getHostName();
			// These steps share one try, so a failure in the host lookup or the OS command skips
			// every later step and leaves those fields unset.
			instance.cacheOSInfo();
			instance.cacheServiceVersions();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

}
