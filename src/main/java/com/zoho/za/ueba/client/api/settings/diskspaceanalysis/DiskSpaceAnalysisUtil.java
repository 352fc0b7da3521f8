/*
 * Reports how disk space is split between the database, the Elasticsearch data directory, the
 * installation directory and its drive, and records and charts those sizes over time.
 * getDiskStorageInfo sets the shared isDiskUsageFromCache flag and then calls four section
 * builders, which read that flag and reuse their static caches for up to a day.
 * getDirectoryTreeInfo and getDirectoryTreeSizeInfo serve a tree one level at a time, using "#"
 * for the root and paths relative to the installation directory, and refuse paths that leave it.
 * Size samples go into the DiskUsageTimeseries table and come back as one point per local day and
 * size type, with the day grouping done through timestampOffset, which is set once at class load.
 */
package com.zoho.za.ueba.client.api.settings.diskspaceanalysis;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.db.dbmanager.ChangeDBServer;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.UebaPaths;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and shared by every caller: the four section caches, the two last-update
 * times, the cache flag and the time zone offset.
 */
@SuppressWarnings("SpellCheckingInspection")
public class DiskSpaceAnalysisUtil
{

	// fields

	private static final String FIELD_ID                        = "id";
	/**
	 * JSON keys for the objects built here. Tree entries use name, parent, path and
	 * hasChildDirectories, and size entries use id with the same value as a tree entry's path.
	 */
	private static final String FIELD_NAME                      = "name";
	private static final String FIELD_DESCRIPTION               = "description";
	private static final String FIELD_SIZE                      = "size";
	private static final String FIELD_TOTAL                     = "total";
	private static final String FIELD_USED                      = "used";
	private static final String FIELD_FREE                      = "free";
	private static final String FIELD_DETAILS                   = "details";
	private static final String FIELD_PERCENTAGE                = "percentage";
	private static final String FIELD_PATH                      = "path";
	private static final String FIELD_DELETE_NAME               = "deleteName";
	private static final String FIELD_DELETE_PATH               = "deletePath";
	private static final String FIELD_PARENT                    = "parent";
	private static final String FIELD_DATA                      = "data";
	private static final String FIELD_DATABASE                  = "database";
	private static final String FIELD_ELASTICSEARCH             = "elasticsearch";
	private static final String FIELD_INSTALLATION_DIR          = "installationDir";
	private static final String FIELD_INSTALLATION_DRIVE        = "installationDrive";
	private static final String FIELD_HAS_CHILD_DIRECTORIES     = "hasChildDirectories";

	/**
	 * The numbers are what gets stored in the SIZE_TYPE column, and fromValue maps them back when
	 * the report is read. Changing a number would file rows that are already stored under a
	 * different series.
	 */
	public enum SizeType
	{
		DATABASE(0),
		ELASTICSEARCH(1),
		INSTALLATION_DIRECTORY(2),
		FREE_DISK_SPACE(3);

		private final int value;

		SizeType(int sizeType)
		{
			value = sizeType;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Does a linear search over the four constants and returns null when no constant has the
		 * given number.
		 */
		public static SizeType fromValue(int value)
		{
			for (SizeType sizeType : values())
			{
				if (sizeType.getValue() == value)
				{
					return sizeType;
				}
			}
			return null;
		}
	}

	/**
	 * 86,400,000 ms is 24 hours. This is both the life of the section caches and the width of one
	 * day bucket in the report.
	 */
	private static final long DISK_USAGE_CACHE_DURATION = 86400000L;

	/**
	 * Time of the last sample written by getDiskSpaceReport. It starts at 0, which is never the
	 * same day as now, so the first report after startup always writes a sample.
	 */
	private static long diskUsageDbLastUpdateTs = 0L;
	/**
	 * Start of the current cache window. It is moved forward only when a full rebuild happens.
	 */
	private static long diskUsageInfoLastUpdateTs = 0L;

	/**
	 * Local UTC offset in milliseconds, for example 19,800,000 for +05:30. The report query adds
	 * it to stored UTC timestamps before cutting them into days.
	 */
	private static long timestampOffset = 0L;

	/**
	 * Last built JSON for each section. Each is returned as the same object while the cache window
	 * is open.
	 */
	private static JSONObject databaseInfoCache = null;
	private static JSONObject elasticsearchInfoCache = null;
	private static JSONObject installationDirInfoCache = null;
	private static JSONObject installationDriveInfoCache = null;

	/**
	 * Written by getDiskStorageInfo before it calls the section builders, and read by each of
	 * them. Setting it first is what tells them whether they may serve a cached result.
	 */
	private static boolean isDiskUsageFromCache;

	// static initializers

	static
	{
		setTimestampOffset();
	}

	/**
	 * This method returns ueba disk storage information, served from the cache when it is still valid.
	 *
	 * @param noCache if true, it is necessary to get the disk usage info without cache
	 * @param rb resource bundle
	 * @return disk storage info
	 * @throws Exception if any exception occurs
	 */
	protected static JSONObject getDiskStorageInfo(boolean noCache, ADSResourceBundle rb) throws Exception
	{
		JSONObject diskStorageInfo = new JSONObject();

		// Example: the last rebuild was at 10:00 and this call comes at 09:00 the next day. That
		// is 23 h, less than 24 h, so the cache is used. With noCache=true the sections are always
		// rebuilt, except that Elasticsearch may still fall back to its cache.
		isDiskUsageFromCache = !noCache && System.currentTimeMillis() - diskUsageInfoLastUpdateTs < DISK_USAGE_CACHE_DURATION;

		if(!isDiskUsageFromCache)
		{
			diskUsageInfoLastUpdateTs = System.currentTimeMillis();
		}

		// Even while the window is open, a section whose cache is still null is built fresh.
		diskStorageInfo.put(FIELD_DATABASE, getDatabaseInfo(rb));

		diskStorageInfo.put(FIELD_ELASTICSEARCH, getElasticsearchInfo(rb));

		diskStorageInfo.put(FIELD_INSTALLATION_DIR, getInstallationDirInfo(rb));

		diskStorageInfo.put(FIELD_INSTALLATION_DRIVE, getInstallationDriveInfo(rb));

		return diskStorageInfo;
	}

	/**
	 * This method returns ueba installation directory tree info.
	 *
	 * @param parentDir parent directory name
	 * @param rb resource bundle
	 * @throws Exception if any exception occurs
	 * @return ueba installation directory info
	 */
	protected static JSONArray getDirectoryTreeInfo(String parentDir, ADSResourceBundle rb) throws Exception
	{
		// "#" asks for the root node itself. Any other value is a path relative to the
		// installation directory, as produced in the path field of earlier entries.
		if(parentDir.equals("#"))
		{
			return getRootDirectoryInfo();
		}
		else
		{
			return getChildDirectories(parentDir, rb);
		}
	}

	/**
	 * This method returns ueba installation directory tree size info.
	 *
	 * @param parentDir parent directory name
	 * @throws IOException if an I/O error occurs
	 * @return ueba installation directory tree size info
	 */
	protected static JSONArray getDirectoryTreeSizeInfo(String parentDir) throws IOException
	{
		if(parentDir.equals("#"))
		{
			return getRootDirectorySizeInfo();
		}
		else
		{
			return getChildDirectorySizes(parentDir);
		}
	}

	/**
	 * Builds a four-series line graph (database, Elasticsearch, installation directory, free
	 * space) from DiskUsageTimeseries. At most one new sample is written per calendar day unless
	 * getLatest is true. A failed query is logged and leaves the series with whatever points were
	 * read before the failure.
	 */
	protected static String getDiskSpaceReport(Long startTime, Long endTime, String unit, boolean getLatest, ADSResourceBundle rb) throws Exception
	{
		Connection connection = null;
		DataSet dataSet = null;

		JSONArray dailyDiskUsageReport = new JSONArray();

		JSONObject databaseUsage = new JSONObject();
		JSONObject elasticsearchUsage = new JSONObject();
		JSONObject installationDirUsage = new JSONObject();
		JSONObject freeDiskSpace = new JSONObject();

		JSONArray databaseData = new JSONArray();
		JSONArray elasticsearchData = new JSONArray();
		JSONArray installationDirData = new JSONArray();
		JSONArray freeDiskSpaceData = new JSONArray();

		databaseUsage.put(FIELD_NAME, rb.getString("ueba.server_diagnostics.database"));
		elasticsearchUsage.put(FIELD_NAME, rb.getString("ueba.server_diagnostics.elasticsearch"));
		installationDirUsage.put(FIELD_NAME, rb.getString("ueba.server_diagnostics.installation_directory"));
		freeDiskSpace.put(FIELD_NAME, rb.getString("ueba.server_diagnostics.free_disk_space"));

		long currentTime = System.currentTimeMillis();

		// DateUtils.isSameDay compares calendar days in the JVM default zone. Example: if the last
		// write was at 23:50 and it is now 00:10, the day differs, so a new sample is written.
		boolean shouldUpdateDb = getLatest || !DateUtils.isSameDay(new Date(diskUsageDbLastUpdateTs), new Date(currentTime));

		if(shouldUpdateDb)
		{
			diskUsageDbLastUpdateTs = currentTime;
			// The sample is stored under the current time; the query below treats a null end time
			// as unbounded.
			updateDiskUsageDb(currentTime, false);
		}

		SelectQuery selectQuery = getDiskSpaceReportQuery(startTime, endTime == null ? Long.MAX_VALUE : endTime);

		// The offset is taken for the current instant and applied to every row that is read.
		OffsetDateTime offsetDateTime = OffsetDateTime.now(ZoneId.of(System.getProperty("user.timezone")));

		ZoneOffset zoneOffset = offsetDateTime.getOffset();

		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);

			while (dataSet.next())
			{
				long timestamp = dataSet.getAsLong("TIMESTAMP");

				// Shifts the UTC epoch time to a local date and back to the epoch time of local
				// midnight. Example at +05:30: 154,800,000 ms is 00:30 local on day 2, which
				// becomes 172,800,000 − 19,800,000 = 153,000,000 ms.
				long startOfDayTimestamp = LocalDateTime.ofEpochSecond(timestamp / 1000L, Math.toIntExact(timestamp % 1000L), zoneOffset)
														.toLocalDate()
														.atStartOfDay()
														.toEpochSecond(zoneOffset) * 1000L;

				// SIZE_TYPE comes back as an Integer and is mapped back to its series through the
				// enum numbers.
				switch (SizeType.fromValue((Integer) dataSet.getValue("SIZE_TYPE")))
				{
					case DATABASE:
						// Each point is [start of local day in ms, size converted from bytes to
						// the requested unit].
						databaseData.put(new Object[] { startOfDayTimestamp, FileUtils.convertBytes(dataSet.getAsLong("SIZE"), unit) });
						break;
					case ELASTICSEARCH:
						elasticsearchData.put(new Object[] { startOfDayTimestamp, FileUtils.convertBytes(dataSet.getAsLong("SIZE"), unit) });
						break;
					case INSTALLATION_DIRECTORY:
						installationDirData.put(new Object[] { startOfDayTimestamp, FileUtils.convertBytes(dataSet.getAsLong("SIZE"), unit) });
						break;
					case FREE_DISK_SPACE:
						freeDiskSpaceData.put(new Object[] { startOfDayTimestamp, FileUtils.convertBytes(dataSet.getAsLong("SIZE"), unit) });
						break;
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		databaseUsage.put(FIELD_DATA, databaseData);
		elasticsearchUsage.put(FIELD_DATA, elasticsearchData);
		installationDirUsage.put(FIELD_DATA, installationDirData);
		freeDiskSpace.put(FIELD_DATA, freeDiskSpaceData);

		dailyDiskUsageReport.put(databaseUsage);
		dailyDiskUsageReport.put(elasticsearchUsage);
		dailyDiskUsageReport.put(installationDirUsage);
		dailyDiskUsageReport.put(freeDiskSpace);

		// The query used Long.MAX_VALUE for an open end, but the graph's x range ends at the
		// current time instead.
		return GraphDataHandler.prepareLineGraphData(startTime, endTime == null ? System.currentTimeMillis() : endTime, dailyDiskUsageReport, "", rb.getString("ueba.server_diagnostics.size") + " (" + unit + ")", true).toString();
	}

	/**
	 * Errors from getActiveDB only leave the description null. Errors from getDatabaseSize
	 * propagate to the caller.
	 */
	private static JSONObject getDatabaseInfo(ADSResourceBundle rb) throws Exception
	{
		if(isDiskUsageFromCache && databaseInfoCache != null)
		{
			return databaseInfoCache;
		}

		JSONObject databaseInfo = new JSONObject();

		String dbType = null;

		try
		{
			dbType = ChangeDBServer.getActiveDB();
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		JSONObject databaseSizeInfo = new JSONObject();

		// The size is passed through FileUtils.formatSize before it goes into the total field.
		databaseSizeInfo.put(FIELD_TOTAL, FileUtils.formatSize(getDatabaseSize()));

		databaseInfo.put(FIELD_NAME, rb.getString("ueba.server_diagnostics.database"));
		databaseInfo.put(FIELD_DESCRIPTION, dbType);
		databaseInfo.put(FIELD_SIZE, databaseSizeInfo);

		databaseInfoCache = databaseInfo;

		return databaseInfo;
	}

	/**
	 * Index sizes come from the running Elasticsearch node and the total from the data directory
	 * on disk. If the node is down, a previous cache is returned even when noCache was asked. With
	 * no cache, an all-zero section is returned and not cached, so the next call tries again.
	 */
	private static JSONObject getElasticsearchInfo(ADSResourceBundle rb) throws Exception
	{
		if(isDiskUsageFromCache && elasticsearchInfoCache != null)
		{
			return elasticsearchInfoCache;
		}

		JSONObject elasticsearchInfo = new JSONObject();


		JSONObject elasticsearchSizeInfo = new JSONObject();
		JSONArray elasticsearchDetails = new JSONArray();

		long reportsSize = 0, alertsSize = 0, totalSize = 0, othersSize = 0;

		if(ESUtil.isElasticsearchStarted())
		{

			String esDataPath = UebaPaths.ES_DATA_PATH;

			// Both arguments are index name patterns, so each size covers every index that matches
			// the pattern.
			reportsSize = ESIndexer.getIndexSize("ueba_anomalies_*");

			alertsSize = ESIndexer.getIndexSize("ueba_alerts_*");

			totalSize = FileUtils.getSizeOfDirectory(esDataPath);

			// Example: directory 10 GB, alerts 2 GB, reports 5 GB gives others 3 GB.
			othersSize = totalSize - (alertsSize + reportsSize);
		}
		else if(elasticsearchInfoCache != null)
		{
			return elasticsearchInfoCache;
		}

		JSONObject reportDetails = new JSONObject();
		JSONObject alertDetails = new JSONObject();
		JSONObject otherDetails = new JSONObject();

		elasticsearchSizeInfo.put(FIELD_TOTAL, FileUtils.formatSize(totalSize));

		// Detail names are resource keys passed through untranslated, while the section name at
		// the top is translated through rb.
		reportDetails.put(FIELD_NAME, "ueba.server_diagnostics.report_data");
		reportDetails.put(FIELD_SIZE, FileUtils.formatSize(reportsSize));
		reportDetails.put(FIELD_PERCENTAGE, percentage(reportsSize, totalSize));

		alertDetails.put(FIELD_NAME, "ueba.server_diagnostics.alert_data");
		alertDetails.put(FIELD_SIZE, FileUtils.formatSize(alertsSize));
		alertDetails.put(FIELD_PERCENTAGE, percentage(alertsSize, totalSize));

		otherDetails.put(FIELD_NAME, "ueba.server_diagnostics.others");
		otherDetails.put(FIELD_SIZE, FileUtils.formatSize(othersSize));
		otherDetails.put(FIELD_PERCENTAGE, percentage(othersSize, totalSize));

		elasticsearchDetails.put(reportDetails);
		elasticsearchDetails.put(alertDetails);
		elasticsearchDetails.put(otherDetails);

		elasticsearchInfo.put(FIELD_NAME, rb.getString("ueba.server_diagnostics.elasticsearch"));
		elasticsearchInfo.put(FIELD_DESCRIPTION, UebaPaths.ES_DATA_PATH);
		elasticsearchInfo.put(FIELD_SIZE, elasticsearchSizeInfo);
		elasticsearchInfo.put(FIELD_DETAILS, elasticsearchDetails);

		// The node state is checked again here, so a result built while the node was running is
		// the only kind that gets cached.
		if(ESUtil.isElasticsearchStarted())
		{
			elasticsearchInfoCache = elasticsearchInfo;
		}

		return elasticsearchInfo;
	}

	/**
	 * Splits the installation directory into logs, scheduled reports, archive, backup and the
	 * remainder. Each percentage is taken against the whole directory size.
	 */
	private static JSONObject getInstallationDirInfo(ADSResourceBundle rb) throws Exception
	{
		if(isDiskUsageFromCache && installationDirInfoCache != null)
		{
			return installationDirInfoCache;
		}

		JSONObject installationDirInfo = new JSONObject();
		JSONObject installationDirSizeInfo = new JSONObject();
		JSONArray installationDirDetails = new JSONArray();

		long installationDirSize = FileUtils.getSizeOfDirectory(UebaPaths.UEBA_ROOT_DIR);

		long logsSize = FileUtils.getSizeOfDirectory(UebaPaths.UEBA_LOGS);
		long archiveSize = FileUtils.getSizeOfDirectory(UebaPaths.UEBA_ARCHIVE);
		long scheduledReportsSize = FileUtils.getSizeOfDirectory(UebaPaths.UEBA_SCHEDULED_REPORTS);
		long backupSize = FileUtils.getSizeOfDirectory(UebaPaths.UEBA_DB_BACKUP);

		// The archive size is not subtracted here. Example: root 100, logs 20, reports 5, backup
		// 15 gives others 60, which is 60%.
		long othersSize = installationDirSize - (logsSize + scheduledReportsSize + backupSize);

		JSONObject logDetails = new JSONObject();
		JSONObject archiveDetails = new JSONObject();
		JSONObject scheduledReportDetails = new JSONObject();
		JSONObject otherDetails = new JSONObject();
		JSONObject backupDetails = new JSONObject();

		installationDirSizeInfo.put(FIELD_TOTAL, FileUtils.formatSize(installationDirSize));

		logDetails.put(FIELD_NAME, "ueba.server_diagnostics.logs");
		logDetails.put(FIELD_PATH, UebaPaths.UEBA_LOGS);
		logDetails.put(FIELD_SIZE, FileUtils.formatSize(logsSize));
		logDetails.put(FIELD_PERCENTAGE, percentage(logsSize, installationDirSize));

		scheduledReportDetails.put(FIELD_NAME, "ueba.server_diagnostics.scheduled_reports");
		scheduledReportDetails.put(FIELD_PATH, UebaPaths.UEBA_SCHEDULED_REPORTS);
		scheduledReportDetails.put(FIELD_SIZE, FileUtils.formatSize(scheduledReportsSize));
		scheduledReportDetails.put(FIELD_PERCENTAGE, percentage(scheduledReportsSize, installationDirSize));

		archiveDetails.put(FIELD_NAME, "ueba.server_diagnostics.archive");
		archiveDetails.put(FIELD_PATH, UebaPaths.UEBA_ARCHIVE);
		archiveDetails.put(FIELD_SIZE, FileUtils.formatSize(archiveSize));
		// The archive row always shows 0 percent, whatever its size.
		archiveDetails.put(FIELD_PERCENTAGE, 0d);

		// A delete option is attached only when the folder holds content. deleteName is a resource
		// key and deletePath an absolute path.
		if (directoryExistsAndNotEmpty(UebaPaths.UEBA_ARCHIVE))
		{
			archiveDetails.put(FIELD_DELETE_NAME, "ueba.server_diagnostics.archive_logs");
			archiveDetails.put(FIELD_DELETE_PATH, UebaPaths.UEBA_ARCHIVE);
		}

		otherDetails.put(FIELD_NAME, "ueba.server_diagnostics.others");
		otherDetails.put(FIELD_PATH, UebaPaths.UEBA_ROOT_DIR);
		otherDetails.put(FIELD_SIZE, FileUtils.formatSize(othersSize));
		otherDetails.put(FIELD_PERCENTAGE, percentage(othersSize, installationDirSize));

		// The patch folder's delete option is attached to the "others" row.
		if (directoryExistsAndNotEmpty(UebaPaths.UEBA_PATCH))
		{
			otherDetails.put(FIELD_DELETE_NAME, "ueba.server_diagnostics.patch_folder");
			otherDetails.put(FIELD_DELETE_PATH, UebaPaths.UEBA_PATCH);
		}

		backupDetails.put(FIELD_NAME, "ueba.server_diagnostics.backup");
		backupDetails.put(FIELD_PATH, UebaPaths.UEBA_DB_BACKUP);
		backupDetails.put(FIELD_SIZE, FileUtils.formatSize(backupSize));
		backupDetails.put(FIELD_PERCENTAGE, percentage(backupSize, installationDirSize));

		installationDirDetails.put(logDetails);
		installationDirDetails.put(scheduledReportDetails);
		installationDirDetails.put(archiveDetails);
		installationDirDetails.put(otherDetails);
		installationDirDetails.put(backupDetails);

		installationDirInfo.put(FIELD_NAME, rb.getString("ueba.server_diagnostics.installation_directory") );
		installationDirInfo.put(FIELD_DESCRIPTION, UebaPaths.UEBA_ROOT_DIR);
		installationDirInfo.put(FIELD_SIZE, installationDirSizeInfo);
		installationDirInfo.put(FIELD_DETAILS, installationDirDetails);

		installationDirInfoCache = installationDirInfo;

		return installationDirInfo;
	}

	/**
	 * Uses usable space, the bytes this JVM can write to, as free, so used = total − usable.
	 * Example: 500 GB total and 200 GB usable gives 300 GB used, 60%. File.getTotalSpace returns 0
	 * for a path that is not a partition, and percentage then gives 0.
	 */
	private static JSONObject getInstallationDriveInfo(ADSResourceBundle rb)
	{
		if(isDiskUsageFromCache && installationDriveInfoCache != null)
		{
			return installationDriveInfoCache;
		}

		JSONObject installationDriveInfo = new JSONObject();
		JSONObject installationDriveSizeInfo = new JSONObject();

		File installationDrive = FileUtils.getWorkingDrivePath().toFile();

		long totalSpace = installationDrive.getTotalSpace();
		long freeSpace = installationDrive.getUsableSpace();
		long usedSpace = totalSpace - freeSpace;

		installationDriveSizeInfo.put(FIELD_TOTAL, FileUtils.formatSize(totalSpace));
		installationDriveSizeInfo.put(FIELD_FREE, FileUtils.formatSize(freeSpace));
		installationDriveSizeInfo.put(FIELD_USED, FileUtils.formatSize(usedSpace));
		installationDriveSizeInfo.put(FIELD_PERCENTAGE, percentage(usedSpace, totalSpace));

		installationDriveInfo.put(FIELD_NAME, rb.getString("ueba.server_diagnostics.installation_drive"));
		installationDriveInfo.put(FIELD_DESCRIPTION, installationDrive.toString());
		installationDriveInfo.put(FIELD_SIZE, installationDriveSizeInfo);

		installationDriveInfoCache = installationDriveInfo;

		return installationDriveInfo;
	}

	/**
	 * The root's path field is only the directory's name. getChildDirectories resolves a value
	 * equal to UEBA_ROOT_DIR_NAME to the installation directory itself.
	 */
	private static JSONArray getRootDirectoryInfo() throws Exception
	{
		JSONArray directoryTreeInfo = new JSONArray();
		JSONObject entry = new JSONObject();

		Path rootDirPath = Paths.get(UebaPaths.UEBA_ROOT_DIR);

		String rootDirName = rootDirPath.getFileName().toString();

		entry.put(FIELD_NAME, rootDirName);
		entry.put(FIELD_PARENT, "#");
		entry.put(FIELD_PATH, rootDirName);
		entry.put(FIELD_HAS_CHILD_DIRECTORIES, hasChildDirectories(rootDirPath));

		directoryTreeInfo.put(entry);

		return directoryTreeInfo;
	}

	private static JSONArray getRootDirectorySizeInfo() throws IOException
	{
		JSONArray rootDirectorySizeInfo = new JSONArray();
		JSONObject entry = new JSONObject();

		Path rootDirPath = Paths.get(UebaPaths.UEBA_ROOT_DIR);

		long rootDirSize = FileUtils.getSizeOfDirectory(rootDirPath);

		// The id equals the path value of the root tree entry.
		entry.put(FIELD_ID, rootDirPath.getFileName().toString());
		entry.put(FIELD_SIZE, FileUtils.formatSize(rootDirSize));

		rootDirectorySizeInfo.put(entry);

		return rootDirectorySizeInfo;
	}

	/**
	 * Lists the direct subdirectories of one tree node and attaches any delete option for them.
	 * Returns a one-element array holding a message string when the path does not exist or lies
	 * outside the installation directory.
	 */
	private static JSONArray getChildDirectories(String currentDirectory, ADSResourceBundle rb) throws Exception
	{
		JSONArray entries = new JSONArray();

		// The name of the installation directory itself maps to its absolute path. Any other value
		// is appended to the root path.
		String currentDirPath = currentDirectory.equals(UebaPaths.UEBA_ROOT_DIR_NAME)
			? UebaPaths.UEBA_ROOT_DIR : UebaPaths.UEBA_ROOT_DIR + File.separator + currentDirectory;

		Path parentDirPath = Paths.get(currentDirPath);

		// only directories inside the installation directory may be listed
		if(!Files.exists(parentDirPath) || !parentDirPath.normalize().startsWith(Paths.get(UebaPaths.UEBA_ROOT_DIR).normalize()))
		{
			return entries.put("Unauthorised path");
		}

		// Keys are the nodes that show a delete option, and values are [label, folder that is
		// cleaned]. Archive cleaning is offered on the logs node and direct reports on the report
		// history node. Lookup uses Path equality, so a listed child must match the configured
		// path in the same textual form.
		Map<Path, Object[]> deletePaths = new HashMap<>();

		Path logsPath = Paths.get(UebaPaths.UEBA_LOGS);
		Path patchPath = Paths.get(UebaPaths.UEBA_PATCH);
		Path archiveLogsPath = Paths.get(UebaPaths.UEBA_ARCHIVE);
		Path reportHistoryPath = Paths.get(UebaPaths.UEBA_REPORT_HISTORY);
		Path directReportsPath = Paths.get(UebaPaths.UEBA_DIRECT_REPORTS);

		if (directoryExistsAndNotEmpty(archiveLogsPath.toString()))
		{
			deletePaths.put(logsPath, new Object[] {rb.getString("ueba.server_diagnostics.archive_logs"), archiveLogsPath.toString()});
		}

		if (directoryExistsAndNotEmpty(patchPath.toString()))
		{
			deletePaths.put(patchPath, new Object[] {rb.getString("ueba.server_diagnostics.patch_folder"), patchPath.toString()});
		}

		if (directoryExistsAndNotEmpty(directReportsPath.toString()))
		{
			deletePaths.put(reportHistoryPath, new Object[] {rb.getString("ueba.server_diagnostics.direct_reports"), directReportsPath.toString()});
		}

		iterateChildDirectories(parentDirPath, path -> {
			try
			{
				JSONObject entry = new JSONObject();

				// Builds the path relative to the root. Example: the child "old" under "logs"
				// becomes "logs/old", using the platform separator.
				String fieldPath = currentDirectory.equals(UebaPaths.UEBA_ROOT_DIR_NAME) ? path.getFileName().toString() : (currentDirectory + File.separator + path.getFileName());

				entry.put(FIELD_NAME, path.getFileName());
				entry.put(FIELD_PARENT, currentDirectory);
				entry.put(FIELD_PATH, fieldPath);
				entry.put(FIELD_HAS_CHILD_DIRECTORIES, hasChildDirectories(path));

				if (deletePaths.containsKey(path))
				{
					entry.put(FIELD_DELETE_NAME, deletePaths.get(path)[0]);
					entry.put(FIELD_DELETE_PATH, deletePaths.get(path)[1]);
				}

				entries.put(entry);
			}
			catch (IOException e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		});

		return entries;
	}

	/**
	 * Same path resolution and refusal as getChildDirectories. Each id equals the path field that
	 * method gives the same child.
	 */
	private static JSONArray getChildDirectorySizes(String currentDirectory) throws IOException
	{
		JSONArray entries = new JSONArray();

		String currentDirPath = currentDirectory.equals(UebaPaths.UEBA_ROOT_DIR_NAME)
			? UebaPaths.UEBA_ROOT_DIR : UebaPaths.UEBA_ROOT_DIR + File.separator + currentDirectory;

		Path parentDirPath = Paths.get(currentDirPath);

		// only directories inside the installation directory may be listed
		if(!Files.exists(parentDirPath) || !parentDirPath.normalize().startsWith(Paths.get(UebaPaths.UEBA_ROOT_DIR).normalize()))
		{
			return entries.put("Unauthorised path");
		}

		iterateChildDirectories(parentDirPath, path -> {
			try
			{
				JSONObject entry = new JSONObject();

				// Walks the whole subtree of each child, so the cost grows with the number of
				// files below it.
				long sizeOfDirectory = FileUtils.getSizeOfDirectory(path);

				entry.put(FIELD_ID, currentDirectory.equals(UebaPaths.UEBA_ROOT_DIR_NAME) ? path.getFileName() : (currentDirectory + File.separator + path.getFileName()));
				entry.put(FIELD_SIZE, FileUtils.formatSize(sizeOfDirectory));

				entries.put(entry);
			}
			catch (IOException e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		});

		return entries;
	}

	/**
	 * Lists only the immediate entries and keeps the directories. try-with-resources closes the
	 * stream so the directory handle is released.
	 */
	private static void iterateChildDirectories(Path parentDirPath, Consumer<Path> callback) throws IOException
	{
		try (Stream<Path> children = Files.list(parentDirPath))
		{
			children.filter(path -> path.toFile().isDirectory())
					.forEach(callback);
		}
	}

	/**
	 * anyMatch stops at the first subdirectory it finds.
	 */
	private static boolean hasChildDirectories(Path parentDirPath) throws IOException
	{
		try (Stream<Path> children = Files.list(parentDirPath))
		{
			return children.anyMatch(path -> path.toFile().isDirectory());
		}
	}

	/**
	 * The derived query groups rows by local day, floor((TIMESTAMP + offset) / day), and
	 * SIZE_TYPE, and takes the latest timestamp per group: max(TIMESTAMP + offset) − offset. The
	 * outer query joins on SIZE_TYPE and TIMESTAMP = MAX_TIMESTAMP, so only the last sample per
	 * type per local day within [start, end] is returned, in ascending time.
	 */
	private static SelectQuery getDiskSpaceReportQuery(Long startTime , Long endTime) {

		Table baseTable = Table.getTable("DiskUsageTimeseries");
		SelectQuery selectQuery = new SelectQueryImpl(baseTable);
		SelectQuery joinQuery = new SelectQueryImpl(baseTable);

		int DAY_IN_MILLIS = 86400000;

		Column uniqueIdColumn = Column.getColumn("DiskUsageTimeseries", "UNIQUE_ID");
		Column sizeTypeColumn = Column.getColumn("DiskUsageTimeseries", "SIZE_TYPE");
		Column timestampColumn = Column.getColumn("DiskUsageTimeseries", "TIMESTAMP");
		Column sizeColumn = Column.getColumn("DiskUsageTimeseries", "SIZE");

		Column offsetTimestampColumn = Column.createOperation(Operation.operationType.ADD,timestampColumn,timestampOffset);
		Column maxOffsetTimestampColumn = offsetTimestampColumn.maximum();
		// Example at +05:30: 154,800,000 + 19,800,000 = 174,600,000, and / 86,400,000 = 2.02,
		// which floors to day 2.
		Column timestampDivisionColumn = Column.createOperation(Operation.operationType.DIVIDE,offsetTimestampColumn,DAY_IN_MILLIS);
		Column timestampDivisionFloorColumn = Column.createFunction("FLOAT_CAST_INT_FLOOR", new Object[]{timestampDivisionColumn});
		Column maxTimestampColumn = Column.createOperation(Operation.operationType.SUBTRACT,maxOffsetTimestampColumn,timestampOffset);

		SortColumn timestampSortColumn = new SortColumn(timestampColumn, true);

		offsetTimestampColumn.setColumnAlias("OFFSET_TIMESTAMP");
		maxOffsetTimestampColumn.setColumnAlias("MAX_OFFSET_TIMESTAMP");
		timestampDivisionColumn.setColumnAlias("TIMESTAMP_DIVISION");
		timestampDivisionFloorColumn.setColumnAlias("TIMESTAMP_DIVISION_FLOOR");
		maxTimestampColumn.setColumnAlias("MAX_TIMESTAMP");
		timestampDivisionColumn.setType(Types.INTEGER);
		timestampDivisionFloorColumn.setType(Types.INTEGER);
		maxTimestampColumn.setType(Types.INTEGER);

		// comparators: 4 = greater or equal, 6 = less or equal
		Criteria criteria = new Criteria(timestampColumn, startTime, 4);
		criteria = criteria.and(new Criteria(timestampColumn, endTime, 6));

		List<Column> groupByColumns = new ArrayList<>();
		groupByColumns.add(timestampDivisionFloorColumn);
		groupByColumns.add(sizeTypeColumn);

		GroupByClause group = new GroupByClause(groupByColumns);

		joinQuery.addSelectColumn(timestampDivisionFloorColumn);
		joinQuery.addSelectColumn(sizeTypeColumn);
		joinQuery.addSelectColumn(maxTimestampColumn);
		joinQuery.setGroupByClause(group);
		// The inner query is bounded only by the end time. Groups before the start are still
		// removed, because the outer criteria filter on the matched timestamp.
		joinQuery.setCriteria(new Criteria(timestampColumn,endTime, 6));

		DerivedTable derivedTable = new DerivedTable(baseTable.getTableName()+"JoinQuery",joinQuery);

		Join join = new Join(baseTable,derivedTable,new String[]{"SIZE_TYPE",timestampColumn.getColumnAlias()},new String[]{"SIZE_TYPE",maxTimestampColumn.getColumnAlias()},2);

		selectQuery.addSelectColumn(uniqueIdColumn);
		selectQuery.addSelectColumn(timestampColumn);
		selectQuery.addSelectColumn(sizeTypeColumn);
		selectQuery.addSelectColumn(sizeColumn);
		selectQuery.addJoin(join);
		selectQuery.setCriteria(criteria);
		selectQuery.addSortColumn(timestampSortColumn);
		selectQuery.setRange(new Range(0, Integer.MAX_VALUE));
		return selectQuery;
	}

	/**
	 * The existence test runs first, so FileUtils.isEmpty is never called on a missing path.
	 */
	private static boolean directoryExistsAndNotEmpty(String directory) throws IOException
	{
		return Files.exists(Paths.get(directory)) && !FileUtils.isEmpty(directory);
	}

	/**
	 * A zero total gives 0 instead of NaN or Infinity. Example: 25 of 200 gives 12.5.
	 */
	private static double percentage(double value, double total)
	{
		return (total != 0d) ? (value / total) * 100 : 0d;
	}

	/**
	 * Resolves the offset of the user.timezone zone at class load. Example: Asia/Kolkata is
	 * +05:30, which is 19,800 s or 19,800,000 ms. The value stays fixed afterwards, even across a
	 * daylight-saving change.
	 */
	private static void setTimestampOffset()
	{
		LocalDateTime localDateTime = LocalDateTime.now();
		ZoneId zoneId = ZoneId.of(System.getProperty("user.timezone"));
		ZonedDateTime zonedDateTime = localDateTime.atZone(zoneId);
		ZoneOffset zoneOffset = zonedDateTime.getOffset();
		timestampOffset = (long) zoneOffset.getTotalSeconds() * 1000;
	}

	/**
	 * For postgres, the size of the PGSQL directory. For mssql, the size column counts 8 KB pages,
	 * so 128,000 pages × 8 × 1024 = 1,048,576,000 bytes, and if several rows match only the last
	 * one read is kept. Any other database type gives 0.
	 */
	private static long getDatabaseSize() throws Exception
	{
		String dbType = ChangeDBServer.getActiveDB();

		String MSSQL_SIZE_QUERY = "SELECT size * 8 * 1024 FROM sys.database_files WHERE TYPE = 0";

		long dbSize = 0;

		switch (dbType)
		{
			case "postgres" :
				dbSize = FileUtils.getSizeOfDirectory(Paths.get(UebaPaths.PGSQL));
				break;
			case "mssql" :

				DataSet dataSet = null;
				Connection connection = null;

				try
				{
					connection = RelationalAPI.getInstance().getConnection();
					dataSet = RelationalAPI.getInstance().executeQuery(MSSQL_SIZE_QUERY, connection);
					while (dataSet.next())
					{
						dbSize = (long) dataSet.getAsLong(1);
					}
				}
				catch(Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				finally
				{
					DBUtil.closeDataSetAndConnection(dataSet, connection);
				}
				break;
		}

		return dbSize;
	}

	/**
	 * Writes a sample stamped with the current time and logs the four sizes.
	 */
	public static void updateDiskUsageDb()
	{
		updateDiskUsageDb(System.currentTimeMillis(), true);
	}

	/**
	 * Writes four rows with the same timestamp, one per SizeType, in a single add. An exception
	 * before the add is logged and nothing is written. FREE_DISK_SPACE stores usable space.
	 */
	private static void updateDiskUsageDb(Long timestamp, boolean isLogNeeded)
	{
		try
		{
			File installationDrive = FileUtils.getWorkingDrivePath().toFile();

			HashMap<SizeType, Long> sizes = new HashMap<>();

			long dbSize = getDatabaseSize();

			sizes.put(SizeType.DATABASE, dbSize);

			long esDirectorySize = FileUtils.getSizeOfDirectory(UebaPaths.ES_DATA_PATH);

			sizes.put(SizeType.ELASTICSEARCH, esDirectorySize);

			long rootDirectorySize = FileUtils.getSizeOfDirectory(UebaPaths.UEBA_ROOT_DIR);

			sizes.put(SizeType.INSTALLATION_DIRECTORY, rootDirectorySize);

			long installationDriveSize = installationDrive.getUsableSpace();

			sizes.put(SizeType.FREE_DISK_SPACE, installationDriveSize);

			if(isLogNeeded)
			{
				LogWriter.GENERAL.info("Database size -> " + dbSize);
				LogWriter.GENERAL.info("ElasticSearch Directory size -> " + esDirectorySize);
				LogWriter.GENERAL.info("Installation Directory size -> " + rootDirectorySize);
				LogWriter.GENERAL.info("Installation Drive size -> " + installationDriveSize);
			}

			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();

			for (SizeType sizeType : SizeType.values())
			{
				Row row = new Row("DiskUsageTimeseries");
				row.set("TIMESTAMP", timestamp);
				row.set("SIZE", sizes.get(sizeType));
				row.set("SIZE_TYPE", sizeType.getValue());
				dataObject.addRow(row);
			}

			CommonUtil.getPersistence().add(dataObject);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Accepts only the three exact, case-sensitive names and maps each to a fixed folder,
	 * returning cleanDirectory's result. Any other name, or an exception, gives false.
	 */
	public static boolean deleteFileEntry(String folder)
	{
		try
		{
			switch (folder)
			{
				case "archive":
					return FileUtils.cleanDirectory(UebaPaths.UEBA_ARCHIVE);
				case "Patch":
					return FileUtils.cleanDirectory(UebaPaths.UEBA_PATCH);
				case "DirectReports":
					return FileUtils.cleanDirectory(UebaPaths.UEBA_DIRECT_REPORTS);
				default:
					return false;
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

}
