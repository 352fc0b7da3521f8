/*
 * Serves the browser client's application-level requests. Each public handler wraps the servlet
 * request and response in a ClientRequest, gathers values from the HTTP session, system
 * parameters, license details and helper handlers, and writes one JSON or plain-text body back. A
 * single shared instance is reached through getInstance, while getProductStatus is static. The
 * session carries state between calls: storeRange saves the chosen date range that getGlobalData
 * later reads back, and getGlobalData resets the isLicenseApplied and IS_RELOAD flags so the
 * values tied to them are reported once. Each handler catches and logs its own exceptions, so a
 * failure before writeResponse returns without writing the JSON.
 */
package com.zoho.za.ueba.client.api.app;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.license.LicenseManager;
import com.manageengine.ads.fw.notifications.NotificationHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.admin.authentication.ADSAuthHandler;
import com.zoho.za.ueba.client.admin.authentication.UEBAADAuthentication;
import com.zoho.za.ueba.client.api.dashboard.DashboardCache;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.PrivacySettingsHandler;
import com.zoho.za.ueba.client.api.settings.ProductSettingsHandler;
import com.zoho.za.ueba.client.api.settings.anomalymodeling.AnomalyModelingUtil;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsHandler;
import com.zoho.za.ueba.client.api.settings.personalize.PersonalizeHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.NotificationMessage;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.licensing.EditionType;
import com.zoho.za.ueba.common.licensing.LicenseUtil;
import com.zoho.za.ueba.common.licensing.ProductSubscriptionInfo;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.common.util.ProductsManager;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationAPI {

	/**
	 * Volatile so that a thread reading a non-null reference in the unsynchronized check below
	 * also sees the fully constructed object, which double-checked locking depends on.
	 */
	private static volatile ApplicationAPI instance = null;

	public static ApplicationAPI getInstance() {
		// The unsynchronized check lets every call after the first return without taking the class
		// lock.
		if (instance == null) {
			synchronized (ApplicationAPI.class) {
				//Check again as multiple threads  may have reached the previous step
				if (instance == null) {
					instance = new ApplicationAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Writes the object built by the request-only overload under the key "userInfo", so the body
	 * has the shape {"userInfo": {...}}.
	 */
	public void getUserInfo(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject json = new JSONObject();
			json.put("userInfo", getUserInfo(request));
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Builds the current user's profile from session attributes plus license, two-factor and
	 * configuration lookups. The try block is shared by every step, so any exception returns the
	 * keys put up to that point, possibly an empty object, instead of propagating.
	 */
	public JSONObject getUserInfo(HttpServletRequest request) {
		JSONObject userInfo = new JSONObject();
		try {
			HttpSession session = request.getSession();
			// If the session has no LOGIN_NAME attribute, toString throws and the catch returns an
			// empty object, since nothing has been put yet.
			String logonName = session.getAttribute("LOGIN_NAME").toString();
			Boolean isDomainUser = Boolean.parseBoolean(session.getAttribute("isDomainUser").toString());
			String isUsersImported = AppData.getInstance().isUsersImported;
			Object userId = session.getAttribute("USER_ID");
			userInfo.put("USER_ID", userId);
			userInfo.put("LOGON_USER", logonName);
			String domainName = session.getAttribute("DOMAIN_NAME").toString();
			// Looks up the directory user row by SAM account name within the session's domain;
			// IMAGE is added only when such a row exists, otherwise the key is absent.
			Row row = DashboardUtil.getADUsersColumnValues(domainName, "SAMACCOUNT_NAME", logonName);
			if(row != null) {
				userInfo.put("IMAGE", row.get("IMAGE_PATH"));
			}
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			int daysToExpire = LicenseUtil.getDaysToExpire(licenseDetails);
			boolean isTwoFactorConfigured = false;
			// Enrollment is queried only when two-factor authentication is turned on, so
			// IS_TFA_CONFIGURED stays false whenever it is off, whatever the user's enrollment
			// record says.
			if(ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
				JSONObject enrollmentDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(logonName, domainName);
				if(enrollmentDetails.optBoolean("IS_ENROLLED")) {
					isTwoFactorConfigured = true;
				}
			}
			userInfo.put("isUsersImported", isUsersImported);
			userInfo.put("IS_GDPR_ENABLED", GeneralUtil.getSystemParam("IS_GDPR_ENABLED"));
			// The cast requires USER_ID to be held in the session as a Long; any other type throws
			// here and the earlier keys are all that is returned.
			userInfo.put("IS_FILTER_CLEAR_ALERT_ENABLED", ReportUtil.getFilterClearAlertStatus((Long) userId));
			userInfo.put("IS_TFA_CONFIGURED", isTwoFactorConfigured);
			// Reads the shared subscription type held in ProductSubscriptionInfo; getGlobalData
			// writes that field only after it has called this method.
			userInfo.put("subscriptionType", ProductSubscriptionInfo.getInstance().subscriptionType);
			userInfo.put("daysToExpire", daysToExpire);
			userInfo.put("EXPIRY_DATE", licenseDetails.opt("EXPIRY_DATE"));
			userInfo.put("isAdministrator", UEBATechnicianHandler.isAdministrator());
			userInfo.put("isDomainUser", isDomainUser);
			userInfo.put("isDomainConfigured", PeerGroupsHandler.isDomainConfigured());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return userInfo;
	}

	public void isAdministrator(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			cReq.writeResponse(String.valueOf(UEBATechnicianHandler.isAdministrator()));             
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Status and upgrade messages are written into statusMessages by the two ProductUtil calls,
	 * which fill the object passed to them rather than returning a new one.
	 */
	public void getMessages(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject json = new JSONObject();
			JSONObject statusMessages = new JSONObject();
			//Get system parameters
			JSONObject systemParams = GeneralUtil.getSysParams();
			//Show status message
			ProductUtil.getStatusMessage(statusMessages, systemParams);
			//Show if any upgrade is available
			ProductUtil.getUpgradeStatus(statusMessages, systemParams);
			json.put("statusMessage", statusMessages);
			Long loggedOnUserId = AuthUtil.getUserCredential().getUserId();
			json.put("NOTIFICATIONS", NotificationHandler.getAllNotifications(loggedOnUserId));
			// premiumExpires catches and logs its own exceptions, so a license parsing problem
			// there cannot stop the response below from being written.
			premiumExpires();
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the result of the server upgrade check as its string form, without wrapping it in
	 * another object.
	 */
	public void checkUpgradeStatus(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			//Check for server upgrade
			cReq.writeResponse(ProductUtil.checkUpgradeStatus().toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Builds the start-up payload the client loads once per page: user info, license and demo
	 * flags, date range, formats, service states, security alerts and privacy settings. Later
	 * steps read the session values set by storeRange and by the login flow.
	 */
	public void getGlobalData(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject json = new JSONObject();
			HttpSession session = request.getSession();
			UEBAADAuthentication.setI18nSessionAttributesonReload(request);
			Object startDate = session.getAttribute("START_DATE");
			Object endDate = session.getAttribute("END_DATE");
			Object chosenServerValue = session.getAttribute("DATE_RANGE_LABEL");
			Object userId = session.getAttribute("USER_ID");
			json.put("userId", userId);
			Boolean isAdministrator = UEBATechnicianHandler.isAdministrator();
			//Find license details
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			int subscriptionType = LicenseUtil.getSubscriptionType(licenseDetails);
			// The flag is reported and then reset to false, so a license-applied notice reaches
			// the client on this call only until something sets the attribute again.
			json.put("isLicenseApplied", session.getAttribute("isLicenseApplied"));
			session.setAttribute("isLicenseApplied", false);
			json.put("userInfo", getUserInfo(request));
			json.put("is64Bit", !GeneralUtil.is32BitProcess());
			Boolean isDemo = CommonUtil.isDemo();
			json.put("isDemo", isDemo);
			//Demo Mode
			if(isDemo) {
				String demoStartDate = GeneralUtil.getDemoConf("demo.startDate");
				String demoEndDate = GeneralUtil.getDemoConf("demo.endDate");
				DateFormat demoDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				DateFormat uiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
				Date date = demoDateFormat.parse(demoStartDate);
				startDate = uiDateFormat.format(date);
				date = demoDateFormat.parse(demoEndDate);
				endDate = uiDateFormat.format(date);
				chosenServerValue = "Custom Range";
			}
			//Load system specfic configuration
			JSONObject systemParams = GeneralUtil.getSysParams();

			//Dashboard auto refresh
			json.put("dashboardRefreshTime", Long.parseLong(systemParams.optString("DASHOARD_AUTO_REFRESH", null)) * 60 * 1000);

			JSONObject checkCases = new JSONObject();
			//Check cases to be checked
			if(Boolean.parseBoolean(systemParams.optString("CHECK_CASES", null))) {
				json.put("checkCases", ProductUtil.getInitialCases());
			}
			else {
				checkCases.put("isInitialSetupComplete", true);
				json.put("checkCases", checkCases);
			}
			// The parameter defaults to "[]", so with no configured ids the list is empty and the
			// model name lookup is skipped in favour of an empty list.
			List<Long> modelIds =  JSONUtil.arrayToListOfLong(new JSONArray(systemParams.optString("CSP_AWS_CONFIGURED_MODEL_IDS",  "[]")));
			json.put("cspawsconfiguredmodelnames", modelIds.size()!=0 ? AnomalyModelingUtil.getModelNamesFromModelIds(cReq, modelIds) : new ArrayList());
			// Defaults to true and turns false only when the sync info JSON holds an entry under
			// the product name used below and that entry lacks IS_ARI_SYNC_COMPLETED or has it
			// false.
			Boolean isAriSyncCompleted = true;
			String componentSyncInfo = systemParams.optString("COMPONENTS_SYNC_INFO", "");
			if(!componentSyncInfo.equals("")) {
				JSONObject paramValue = new JSONObject(componentSyncInfo);
				JSONObject elaDetails = paramValue.optJSONObject("ManageEngine EventLog Analyzer");
				if(elaDetails != null) {
					isAriSyncCompleted = elaDetails.optBoolean("IS_ARI_SYNC_COMPLETED",false);
				}
			}
			json.put("isAriSyncCompleted", isAriSyncCompleted);
			// PERSONALIZE SETTINGS MODULE
			json.put("generalDetails", PersonalizeHandler.getPersonalizeSettings(request));

			// The attribute is set to the web application's real path only when absent, so a value
			// already placed on the request is kept; this happens before the CSRF name lookups
			// that follow.
			if(request.getAttribute("ZSEC_CONTEXT_PATH") == null) {
				request.setAttribute("ZSEC_CONTEXT_PATH", request.getServletContext().getRealPath(""));
			}

			json.put("csrfParam", SecurityUtil.getCSRFParamName(request));
			json.put("csrfCookieName", SecurityUtil.getCSRFCookieName(request));
			json.put("dateFormat", DateTimeUtil.getDate());
			json.put("timeFormat", DateTimeUtil.getTime());
			// The date pattern is upper-cased and the time pattern appended after a space, giving
			// the combined pattern the client uses for date-time values.
			json.put("datetimeFormat", (DateTimeUtil.getDate().toUpperCase()) + " " +  DateTimeUtil.getTime());
			json.put("isESStarted", ESUtil.isElasticsearchStartedOrBeingStarted());
			// Redis state is reported only when the product is not a 32-bit build, so on 32-bit
			// the key is absent. While Redis is being started the value is true without probing
			// the server.
			if(!RedisUtil.bit32ProdArchitecture) {
				if(RedisUtil.isRedisBeingStarted()) {
					json.put("isRedisStarted", true);
				}
				else {
					json.put("isRedisStarted", RedisUtil.checkServerStatus());
				}
			}
			// Mail configuration status is included for administrators only; for other users the
			// key is absent.
			if(cReq.isAdmin()) {
				json.put("isMailConfigured", ProductConstants.getInstance().isMailConfigured);
			}
			// The three range values are added only when present, which lets the client keep its
			// own defaults for a session that has never stored a range.
			if(startDate != null) {
				json.put("startDate", startDate);
			}
			if(endDate != null) {
				json.put("endDate", endDate);
			}
			if(chosenServerValue != null) {
				json.put("chosenServerValue", chosenServerValue);
			}
			// A license counts as purchased unless its subscription type equals the ordinal of
			// Free, Trial or ExtendedTrial. The type is then stored in the shared subscription
			// info for later readers.
			json.put("IS_LICENSE_PURCHASED",!(subscriptionType == EditionType.Free.ordinal() || subscriptionType == EditionType.Trial.ordinal() || subscriptionType == EditionType.ExtendedTrial.ordinal()));
			ProductSubscriptionInfo.getInstance().subscriptionType = subscriptionType;
			
			// The block runs only when IS_RELOAD exists and is false; it is then set to true, so
			// these security alerts are computed on the first load after the flag is reset and not
			// on reloads. A session without the attribute never gets them.
			if(session.getAttribute("IS_RELOAD") != null && !Boolean.parseBoolean(session.getAttribute("IS_RELOAD").toString())) {
				session.setAttribute("IS_RELOAD", true);
				if(json.getBoolean("IS_LICENSE_PURCHASED") && !isDemo) {
					Boolean isHttpsEnabled = true;
					Boolean isTfaEnabled = false;
					String role = GeneralUtil.getRoleName((Long)userId);
					// The two-factor alert and the HTTPS check apply only to the admin role; for
					// any other role isHttpsEnabled stays true and SHOW_TFA_ALERT is not sent.
					if(role.equalsIgnoreCase("admin")) {
						isTfaEnabled = ADSTwoFactorHandler.isTwoFactorAuthEnabled();
						json.put("SHOW_TFA_ALERT", !isTfaEnabled);
						JSONObject productSetting = ProductSettingsHandler.productConfigurationDetails(true);
						if(productSetting.getString("httpsPort").equalsIgnoreCase("NOT_SET")) {
							isHttpsEnabled = false;
						}
					}
					// The default-password flag from the system parameters stays true only when
					// the logged-on user is the default admin account whose id is looked up here,
					// so other users are never warned about it.
					Boolean isDefaultPassword = Boolean.parseBoolean(GeneralUtil.getSysParams("IS_DEFAULT_PASSWORD"));
					if(isDefaultPassword) {
						Long defaultAdminUserId = DataObjectUtil.getUVHValues("AaaUser", "AaaUser:user_id:0");
						if(!defaultAdminUserId.equals(userId)) {
							isDefaultPassword = false;
						}
					}
					json.put("isHttpsEnabled", isHttpsEnabled);
					json.put("IS_DEFAULT_PASSWORD", isDefaultPassword);
				}
			}
			json.put("restAPITimedOutProducts", GeneralUtil.getRestAPITimedOutProducts());
			JSONObject dataMask = PrivacySettingsHandler.getDataMaskFields(cReq.getRb());
			// isDataMaskEnabled is sent only for auditors with at least one selected mask field;
			// in every other case the key is omitted rather than set to false.
			if(UEBATechnicianHandler.isAuditor() && dataMask.getJSONArray("selectedvalues").length() != 0) {
				json.put("isDataMaskEnabled", true);
			}
			json.put("ES_ARCHIVE_DAYS", GeneralUtil.getSysParams("ES_ARCHIVE_DAYS"));	
			json.put("PUSH_NOTIFICATION", this.isPushNotification(cReq.getRoleId()));
			json.put("isELAIntegrated", CommonUtil.isProductIntegrated("ManageEngine EventLog Analyzer"));
			json.put("isELAUpgraded", systemParams.optBoolean("ELA_UPGRADE_STATUS", false));
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	/**
	 * Reports whether the given role is authorized for the PUSH_NOTIFICATION action by looking for
	 * that action's row in the role's authorized actions. Any exception is logged and false is
	 * returned.
	 */
	private Boolean isPushNotification(Long roleId) {
		Boolean isPushNotification = false;
		List<Long> userRoles = new ArrayList<Long>();
		userRoles.add(roleId);
		try {
			DataObject dataObject = ADSAuthHandler.getAuthorizedActionsDO(userRoles);
			Row row = dataObject.getRow("ADSActions", new Criteria(Column.getColumn("ADSActions", "ACTION_NAME"), "PUSH_NOTIFICATION", QueryConstants.EQUAL));
			isPushNotification = (row != null) ? true : false;
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isPushNotification;
	}


	/**
	 * Applies the same initial-setup rule as getGlobalData, but reads CHECK_CASES as a single
	 * system parameter instead of from the full parameter object.
	 */
	public void getErrorHandlingStatus(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject json = new JSONObject();
			JSONObject checkCases = new JSONObject();
			//Check for cases to be checked
			if(Boolean.parseBoolean(GeneralUtil.getSysParams("CHECK_CASES"))) {
				checkCases = ProductUtil.getInitialCases();
				json.put("checkCases", checkCases);
			}
			else {
				checkCases.put("isInitialSetupComplete", true);
				json.put("checkCases", checkCases);
			}
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void getEventCount(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject json = new JSONObject();
			// The ingested event count is returned together with a training flag so the client can
			// show setup progress in one call.
			long ingestedEvents = ProductUtil.injestedEventsCount();
			json.put("IngestedEvents", ingestedEvents);
			// Training counts as complete when CHECK_CASES is false; a missing parameter parses as
			// false too, so it also reports complete.
			json.put("isTrainingComplete", !Boolean.parseBoolean(GeneralUtil.getSysParams("CHECK_CASES")));
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Starts model training only while CHECK_CASES is true and no schedule named Training is
	 * already running; otherwise it writes an empty object, or the cases without
	 * isTrainingStarted.
	 */
	public void startTraining(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject systemParams = GeneralUtil.getSysParams();
			JSONObject json = new JSONObject();
			if(Boolean.parseBoolean(systemParams.optString("CHECK_CASES", null))) {
				JSONObject checkCases = ProductUtil.getInitialCases();
				if (!ProductUtil.isAnalyticsScheduleRunning("Training")) {
					LogWriter.GENERAL.info("Start training called since component has no data");
					// LAST_TRAINING_COUNT must hold an integer; if it is missing, parseInt throws
					// before training starts and no response is written.
					ProductUtil.startTraining(Integer.parseInt(systemParams.optString("LAST_TRAINING_COUNT",null)));
					checkCases.put("isTrainingStarted",true);
				}
				else {
					LogWriter.GENERAL.info("Skipping since training schedule is already going on");
				}
				json.put("checkCases", checkCases);
			}
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void checkProductStatus(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			String productName = request.getParameter("product");
			String status = request.getParameter("status");
			// Both request parameters are passed through unchanged, so their checking and the
			// response shape are decided by ProductUtil.
			JSONObject json = ProductUtil.checkProductStatus(productName, status);
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void checkComponentStatus(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			String status = request.getParameter("status");
			// The components matching the requested status are written as a plain JSON array of
			// names, not wrapped in an object.
			ArrayList<String> componentList = ProductUtil.getComponentStatus(status);
			JSONArray json = new JSONArray(componentList);
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Writes the actions the current technician may see, as returned for this session, under the
	 * key "actions".
	 */
	public void GetTabs(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject json = new JSONObject();
			json.put("actions", UEBATechnicianHandler.getActions(request.getSession(), request, response));
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	public void getJSBundle(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			// I18n session attributes are refreshed first, as in getGlobalData, before the script
			// resource bundle is built from the request.
			UEBAADAuthentication.setI18nSessionAttributesonReload(request);
			JSONObject json = new JSONObject();
			json.put("jsRb", UEBAI18N.getInstance().getJSBundle(request));
			cReq.writeResponse(json.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Saves the chosen range in the session for getGlobalData, converts both ends to UTC epoch
	 * milliseconds, rebuilds this session's dashboard cache for that range and, outside demo mode,
	 * restores the search indices the range needs.
	 */
	public void storeRange(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			HttpSession session = request.getSession();
			String startDate = request.getParameter("startDate");
			// The raw strings are stored before they are parsed, so an unparsable date is still
			// kept in the session even though the exception below stops the cache rebuild and the
			// "success" reply.
			session.setAttribute("START_DATE", startDate);
			String endDate = request.getParameter("endDate");
			session.setAttribute("END_DATE", endDate);
			session.setAttribute("DATE_RANGE_LABEL", request.getParameter("label"));
			long startDateValue = DateTimeUtil.getUTCDate(startDate).getTime();
			long endDateValue = DateTimeUtil.getUTCDate(endDate).getTime();
			// The property map is read from the session as stored by other code and is passed on
			// even if the attribute is absent.
			Map<String, Object> propertyMap = (HashMap<String, Object>) cReq.getSessionAttribute("dashboardPropertyMap");
			//Populate Datas and call ESUtil
			DashboardCache.getInstance(cReq.getSessionId()).populateDashboardData(startDateValue, endDateValue, propertyMap, cReq);
			if(!CommonUtil.isDemo()) {
				ESUtil.restoreIndex(startDateValue, endDateValue);
			}
			cReq.writeResponse("success");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void getFavouriteReports(HttpServletRequest request, HttpServletResponse response) {
		JSONObject ret = new JSONObject();
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();
			Long userId = cReq.getUserId();
			// The same lookup returns the 8 most frequent reports when its flag is true and the 8
			// most recent when false.
			ret.put("frequentReports", GlobalSearchHandler.getRecentFavouriteReports(userId, rb, true, 8));
			ret.put("recentReports", GlobalSearchHandler.getRecentFavouriteReports(userId, rb, false, 8));
			ret.put("uebaNew", GlobalSearchHandler.getLatestUEBAFeatures(rb, cReq, false));
			// Auditors get, under isSearchEnabled, the names among USERNAME and HOSTNAME that are
			// currently masked, so the client can turn off search for those kinds; the shared
			// masked-field set is copied before it is checked.
			if(UEBATechnicianHandler.isAuditor()) {
				List<String> maskList = new ArrayList<String>();
				maskList.addAll(DataMaskUtil.maskedFields);
				List<String> disableSearchMaskList = new ArrayList<String>();
				if(maskList.contains("USERNAME")) {
					disableSearchMaskList.add("USERNAME");
				}
				if(maskList.contains("HOSTNAME")) {
					disableSearchMaskList.add("HOSTNAME");
				}
				ret.put("isSearchEnabled", disableSearchMaskList);
			}
			cReq.writeResponse(ret.toString());
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


	public void getSearchDetails(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();
			// Both times are epoch values in request parameters; a missing or non-numeric value
			// throws here and no search results are written.
			Long startTime = Long.parseLong(request.getParameter("startTime"));
			Long endTime  = Long.parseLong(request.getParameter("endTime"));

			String searchString = request.getParameter("query");
			JSONObject ret = new JSONObject();
			// The card id is looked up by its unique value name; the -1 and false arguments are
			// the same ones passed to the entity search below.
			JSONArray userDetails = DashboardUsersHandler.entitiesDetails(startTime, endTime, searchString, 
					DataObjectUtil.getUVHValues("UEBACardCatalog", "UEBACardCatalog:CARD_ID:30000"), -1L, -1, -1, false, cReq);
			JSONArray entitiesDetails = DashboardEntitiesHandler.entitiesDetails(startTime, endTime, searchString, -1L, -1, -1, false, cReq);
			// Non-auditors always see both result sets; for auditors a category is replaced by an
			// empty array while its field (USERNAME for users, HOSTNAME for entities) is masked.
			if(!UEBATechnicianHandler.isAuditor()) {
				ret.put("Users", userDetails);
				ret.put("Entities", entitiesDetails);
			}
			else {
				ret.put("Users", !DataMaskUtil.maskedFields.contains("USERNAME") ? userDetails : new JSONArray());
				ret.put("Entities", !DataMaskUtil.maskedFields.contains("HOSTNAME") ? entitiesDetails : new JSONArray());
			}
			ret.put("reports", GlobalSearchHandler.getSearchResult(searchString, rb, cReq));
			ret.put("settings", GlobalSearchHandler.getSettings(searchString, rb, cReq));
			ret.put("help", GlobalSearchHandler.getHelpSearch(searchString, rb));
			// The same lookup fills two keys: true gives the Others results and false gives the
			// new-feature results.
			ret.put("Others", GlobalSearchHandler.getNewOrOtherFeature(searchString, rb, cReq, true));
			ret.put("uebaNew", GlobalSearchHandler.getNewOrOtherFeature(searchString, rb, cReq, false));
			cReq.writeResponse(ret.toString());
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Writes the result of restarting the search engine under isESStarted.
	 */
	public void startES(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject json = new JSONObject();
			json.put("isESStarted", ESUtil.restartES());
			cReq.writeResponse(json.toString());
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Counts the index names in the range flagged IS_RESTORE that do not exist yet, which is the
	 * number the client reports as needing restore. With three names of which one exists,
	 * anomalyList is 2.
	 */
	public void getRestoreAnomalyList(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			String startDate = request.getParameter("startDate");
			String endDate = request.getParameter("endDate");
			Long startDateValue = DateTimeUtil.getUTCDate(startDate).getTime();
			Long endDateValue = DateTimeUtil.getUTCDate(endDate).getTime();
			List<String> list = ESUtil.indexNameList(startDateValue, endDateValue, "IS_RESTORE");
			ListIterator<String> iterator = list.listIterator();
			Long indexCount = 0l;
			while(iterator.hasNext()) {
				if(!ESIndexer.indexExits(iterator.next())) {
					indexCount++;
				}
			}

			JSONObject json = new JSONObject();	
			json.put("anomalyList", indexCount);
			cReq.writeResponse(json.toString());
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Reports true while Redis is being started. Otherwise it probes the server and, if the server
	 * is down, initializes its configuration and starts it, reporting true without probing again.
	 */
	public void startRedis(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject json = new JSONObject();
			Boolean isRedisStarted = false;
			if(RedisUtil.isRedisBeingStarted()) {
				isRedisStarted = true;
			}
			else {
				isRedisStarted = RedisUtil.checkServerStatus();
				if(!isRedisStarted) {
					RedisUtil.initializeRedisConfigurations();
					RedisUtil.startServer();
					isRedisStarted = true;
				}
			}
			json.put("isRedisStarted", isRedisStarted);
			cReq.writeResponse(json.toString());
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Adds a warning notification when the support type stored in the license component details is
	 * Premium and its expiry has passed. SupportType is itself a JSON string that holds Type and
	 * Expiry. Any exception, such as missing COMPONENT_DETAILS, is logged and no notification is
	 * added.
	 */
	private void premiumExpires() {
		try {
			JSONObject licenseDetails = LicenseManager.getLicenseDetails();
			JSONObject compObj = licenseDetails.getJSONObject("COMPONENT_DETAILS");
			if(compObj.optString("SupportType", null) != null) {
				String supportType = new JSONObject(compObj.getString("SupportType")).getString("Type");
				String expiryDate = new JSONObject(compObj.getString("SupportType")).getString("Expiry");
				// Expiry parses to midnight local time at the start of that day, so the difference
				// is zero or negative for the whole expiry day; an expiry of tomorrow stays
				// positive until midnight.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
				Date date1 = formatter.parse(expiryDate);
				long expdate = date1.getTime();
				long today = new Date().getTime();
				if(supportType.equals("Premium") && (expdate - today) <= 0 ) {
					NotificationMessage.addNotificationMsg("premiumNotification", "ueba.support.license.premium_expires", "warning");
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Static, unlike the other handlers. It refreshes the status of the product named by the
	 * productName parameter before reading it, so runStatus and latestBuild reflect that refresh.
	 */
	public static void getProductStatus(HttpServletRequest request, HttpServletResponse response) {
		try{
			ClientRequest cReq = new ClientRequest(request, response);
			Product product = ProductsManager.getProduct(request.getParameter("productName"));
			ProductsManager.updateProductsStatus(product);
			cReq.writeResponse(new JSONObject().put("runStatus", product.isRunning()).put("latestBuild", product.getUpgradeStatus()).toString());
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
