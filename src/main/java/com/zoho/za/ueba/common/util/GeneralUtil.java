package com.zoho.za.ueba.common.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.admin.authentication.UEBAADAuthentication;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the server and client layers: system parameters kept in the
 * SystemParams table (PARAM_NAME, PARAM_VALUE), technician names and roles, request helpers and
 * the configuration files under server.home/conf. Never instantiated.
 */
public class GeneralUtil {

	/**
	 * The class has only static members, so the constructor is private and no instance is made.
	 */
	private GeneralUtil() {
	}

	private static final String SYSTEM_PARAMS = "SystemParams";
	private static final String PARAM_NAME = "PARAM_NAME";
	private static final String PARAM_VALUE = "PARAM_VALUE";

	/**
	 * Name characters allowed in user-given names (models, reports, groups, profiles, mappings):
	 * letters, digits, blanks, underscore, hyphen and dot. Anything else counts as special.
	 */
	private static final Pattern SPECIAL_CHARACTER = Pattern.compile("[^\\p{L}\\p{N}\\s_\\-.]");

	private static final String DEFAULT_DATE_TIME_FORMAT = "MMM dd, yyyy hh:mm:ss a";

	// ---------------------------------------------------------------------------------------
	// System parameters
	// ---------------------------------------------------------------------------------------

	private static Criteria getParamCriteria(String paramName) {
		// The name is matched without regard to case, as the other SystemParams readers do.
		return new Criteria(Column.getColumn(SYSTEM_PARAMS, PARAM_NAME), paramName, 0, false);
	}

	/**
	 * Value of one system parameter, or "" when the parameter is absent or cannot be read.
	 */
	public static String getSysParams(String paramName) {
		try {
			// Only the first matching row is read. A failed read is logged and falls through to
			// "", so callers cannot tell it from an absent parameter.
			DataObject dataObject = CommonUtil.getPersistence().get(SYSTEM_PARAMS, getParamCriteria(paramName));
			if (dataObject != null && !dataObject.isEmpty()) {
				Object value = dataObject.getFirstValue(SYSTEM_PARAMS, PARAM_VALUE);
				// A stored null reads as "", the same as an absent parameter.
				return value == null ? "" : value.toString();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return "";
	}

	/**
	 * All system parameters as one object, name to value (values as stored, as strings).
	 */
	public static JSONObject getSysParams() {
		JSONObject params = new JSONObject();
		try {
			// If reading fails part way, the parameters read so far are returned.
			DataObject dataObject = CommonUtil.getPersistence().get(SYSTEM_PARAMS, (Criteria) null);
			Iterator rows = dataObject.getRows(SYSTEM_PARAMS);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object value = row.get(PARAM_VALUE);
				// A null name becomes the key "null". A later row with the same name replaces the
				// earlier one.
				params.put(String.valueOf(row.get(PARAM_NAME)), value == null ? "" : value.toString());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return params;
	}

	/**
	 * A boolean system parameter; absent or unparsable values are false.
	 */
	public static boolean getSystemParam(String paramName) {
		// Only "true" in any case, after trimming, is true. "", "1" and "yes" all give false.
		return Boolean.parseBoolean(getSysParams(paramName).trim());
	}

	/**
	 * Stores the value (as its string form) under the name, adding the parameter if it is new.
	 */
	public static boolean updateSystemParams(String paramName, Object paramValue) {
		try {
			// A null value is stored as null, not as the text "null", and getSysParams reads it
			// back as "".
			String value = paramValue == null ? null : String.valueOf(paramValue);
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dataObject = persistence.get(SYSTEM_PARAMS, getParamCriteria(paramName));
			if (dataObject == null || dataObject.isEmpty()) {
				Row row = new Row(SYSTEM_PARAMS);
				row.set(PARAM_NAME, paramName);
				row.set(PARAM_VALUE, value);
				DataObject newObject = persistence.constructDataObject();
				newObject.addRow(row);
				persistence.add(newObject);
			} else {
				// When several rows match (names differing only in case), only the first is
				// changed.
				Row row = dataObject.getFirstRow(SYSTEM_PARAMS);
				row.set(PARAM_VALUE, value);
				dataObject.updateRow(row);
				persistence.update(dataObject);
			}
			// True only when the add or update call returned without an exception.
			return true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Returns the stored value of the parameter. A parameter that is absent is first stored with
	 * defaultValue, which is then returned.
	 */
	public static String checkSystemParams(String paramName, String defaultValue) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(SYSTEM_PARAMS, getParamCriteria(paramName));
			if (dataObject != null && !dataObject.isEmpty()) {
				Object value = dataObject.getFirstValue(SYSTEM_PARAMS, PARAM_VALUE);
				// A stored null is returned as "" and is not replaced by defaultValue.
				return value == null ? "" : value.toString();
			}
			// The default is stored here and returned below, even when storing fails.
			updateSystemParams(paramName, defaultValue);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// A failed read also ends here: defaultValue is returned although nothing may have been
		// stored.
		return defaultValue;
	}

	public static void removeSystemParams(String paramName) {
		try {
			// Every row whose name matches in any case is deleted.
			CommonUtil.getPersistence().delete(getParamCriteria(paramName));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Records the GDPR switch in the IS_GDPR_ENABLED system parameter, which the table and export
	 * code read through getSystemParam.
	 */
	public static void setGDPRStats(boolean isGDPREnabled) {
		// Stored as "true" or "false", which getSystemParam parses back.
		updateSystemParams("IS_GDPR_ENABLED", String.valueOf(isGDPREnabled));
	}

	/**
	 * Names of the products whose REST calls timed out in the last analysis run.
	 */
	public static JSONArray getRestAPITimedOutProducts() {
		JSONArray products = new JSONArray();
		try {
			for (Object productId : ProductsManager.getTimedOutProductIds()) {
				// Ids are parsed from their text, so numbers and strings both work. An unknown id
				// is skipped. A non-numeric id ends the loop, and the names gathered so far are
				// returned.
				Product product = ProductsManager.getProduct(Integer.parseInt(productId.toString()));
				if (product != null) {
					products.put(product.getProductName());
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return products;
	}

	// ---------------------------------------------------------------------------------------
	// Products
	// ---------------------------------------------------------------------------------------

	/**
	 * The PRODUCT_ID of the ADSProducts row whose PRODUCT_NAME matches (ignoring case), or -1 when
	 * there is none or the table cannot be read.
	 */
	public static int getProductIdFromName(String productName) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProducts",
					new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0, false));
			if (dataObject != null && !dataObject.isEmpty()) {
				// When several rows match the name in different case, the first row's id is
				// returned.
				return Integer.parseInt(dataObject.getFirstValue("ADSProducts", "PRODUCT_ID").toString());
			}
			LogWriter.GENERAL.warning("GeneralUtil.getProductIdFromName: no product named " + productName);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return -1;
	}

	// ---------------------------------------------------------------------------------------
	// Technicians
	// ---------------------------------------------------------------------------------------

	/**
	 * The AaaLogin row of a technician. Callers pass either the user id or the login id, so the id
	 * is tried as USER_ID first and then as LOGIN_ID.
	 */
	private static Row getLoginRow(Long id, boolean... flag) throws Exception {
		// A null id gives no row, which callers treat the same as an unknown technician.
		if (id == null) {
			return null;
		}
		Persistence persistence = CommonUtil.getPersistence(flag);
		// USER_ID is tried first. An id that is one technician's USER_ID and another's LOGIN_ID
		// therefore resolves by USER_ID.
		DataObject dataObject = persistence.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), id, 0));
		if (dataObject == null || dataObject.isEmpty()) {
			dataObject = persistence.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), id, 0));
		}
		if (dataObject == null || dataObject.isEmpty()) {
			return null;
		}
		return dataObject.getFirstRow("AaaLogin");
	}

	/**
	 * Login name of the technician, or "" when unknown. The flags are passed on to
	 * CommonUtil.getPersistence.
	 */
	public static String getUserName(Long userId, boolean... flag) {
		try {
			Row loginRow = getLoginRow(userId, flag);
			if (loginRow != null) {
				// A null NAME comes back as the text "null", not "".
				return String.valueOf(loginRow.get("NAME"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return "";
	}

	/**
	 * ROLE_NAME of the technician's delegated role (ADSTechnicianDelegatedRoles joined to
	 * ADSRoles), or "" when the technician has none.
	 */
	public static String getRoleName(Long userId) {
		try {
			// Resolving through AaaLogin lets a login id be passed as well. The roles table is
			// matched on the row's USER_ID.
			Row loginRow = getLoginRow(userId);
			if (loginRow == null) {
				return "";
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
			query.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "*"));
			query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
			// Inner join: a delegated role whose ROLE_ID has no ADSRoles row is not found.
			query.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), loginRow.get("USER_ID"), 0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// No ADSRoles table in the result means no delegated role. With several roles, the
			// first row's name is returned.
			if (dataObject != null && dataObject.containsTable("ADSRoles")) {
				return String.valueOf(dataObject.getFirstValue("ADSRoles", "ROLE_NAME"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return "";
	}

	/**
	 * ROLE_ID of the ADSRoles row with this name (ignoring case), or -1 when there is none.
	 */
	public static Long getroleIdfromName(String roleName) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSRoles",
					new Criteria(Column.getColumn("ADSRoles", "ROLE_NAME"), roleName, 0, false));
			if (dataObject != null && !dataObject.isEmpty()) {
				return Long.valueOf(dataObject.getFirstValue("ADSRoles", "ROLE_ID").toString());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// An unknown role gives -1, not null, so callers compare against -1.
		return -1L;
	}

	/**
	 * The AaaLogin row of the technician, as the publisher of technician changes takes it; null when
	 * unknown.
	 */
	public static Row getUserRow(Long userId) {
		try {
			return getLoginRow(userId);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Requests and sessions
	// ---------------------------------------------------------------------------------------

	public static void setResponseJSON(HttpServletResponse response, String json) {
		try {
			// Content type and encoding are set before getWriter, because the writer's encoding is
			// fixed once it is obtained.
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(json);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * The first address of X-Forwarded-For when a proxy set it, else the peer address.
	 */
	public static String getClientIpAddress(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.trim().isEmpty() && !"unknown".equalsIgnoreCase(forwarded.trim())) {
			return forwarded.split(",")[0].trim();
		}
		return request.getRemoteAddr();
	}

	/**
	 * The signed-in login name kept in the session, or the AaaLogin name of the session's login.
	 */
	public static String getLoginName(HttpServletRequest request) {
		// getSession(false) means asking for the name never creates a session. Without a session
		// the result is null.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		// LOGIN_NAME wins when both attributes are set.
		Object loginName = session.getAttribute("LOGIN_NAME");
		if (loginName != null) {
			return loginName.toString();
		}
		Object loginId = session.getAttribute("LOGIN_ID");
		// A non-numeric LOGIN_ID throws NumberFormatException to the caller, since nothing here
		// catches it. A LOGIN_ID unknown in AaaLogin gives "", not null.
		return loginId == null ? null : getUserName(Long.valueOf(loginId.toString()));
	}

	/**
	 * Fills the session of a request that arrived already authenticated (a peer product's
	 * forwarded call) with the same attributes a UI login sets, from the signed-in credential.
	 */
	public static void setSessionAndCredentials(HttpSession session, HttpServletRequest request) {
		try {
			Credential credential = AuthUtil.getUserCredential();
			// Without a credential or user id, the session is left untouched.
			if (credential == null || credential.getUserId() == null) {
				LogWriter.GENERAL.info("GeneralUtil.setSessionAndCredentials: no signed-in credential");
				return;
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.addSelectColumn(Column.getColumn("AaaUser", "*"));
			query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), credential.getUserId(), 0));
			DataObject accountDO = CommonUtil.getPersistence().get(query);
			if (accountDO == null || accountDO.isEmpty()) {
				LogWriter.GENERAL.info("GeneralUtil.setSessionAndCredentials: no login for user " + credential.getUserId());
				return;
			}
			Object domainName = accountDO.getFirstValue("AaaLogin", "DOMAINNAME");
			// A missing, empty or "-" domain marks a local account, which is given the built-in
			// authentication name.
			String domain = domainName == null || domainName.toString().isEmpty() || "-".equals(domainName.toString())
					? "Log360 UEBA Authentication" : domainName.toString();
			// isDomainUser below comes from the same domain string, so a local account gets
			// "false".
			UEBAADAuthentication.setSessionAttributes(accountDO, request, domain);
			// as a sign-in does (UEBAADAuthentication)
			session.setAttribute("isDomainUser", String.valueOf(!"Log360 UEBA Authentication".equals(domain)));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Secrets typed in the UI (passwords, user names) are sent as a JSON array of character codes,
	 * so that they never travel or get logged as plain text. Such a value is turned back into its
	 * text; an element that is not a number is taken as text. A value that is not a JSON array is
	 * returned unchanged, and null stays null.
	 */
	public static String decryptRequestString(String requestString) {
		if (requestString == null) {
			return null;
		}
		String trimmed = requestString.trim();
		// Only text that starts with "[" after trimming is decoded. Anything else is returned as
		// received, untrimmed.
		if (!trimmed.startsWith("[")) {
			return requestString;
		}
		try {
			JSONArray codes = new JSONArray(trimmed);
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < codes.length(); i++) {
				Object element = codes.get(i);
				if (element instanceof Number) {
					// Each number is one code point, so [72, 105] gives "Hi", and a fraction is
					// truncated (72.9 gives "H"). A negative code or one above 0x10FFFF makes
					// appendCodePoint throw, and the whole value is returned as received.
					text.appendCodePoint(((Number) element).intValue());
				} else {
					// Strings are appended as they are, so ["a", 98] gives "ab". A JSON null
					// element appends "null".
					text.append(element.toString());
				}
			}
			return text.toString();
		} catch (Exception e) {
			// Text that starts with "[" but is not a valid array ends here and is returned
			// unchanged.
			LogWriter.GENERAL.info("GeneralUtil.decryptRequestString: value is not an encoded array");
		}
		return requestString;
	}

	/**
	 * Replaces each named field of the object by its decoded form (see decryptRequestString).
	 * Absent or null fields are left alone.
	 */
	public static void resolveDefaultEncryptedFields(JSONObject jsonObject, String... fields) {
		for (String field : fields) {
			try {
				// Each field is handled on its own, so a failure on one leaves the others decoded.
				if (jsonObject.has(field) && !jsonObject.isNull(field)) {
					// A stored array is turned into its text first, so [72,105] held as an array
					// decodes the same as the string "[72,105]".
					jsonObject.put(field, decryptRequestString(String.valueOf(jsonObject.get(field))));
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}

	/**
	 * The field's text prepared for URLDecoder: a literal "+" would decode to a blank, so it is
	 * escaped as "%2B" first. A missing field gives "".
	 */
	public static String replaceChar(JSONObject jsonObject, String key) {
		String value = jsonObject.optString(key, "");
		// "a+b" becomes "a%2Bb", which URLDecoder turns back into "a+b".
		return value.replace("+", "%2B");
	}

	public static boolean containsSpecialCharacter(String value) {
		// null has no special character. One disallowed character is enough: "a/b" gives true,
		// "report_1.v2" gives false.
		return value != null && SPECIAL_CHARACTER.matcher(value).find();
	}

	// ---------------------------------------------------------------------------------------
	// Time
	// ---------------------------------------------------------------------------------------

	/**
	 * The instant formatted with the configured date and time format in the given locale.
	 */
	public static String millisToTime(long millis, Locale locale) {
		String pattern = DateTimeUtil.getDateFormat();
		if (pattern == null || pattern.trim().isEmpty()) {
			pattern = DEFAULT_DATE_TIME_FORMAT;
		}
		// A new formatter is built on each call, because SimpleDateFormat is not thread-safe. A
		// null locale falls back to English.
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale == null ? Locale.ENGLISH : locale);
		return format.format(new Date(millis));
	}

	// ---------------------------------------------------------------------------------------
	// Machine
	// ---------------------------------------------------------------------------------------

	public static boolean is32BitProcess() {
		// sun.arch.data.model is not set on every JVM. Without it the OS architecture is used, and
		// any name without "64", such as "x86", counts as 32-bit.
		String dataModel = System.getProperty("sun.arch.data.model");
		if (dataModel != null) {
			return "32".equals(dataModel.trim());
		}
		String arch = System.getProperty("os.arch", "");
		return !arch.contains("64");
	}

	/**
	 * True when nothing listens on the port on this machine, tested by binding it.
	 */
	public static boolean checkPortAvailability(int port) {
		// Ports outside 1..65535 are reported unavailable. Port 0 would otherwise bind any free
		// port and always succeed.
		if (port <= 0 || port > 65535) {
			return false;
		}
		// The test binds on all interfaces, and try-with-resources releases the port on return.
		// The answer therefore holds only at that moment.
		try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("0.0.0.0"))) {
			socket.setReuseAddress(true);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The first free port from startPort to endPort, both included, or defaultPort when all are
	 * taken.
	 */
	public static int getPort(int startPort, int endPort, int defaultPort) {
		// Ports are tried in ascending order. With startPort above endPort none is tried, and
		// defaultPort is returned unchecked.
		for (int port = startPort; port <= endPort; port++) {
			if (checkPortAvailability(port)) {
				return port;
			}
		}
		return defaultPort;
	}

	// ---------------------------------------------------------------------------------------
	// Configuration files under server.home/conf
	// ---------------------------------------------------------------------------------------

	private static Properties readConf(String fileName) {
		Properties properties = new Properties();
		// Without server.home the current directory is used, giving ./conf/<fileName>.
		String serverHome = System.getProperty("server.home", ".");
		File file = new File(serverHome + File.separator + "conf" + File.separator + fileName);
		// A missing file gives empty properties, so every key reads as null.
		if (!file.exists()) {
			return properties;
		}
		try (InputStream in = new FileInputStream(file)) {
			// A read error is logged, and the properties loaded so far are returned.
			properties.load(in);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return properties;
	}

	private static String getConfValue(String fileName, String key) {
		// The file is read afresh on every call, so edits apply without a restart. Values are
		// trimmed because Properties keeps trailing blanks.
		String value = readConf(fileName).getProperty(key);
		return value == null ? null : value.trim();
	}

	/**
	 * A property of conf/wrapper.conf (the service wrapper settings), or null.
	 */
	public static String getWrapperProperty(String key) {
		return getConfValue("wrapper.conf", key);
	}

	/**
	 * A build property (product.name, product.build_number, ...) of conf/product.conf, or null.
	 */
	public static String getBuildProperty(String key) {
		return getConfValue("product.conf", key);
	}

	/**
	 * A demo-mode setting (demo.startDate, demo.endDate, ...) of conf/demo.conf, or null.
	 */
	public static String getDemoConf(String key) {
		return getConfValue("demo.conf", key);
	}
}
