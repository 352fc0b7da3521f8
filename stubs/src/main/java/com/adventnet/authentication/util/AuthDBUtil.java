// Stand-in for the host framework's authentication tables reader. Users, logins, accounts and
// passwords live in the Aaa* tables:
//   AaaUser (USER_ID), AaaUserStatus (USER_ID, STATUS ACTIVE|DISABLED),
//   AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME),
//   AaaAccount (ACCOUNT_ID, LOGIN_ID), AaaAccountStatus (ACCOUNT_ID, STATUS ACTIVE|LOCKED|DEACTIVATED),
//   AaaPassword (PASSWORD_ID, ACCOUNT_ID, PASSWORD, SALT, ALGORITHM, PASSWDRULE_ID),
//   AaaPasswordStatus (PASSWORD_ID, STATUS, UPDATEDTIME = epoch millis of the last change),
//   AaaPasswordRule (PASSWDRULE_ID, NAME),
//   AaaRole (ROLE_ID, NAME), AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID).
// The application has a single service ("System"), so accounts are not split per service and the
// service name arguments are accepted as given.
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AuthDBUtil
{
	private AuthDBUtil()
	{
	}

	/**
	 * The login's rows: AaaLogin, AaaUser, AaaUserStatus, AaaAccount, AaaAccountStatus, AaaPassword,
	 * AaaPasswordStatus and AaaPasswordRule (tables without a row for the login are absent). The
	 * login name and domain match without regard to case; a null domain matches every domain. An
	 * unknown login gives an empty data object.
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		addPasswordJoins(query);
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccountStatus", "*"));
		query.addSelectColumn(Column.getColumn("AaaPassword", "*"));
		query.addSelectColumn(Column.getColumn("AaaPasswordStatus", "*"));
		query.addSelectColumn(Column.getColumn("AaaPasswordRule", "*"));
		query.setCriteria(loginCriteria(loginName, domainName));
		return PersistenceUtil.getPersistence().get(query);
	}

	/**
	 * The rows needed to check or change the login's password: AaaLogin, AaaAccount,
	 * AaaAccountStatus, AaaPassword, AaaPasswordStatus and AaaPasswordRule.
	 */
	public static DataObject getAccountPasswordDO(String loginName, String serviceName, String domainName) throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		addPasswordJoins(query);
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.addSelectColumn(Column.getColumn("AaaAccountStatus", "*"));
		query.addSelectColumn(Column.getColumn("AaaPassword", "*"));
		query.addSelectColumn(Column.getColumn("AaaPasswordStatus", "*"));
		query.addSelectColumn(Column.getColumn("AaaPasswordRule", "*"));
		query.setCriteria(loginCriteria(loginName, domainName));
		return PersistenceUtil.getPersistence().get(query);
	}

	/**
	 * The first row of the table whose column equals the value, or null when none does.
	 */
	public static Row getRowMatching(String tableName, String columnName, Object value) throws DataAccessException
	{
		DataObject dataObject = PersistenceUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
		return dataObject.isEmpty() ? null : dataObject.getRow(tableName);
	}

	/**
	 * The rule a password gets when none is named: the AaaPasswordRule row with the lowest
	 * PASSWDRULE_ID, or null when the table is empty.
	 */
	public static Row getDefaultPasswordRule() throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
		query.addSelectColumn(Column.getColumn("AaaPasswordRule", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaPasswordRule", "PASSWDRULE_ID"), true));
		query.setRange(new Range(1, 1));
		DataObject dataObject = PersistenceUtil.getPersistence().get(query);
		return dataObject.isEmpty() ? null : dataObject.getRow("AaaPasswordRule");
	}

	/**
	 * AaaRole.NAME of each role granted to the account through AaaAuthorizedRole.
	 */
	public static List<String> getRoleNames(Long accountId) throws DataAccessException
	{
		List<String> roles = new ArrayList<String>();
		if (accountId == null)
		{
			return roles;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		DataObject dataObject = PersistenceUtil.getPersistence().get(query);
		Iterator<?> iterator = dataObject.getRows("AaaRole");
		while (iterator.hasNext())
		{
			roles.add(String.valueOf(((Row) iterator.next()).get("NAME")));
		}
		return roles;
	}

	private static void addPasswordJoins(SelectQuery query)
	{
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaPassword", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaPassword", "AaaPasswordStatus", new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaPassword", "AaaPasswordRule", new String[] {"PASSWDRULE_ID"}, new String[] {"PASSWDRULE_ID"}, Join.LEFT_JOIN));
	}

	private static Criteria loginCriteria(String loginName, String domainName)
	{
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		if (domainName != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		}
		return criteria;
	}
}
