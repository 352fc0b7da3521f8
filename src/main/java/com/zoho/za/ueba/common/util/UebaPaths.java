package com.zoho.za.ueba.common.util;

import java.io.File;

/**
 * Folders of the installation, all derived from the server.home system property (the working
 * directory when it is unset) when this class is first used. The Elasticsearch node runs from
 * ES_PATH, so the "./../" paths its elasticsearch.yml names (esdata, logs/eslogs, repo) land
 * directly under the root, beside the server's own folders.
 */
public class UebaPaths {

	private UebaPaths() {
	}

	/**
	 * Static finals are set in the order they are declared. This must stay above every field built
	 * from it, or those fields would be built from null ("null/logs").
	 */
	public static final String UEBA_ROOT_DIR = getRootDir();

	/**
	 * The root folder's own name, used by the disk analysis to tell the root from its children.
	 */
	public static final String UEBA_ROOT_DIR_NAME = new File(UEBA_ROOT_DIR).getName();

	public static final String UEBA_LOGS = UEBA_ROOT_DIR + File.separator + "logs";

	/**
	 * Rolled-over server logs, kept inside the logs folder.
	 */
	public static final String UEBA_ARCHIVE = UEBA_LOGS + File.separator + "archive";

	public static final String UEBA_PATCH = UEBA_ROOT_DIR + File.separator + "Patch";

	public static final String UEBA_DB_BACKUP = UEBA_ROOT_DIR + File.separator + "Backup";

	/**
	 * Data folder of the bundled PostgreSQL server.
	 */
	public static final String PGSQL = UEBA_ROOT_DIR + File.separator + "pgsql";

	/**
	 * Exported reports: the ReportExportPath system property when set, as the exporters use it,
	 * else ReportHistory under the root.
	 */
	public static final String UEBA_REPORT_HISTORY = trimSeparator(System.getProperty("ReportExportPath", UEBA_ROOT_DIR + File.separator + "ReportHistory"));

	public static final String UEBA_DIRECT_REPORTS = UEBA_REPORT_HISTORY + File.separator + "DirectReports";

	public static final String UEBA_SCHEDULED_REPORTS = UEBA_REPORT_HISTORY + File.separator + "ScheduledReports";

	/**
	 * The Elasticsearch home; its launcher runs from here, so the pid file is written here.
	 */
	public static final String ES_PATH = UEBA_ROOT_DIR + File.separator + "elasticsearch";

	public static final String ES_BIN = ES_PATH + File.separator + "bin";

	public static final String ES_CONF_PATH = ES_PATH + File.separator + "config";

	public static final String ES_JVM_OPTIONS_PATH = ES_CONF_PATH + File.separator + "jvm.options";

	public static final String ES_DATA_PATH = UEBA_ROOT_DIR + File.separator + "esdata";

	/**
	 * Elasticsearch logs sit inside the server logs folder, not under ES_PATH.
	 */
	public static final String ES_LOGS_PATH = UEBA_LOGS + File.separator + "eslogs";

	/**
	 * The archive is in an "ES" folder under the root, apart from ES_PATH.
	 */
	public static final String ES_ARCHIVE_PATH = UEBA_ROOT_DIR + File.separator + "ES" + File.separator + "archive";

	private static String getRootDir() {
		String serverHome = System.getProperty("server.home");
		File root = new File(serverHome == null || serverHome.trim().isEmpty() ? "." : serverHome.trim());
		try {
			// The canonical path resolves "." and "..", so UEBA_ROOT_DIR_NAME is the folder's real
			// name rather than ".".
			return root.getCanonicalPath();
		} catch (Exception e) {
			// If the canonical path cannot be resolved, the absolute path is used, which may still
			// hold "." segments.
			return root.getAbsolutePath();
		}
	}

	private static String trimSeparator(String path) {
		String trimmed = path;
		// The length > 1 check keeps a lone "/" root intact.
		while (trimmed.length() > 1 && (trimmed.endsWith("/") || trimmed.endsWith("\\"))) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return trimmed;
	}
}
