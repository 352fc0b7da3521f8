package com.zoho.za.ueba.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.jni.ADSNativeHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.admin.Credential;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.scheduler.CalendarScheduleImpl;
import com.zoho.za.ueba.common.scheduler.CalendarScheduleImpl.RepeatFrequency;
import com.zoho.za.ueba.common.scheduler.DomainSyncScheduleTask;
import com.zoho.za.ueba.common.scheduler.ScheduleManager;
import com.zoho.za.ueba.common.scheduler.UEBABaseScheduleImpl.UnitofTime;
import com.zoho.za.ueba.common.util.StringUtil;
import com.zoho.za.ueba.server.adsync.SyncInitiator;
import com.zoho.za.ueba.server.adsync.SyncObjectsConfig;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.NoPermissionException;

import org.json.JSONObject;

/**
 * Adds and edits the Active Directory domains users are imported from: the framework's domain row
 * (ADSDomainHandler.tableName, with its controllers in DC_LIST and DEFAULT_NAMING_CONTEXT, which the
 * sync's directory queries start from) and credential row, the product's
 * UEBAConfiguredDomains row, and the domain's calendar sync schedule, which runs
 * DomainSyncScheduleTask. Domains that came from the integrated product's DB sync and could not be
 * added are kept in UEBAUnConfiguredDomains. Never instantiated.
 */
public class DomainHandler {

	private DomainHandler() {
	}

	private static final String UEBA_DOMAINS = "UEBAConfiguredDomains";
	private static final String UNCONFIGURED_DOMAINS = "UEBAUnConfiguredDomains";
	private static final String DELETED_DOMAIN_USERS = "UEBADeletedDomainUserDetails";

	public static final String SUCCESS = "success";
	private static final String SUCCESS_MSG = "ads.domain_confg.native.success.configured";
	private static final String INVALID_PARAMETERS = "ueba.domain_confg.domain.invalid_parameters";
	private static final String ALREADY_CONFIGURED = "ueba.domain_confg.domain.already_configured";
	private static final String NOT_CONFIGURED = "ueba.domain_confg.domain.not_configured";
	private static final String SAVE_FAILED = "ueba.domain_confg.domain.save_failed";
	private static final String SYNC_NOT_STARTED = "ueba.import_users.not_started";
	private static final String ERR_INVALID_PASSWORD = "ueba.import_users.err_msg_invalid_passwor";
	private static final String ERR_NO_READ_PERMISSION = "ueba.import_users.err_msg_no_read_permission";
	private static final String ERR_AUTH_PROBLEM = "ueba.import_users.err_msg_auth_problem";
	private static final String ERR_SERVER_NOT_OPERATIONAL = "ueba.import_users.err_msg_server_not_oper";

	/**
	 * Active Directory puts the reason of a refused bind into the LDAP error 49 text as
	 * "data <code>"; each code is a credential problem the user can fix.
	 */
	private static final String[][] CREDENTIAL_ERRORS = {
		{ "data 525", "ueba.import_users.err_msg_user_not_found" },
		{ "data 52e", ERR_INVALID_PASSWORD },
		{ "data 530", "ueba.import_users.err_msg_logon_time_restricted" },
		{ "data 531", "ueba.import_users.err_msg_workstation_restricted" },
		{ "data 532", "ueba.import_users.err_msg_password_expired" },
		{ "data 533", "ueba.import_users.err_msg_account_disabled" },
		{ "data 701", "ueba.import_users.err_msg_account_expired" },
		{ "data 773", "ueba.import_users.err_msg_must_reset_password" },
		{ "data 775", "ueba.import_users.err_msg_account_locked" } };

	/**
	 * The schedule a domain gets when nobody chose one: a daily sync at midnight.
	 */
	private static JSONObject getDefaultScheduleInfo() {
		JSONObject scheduleInfo = new JSONObject();
		scheduleInfo.put("sync_freq", "daily");
		scheduleInfo.put("sync_hr", "00");
		scheduleInfo.put("sync_min", "00");
		return scheduleInfo;
	}

	/**
	 * Adds a domain from the settings page. On success the domain's first (full) sync is started;
	 * the caller then creates its schedule. Returns {isSuccess, statusMsg}; statusMsg is a message
	 * key.
	 */
	public static JSONObject addDomain(String domainName, List<String> dcList, Credential credential) {
		// A null credential gives empty user name and password for the bind, and no credential
		// row.
		String userName = credential == null ? null : credential.getUserName();
		String password = credential == null ? null : credential.getPassword();
		return addDomain(domainName, dcList, userName, password, false);
	}

	/**
	 * Adds a domain. isAutoConfigured is true for a domain that came from the integrated product (DB
	 * sync): nobody waits for the answer there, so the domain also gets the default schedule, and a
	 * failure is kept in UEBAUnConfiguredDomains for the notification.
	 */
	public static JSONObject addDomain(String domainName, List<String> dcList, String userName, String password, boolean isAutoConfigured) {
		JSONObject result = new JSONObject();
		String status;
		long domainId = -1;
		// Blank names are refused before any lookup. The trimmed name is used for the duplicate
		// check and for every step after it.
		if (domainName == null || domainName.trim().isEmpty()) {
			status = INVALID_PARAMETERS;
		} else if (getUEBADomainId(domainName.trim()) > 0) {
			status = ALREADY_CONFIGURED;
		} else {
			domainName = domainName.trim();
			JSONObject names = null;
			try {
				// Nothing is stored until the bind succeeds and the domain entry can be read. The
				// returned names are what storeDomain writes.
				names = verifyDomain(getConnectionSettings(domainName, dcList, userName, password));
				status = SUCCESS;
			} catch (Exception e) {
				status = getErrorMessage(e);
				LogWriter.ADSYNC.info("DomainHandler.addDomain " + domainName + ": " + status + " (" + e + ")");
			}
			if (SUCCESS.equals(status)) {
				try {
					domainId = storeDomain(domainName, dcList, userName, password, names);
				} catch (Exception e) {
					status = SAVE_FAILED;
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			}
			// Only the auto-configured path records the failure. Blank names and duplicates never
			// reach this point, so they are never recorded.
			if (!SUCCESS.equals(status) && isAutoConfigured) {
				addUnConfiguredDomain(domainName, status);
			}
		}

		if (SUCCESS.equals(status)) {
			LogWriter.ADSYNC.info("DomainHandler.addDomain: domain " + domainName + " added with id " + domainId);
			// A new row has SYNC_SCHEDULE_ID 0, so an auto-configured domain gets the default
			// schedule here. Settings-page callers create their own schedule after this returns.
			if (isAutoConfigured && getScheduleId(domainId) == 0) {
				createSchedule(getDefaultScheduleInfo(), domainId);
			}
			// A failure to start the sync is only logged, and the add still reports success.
			startFirstSync(domainId);
			result.put("isSuccess", true);
			result.put("statusMsg", SUCCESS_MSG);
		} else {
			result.put("isSuccess", false);
			result.put("statusMsg", status);
		}
		return result;
	}

	/**
	 * Changes a configured domain's controllers and credential from the settings page. Returns
	 * "success" or a message key.
	 */
	public static String updateDomain(String domainName, List<String> dcList, Credential credential) {
		String userName = credential == null ? null : credential.getUserName();
		String password = credential == null ? null : credential.getPassword();
		return updateDomain(domainName, dcList, userName, password, false);
	}

	/**
	 * Changes a configured domain's controllers and credential after checking that they reach the
	 * domain. A domain known to the framework but not yet imported from becomes one. isAutoConfigured
	 * as for addDomain. Returns "success" or a message key.
	 */
	public static String updateDomain(String domainName, List<String> dcList, String userName, String password, boolean isAutoConfigured) {
		if (domainName == null || domainName.trim().isEmpty()) {
			return INVALID_PARAMETERS;
		}
		domainName = domainName.trim();
		// Unlike addDomain, the framework must already know the domain. It may lack a
		// UEBAConfiguredDomains row, which storeDomain then adds.
		Properties existing = GetDomainDetails.getDomainDetailsByName(domainName);
		if (existing == null) {
			return NOT_CONFIGURED;
		}
		String status;
		JSONObject names = null;
		try {
			// The framework row's DOMAIN_NAME is used rather than the caller's spelling, so the
			// stored name stays unchanged.
			names = verifyDomain(getConnectionSettings(existing.getProperty("DOMAIN_NAME"), dcList, userName, password));
			status = SUCCESS;
		} catch (Exception e) {
			status = getErrorMessage(e);
			LogWriter.ADSYNC.info("DomainHandler.updateDomain " + domainName + ": " + status + " (" + e + ")");
		}
		long domainId = -1;
		if (SUCCESS.equals(status)) {
			try {
				domainId = storeDomain(existing.getProperty("DOMAIN_NAME"), dcList, userName, password, names);
			} catch (Exception e) {
				status = SAVE_FAILED;
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		if (!SUCCESS.equals(status)) {
			if (isAutoConfigured) {
				addUnConfiguredDomain(domainName, status);
			}
			return status;
		}
		// A domain that has just become imported-from has SYNC_SCHEDULE_ID 0, so it gets the
		// default schedule. Unlike addDomain, no first sync is started.
		if (isAutoConfigured && getScheduleId(domainId) == 0) {
			createSchedule(getDefaultScheduleInfo(), domainId);
		}
		return SUCCESS;
	}

	/**
	 * The domain's sync schedule (UEBAConfiguredDomains.SYNC_SCHEDULE_ID); 0 when it has none.
	 */
	public static long getScheduleId(long domainId) {
		try {
			DataObject dobj = CommonUtil.getPersistence().get(UEBA_DOMAINS, new Criteria(Column.getColumn(UEBA_DOMAINS, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			if (!dobj.isEmpty()) {
				Object scheduleId = dobj.getFirstValue(UEBA_DOMAINS, "SYNC_SCHEDULE_ID");
				// A null column reads as no schedule, the same as 0. A lookup error also returns
				// 0.
				return scheduleId == null ? 0 : Long.parseLong(scheduleId.toString());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return 0;
	}

	/**
	 * The domain whose sync schedule this is; -1 when none.
	 */
	public static long getDomainIdFromScheduleId(Long scheduleId) {
		try {
			// Querying with 0 would match every domain without a schedule, so 0 and null return -1
			// without a lookup.
			if (scheduleId != null && scheduleId != 0) {
				DataObject dobj = CommonUtil.getPersistence().get(UEBA_DOMAINS, new Criteria(Column.getColumn(UEBA_DOMAINS, "SYNC_SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
				if (!dobj.isEmpty()) {
					return Long.parseLong(dobj.getFirstValue(UEBA_DOMAINS, "DOMAIN_ID").toString());
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return -1;
	}

	/**
	 * Creates the domain's calendar sync schedule from the settings form (sync_freq daily, weekly
	 * or monthly; sync_hr, sync_min; sync_day for weekly, the DAY_OF_WEEK value; sync_date for
	 * monthly) and stores its id in UEBAConfiguredDomains. Without sync_freq the default daily
	 * schedule is created; with any other frequency ("-") none. Returns the schedule id, 0 when none
	 * was created.
	 */
	public static long createSchedule(JSONObject scheduleInfo, long domainId) {
		try {
			// Missing info falls back to the daily default. A present but unknown sync_freq gets
			// null from getCalendarSchedule, and no schedule is created.
			if (scheduleInfo == null || !scheduleInfo.has("sync_freq")) {
				scheduleInfo = getDefaultScheduleInfo();
			}
			// The time in milliseconds gives each schedule of a domain its own name, e.g. "Domain
			// Sync Schedule : 3 : 1700000000000".
			String scheduleName = "Domain Sync Schedule : " + domainId + " : " + System.currentTimeMillis();
			CalendarScheduleImpl schedule = getCalendarSchedule(scheduleInfo, scheduleName, "Directory sync of domain " + domainId);
			if (schedule == null) {
				LogWriter.ADSYNC.info("DomainHandler.createSchedule: no sync schedule for domain " + domainId);
				return 0;
			}
			// The schedule id exists only after createSchedule, and only then is it stored on the
			// domain row.
			schedule.createSchedule();
			long scheduleId = Long.parseLong(schedule.getScheduleId().toString());
			setScheduleId(domainId, scheduleId);
			LogWriter.ADSYNC.info("DomainHandler.createSchedule: schedule " + scheduleId + " for domain " + domainId);
			return scheduleId;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return 0;
	}

	/**
	 * Changes the domain's sync schedule to the form's values (as createSchedule). Without sync_freq
	 * nothing changes; a frequency other than daily, weekly or monthly removes the schedule. A domain
	 * without a calendar schedule gets a new one.
	 */
	public static void updateSchedule(JSONObject scheduleInfo, long domainId) {
		try {
			// A missing sync_freq means the form left the schedule alone. Unlike createSchedule,
			// there is no fallback to the default.
			if (scheduleInfo == null || !scheduleInfo.has("sync_freq")) {
				return;
			}
			long scheduleId = getScheduleId(domainId);
			Persistence persistence = CommonUtil.getPersistence();
			DataObject calendarDO = null;
			if (scheduleId != 0) {
				calendarDO = persistence.get("Calendar", new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			}
			// Name and description are not used here, because only the calendar fields are copied
			// into the existing row.
			CalendarScheduleImpl schedule = getCalendarSchedule(scheduleInfo, "", "");
			// This covers three cases: scheduling turned off (schedule null), no schedule yet, or
			// a schedule without a Calendar row. The old schedule is deleted and the id reset to 0
			// before any new one is made.
			if (schedule == null || calendarDO == null || calendarDO.isEmpty()) {
				if (scheduleId != 0) {
					ScheduleManager.deleteSchedule(scheduleId);
					setScheduleId(domainId, 0);
				}
				if (schedule != null) {
					createSchedule(scheduleInfo, domainId);
				}
				return;
			}
			// Every calendar field is written, so fields left over from the previous frequency,
			// such as a weekly day, take the new schedule's values.
			Row calendarRow = calendarDO.getFirstRow("Calendar");
			calendarRow.set("REPEAT_FREQUENCY", schedule.getRepeatFrequency().getFrequency());
			calendarRow.set("TIME_OF_DAY", schedule.getTimeOfDay());
			calendarRow.set("UNIT_OF_TIME", schedule.getUnitsOfTime().getCondnString());
			calendarRow.set("DAY_OF_WEEK", schedule.getDayOfWeek());
			calendarRow.set("WEEK", schedule.getWeek());
			calendarRow.set("DATE_OF_MONTH", schedule.getDateOfMonth());
			calendarRow.set("MONTH_OF_YEAR", schedule.getMonthOfYear());
			calendarRow.set("YEAR_OF_DECADE", schedule.getYearOfDecade());
			calendarRow.set("USE_DATE_IN_REVERSE", schedule.useDateInReverse());
			calendarDO.updateRow(calendarRow);
			persistence.update(calendarDO);

			// The next run follows the new calendar at once.
			DataObject taskInputDO = persistence.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			Iterator rows = taskInputDO.getRows("Task_Input");
			while (rows.hasNext()) {
				Row taskInput = (Row) rows.next();
				taskInput.set("SCHEDULE_TIME", new Timestamp(schedule.getInitialScheduleTime().getTime()));
				taskInputDO.updateRow(taskInput);
			}
			persistence.update(taskInputDO);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Gives every imported-from domain without a (still existing) sync schedule the default one.
	 */
	public static void createDomainSchedules() {
		try {
			DataObject dobj = CommonUtil.getPersistence().get(UEBA_DOMAINS, (Criteria) null);
			Iterator rows = dobj.getRows(UEBA_DOMAINS);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
				Object scheduleId = row.get("SYNC_SCHEDULE_ID");
				// A SYNC_SCHEDULE_ID whose Schedule row is gone counts as none, and createSchedule
				// stores the new id over it.
				if (scheduleId == null || Long.parseLong(scheduleId.toString()) == 0 || !isScheduleExists(Long.parseLong(scheduleId.toString()))) {
					createSchedule(getDefaultScheduleInfo(), domainId);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Points the tasks of every domain sync schedule at the current task class
	 * (DomainSyncScheduleTask).
	 */
	public static void updateDomainSchedulerClass() {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			List<Long> scheduleIds = new ArrayList<>();
			DataObject domainsDO = persistence.get(UEBA_DOMAINS, (Criteria) null);
			Iterator rows = domainsDO.getRows(UEBA_DOMAINS);
			while (rows.hasNext()) {
				Object scheduleId = ((Row) rows.next()).get("SYNC_SCHEDULE_ID");
				if (scheduleId != null && Long.parseLong(scheduleId.toString()) != 0) {
					scheduleIds.add(Long.parseLong(scheduleId.toString()));
				}
			}
			// With no scheduled domains there is nothing to look up, and no IN criteria is built
			// from an empty list.
			if (scheduleIds.isEmpty()) {
				return;
			}
			List<Long> taskIds = new ArrayList<>();
			// Task ids come from Scheduled_Task; CLASS_NAME is kept on TaskEngine_Task.
			DataObject tasksDO = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleIds.toArray(), QueryConstants.IN));
			rows = tasksDO.getRows("Scheduled_Task");
			while (rows.hasNext()) {
				taskIds.add(Long.parseLong(((Row) rows.next()).get("TASK_ID").toString()));
			}
			if (taskIds.isEmpty()) {
				return;
			}
			UpdateQuery updateQuery = new UpdateQueryImpl("TaskEngine_Task");
			updateQuery.setUpdateColumn("CLASS_NAME", DomainSyncScheduleTask.class.getName());
			updateQuery.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), taskIds.toArray(), QueryConstants.IN));
			int updated = persistence.update(updateQuery);
			LogWriter.GENERAL.info("DomainHandler.updateDomainSchedulerClass: " + updated + " domain sync tasks updated");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * The names of the domains from the integrated product that could not be added, joined by ", ";
	 * "" when there are none.
	 */
	public static String getFailedDomains() {
		StringBuilder failedDomains = new StringBuilder();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(UNCONFIGURED_DOMAINS, (Criteria) null);
			Iterator rows = dobj.getRows(UNCONFIGURED_DOMAINS);
			while (rows.hasNext()) {
				Object domainName = ((Row) rows.next()).get("DOMAIN_NAME");
				// Rows without a name are skipped, e.g. the result is "a.local, b.local" with no
				// empty entries.
				if (domainName != null) {
					failedDomains.append(failedDomains.length() > 0 ? ", " : "").append(domainName);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return failedDomains.toString();
	}

	/**
	 * The message key of a credential problem named in a directory error text ("data 52e" and the
	 * like); "" when the text names none.
	 */
	public static String getcredentialErrorMessage(String errorMsg) {
		if (errorMsg == null) {
			return "";
		}
		// A fixed locale keeps the lower-casing the same whatever the server's default locale is.
		String message = errorMsg.toLowerCase(Locale.ENGLISH);
		// The first match in table order wins.
		for (String[] credentialError : CREDENTIAL_ERRORS) {
			if (message.contains(credentialError[0])) {
				return credentialError[1];
			}
		}
		return "";
	}

	/**
	 * Checks that the domain's stored settings still reach and read the domain. Returns "success" or
	 * a message key.
	 */
	public static String checkForCredentialError(long domainId) {
		Properties settings = GetDomainDetails.getConfiguredValues(domainId);
		// Empty settings are taken as not configured, and no bind is attempted.
		if (settings.isEmpty()) {
			return NOT_CONFIGURED;
		}
		try {
			verifyDomain(settings);
			return SUCCESS;
		} catch (Exception e) {
			String status = getErrorMessage(e);
			LogWriter.ADSYNC.info("DomainHandler.checkForCredentialError " + domainId + ": " + status + " (" + e + ")");
			return status;
		}
	}

	/**
	 * Drops the domain's entries in UEBADeletedDomainUserDetails (kept when the domain was deleted so
	 * that a re-added domain's users get their old entities back) once a full sync has matched them.
	 */
	public static void removeDomainUserDetails(Properties domainProps) {
		try {
			Criteria criteria = null;
			// Entries may be stored under any of the three names, so each non-empty one is ORed
			// in.
			for (String key : new String[] { "DOMAIN_NAME", "DOMAIN_FLAT_NAME", "DOMAIN_DNS_NAME" }) {
				String name = domainProps == null ? null : domainProps.getProperty(key);
				if (name != null && !name.isEmpty()) {
					Criteria nameCriteria = new Criteria(Column.getColumn(DELETED_DOMAIN_USERS, "DOMAIN_NAME"), name, QueryConstants.EQUAL, false);
					criteria = criteria == null ? nameCriteria : criteria.or(nameCriteria);
				}
			}
			// With no name given, nothing is deleted and no null criteria reaches delete.
			if (criteria != null) {
				int deleted = CommonUtil.getPersistence().delete(criteria);
				LogWriter.ADSYNC.info("DomainHandler.removeDomainUserDetails " + domainProps.getProperty("DOMAIN_NAME") + ": " + deleted + " rows");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * The connection settings ADSNativeHandler takes. With no controller listed the domain name
	 * itself is asked, which the name service resolves to the domain's controllers.
	 */
	private static Properties getConnectionSettings(String domainName, List<String> dcList, String userName, String password) {
		Properties settings = new Properties();
		settings.setProperty("DOMAIN_NAME", domainName);
		List<String> controllers = new ArrayList<>();
		if (dcList != null) {
			// Blank entries are dropped and names are trimmed, e.g. [" dc1 ", "", null] gives
			// [dc1].
			for (Object dc : dcList) {
				if (dc != null && !dc.toString().trim().isEmpty()) {
					controllers.add(dc.toString().trim());
				}
			}
		}
		// Stored with put because the value is a List; getProperty on this key returns null.
		settings.put("DOMAIN_CONTROLLER_LIST", controllers);
		if (controllers.isEmpty()) {
			settings.setProperty("DC_NAME", domainName);
		}
		// Null becomes "" because Properties, being a Hashtable, cannot hold null values.
		settings.setProperty("USER_NAME", userName == null ? "" : userName);
		settings.setProperty("PASSWORD", password == null ? "" : password);
		return settings;
	}

	/**
	 * Binds to the domain's controller with the settings and reads the domain's own entry, which
	 * needs read access. Returns the domain's DEFAULT_NAMING_CONTEXT, DOMAIN_DNS_NAME and
	 * DOMAIN_FLAT_NAME (NetBIOS name); throws what the directory answered.
	 */
	private static JSONObject verifyDomain(Properties settings) throws Exception {
		ADSNativeHandler.Connection connection = ADSNativeHandler.getConnection(settings);
		Properties rootDSE = ADSNativeHandler.readRootDSE(connection, new String[] { "defaultNamingContext", "configurationNamingContext" });
		String namingContext = getFirstValue(rootDSE, "defaultNamingContext");
		// A non-empty DEFAULT_NAMING_CONTEXT in the settings keeps the connection's naming context
		// instead of the root DSE's. The same happens when the root DSE gives none.
		if (namingContext == null || settings.getProperty("DEFAULT_NAMING_CONTEXT", "").length() > 0) {
			namingContext = connection.defaultNamingContext;
		}
		connection.defaultNamingContext = namingContext;

		// This is a one-element array because the lambda can change a captured array's content but
		// not a local variable.
		final int[] entries = { 0 };
		ADSNativeHandler.search(connection, new String[] { "distinguishedName" }, "(|(objectClass=domain)(objectClass=dcObject))", namingContext, entry -> entries[0]++);
		// A bind that succeeds but finds no domain entry means the account cannot read the domain.
		// getErrorMessage maps this to ERR_NO_READ_PERMISSION.
		if (entries[0] == 0) {
			throw new NoPermissionException("no_read_permission: " + namingContext + " cannot be read");
		}

		String domainName = settings.getProperty("DOMAIN_NAME");
		StringBuilder dnsName = new StringBuilder();
		// Example: DC=corp,DC=example,DC=com gives corp.example.com. Parts that are not DC, such
		// as OU, are skipped.
		for (String part : namingContext.split(",")) {
			String[] pair = part.trim().split("=", 2);
			if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("DC")) {
				dnsName.append(dnsName.length() > 0 ? "." : "").append(pair[1].trim());
			}
		}
		String flatName = null;
		String configurationContext = getFirstValue(rootDSE, "configurationNamingContext");
		if (configurationContext != null) {
			// The domain's crossRef in the configuration partition holds its NetBIOS name.
			final List<String> netbiosNames = new ArrayList<>();
			try {
				// The naming context is escaped because a DN may hold parentheses or backslashes
				// that would break the filter.
				ADSNativeHandler.search(connection, new String[] { "nETBIOSName" }, "(&(objectClass=crossRef)(nCName=" + escapeFilterValue(namingContext) + "))", "CN=Partitions," + configurationContext, entry -> {
					Object value = entry.get("nETBIOSName");
					if (value instanceof List && !((List<?>) value).isEmpty()) {
						netbiosNames.add(String.valueOf(((List<?>) value).get(0)));
					}
				});
			} catch (NamingException e) {
				LogWriter.ADSYNC.info("DomainHandler: no NetBIOS name for " + domainName + " (" + e + ")");
			}
			flatName = netbiosNames.isEmpty() ? null : netbiosNames.get(0);
		}
		// The fallback is the first label upper-cased, e.g. corp.example.com gives CORP. With no
		// DC parts the given domain name is used.
		if (flatName == null || flatName.isEmpty()) {
			String name = dnsName.length() > 0 ? dnsName.toString() : domainName;
			flatName = name.split("\\.")[0].toUpperCase(Locale.ENGLISH);
		}

		JSONObject names = new JSONObject();
		names.put("DEFAULT_NAMING_CONTEXT", namingContext);
		// Without a configuration context, the schema context is built from the domain's, e.g.
		// CN=Schema,CN=Configuration,DC=corp,DC=com.
		names.put("SCHEMA_NAMING_CONTEXT", "CN=Schema," + (configurationContext != null ? configurationContext : "CN=Configuration," + namingContext));
		names.put("DOMAIN_DNS_NAME", dnsName.length() > 0 ? dnsName.toString() : domainName);
		names.put("DOMAIN_FLAT_NAME", flatName);
		return names;
	}

	/**
	 * A value may come as a list or as a single value; empty text counts as absent.
	 */
	private static String getFirstValue(Properties properties, String name) {
		Object value = properties.get(name);
		if (value instanceof List && !((List<?>) value).isEmpty()) {
			String text = String.valueOf(((List<?>) value).get(0));
			return text.isEmpty() ? null : text;
		}
		return value == null || value.toString().isEmpty() ? null : value.toString();
	}

	/**
	 * Escapes a value for an LDAP search filter (RFC 4515).
	 */
	private static String escapeFilterValue(String value) {
		// Example: a(b)* becomes a\28b\29\2a.
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * The message key for a failed check of the domain's settings.
	 */
	private static String getErrorMessage(Exception e) {
		// A null message becomes "null", which matches no code.
		String message = String.valueOf(e.getMessage());
		// A specific directory code is checked first, because the exception class alone gives only
		// the general key.
		String credentialError = getcredentialErrorMessage(message);
		if (!credentialError.isEmpty()) {
			return credentialError;
		}
		// AuthenticationException and NoPermissionException are subclasses of
		// NamingSecurityException, so they must be tested before it.
		if (e instanceof AuthenticationException) {
			return ERR_INVALID_PASSWORD;
		}
		if (e instanceof NoPermissionException) {
			return ERR_NO_READ_PERMISSION;
		}
		if (e instanceof AuthenticationNotSupportedException || e instanceof NamingSecurityException) {
			return ERR_AUTH_PROBLEM;
		}
		// Anything else, including errors that do not come from the directory, is reported as
		// server not operational.
		return ERR_SERVER_NOT_OPERATIONAL;
	}

	/**
	 * Writes the domain's framework row (new or changed), replaces its credential row (none when no
	 * user name is given), makes sure it has a UEBAConfiguredDomains row and clears it from
	 * UEBAUnConfiguredDomains. Returns the domain id.
	 */
	private static long storeDomain(String domainName, List<String> dcList, String userName, String password, JSONObject names) throws Exception {
		Persistence persistence = CommonUtil.getPersistence();
		String domainTable = ADSDomainHandler.tableName;
		String credentialTable = ADSDomainHandler.credentialsTableName;
		// The lookup is by name, so a framework row that already exists is updated rather than
		// duplicated.
		Properties existing = GetDomainDetails.getDomainDetailsByName(domainName);

		DataObject domainDO;
		Row domainRow;
		Object oldCredentialId = null;
		if (existing == null) {
			domainDO = persistence.constructDataObject();
			domainRow = new Row(domainTable);
			domainRow.set("DOMAIN_NAME", domainName);
		} else {
			domainDO = persistence.get(domainTable, new Criteria(Column.getColumn(domainTable, "DOMAIN_ID"), Long.parseLong(existing.getProperty("DOMAIN_ID")), QueryConstants.EQUAL));
			domainRow = domainDO.getFirstRow(domainTable);
			oldCredentialId = domainRow.get("CREDENTIAL_ID");
		}

		boolean hasCredential = userName != null && !userName.isEmpty();
		Object credentialId = null;
		if (hasCredential) {
			// The new credential is stored before the domain row refers to it.
			DataObject credentialDO = persistence.constructDataObject();
			Row credentialRow = new Row(credentialTable);
			credentialRow.set("USER_NAME", userName);
			credentialRow.set("PASSWORD", password == null ? "" : password);
			credentialDO.addRow(credentialRow);
			credentialId = credentialRow.get("CREDENTIAL_ID");
			persistence.add(credentialDO);
		}

		// This filtering is the same as in getConnectionSettings, so DC_LIST holds the controllers
		// that were verified.
		List<String> controllers = new ArrayList<>();
		if (dcList != null) {
			for (Object dc : dcList) {
				if (dc != null && !dc.toString().trim().isEmpty()) {
					controllers.add(dc.toString().trim());
				}
			}
		}
		domainRow.set("DOMAIN_DNS_NAME", names.optString("DOMAIN_DNS_NAME", domainName));
		domainRow.set("DOMAIN_FLAT_NAME", names.optString("DOMAIN_FLAT_NAME", null));
		domainRow.set("DEFAULT_NAMING_CONTEXT", names.optString("DEFAULT_NAMING_CONTEXT", null));
		domainRow.set("IS_AUTHENTICATION_REQUIRED", hasCredential);
		// Null when no user name is given, which also drops a previous credential from the row.
		domainRow.set("CREDENTIAL_ID", credentialId);
		domainRow.set("DC_LIST", StringUtil.listToString(controllers));
		// Only a new domain gets a forest row; an update keeps the domain's FOREST_ID.
		if (existing == null) {
			// The forest's schema naming context is where custom attributes are looked up.
			DataObject forestDO = persistence.constructDataObject();
			Row forestRow = new Row("ADSForestConfiguration");
			forestRow.set("FOREST_NAME", names.optString("DOMAIN_DNS_NAME", domainName));
			forestRow.set("SCHEMA_NAMING_CONTEXT", names.optString("SCHEMA_NAMING_CONTEXT", null));
			forestDO.addRow(forestRow);
			persistence.add(forestDO);
			domainRow.set("FOREST_ID", forestRow.get("FOREST_ID"));
			domainDO.addRow(domainRow);
			// The object that add returns is kept, because DOMAIN_ID is read from it below.
			domainDO = persistence.add(domainDO);
		} else {
			domainDO.updateRow(domainRow);
			persistence.update(domainDO);
		}
		long domainId = Long.parseLong(domainDO.getFirstValue(domainTable, "DOMAIN_ID").toString());
		// The old credential is deleted only after the domain row no longer points at it.
		if (oldCredentialId != null) {
			persistence.delete(new Criteria(Column.getColumn(credentialTable, "CREDENTIAL_ID"), oldCredentialId, QueryConstants.EQUAL));
		}

		DataObject uebaDomainDO = persistence.get(UEBA_DOMAINS, new Criteria(Column.getColumn(UEBA_DOMAINS, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		// Only a domain newly imported from gets this row with SYNC_SCHEDULE_ID 0, plus its
		// per-domain setup. An update keeps the existing row and its schedule.
		if (uebaDomainDO.isEmpty()) {
			Row uebaDomainRow = new Row(UEBA_DOMAINS);
			uebaDomainRow.set("DOMAIN_ID", domainId);
			uebaDomainRow.set("DOMAIN_NAME", domainName);
			uebaDomainRow.set("SYNC_SCHEDULE_ID", 0L);
			uebaDomainRow.set("LAST_SYNC_STATUS", SYNC_NOT_STARTED);
			uebaDomainDO.addRow(uebaDomainRow);
			persistence.add(uebaDomainDO);
			// A newly imported domain gets its copy of the sync objects and the default static
			// peer-group attributes (disabled).
			SyncObjectsConfig.addSyncConfigForObject(domainId);
			PeerGroupsHandler.addStaticGroupAttributes(domainId);
		}
		// Cleared under all three names, because the failure may have been recorded under another
		// of them.
		removeUnConfiguredDomain(domainName, names);
		return domainId;
	}

	/**
	 * The domain's id when this product imports users from it (UEBAConfiguredDomains); -1 otherwise.
	 */
	private static long getUEBADomainId(String domainName) {
		try {
			Properties details = GetDomainDetails.getDomainDetailsByName(domainName);
			// Being known to the framework is not enough; only a UEBAConfiguredDomains row counts
			// here.
			if (details != null && details.getProperty("DOMAIN_ID") != null) {
				long domainId = Long.parseLong(details.getProperty("DOMAIN_ID"));
				DataObject dobj = CommonUtil.getPersistence().get(UEBA_DOMAINS, new Criteria(Column.getColumn(UEBA_DOMAINS, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
				if (!dobj.isEmpty()) {
					return domainId;
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return -1;
	}

	private static boolean isScheduleExists(long scheduleId) throws Exception {
		return !CommonUtil.getPersistence().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).isEmpty();
	}

	private static void setScheduleId(long domainId, long scheduleId) throws Exception {
		// 0 is written to mean no schedule.
		UpdateQuery updateQuery = new UpdateQueryImpl(UEBA_DOMAINS);
		updateQuery.setUpdateColumn("SYNC_SCHEDULE_ID", scheduleId);
		updateQuery.setCriteria(new Criteria(Column.getColumn(UEBA_DOMAINS, "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
		CommonUtil.getPersistence().update(updateQuery);
	}

	/**
	 * The calendar schedule the form's values describe; null when sync_freq is not daily, weekly or
	 * monthly. The time of day is kept in minutes.
	 */
	private static CalendarScheduleImpl getCalendarSchedule(JSONObject scheduleInfo, String scheduleName, String description) {
		String frequency = scheduleInfo.optString("sync_freq", "").trim().toUpperCase(Locale.ENGLISH);
		RepeatFrequency repeatFrequency;
		if (frequency.equals(RepeatFrequency.DAILY.getFrequency())) {
			repeatFrequency = RepeatFrequency.DAILY;
		} else if (frequency.equals(RepeatFrequency.WEEKLY.getFrequency())) {
			repeatFrequency = RepeatFrequency.WEEKLY;
		} else if (frequency.equals(RepeatFrequency.MONTHLY.getFrequency())) {
			repeatFrequency = RepeatFrequency.MONTHLY;
		} else {
			return null;
		}
		CalendarScheduleImpl schedule = new CalendarScheduleImpl(scheduleName, DomainSyncScheduleTask.class.getName(), description);
		schedule.setRepeatFrequency(repeatFrequency);
		if (repeatFrequency == RepeatFrequency.WEEKLY) {
			// getInt throws when sync_day or sync_date is missing or not a number. The caller's
			// catch then creates or changes nothing.
			schedule.setDayOfWeek(scheduleInfo.getInt("sync_day"));
		} else if (repeatFrequency == RepeatFrequency.MONTHLY) {
			schedule.setDateOfMonth(scheduleInfo.getInt("sync_date"));
		}
		// Example: sync_hr 13 and sync_min 30 give 13*60+30 = 810 minutes; "00" or a missing value
		// counts as 0.
		schedule.setTimeOfDay(scheduleInfo.optInt("sync_hr", 0) * 60L + scheduleInfo.optInt("sync_min", 0));
		schedule.setUnitsOfTime(UnitofTime.MINUTES);
		// A missed run is not skipped.
		schedule.setSkipMissedSchedule(false);
		return schedule;
	}

	/**
	 * Starts a newly added domain's first sync, a full one (no audit entry: initiator autoSync).
	 */
	private static void startFirstSync(long domainId) {
		try {
			JSONObject initiatorInfo = new JSONObject();
			initiatorInfo.put("initiator", "autoSync");
			SyncInitiator.startSync(domainId, initiatorInfo, true, new String[] {});
		} catch (Exception e) {
			// A failure to start is only logged, and the domain stays added.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Keeps (or refreshes) the domain in UEBAUnConfiguredDomains with the reason it failed.
	 */
	private static void addUnConfiguredDomain(String domainName, String statusMessage) {
		try {
			// Removing first keeps one row per name, holding the latest reason.
			removeUnConfiguredDomain(domainName, null);
			DataObject dobj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row(UNCONFIGURED_DOMAINS);
			row.set("DOMAIN_NAME", domainName);
			row.set("STATUS_MESSAGE", statusMessage);
			dobj.addRow(row);
			CommonUtil.getPersistence().add(dobj);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Clears the domain, under its name or its DNS or NetBIOS name, from UEBAUnConfiguredDomains.
	 */
	private static void removeUnConfiguredDomain(String domainName, JSONObject names) {
		try {
			// names is null when only the given name is known, as from addUnConfiguredDomain.
			Criteria criteria = new Criteria(Column.getColumn(UNCONFIGURED_DOMAINS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
			if (names != null) {
				for (String key : new String[] { "DOMAIN_DNS_NAME", "DOMAIN_FLAT_NAME" }) {
					String name = names.optString(key, "");
					if (!name.isEmpty()) {
						criteria = criteria.or(new Criteria(Column.getColumn(UNCONFIGURED_DOMAINS, "DOMAIN_NAME"), name, QueryConstants.EQUAL, false));
					}
				}
			}
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
