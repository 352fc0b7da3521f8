/*
 * Reads and saves date-time display settings and per-user personalization rows.
 * getPersonalizeSettings lists the formats stored in ADSDateTimeFormat beside the format currently
 * held by DateTimeUtil. updateSettings checks a requested format against four regular expressions
 * and saves the whole format as a system parameter. It then hands the request to
 * updateAdsPersonalize for the caller's own row, and afterwards stores and caches the format's
 * split date and time parts. isDemo reads a flag from a conf file, and getDefaultSettings supplies
 * a fixed browser title.
 */
package com.zoho.za.ueba.client.api.settings.personalize;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.authentication.AuthObject;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizeHandler {

	private PersonalizeHandler() {

	}

	/**
	 * Builds a list of selectable formats, using each row's SERVER_VALUE as both id and value. Any
	 * failure is logged and the object built so far is returned, which may be empty.
	 */
	public static JSONObject getPersonalizeSettings(HttpServletRequest request) {
		JSONObject retVal = new JSONObject();
		try {
			JSONArray dateFormats = new JSONArray();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDateTimeFormat"));
			query.addSelectColumn(new Column("ADSDateTimeFormat", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator<?> iterator = dataObject.getRows("ADSDateTimeFormat");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				JSONObject dateFormat = new JSONObject();
				String dateFormatString = row.get("SERVER_VALUE").toString();
				dateFormat.put("id", dateFormatString);
				dateFormat.put("value", dateFormatString);
				dateFormats.put(dateFormat);
			}
			retVal.put("DATE_TIME_FORMAT", DateTimeUtil.getDateFormat());
			retVal.put("AVAILABLE_DATE_TIME_FORMATS", dateFormats);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return retVal;
	}

	/**
	 * Returns true only when server.dir/conf/demo.conf exists and its demo.isDemo property is
	 * exactly "true". A missing file, any other value or any exception gives false.
	 */
	public static boolean isDemo() {
		String isDemo = null;
		try {					
			String fileHome=System.getProperty("server.dir")+File.separator+"conf";
			Properties installProp=new Properties();
			File installFile=new File(fileHome+File.separator+"demo.conf");
			if (installFile.exists()) {
				installProp.load(new FileInputStream(installFile));
				isDemo = installProp.getProperty("demo.isDemo");
			}
			if(!"true".equals(isDemo)) {
				return false;
			} else {
				return true;

			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Returns false without saving anything when no pattern matches. A missing DATE_TIME_FORMAT
	 * parameter makes matcher throw, and that exception reaches the caller.
	 */
	public static boolean updateSettings(HttpServletRequest request) throws Exception {
		String dateTimeFormat = request.getParameter("DATE_TIME_FORMAT");
		// Accepted date orders: d-M-y, y-M-d, y-d-M and M-d-y, each followed by a 24-hour or 12-hour (with a) time
		Pattern pattern = Pattern.compile("[d]{1,2}[\\u0020.,:/-][M]{1,4}[\\u0020.,:/-]([y]{4}|[y]{2})\\u0020((([H]{1,2}[\\u0020.,:/-][m]{1,2}[\\u0020.,:/-][s]{1,2})|([H]{1,2}[\\u0020.,:/-][m]{1,2}))|(([h]{1,2}[\\u0020.,:/-][m]{1,2}[\\u0020.,:/-][s]{1,2}\\u0020[a]{1})|([h]{1,2}[\\u0020.,:/-][m]{1,2}\\u0020[a]{1})))$");
		Pattern pattern1 = Pattern.compile("([y]{4}|[y]{2})[\\u0020.,:/-][M]{1,4}[\\u0020.,:/-][d]{1,2}\\u0020((([H]{1,2}[\\u0020.,:/-][m]{1,2}[\\u0020.,:/-][s]{1,2})|([H]{1,2}[\\u0020.,:/-][m]{1,2}))|(([h]{1,2}[\\u0020.,:/-][m]{1,2}[\\u0020.,:/-][s]{1,2}\\u0020[a]{1})|([h]{1,2}[\\u0020.,:/-][m]{1,2}\\u0020[a]{1})))$");
		Pattern pattern2 = Pattern.compile("([y]{4}|[y]{2})[\\u0020.,:/-][d]{1,2}[\\u0020.,:/-][M]{1,4}\\u0020((([H]{1,2}[\\u0020.,:/-][m]{1,2}[\\u0020.,:/-][s]{1,2})|([H]{1,2}[\\u0020.,:/-][m]{1,2}))|(([h]{1,2}[\\u0020.,:/-][m]{1,2}[\\u0020.,:/-][s]{1,2}\\u0020[a]{1})|([h]{1,2}[\\u0020.,:/-][m]{1,2}\\u0020[a]{1})))$");
		Pattern pattern3 = Pattern.compile("[M]{1,4}[\\u0020.,:/-][d]{1,2}[\\u0020.,:/-]([y]{4}|[y]{2})\\u0020((([H]{1,2}[\\u0020.,:/-][m]{1,2}[\\u0020.,:/-][s]{1,2})|([H]{1,2}[\\u0020.,:/-][m]{1,2}))|(([h]{1,2}[\\u0020.,:/-][m]{1,2}[\\u0020.,:/-][s]{1,2}\\u0020[a]{1})|([h]{1,2}[\\u0020.,:/-][m]{1,2}\\u0020[a]{1})))$");
		Matcher matcher = pattern.matcher(dateTimeFormat);
		Matcher matcher1 = pattern1.matcher(dateTimeFormat);
		Matcher matcher2 = pattern2.matcher(dateTimeFormat);
		Matcher matcher3 = pattern3.matcher(dateTimeFormat);
		// Each pattern is tested with find() and ends in $, so any one of them matching at the end
		// of the string is enough to accept it.
		boolean matchFound = (matcher.find() || matcher1.find() || matcher2.find() || matcher3.find()) ? true : false;
		if (matchFound) {
			// The full format is saved before the split, so it persists even if a later step
			// fails.
			GeneralUtil.updateSystemParams("DATE_TIME_FORMAT", dateTimeFormat);
			// Splits at the third separator character, which is dropped. For "dd-MM-yyyy
			// HH:mm:ss", '-' and '-' bring count to 2 and the space makes it 3. The space is then
			// skipped as count moves to 4, giving "dd-MM-yyyy" and "HH:mm:ss". Later colons still
			// satisfy count >= 3.
			int count = 0;
			String dateformat = "";
			String timeformat = "";
			for (int i = 0; i < dateTimeFormat.length(); i++) {
				if (dateTimeFormat.charAt(i) == ' ' || dateTimeFormat.charAt(i) == '-' || dateTimeFormat.charAt(i) == ':' || dateTimeFormat.charAt(i) == ',' || dateTimeFormat.charAt(i) == '.' || dateTimeFormat.charAt(i) == '/') {
					count++;
				}
				if (count == 3) {
					count++;
				} else {
					if (count <= 2) {
						dateformat = dateformat + dateTimeFormat.charAt(i);
					}
					if (count >= 3) {
						timeformat = timeformat + dateTimeFormat.charAt(i);
					}
				}
			}
			// A failure saving the per-user row is logged and ignored, so the system-wide date and
			// time formats are still updated.
			try {
				updateAdsPersonalize(request);
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe("Exception while Updating Personalize ads settings");
			}
			GeneralUtil.updateSystemParams("DATE_FORMAT", dateformat.trim());
			GeneralUtil.updateSystemParams("TIME_FORMAT", timeformat.trim());
			// Refreshes the formats DateTimeUtil holds in memory, so the values stored above take
			// effect without reloading them.
			DateTimeUtil.setDate(dateformat.trim());
			DateTimeUtil.setTime(timeformat.trim());

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Inserts or updates the ADSPersonalizeSettings row for the user in the session's AUTH_OBJECT.
	 * Locale, date-time format and time zone come from fixed sources. Every other column except
	 * USER_ID is filled from a request parameter of the same name when that parameter is
	 * non-empty.
	 */
	public static void updateAdsPersonalize(HttpServletRequest request) throws DataAccessException, MetaDataException {
		HttpSession session = request.getSession();
		AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
		Long userId = authObject.getUserId();
		JSONObject userDetails = new JSONObject();
		Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0);
		DataObject dO = CommonUtil.getPersistence().get("ADSPersonalizeSettings", c);
		Row row = dO.isEmpty() ? new Row("ADSPersonalizeSettings") : dO.getRow("ADSPersonalizeSettings");
		// A missing SELECT_LANGUAGE gives id 0, which selects the request's own locale. A
		// non-numeric value throws NumberFormatException.
		Long localeId = request.getParameter("SELECT_LANGUAGE") != null ? Long.parseLong(request.getParameter("SELECT_LANGUAGE")) : 0;
		userDetails.put("USER_LOCALE", localeId == 0 ? request.getLocale() : I18NUtil.getLocale(localeId, request.getLocale()));
		String dateTimeFormat = request.getParameter("DATE_TIME_FORMAT");
		userDetails.put("DATE_TIME_FORMAT", dateTimeFormat);
		userDetails.put("TIME_ZONE", TimeZone.getDefault().getID()); // This will be the system zone
		List<String> columns = row.getColumns();
		for (String col : columns) {
			// Keys already placed in userDetails take priority over request parameters for the
			// same column.
			if (userDetails.has(col)) {
				row.set(col, MetaDataUtil.convert(userDetails.optString(col, null), row.getColumnType(col)));
			} else if (!"USER_ID".equals(col) && request.getParameter(col) != null && !request.getParameter(col).isEmpty()) {
				row.set(col, MetaDataUtil.convert(request.getParameter(col), row.getColumnType(col)));
				userDetails.put(col, request.getParameter(col));
			}
		}
		// An empty result means no row exists for this user yet, so USER_ID is set only on the new
		// row before it is added.
		if (dO.isEmpty()) {
			row.set("USER_ID", userId);
			dO.addRow(row);
		} else {
			dO.updateRow(row);
		}
		CommonUtil.getPersistence().update(dO);
	}

	/**
	 * Returns only BROWSER_TITLE, and logs and returns an empty object if putting it fails.
	 */
	public static JSONObject getDefaultSettings() {
		JSONObject personalizeSettings = new JSONObject();
		try {
			personalizeSettings.put("BROWSER_TITLE", "ManageEngine Log360 UEBA");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return personalizeSettings;
	}
}
