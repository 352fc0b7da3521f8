// Stand-in for the product framework's on-premise TechnicianHandler: the product's technicians, i.e.
// accounts (AaaUser, AaaLogin, AaaAccount, their status rows and a local account's password) with delegated roles (ADSTechnicianDelegatedRoles: USER_ID,
// ROLE_ID, DOMAIN_NAME, where "ads.fw.delegation.all_domains" stands for every domain).
package com.manageengine.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authentication.Credential;
import com.manageengine.ads.fw.util.CommonUtil;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static final String ALL_DOMAINS = "ads.fw.delegation.all_domains";

	private static Long getUserIdOfLogin(Long loginId) throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0));
		return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("AaaLogin", "USER_ID");
	}

	private static JSONArray getRolesOfUser(Long userId) throws Exception
	{
		JSONArray roles = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTechnicianDelegatedRoles"));
		query.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "*"));
		query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
		query.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0));
		DataObject dobj = CommonUtil.getPersistence().get(query);
		Iterator<?> rows = dobj.getRows("ADSTechnicianDelegatedRoles");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Row roleRow = dobj.getRow("ADSRoles", new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), row.get("ROLE_ID"), 0));
			JSONObject role = new JSONObject();
			Object domain = row.get("DOMAIN_NAME");
			role.put("DOMAIN_NAME", domain == null ? ALL_DOMAINS : domain);
			role.put("ROLE_ID", row.get("ROLE_ID"));
			role.put("ROLE_NAME", roleRow == null ? JSONObject.NULL : roleRow.get("ROLE_NAME"));
			roles.put(role);
		}
		return roles;
	}

	/**
	 * [{DOMAIN_NAME, ROLE_ID, ROLE_NAME}] delegated to the login.
	 */
	public static JSONArray getDelegatedDomainRoles(Long loginId)
	{
		try
		{
			Long userId = getUserIdOfLogin(loginId);
			if (userId != null)
			{
				return getRolesOfUser(userId);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the roles of login " + loginId, e);
		}
		return new JSONArray();
	}

	/**
	 * Every technician: [{USER_ID, LOGIN_ID, NAME, DOMAIN_NAME, DELEGATED_DOMAIN_ROLES, ROLE_ID,
	 * ROLE_NAME}] of the accounts holding a delegated role.
	 */
	public static JSONArray getTechnicians()
	{
		JSONArray technicians = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.addJoin(new Join("AaaLogin", "ADSTechnicianDelegatedRoles", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("ADSTechnicianDelegatedRoles", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "LOGIN_ID"), true));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Map<Long, Row> logins = new LinkedHashMap<Long, Row>();
			Iterator<?> rows = dobj.getRows("AaaLogin");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				logins.putIfAbsent((Long) row.get("USER_ID"), row);
			}
			for (Row login : logins.values())
			{
				JSONObject technician = new JSONObject();
				Long userId = (Long) login.get("USER_ID");
				technician.put("USER_ID", userId);
				technician.put("LOGIN_ID", login.get("LOGIN_ID"));
				technician.put("NAME", login.get("NAME"));
				Object domain = login.get("DOMAINNAME");
				technician.put("DOMAIN_NAME", domain == null || "-".equals(domain) ? CommonUtil.getApplicationDomainName() : domain);
				JSONArray roles = getRolesOfUser(userId);
				technician.put("DELEGATED_DOMAIN_ROLES", roles);
				if (roles.length() > 0)
				{
					technician.put("ROLE_ID", roles.getJSONObject(0).get("ROLE_ID"));
					technician.put("ROLE_NAME", roles.getJSONObject(0).get("ROLE_NAME"));
				}
				technicians.put(technician);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the technicians", e);
		}
		return technicians;
	}

	/**
	 * The rows of a new technician account (not yet stored): AaaUser (FIRST_NAME), AaaLogin (NAME,
	 * DOMAINNAME), AaaAccount and its ADSTechnicianDelegatedRoles row, ids generated and linked.
	 * Input: LOGIN_NAME (or NAME), DOMAIN_NAME, ROLE_ID, optional EMAIL_ID / FIRST_NAME.
	 */
	public static DataObject getAccountDO(JSONObject technicianDetails) throws Exception
	{
		String loginName = technicianDetails.optString("LOGIN_NAME", technicianDetails.optString("NAME", null));
		String domainName = technicianDetails.optString("DOMAIN_NAME", CommonUtil.getApplicationDomainName());
		DataObject dobj = new WritableDataObject();
		Row user = new Row("AaaUser");
		user.set("FIRST_NAME", technicianDetails.optString("FIRST_NAME", loginName));
		DataAccess.generateValues(user);
		dobj.addRow(user);
		Row login = new Row("AaaLogin");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", loginName);
		login.set("DOMAINNAME", domainName);
		DataAccess.generateValues(login);
		dobj.addRow(login);
		Row account = new Row("AaaAccount");
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		DataAccess.generateValues(account);
		dobj.addRow(account);
		long now = System.currentTimeMillis();
		Row userStatus = new Row("AaaUserStatus");
		userStatus.set("USER_ID", user.get("USER_ID"));
		userStatus.set("STATUS", "ACTIVE");
		userStatus.set("UPDATEDTIME", now);
		dobj.addRow(userStatus);
		Row accountStatus = new Row("AaaAccountStatus");
		accountStatus.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
		accountStatus.set("STATUS", "ACTIVE");
		accountStatus.set("UPDATEDTIME", now);
		dobj.addRow(accountStatus);
		// a local account signs in with its PASSWORD (salted digest, as AuthUtil stores it); a directory account has none here
		String password = technicianDetails.optString("PASSWORD", "");
		if (!password.isEmpty() && !technicianDetails.optBoolean("isDomainUser", false))
		{
			byte[] saltBytes = new byte[16];
			new SecureRandom().nextBytes(saltBytes);
			StringBuilder salt = new StringBuilder();
			for (byte b : saltBytes)
			{
				salt.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			Row passwordRow = new Row("AaaPassword");
			passwordRow.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
			passwordRow.set("PASSWORD", AuthUtil.getEncryptedPassword(password, salt.toString(), AuthUtil.PASSWORD_ALGORITHM));
			passwordRow.set("SALT", salt.toString());
			passwordRow.set("ALGORITHM", AuthUtil.PASSWORD_ALGORITHM);
			passwordRow.set("CREATEDTIME", now);
			Row rule = AuthDBUtil.getDefaultPasswordRule();
			if (rule != null)
			{
				passwordRow.set("PASSWDRULE_ID", rule.get("PASSWDRULE_ID"));
			}
			DataAccess.generateValues(passwordRow);
			dobj.addRow(passwordRow);
			Row passwordStatus = new Row("AaaPasswordStatus");
			passwordStatus.set("PASSWORD_ID", passwordRow.get("PASSWORD_ID"));
			passwordStatus.set("STATUS", "ACTIVE");
			passwordStatus.set("UPDATEDTIME", now);
			dobj.addRow(passwordStatus);
		}
		if (technicianDetails.has("ROLE_ID"))
		{
			Row role = new Row("ADSTechnicianDelegatedRoles");
			role.set("USER_ID", user.get("USER_ID"));
			role.set("ROLE_ID", technicianDetails.getLong("ROLE_ID"));
			role.set("DOMAIN_NAME", technicianDetails.optBoolean("isDomainUser", false) ? domainName : ALL_DOMAINS);
			dobj.addRow(role);
		}
		return dobj;
	}

	/**
	 * Replaces the technician's delegated roles with DELEGATED_DOMAIN_ROLES [{DOMAIN_NAME, ROLE_ID}].
	 */
	public static void modifyTechnician(Long userId, JSONObject delegatedDomainRoles) throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence();
		persistence.delete(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0));
		JSONArray roles = delegatedDomainRoles.optJSONArray("DELEGATED_DOMAIN_ROLES");
		if (roles == null || roles.length() == 0)
		{
			return;
		}
		DataObject dobj = new WritableDataObject();
		for (int i = 0; i < roles.length(); i++)
		{
			JSONObject role = roles.getJSONObject(i);
			Row row = new Row("ADSTechnicianDelegatedRoles");
			row.set("USER_ID", userId);
			row.set("ROLE_ID", role.getLong("ROLE_ID"));
			row.set("DOMAIN_NAME", role.optString("DOMAIN_NAME", ALL_DOMAINS));
			dobj.addRow(row);
		}
		persistence.add(dobj);
	}

	/**
	 * Removes the technician's account (its AaaUser row and, with it, the rows that refer to it).
	 */
	public static void deleteTechnician(Long userId, boolean isCentralisedRequest) throws Exception
	{
		Persistence persistence = CommonUtil.getPersistence(isCentralisedRequest);
		persistence.delete(new Criteria(Column.getColumn("ADSTechnicianDelegatedRoles", "USER_ID"), userId, 0));
		persistence.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
	}

	/**
	 * True when the user is the one signed in on this thread.
	 */
	public static boolean isLoggedOnUser(Long userId)
	{
		try
		{
			Credential credential = AuthUtil.getUserCredential();
			return credential != null && userId != null && userId.equals(credential.getUserId());
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
