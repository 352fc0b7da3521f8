// Stand-in for the product framework's RoleHandler: the roles (ADSRoles: ROLE_ID, ROLE_NAME) and the
// actions each may use (ADSRoleVsActions: ROLE_ID, ACTION_ID; ADSActions: ACTION_ID, ACTION_NAME,
// ACTION_URL, ACTION_TYPE_ID, PARENT_ACTION_ID), ordered by ACTION_ID.
package com.manageengine.ads.fw.common.delegation.role;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.util.JSONUtil;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * [{ROLE_ID, ROLE_NAME, ...}] of every role, by ROLE_ID.
	 */
	public static JSONArray getAllRoles()
	{
		JSONArray roles = new JSONArray();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSRoles"));
			query.addSelectColumn(Column.getColumn("ADSRoles", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("ADSRoles", "ROLE_ID"), true));
			Iterator<?> rows = CommonUtil.getPersistence().get(query).getRows("ADSRoles");
			while (rows.hasNext())
			{
				roles.put(JSONUtil.rowToJSON((Row) rows.next()));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the roles", e);
		}
		return roles;
	}

	private static Iterator<?> getRoleActions(Long roleId, Criteria extra) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSActions"));
		query.addSelectColumn(Column.getColumn("ADSActions", "*"));
		query.addJoin(new Join("ADSActions", "ADSRoleVsActions", new String[] { "ACTION_ID" }, new String[] { "ACTION_ID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ADSRoleVsActions", "ROLE_ID"), roleId, 0);
		query.setCriteria(extra == null ? criteria : criteria.and(extra));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSActions", "ACTION_ID"), true));
		DataObject dobj = CommonUtil.getPersistence().get(query);
		return dobj.getRows("ADSActions");
	}

	/**
	 * The role's actions grouped by parent: {"<PARENT_ACTION_ID>": [action rows]}; top actions
	 * (no parent) under "0".
	 */
	public static JSONObject getRoleActionsTree(Long roleId)
	{
		JSONObject tree = new JSONObject();
		try
		{
			Iterator<?> rows = getRoleActions(roleId, null);
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				Object parent = row.get("PARENT_ACTION_ID");
				String key = parent == null ? "0" : parent.toString();
				if (!tree.has(key))
				{
					tree.put(key, new JSONArray());
				}
				tree.getJSONArray(key).put(JSONUtil.rowToJSON(row));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the actions of role " + roleId, e);
		}
		return tree;
	}

	/**
	 * The role's actions under the parent action.
	 */
	public static JSONArray getRoleActionsList(Long roleId, Long parentActionId)
	{
		JSONArray actions = new JSONArray();
		try
		{
			Iterator<?> rows = getRoleActions(roleId, new Criteria(Column.getColumn("ADSActions", "PARENT_ACTION_ID"), parentActionId, 0));
			while (rows.hasNext())
			{
				actions.put(JSONUtil.rowToJSON((Row) rows.next()));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the actions of role " + roleId, e);
		}
		return actions;
	}
}
