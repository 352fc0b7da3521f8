/*
 * Static helpers behind the technician settings screens: they create, modify, enable, disable and
 * delete technician login accounts, resolve role ids and names, and build paged table data for
 * technicians, domain users, domain groups and group members. Changes go through TechnicianHandler
 * and UEBAAuthUtil, then map reports, record a TechnicianAudit entry and, unless the request is
 * centralised, call DBSyncHandler.synchronizeNow. getActions stores the session attributes
 * "userRoles", "domainVsRoles" and "allDomainsDelegated", and getAuthorizedDomains later reads
 * "domainVsRoles" from the session. Most methods log and swallow exceptions and return a default
 * value, or a status JSON with isSuccess and an i18n errMsg key.
 */
package com.zoho.za.ueba.client.api.settings.technician;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.delegation.role.RoleHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.dbsync.DBSyncLogHandler;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;
import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.manageengine.ads.fw.dbsync.Publisher;
import com.manageengine.ads.fw.onpremise.delegation.TechnicianHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.admin.authentication.UEBAADAuthentication;
import com.zoho.za.ueba.client.admin.session.SessionListener;
import com.zoho.za.ueba.client.api.alerts.ManageProfileHandler;
import com.zoho.za.ueba.client.api.alerts.managealert.ManageAlertHandler;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.anomalymodeling.AnomalyModelingUtil;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.client.constants.RoleIds;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.dbsync.handler.DBSyncHandler;
import com.zoho.za.ueba.server.util.UEBAAuthUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UEBATechnicianHandler
{
	/**
	 * Private constructor; every member shown is static, so the class is only used through its
	 * static methods.
	 */
	private UEBATechnicianHandler()
	{
		
	}
	/**
	 * Builds the role action tree for the logged-in user and records that user's domain-to-role
	 * map in the session. It returns an empty JSONObject when no valid session can be found, or
	 * when anything after the session setup throws.
	 */
	public static JSONObject getActions(HttpSession session, HttpServletRequest request,HttpServletResponse response)
	{
		JSONObject roleActions = new JSONObject();
		// A session without DOMAIN_NAME is swapped for the one SessionListener.getValidSession
		// finds for this request.
		if(session.getAttribute("DOMAIN_NAME")==null)
		{
			session = SessionListener.getValidSession(request);
			if(session == null)
			{
				return roleActions;
			}
			// The replacement session's id is returned to the browser in a Secure, HttpOnly
			// JSESSIONIDUEBA cookie.
			Cookie myCookie = new Cookie("JSESSIONIDUEBA",session.getId());
			myCookie.setSecure(true);
			myCookie.setHttpOnly(true);
			response.addCookie(myCookie);
		}
		
		Long loginId = (Long)session.getAttribute("LOGIN_ID");
		
		JSONArray delegatedDomainRoles = TechnicianHandler.getDelegatedDomainRoles(loginId);
		// roleList is created empty and stored under "userRoles"; nothing else in this method adds
		// to it before the contains checks below.
		List<Long> roleList = new ArrayList<>();
		try
		{
			JSONObject allDomainsRole = new JSONObject();
			// Only the first delegated entry is used. An empty delegated array makes
			// getJSONObject(0) throw JSONException, which the catch below logs, and the empty tree
			// is returned.
			JSONObject domainRole = delegatedDomainRoles.getJSONObject(0);
			// The map stored as "domainVsRoles" holds one key, the local authentication domain
			// name, mapped to the first delegated role id. getAuthorizedDomains tests for exactly
			// this single-key shape.
			allDomainsRole.put("Log360 UEBA Authentication", domainRole.getLong("ROLE_ID"));
			long loginDomainRole = domainRole.getLong("ROLE_ID");
			session.setAttribute("allDomainsDelegated", true);
			session.setAttribute("userRoles", roleList);
			session.setAttribute("domainVsRoles", allDomainsRole);

			// Admin is checked before Operator. When neither id is in roleList, the tree for the
			// first delegated role id is loaded.
			if(roleList.contains(RoleIds.Admin.id))
			{
				roleActions = RoleHandler.getRoleActionsTree(RoleIds.Admin.id);
			}
			else if(roleList.contains(RoleIds.Operator.id))
			{
				roleActions = RoleHandler.getRoleActionsTree(RoleIds.Operator.id);
			}
			else
			{
				roleActions = RoleHandler.getRoleActionsTree(loginDomainRole);
			}
			
			/**
			 * Points the all-reports tab link to the session's report model ID.
			 */
	        JSONArray tabsArray = roleActions.getJSONArray("1");
	        String url = "#/reports/all-reports/";
	        for(int i=0; i<tabsArray.length(); i++)
	        {
	            JSONObject tab = tabsArray.getJSONObject(i);
	            if(tab.optString("ACTION_NAME",null).startsWith(url))
	            {
	                // The model id is appended by string concatenation. For example,
	                // REPORT_MODEL_ID 42 gives "#/reports/all-reports/42", and a missing attribute
	                // gives ".../null".
	                String reportUrl = url+(session.getAttribute("REPORT_MODEL_ID"));
	                tab.put("ACTION_NAME",reportUrl);
	                tab.put("ACTION_URL",reportUrl);
	                break;
	            }
	        }
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return roleActions;
	}
	/**
	 * Converts each role from RoleHandler into {id, value}. The value is looked up in the bundle
	 * under "ueba.role." plus the lower-cased ROLE_NAME, so "Admin" reads key "ueba.role.admin". A
	 * missing bundle key or role field is not caught here.
	 */
	public static JSONArray getAllRoles(ADSResourceBundle rb) throws JSONException 
	{
		JSONArray allRoles = RoleHandler.getAllRoles();
	    JSONArray roles = new JSONArray();
	    for(int i = 0; i < allRoles.length(); ++i)
	    {
	    	JSONObject role = new JSONObject();
	    	JSONObject roleDetails = allRoles.getJSONObject(i);
	    	role.put("id", roleDetails.get("ROLE_ID"));
	    	role.put("value", rb.getString("ueba.role."+roleDetails.get("ROLE_NAME").toString().toLowerCase()));
	    	roles.put(role);
	    }
	    return roles;
	}
	/**
	 * Removes from the caller's userList, in place, the UNIQUE_IDs of non-deleted users in this
	 * domain's UEBAADUserDetails table that already have an AaaLogin row in domainName. What
	 * remains lists the users who are not yet technicians. On any exception the list may be only
	 * partly pruned.
	 */
	public static void removeExistingTechnicians(Long domainId, String domainName, List<Object> userList) 
	{
		try
		{
			
			// Each domain has its own user table, named by the fixed prefix plus the domain id,
			// e.g. domain 5 reads UEBAADUserDetails_5.
			String domainTable = "UEBAADUserDetails_"+domainId;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(domainTable));
			selectQuery.addSelectColumn(Column.getColumn(domainTable, "OBJECT_GUID"));
			selectQuery.addSelectColumn(Column.getColumn(domainTable, "UNIQUE_ID"));
			// Users are matched to logins by SAMACCOUNT_NAME = AaaLogin.NAME, and the DOMAINNAME
			// criterion limits matches to logins in the given domain.
			selectQuery.addJoin(new Join(domainTable,"AaaLogin", new String[] {"SAMACCOUNT_NAME"},new String[] {"NAME"}, 2));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0);
			criteria=criteria.and(new Criteria(Column.getColumn(domainTable, "IS_DELETED"),false,0));
			criteria=criteria.and(new Criteria(Column.getColumn(domainTable, "UNIQUE_ID"),userList.toArray(),8));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(!dataObject.isEmpty())
			{
				Iterator iterator = dataObject.getRows(domainTable);
				while(iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					// UNIQUE_ID is parsed to Integer, so only Integer elements of userList can
					// match. Because the argument is a boxed Integer, List.remove(Object) removes
					// that value and not the element at that index. For example, [7, 12] with a
					// matching row for 12 leaves [7].
					Integer uniqueId = Integer.parseInt(row.get("UNIQUE_ID").toString());
					if(userList.contains(uniqueId))
					{
						userList.remove(uniqueId);
					}
				}
			}
		}
			
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
	}
	
	/**
	 * Returns true when loginName contains at least one of / : ; | = , + * ? < > @ or a double
	 * quote. The backslash in the pattern only escapes the colon. For example, "john@corp" gives
	 * true and "john.doe" gives false. A null name throws NullPointerException from
	 * Pattern.matcher.
	 */
	public static boolean isInvalidUserName(String loginName) 
	{
		Pattern pattern = null;
		Matcher matcher = null;
		pattern = Pattern.compile("[/\\:;|=,+*?<>@\"]");
		matcher = pattern.matcher(loginName);
		return matcher.find();
	}
	
	/**
	 * Creates a login account for a local or domain user, grants reports by role, audits the
	 * result and syncs. It returns {loginName, isSuccess, userId} on success or {loginName,
	 * isSuccess:false, errMsg} on failure. technicianDetails must carry LOGIN_NAME and is modified
	 * in place.
	 */
	public static JSONObject createTechnician(HttpServletRequest request,String domainName,boolean isDomainUser,JSONObject technicianDetails,Long roleId,boolean isCentralisedRequest)
	{
		Long userId = 0L;
		JSONObject status = new JSONObject();
		String role = "";
		try
		{
			// The domain check is skipped for the local authentication domain. Any other domain
			// must be known to GetDomainDetails, or a failed audit is written and no account is
			// created.
			if(!domainName.equalsIgnoreCase("Log360 UEBA Authentication") && !GetDomainDetails.isDomainPresent(domainName))
			{
				LogWriter.GENERAL.info("Domain not present so skipping technician creation");
				TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_ADD_TECH,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.techAddFailed");
				status.put("loginName", technicianDetails.get("LOGIN_NAME"));
				status.put("isSuccess", false);
				status.put("errMsg", "ueba.technicians.no_such_domain_present");
				return status;
			}
			
			// These keys are added to the caller's technicianDetails before
			// TechnicianHandler.getAccountDO turns it into the account DataObject.
			technicianDetails.put("ROLE_ID", roleId);
			technicianDetails.put("DOMAIN_NAME", domainName);
			technicianDetails.put("isDomainUser", isDomainUser);

			DataObject accountDO = TechnicianHandler.getAccountDO(technicianDetails);
			
			// The persistence used depends on isCentralisedRequest. The returned DataObject holds
			// the AaaUser row, which gives the new USER_ID.
			accountDO = UEBAAuthUtil.createUserAccount(accountDO, CommonUtil.getPersistence(isCentralisedRequest), isDomainUser);
			
			Row userRow = accountDO.getFirstRow("AaaUser");
			userId = (Long) userRow.get("USER_ID");
			
			// The new user gets the locale id that I18NUtil.getLocaleId returns for 1L.
			I18NUtil.setUserLocale(userId,I18NUtil.getLocaleId(1L));
			role = GeneralUtil.getRoleName(userId);
			List<Long> reportIds = new ArrayList<Long>();
			// Admins keep an empty exclusion list and so get every report. Other roles lose the
			// anomaly model reports that GetAnomalyModelReportIdsWithoutShareAllReport returns.
			if(!role.equalsIgnoreCase("admin"))
			{
				reportIds = ReportUtil.getAnomalyModelReportIdsWithoutShareAllReport();
			}
            List<Long> reportsArray = ReportUtil.getReportList(null);
            // The mapped set is the full report list minus the exclusions. For example, reports
            // [1,2,3,4] with exclusions [3] map [1,2,4] to the new user.
            reportsArray.removeAll(reportIds);
            ArrayList<Long> usersList = new ArrayList<>();
            usersList.add(userId);
            ReportUtil.mapReportsToUsers(reportsArray, usersList);
			status.put("userId", userId);
			status.put("isSuccess", true);
			status.put("loginName", technicianDetails.get("LOGIN_NAME"));
			TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_ADD_TECH,TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.techAddSuccess_2",technicianDetails.get("LOGIN_NAME").toString(),role,technicianDetails.get("DOMAIN_NAME"));
			
			
		
			// Centralised requests skip the immediate sync; local requests push the new technician
			// at once.
			if(!isCentralisedRequest)
			{
				DBSyncHandler.synchronizeNow("Technician Add Sync", false);
			}
			return status;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
			// Any exception, including one raised after the account was created, is reported as
			// isSuccess false. getErrorMessage turns the exception text into an i18n key.
			try
			{
				status.put("loginName", technicianDetails.get("LOGIN_NAME"));
				TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_ADD_TECH,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.techAddFailed");
				status.put("isSuccess", false);
				status.put("errMsg", getErrorMessage(e.getMessage()));
			}
			catch(Exception ex)
			{
				LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(ex) );
			}
			return status;
		}
	}
	
	/**
	 * Linear scan returning the first technician whose USER_ID equals userId, or null. A null
	 * userId or an entry without USER_ID throws inside the loop, which is logged, and null is
	 * returned.
	 */
	public static JSONObject getTechnicianDetails(JSONArray technicians,Long userId)
	{
		try
		{
			for (int i = 0; i < technicians.length(); i++) 
			{
				JSONObject technician = technicians.getJSONObject(i);
				Long techUserId = technician.getLong("USER_ID");
				if(techUserId.compareTo(userId)==0)
				{
					return technician;
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return null;
	}
	
	/**
	 * Updates a technician's delegated domain roles, and optionally the password, then ends all of
	 * that user's sessions. Step order matters: the old role is read first, the empty-roles check
	 * and the password rule check run before any write, and the password is changed only after the
	 * roles are saved.
	 */
	public static JSONObject modifyTechnician(HttpServletRequest request,Long userId,boolean changePassword,String password,JSONObject delegatedDomainRoles,boolean isCentralisedRequest)
	{
		JSONObject status = new JSONObject();
		try
		{
			// The role name is captured before the update so a role change can be detected
			// afterwards.
			String oldRole = GeneralUtil.getRoleName(userId);
			JSONArray delegatedRoles = delegatedDomainRoles.getJSONArray("DELEGATED_DOMAIN_ROLES");
			// An empty DELEGATED_DOMAIN_ROLES array is rejected before anything is written.
			if(delegatedRoles.length()==0)
			{
				status.put("isSuccess", false);
				status.put("errMsg", "ueba.technicians.select_atleast_one_domain_to_continue");
				return status;
			}
			
			JSONArray technicians = TechnicianHandler.getTechnicians();
					
			// If the user is not in the technician list, technician is null and the next getString
			// throws. The catch then reports a failed edit.
			JSONObject technician = getTechnicianDetails(technicians,userId);
			
			// The password account is looked up under the "System" service in the local
			// authentication domain. Its AaaPasswordRule row is the rule checked against the new
			// password.
			DataObject accPassDO = AuthDBUtil.getAccountPasswordDO(technician.getString("NAME"),"System","Log360 UEBA Authentication");
			
			if(changePassword)
			{
				// Validation runs before TechnicianHandler.modifyTechnician, so a password that
				// fails the rule leaves the roles unchanged.
				UEBAAuthUtil.validateForPasswordRule(technician.getString("NAME"), password,accPassDO.getFirstRow("AaaPasswordRule"),1);
			}
	
			TechnicianHandler.modifyTechnician(userId,delegatedDomainRoles);
			
			String newRole = GeneralUtil.getRoleName(userId);
			Boolean isRoleChanged = false;
			// Report mappings are adjusted only when the role name actually changes, compared
			// case-insensitively.
			if(!oldRole.equalsIgnoreCase(newRole))
			{
				isRoleChanged = true;
				// On promotion to admin, existing custom anomaly model report mappings for this
				// user are removed and the full set is mapped again. On any other new role, the
				// anomaly model reports not shared with the user are unmapped.
				if(newRole.equalsIgnoreCase("admin"))
				{
					List<Long> reportsArray = ReportUtil.getCustomAnomalyModelReportIds();
		            ReportUtil.removeMappedCustomAnomalyModelReportIds(reportsArray, userId);
		            List<Long> usersList = new ArrayList<>();
		            usersList.add(userId);
		            ReportUtil.mapReportsToUsers(reportsArray, usersList);
				}
				else
				{
					List<Long> reportsArray = ReportUtil.getAnomalyModelReportIdsWithoutSharedReport(userId);
		            List<Long> usersList = new ArrayList<>();
		            usersList.add(userId);
		            ReportUtil.unmapReportsFromUsers(reportsArray, usersList);
				}
				if(!isCentralisedRequest)
				{
					// The user's row is queued on the sync publisher when one exists. Its pending
					// event, or null when there is no publisher, is logged via DBSyncLogHandler
					// before the immediate sync.
					Publisher publisher = DBSyncModulesContainer.getPublisher();
					if(publisher!=null)
					{
						publisher.addRow(GeneralUtil.getUserRow(userId));
					}
					JSONObject toBePublishedEvent = publisher!=null ? publisher.getEventToPublish() : null;
					DBSyncLogHandler.addEvent(toBePublishedEvent);
					DBSyncHandler.synchronizeNow("Technician Update Sync",false);
				}
			}
			
			if(changePassword)
			{
				AuthUtil.changePasswordForUser(technician.getString("NAME"), "System", null,password,"Log360 UEBA Authentication");
			}
			
			// The audit message depends on what changed: role plus password, role only, or
			// password only. When neither changed, no audit entry is written.
			if(isRoleChanged)
			{
				TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_EDIT_TECH,TechinicianAuditStatus.SUCCESS,changePassword ? "ueba.techAudit.details.edit_technician_success_password_update_and_role_change":"ueba.techAudit.details.edit_technician_success_role_changed",GeneralUtil.getUserName(userId),oldRole.toLowerCase(),GeneralUtil.getRoleName(userId).toLowerCase());
			}
			else if (changePassword)
			{
				TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_EDIT_TECH,TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.edit_technician_success_password_update",GeneralUtil.getUserName(userId));
			}
			status.put("isSuccess", true);
			// Every session of the edited user is invalidated, so the new role and password apply
			// from the next login.
			SessionListener.invalidateUserSessions(userId);
			return status;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
			try
			{
				status.put("isSuccess", false);
				String errorMsg = getErrorMessage(e.getMessage());
				status.put("errMsg", errorMsg);
				TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_EDIT_TECH,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.edit_technician_failed",GeneralUtil.getUserName(userId));
			}
			catch(Exception ex)
			{
				LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(ex) );
			}
			return status;
		}
	}
	
	/**
	 * Enables or disables a batch of technicians and writes one audit entry per user. isSuccess
	 * starts true and is cleared only by the admin guard, by disableUsers, or by an exception. An
	 * empty userArray makes the failure audit in the catch throw on userArray[0], which is logged.
	 */
	public static JSONObject enableDisableTechnician(HttpServletRequest request,Long userArray[], Boolean isEnable,Boolean isCentralisedRequest)
	{
		JSONObject status = new JSONObject();
		try
		{
			status.put("isSuccess",true);
			if(isEnable)
			{
				// enableUsers logs and swallows its own exceptions, so this branch always keeps
				// isSuccess true and records success audits.
				enableUsers(userArray,isCentralisedRequest);
				for (long technicianUser : userArray) 
				{
					TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_ENABLE_TECH,TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.enable_technician_success",GeneralUtil.getUserName(technicianUser));
				}
			}
			else
			{
				// The disable request is refused when any id in the batch belongs to the login
				// named "admin" in the local authentication domain. This check returns before the
				// sync below runs.
				Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userArray, 8);
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), "admin", 0));
				criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "Log360 UEBA Authentication", 0));
				DataObject dob = CommonUtil.getPersistence().get("AaaLogin",criteria);
				if(!dob.isEmpty())
				{
					status.put("isSuccess", false);
					status.put("errMsg","ueba.technicians.default_admin_account_cannot_be_disabled");
					return status;
				}
				// disableUsers refuses the whole batch, and sets isSuccess false, if any user is
				// currently logged on. A failure audit is then written for every id.
				disableUsers(userArray,status,isCentralisedRequest);
				if(status.getBoolean("isSuccess"))
				{
					for (long technicianUser : userArray) 
					{
						TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_DISABLE_TECH,TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.disable_technician_success",GeneralUtil.getUserName(technicianUser));
					}
				}
				else
				{
					for (long technicianUser : userArray) 
					{
						TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_DISABLE_TECH,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.disable_technician_failed",GeneralUtil.getUserName(technicianUser));
					}
				}
			}
			// This sync also runs when disableUsers refused the batch; only the admin guard
			// returns early.
			if (!isCentralisedRequest)
			{
				DBSyncHandler.synchronizeNow("Technician Enable/Disable Sync", false);
			}
			return status;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
			try
			{
				status.put("isSuccess", false);
				String errorMsg = getErrorMessage(e.getMessage());
				status.put("errMsg", errorMsg);
				TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,isEnable ? TechinicianAuditActions.TECH_MGMT_ENABLE_TECH : TechinicianAuditActions.TECH_MGMT_DISABLE_TECH,TechinicianAuditStatus.FAILED,
						isEnable ? "ueba.techAudit.details.enable_technician_failed" : "ueba.techAudit.details.disable_technician_failed",GeneralUtil.getUserName(userArray[0]));
			}
			catch(Exception ex)
			{
				LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(ex) );
			}
			return status;
		}
	}
	
	/**
	 * Sets AaaUserStatus.STATUS to ACTIVE for all given user ids in one update, using the
	 * persistence chosen by isCentralisedRequest. Errors are only logged.
	 */
	public static void enableUsers(Long[] userArray, Boolean isCentralisedRequest)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus","USER_ID"), userArray,8);
			DBUtil.executeUpdateQuery("AaaUserStatus", "STATUS","ACTIVE", criteria,isCentralisedRequest);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
	}
	
	/**
	 * Disables the given users all together or not at all. If any id is a logged-on user, nothing
	 * is written and status gets isSuccess false with an errMsg. Otherwise STATUS becomes DISABLED
	 * and each user's sessions are invalidated. status is otherwise left untouched, so the caller
	 * must set isSuccess beforehand.
	 */
	public static void disableUsers(Long[] userIdList, JSONObject status,Boolean isCentralisedRequest)
	{
		try 
		{
			Boolean loggedInUserMsg = false;
			for(int i = 0; i <userIdList.length; i++) 
			{
				if(TechnicianHandler.isLoggedOnUser(userIdList[i])) 
				{
					loggedInUserMsg = true;
					break;
				}
			}
			if(!loggedInUserMsg) 
			{
				Criteria criteria = new Criteria(Column.getColumn("AaaUserStatus","USER_ID"), userIdList,8);
				DBUtil.executeUpdateQuery("AaaUserStatus", "STATUS","DISABLED", criteria,isCentralisedRequest);
				for (Long userId : userIdList)
				{
					SessionListener.invalidateUserSessions(userId);
				}
			} 
			else 
			{
				status.put("isSuccess", false);
				status.put("errMsg", "ueba.technicians.you_cannot_disable_logged_in_user");
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
	}
	
	/**
	 * Deletes technicians after handing their owned items over to the default admin. Owned items
	 * are profiles, alerts, scheduled reports and anomaly models; alerts are unassigned first and
	 * anomaly model shares are removed. The handover runs for the whole batch before any delete.
	 */
	public static JSONObject deleteTechnician(Long[] userId,HttpServletRequest request,HttpServletResponse response,boolean isCentralisedRequest) throws JSONException 
	{
		JSONObject status = new JSONObject();
		List<Long> userIds = new ArrayList<>();
		for(Long userid : userId){
			userIds.add(userid);
		}
		ManageProfileHandler.mapProfilesToDefaultAdmin(userIds);
		ManageAlertHandler.unAssignAlerts(userIds);
		ManageAlertHandler.mapAlertsToDefaultAdmin(userIds);
		ReportScheduleManager.mapScheduleReportsToDefaultAdmin(userIds);
		AnomalyModelingUtil.mapAnomalyModelsToDefaultAdmin(userIds);
		AnomalyModelingUtil.removeAnomalyModelShare(userIds);
		// Users are deleted one at a time. The first failure records a failed audit and returns at
		// once, so users earlier in the array stay deleted and later ones are not attempted.
		for (Long userid : userId) 
		{
			// Role, login name and domain are read before the delete so that both the success and
			// the failure audit entries can name the user.
			String role = GeneralUtil.getRoleName(userid);
			String loginName = GeneralUtil.getUserName(userid);
			String domainName = getDomainNamefromID(userid,"USER_ID");
			try
			{
				TechnicianHandler.deleteTechnician(userid, isCentralisedRequest);
				SessionListener.invalidateUserSessions(userid);
				TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_DEL_TECH,TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.technician_delete_success_2",loginName,role,domainName);
				if(!isCentralisedRequest)
				{
					// A sync is triggered after each successful delete, not once per batch.
					DBSyncHandler.synchronizeNow("Technician Delete Sync", false);
				}
			}
			catch(Exception e) 
			{
				try
				{
					status.put("isSuccess", false);
					status.put("errMsg", getErrorMessage(e.getMessage()));
					TechnicianAudit.recordTechnicianAudit(request,TechinicianAuditCategory.TECH_MGMT,TechinicianAuditActions.TECH_MGMT_DEL_TECH,TechinicianAuditStatus.FAILED,"ueba.techAudit.details.technician_delete_failed_2",loginName,role,domainName);
				}
				catch(Exception ex)
				{
					LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(ex) );
				}
				return status;
			}	
		}
		status.put("isSuccess", true);
		return status;
	}

	/**
	 * Returns NAME, the ROLE_NAME of the first delegated domain role, and LOCALE_ID for the user.
	 * For an unknown user, getTechnicianDetails returns null, the resulting exception is logged,
	 * and an empty object is returned.
	 */
	public static JSONObject userProfile(Long userId) {
		JSONObject userObj = new JSONObject();
		try
		{
			JSONObject technician = getTechnicianDetails(TechnicianHandler.getTechnicians(), userId);
			userObj.put("NAME", technician.get("NAME"));
			userObj.put("ROLE_NAME", technician.getJSONArray("DELEGATED_DOMAIN_ROLES").getJSONObject(0).get("ROLE_NAME"));
			userObj.put("LOCALE_ID", I18NUtil.getLocaleId(userId));
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return userObj;
	}

	/**
	 * Maps framework or database error text to this product's i18n keys. A null message becomes
	 * "ueba.unknown.error", and unmatched messages are returned unchanged. For example, "User bob
	 * already exists" and the AaaLogin batch-insert failure text both map to
	 * "ueba.technicians.technician_already_exists".
	 */
	private static String getErrorMessage(String message)
	{
		String errorMessage = message;
		if(message==null)
		{
			errorMessage = "ueba.unknown.error";
		}
		else if(message.equals("ads.fw.delegation.technician_already_exists") || message.endsWith("already exists"))
		{
			errorMessage = "ueba.technicians.technician_already_exists";
		}
		else if(message.equals("ads.fw.delegation.cannot_modify_logged_on_user"))  
		{
			errorMessage = "ueba.technicians.cant_change_the_role_to_logged_on_user";
		}
		else if(message.equals("ads.fw.delegation.cannot_delete_logged_on_user"))
		{
			errorMessage = "ueba.technicians.cant_delete_logged_on_user";
		}
		else if(message.equals("no_such_user_matched"))
		{
			errorMessage = "ueba.technicians.no_such_user_matched";
		}
		else if(message.startsWith("[AaaLogin] Batch entry 0 INSERT INTO AaaLogin (LOGIN_ID,USER_ID,NAME,DOMAINNAME) VALUES")) 
		{
			errorMessage = "ueba.technicians.technician_already_exists";
		}
		return errorMessage;
	}

	/**
	 * Checks the user from the current AuthUtil credential. It returns false when no credential
	 * can be read.
	 */
	public static boolean isAdministrator()
	{
		try
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			return isAdministrator(userId);
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return false;
	}

	/**
	 * True exactly when getUsersRoleId returns 1L. Because that method returns 0L when there is no
	 * role row or on error, roleId is never null here, and those cases give false.
	 */
	public static boolean isAdministrator(Long userId)
	{
		Long roleId = null;
		try
		{
			roleId = getUsersRoleId(userId);
			if(roleId.compareTo(1L) != 0)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return false;
	}

	/**
	 * Case-insensitive comparison of the current credential's role name with "auditor". It returns
	 * false on any exception.
	 */
	public static boolean isAuditor()
	{
		try
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			return getUserRoleName(userId).equalsIgnoreCase("auditor");
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return false;
	}

	/**
	 * Same check as above for a given user. There is no catch, but getUserRoleName falls back to
	 * "" and so yields false when no role row exists.
	 */
	public static boolean isAuditor(Long userId)
	{
	    return getUserRoleName(userId).equalsIgnoreCase("auditor");
	}

	/**
	 * Returns the ROLE_ID of the first ADSTechnicianDelegatedRoles row for the user. If the user
	 * has several delegated rows, the first one returned decides. It returns 0L when there is no
	 * row or on error.
	 */
	public static Long getUsersRoleId(Long userId)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0);
			DataObject dataObject = DataAccess.get("ADSTechnicianDelegatedRoles", criteria);
			if(!dataObject.isEmpty())
			{
				return Long.parseLong(dataObject.getFirstValue("ADSTechnicianDelegatedRoles", "ROLE_ID").toString());
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return 0L;
	}

	/**
	 * Resolves the role name by joining ADSTechnicianDelegatedRoles to ADSRoles on ROLE_ID and
	 * reading only the first result row. It returns "" when there is no row or on error. The
	 * finally block closes the DataSet and connection even when the query fails.
	 */
	public static String getUserRoleName(Long userId)
	{
		Connection connection = null;
		String roleName = "";
	    try
	    {
	        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_ID"));
	        selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_NAME"));
	        selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles",new String[] {"ROLE_ID"}, new String[]{
	            "ROLE_ID"       }, 2));
	        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0));
	        RelationalAPI relApi = RelationalAPI.getInstance();
	        DataSet dataSet = null;
	        try
	        {
	            connection = relApi.getConnection();
	            dataSet = relApi.executeQuery(selectQuery, connection);
	            if(dataSet.next())
	                roleName = dataSet.getAsString("ROLE_NAME");
	        }
	        catch(Exception e)
	        {
	        	LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
	        }
	        finally
	        {
	            DBUtil.closeDataSetAndConnection(dataSet, connection);
	        }
	    }
	    catch(Exception e)
	    {
	    	LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
	    }
	    return roleName;
	}
	
	/**
	 * Reads one column of the user's AaaLogin row, such as NAME or DOMAINNAME, cast to String. It
	 * returns null on error, including a non-String column value.
	 */
	public static String getUserdetails(Long userID,String columnName)
	{
		try
		{
			Criteria crt=new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,0);
			DataObject obj=CommonUtil.getPersistence().get("AaaLogin",crt);
			return (String)obj.getFirstValue("AaaLogin",columnName);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return null;
    }
    /**
     * Looks up SAMACCOUNT_NAME in the domain's UEBAADUserDetails table, matching columnName =
     * colValue. It returns "" when no row matches or on error.
     */
    public static String getSamAccountName(Long domainId,long colValue,String columnName)
    {
        String samAccName="";
        try{
            String tableName = "UEBAADUserDetails_" + domainId;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName,"*"));
            Criteria idCriteria = new Criteria(Column.getColumn(tableName,columnName), colValue, 0);
			query.setCriteria(idCriteria);
			DataObject dobj=CommonUtil.getPersistence().get(query);
			if(!dobj.isEmpty())
			{
				samAccName = dobj.getFirstValue(tableName, "SAMACCOUNT_NAME").toString();
			}
        }catch(Exception e){
        	LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
        }
        return samAccName;
    }
    
    /**
     * Returns DOMAINNAME from the first AaaLogin row where columnName equals id. It returns "-"
     * when no row matches or the lookup fails, which deleteTechnician then shows in its audit
     * text.
     */
    public static String getDomainNamefromID(Long id, String columnName){
    	
    	String domainName = "-";
    	try{
    		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
    		query.addSelectColumn(Column.getColumn("AaaLogin","*"));
    		Criteria deleteCriteria = new Criteria(Column.getColumn("AaaLogin",columnName),id,0);
    		query.setCriteria(deleteCriteria);
    		DataObject dobj=CommonUtil.getPersistence().get(query);
    		if(!dobj.isEmpty()){
    			domainName = dobj.getFirstValue("AaaLogin","DOMAINNAME").toString();
    		}
    	}catch(Exception e){
    		LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
    	}
    	return domainName;
    }
    /**
     * Builds the paged technician list query. It joins AaaUser to AaaLogin, the delegated roles,
     * ADSRoles and AaaUserStatus. The select columns come out in this order: USER_ID, NAME,
     * DOMAINNAME, ROLE_NAME, STATUS. getTechnician reads model columns 0 to 4 by these positions,
     * so reordering them breaks that method.
     */
    public static SelectQuery techniciansListQuery(String searchColumn,Object searchValue,String sortColumn,String sortOrder,int from,int size,boolean isSummary,Long[] summaryList)
    {
    	Table table = Table.getTable("AaaUser");
    	Table aaaLoginTable = Table.getTable("AaaLogin");
    	Table roleTable = Table.getTable("ADSTechnicianDelegatedRoles");
    	Table aRoleTable = Table.getTable("ADSRoles");
    	Table userStatus = Table.getTable("AaaUserStatus");
		SelectQuery query = new SelectQueryImpl(table);
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
		query.addSelectColumn(Column.getColumn("ADSRoles", "ROLE_NAME"));
		query.addSelectColumn(Column.getColumn("AaaUserStatus", "STATUS"));
		query.addJoin(new Join(table, aaaLoginTable, new String[] {"USER_ID"},new String[] {"USER_ID"}, 2));
		query.addJoin(new Join(table, roleTable, new String[] {"USER_ID"},new String[] {"USER_ID"}, 2));
		query.addJoin(new Join(roleTable, aRoleTable, new String[] {"ROLE_ID"},new String[] {"ROLE_ID"}, 2));
		query.addJoin(new Join(aaaLoginTable, userStatus, new String[] {"USER_ID"},new String[] {"USER_ID"}, 2));
		Criteria summaryCriteria = null;
		Criteria searchCriteria = null;
		// With isSummary, the list is limited to the ids in summaryList.
		if(isSummary){
			summaryCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"),summaryList, 8);
		}
		// A search is applied only when a column is given and the value is non-empty. A non-null
		// searchColumn with a null searchValue throws. Backslashes are doubled before matching, so
		// "a\b" is searched as "a\\b".
		if(searchColumn!=null && !searchValue.toString().equalsIgnoreCase(""))
		{
		    searchCriteria = new Criteria(Column.getColumn("AaaLogin", searchColumn),searchValue.toString().replace("\\","\\\\"),12,false);
		}
	    Criteria criteria = DBUtil.combineCriteria(summaryCriteria, searchCriteria);
    // Only a sort on NAME is honoured. Any other sortColumn leaves the query unsorted, and only
    // "ASC" in any case gives ascending order.
    if(sortColumn!=null && sortColumn.equalsIgnoreCase("NAME"))
	{
		query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", sortColumn), (sortOrder.equalsIgnoreCase("ASC")?true:false)));
	}
		query.setCriteria(criteria);
		// Range limits the result to size rows starting at from.
		query.setRange(new Range(from, size));
		return query;
    }
    /**
     * Produces the technician table for the UI. It builds the query from the table's sort, search
     * and paging inputs, reads rows through the TableViewManager custom view, and wraps them with
     * EmberTableConfig keyed by USER_ID. It returns an empty object on any error.
     */
    public static JSONObject getTechnician(JSONObject tableInputParams,JSONObject tableNavigate,ClientRequest cReq)
    {
        JSONObject tableData = new JSONObject();

        try
        {
            String tableviewid = "TechniciansDetails";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid,tableInputParams,tableNavigate);

            String searchColumn = null;
            Object searchValue = null;
            String sortcolumn = tableInputParams.get("sortColumn").toString();
            String sortorder = tableInputParams.get("sortOrder").toString();
            int start = Integer.parseInt(tableNavigate.get("start").toString());
            int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if(!searchData.isEmpty())
            {
                searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }
            SelectQuery query = techniciansListQuery(searchColumn,searchValue, sortcolumn, sortorder,start, range, false, null);
            List<Map<String,Object>> technicianArray = new ArrayList<>();
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel)viewData.getModel();
            int rowcount = model.getRowCount();
            for(int i=0;i<rowcount;i++)
            {	
            	HashMap<String,Object> obj = new HashMap<String, Object>();
            	obj.put("USER_ID",model.getValueAt(i, 0));
            	obj.put("NAME",model.getValueAt(i, 1));
            	// The role label is the bundle entry "ueba.role." plus the lower-cased role name.
            	// IS_ENABLED is true only when STATUS equals "ACTIVE" exactly.
            	obj.put("ROLE_NAME",cReq.getRb().getString("ueba.role."+model.getValueAt(i, 3).toString().toLowerCase()));
            	obj.put("IS_ENABLED",model.getValueAt(i, 4).equals("ACTIVE"));
            	String domainName =(String)model.getValueAt(i, 2);
            	// The local authentication domain is shown under the localized
            	// "ueba.demo.domainName" label instead of its stored name.
            	if(domainName.equals("Log360 UEBA Authentication")){
                    obj.put("DOMAINNAME",cReq.getRb().getString("ueba.demo.domainName"));
                }
            	else{
                obj.put("DOMAINNAME",domainName);
            	}
                technicianArray.add(obj);
            }
            // totalcount comes from counting the same query, which carries the same criteria, so
            // the pager can show the full number of matches.
            tableNavigate.put("totalcount",DBUtil.countofQuery(query));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid,technicianArray,tableInputParams,tableNavigate,"USER_ID",null,cReq,"",null);  
        }
        catch(Exception e)
        {
        	LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
        }
        return tableData;
    }
    
    /**
     * Lists all technicians with name, display domain, delegated domain roles and status. The rows
     * come from one joined DataObject from getUsersDO, and each user's AaaLogin, delegated-role
     * and ADSRoles rows are picked out of it by criteria. If getUsersDO returns null, the
     * resulting exception is logged and an empty array is returned.
     */
    public static JSONArray getTechnicians(ADSResourceBundle rb)
    {
    	JSONArray technicians = new JSONArray();
    	try
    	{
    		DataObject dbObj = getUsersDO(null, 2);		
    		
    		Iterator iterator = dbObj.getRows("AaaUser");
    		while(iterator.hasNext()) 
    		{
    			Row aaaUserRow = (Row)iterator.next();
    			Long userId = (Long)aaaUserRow.get("USER_ID");
    			Row aaaLoginRow = dbObj.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));		
    					
    			Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles","USER_ID"), userId, 0);
    			Iterator deletegatedRoles = dbObj.getRows("ADSTechnicianDelegatedRoles", criteria);
    			
    			JSONObject technician = new JSONObject();
    			technician.put("USER_ID", userId);
    			technician.put("NAME", aaaLoginRow.get("NAME"));
    			
    			String domainName = aaaLoginRow.get("DOMAINNAME").toString();
    			// The local authentication domain is replaced with its localized label, both for
    			// the technician and for each delegated role entry.
    			if(domainName.equalsIgnoreCase("Log360 UEBA Authentication"))
    			{
                    domainName = rb.getString("ueba.demo.domainName");
    			}
    			technician.put("DOMAIN_NAME", domainName);
    			
    			JSONArray delegatedDomainRoles = new JSONArray();
    			while (deletegatedRoles.hasNext())
    			{
    				Row row = (Row) deletegatedRoles.next();
    				JSONObject domainRole = new JSONObject();
    				Long roleId = (Long)row.get("ROLE_ID");
    				domainRole.put("ROLE_ID", roleId);
    				Criteria roleCriteria = new Criteria(Column.getColumn("ADSRoles","ROLE_ID"), roleId,0);
    				Row role = dbObj.getRow("ADSRoles",roleCriteria);
    				domainRole.put("ROLE_NAME",(String)role.get("ROLE_NAME"));
    				domainName = ((String)row.get("DOMAIN_NAME"));
    				domainRole.put("DOMAIN_NAME","Log360 UEBA Authentication".equalsIgnoreCase(domainName) ? rb.getString("ueba.demo.domainName"): domainName);
    				delegatedDomainRoles.put(domainRole);
    			}
		    	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUserStatus"));
		    	selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus","USER_ID"));
		    	selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus","STATUS"));
		    	Criteria criteria1 = new Criteria(Column.getColumn("AaaUserStatus","USER_ID"),userId,0);
		        // Status is fetched with a separate query per user, because the DataObject from
		        // getUsersDO has no AaaUserStatus rows. STATUS is left out when the user has no
		        // status row.
		        DataObject dataObject = CommonUtil.getPersistence().get("AaaUserStatus",criteria1);
		        if(!dataObject.isEmpty()) 
		        {
		            Row row = dataObject.getFirstRow("AaaUserStatus");
		            String userStatus = row.get("STATUS").toString();
		            technician.put("STATUS", userStatus);
		        }
    			technician.put("DELEGATED_DOMAIN_ROLES", delegatedDomainRoles);
    			technicians.put(technician);
    		}
    		
    	}
    	catch(Exception e)
    	{
        	LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
        }
    
    	return technicians;
    }
    
    /**
     * Runs one query joining AaaUser to AaaLogin, ADSTechnicianDelegatedRoles and ADSRoles, all
     * with the caller's join type, sorted by USER_ID ascending and selecting all columns. A null
     * criteria returns every user. It returns null when the query fails.
     */
    public static DataObject getUsersDO(Criteria criteria, int joinType){
    	
    	DataObject dbObj = null;
    	try{
    	Table baseTable = Table.getTable("AaaUser");
		Table joinTable = Table.getTable("AaaLogin");
		Table roleMapTable = Table.getTable("ADSTechnicianDelegatedRoles");
		Table roleTable = Table.getTable("ADSRoles");
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addJoin(new Join(baseTable, joinTable, new String[] {"USER_ID"},new String[] {"USER_ID"}, joinType));
		query.addJoin(new Join(baseTable, roleMapTable, new String[] {"USER_ID"},new String[] {"USER_ID"}, joinType));
		query.addJoin(new Join(roleMapTable, roleTable, new String[] {"ROLE_ID"},new String[] {"ROLE_ID"}, joinType));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
		
		if(criteria!=null)
		{
			query.setCriteria(criteria);
		}
		query.addSelectColumn(Column.getColumn(null, "*"));
		dbObj = CommonUtil.getPersistence().get(query);
    	}catch(Exception e){
    		LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
    	}
    	return dbObj;
    }
	/**
	 * Lists the domains where the session user has the Admin role, always starting with the local
	 * authentication domain. The result collapses to the single key
	 * "ads.fw.delegation.all_domains" when that covers every configured domain.
	 * request.getSession() creates a session when none exists.
	 */
	public static JSONArray getAuthorizedDomains(HttpServletRequest request, HttpServletResponse response)
	{   	
		JSONArray authorizedDomains = new JSONArray();
		authorizedDomains.put("Log360 UEBA Authentication");
		HttpSession session = request.getSession();
		try
		{
			// Without "domainVsRoles", the session is replaced by the valid one SessionListener
			// finds, and its id is sent back as a Secure, HttpOnly cookie. When none is found,
			// only the local domain is returned.
			if(session.getAttribute("domainVsRoles")==null)
			{
				session = SessionListener.getValidSession(request);
				if(session == null){
					LogWriter.GENERAL.info("getAuthorizedDomains Get session failed !!");
					return authorizedDomains;
				}
				Cookie myCookie = new Cookie("JSESSIONIDUEBA",session.getId());
	    		myCookie.setSecure(true);
				myCookie.setHttpOnly(true);
	    		response.addCookie(myCookie);
	    		LogWriter.GENERAL.info("getAuthorizedDomains Changed the session id to valid one !!");
			}
	    	
	        JSONObject domainVsRoles = (JSONObject)session.getAttribute("domainVsRoles");
		    ArrayList<Properties> domainDetails = GetDomainDetails.getUEBADomainDetails();
		    for(int i=0;i<domainDetails.size();i++)
		    {
		    	String domainName = domainDetails.get(i).getProperty("DOMAIN_NAME");
		    	// A configured domain is added only if domainVsRoles maps it to exactly the Admin
		    	// role id.
		    	if(domainVsRoles.has(domainName) && ((Long)domainVsRoles.get(domainName)).compareTo(RoleIds.Admin.id)==0)
				{
					authorizedDomains.put(domainName);
				}
		    }
		    // The subtraction accounts for the local domain entry added first. For example, with
		    // two configured domains both mapped to Admin, the array holds three names, 3 - 1
		    // equals 2, and the result becomes all_domains. With no configured domains, 1 - 1
		    // equals 0, which also gives all_domains.
		    if((authorizedDomains.length()-1) == domainDetails.size())
		    {
		    	authorizedDomains = new JSONArray();
		    	authorizedDomains.put("ads.fw.delegation.all_domains");
		    }
		    else if(domainVsRoles.length()==1 && domainVsRoles.has("Log360 UEBA Authentication") && ((Long)domainVsRoles.get("Log360 UEBA Authentication")).compareTo(RoleIds.Admin.id)==0)
		    {
				authorizedDomains = new JSONArray();
		    	authorizedDomains.put("ads.fw.delegation.all_domains");
		    	if(!(domainDetails.isEmpty()) && domainDetails.size()>0)
		    	{
			    	UEBAADAuthentication adAuthenticate = new UEBAADAuthentication();
			    	adAuthenticate.setRoles(session,session.getAttribute("DOMAIN_NAME").toString(),(Long)session.getAttribute("LOGIN_ID"));
		    	}
		    }	    
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}
		return authorizedDomains;
	}
	
	/**
	 * Produces the domain users table. When the domain's UEBAADUserDetails table does not exist,
	 * the table is empty with totalcount 0. Rows are keyed by ENTITY_ID, which the query takes
	 * from UNIQUE_ID.
	 */
	public static JSONObject getDomainUsersTableData(JSONObject tableInputParams,JSONObject tableNavigate,Long domainId, String domainName, ClientRequest cReq)
	{
        JSONObject tableData = new JSONObject();
        try
        {
            String tableviewid = "adUsersTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid,tableInputParams,tableNavigate);
            List<Map<String,Object>> domainUsersList = new ArrayList<>();
            SelectQuery selectQuery = null;
            String tableName = "UEBAADUserDetails_" + domainId;
            if ( DBUtil.isTableExists(tableName) ) 
            {
                String searchColumn = null;
                Object searchValue = null;
                String sortColumn = tableInputParams.get("sortColumn").toString();
                String sortOrder = tableInputParams.get("sortOrder").toString();
                int start = Integer.parseInt(tableNavigate.get("start").toString());
                int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
                JSONArray searchData = tableInputParams.getJSONArray("searchData");
                if(!searchData.isEmpty())
                {
                    searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                    searchValue = searchData.getJSONObject(0).getString("searchValue");
                }
                selectQuery = getDomainUserQuery(sortColumn, sortOrder, searchColumn, start, range, searchValue, domainId,domainName);
                CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
                CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
                ViewData viewData = cvManager.getData(cvRequest);
                CVTableModel model = (CVTableModel)viewData.getModel();
                int rowcount = model.getRowCount();
                Column[] columns = model.getColumns();
                for(int i=0;i<rowcount;i++)
                {	
                	HashMap row = (HashMap)model.getRow(i);
                	HashMap<String, Object> obj = new HashMap<String, Object>();
                    for (Column column : columns) 
                    {
                    	// Each value is stored under the column alias, or the underlying column's
                    	// alias when none is set. Null cells become JSONObject.NULL, so every
                    	// column key is present in the row map.
                    	String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    	obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                    }
                    // JSONObject.NULL.equals(null) is true, so only users with a real LOGIN_ID
                    // from the login join are marked as technicians.
                    if (!obj.get("LOGIN_ID").equals(null))
                    {
                        obj.put("isTechnician", true); // distinguish the record as technician related
                    }
                    domainUsersList.add(obj);
                }
            }
            tableNavigate.put("totalcount", selectQuery == null ? 0 : DBUtil.countofQuery(selectQuery));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid,domainUsersList,tableInputParams,tableNavigate,"ENTITY_ID",null,cReq,"",null);  
        }
        catch(Exception e)
        {
        	LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
        }
        return tableData;
	}

    /**
     * Builds the domain user query. A derived table holds the AaaLogin rows of domainName, and it
     * is joined to the domain's user table on SAMACCOUNT_NAME = NAME. Each user row then carries
     * LOGIN_ID and DOMAINNAME from the matching login. Only rows with IS_DELETED false are
     * returned.
     */
    public static SelectQuery getDomainUserQuery(String sortColumn, String sortOrder, String searchColumn, int start, int range,Object searchValue, Long domainId, String domainName)
    {
        Table loginTable = Table.getTable("AaaLogin","loginTable");
        SelectQuery loginTableQuery = new SelectQueryImpl(loginTable);
        loginTableQuery.setCriteria(new Criteria(Column.getColumn(loginTable.getTableAlias(),"DOMAINNAME"), domainName, 0));
        loginTableQuery.addSelectColumn(Column.getColumn(loginTable.getTableAlias(),"LOGIN_ID","loginId"));
        loginTableQuery.addSelectColumn(Column.getColumn(loginTable.getTableAlias(),"DOMAINNAME","domainName"));
        loginTableQuery.addSelectColumn(Column.getColumn(loginTable.getTableAlias(),"NAME"));
        DerivedTable loginDerivedTable = new DerivedTable("loginDerivedTable", loginTableQuery);

        String tableName = "UEBAADUserDetails_"+domainId;
        Table userTable = Table.getTable(tableName,"userTable");
        SelectQuery selectQuery = new SelectQueryImpl(userTable);

        Criteria joinCriteria = new Criteria(Column.getColumn(userTable.getTableAlias(), "SAMACCOUNT_NAME"), Column.getColumn(loginDerivedTable.getTableAlias(), "NAME"), 0);
        selectQuery.addJoin(new Join(userTable, loginDerivedTable , joinCriteria, 1));

        selectQuery.addSelectColumn(Column.getColumn(userTable.getTableAlias(), "NAME"));
        selectQuery.addSelectColumn(Column.getColumn(loginDerivedTable.getTableAlias(),"loginId", "LOGIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn(loginDerivedTable.getTableAlias(),"domainName", "DOMAINNAME"));
        selectQuery.addSelectColumn(Column.getColumn(userTable.getTableAlias(), "UNIQUE_ID", "ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn(userTable.getTableAlias(), "SAMACCOUNT_NAME"));

        Criteria criteria = new Criteria(Column.getColumn(userTable.getTableAlias(),"IS_DELETED"),false,0);
        if(searchColumn!=null && !searchValue.toString().equalsIgnoreCase(""))
        {
            // Search always applies to the user table's NAME column, whatever searchColumn names;
            // searchColumn only switches the search on. Backslashes are doubled as in
            // techniciansListQuery.
            criteria = criteria.and(new Criteria(Column.getColumn(userTable.getTableAlias(), "NAME"), searchValue.toString().replace("\\","\\\\"), 12,false));
        }
        boolean isAsc = true;
        // Sort order defaults to ascending; only "desc" in any case gives descending. Here any
        // column of the user table can be the sort column.
        if(sortOrder != null && sortOrder.equalsIgnoreCase("desc"))
        {
            isAsc = false;
        }
        if(sortColumn != null)
        {
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(userTable.getTableAlias(), sortColumn), isAsc));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.setRange(new Range(start,range));
        return selectQuery;
    }

	/**
	 * Returns the members of one AD group as {userIdsList, userDetailsList}. userIdsList holds the
	 * members' UNIQUE_IDs. userDetailsList maps each UNIQUE_ID, as a string, to {isTechnician,
	 * NAME}. On error the object comes back with whatever keys were set before the failure.
	 */
	public static JSONObject getGroupMembers(Long groupId,Long domainId)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            JSONArray userIdsList = new JSONArray();
            JSONObject userDetailsList = new JSONObject();

            Table loginTable = Table.getTable("AaaLogin","loginTable");
            SelectQuery loginTableQuery = new SelectQueryImpl(loginTable);
            // The login derived table is limited to the domain name that DomainHandler resolves
            // from domainId. Only logins in that domain can mark a member as a technician.
            loginTableQuery.setCriteria(new Criteria(Column.getColumn(loginTable.getTableAlias(),"DOMAINNAME"), DomainHandler.getDomainNameFromId(domainId),0));
            loginTableQuery.addSelectColumn(Column.getColumn(loginTable.getTableAlias(),"LOGIN_ID","loginId"));
            loginTableQuery.addSelectColumn(Column.getColumn(loginTable.getTableAlias(),"DOMAINNAME","domainName"));
            loginTableQuery.addSelectColumn(Column.getColumn(loginTable.getTableAlias(),"NAME"));
            DerivedTable loginDerivedTable = new DerivedTable("loginDerivedTable", loginTableQuery);

            Table userTable = Table.getTable("UEBAADUserDetails_"+domainId,"userTable");
            SelectQuery selectQuery = new SelectQueryImpl(userTable);

            selectQuery.addSelectColumn(Column.getColumn(userTable.getTableAlias(), "UNIQUE_ID","uniqueId"));
            selectQuery.addSelectColumn(Column.getColumn(userTable.getTableAlias(), "SAMACCOUNT_NAME","samaccountName"));
            selectQuery.addSelectColumn(Column.getColumn(userTable.getTableAlias(), "OBJECT_GUID","objectGuid"));
            selectQuery.addSelectColumn(Column.getColumn(loginDerivedTable.getTableAlias(), "loginId","LOGIN_ID"));

            Criteria joinCriteria = new Criteria(Column.getColumn(userTable.getTableAlias(), "SAMACCOUNT_NAME"), Column.getColumn(loginDerivedTable.getTableAlias(), "NAME"), 0);
            selectQuery.addJoin(new Join(userTable, loginDerivedTable , joinCriteria, 1));

            // The user-with-login query is wrapped as a second derived table. Group member rows
            // are then matched to users by GROUP_MEMBER_OBJECTGUID = objectGuid.
            DerivedTable jointTable = new DerivedTable("jointDerivedTable", selectQuery);

            SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("UEBADomainGroupMemberDetails"));

            mainQuery.addSelectColumn(Column.getColumn(jointTable.getTableAlias(), "uniqueId","UNIQUE_ID"));
            mainQuery.addSelectColumn(Column.getColumn(jointTable.getTableAlias(), "samaccountName","SAMACCOUNT_NAME"));
            mainQuery.addSelectColumn(Column.getColumn(jointTable.getTableAlias(), "objectGuid","OBJECT_GUID"));
            mainQuery.addSelectColumn(Column.getColumn(jointTable.getTableAlias(), "LOGIN_ID"));

            Criteria leftJoinCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_MEMBER_OBJECTGUID"), Column.getColumn(jointTable.getTableAlias(), "objectGuid"), 0);
            mainQuery.addJoin(new Join(Table.getTable("UEBADomainGroupMemberDetails"), jointTable, leftJoinCriteria, 1));

            Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_ID"),groupId,0);
            mainQuery.setCriteria(criteria);
            mainQuery.addSortColumn(new SortColumn(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_ID"), true));

            CustomViewRequest cvRequest = new CustomViewRequest(mainQuery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel)viewData.getModel();
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();
            for(int i=0;i<rowcount;i++)
            {
                HashMap row = (HashMap)model.getRow(i);
                HashMap<String, Object> obj = new HashMap<String, Object>();
                for (Column column : columns)
                {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                }
                userIdsList.put(obj.get("UNIQUE_ID"));
                JSONObject userJson = new JSONObject();
                // isTechnician relies on JSONObject.NULL.equals(null) being true: a member with no
                // login gets false.
                userJson.put("isTechnician",!(obj.get("LOGIN_ID")).equals(null));
                userJson.put("NAME",obj.get("SAMACCOUNT_NAME"));
                userDetailsList.put(obj.get("UNIQUE_ID").toString(),userJson);
            }
            jsonObject.put("userIdsList", userIdsList);
            jsonObject.put("userDetailsList", userDetailsList);
        } catch (Exception e) {
        	LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
        }
        return jsonObject;
    }
	
    /**
     * Produces the domain groups table from the query DomainHandler builds for domainName. Each
     * row is tagged with the requested domainId under DOMAIN_ID and keyed by GROUP_ID. It returns
     * an empty object on error.
     */
    public static JSONObject getDomainGroupsTableData(JSONObject tableInputParams,JSONObject tableNavigate,Long domainId, String domainName, ClientRequest cReq)
    {
        JSONObject tableData = new JSONObject();
        try
        {
            String tableviewid = "adGroupsTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid,tableInputParams,tableNavigate);

            String searchColumn = null;
            Object searchValue = null;
            String sortColumn = tableInputParams.get("sortColumn").toString();
            String sortOrder = tableInputParams.get("sortOrder").toString();
            int start = Integer.parseInt(tableNavigate.get("start").toString());
            int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if(!searchData.isEmpty())
            {
                searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }
            SelectQuery selectQuery = DomainHandler.getDomainGroupsQuery(sortColumn, sortOrder, searchColumn, start, range, searchValue, domainName);
            List<Map<String,Object>> adGroupsList = new ArrayList<>();
            CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel)viewData.getModel();
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();
            for(int i=0;i<rowcount;i++)
            {	
                HashMap row = (HashMap)model.getRow(i);
                HashMap<String, Object> obj = new HashMap<String, Object>();
                for (Column column : columns) 
                {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                }
                obj.put("DOMAIN_ID", domainId);
                adGroupsList.add(obj);
            }
            tableNavigate.put("totalcount",DBUtil.countofQuery(selectQuery));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid,adGroupsList,tableInputParams,tableNavigate,"GROUP_ID",null,cReq,"",null);  
        }
        catch(Exception e)
        {
        	LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
        }
        return tableData;
    }

	/**
	 * Collects the USER_IDs of delegated-role rows whose role id equals the ROLE_ADMIN value from
	 * UVHConstants. A user with more than one such row appears more than once. It returns the list
	 * built so far when the query fails.
	 */
	public static List<Long> getAdminUserIds()
	{
    	List<Long> userList = new ArrayList<Long>();
		try
		{
    		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
    		query.addSelectColumn(Column.getColumn("ADSRoles","*"));
    		query.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles","*"));
    		Criteria criteria = new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "ROLE_ID"),Column.getColumn("ADSRoles", "ROLE_ID"),0);
        	Join join = new Join("ADSTechnicianDelegatedRoles", "ADSRoles", criteria, 2);
        	query.addJoin(join);      	
        	Criteria adminCriteria = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), UVHConstants.get("ROLE_ADMIN"), 0);
        	query.setCriteria(adminCriteria);
        	DataObject dobj=CommonUtil.getPersistence().get(query);
        	Iterator<?> userRows = dobj.getRows("ADSTechnicianDelegatedRoles");
        	while(userRows.hasNext())
        	{
        	    Row row = (Row)userRows.next();
        	    userList.add((Long) row.get("USER_ID"));
        	}
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
		}	
		return userList;
	}

	/**
	 * Publishes the TechnicianRoleSync and TechnicianSync modules and syncs with subscribers on a
	 * new background thread. This happens only while the IS_TECH_SYNC_COMPLETE product parameter
	 * is missing or "false", and the call itself returns immediately.
	 */
	public static void publishTechnicianSyncModules() 
	{
		String isTechSyncComplete = CommonUtil.getProductParamValue("IS_TECH_SYNC_COMPLETE");
		if(isTechSyncComplete==null || isTechSyncComplete.equals("false"))
		{
			try
			{
				Thread postUpgradeSettingsThread = new Thread(()->
				{
					LogWriter.GENERAL.info("Publishing Technician Sync Modules after upgrade starts");
					// The flag is set to "true" before publishing starts, so later calls start no
					// new thread even if the publish or sync that follows fails.
					CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_TECH_SYNC_COMPLETE","true");
					DBSyncModulesContainer.publishExistingData(new String[] {"TechnicianRoleSync","TechnicianSync"});
					DBSynchronizer.syncWithSubscribers();
					LogWriter.GENERAL.info("Publishing Technician Sync Modules after upgrade completed");
				});
				postUpgradeSettingsThread.start();
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(e) );
			}
		}
		
	}
}
