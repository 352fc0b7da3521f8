package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.List;

/**
 * Reads the action catalogue the Authorization filter checks every call against: the actions
 * (ADSActions: ACTION_ID, ACTION_NAME, ACTION_URL, ACTION_TYPE_ID) and which role may use which
 * action (ADSRoleVsActions: ROLE_ID, ACTION_ID). Each call reads the tables afresh, so role
 * changes apply to the next request.
 */
public class ADSAuthHandler
{
	/**
	 * Only static helpers; no instances.
	 */
	private ADSAuthHandler()
	{
	}

	/**
	 * Every action (ADSActions rows).
	 */
	public static DataObject getActionsDO() throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
		// Selecting "*" brings every column, so callers get whole rows.
		query.addSelectColumn(Column.getColumn("ADSActions", "*"));
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * Every role-to-action grant (ADSRoleVsActions rows).
	 */
	public static DataObject getRoleVsActionsDO() throws DataAccessException
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoleVsActions"));
		query.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * The actions granted to any of the roles: their ADSActions rows and the matching
	 * ADSRoleVsActions rows. No roles (null or empty) give an empty data object.
	 */
	public static DataObject getAuthorizedActionsDO(List<Long> userRoles) throws DataAccessException
	{
		// A user with no roles is allowed nothing, and no query is built for an IN over zero
		// values.
		if (userRoles == null || userRoles.isEmpty())
		{
			return CommonUtil.getPersistence().constructDataObject();
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
		query.addSelectColumn(Column.getColumn("ADSActions", "*"));
		query.addSelectColumn(Column.getColumn("ADSRoleVsActions", "*"));
		// Inner join: an action granted to none of the given roles is left out, so only granted
		// actions come back.
		query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN));
		// The role ids go in as an array; a list holding one role id gives the actions of that
		// role alone.
		query.setCriteria(new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), userRoles.toArray(new Long[0]), QueryConstants.IN));
		return CommonUtil.getPersistence().get(query);
	}
}
