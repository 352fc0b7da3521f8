package com.zoho.za.ueba.client.api.domain;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.scheduler.ScheduleManager;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.adsync.photosync.PhotoSync;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated, so every
 * member is reached through the class name.
 */
public class DomainHandler {

	private DomainHandler() {
	}

	/**
	 * Turns the domain's sync schedule into form fields; returns {"sync_freq":"-"} when no
	 * Calendar row exists, and a partly filled or empty object if any step throws.
	 */
	static JSONObject getScheduleInfo(Long domainId) {
		JSONObject retObject = new JSONObject();

		try {
			// The "00" pattern left-pads to two digits, so 7 becomes "07" and 0 becomes "00",
			// matching the hour and minute pickers.
			DecimalFormat formatter = new DecimalFormat("00");
			// Fully qualified because that class shares this class's simple name; the schedule id
			// it returns is the key getScheduleDetails looks up in Calendar.
			long schedId = com.zoho.za.ueba.common.domain.DomainHandler.getScheduleId(domainId);
			Row syncCalendarRow = getScheduleDetails(schedId);
			if (syncCalendarRow != null) {
				retObject.put("sync_freq", syncCalendarRow.get("REPEAT_FREQUENCY").toString().toLowerCase());
				retObject.put("sync_day", syncCalendarRow.get("DAY_OF_WEEK"));
				retObject.put("sync_date", formatter.format(syncCalendarRow.get("DATE_OF_MONTH")));

				// TIME_OF_DAY is read by UNIT_OF_TIME: with "Hours" it is a whole hour, so 7 gives
				// sync_hr "07" and sync_min "00". With "Minutes" it counts minutes since midnight,
				// so 570 gives 570/60 = 9 and 570%60 = 30, that is "09" and "30". Any other unit
				// leaves both keys unset.
				if (((String) syncCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Hours")) {
					retObject.put("sync_hr", formatter.format(((Long) syncCalendarRow.get("TIME_OF_DAY")).longValue()));
					retObject.put("sync_min", "00");
				} else if (((String) syncCalendarRow.get("UNIT_OF_TIME")).equalsIgnoreCase("Minutes")) {
					retObject.put("sync_hr", formatter.format(((Long) syncCalendarRow.get("TIME_OF_DAY")).longValue() / 60));
					retObject.put("sync_min", formatter.format(((Long) syncCalendarRow.get("TIME_OF_DAY")).longValue() % 60));
				}
			}
			else {
				retObject.put("sync_freq", "-");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return retObject;
	}

	/**
	 * Sets the watchlist flag for the given groups and writes one technician-audit entry per
	 * group; the result is {"isSuccess":true} only if every update and audit call completed.
	 */
	public static JSONObject updateADDomainGroupsWatchlist(List<Object> groupIds, boolean isWatchlisted, HttpServletRequest request) {
		JSONObject returnObject = new JSONObject();
		Boolean isSuccess = false;

		try {
			// Only on removal are the groups' member users cleared before the group flag itself;
			// adding a group to the watchlist leaves its users' flags untouched.
			if (!isWatchlisted) {
				EntitiesUtil.updateADGroupUsersWatchListStatus(groupIds, isWatchlisted);
			}

			EntitiesUtil.updateADGroupsWatchListStatus(groupIds, isWatchlisted);
			// getGroupName runs one lookup per group id, so the audit detail carries the group's
			// SAMACCOUNT_NAME, or "" when the group row is missing.
			for (Object groupId : groupIds) {
				if (isWatchlisted) {
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.ADD_TO_WATCHLIST, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.add_group_to_watchlist", getGroupName(groupId));
				}
				else {
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.REMOVE_FROM_WATCHLIST, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.remove_group_from_watchlist", getGroupName(groupId));
				}
			}

			isSuccess = true;
		} catch (Exception e) {
			// On any exception every group is audited as FAILED, including groups already updated
			// or audited before the failure.
			for (Object groupId : groupIds) {
				if (isWatchlisted) {
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.ADD_TO_WATCHLIST, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.add_group_to_watchlist_failed", getGroupName(groupId));
				}
				else {
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.REMOVE_FROM_WATCHLIST, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.remove_group_from_watchlist_failed", getGroupName(groupId));
				}
			}
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		returnObject.put("isSuccess", isSuccess);
		return returnObject;
	}

	/**
	 * Fills the users watchlist table for one domain. Paging and sort come from tableNavigate and
	 * tableInputParams, which buildTableBasicInputData prepares first; each row gets IS_ENABLED
	 * set from the global watchlisted-entity list.
	 */
	public static JSONObject getDomainUsersTableData(JSONObject tableInputParams, JSONObject tableNavigate, Long domainId, ClientRequest cReq) {
		JSONObject tableData = new JSONObject();
		try {
			String tableviewid = "adUsers_WatchListTable";
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
			SelectQuery selectQuery = null;
			List<Map<String, Object>> domainUsersList = new ArrayList<>();
			String tableName = "UEBAADUserDetails_" + domainId;
			// The user table exists per domain; when it is missing the method still returns a
			// table with an empty row list and totalcount 0, because selectQuery stays null.
			if (DBUtil.isTableExists(tableName)) {
				String searchColumn = null;
				Object searchValue = null;
				String sortColumn = tableInputParams.get("sortColumn").toString();
				String sortOrder = tableInputParams.get("sortOrder").toString();
				int start = Integer.parseInt(tableNavigate.get("start").toString());
				int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
				JSONArray searchData = tableInputParams.getJSONArray("searchData");
				// Only the first searchData entry is used; the searched column is fixed inside
				// getDomainUserQuery, so searchColumn acts only as an on/off switch.
				if (!searchData.isEmpty()) {
					searchColumn = searchData.getJSONObject(0).getString("searchColumn");
					searchValue = searchData.getJSONObject(0).getString("searchValue");
				}

				selectQuery = getDomainUserQuery(sortColumn, sortOrder, searchColumn, start, range, searchValue, domainId);
				// Loaded once per request and matched against each row's ENTITY_ID with
				// List.contains, so the flag depends on the ENTITY_ID value and the list elements
				// being equal objects.
				List<Long> watchlistedEntities = DashboardUtil.getWatchlistedEntites(true);
				CustomViewRequest cvRequest = new CustomViewRequest(selectQuery);
				CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
				ViewData viewData = cvManager.getData(cvRequest);
				CVTableModel model = (CVTableModel) viewData.getModel();
				int rowcount = model.getRowCount();
				Column[] columns = model.getColumns();
				for (int i = 0; i < rowcount; i++) {
					HashMap row = (HashMap) model.getRow(i);
					HashMap<String, Object> obj = new HashMap<>();
					for (Column column : columns) {
						// A column without its own alias falls back to the alias of the column it
						// wraps, so output keys follow the aliases set in getDomainUserQuery (for
						// example SAMACCOUNT_NAME arrives as LOGIN_NAME).
						String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
						// Null cells become JSONObject.NULL so the key is still present when the
						// map is serialised to JSON.
						obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
					}
					obj.put("IS_ENABLED", (watchlistedEntities.contains(obj.get("ENTITY_ID"))));
					domainUsersList.add(obj);
				}

				tableInputParams.put("searchClassNames", "ueba-w-90");
			}

			// The total comes from countofQuery on the same query that carries the search
			// criteria, so the pager counts only the matching users.
			tableNavigate.put("totalcount", ((selectQuery == null)? 0 : DBUtil.countofQuery(selectQuery)));
			tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, domainUsersList, tableInputParams, tableNavigate, "UNIQUE_ID", null, cReq, "", null);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return tableData;
	}

	/**
	 * Lists every domain in ADSDomainConfiguration as {"id","value"} pairs, where value is
	 * whatever DataMaskUtil.getHashValue returns for the name, category "DOMAIN" and the caller's
	 * role; any failure yields the entries gathered so far.
	 */
	public static JSONArray getDomainDetails(String roleName) {
		JSONArray domainDetailsObject = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
			Connection connection = null;
			DataSet dataset = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				while (dataset.next()) {
					JSONObject domainObject = new JSONObject();
					domainObject.put("id", dataset.getValue("DOMAIN_ID"));
					domainObject.put("value", DataMaskUtil.getHashValue(dataset.getAsString("DOMAIN_NAME"), "DOMAIN", roleName));
					domainDetailsObject.put(domainObject);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				// Closes the data set and connection whether or not iteration failed, so a bad row
				// does not leak the pooled connection.
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return domainDetailsObject;
	}

	/**
	 * Builds the paged member list of one group: member rows in UEBADomainGroupMemberDetails
	 * joined on GROUP_MEMBER_OBJECTGUID = OBJECT_GUID to the domain's user table, returning NAME,
	 * ENTITY_ID and OBJECT_GUID. Nothing is executed here.
	 */
	public static SelectQuery getDomainGroupUsersQuery(String sortColumn, String sortOrder, String searchColumn, int start, int range, Object searchValue, Long groupId, Long domainId)
			throws DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBADomainGroupMemberDetails"));
		String tableName = "UEBAADUserDetails_"+ domainId;

		selectQuery.addSelectColumn(Column.getColumn(tableName, "NAME"));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "ENTITY_ID"));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));

		selectQuery.addJoin(new Join("UEBADomainGroupMemberDetails", tableName, new String[] { "GROUP_MEMBER_OBJECTGUID" }, new String[] { "OBJECT_GUID" }, 1));

		Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL);

		// Search applies only when a search column was given and the value is non-empty;
		// searchValue must then be non-null or toString throws. Backslashes are doubled before the
		// CONTAINS match, so "corp\bob" is sent as "corp\\bob".
		if (searchColumn != null && !searchValue.toString().equalsIgnoreCase("")) {
			criteria = (criteria.and(new Criteria(Column.getColumn(tableName, "NAME"), searchValue.toString().replace("\\", "\\\\"), QueryConstants.CONTAINS, false)));
		}

		// Any sortOrder other than "DESC" (case-insensitive), including null, sorts ascending.
		boolean isAsc = true;
		if (sortOrder != null) {
			if (sortOrder.equalsIgnoreCase("DESC")) {
				isAsc = false;
			}
		}

		// sortColumn must name a column of the per-domain user table, since the sort is built on
		// that table.
		if (sortColumn != null) {
			selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), isAsc));
		}

		selectQuery.setCriteria(criteria);
		// Range takes a start offset and a page size, for example start 20 with range 10 for the
		// third page of ten.
		selectQuery.setRange(new Range(start, range));
		return selectQuery;
	}

	/**
	 * Builds the paged groups list for a domain, where each group row carries its member count. A
	 * grouped subquery counts member rows per GROUP_ID and is joined back to
	 * UEBADomainGroupDetails.
	 */
	public static SelectQuery getDomainGroupsQuery(String sortColumn, String sortOrder, String searchColumn, int start, int range, Object searchValue, String domainName)
			throws DataAccessException {
		Table domainGroupMemberTable = Table.getTable("UEBADomainGroupMemberDetails", "domainGroupMemberTable");
		final SelectQuery domainGroupMemberQuery = new SelectQueryImpl(domainGroupMemberTable);

		// COUNT over GROUP_ID within the GROUP BY gives the member rows per group, so a group with
		// three member rows gets NO_OF_USERS 3.
		Column noOfUsers = Column.getColumn(domainGroupMemberTable.getTableAlias(), "GROUP_ID").count();
		noOfUsers.setColumnAlias("NO_OF_USERS");

		domainGroupMemberQuery.addSelectColumn(noOfUsers);
		domainGroupMemberQuery.addSelectColumn(Column.getColumn(domainGroupMemberTable.getTableAlias(), "GROUP_ID"));

		List<Column> groupList = new ArrayList<Column>();
		groupList.add(Column.getColumn(domainGroupMemberTable.getTableAlias(), "GROUP_ID"));

		domainGroupMemberQuery.setGroupByClause(new GroupByClause(groupList));

		// Wrapping the aggregate as a derived table lets the outer query join on its GROUP_ID and
		// select NO_OF_USERS next to the group's own columns.
		DerivedTable domainGroupMemberDerTable = new DerivedTable("domainGroupMemberDerTable", domainGroupMemberQuery);
		Table uebaDomainGroupsTable = Table.getTable("UEBADomainGroupDetails", "uebaDomainGroupsTable");
		SelectQuery query = new SelectQueryImpl(uebaDomainGroupsTable);

		query.addSelectColumn(Column.getColumn(uebaDomainGroupsTable.getTableAlias(), "SAMACCOUNT_NAME"));
		query.addSelectColumn(Column.getColumn(uebaDomainGroupsTable.getTableAlias(), "IS_WATCHLISTED"));
		query.addSelectColumn(Column.getColumn(uebaDomainGroupsTable.getTableAlias(), "GROUP_ID"));
		query.addSelectColumn(Column.getColumn(domainGroupMemberDerTable.getTableAlias(), "NO_OF_USERS"));

		Criteria subTableJoinCriteria = new Criteria(Column.getColumn(uebaDomainGroupsTable.getTableAlias(), "GROUP_ID"), Column.getColumn(domainGroupMemberDerTable.getTableAlias(), "GROUP_ID"),
				QueryConstants.EQUAL);

		Join subTableJoin = new Join(uebaDomainGroupsTable, domainGroupMemberDerTable, subTableJoinCriteria, 1);
		query.addJoin(subTableJoin);

		// Only groups of the named domain whose IS_DELETED is 0 are listed; search narrows by
		// SAMACCOUNT_NAME.
		Criteria criteria = new Criteria(Column.getColumn(uebaDomainGroupsTable.getTableAlias(), "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn(uebaDomainGroupsTable.getTableAlias(), "IS_DELETED"), 0, QueryConstants.EQUAL));

		if (searchColumn != null && !searchValue.toString().equalsIgnoreCase("")) {
			criteria = (criteria.and(new Criteria(Column.getColumn(uebaDomainGroupsTable.getTableAlias(), "SAMACCOUNT_NAME"), searchValue.toString().replace("\\", "\\\\"), QueryConstants.CONTAINS, false)));
		}

		boolean isAsc = true;
		if (sortOrder != null) {
			if (sortOrder.equalsIgnoreCase("DESC")) {
				isAsc = false;
			}
		}

		if (sortColumn != null) {
			// The sort is built on the groups table alias, so sortColumn must be a
			// UEBADomainGroupDetails column; NO_OF_USERS, which lives in the derived table, is not
			// reachable this way.
			query.addSortColumn(new SortColumn(Column.getColumn(uebaDomainGroupsTable.getTableAlias(), sortColumn), isAsc));
		}

		query.setCriteria(criteria);
		query.setRange(new Range(start, range));
		return query;
	}

	/**
	 * Builds the paged user query for one domain, joining each user row to UEBAUniqueEntitiesTable
	 * by ENTITY_ID for the entity name. SAMACCOUNT_NAME is exposed as LOGIN_NAME, and IS_DELETED
	 * false hides removed users.
	 */
	public static SelectQuery getDomainUserQuery(String sortColumn, String sortOrder, String searchColumn, int start, int range, Object searchValue, Long domainId) {
		String tableName = "UEBAADUserDetails_"+ domainId;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addJoin(new Join(tableName, "UEBAUniqueEntitiesTable", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, 2));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "SAMACCOUNT_NAME", "LOGIN_NAME"));

		Criteria criteria = new Criteria(Column.getColumn(tableName, "IS_DELETED"), false, QueryConstants.EQUAL);

		if (searchColumn != null && !searchValue.toString().equalsIgnoreCase("")) {
			// The search matches ENTITY_NAME in the entities table, not the login name.
			criteria = (criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), searchValue.toString().replace("\\", "\\\\"), QueryConstants.CONTAINS, false)));
		}

		boolean isAsc = true;
		if (sortOrder != null) {
			if (sortOrder.equalsIgnoreCase("DESC")) {
				isAsc = false;
			}
		}

		if (sortColumn != null) {
			// Sorting uses the entities table, so sortColumn must be one of its columns, such as
			// ENTITY_NAME.
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("UEBAUniqueEntitiesTable", sortColumn), isAsc));
		}

		selectQuery.setCriteria(criteria);
		selectQuery.setRange(new Range(start, range));
		return selectQuery;
	}

	/**
	 * Fills the groups watchlist table for one domain name, using the same paging and search
	 * inputs as the users table.
	 */
	public static JSONObject getADGroupWatchListTableData(JSONObject tableInputParams, JSONObject tableNavigate, String domainName, ClientRequest cReq) {
		JSONObject tableData = new JSONObject();
		try {
			String tableviewid = "adGroups_WatchListTable";
			EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
			String searchColumn = null;
			Object searchValue = null;
			String sortColumn = tableInputParams.get("sortColumn").toString();
			String sortOrder = tableInputParams.get("sortOrder").toString();
			int start = Integer.parseInt(tableNavigate.get("start").toString());
			int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
			JSONArray searchData = tableInputParams.getJSONArray("searchData");
			if (!searchData.isEmpty()) {
				searchColumn = searchData.getJSONObject(0).getString("searchColumn");
				searchValue = searchData.getJSONObject(0).getString("searchValue");
			}

			SelectQuery selectQuery = getDomainGroupsQuery(sortColumn, sortOrder, searchColumn, start, range, searchValue, domainName);
			List<Map<String, Object>> adGroupsList = new ArrayList<>();
			// DBRetriever.executeQueryCV fills adGroupsList in place with one map per group row.
			DBRetriever.executeQueryCV(selectQuery, adGroupsList);

			for (Map<String, Object> adGroupMap : adGroupsList) {
				// Renames IS_WATCHLISTED to IS_ENABLED, the same key the users table uses for its
				// watchlist state; remove returns the old value, so the key is moved rather than
				// copied.
				adGroupMap.put("IS_ENABLED", adGroupMap.remove("IS_WATCHLISTED"));
			}

			tableNavigate.put("totalcount", DBUtil.countofQuery(selectQuery));
			tableInputParams.put("searchClassNames", "ueba-w-90");
			// GROUP_ID is passed as the row key field for the table, where the users table uses
			// UNIQUE_ID.
			tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, adGroupsList, tableInputParams, tableNavigate, "GROUP_ID", null, cReq, "", null);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return tableData;
	}

    /**
     * Fills the members table of one group. GROUP_NAME is added for the table heading, along with
     * whether user search is enabled; fieldName is passed through to the table builder unchanged.
     */
    public static JSONObject getDomainGroupUsersTableData(JSONObject tableInputParams, JSONObject tableNavigate, Long domainId, Long groupId, ClientRequest cReq, String fieldName) {
        JSONObject tableData = new JSONObject();
        try {
            String tableviewid = "adGroupUsersTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
            String searchColumn = null;
            Object searchValue = null;
            String sortColumn = tableInputParams.get("sortColumn").toString();
            String sortOrder = tableInputParams.get("sortOrder").toString();
            int start = Integer.parseInt(tableNavigate.get("start").toString());
            int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if (!searchData.isEmpty()) {
                searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }

            SelectQuery selectQuery = getDomainGroupUsersQuery(sortColumn, sortOrder, searchColumn, start, range, searchValue, groupId, domainId);

            List<Map<String, Object>> adGroupUsers = new ArrayList<>();
            DBRetriever.executeQueryCV(selectQuery, adGroupUsers);
            tableNavigate.put("totalcount", DBUtil.countofQuery(selectQuery));
            // Unlike the other tables, no row key field is passed here; fieldName goes in the last
            // argument instead.
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, adGroupUsers, tableInputParams, tableNavigate, null, null, cReq, "", fieldName);
            tableData.put("GROUP_NAME", getGroupName(groupId));
            tableData.put("isSearchEnabled", DashboardUtil.enableSearchAuditor("USERNAME"));
        }
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return tableData;
	}

	/**
	 * Returns the first Calendar row for the schedule, or null when none exists or the lookup
	 * fails; callers such as getScheduleInfo treat null as no schedule.
	 */
	public static Row getScheduleDetails(long scheduleId) {
		try {
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Calendar"));
			query.addSelectColumn(Column.getColumn("Calendar", "*"));
			Criteria idCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			query.setCriteria(idCriteria);
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (dobj.isEmpty()) {
				return null;
			}

			return dobj.getFirstRow("Calendar");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return null;
	}

	/**
	 * Maps a domain id to its DOMAIN_NAME, or "" when no row matches or the lookup fails.
	 */
	public static String getDomainNameFromId(Long domainId) {
		String domain = "";
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("ADSDomainConfiguration", criteria);
			if (!dobj.isEmpty()) {
				domain = dobj.getFirstValue("ADSDomainConfiguration", "DOMAIN_NAME").toString();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return domain;
	}

	/**
	 * Maps a group id to its SAMACCOUNT_NAME, or "" when the group is absent or the lookup fails;
	 * it feeds audit details and the members table heading.
	 */
	public static String getGroupName(Object groupId) {
		String groupName = "";

		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "GROUP_ID"), groupId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("UEBADomainGroupDetails", criteria);
			if (!dobj.isEmpty()) {
				groupName = dobj.getFirstValue("UEBADomainGroupDetails", "SAMACCOUNT_NAME").toString();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return groupName;
	}

	/**
	 * Defines the seven configured-domain columns in display order. Each parseType is the case
	 * parseValue applies to the raw cell: 0 plain text, 1 timestamp, 2 next schedule time, 3
	 * domain controller, 4 fixed "view" label, 5 sync status.
	 */
	static JSONArray getTableColumnList(ADSResourceBundle rb) {
		JSONArray columnList = new JSONArray();
		// DOMAIN_ID backs three columns (actions, domain controller, users and groups);
		// getTableDataList tells them apart by comparing the display name with the same resource
		// strings.
		columnList.put(getColumnObject(1, "DOMAIN_ID", (rb.getString("ueba.UEBAColumnConfiguration.displayname.actions")), false, false, "", 0, true, true, false));
		columnList.put(getColumnObject(2, "DOMAIN_NAME", (rb.getString("ueba.common.domain")), false, false, "", 0, true, true, false));
		columnList.put(getColumnObject(3, "DOMAIN_ID", (rb.getString("ueba.UEBAColumnConfiguration.displayname.Domain_controller")), false, false, "", 3, true, true, false));
		columnList.put(getColumnObject(4, "LAST_SYNC_TIME", (rb.getString("ueba.UEBAColumnConfiguration.displayname.last_sync_time")), false, false, "", 1, true, true, false));
		columnList.put(getColumnObject(5, "LAST_SYNC_STATUS", (rb.getString("ueba.UEBAColumnConfiguration.displayname.last_sync_status")), false, false, "", 5, true, true, false));
		columnList.put(getColumnObject(6, "DOMAIN_ID", (rb.getString("ueba.UEBAColumnConfiguration.displayname.users_and_groups")), false, false, "", 4, true, true, false));
		columnList.put(getColumnObject(7, "SYNC_SCHEDULE_ID", (rb.getString("ueba.UEBAColumnConfiguration.displayname.next_sync_time")), false, false, "", 2, true, true, false));

		return columnList;
	}

	/**
	 * Packs one column definition into JSON; the argument order must match the callers in
	 * getTableColumnList because every flag is positional.
	 */
	private static JSONObject getColumnObject(int order, String columnAlias, String displayname, boolean sortenabled, boolean searchenabled, String tablealias, int parseType, boolean visible, boolean isData,
			boolean isCheckBox) {
		JSONObject column = new JSONObject();
		try {
			column.put("order", order);
			column.put("columnAlias", columnAlias);
			column.put("displayname", displayname);
			column.put("sortenabled", sortenabled);
			column.put("searchenabled", searchenabled);
			column.put("tablealias", tablealias);
			column.put("parseType", parseType);
			column.put("visible", visible);
			column.put("isData", isData);
			column.put("isCheckBox", isCheckBox);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return column;
	}

	/**
	 * Builds the configured-domains table page. It runs the unranged query once for the total
	 * count, then the ranged query for the visible rows, and formats every cell of each row
	 * through the column list. activeArray holds the ids of domains whose sync action must be
	 * disabled.
	 */
	static JSONObject getTableDataList(JSONArray tableColumnListArray, JSONObject tabInputParams, JSONArray activeArray, Boolean isAscending, ADSResourceBundle rb, Locale locale) {
		JSONObject tableData = new JSONObject();
		JSONArray tableDataListArray = new JSONArray();
		try {
			List<Object> activeList = JSONUtil.JSONArrayToList(activeArray);
			long tableDataTotalCount = 0;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAConfiguredDomains"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "*"));
			selectQuery.addSortColumn(new SortColumn("UEBAConfiguredDomains", "UNIQUE_ID", isAscending));
			// Counting by loading every UEBAConfiguredDomains row happens before setRange, so the
			// total covers all domains rather than one page.
			tableDataTotalCount = CommonUtil.getPersistenceLite().get(selectQuery).size("UEBAConfiguredDomains");
			selectQuery.setRange(new Range(tabInputParams.getInt("startValue"), tabInputParams.getInt("rangeValue")));
			DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
			// size reports -1 when the table has no rows in the data object, which is shown as a
			// total of 0.
			if (tableDataTotalCount == -1) {
				tableDataTotalCount = 0;
			}
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("UEBAConfiguredDomains");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					JSONObject columnValues = new JSONObject();
					columnValues.put("rowClass", "cur-pointer");
					Object domainId = row.get("DOMAIN_ID");
					columnValues.put("rowId", domainId);
					JSONArray columnDataArray = new JSONArray();
					int size = tableColumnListArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject obj = tableColumnListArray.getJSONObject(i);
						// The cell is read from the row by the column's alias, so the three
						// DOMAIN_ID columns all receive the same raw id and differ only in
						// parseType and in the handling below.
						String columnValue = parseValue(obj.getInt("parseType"), row.get(obj.optString("columnAlias", null)), rb, locale);
						boolean isData = true;
						JSONObject columnDataObject = new JSONObject();
						columnDataObject.put("bgColumn", false);
						columnDataObject.put("visible", true);
						if (obj.optString("columnAlias", null).equalsIgnoreCase("DOMAIN_ID")) {
							// The actions column carries no data of its own; it lists the edit,
							// sync-now and delete handlers and their tooltips.
							if (obj.optString("displayname", null).equalsIgnoreCase(rb.getString("ueba.UEBAColumnConfiguration.displayname.actions"))) {
								isData = false;
								columnDataObject.put("isActions", true);
								columnDataObject.put("widthstyle", "min-width:100px;");
								columnDataObject.put("modifyAction", true);
								columnDataObject.put("modifyActionMethod", "showEditDomain");
								columnDataObject.put("modifyActionTooltip", rb.getString("ueba.import_users.edit_domain"));
								columnDataObject.put("syncAction", true);
								columnDataObject.put("syncActionMethod", "syncNow");
								// The check compares against the id's string form, so activeArray
								// entries must be strings such as "3" for the match to disable the
								// sync action.
								if(activeList.contains(domainId.toString())) {
									columnDataObject.put("syncClass", "disableDiv");
								}
								columnDataObject.put("syncActionTooltip", rb.getString("ueba.import_users.sync_now"));
								columnDataObject.put("deleteAction", true);
								columnDataObject.put("deleteActionMethod", "confirmAction");
								columnDataObject.put("deleteActionTooltip", rb.getString("ueba.import_users.delete_domain"));
							} else if (obj.optString("displayname", null).equalsIgnoreCase(rb.getString("ueba.UEBAColumnConfiguration.displayname.Domain_controller"))) {
								columnDataObject.put("widthstyle", "max-width:150px;");
								columnDataObject.put("colClass", "text-wrap");
								columnDataObject.put("colTitle", columnValue);
							} else {
								columnDataObject.put("actionName", "showUsers");
								columnDataObject.put("linkText", columnValue);
								columnDataObject.put("isLink", true);
								columnValue = "";
								isData = false;
							}
						}
						columnDataObject.put("columnValue", columnValue);
						columnDataObject.put("isData", isData);
						columnDataObject.put("escapeHTML", true);
						columnDataObject.put("columnAlias", obj.optString("columnAlias", null));
						columnDataArray.put(columnDataObject);
					}
					columnValues.put("columnValues", columnDataArray);
					tableDataListArray.put(columnValues);
				}
			}
			tableData.put("tableDataListArray", tableDataListArray);
			tableData.put("totalCount", tableDataTotalCount);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableData;
	}

	/**
	 * Formats one raw cell by parseType; a null value always goes to the default branch and
	 * becomes "-", whatever the column.
	 */
	private static String parseValue(int parseType, Object columnValue, ADSResourceBundle rb, Locale locale) {
		if (columnValue == null) {
			parseType = -1;
		}
		String processedValue;
		switch (parseType) {
		case 0:
			processedValue = String.valueOf(columnValue);
			break;
		case 1:
			processedValue = DateTimeUtil.formatDate((Timestamp) columnValue, locale);
			break;
		case 2:
			// Here the value is SYNC_SCHEDULE_ID; getScheduleTime looks up its next run time and
			// yields "-" when there is none.
			processedValue = getScheduleTime(Long.parseLong(String.valueOf(columnValue)), locale);
			break;
		case 3:
			processedValue = GetDomainDetails.getDc(Long.parseLong(String.valueOf(columnValue)));
			break;
		case 4:
			processedValue = rb.getString("ueba.common.view");
			break;
		case 5:
			// LAST_SYNC_STATUS is either JSON with status and errorMsg resource keys, rendered as
			// "<status>(<error>)", or a bare resource key. For a bare key such as
			// "ueba.import_users.started", the JSONObject constructor throws and the catch looks
			// the key up directly.
			try {
				JSONObject obj = new JSONObject(columnValue.toString());
				processedValue = rb.getString(obj.optString("status", null)) + "(" + rb.getString(obj.optString("errorMsg", null)) + ")";
			} catch (Exception e) {
				processedValue = rb.getString(columnValue.toString());
				break;
			}
			break;
		default:
			processedValue = "-";
		}
		return processedValue;
	}

	/**
	 * Reads a domain's LAST_SYNC_STATUS text, or "" when the domain is not configured or the
	 * lookup fails.
	 */
	private static String checkStartStatus(Long domainId) {
		String status = "";
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAConfiguredDomains", criteria);
			if (!dobj.isEmpty()) {
				status = dobj.getFirstValue("UEBAConfiguredDomains", "LAST_SYNC_STATUS").toString();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}

	/**
	 * Reads the scheduled run time for a schedule id from Task_Input and formats it for the
	 * locale; returns "-" when no task row exists.
	 */
	private static String getScheduleTime(Long scheduleId, Locale locale) {
		String scheduleTime = "-";
		try {
			Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("Task_Input", criteria);
			if (!dataObj.isEmpty()) {
				scheduleTime = DateTimeUtil.formatDate((Timestamp) dataObj.getFirstValue("Task_Input", "SCHEDULE_TIME"), locale);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return scheduleTime;
	}

	/**
	 * Counts a domain's non-deleted users by loading the matching rows and returns the count as a
	 * string; "0" when the per-domain table does not exist, has no such rows or the lookup fails.
	 */
	public static String getTotalUsersCount(Long domainId) {
		String tableDataTotalCount = "0";
		try {
			String table = "UEBAADUserDetails_" + domainId;
			if(DBUtil.isTableExists(table)) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
				selectQuery.addSelectColumn(Column.getColumn(table, "*"));
				Criteria delCriteria = new Criteria(Column.getColumn(table, "IS_DELETED"), false, QueryConstants.EQUAL);
				selectQuery.setCriteria(delCriteria);
				DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
				int noOfRows = dataObject.size(table);
				noOfRows = noOfRows == -1 ? 0 : noOfRows;
				tableDataTotalCount = String.valueOf(noOfRows);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableDataTotalCount;
	}

	/**
	 * Builds the domain picker list. The first entry is always the demo domain with id "domain_0",
	 * followed by each configured domain as "domain_<DOMAIN_ID>"; if reading the domains fails,
	 * only the demo entry remains.
	 */
	public static JSONArray getDomains(ADSResourceBundle rb) {
		JSONArray domArray = new JSONArray();
		try {
			JSONObject domainObj = new JSONObject();
			domainObj.put("value", rb.getString("ueba.demo.domainName"));
			domainObj.put("id", "domain_0");
			domArray.put(domainObj);

			// The null criteria fetches every ADSDomainConfiguration row.
			DataObject dobj = CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null);
			Iterator iterator = dobj.getRows("ADSDomainConfiguration");
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				domainObj = new JSONObject();

				String domain = row.get("DOMAIN_NAME").toString();
				domainObj.put("value", domain);

				String domainId = row.get("DOMAIN_ID").toString();
				domainObj.put("id", "domain_" + domainId);

				domArray.put(domainObj);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return domArray;
	}

	/**
	 * True when UEBAConfiguredDomains has a row whose DOMAIN_NAME matches; false when none does or
	 * the lookup fails.
	 */
	private static Boolean isConfiguredDomain(String domain) {
		boolean isConfigured = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_NAME"), domain, QueryConstants.EQUAL, false);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAConfiguredDomains", criteria);
			if (!dataObject.isEmpty()) {
				isConfigured = true;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return isConfigured;
	}

	/**
	 * Returns one domain's id, names, authentication flag and credential user name as a flat JSON
	 * object, or an empty object when the id is unknown; exceptions are thrown to the caller.
	 */
	public static JSONObject getDomainDetailsJSON(Long domainID) throws Exception {
	  	SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ADSDomainHandler.tableName));
	  	selectQuery.addJoin(new Join(ADSDomainHandler.tableName, ADSDomainHandler.credentialsTableName, new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1));
	  	Criteria criteria = new Criteria(Column.getColumn(ADSDomainHandler.tableName,"DOMAIN_ID"), domainID, QueryConstants.EQUAL);
    	        selectQuery.setCriteria(criteria);
	  	ArrayList<Column> columnList = new ArrayList<>();
	  	columnList.add(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"));
	    columnList.add(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"));
	    columnList.add(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_FLAT_NAME"));
            columnList.add(Column.getColumn(ADSDomainHandler.tableName, "IS_AUTHENTICATION_REQUIRED"));
            columnList.add(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"));
            columnList.add(Column.getColumn(ADSDomainHandler.credentialsTableName, "USER_NAME"));
            selectQuery.addSelectColumns(columnList);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"),true));
            // cvtModel runs the query and yields cell values keyed by Column, converted below into
            // maps keyed by column alias.
            CVTableModel model = DBUtil.cvtModel(selectQuery);
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();
            ArrayList<HashMap>returnArrayList = new ArrayList<>();
                for (int i = 0; i < rowcount; i++) {
                   HashMap row = (HashMap) model.getRow(i);
                   HashMap<String, Object>obj = new HashMap<String, Object>();
                   for(Column column : columns) {
                       String colName = (column.getColumnAlias() != null) ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                       obj.put(colName, (row.get(column) != null) ? row.get(column) : JSONObject.NULL);
                   }
                   returnArrayList.add(obj);
                }
		JSONObject domainDetails = new JSONObject();
		// Only the first row is copied into the result; with the DOMAIN_ID criteria it is the
		// single matching domain.
		if (returnArrayList.size() > 0) {
			HashMap<String, Object> hashMap = returnArrayList.get(0);
			Set<String> keySet = hashMap.keySet();
			for (String column : keySet) {
				domainDetails.put(column, hashMap.get(column));
			}
		}
		return domainDetails;
	}

	/**
	 * Deletes a configured domain and its data. It returns isSuccess false with a statusMsg
	 * resource key when login accounts exist for the domain or a sync is running. If an exception
	 * is thrown, the returned object may lack isSuccess.
	 */
	public static JSONObject deleteDomain(Long domainId) {
		JSONObject status = new JSONObject();
		try {
			Properties domainProp = GetDomainDetails.getConfiguredValues(domainId);
			// Mapping ids and the schedule id are collected before ADSDomainHandler.deleteDomain
			// runs, while the domain is still configured.
			Set<Long> deletedMappingIds = UserIdentityMappingHandler.getMappingConfigurationIdsFromDeletedDomainId(domainId);
			String domain = domainProp.getProperty("DOMAIN_NAME");
			// The checks run before anything is changed, so a refused delete leaves the domain and
			// its mappings intact.
			if(techniciansExistForDomain(domain)) {
				status.put("statusMsg", "ueba.import_users.domain_deletion_failed_technicians_exist");
				status.put("isSuccess", false);
				return status;
			}
			if(isDomainSyncInprogress(domainId)) {
				status.put("statusMsg", "ueba.import_users.domain_deletion_failed_sync_in_progress");
				status.put("isSuccess", false);
				return status;
			}
			long scheduleId = com.zoho.za.ueba.common.domain.DomainHandler.getScheduleId(domainId);
			// Mapping configurations are removed before the domain delete and are not restored if
			// that delete returns false.
			UserIdentityMappingHandler.deleteMappingConfigurations(deletedMappingIds, domainId);
			Boolean isSuccess = ADSDomainHandler.deleteDomain(domain, new boolean[]{true});
			if (isSuccess) {
				// This must run before the drop below, because it joins the per-domain user table
				// to capture each user's OBJECT_GUID.
				addDeletedDomainUserDetails(domainId, domainProp);
				deleteUniqueEntitiesEntries(domainProp);
				ScheduleManager.deleteSchedule(scheduleId);
				deleteADSyncTables(domainProp);
				DBUtil.dropTable("UEBAADUserDetails_"+domainId);
				// Removes the domain's thumbnail folder, named by DOMAIN_NAME under
				// PhotoSync.photoPath.
				File directory = new File(PhotoSync.photoPath + "thumbnailPhoto" + File.separator + domain);
				FileUtils.deleteFile(directory);
			}
			status.put("isSuccess", isSuccess);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return status;
	}

	/**
	 * True when the domain's LAST_SYNC_STATUS contains "started" (case-sensitive, which matches
	 * "ueba.import_users.started") or its PHOTO_SYNC_STATUS equals "Started" in any case; false on
	 * no row or on error.
	 */
	private static boolean isDomainSyncInprogress(Long domainId) {
		Boolean isSyncInProgress = false;
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAConfiguredDomains"));
		query.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "LAST_SYNC_STATUS"));
		query.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "PHOTO_SYNC_STATUS"));
		Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			// The domain id selects at most one configured-domain row here, so the loop sets the
			// flag from that row.
			while (dataset.next()) {
				isSyncInProgress = (dataset.getAsString("LAST_SYNC_STATUS").contains("started")) || (dataset.getAsString("PHOTO_SYNC_STATUS").equalsIgnoreCase("Started"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return isSyncInProgress;
	}

	/**
	 * Copies every user of the domain into UEBADeletedDomainUserDetails as entity id, object GUID
	 * and the domain's flat name. The users are found through entity rows whose DOMAIN_NAME
	 * matches the name, flat name or DNS name, joined to the per-domain table.
	 */
	public static void addDeletedDomainUserDetails(Long domainId, Properties domainProp) {
		try {
			String usersTable = "UEBAADUserDetails_"+domainId;
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn(usersTable, "OBJECT_GUID"));
			Join join = new Join("UEBAUniqueEntitiesTable",usersTable,new String[] {"ENTITY_ID"},new String[] {"ENTITY_ID"},2);
			query.addJoin(join);
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_NAME"), QueryConstants.EQUAL, false);
			// Entity rows may store any of the three name forms, so all three are ORed; for
			// example "corp.example.com", "CORP" and a separate DNS name all match the same
			// domain.
			criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL, false));
			criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false));
			query.setCriteria(criteria);
			DataSet dataSet = null;
			Connection connection = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
				DataObject dataObject = PersistenceUtil.getPersistence().constructDataObject();
				while (dataSet.next()) {
					String objectGuid = dataSet.getValue("OBJECT_GUID").toString();
					Long entityId = dataSet.getAsLong("ENTITY_ID");
					Row row = new Row("UEBADeletedDomainUserDetails");
					row.set("ENTITY_ID", entityId);
					row.set("OBJECT_GUID", objectGuid);
					// The stored domain name is always the flat name, whichever form the entity
					// row had.
					row.set("DOMAIN_NAME", domainProp.getProperty("DOMAIN_FLAT_NAME"));
					dataObject.addRow(row);
				}
				// All collected rows are added in one call at the end; if reading fails partway,
				// the error is logged and nothing is added.
				CommonUtil.getPersistence().add(dataObject);
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * True when at least one AaaLogin row has this DOMAINNAME; a failed count is logged and
	 * reported as false.
	 */
	private static boolean techniciansExistForDomain(String domainName) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSortColumn(new SortColumn("AaaLogin", "LOGIN_ID", true));
			if(DBUtil.countofQuery(query) == 0) {
				return false;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
		return true;
	}

	/**
	 * Soft-deletes the domain's entities by setting IS_DELETED to 1 on rows matching any of the
	 * three name forms. Returns true whenever the update ran without an exception, even if no row
	 * matched.
	 */
	public static boolean deleteUniqueEntitiesEntries(Properties domainProp) {
		boolean deleted = false;
		try {
			UpdateQuery updateQuery=new UpdateQueryImpl("UEBAUniqueEntitiesTable");
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_NAME"), QueryConstants.EQUAL, false);
			criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL, false));
			criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false));
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("IS_DELETED", 1);
			CommonUtil.getPersistence().update(updateQuery);
			deleted = true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return deleted;
	}

	/**
	 * Deletes ADSADSynchronization rows for any of the domain's three name forms; the table comes
	 * from the Criteria columns, as no table is named in the delete call.
	 */
	public static boolean deleteADSyncTables(Properties domainProp) {
		boolean deleted = false;
		try {
			Persistence persistence = CommonUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_NAME"), QueryConstants.EQUAL, false);
			criteria = criteria.or(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_FLAT_NAME"), QueryConstants.EQUAL, false));
			criteria = criteria.or(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainProp.getProperty("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false));
			persistence.delete(criteria);
			deleted = true;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return deleted;
	}

	/**
	 * Resets sync states left as started, for example after the process stopped mid-sync.
	 * Configuration status "ueba.import_users.started" becomes "ueba.import_users.interrupted",
	 * and photo status "Started" becomes "Interrupted", so isDomainSyncInprogress no longer blocks
	 * deletion.
	 */
	public static void checkSyncInterruptesStatus() {
		try {
			LogWriter.GENERAL.info(String.format("Inside checkSyncInterruptesStatus()"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "LAST_SYNC_STATUS"), "ueba.import_users.started", QueryConstants.EQUAL, false);
			updateTable("UEBAConfiguredDomains", criteria, "LAST_SYNC_STATUS", "ueba.import_users.interrupted");
			criteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "PHOTO_SYNC_STATUS"), "Started", QueryConstants.EQUAL, false);
			updateTable("UEBAConfiguredDomains", criteria, "PHOTO_SYNC_STATUS", "Interrupted");
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Sets one column to a string value on every row of the table matching the criteria; failures
	 * are logged only, so callers cannot tell whether the update happened.
	 */
	public static void updateTable(String table, Criteria criteria, String columnName, String updateColumn) {
		try {
			UpdateQuery updateQuery=new UpdateQueryImpl(table);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn(columnName, updateColumn);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Maps user UNIQUE_ID values in one domain's table to their ENTITY_ID values with a single IN
	 * query; ids without a match are skipped, and the list follows result order rather than input
	 * order.
	 */
	public static List<Object> getEntityIdsFromUniqueIds(JSONArray uniqueIds, int domainId) {
		List<Object> entityList = new ArrayList<>();
		String tableName = "UEBAADUserDetails_"+domainId;
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName,"UNIQUE_ID"));
		query.addSelectColumn(Column.getColumn(tableName,"ENTITY_ID"));
		Criteria criteria=new Criteria(Column.getColumn(tableName,"UNIQUE_ID"), uniqueIds.toList().toArray(),QueryConstants.IN);
		query.setCriteria(criteria);
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset.next()) {
				entityList.add(dataset.getAsLong("ENTITY_ID"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return entityList;
	}

	/**
	 * Looks up one domain by any of its name, DNS name or flat name and returns {DOMAIN_ID: set of
	 * those three names}. Only the first matching row is read, so the map holds at most one entry.
	 */
	public static Map<Long,Set<String>> getAllDomainNamesWithDomainId(String domainName) {
		Map<Long,Set<String>> domainIdVsDomainNames= new HashMap<>();
		Set<String> domainList = new HashSet<>();
		try {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
		criteria = (criteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), domainName, QueryConstants.EQUAL, false)));
		criteria = (criteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false)));
        selectQuery.setCriteria(criteria);
        Connection connection = null;
        DataSet dataset = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            if (dataset != null && dataset.next()) {
                // The set drops repeated forms, so a domain whose DNS name equals its name yields
                // two entries, not three.
                domainList.add(dataset.getAsString("DOMAIN_NAME"));
                domainList.add(dataset.getAsString("DOMAIN_DNS_NAME"));
                domainList.add(dataset.getAsString("DOMAIN_FLAT_NAME"));
                domainIdVsDomainNames.put(dataset.getAsLong("DOMAIN_ID"), domainList);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
		}catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return domainIdVsDomainNames;
	}

	/**
	 * Builds a query for member ENTITY_IDs of the given groups, keeping only groups whose
	 * IS_DELETED is 0 through the join to UEBADomainGroupDetails. A user in two groups appears
	 * twice.
	 */
	public static SelectQuery adGroupsEntitiesQuery(List<Long> groupIds) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBADomainGroupMemberDetails"));
		query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "ENTITY_ID"));
		Criteria criteria=new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_ID"),groupIds.toArray(),QueryConstants.IN);
		criteria=criteria.and(new Criteria(Column.getColumn("UEBADomainGroupDetails", "IS_DELETED"),0,QueryConstants.EQUAL));
		query.setCriteria(criteria);
		query.addJoin(new Join("UEBADomainGroupMemberDetails","UEBADomainGroupDetails", new String[] {"GROUP_ID"},new String[] {"GROUP_ID"}, 2));
		return query;
	}

	/**
	 * Runs adGroupsEntitiesQuery and keeps each ENTITY_ID once, in first-seen order, so a user
	 * belonging to several listed groups is returned a single time; on error the ids read so far
	 * are returned.
	 */
	public static List<Long> getGroupEntityIds(List<Long> groupIds) {
		List<Long> groupEntityIds = new ArrayList<>();
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(adGroupsEntitiesQuery(groupIds), connection);
			while (dataset.next()) {
				if (!groupEntityIds.contains(dataset.getAsLong("ENTITY_ID"))) {
					groupEntityIds.add(dataset.getAsLong("ENTITY_ID"));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return groupEntityIds;
}

}
