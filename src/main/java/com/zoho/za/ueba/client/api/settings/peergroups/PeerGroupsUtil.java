/*
 * Builds the JSON that peer-group settings and report screens render: configured domains, static
 * group-by attributes with their groups and members, popups, dynamic and static cluster tables,
 * and the peer-behavior view of an anomaly. Most table methods read sort, search and paging keys
 * that EmberTableConfig.buildTableBasicInputData places into their two JSON arguments. They then
 * build a query, often over per-domain tables named with the domain id appended, turn each row
 * into a map, write totalcount into the navigation object and pass the list to getEmberTableData.
 * Popup methods wrap PopupConfig headers and footers around one of these tables, and the remaining
 * methods edit or delete attributes, where deletion removes clusters from static model files
 * before deleting database rows. Most methods log exceptions and return an empty or partly filled
 * object instead of throwing.
 */
package com.zoho.za.ueba.client.api.settings.peergroups;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zlabs.ml.clustering.constream.Constream;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.analytics.MLUtil;
import com.zoho.za.ueba.server.analytics.ml.ClusterModelObject;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so calls share no in-memory state; all state lives in
 * the database tables, Elasticsearch indices and model files the methods read or change.
 */
public class PeerGroupsUtil
{
  /**
   * Returns DOMAIN_LIST, one JSON object per configured domain in UNIQUE_ID order, and DOMAIN_IDS
   * holding the same ids in the same order. Each object holds the four selected columns plus
   * TOTAL_USERS, SELECTED_ATTRIBUTES_COUNT and IS_DOMAIN_SYNC_IN_PROGRESS. Both keys are put only
   * after the loop finishes, so a failure on any row leaves the returned object empty. The data
   * set and connection are closed in finally on both paths.
   */
  public static JSONObject getConfiguredDomains(Locale locale)
  {
    JSONObject configuredDomains = new JSONObject();
    DataSet dataSet = null;
    Connection connection = null;
    try
    {
      SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAConfiguredDomains"));
      query.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"));
      query.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_NAME"));
      query.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "LAST_SYNC_TIME"));
      query.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "LAST_SYNC_STATUS"));
      query.addSortColumn(new SortColumn("UEBAConfiguredDomains", "UNIQUE_ID", true));
      connection = RelationalAPI.getInstance().getConnection();
      dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
      // Column names from the data set become the JSON keys, so renaming or aliasing a selected
      // column changes the keys the UI reads.
      int columnCount = dataSet.getColumnCount();
      JSONArray domainList = new JSONArray();
      JSONArray domainIds = new JSONArray();
      while ((dataSet != null) && (dataSet.next())) {
        JSONObject domainDetails = new JSONObject();
        for (int i = 1; i <= columnCount; i++) {
          // Only the sync time is converted, into a locale-formatted string; every other column is
          // copied as the data set returns it.
          if (dataSet.getColumnName(i).equals("LAST_SYNC_TIME")) {
            domainDetails.put(dataSet.getColumnName(i), DateTimeUtil.formatDate((Timestamp)dataSet.getValue(i), locale));
          } else {
            domainDetails.put(dataSet.getColumnName(i), dataSet.getValue(i));
          }
        }
        // DOMAIN_ID is read back from the object just built, so it must stay among the selected
        // columns.
        Long domainId = Long.valueOf(domainDetails.getLong("DOMAIN_ID"));
        // DomainHandler returns the count as a string; a non-numeric value throws here and aborts
        // the whole domain list.
        domainDetails.put("TOTAL_USERS", Long.parseLong(DomainHandler.getTotalUsersCount(domainId)));
        domainDetails.put("SELECTED_ATTRIBUTES_COUNT", getSelectedAttributesCount(domainId));
        // A sync counts as in progress when the status text contains the lowercase substring
        // started; the check is case-sensitive, so Sync started gives true and STARTED gives
        // false.
        domainDetails.put("IS_DOMAIN_SYNC_IN_PROGRESS", domainDetails.getString("LAST_SYNC_STATUS").contains("started"));
        domainList.put(domainDetails);
        domainIds.put(domainId);
      }
      configuredDomains.put("DOMAIN_LIST", domainList);
      configuredDomains.put("DOMAIN_IDS", domainIds);
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    } finally {
      DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
    return configuredDomains;
  }

  /**
   * Counts the enabled group-by attribute rows of one domain. Any failure is logged and reported
   * as 0, the same result as a domain with no enabled attributes.
   */
  public static int getSelectedAttributesCount(Long domainId)
  {
    int selectedAttributesCount = 0;
    try {
      SelectQuery selectQuery = new SelectQueryImpl(
        Table.getTable("UEBAStaticGroupByAttributes"));
      selectQuery.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"));

      Criteria criteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "IS_ENABLED"), Boolean.valueOf(true), 0);
      criteria = criteria.and(new Criteria(
        Column.getColumn("UEBAStaticGroupByAttributes", "DOMAIN_ID"), domainId, 0));
      selectQuery.setCriteria(criteria);
      DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
      selectedAttributesCount = dataObject
        .size("UEBAStaticGroupByAttributes");
      // A size of -1 is treated as no rows, so callers always get a count of 0 or more.
      selectedAttributesCount = selectedAttributesCount == -1 ? 0 : selectedAttributesCount;
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return selectedAttributesCount;
  }

  /**
   * Switches the IS_STATIC_PG_ENABLED system parameter off once no enabled attribute remains in
   * any domain; it never switches it on. Because a failed query leaves the count at 0, an error in
   * the lookup also switches the flag off.
   */
  public static void handleStaticPGAttributesRemoval()
  {
    int totalAttributeCount = 0;
    try {
      SelectQuery selectQuery = new SelectQueryImpl(
        Table.getTable("UEBAStaticGroupByAttributes"));
      selectQuery.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"));
      Criteria criteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "IS_ENABLED"), Boolean.valueOf(true), 0);
      selectQuery.setCriteria(criteria);
      DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
      totalAttributeCount = dataObject.size("UEBAStaticGroupByAttributes");
      totalAttributeCount = totalAttributeCount == -1 ? 0 : totalAttributeCount;
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    if (totalAttributeCount == 0)
      GeneralUtil.updateSystemParams("IS_STATIC_PG_ENABLED", "false");
  }

  /**
   * Builds one page of the StaticPeerGroupsAttributesTable for a domain. buildTableBasicInputData
   * must run first, because it fills the sortColumn, sortOrder, searchData, start and rangevalue
   * keys read right after it. Rows come from getGroupByAttributesQuery through the
   * TableViewManager bean, and each row map stores JSONObject.NULL in place of null so the equals
   * checks below work. Any exception leaves the returned object empty.
   */
  public static JSONObject getAttributesTableData(Long domainId, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
    JSONObject tableData = new JSONObject();
    try {
      String tableViewId = "StaticPeerGroupsAttributesTable";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
      String searchColumn = null;
      Object searchValue = null;
      String sortColumn = tableInputParams.get("sortColumn").toString();
      String sortOrder = tableInputParams.get("sortOrder").toString();
      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
      JSONArray searchData = tableInputParams.getJSONArray("searchData");
      // Only the first search entry is used; any further entries in searchData are ignored.
      if (!searchData.isEmpty()) {
        searchColumn = searchData.getJSONObject(0).getString("searchColumn");
        searchValue = searchData.getJSONObject(0).getString("searchValue");
      }
      SelectQuery query = getGroupByAttributesQuery(domainId, searchColumn, searchValue, sortColumn, sortOrder, start, range);
      List<Map<String, Object>> attributeList = new ArrayList();
      JSONArray selectedAttributes = new JSONArray();
      // The query is null when the domain has no static groups table yet; the table then shows no
      // rows and a total of 0.
      if (query != null) {
        CustomViewRequest cvRequest = new CustomViewRequest(query);
        CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
        ViewData viewData = cvManager.getData(cvRequest);
        CVTableModel model = (CVTableModel)viewData.getModel();
        int rowcount = model.getRowCount();
        Column[] columns = model.getColumns();
        // Total domain users is fetched once per page and is the denominator of every row's
        // percentage.
        Long totalUsers = Long.valueOf(Long.parseLong(DomainHandler.getTotalUsersCount(domainId)));
        for (int i = 0; i < rowcount; i++) {
          HashMap row = (HashMap)model.getRow(i);
          HashMap<String, Object> obj = new HashMap();
          for (Column column : columns) {
            // Aliased columns such as GROUPS_COUNT and USERS_COUNT are keyed by their own alias;
            // plain columns fall back to the alias of the underlying column.
            String colName = column.getColumnAlias() != null ? column.getColumnAlias() : 
              column.getColumn().getColumnAlias();
            obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
          }
          // Enabled attributes on this page become the table's preselected rows; IS_ENABLED must
          // be a Boolean here, since a JSONObject.NULL value fails the cast and the catch returns
          // an empty table.
          if (((Boolean)obj.get("IS_ENABLED")).booleanValue())
            selectedAttributes.put(obj.get("ATTRIBUTE_ID"));
          // A null count is shown as 0, so the percentage step below always has a number to parse.
          if (obj.get("GROUPS_COUNT").equals(JSONObject.NULL)) {
            obj.put("GROUPS_COUNT", Integer.valueOf(0));
          }
          if (obj.get("USERS_COUNT").equals(JSONObject.NULL)) {
            obj.put("USERS_COUNT", Integer.valueOf(0));
          }
          Long userCount = new Long(obj.get("USERS_COUNT").toString());
          Double percentage = Double.valueOf(0.0D);
          // The product is widened to double before dividing, so the share keeps its fraction: 25
          // users out of 200 gives 2500.0 / 200 = 12.5, shown as 12.50%. A zero user count skips
          // the division and shows 0.00%.
          try {
            if (userCount.longValue() != 0L)
              percentage = Double.valueOf((double)(userCount.longValue() * 100L) / totalUsers.longValue());
          }
          catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            percentage = Double.valueOf(0.0D);
          }
          obj.put("CAPTURED_PERCENTAGE", String.format("%.2f", new Object[] { percentage }) + "%");
          attributeList.add(obj);
        }
        // The total comes from countofQuery on the same query object, whose criteria include the
        // domain and any search term.
        tableNavigate.put("totalcount", DBUtil.countofQuery(query));
      } else {
        tableNavigate.put("totalcount", Integer.valueOf(0));
      }
      // selectedList must be in place before getEmberTableData runs, because that call receives
      // tableInputParams.
      tableInputParams.put("selectedList", selectedAttributes);
      tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, attributeList, tableInputParams, tableNavigate, "ATTRIBUTE_ID", null, cReq, "", "");

      // Runs only after the table JSON exists, because it edits the generated action entries in
      // place.
      disableDefaultAttributeActions(tableData, cReq); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Walks every generated row and sets tooltips on the first two entries of the actionsArray found
   * in rowvalues entry 0: entry 0 gets the edit tooltip and entry 1 the delete tooltip. When
   * rowvalues entry 6 holds the LDAP name of a StaticGroupAttributes constant, entry 1 is also
   * restyled as disabled and given the default-attribute tooltip. These positions follow the
   * StaticPeerGroupsAttributesTable layout, so reordering its columns or actions changes which
   * cell is read and which action is changed.
   */
  private static void disableDefaultAttributeActions(JSONObject tableData, ClientRequest clientRequest) {
    ADSResourceBundle rb = clientRequest.getRb();
    Set<String> defaultAttribtues = new HashSet<>();
 
    // The set of default LDAP names is rebuilt from the enum on every call.
    EnumSet<StaticGroupAttributes> attributes = EnumSet.allOf(StaticGroupAttributes.class);
    attributes.forEach(attribute -> defaultAttribtues.add(attribute.getLdapName()));

    JSONArray rowList = tableData.getJSONObject("rowdetails").getJSONArray("rowlist");
    for (int i = 0; i < rowList.length(); i++) {
      JSONObject currentRow = rowList.getJSONObject(i);
      JSONArray currentRowValues = currentRow.getJSONArray("rowvalues");
      String attribute = currentRowValues.getJSONObject(6).get("columnValue").toString();

      tableData.getJSONObject("rowdetails").getJSONArray("rowlist")
        .getJSONObject(i).getJSONArray("rowvalues")
        .getJSONObject(0).getJSONArray("actionsArray")
        .getJSONObject(0).put("tooltip", rb.getString("ueba.peer_groups.editAttribute_tooltip"));

      tableData.getJSONObject("rowdetails").getJSONArray("rowlist")
        .getJSONObject(i).getJSONArray("rowvalues")
        .getJSONObject(0).getJSONArray("actionsArray")
        .getJSONObject(1).put("tooltip", rb.getString("ueba.peer_groups.deleteAttribute_tooltip"));

      // The default-attribute tooltip overwrites the generic delete tooltip set just above, so
      // this block has to stay after it.
      if (defaultAttribtues.contains(attribute)) {
        tableData.getJSONObject("rowdetails").getJSONArray("rowlist")
          .getJSONObject(i).getJSONArray("rowvalues")
          .getJSONObject(0).getJSONArray("actionsArray")
          .getJSONObject(1).put("iconClass", "disabled ueba-icon icn-delete opacity-6");

        tableData.getJSONObject("rowdetails").getJSONArray("rowlist")
          .getJSONObject(i).getJSONArray("rowvalues")
          .getJSONObject(0).getJSONArray("actionsArray")
          .getJSONObject(1).put("tooltip", rb.getString("ueba.peer_groups.deleteDefaultAttribute_tooltip"));
      }
    }
  }

  /**
   * Builds, without running it, a paged query that lists one domain's group-by attributes with two
   * counts each: GROUPS_COUNT, the distinct groups of the attribute that join to member rows, and
   * USERS_COUNT, the distinct member entities across those groups. Each count is grouped by
   * ATTRIBUTE_ID in its own derived table and joined back to UEBAStaticGroupByAttributes on
   * ATTRIBUTE_ID. Returns null when the domain's static groups table does not exist.
   */
  private static SelectQuery getGroupByAttributesQuery(Long domainId, String searchColumn, Object searchValue, String sortColumn, String sortOrder, int start, int range)
  {
    // Group and member tables are per domain, named by appending the id; domain 5 uses
    // UEBAStaticGroups_5 and UEBAStaticGroupMemberDetails_5.
    String STATIC_GROUPS_TABLE = "UEBAStaticGroups_" + domainId;
    String MEMBERS_TABLE = "UEBAStaticGroupMemberDetails_" + domainId;

    // Only the groups table's existence is checked before both per-domain tables are referenced.
    if (!DBUtil.isTableExists(STATIC_GROUPS_TABLE)) {
      return null;
    }
    SelectQuery mainQuery = new SelectQueryImpl(Table.getTable("UEBAStaticGroupByAttributes"));
    mainQuery.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"));
    mainQuery.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_NAME"));
    mainQuery.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "DISPLAY_NAME"));
    mainQuery.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "IS_ENABLED"));

    SelectQuery groupCountQuery = new SelectQueryImpl(
      Table.getTable(STATIC_GROUPS_TABLE));
    Criteria joinCrit = new Criteria(
      Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), 
      Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), 0);

    groupCountQuery.addJoin(new Join(Table.getTable(STATIC_GROUPS_TABLE), 
      Table.getTable(MEMBERS_TABLE), 
      joinCrit, 2));
    groupCountQuery.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"));
    // Counting distinct GROUP_ID after the join counts each group once however many member rows it
    // has; a group with 40 members still adds 1.
    Column groupCountColumn = Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID").distinct().count();
    groupCountColumn.setColumnAlias("GROUPS_COUNT");

    groupCountQuery.addSelectColumn(groupCountColumn);

    List<Column> groupList = new ArrayList();
    groupList.add(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"));
    groupCountQuery.setGroupByClause(new GroupByClause(groupList));
    DerivedTable groupsCountTable = new DerivedTable("groupsCountTable", groupCountQuery);

    SelectQuery userCountQuery = new SelectQueryImpl(
      Table.getTable(STATIC_GROUPS_TABLE));
    joinCrit = new Criteria(
      Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), 
      Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), 0);

    userCountQuery.addJoin(new Join(Table.getTable(STATIC_GROUPS_TABLE), 
      Table.getTable(MEMBERS_TABLE), 
      joinCrit, 2));
    userCountQuery.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"));
    // Distinct ENTITY_ID keeps a user who is in several groups of the same attribute from being
    // counted more than once: a user in groups A and B adds 1, not 2.
    Column userCountColumn = Column.getColumn(MEMBERS_TABLE, "ENTITY_ID").distinct().count();
    userCountColumn.setColumnAlias("USERS_COUNT");

    userCountQuery.addSelectColumn(userCountColumn);

    groupList = new ArrayList();
    groupList.add(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"));
    userCountQuery.setGroupByClause(new GroupByClause(groupList));
    DerivedTable usersCountTable = new DerivedTable("usersCountTable", userCountQuery);

    joinCrit = new Criteria(
      Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), 
      Column.getColumn(groupsCountTable.getTableAlias(), "ATTRIBUTE_ID"), 0);

    mainQuery.addJoin(new Join(Table.getTable("UEBAStaticGroupByAttributes"), 
      groupsCountTable, joinCrit, 1));
    joinCrit = new Criteria(
      Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), 
      Column.getColumn(usersCountTable.getTableAlias(), "ATTRIBUTE_ID"), 0);

    mainQuery.addJoin(new Join(Table.getTable("UEBAStaticGroupByAttributes"), 
      usersCountTable, joinCrit, 1));
    Criteria criteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "DOMAIN_ID"), domainId, 0);
    // The search filter applies to a column of UEBAStaticGroupByAttributes named by the request,
    // ANDed with the domain filter.
    if ((searchColumn != null) && (searchValue != null)) {
      criteria = criteria.and(Column.getColumn("UEBAStaticGroupByAttributes", searchColumn), searchValue, 12, false);
    }
    mainQuery.setCriteria(criteria);
    mainQuery.addSelectColumn(Column.getColumn(
      groupsCountTable.getTableAlias(), "GROUPS_COUNT"));
    mainQuery.addSelectColumn(Column.getColumn(
      usersCountTable.getTableAlias(), "USERS_COUNT"));
    // Sorting on USERS_COUNT must name the derived table alias, since that column exists only
    // there; every other sort column is looked up on UEBAStaticGroupByAttributes.
    String sortTable = sortColumn.equalsIgnoreCase("USERS_COUNT") ? 
      usersCountTable.getTableAlias() : "UEBAStaticGroupByAttributes";
    mainQuery.addSortColumn(new SortColumn(
      Column.getColumn(sortTable, sortColumn), 
      sortOrder.equalsIgnoreCase("ASC")));
    // start and range are taken as given from the table navigation object.
    mainQuery.setRange(new Range(start, range));
    return mainQuery;
  }

  /**
   * Wraps the first page of an attribute's groups in the STATIC_GROUPS_POPUP layout, under the
   * display name stored for the attribute. Fresh empty JSON objects are passed as the table
   * parameters, so the table starts from whatever buildTableBasicInputData places in them.
   */
  public static JSONObject staticGroupsPopup(Long domainId, Long attributeId, String attributeName, ClientRequest cReq) {
    JSONObject popupData = new JSONObject();
    try {
      JSONObject popupDetails = PopupConfig.getInstance().popupViewData("STATIC_GROUPS_POPUP", cReq.getRb());
      popupData = popupDetails.getJSONObject("popup_data");
      JSONObject modalContent = new JSONObject();
      modalContent.put("modal_header", popupDetails
        .getJSONObject("modal_header"));
      modalContent.put("modal_footer", popupDetails
        .getJSONObject("modal_footer"));
      JSONObject bodyData = new JSONObject();

      bodyData.put("ATTRIBUTE_NAME", getAttributeName(attributeId.longValue()));
      bodyData.put("TABLE_DATA", 
        getStaticGroupsTableData(domainId, attributeId, new JSONObject(), new JSONObject(), cReq));
      modalContent.put("modal_body", bodyData);
      popupData.put("modal_content", modalContent); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return popupData;
  }

  /**
   * Reads DISPLAY_NAME of the attribute row with this id and expects that row to exist; any
   * failure reaches the calling popup method, whose catch then returns the popup without a body.
   */
  public static String getAttributeName(long attributeId) throws DataAccessException {
    String attributeName = "";
    Criteria criteria = new Criteria(
      Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), 
      Long.valueOf(attributeId), 0);

    DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("UEBAStaticGroupByAttributes", 
      criteria);
    Row row = dObj.getFirstRow("UEBAStaticGroupByAttributes");
    attributeName = row.get("DISPLAY_NAME").toString();
    return attributeName;
  }

  /**
   * Lists the groups of one attribute in a domain, each with TOTAL_MEMBERS, the distinct member
   * entities per group, computed in a derived table grouped by GROUP_ID and joined on GROUP_ID.
   * Paging, sorting and the optional search all act on columns of the per-domain groups table.
   */
  public static JSONObject getStaticGroupsTableData(Long domainId, Long attributeId, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
    JSONObject tableData = new JSONObject();
    try {
      cReq.getRb();
      String tableviewid = "StaticGroupsTable";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
      String searchColumn = null;
      String searchValue = null;
      String sortColumn = tableInputParams.get("sortColumn").toString();
      String sortOrder = tableInputParams.get("sortOrder").toString();
      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
      JSONArray searchData = tableInputParams.getJSONArray("searchData");
      if (!searchData.isEmpty()) {
        searchColumn = searchData.getJSONObject(0).getString("searchColumn");
        searchValue = searchData.getJSONObject(0).getString("searchValue");
      }

      String STATIC_GROUPS_TABLE = "UEBAStaticGroups_" + domainId;
      String MEMBERS_TABLE = "UEBAStaticGroupMemberDetails_" + domainId;
      SelectQuery query = new SelectQueryImpl(Table.getTable(STATIC_GROUPS_TABLE));
      query.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"));
      query.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_NAME"));
      Criteria criteria = new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attributeId, 0);

      SelectQuery groupMemberCountQuery = new SelectQueryImpl(
        Table.getTable(MEMBERS_TABLE));
      groupMemberCountQuery.addSelectColumn(Column.getColumn(MEMBERS_TABLE, "GROUP_ID"));
      Column userCountColumn = Column.getColumn(MEMBERS_TABLE, "ENTITY_ID").distinct().count();
      userCountColumn.setColumnAlias("TOTAL_MEMBERS");
      groupMemberCountQuery.addSelectColumn(userCountColumn);
      List<Column> memberList = new ArrayList();
      memberList.add(Column.getColumn(MEMBERS_TABLE, "GROUP_ID"));
      groupMemberCountQuery.setGroupByClause(new GroupByClause(memberList));
      DerivedTable groupMemberCountTable = new DerivedTable("groupCountTable", groupMemberCountQuery);
      Criteria joinCrit = new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), 
        Column.getColumn(groupMemberCountTable.getTableAlias(), "GROUP_ID"), 0);
      query.addJoin(new Join(Table.getTable(STATIC_GROUPS_TABLE), groupMemberCountTable, joinCrit, 2));
      query.addSelectColumn(Column.getColumn(groupMemberCountTable.getTableAlias(), "TOTAL_MEMBERS"));
      if ((searchColumn != null) && (searchValue != null)) {
        criteria = criteria.and(Column.getColumn(STATIC_GROUPS_TABLE, searchColumn), searchValue, 12, false);
      }
      query.setCriteria(criteria);
      query.addSortColumn(new SortColumn(Column.getColumn(STATIC_GROUPS_TABLE, sortColumn), sortOrder.equalsIgnoreCase("ASC")));
      query.setRange(new Range(start, range));

      List<Map<String, Object>> groupsList = new ArrayList();
      DBRetriever.executeQueryCV(query, groupsList);
      // Stored group names are distinguished names; only the displayed value is cut to its first
      // relative name, after the query ran, so sorting and search still act on the full stored DN.
      groupsList.forEach(group -> group.computeIfPresent("GROUP_NAME", (key, value) -> PeerGroupsUtil.getCommonNameFromDN(value.toString())));

      // The total is counted from the same query, so it follows the attribute filter and any
      // search term.
      tableNavigate.put("totalcount", DBUtil.countofQuery(query));
      tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, groupsList, tableInputParams, tableNavigate, "GROUP_ID", null, cReq, "", ""); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Wraps the member table in the STATIC_GROUP_MEMBERS_POPUP layout; its first argument is
   * forwarded as the first parameter of getStaticMemberGroupsTableData, which filters member rows
   * by GROUP_ID.
   */
  public static JSONObject staticMemberGroupsPopup(Long entityId, Long domainId, Long attributeId, ClientRequest cReq) {
    JSONObject popupData = new JSONObject();
    try {
      JSONObject popupDetails = PopupConfig.getInstance().popupViewData("STATIC_GROUP_MEMBERS_POPUP", cReq.getRb());
      popupData = popupDetails.getJSONObject("popup_data");
      JSONObject modalContent = new JSONObject();
      modalContent.put("modal_header", popupDetails
        .getJSONObject("modal_header"));
      modalContent.put("modal_footer", popupDetails
        .getJSONObject("modal_footer"));
      JSONObject bodyData = new JSONObject();

      bodyData.put("TABLE_DATA", 
        getStaticMemberGroupsTableData(entityId, domainId, attributeId, 
        new JSONObject(), new JSONObject(), cReq));
      modalContent.put("modal_body", bodyData);
      popupData.put("modal_content", modalContent); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return popupData;
  }

  /**
   * Lists the distinct entities of one group, limited to groups of the given attribute, by joining
   * the per-domain members and groups tables with UEBAUniqueEntitiesTable. Searching and sorting
   * act on UEBAUniqueEntitiesTable columns named by the request.
   */
  public static JSONObject getStaticMemberGroupsTableData(Long groupId, Long domainId, Long attributeId, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
    JSONObject tableData = new JSONObject();
    try {
      cReq.getRb();
      String tableviewid = "StaticGroupMembersTable";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
      String searchColumn = null;
      String searchValue = null;
      String sortColumn = tableInputParams.get("sortColumn").toString();
      String sortOrder = tableInputParams.get("sortOrder").toString();
      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
      JSONArray searchData = tableInputParams.getJSONArray("searchData");
      if (!searchData.isEmpty()) {
        searchColumn = searchData.getJSONObject(0).getString("searchColumn");
        searchValue = searchData.getJSONObject(0).getString("searchValue");
      }
      String MEMBERS_TABLE = "UEBAStaticGroupMemberDetails_" + domainId;
      String STATIC_GROUPS = "UEBAStaticGroups_" + domainId;
      SelectQuery mainQuery = new SelectQueryImpl(
        Table.getTable(MEMBERS_TABLE));
      Criteria joinCrit = new Criteria(
        Column.getColumn(STATIC_GROUPS, "GROUP_ID"), 
        Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), 0);

      mainQuery.addJoin(new Join(Table.getTable(MEMBERS_TABLE), Table.getTable(STATIC_GROUPS), joinCrit, 2));

      joinCrit = new Criteria(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), 0);
      mainQuery.addJoin(new Join(Table.getTable(MEMBERS_TABLE), Table.getTable("UEBAUniqueEntitiesTable"), joinCrit, 2));
      Criteria crit = new Criteria(Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), groupId, 0);
      crit = crit.and(new Criteria(Column.getColumn(STATIC_GROUPS, "ATTRIBUTE_ID"), attributeId, 0));
      mainQuery.setCriteria(crit);
      // DISTINCT on ENTITY_ID collapses repeated membership rows of the same entity into one table
      // row.
      mainQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID").distinct());
      mainQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
      if ((searchColumn != null) && (searchValue != null)) {
        crit = crit.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", searchColumn), 
          searchValue, 12, false));
        // The combined criteria is set again, so the query uses the version that includes the
        // search term and not the earlier group-and-attribute filter alone.
        mainQuery.setCriteria(crit);
      }

      mainQuery.addSortColumn(new SortColumn(Column.getColumn("UEBAUniqueEntitiesTable", sortColumn), 
        sortOrder.equalsIgnoreCase("ASC")));
      mainQuery.setRange(new Range(start, range));
      List<Map<String, Object>> usersList = new ArrayList();
      CustomViewRequest cvRequest = new CustomViewRequest(mainQuery);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowcount = model.getRowCount();
      Column[] columns = model.getColumns();
      for (int i = 0; i < rowcount; i++) {
        HashMap row = (HashMap)model.getRow(i);
        HashMap<String, Object> obj = new HashMap();
        for (Column column : columns) {
          String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column
            .getColumn().getColumnAlias();
          obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
        }
        usersList.add(obj);
      }

      tableNavigate.put("totalcount", DBUtil.countofQuery(mainQuery));
      tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, usersList, tableInputParams, tableNavigate, "ENTITY_ID", null, cReq, "", ""); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Wraps getStaticMemberTableData, the groups one entity belongs to, in the
   * STATIC_MEMBER_GROUPS_POPUP layout.
   */
  public static JSONObject staticUsersMemberGroupPopup(Long entityId, Long domainId, Long attributeId, ClientRequest cReq) {
    JSONObject popupData = new JSONObject();
    try {
      JSONObject popupDetails = PopupConfig.getInstance().popupViewData("STATIC_MEMBER_GROUPS_POPUP", cReq.getRb());
      popupData = popupDetails.getJSONObject("popup_data");
      JSONObject modalContent = new JSONObject();
      modalContent.put("modal_header", popupDetails
        .getJSONObject("modal_header"));
      modalContent.put("modal_footer", popupDetails
        .getJSONObject("modal_footer"));
      JSONObject bodyData = new JSONObject();

      bodyData.put("TABLE_DATA", getStaticMemberTableData(entityId, domainId, attributeId, 
        new JSONObject(), new JSONObject(), cReq));
      modalContent.put("modal_body", bodyData);
      popupData.put("modal_content", modalContent); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return popupData;
  }

  /**
   * Lists the distinct groups of the given attribute that contain the entity, reading GROUP_ID and
   * GROUP_NAME from the per-domain groups table. Unlike the other group tables here, the names are
   * shown as stored and are not reduced to a common name.
   */
  public static JSONObject getStaticMemberTableData(Long entityId, Long domainId, Long attributeId, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
    JSONObject tableData = new JSONObject();
    try {
      cReq.getRb();
      String tableviewid = "StaticMemberGroupsTable";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
      String searchColumn = null;
      String searchValue = null;
      String sortColumn = tableInputParams.get("sortColumn").toString();
      String sortOrder = tableInputParams.get("sortOrder").toString();
      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
      JSONArray searchData = tableInputParams.getJSONArray("searchData");
      if (!searchData.isEmpty()) {
        searchColumn = searchData.getJSONObject(0).getString("searchColumn");
        searchValue = searchData.getJSONObject(0).getString("searchValue");
      }

      String MEMBERS_TABLE = "UEBAStaticGroupMemberDetails_" + domainId;
      String STATIC_GROUPS_TABLE = "UEBAStaticGroups_" + domainId;

      SelectQuery mainQuery = new SelectQueryImpl(
        Table.getTable(MEMBERS_TABLE));
      Criteria joinCrit = new Criteria(
        Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), 
        Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), 0);

      mainQuery.addJoin(new Join(Table.getTable(MEMBERS_TABLE), 
        Table.getTable(STATIC_GROUPS_TABLE), joinCrit, 2));
      Criteria crit = new Criteria(
        Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), entityId, 0);

      crit = crit.and(new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attributeId, 0));
      mainQuery.setCriteria(crit);
      ArrayList<Column> colList = new ArrayList<>();
      colList.add(Column.getColumn("UEBAStaticGroups_" + domainId, "GROUP_ID").distinct());
      colList.add(Column.getColumn("UEBAStaticGroups_" + domainId, "GROUP_NAME"));
      mainQuery.addSelectColumns(colList);
      if ((searchColumn != null) && (searchValue != null)) {
        crit = crit.and(new Criteria(Column.getColumn("UEBAStaticGroups_" + domainId, searchColumn), searchValue, 12, false));
        mainQuery.setCriteria(crit);
      }
      mainQuery.addSortColumn(new SortColumn(Column.getColumn("UEBAStaticGroups_" + domainId, sortColumn), sortOrder.equalsIgnoreCase("ASC")));
      mainQuery.setRange(new Range(start, range));
      List<Map<String, Object>> usersList = new ArrayList();
      CustomViewRequest cvRequest = new CustomViewRequest(mainQuery);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowcount = model.getRowCount();
      Column[] columns = model.getColumns();
      for (int i = 0; i < rowcount; i++) {
        HashMap row = (HashMap)model.getRow(i);
        HashMap<String, Object> obj = new HashMap();
        for (Column column : columns) {
          String colName = column.getColumnAlias() != null ? column.getColumnAlias() : 
            column.getColumn().getColumnAlias();
          obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
        }
        usersList.add(obj);
      }

      // The total uses the countofQuery overload that also receives the members table, GROUP_ID
      // and true, unlike the single-argument form used by the other tables.
      tableNavigate.put("totalcount", 
        DBUtil.countofQuery(mainQuery, MEMBERS_TABLE, "GROUP_ID", true));
      tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, usersList, tableInputParams, tableNavigate, "ENTITY_ID", null, cReq, "", ""); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Chooses between two user tables under the STATIC_GROUPS_POPUP layout: a linked attribute gets
   * one row per user with a count of groups, any other attribute one row per user and group pair.
   */
  public static JSONObject staticUsersPopup(Boolean isLinkedAttribute, Long domainId, Long attributeId, String attributeName, ClientRequest cReq) {
    JSONObject popupData = new JSONObject();
    try {
      JSONObject popupDetails = PopupConfig.getInstance().popupViewData("STATIC_GROUPS_POPUP", cReq.getRb());
      popupData = popupDetails.getJSONObject("popup_data");
      JSONObject modalContent = new JSONObject();
      modalContent.put("modal_header", popupDetails
        .getJSONObject("modal_header"));
      modalContent.put("modal_footer", popupDetails
        .getJSONObject("modal_footer"));
      JSONObject bodyData = new JSONObject();

      bodyData.put("ATTRIBUTE_NAME", getAttributeName(attributeId.longValue()));

      if (isLinkedAttribute.booleanValue())
        bodyData.put("TABLE_DATA", 
          getStaticUsersTableData(domainId, attributeId, new JSONObject(), new JSONObject(), cReq));
      else
        bodyData.put("TABLE_DATA", 
          getDirectStaticUsersTableData(domainId, attributeId, new JSONObject(), new JSONObject(), cReq));
      modalContent.put("modal_body", bodyData);
      popupData.put("modal_content", modalContent); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return popupData;
  }

  /**
   * Lists every member and group pair for an attribute, so a user in two groups of the attribute
   * appears twice, once with each group name. Search and sort act on UEBAUniqueEntitiesTable
   * columns, and the criteria is set again after the search term is added so the query uses the
   * combined filter.
   */
  public static JSONObject getDirectStaticUsersTableData(Long domainId, Long attributeId, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
    JSONObject tableData = new JSONObject();
    try {
      cReq.getRb();
      String tableviewid = "DirectUsersTable";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
      String searchColumn = null;
      String searchValue = null;
      String sortColumn = tableInputParams.get("sortColumn").toString();
      String sortOrder = tableInputParams.get("sortOrder").toString();
      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
      JSONArray searchData = tableInputParams.getJSONArray("searchData");

      if (!searchData.isEmpty()) {
        searchColumn = searchData.getJSONObject(0).getString("searchColumn");
        searchValue = searchData.getJSONObject(0).getString("searchValue");
      }

      String MEMBERS_TABLE = "UEBAStaticGroupMemberDetails_" + domainId;
      String STATIC_GROUPS_TABLE = "UEBAStaticGroups_" + domainId;

      SelectQuery subQuery = new SelectQueryImpl(
        Table.getTable(MEMBERS_TABLE));
      Criteria joinCrit = new Criteria(
        Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), 
        Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), 0);
      subQuery.addJoin(new Join(Table.getTable(MEMBERS_TABLE), 
        Table.getTable(STATIC_GROUPS_TABLE), joinCrit, 2));

      joinCrit = new Criteria(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), 0);

      subQuery.addJoin(new Join(Table.getTable(MEMBERS_TABLE), Table.getTable("UEBAUniqueEntitiesTable"), joinCrit, 2));
      Criteria criteria = new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attributeId, 0);
      subQuery.setCriteria(criteria);
      if ((searchColumn != null) && (searchValue != null)) {
        criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", searchColumn), searchValue, 12, false));
        subQuery.setCriteria(criteria);
      }
      subQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
      subQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
      subQuery.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_NAME"));
      subQuery.addSortColumn(new SortColumn(Column.getColumn("UEBAUniqueEntitiesTable", sortColumn), 
        sortOrder.equalsIgnoreCase("ASC")));
      subQuery.setRange(new Range(start, range));
      List<Map<String, Object>> usersList = new ArrayList();
      CustomViewRequest cvRequest = new CustomViewRequest(subQuery);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowcount = model.getRowCount();
      Column[] columns = model.getColumns();
      for (int i = 0; i < rowcount; i++) {
        HashMap row = (HashMap)model.getRow(i);
        HashMap<String, Object> obj = new HashMap();
        for (Column column : columns) {
          String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
          obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
        }
        usersList.add(obj);
      }
      // Group DNs are reduced to their first relative name after paging, as in the groups table.
      usersList.forEach(group -> group.computeIfPresent("GROUP_NAME", (key, value) -> PeerGroupsUtil.getCommonNameFromDN(value.toString())));

      tableNavigate.put("totalcount", DBUtil.countofQuery(subQuery));
      tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, usersList, tableInputParams, tableNavigate, "ENTITY_ID", null, cReq, "", ""); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Lists each user who belongs to at least one group of the attribute once, with MEMBER_OF, the
   * number of distinct such groups. One derived table grouped by ENTITY_ID supplies the user set
   * and another the per-user group count; both are joined to UEBAUniqueEntitiesTable on ENTITY_ID.
   * A user in three groups of the attribute appears once, with MEMBER_OF showing 3 followed by the
   * localized word for groups.
   */
  public static JSONObject getStaticUsersTableData(Long domainId, Long attributeId, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) {
    JSONObject tableData = new JSONObject();
    try {
      ADSResourceBundle rb = cReq.getRb();
      String tableviewid = "StaticUsersTable";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
      String searchColumn = null;
      String searchValue = null;
      String sortColumn = tableInputParams.get("sortColumn").toString();
      String sortOrder = tableInputParams.get("sortOrder").toString();
      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
      JSONArray searchData = tableInputParams.getJSONArray("searchData");
      if (!searchData.isEmpty()) {
        searchColumn = searchData.getJSONObject(0).getString("searchColumn");
        searchValue = searchData.getJSONObject(0).getString("searchValue");
      }
      String MEMBERS_TABLE = "UEBAStaticGroupMemberDetails_" + domainId;
      String STATIC_GROUPS_TABLE = "UEBAStaticGroups_" + domainId;

      SelectQuery subQuery = new SelectQueryImpl(
        Table.getTable(MEMBERS_TABLE));
      Criteria joinCrit = new Criteria(
        Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), 
        Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), 0);

      subQuery.addJoin(new Join(Table.getTable(MEMBERS_TABLE), 
        Table.getTable(STATIC_GROUPS_TABLE), joinCrit, 2));
      // The attribute filter limits the derived user set to members of this attribute's groups.
      subQuery.setCriteria(new 
        Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), 
        attributeId, 0));

      subQuery.addSelectColumn(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"));
      List<Column> groupList = new ArrayList();
      groupList.add(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"));
      subQuery.setGroupByClause(new GroupByClause(groupList));

      DerivedTable derivedTable = new DerivedTable("derivedTable", subQuery);

      SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
      joinCrit = new Criteria(
        Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), 
        Column.getColumn(derivedTable.getTableAlias(), "ENTITY_ID"), 0);

      query.addJoin(
        new Join(Table.getTable("UEBAUniqueEntitiesTable"), derivedTable, 
        joinCrit, 2));
      // The search filter sits on the outer query, because the derived tables hold only ids and
      // counts.
      if ((searchColumn != null) && (searchValue != null)) {
        query.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", searchColumn), 
          searchValue, 12, false));
      }
      SelectQuery userGroupCountQuery = new SelectQueryImpl(
        Table.getTable(MEMBERS_TABLE));
      joinCrit = new Criteria(
        Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), 
        Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), 0);

      userGroupCountQuery.addJoin(new Join(MEMBERS_TABLE, 
        STATIC_GROUPS_TABLE, joinCrit, 2));
      userGroupCountQuery.addSelectColumn(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"));
      Column userCountColumn = Column.getColumn(MEMBERS_TABLE, "GROUP_ID").distinct().count();
      userCountColumn.setColumnAlias("MEMBER_OF");
      // The count query repeats the attribute filter; without it MEMBER_OF would count the user's
      // groups of every attribute in the domain.
      userGroupCountQuery.setCriteria(new 
        Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), 
        attributeId, 0));
      userGroupCountQuery.addSelectColumn(userCountColumn);

      groupList = new ArrayList();
      groupList.add(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"));
      userGroupCountQuery.setGroupByClause(new GroupByClause(groupList));
      DerivedTable usersGroupCountTable = new DerivedTable("usersCountTable", userGroupCountQuery);

      joinCrit = new Criteria(
        Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), 
        Column.getColumn(usersGroupCountTable.getTableAlias(), "ENTITY_ID"), 0);

      query.addJoin(
        new Join(Table.getTable("UEBAUniqueEntitiesTable"), 
        usersGroupCountTable, joinCrit, 2));

      query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
      query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
      query.addSelectColumn(Column.getColumn(usersGroupCountTable.getTableAlias(), "MEMBER_OF"));
      query.addSortColumn(new SortColumn(Column.getColumn("UEBAUniqueEntitiesTable", sortColumn), 
        sortOrder.equalsIgnoreCase("ASC")));
      query.setRange(new Range(start, range));
      List<Map<String, Object>> usersList = new ArrayList();
      CustomViewRequest cvRequest = new CustomViewRequest(query);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowcount = model.getRowCount();
      Column[] columns = model.getColumns();
      for (int i = 0; i < rowcount; i++) {
        HashMap row = (HashMap)model.getRow(i);
        HashMap<String, Object> obj = new HashMap();
        for (Column column : columns) {
          String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column
            .getColumn().getColumnAlias();
          obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
        }
        // MEMBER_OF becomes display text here, so the table receives a string and not a number.
        obj.put("MEMBER_OF", obj.get("MEMBER_OF").toString() + " " + rb.getString("ueba.peer_groups.groups"));

        usersList.add(obj);
      }

      // totalcount is taken from countofQuery on the derived user-set query, not on the outer
      // paged query.
      tableNavigate.put("totalcount", DBUtil.countofQuery(subQuery));
      tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, usersList, tableInputParams, tableNavigate, "ENTITY_ID", null, cReq, "", ""); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Shows the fixed list of default attributes in the STATIC_GROUP_ATTRIBUTES_POPUP layout; no
   * database table is read.
   */
  public static JSONObject staticAttributesPopup(ClientRequest cReq)
  {
    JSONObject popupData = new JSONObject();
    try {
      JSONObject popupDetails = PopupConfig.getInstance().popupViewData("STATIC_GROUP_ATTRIBUTES_POPUP", cReq.getRb());
      popupData = popupDetails.getJSONObject("popup_data");
      JSONObject modalContent = new JSONObject();
      modalContent.put("modal_header", popupDetails
        .getJSONObject("modal_header"));
      modalContent.put("modal_footer", popupDetails
        .getJSONObject("modal_footer"));
      JSONObject bodyData = new JSONObject();
      bodyData.put("TABLE_DATA", getStaticGroupsAttributesTableData());
      modalContent.put("modal_body", bodyData);
      popupData.put("modal_content", modalContent); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return popupData;
  }

  /**
   * Returns one object per StaticGroupAttributes constant, in declaration order as EnumSet
   * iteration follows, each with its display name and IS_ENABLED false.
   */
  public static JSONArray getStaticGroupsAttributesTableData() {
    JSONArray array = new JSONArray();
    try {
      EnumSet<StaticGroupAttributes> attributes = EnumSet.allOf(StaticGroupAttributes.class);
      attributes.forEach(attribute -> {
        JSONObject displayName = new JSONObject();
        displayName.put("DISPLAY_NAME", attribute.getDisplayName());
        displayName.put("IS_ENABLED", false);
        array.put(displayName);
      });
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return array;
  }

  /**
   * Builds the PEER_BEHAVIOR_POPUP. For static peer groups the title is replaced on the header
   * object held inside popupDetails, before that same object is copied into modal_content, so the
   * static label shows in the result.
   */
  public static JSONObject peerBehaviorPopup(Long subCategoryId, Long pgModelId, Long clusterIndex, Long templateDocId, String pivotField, ClientRequest cReq, Boolean isDynamicPg, String domainName) {
    JSONObject popupData = new JSONObject();
    try {
      JSONObject popupDetails = PopupConfig.getInstance().popupViewData("PEER_BEHAVIOR_POPUP", cReq.getRb());
      JSONObject modalHeader = popupDetails.getJSONObject("modal_header");
      if (!isDynamicPg.booleanValue())
        modalHeader.put("popup_title", cReq.getRb().getString("ueba.reports.peer_groups.static"));
      popupData = popupDetails.getJSONObject("popup_data");
      JSONObject modalContent = new JSONObject();
      modalContent.put("modal_header", popupDetails.getJSONObject("modal_header"));
      modalContent.put("modal_body", getPeerBehaviorBodyData(subCategoryId, pgModelId, clusterIndex, templateDocId, pivotField, cReq, isDynamicPg, domainName));
      modalContent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
      popupData.put("modal_content", modalContent); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return popupData;
  }

  /**
   * Wraps getClusterDetailsBodyData for a report in the CLUSTER_DETAILS_POPUP layout.
   */
  public static JSONObject clusterDetailsPopup(Long reportId, ClientRequest cReq) {
    JSONObject popupData = new JSONObject();
    try {
      JSONObject popupDetails = PopupConfig.getInstance().popupViewData("CLUSTER_DETAILS_POPUP", cReq.getRb());
      popupData = popupDetails.getJSONObject("popup_data");
      JSONObject modalContent = new JSONObject();
      modalContent.put("modal_header", popupDetails.getJSONObject("modal_header"));
      modalContent.put("modal_body", getClusterDetailsBodyData(reportId, cReq));
      modalContent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
      popupData.put("modal_content", modalContent); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return popupData;
  }

  /**
   * Assembles up to three parts: the cluster template stored in Elasticsearch when the anomaly was
   * raised (CLUSTER_TEMPLATE), the cluster as the current model describes it
   * (LATEST_CLUSTER_TEMPLATE), and the peer members table. A templateDocId of -1, which
   * getPeerBehaviorData uses when the anomaly has none, skips the stored template. An exception at
   * any step is logged and the parts gathered so far are returned.
   */
  private static JSONObject getPeerBehaviorBodyData(Long subCategoryId, Long pgModelId, Long clusterIndex, Long templateDocId, String pivotField, ClientRequest cReq, Boolean isDynamicPg, String domainName) {
    JSONObject bodyData = new JSONObject();
    ADSResourceBundle rb = cReq.getRb();
    try {
      if (templateDocId.compareTo(Long.valueOf(-1L)) != 0) {
        // Searches every index matching the pattern by document id and drops the internal id
        // fields from the source, so they never appear as template rows.
        ESRetriever retriever = new ESRetriever("ueba_pgclustertemplates_*");
        retriever.setQuery(new BoolQueryBuilder().must(
          ESQueryUtil.getIdsQueryBuilder(templateDocId.toString())));
        retriever.setIncludeAndExcludeFields(new String[0], new String[] { "UEBA_PG_CLUSTER_MODEL_ID", "UEBA_PG_MODEL_ID", "UEBA_SUB_CATEGORY_ID", "UEBA_PG_CLUSTER_INDEX" });
        List searchHits = retriever.executeAndRetrieveHits();

        // Only the first hit is read; with no hit the lookup throws and the catch returns the body
        // without any template.
        JSONObject searchResult = JSONUtil.mapToJSONObject(
          ((SearchHit)searchHits.get(0)).getSourceAsMap());
        // Both totals are removed from the source map so they are not shown as ordinary template
        // fields; they are parsed even when the discretized branch below hides them, so both keys
        // must be present.
        long totalEventsIngested = Long.parseLong(
          searchResult.remove("UEBA_PG_MODEL_TOTAL_RECORDS").toString());
        long totalEventsInCluster = Long.parseLong(
          searchResult.remove("UEBA_PG_CLUSTER_TOTAL_RECORDS")
          .toString());
        // When a discretized count exists it replaces the two event totals and is moved under its
        // localized label.
        if (searchResult.has("UEBA_DISCRETIZED_COUNT")) {
          searchResult.put(rb.getString("ueba.dashboard.discretized_count"), 
            searchResult.remove("UEBA_DISCRETIZED_COUNT"));
        } else {
          searchResult.put(rb.getString("ueba.dashboard.total_events_ingested"), totalEventsIngested);
          searchResult.put(rb.getString("ueba.dashboard.total_events_in_cluster"), totalEventsInCluster);
        }
        // EVENT_TIME holds an epoch value; it is removed from the template and shown separately,
        // formatted for the request locale.
        bodyData.put("CLUSTER_TEMPLATE_TIME", 
          DateTimeUtil.formatDate(
          Long.valueOf(Long.parseLong(searchResult.remove("EVENT_TIME").toString())), 
          cReq.getLocale()));

        // Runs after the totals and time are removed, so only real template fields get time
        // conversion and masking.
        preProcessPGClusterTemplateData(searchResult, cReq);
        bodyData.put("CLUSTER_TEMPLATE", searchResult);
      }
      Long lastTrainTime = AnalyticsUtil.getLastTraintime(subCategoryId);
      Long lastAnalyzeTime = AnalyticsUtil.getLastAnalyzeTime(subCategoryId);
      JSONObject liveClusterTemplate = getLiveClusterTemplate(pgModelId, clusterIndex, cReq, isDynamicPg);
      if (liveClusterTemplate != null) {
        // The live template is labelled with the later of the last analysis and last training
        // times: training at 1000 and analysis at 1500 shows 1500.
        bodyData.put("LATEST_CLUSTER_TEMPLATE_TIME", DateTimeUtil
          .formatDate(lastAnalyzeTime.longValue() > lastTrainTime.longValue() ? lastAnalyzeTime : lastTrainTime, cReq.getLocale()));
        bodyData.put("LATEST_CLUSTER_TEMPLATE", liveClusterTemplate);
        // An outdated cluster gets no member table; otherwise the table is added only when it has
        // at least one row.
        if (!bodyData.getJSONObject("LATEST_CLUSTER_TEMPLATE").optBoolean("IS_PG_CLUSTER_OUTDATED", false)) {
          JSONObject peerMembers = getPeerMemberTableData(pgModelId, clusterIndex, pivotField, new JSONObject(), new JSONObject(), cReq, isDynamicPg, domainName);
          if (Integer.parseInt(peerMembers.getJSONObject("tablenavigate").get("totalcount").toString()) > 0)
            bodyData.put("TABLE_DATA", peerMembers);
        }
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return bodyData;
  }

  /**
   * Rewrites a stored template in place for display. When the template carries a time zone id,
   * each field that UEBA_CONVERSION_FIELDS marks as timeConversion is parsed as a JSON array
   * string, every entry is turned into duration text for the user's time zone, and the distinct
   * results are stored back as a set string such as [a, b]. Afterwards every field listed in
   * DataMaskUtil.maskedFields is hashed for the user's role.
   */
  private static void preProcessPGClusterTemplateData(JSONObject searchResult, ClientRequest cReq) {
    // The time zone id and the conversion map are removed so they never show as template fields;
    // without a time zone id no field is converted.
    String mlTimeZoneId = (String)searchResult.remove("UEBA_ML_TIME_ZONE_ID");
    if (mlTimeZoneId != null) {
      JSONObject conversionFields = new JSONObject((String)
        searchResult.remove("UEBA_CONVERSION_FIELDS"));
      Iterator itr = conversionFields.keys();
      while (itr.hasNext()) {
        String field = (String)itr.next();
        if (conversionFields.getString(field).equals("timeConversion")) {
          // A HashSet drops repeated durations and does not keep the stored order of the entries.
          Set timeDataSet = new HashSet();
          JSONArray timesData = new JSONArray((String)searchResult.remove(field));
          for (int i = 0; i < timesData.length(); i++) {
            timeDataSet.add(AnomalyMessageUtil.getUiTime(timesData.get(i).toString(), cReq
              .getTimeZone(), cReq.getRb(), mlTimeZoneId).getString("timeDuration"));
          }
          searchResult.put(field, timeDataSet.toString());
        }

      }

    }

    // Only values of existing keys are replaced during this loop and no key is added, so iterating
    // keySet keeps working.
    for (String key : searchResult.keySet()) {
      if (DataMaskUtil.maskedFields.contains(key)) {
        String value = searchResult.getString(key);
        try {
          Set resultArray = new HashSet();
          // Masked values are parsed as JSON array strings; a value that does not parse as one is
          // hashed as a single value and wrapped in brackets, so both paths yield the same
          // bracketed shape.
          JSONArray array = new JSONArray(value);
          for (int i = 0; i < array.length(); i++) {
            resultArray.add(DataMaskUtil.getHashValue(array
              .getString(i), key, cReq.getRoleName()));
          }
          searchResult.put(key, resultArray.toString());
        } catch (Exception e) {
          searchResult.put(key, "[" + DataMaskUtil.getHashValue(value, key, cReq.getRoleName()) + "]");
        }
      }
    }
  }

  /**
   * Fills the dropdown from the report's cluster models and, only once initial training of the
   * first sub-category has reached the configured count, adds the dynamic and static cluster
   * tables for that selection's PG models. A PG model id of 0 means no model of that kind was
   * found for the selection.
   */
  private static JSONObject getClusterDetailsBodyData(Long reportId, ClientRequest cReq) {
    JSONObject bodyData = new JSONObject();
    try
    {
      JSONObject dropdownDetails = getClusterModelDetails(reportId, cReq);
      Integer selectedSubCategoryId = Integer.valueOf(dropdownDetails.getInt("SELECTED_SUB_CATEGORY_ID"));
      boolean isInitialTrainingCompleted = isInitialTrainingCompleted(selectedSubCategoryId.intValue());
      bodyData.put("DROPDOWN_DETAILS", dropdownDetails);
      bodyData.put("IS_PG_CLUSTER_INITIAL_TRAINING_COMPLETED", isInitialTrainingCompleted);
      if (isInitialTrainingCompleted) {
        bodyData.put("DYNAMIC_TABLE_DATA", 
          getClustersTableData(Long.valueOf(dropdownDetails
          .getLong("SELECTED_DYNAMIC_PG_MODEL_ID")), new JSONObject(), 
          new JSONObject(), cReq));
        bodyData.put("STATIC_TABLE_DATA", 
          getStaticClustersTableData(Long.valueOf(dropdownDetails
          .getLong("SELECTED_STATIC_PG_MODEL_ID")), new JSONObject(), 
          new JSONObject(), cReq));
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return bodyData;
  }

  /**
   * Lists static peer-group clusters of one PG model across every domain that has a static groups
   * table. For each such domain it builds a query mapping cluster indexes to that domain's groups
   * and their attributes. With two or more domains the queries are chained into a union and paged
   * in memory, with one the database pages it, and with none the total is 0. Each row carries TYPE
   * (the attribute display name), GROUP_NAME, DOMAIN_NAME, MEMBERS_COUNT and ROW_ID.
   */
  public static JSONObject getStaticClustersTableData(Long pgModelId, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq) throws Exception
  {
    JSONObject tableData = new JSONObject();
    List<Map<String, Object>> clustersList = new ArrayList();
    try {
      cReq.getRb();
      String tableviewid = "StaticPGClustersTable";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
      String searchColumn = null;
      String searchValue = null;
      // Sorting below always uses GROUP_NAME; only the requested order is applied.
      tableInputParams.get("sortColumn").toString();
      String sortOrder = tableInputParams.get("sortOrder").toString();
      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
      JSONArray searchData = tableInputParams.getJSONArray("searchData");
      if (!searchData.isEmpty()) {
        searchColumn = searchData.getJSONObject(0).getString("searchColumn");
        searchValue = searchData.getJSONObject(0).getString("searchValue");
      }
      // The domain lists are filled in step, so index i in each refers to the same domain; a
      // domain without its static groups table is skipped in all of them.
      DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("ADSDomainConfiguration", (Criteria)null);
      Iterator itr = dObj.getRows("ADSDomainConfiguration");
      List<String> staticGroups = new ArrayList<>();
      List<String> groupClusterIndexMapping = new ArrayList<>();
      List<String> domainName = new ArrayList<>();
      List<String> domainDnsName = new ArrayList<>();
      List<String> domainFlatName = new ArrayList<>();
      List<Long> domainIds = new ArrayList<>();
      while (itr.hasNext()) {
        Row row = (Row)itr.next();
        String domainId = row.get("DOMAIN_ID").toString();
        if (DBUtil.isTableExists("UEBAStaticGroups_" + domainId)) {
          domainIds.add((Long)row.get("DOMAIN_ID"));
          staticGroups.add("UEBAStaticGroups_" + domainId);
          groupClusterIndexMapping.add("UEBAStaticGroupClusterIndexMapping_" + domainId);
          domainName.add(row.get("DOMAIN_NAME").toString());
          domainDnsName.add(row.get("DOMAIN_DNS_NAME").toString());
          domainFlatName.add(row.get("DOMAIN_FLAT_NAME").toString());
        }
      }
      UnionQueryImpl impl = null;
      SelectQuery leftQuery = null;

      for (int i = 0; i < staticGroups.size(); i++) {
        Table baseTable = Table.getTable("UEBAClusterModelEntityMapping", "base_table");
        SelectQuery query = new SelectQueryImpl(baseTable);
        Criteria joinCrit = new Criteria(Column.getColumn(baseTable.getTableAlias(), "PG_MODEL_ID"), 
          Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"), 0);
        query.addJoin(new Join(baseTable, Table.getTable("UEBAPGModelTable"), joinCrit, 2));
        joinCrit = new Criteria(Column.getColumn(baseTable.getTableAlias(), "MAP_ID"), 
          Column.getColumn("UEBAEntityClusterIndexMapping", "MAP_ID"), 0);
        query.addJoin(new Join(baseTable, Table.getTable("UEBAEntityClusterIndexMapping"), joinCrit, 2));
        joinCrit = new Criteria(Column.getColumn(baseTable.getTableAlias(), "ENTITY_ID"), 
          Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), 0);
        query.addJoin(new Join(baseTable, Table.getTable("UEBAUniqueEntitiesTable"), joinCrit, 2));

        // Entities are matched to the domain by any of its three configured names.
        Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), 
          domainName.get(i), 0, false);
        criteria = criteria.or(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainDnsName.get(i), 0, false);

        criteria = criteria.or(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainFlatName.get(i), 0, false);

        query.setCriteria(criteria);
        // Rows are numbered by ROW_NUMBER given the cluster index and mapping UNIQUE_ID; the outer
        // query keeps the highest number per cluster index and domain name as MAX, which is shown
        // as MEMBERS_COUNT.
        Column distinctCol = Column.createFunction("ROW_NUMBER", new Object[] { Column.getColumn("UEBAEntityClusterIndexMapping", "CLUSTER_INDEX"), 
          Column.getColumn("UEBAEntityClusterIndexMapping", "UNIQUE_ID") });
        distinctCol.setColumnAlias("row_number");
        distinctCol.setType(-5);
        query.addSelectColumn(distinctCol);
        query.addSelectColumn(Column.getColumn(baseTable.getTableAlias(), "MAP_ID"));
        query.addSelectColumn(Column.getColumn(baseTable.getTableAlias(), "ENTITY_ID"));
        query.addSelectColumn(Column.getColumn("UEBAEntityClusterIndexMapping", "CLUSTER_INDEX"));
        query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
        // The PG model filter is ANDed onto the domain filter, and the combined criteria replaces
        // the one set above.
        criteria = criteria.and(new Criteria(Column.getColumn(baseTable.getTableAlias(), "PG_MODEL_ID"), pgModelId, 0));

        query.setCriteria(criteria);
        DerivedTable derTable = new DerivedTable("derTable", query);
        SelectQuery query1 = new SelectQueryImpl(derTable);
        List<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn(derTable.getTableAlias(), "CLUSTER_INDEX"));
        groupList.add(Column.getColumn(derTable.getTableAlias(), "DOMAIN_NAME"));
        GroupByClause gr = new GroupByClause(groupList);
        query1.setGroupByClause(gr);
        Column maxCol = Column.getColumn(derTable.getTableAlias(), "row_number").maximum();
        maxCol.setColumnAlias("MAX");
        query1.addSelectColumn(maxCol);
        query1.addSelectColumn(Column.getColumn(derTable.getTableAlias(), "CLUSTER_INDEX"));
        query1.addSelectColumn(Column.getColumn(derTable.getTableAlias(), "DOMAIN_NAME"));
        DerivedTable clusterIndexTable = new DerivedTable("clusterIndexTable", query1);

        String groupTable = staticGroups.get(i);
        String groupClusterTable = groupClusterIndexMapping.get(i);
        SelectQuery mainQuery1 = new SelectQueryImpl(clusterIndexTable);
        // The cluster index links the counted clusters to the domain's group-cluster mapping
        // table, then to its groups and to their attributes.
        joinCrit = new Criteria(Column.getColumn(clusterIndexTable.getTableAlias(), "CLUSTER_INDEX"), 
          Column.getColumn(groupClusterTable, "CLUSTER_INDEX"), 0);

        mainQuery1.addJoin(new Join(clusterIndexTable, Table.getTable(groupClusterTable), joinCrit, 2));
        joinCrit = new Criteria(Column.getColumn(groupClusterTable, "GROUP_ID"), 
          Column.getColumn(groupTable, "GROUP_ID"), 0);

        mainQuery1.addJoin(new Join(Table.getTable(groupClusterTable), Table.getTable(groupTable), joinCrit, 2));
        joinCrit = new Criteria(Column.getColumn(groupTable, "ATTRIBUTE_ID"), 
          Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), 0);

        mainQuery1.addJoin(new Join(Table.getTable(groupTable), Table.getTable("UEBAStaticGroupByAttributes"), joinCrit, 2));
        // Search, when present, is matched against the stored group name in each domain's branch.
        if ((searchColumn != null) && (searchValue != null)) {
          mainQuery1.setCriteria(new Criteria(Column.getColumn(groupTable, "GROUP_NAME"), searchValue, 12, false));
        }
        List<Column> selectColumnList = new ArrayList<>();
        selectColumnList.add(Column.getColumn("UEBAStaticGroupByAttributes", "DISPLAY_NAME"));
        selectColumnList.add(Column.getColumn(groupTable, "GROUP_NAME"));
        selectColumnList.add(Column.getColumn(clusterIndexTable.getTableAlias(), "MAX"));
        selectColumnList.add(Column.getColumn(clusterIndexTable.getTableAlias(), "CLUSTER_INDEX"));
        selectColumnList.add(Column.getColumn(clusterIndexTable.getTableAlias(), "DOMAIN_NAME"));
        mainQuery1.addSelectColumns(selectColumnList);
        
        // The first query is held alone; the second forms a union with it and each later one is
        // added to the union built so far, so three domains give ((q0 with q1) with q2).
        if (i == 0)
          leftQuery = mainQuery1;
        else if (i == 1)
          impl = new UnionQueryImpl(leftQuery, mainQuery1, true);
        else {
          impl = new UnionQueryImpl(impl, mainQuery1, true);
        }
      }
      // The range is built here, before range is reused below as an end position.
      Range range1 = new Range(start, range);
      // The union is sorted by GROUP_NAME named through the first domain's groups table.
      if (staticGroups.size() > 1) {
        ((UnionQuery)impl).addSortColumn(new SortColumn(
          Column.getColumn("UEBAStaticGroups_" + domainIds.get(0), "GROUP_NAME"), 
          sortOrder.equalsIgnoreCase("ASC")));

        Connection connection = null;
        DataSet dataset = null;
        int count = 1;
        try {
          // range becomes the last row number to keep: start 11 and range 10 give 20, so rows
          // counted 11 to 20 are collected and all others are only counted.
          range += start - 1;
          connection = RelationalAPI.getInstance().getConnection();
          dataset = RelationalAPI.getInstance().executeQuery(impl, connection);
          // Union queries are paged here by counting rows, since no range is set on them
          while (dataset.next()) {
            if ((start <= count) && (count <= range)) {
              HashMap<String, Object> cluster = new HashMap<>();
              cluster.put("TYPE", dataset.getValue("DISPLAY_NAME"));
              cluster.put("GROUP_NAME", getCommonNameFromDN(dataset.getValue("GROUP_NAME").toString()));
              // In this branch domain names are lowercased with Locale.ROOT, which avoids
              // locale-specific case rules.
              cluster.put("DOMAIN_NAME", dataset.getValue("DOMAIN_NAME").toString().toLowerCase(Locale.ROOT));
              cluster.put("MEMBERS_COUNT", dataset
                .getValue("MAX"));
              // ROW_ID joins cluster index and domain name, so cluster 4 in domain dom1 gives
              // 4_dom1, keeping rows distinct when domains reuse cluster indexes.
              cluster.put("ROW_ID", dataset.getValue("CLUSTER_INDEX") + "_" + dataset.getValue("DOMAIN_NAME"));
              clustersList.add(cluster);
              count++;
              continue;
            }
            count++;
          }
        } catch (Exception e)
        {
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
          DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        // count starts at 1 and ends one past the rows read, so it is decremented: 25 rows leave
        // count at 26 and report a total of 25. If the query fails midway, the rows counted so far
        // are reported.
        count--;
        tableNavigate.put("totalcount", Integer.valueOf(count));
      } else if (leftQuery == null) {
        tableNavigate.put("totalcount", Integer.valueOf(0));
      } else {
        // With a single domain the database applies the range and the sort, and the total comes
        // from countofQuery on that query.
        leftQuery.setRange(range1);
        leftQuery.addSortColumn(new SortColumn(
          Column.getColumn("UEBAStaticGroups_" + domainIds.get(0), "GROUP_NAME"), 
          sortOrder.equalsIgnoreCase("ASC")));
        try {
          CustomViewRequest cvRequest = new CustomViewRequest(leftQuery);
          CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
          ViewData viewData = cvManager.getData(cvRequest);
          CVTableModel model = (CVTableModel)viewData.getModel();
          int rowcount = model.getRowCount();
          Column[] columns = model.getColumns();
          for (int j = 0; j < rowcount; j++) {
            HashMap row = (HashMap)model.getRow(j);
            HashMap<String, Object> obj = new HashMap();
            for (Column column : columns) {
              String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
              obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
            }
            HashMap<String, Object> cluster = new HashMap<>();
            cluster.put("TYPE", obj.get("DISPLAY_NAME"));
            cluster.put("GROUP_NAME", getCommonNameFromDN(obj.get("GROUP_NAME").toString()));
            cluster.put("DOMAIN_NAME", obj.get("DOMAIN_NAME"));
            cluster.put("MEMBERS_COUNT", obj
              .get("MAX"));
            cluster.put("ROW_ID", obj.get("CLUSTER_INDEX") + "_" + obj.get("DOMAIN_NAME"));
            clustersList.add(cluster);
          }
        }
        catch (Exception e) {
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        tableNavigate.put("totalcount", DBUtil.countofQuery(leftQuery));
      }

      tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, clustersList, tableInputParams, tableNavigate, "ROW_ID", null, cReq, "", ""); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Describes one cluster of the current model as a map from field name to a set string of its
   * values. Returns null when the PG model has no model file, and an object holding only
   * IS_PG_CLUSTER_OUTDATED true when the model yields no details for the cluster index or cannot
   * be loaded. Non-aggregation models also report the total events ingested and the events in the
   * cluster.
   */
  public static JSONObject getLiveClusterTemplate(Long pgModelId, Long clusterIndex, ClientRequest cReq, Boolean isDynamicPg) {
    // Looked up before the try block, so an exception from this lookup reaches the caller instead
    // of being logged here.
    ClusterModelObject clusterModelObject = DBServerUtil.getClusterModelObject(pgModelId);
    Map<Integer, Set<String>> clusterTemplate = null;
    JSONObject clusterTemplateJson = new JSONObject();
    try {
      boolean isWindows = false;
      ADSResourceBundle rb = cReq.getRb();
      if ((clusterModelObject != null) && (clusterModelObject.getModelFileName() != null) && 
        (!clusterModelObject.getModelFileName().isEmpty())) {
        SubCategory subCategory = CollectionManager.getInstance().getSubcategory(clusterModelObject.getSubCategoryID());
        String categoryName = rb.getString(subCategory
          .getSubcategoryGroup().getCategory()
          .getCategoryName());
        // The category name is compared after resource-bundle lookup; Windows, in any case,
        // selects the Windows severity converter, and every other category the syslog one.
        if (categoryName.equalsIgnoreCase("Windows"))
          isWindows = true;
        ClusterDetails clusterDetails = getClusterDetails(clusterModelObject.getModelFileName(), clusterIndex, isDynamicPg);
        if (clusterDetails != null) {
          clusterTemplate = clusterDetails.getClusterTemplate();
          List<String> fieldNames = clusterModelObject.getFieldList();
          boolean finalIsWindows = isWindows;
          for (Map.Entry<Integer, Set<String>> fieldValues : clusterTemplate.entrySet()) {
            // Template keys are positions into the model's field list; key 2 names the third
            // field.
            String key = fieldNames.get(fieldValues
              .getKey().intValue());
            // Values may carry their field position as a prefix: with key 3, the value 3-foo
            // becomes foo, while a value not starting with that prefix is left as is.
            String valuePrefix = fieldValues.getKey() + "-";
            String finalKey = key;
            // The role name is fetched once per field and used below to mask values of masked
            // fields.
            String roleName = GeneralUtil.getRoleName(cReq.getUserId());
            Set<String> modifiedValue = fieldValues.getValue()
              .stream()
              .map(value -> {
              value = value.indexOf(valuePrefix) == 0 ? value.replaceFirst(valuePrefix, "") : value;

              // TIME values are encoded numbers decoded by MLUtil and shown as a localized
              // duration; SEVERITY values are integers turned into display text.
              if (finalKey.equals("TIME")) {
                double decodeValue = MLUtil.decodeMarkovTime(Double.parseDouble(value));
                value = AnomalyMessageUtil.getUiTime(DateTimeUtil.getTimeDuration((int)decodeValue, Model.Priority.LOW), cReq.getTimeZone(), rb, null).getString("timeDuration");
              }
              else if (finalKey.equals("SEVERITY")) {
                Integer severity = Integer.valueOf(Integer.parseInt(value));
                value = finalIsWindows ? WindowsSeverityConverter.convertForDisplay(severity).toString() : 
                  SysLogSeverityConverter.convertForDisplay(severity).toString();
              }
              // Masking runs after conversion, so the hash is taken of the display value.
              if (DataMaskUtil.maskedFields.contains(finalKey)) {
                value = DataMaskUtil.getHashValue(value, finalKey, roleName);
              }
              return value;
            }).collect(Collectors.toSet());
            // Both the string null and a real null are dropped; a field left with no values is
            // shown as a single dash.
            modifiedValue.removeAll(Collections.singleton("null"));
            modifiedValue.removeAll(Collections.singleton(null));
            if (modifiedValue.size() == 0) {
              modifiedValue.add("-");
            }
            // The discretized-count field is shown under its localized label instead of its raw
            // name.
            key = key.equals("UEBA_DISCRETIZED_COUNT") ? 
              rb.getString("ueba.dashboard.discretized_count") : key;
            clusterTemplateJson.put(key, modifiedValue.toString());
          }

          if (!clusterModelObject.isAggregationModel()) {
            clusterTemplateJson.put(rb.getString("ueba.dashboard.total_events_ingested"), clusterDetails.getTotalRecords());
            clusterTemplateJson.put(rb.getString("ueba.dashboard.total_events_in_cluster"), clusterDetails.getNoOfRecords());
          }
        } else {
          clusterTemplateJson.put("IS_PG_CLUSTER_OUTDATED", true);
        }
      } else {
        clusterTemplateJson = null;
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return clusterTemplateJson;
  }
  /**
   * Pages the members of one cluster from getPeerMembersQuery into the PeerMembersUsersTable, with
   * no row id column and USERNAME as the field name passed both to the table builder and to the
   * search-auditor check that sets isSearchEnabled.
   */
  public static JSONObject getPeerMemberTableData(Long pgModelId, Long clusterIndex, String pivotField, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq, boolean isDynamicPg, String domainName) {
    JSONObject tableData = new JSONObject();
    try {
      cReq.getRb();
      String tableviewid = "PeerMembersUsersTable";
      String fieldName = "USERNAME";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);
      String searchColumn = null;
      String searchValue = null;
      String sortColumn = tableInputParams.get("sortColumn").toString();
      String sortOrder = tableInputParams.get("sortOrder").toString();
      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
      JSONArray searchData = tableInputParams.getJSONArray("searchData");
      if (!searchData.isEmpty()) {
        searchColumn = searchData.getJSONObject(0).getString("searchColumn");
        searchValue = searchData.getJSONObject(0).getString("searchValue");
      }
      SelectQuery query = getPeerMembersQuery(pgModelId, clusterIndex, searchColumn, searchValue, sortColumn, sortOrder, start, range, isDynamicPg, domainName);

      List<Map<String, Object>> usersList = new ArrayList<>();
      DBRetriever.executeQueryCV(query, usersList);
      
      tableNavigate.put("totalcount", DBUtil.countofQuery(query));
      tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, usersList, tableInputParams, tableNavigate, null, null, cReq, "", fieldName);
      tableData.put("isSearchEnabled", DashboardUtil.enableSearchAuditor(fieldName)); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Returns a paged query listing the entities in one cluster index of a PG model. An inner query
   * numbers rows with ROW_NUMBER given ENTITY_ID and MAP_ID and the outer query keeps only rows
   * numbered 1. Each row is also joined by ENTITY_ID to the approved entity mappings, which add
   * AD_USER and domainName.
   */
  private static SelectQuery getPeerMembersQuery(Long pgModelId, Long clusterIndex, String searchColumn, String searchValue, String sortColumn, String sortOrder, int start, int range, boolean isDynamicPg, String domainName)
  {
    Table baseTable = Table.getTable("UEBAClusterModelEntityMapping", "base_table");

    SelectQuery query = new SelectQueryImpl(baseTable);
    Criteria joinCrit = new Criteria(Column.getColumn(baseTable.getTableAlias(), "MAP_ID"), 
      Column.getColumn("UEBAEntityClusterIndexMapping", "MAP_ID"), 0);
    query.addJoin(new Join(baseTable, Table.getTable("UEBAEntityClusterIndexMapping"), joinCrit, 2));
    joinCrit = new Criteria(Column.getColumn(baseTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(
      "UEBAUniqueEntitiesTable", "ENTITY_ID"), 0);

    query.addJoin(new Join(baseTable, Table.getTable("UEBAUniqueEntitiesTable"), joinCrit, 2));
    Column colTemp = Column.getColumn(baseTable.getTableAlias(), "MAP_ID");
    Column distinctCol = Column.createFunction("ROW_NUMBER", new Object[] { Column.getColumn(baseTable.getTableAlias(), "ENTITY_ID"), colTemp });
    distinctCol.setColumnAlias("row_number");
    distinctCol.setType(-5);
    query.addSelectColumn(distinctCol);
    query.addSelectColumn(Column.getColumn(baseTable.getTableAlias(), "MAP_ID"));
    query.addSelectColumn(Column.getColumn(baseTable.getTableAlias(), "ENTITY_ID"));
    query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
    query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));

    Criteria criteria = new Criteria(Column.getColumn(baseTable.getTableAlias(), "PG_MODEL_ID"), pgModelId, 0);
    criteria = criteria.and(Column.getColumn("UEBAEntityClusterIndexMapping", "CLUSTER_INDEX"), clusterIndex, 0);

    // Static peer groups can be limited to one domain. The name given may be a domain's name, DNS
    // name or flat name; if a configured domain matches any of them, entities stored under any of
    // that domain's three names are kept, otherwise only entities whose DOMAIN_NAME equals the
    // given text. A lookup failure is logged and no domain filter is added.
    if ((!isDynamicPg) && (domainName != null) && (domainName.length() > 0)) {
      try {
        Criteria domainCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", 
          "DOMAIN_NAME"), domainName, 0, false);
        domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", 
          "DOMAIN_DNS_NAME"), domainName, 0, false));
        domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("ADSDomainConfiguration", 
          "DOMAIN_FLAT_NAME"), domainName, 0, false));
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get("ADSDomainConfiguration", 
          domainCriteria);
        if (!dObj.isEmpty()) {
          Row row = dObj.getFirstRow("ADSDomainConfiguration");
          Criteria newDomainCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", 
            "DOMAIN_NAME"), row.get("DOMAIN_NAME").toString(), 0, false);
          newDomainCriteria = newDomainCriteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", 
            "DOMAIN_NAME"), row.get("DOMAIN_DNS_NAME").toString(), 0, false));
          newDomainCriteria = newDomainCriteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", 
            "DOMAIN_NAME"), row.get("DOMAIN_FLAT_NAME").toString(), 0, false));
          criteria = criteria.and(newDomainCriteria);
        } else {
          criteria = criteria.and(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainName, 0);
        }
      }
      catch (Exception e) {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      }
    }
    query.setCriteria(criteria);
    // The derived table carries the same name as the base table, and the outer columns refer to it
    // through getTableName.
    DerivedTable derTable = new DerivedTable("UEBAClusterModelEntityMapping", query);
    SelectQuery query1 = new SelectQueryImpl(derTable);
    // criteria is reassigned here, so the cluster and domain filters stay inside the derived query
    // while the outer query starts from the row_number filter.
    criteria = new Criteria(Column.getColumn(derTable.getTableName(), "row_number"), 
      Long.valueOf(1L), 0);
    query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "MAP_ID"));
    query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "ENTITY_ID"));
    query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "ENTITY_NAME"));
    query1.addSelectColumn(Column.getColumn(derTable.getTableName(), "DOMAIN_NAME"));
    query1.addSortColumn(new SortColumn(Column.getColumn(derTable.getTableName(), sortColumn), sortOrder.equalsIgnoreCase("ASC")));

    SelectQuery verifiedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
    verifiedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
    verifiedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
    verifiedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME", "AD_USER"));
    verifiedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME", "domainName"));
    // Only approved mappings are joined; an entity's AD_USER is the name of the entity it maps to
    // through AD_ENTITY_ID.
    verifiedUsersQuery.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), Boolean.valueOf(true), 0));
    verifiedUsersQuery.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUniqueEntitiesTable", new String[] { "AD_ENTITY_ID" }, new String[] { "ENTITY_ID" }, 2));
    DerivedTable verifiedUsersTable = new DerivedTable("verifiedUniqueUsersTable", verifiedUsersQuery);
    query1.addSelectColumn(Column.getColumn(verifiedUsersTable.getTableAlias(), "AD_USER"));
    query1.addSelectColumn(Column.getColumn(verifiedUsersTable.getTableAlias(), "domainName"));
    Criteria uniqueNameJoinCriteria = new Criteria(Column.getColumn(derTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(verifiedUsersTable.getTableAlias(), "ENTITY_ID"), 0);
    Join uniqueNameJoin = new Join(derTable, verifiedUsersTable, uniqueNameJoinCriteria, 1);
    query1.addJoin(uniqueNameJoin);

    // A search matches either the mapped AD user name or the requested column of the cluster
    // members, and is ANDed with the row_number filter.
    if ((searchColumn != null) && (searchValue != null)) {
      Criteria searchCriteria = new Criteria(Column.getColumn(verifiedUsersTable.getTableAlias(), "AD_USER"), 
        searchValue, 12, false);
      searchCriteria = searchCriteria.or(Column.getColumn(derTable
        .getTableAlias(), searchColumn), searchValue, 12, false);
      criteria = criteria.and(searchCriteria);
    }
    query1.setCriteria(criteria);
    query1.setRange(new Range(start, range));
    return query1;
  }

  /**
   * Summarizes the peer-group part of an anomaly document for display. Without a cluster model for
   * the anomaly's sub-category and base model it returns only IS_CLUSTER_MODEL_AVAILABLE false.
   * Otherwise it adds training status, the overall peer-group flag and the entity type and, when
   * UEBA_PG_MESSAGE exists, the scores and identifiers that peerBehaviorPopup takes as arguments.
   */
  public static JSONObject getPeerBehaviorData(JSONObject anomalyData) {
    JSONObject peerBehavior = new JSONObject();
    try {
      int subCategoryId = anomalyData.getInt("UEBA_SUB_CATEGORY_ID");
      Long baseModelId = Long.valueOf(anomalyData.getLong("UEBA_BASE_MODEL_ID"));
      if (isClusterModelAvailable(subCategoryId, baseModelId)) {
        peerBehavior.put("IS_PG_CLUSTER_INITIAL_TRAINING_COMPLETED", isInitialTrainingCompleted(subCategoryId));
        if (anomalyData.has("UEBA_PG_MESSAGE")) {
          // Scores are fractions scaled to whole percentages and truncated: 0.734 becomes 73 and
          // 0.912 becomes 91, so the percent difference is 18.
          peerBehavior.put("UEBA_SCORE", 
            (int)(anomalyData.getDouble("UEBA_SCORE") * 100.0D));
          peerBehavior.put("UEBA_SCORE_BEFORE_REVISION", 
            (int)(anomalyData.getDouble("UEBA_SCORE_BEFORE_REVISION") * 100.0D));
          peerBehavior.put("UEBA_PG_PERCENT_DIFFERENCE", 
            Integer.valueOf(
            Math.abs(peerBehavior
            .getInt("UEBA_SCORE_BEFORE_REVISION") - 
            peerBehavior.getInt("UEBA_SCORE"))));
          peerBehavior.put("UEBA_PG_CLUSTER_MODEL_ID", 
            anomalyData.getLong("UEBA_PG_CLUSTER_MODEL_ID"));
          peerBehavior.put("UEBA_PG_CLUSTER_INDEX", 
            anomalyData.getLong("UEBA_PG_CLUSTER_INDEX"));
          peerBehavior.put("UEBA_PG_MESSAGE", 
            anomalyData.getString("UEBA_PG_MESSAGE"));
          peerBehavior.put("UEBA_SUB_CATEGORY_ID", 
            anomalyData.getInt("UEBA_SUB_CATEGORY_ID"));
          // A missing template document id becomes -1, which getPeerBehaviorBodyData reads as no
          // stored template.
          peerBehavior.put("UEBA_PG_CLUSTER_TEMPLATE_DOC_ID", 
            anomalyData.optLong("UEBA_PG_CLUSTER_TEMPLATE_DOC_ID", -1L));
          peerBehavior.put("UEBA_PG_PIVOT_FIELD", 
            anomalyData.getString("UEBA_PG_PIVOT_FIELD"));
          // An anomaly without the flag is treated as a dynamic peer group.
          peerBehavior.put("UEBA_PG_IS_DYNAMIC", 
            anomalyData.has("UEBA_PG_IS_DYNAMIC") ? 
            Boolean.valueOf(anomalyData.getBoolean("UEBA_PG_IS_DYNAMIC")) : 
            Boolean.valueOf(true));
          // With no domain name, put receives null, which org.json treats as removing the key, so
          // UEBA_PG_DOMAIN_NAME is left out.
          peerBehavior.put("UEBA_PG_DOMAIN_NAME", 
            anomalyData.has("UEBA_PG_DOMAIN_NAME") ? 
            anomalyData.getString("UEBA_PG_DOMAIN_NAME") : null);
        }
        peerBehavior.put("IS_CLUSTER_MODEL_AVAILABLE", true);
        // Peer groups count as enabled when either the static or the dynamic switch is on.
        peerBehavior.put("IS_PG_ENABLED", PeerGroupsHandler.getPGStatus("IS_STATIC_PG_ENABLED") || 
          PeerGroupsHandler.getPGStatus("IS_DYNAMIC_PG_ENABLED"));
        peerBehavior.put("UEBA_ENTITY_TYPE", anomalyData
          .getInt("UEBA_ENTITY_TYPE"));
      } else {
        peerBehavior.put("IS_CLUSTER_MODEL_AVAILABLE", false);
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return peerBehavior;
  }

  /**
   * True when the sub-category has a predefined model with this base model id and at least one
   * inner cluster model. SubCategory is joined to ModelTable and ClusterModelTable on
   * SUB_CATEGORY_ID, and ClusterModelTable to ClusterInnerModelTable on BASE_MODEL_ID; failures
   * are logged and read as false.
   */
  private static boolean isClusterModelAvailable(int subCategoryId, Long baseModelId) {
    boolean isClusterModelAvailable = false;
    try {
      SelectQuery query = new SelectQueryImpl(
        Table.getTable("SubCategory"));
      Criteria joinCrit = new Criteria(Column.getColumn("SubCategory", 
        "SUB_CATEGORY_ID"), Column.getColumn("ModelTable", "SUB_CATEGORY_ID"), 
        0);

      query.addJoin(new Join(Table.getTable("SubCategory"), 
        Table.getTable("ModelTable"), joinCrit, 2));
      joinCrit = new Criteria(Column.getColumn("SubCategory", 
        "SUB_CATEGORY_ID"), Column.getColumn("ClusterModelTable", "SUB_CATEGORY_ID"), 
        0);

      query.addJoin(new Join(Table.getTable("SubCategory"), 
        Table.getTable("ClusterModelTable"), joinCrit, 2));
      joinCrit = new Criteria(Column.getColumn("ClusterModelTable", 
        "BASE_MODEL_ID"), Column.getColumn("ClusterInnerModelTable", 
        "BASE_MODEL_ID"), 0);

      query.addJoin(new Join(Table.getTable("ClusterModelTable"), 
        Table.getTable("ClusterInnerModelTable"), 
        joinCrit, 2));
      query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
      query.addSelectColumn(Column.getColumn("ClusterModelTable", "BASE_MODEL_ID"));
      query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "UNIQUE_ID"));
      Criteria criteria = new Criteria(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"), Integer.valueOf(subCategoryId), 0);

      criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), baseModelId, 0));
      criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "IS_PREDEFINED_MODEL"), Boolean.valueOf(true), 0));
      query.setCriteria(criteria);
      DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
      if ((!dObj.isEmpty()) && (dObj.size("ClusterInnerModelTable") > 0))
        isClusterModelAvailable = true;
    }
    catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return isClusterModelAvailable;
  }

  /**
   * Report variant: true when the report's sub-categories have at least one inner cluster model
   * and the report has a model row with IS_EDITABLE false. Predefined reports skip the
   * IS_PG_ENABLED check that other reports must pass; failures are logged and read as false.
   */
  public static boolean isClusterModelAvailable(Long reportId, boolean isPredefinedReport)
  {
    boolean isClusterModelAvailable = false;
    try {
      SelectQuery query = new SelectQueryImpl(
        Table.getTable("UEBAReportSubCategoryMapping"));

      Criteria joinCrit = new Criteria(
        Column.getColumn("UEBAReportSubCategoryMapping", 
        "SUB_CATEGORY_ID"), Column.getColumn("SubCategory", 
        "SUB_CATEGORY_ID"), 0);

      query.addJoin(new Join(Table.getTable("UEBAReportSubCategoryMapping"), 
        Table.getTable("SubCategory"), joinCrit, 2));
      joinCrit = new Criteria(
        Column.getColumn("UEBAReportSubCategoryMapping", 
        "UEBA_REPORT_ID"), Column.getColumn("UEBAReports", 
        "UEBA_REPORT_ID"), 0);

      query.addJoin(new Join(
        Table.getTable("UEBAReportSubCategoryMapping"), 
        Table.getTable("UEBAReports"), joinCrit, 2));
      joinCrit = new Criteria(
        Column.getColumn("UEBAReportSubCategoryMapping", 
        "UEBA_REPORT_ID"), Column.getColumn("UEBAReportModels", 
        "UEBA_REPORT_ID"), 0);

      query.addJoin(new Join(
        Table.getTable("UEBAReportSubCategoryMapping"), 
        Table.getTable("UEBAReportModels"), joinCrit, 2));
      joinCrit = new Criteria(Column.getColumn("SubCategory", 
        "SUB_CATEGORY_ID"), Column.getColumn("ClusterModelTable", 
        "SUB_CATEGORY_ID"), 0);

      query.addJoin(new Join(Table.getTable("SubCategory"), 
        Table.getTable("ClusterModelTable"), joinCrit, 2));
      joinCrit = new Criteria(Column.getColumn("ClusterModelTable", 
        "BASE_MODEL_ID"), Column.getColumn("ClusterInnerModelTable", 
        "BASE_MODEL_ID"), 0);

      query.addJoin(new Join(Table.getTable("ClusterModelTable"), 
        Table.getTable("ClusterInnerModelTable"), 
        joinCrit, 2));
      query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", 
        "UEBA_REPORT_ID"));
      query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
      query.addSelectColumn(Column.getColumn("ClusterModelTable", "BASE_MODEL_ID"));
      query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "UNIQUE_ID"));
      Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", 
        "UEBA_REPORT_ID"), reportId, 0);

      if (!isPredefinedReport)
        criteria = criteria.and(new Criteria(
          Column.getColumn("UEBAReports", "IS_PG_ENABLED"), 
          Boolean.valueOf(true), 0));
      criteria = criteria.and(new Criteria(
        Column.getColumn("UEBAReportModels", "IS_EDITABLE"), 
        Boolean.valueOf(false), 0));
      query.setCriteria(criteria);
      DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
      if ((!dObj.isEmpty()) && (dObj.size("ClusterInnerModelTable") > 0))
        isClusterModelAvailable = true;
    }
    catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return isClusterModelAvailable;
  }

  /**
   * Builds the dropdown data for a report: SUB_CATEGORIES lists each sub-category once, and
   * CRITERIA_DETAILS maps a sub-category id to one entry per inner cluster model, labelled with
   * the user-name pivot text or its aggregated variant. Rows are sorted by SUB_CATEGORY_ID, so the
   * first row fixes the selected sub-category and cluster model. That cluster model's PG models
   * supply the dynamic and static ids, each 0 when absent.
   */
  private static JSONObject getClusterModelDetails(Long reportId, ClientRequest cReq) {
    JSONObject clusterModelDetails = new JSONObject();
    try
    {
      String languageSuffix = cReq.languageSuffix();
      ADSResourceBundle rb = cReq.getRb();
      SelectQuery query = new SelectQueryImpl(
        Table.getTable("UEBAReportSubCategoryMapping"));

      Criteria joinCrit = new Criteria(
        Column.getColumn("UEBAReportSubCategoryMapping", 
        "SUB_CATEGORY_ID"), Column.getColumn("SubCategory", 
        "SUB_CATEGORY_ID"), 0);

      query.addJoin(new Join(Table.getTable("UEBAReportSubCategoryMapping"), 
        Table.getTable("SubCategory"), joinCrit, 2));
      joinCrit = new Criteria(Column.getColumn("SubCategory", 
        "SUB_CATEGORY_ID"), Column.getColumn("ClusterModelTable", 
        "SUB_CATEGORY_ID"), 0);

      query.addJoin(new Join(Table.getTable("SubCategory"), 
        Table.getTable("ClusterModelTable"), joinCrit, 2));
      joinCrit = new Criteria(Column.getColumn("ClusterModelTable", 
        "BASE_MODEL_ID"), Column.getColumn("ClusterInnerModelTable", 
        "BASE_MODEL_ID"), 0);

      query.addJoin(new Join(Table.getTable("ClusterModelTable"), 
        Table.getTable("ClusterInnerModelTable"), 
        joinCrit, 2));
      Criteria criteria = new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", 
        "UEBA_REPORT_ID"), reportId, 0);

      query.setCriteria(criteria);
      query.addSelectColumn(Column.getColumn("UEBAReportSubCategoryMapping", 
        "UEBA_REPORT_ID"));
      query.addSelectColumn(Column.getColumn("SubCategory", "SUB_CATEGORY_ID"));
      // The sub-category name column is localized by appending the request's language suffix to
      // SUB_CATEGORY.
      query.addSelectColumn(Column.getColumn(
        "SubCategory", "SUB_CATEGORY" + languageSuffix));
      query.addSelectColumn(Column.getColumn(
        "ClusterInnerModelTable", "UNIQUE_ID"));
      query.addSelectColumn(Column.getColumn(
        "ClusterInnerModelTable", "PIVOT_FIELD"));
      query.addSelectColumn(Column.getColumn(
        "ClusterInnerModelTable", "IS_AGGREGATION_MODEL"));
      query.addSortColumn(new SortColumn(Column.getColumn("SubCategory", 
        "SUB_CATEGORY_ID"), true));
      query.setRange(new Range(1, -1));
      CustomViewRequest cvRequest = new CustomViewRequest(query);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowCount = model.getRowCount();
      JSONArray subCategoryList = new JSONArray();

      List subCategoryIds = new ArrayList();

      JSONObject subCategoryVsPivotFields = new JSONObject();
      Integer selectedSubCategoryId = null;
      Long selectedClusterModelId = null;
      String pivotField = cReq.getRb().getString("ueba.column_disply_name.user_name");

      for (int i = 0; i < rowCount; i++) {
        JSONObject subCategory = new JSONObject();
        // Values are read by position in the select list: 1 is the sub-category id, 2 its name, 3
        // the inner model UNIQUE_ID used as the cluster model id, and 5 the aggregation flag.
        // Changing the order of the addSelectColumn calls above shifts these positions.
        Integer subCategoryId = Integer.valueOf(Integer.parseInt(model.getValueAt(i, 1)
          .toString()));
        if (selectedSubCategoryId == null) {
          selectedSubCategoryId = subCategoryId;
        }
        if (!subCategoryIds.contains(subCategoryId)) {
          subCategoryIds.add(subCategoryId);
          subCategory.put("id", subCategoryId);
          subCategory.put("value", model.getValueAt(i, 2));
          subCategoryList.put(subCategory);
        }
        JSONObject criteriaDD = new JSONObject();
        Long clusterModelId = (Long)model.getValueAt(i, 3);
        boolean isAggregationModel = ((Boolean)model.getValueAt(i, 5)).booleanValue();
        if (selectedClusterModelId == null)
          selectedClusterModelId = clusterModelId;
        criteriaDD.put("id", clusterModelId);
        criteriaDD.put("value", isAggregationModel ? rb
          .handleGetObject("ueba.reports.dynamic_pg_aggregated", new String[] { pivotField }) : pivotField);
        // Entries of the same sub-category accumulate in one array stored under the id as a string
        // key.
        if (subCategoryVsPivotFields.has(subCategoryId.toString())) {
          subCategoryVsPivotFields.getJSONArray(subCategoryId.toString()).put(criteriaDD);
        } else {
          JSONArray pivotFields = new JSONArray();
          pivotFields.put(criteriaDD);
          subCategoryVsPivotFields.put(subCategoryId.toString(), pivotFields);
        }
      }

      SelectQuery select = new SelectQueryImpl(Table.getTable("UEBAPGModelTable"));
      criteria = new Criteria(Column.getColumn("UEBAPGModelTable", "CLUSTER_MODEL_ID"), selectedClusterModelId, 0);
      select.setCriteria(criteria);
      select.addSelectColumn(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"));
      select.addSelectColumn(Column.getColumn("UEBAPGModelTable", "IS_DYNAMIC_PG_MODEL"));
      Long pgModelIdDynamic = Long.valueOf(0L);
      Long pgModelIdStatic = Long.valueOf(0L);
      DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(select);
      if (!dObj.isEmpty()) {
        Iterator itr = dObj.getRows("UEBAPGModelTable");
        while (itr.hasNext()) {
          Row row = (Row)itr.next();
          // If several rows are of the same kind, the last one read sets that id.
          if (Boolean.parseBoolean(row.get("IS_DYNAMIC_PG_MODEL").toString())) {
            pgModelIdDynamic = Long.valueOf(Long.parseLong(row.get("PG_MODEL_ID").toString()));
          } else {
            pgModelIdStatic = Long.valueOf(Long.parseLong(row.get("PG_MODEL_ID").toString()));
          }
        }
      }
      clusterModelDetails.put("SUB_CATEGORIES", subCategoryList);
      clusterModelDetails.put("CRITERIA_DETAILS", subCategoryVsPivotFields);
      clusterModelDetails.put("SELECTED_SUB_CATEGORY_ID", selectedSubCategoryId);
      clusterModelDetails.put("SELECTED_DYNAMIC_PG_MODEL_ID", pgModelIdDynamic);
      clusterModelDetails.put("SELECTED_STATIC_PG_MODEL_ID", pgModelIdStatic); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return clusterModelDetails;
  }

  /**
   * Returns the PG model id of the given kind for a cluster model, or 0 when none exists or the
   * lookup fails.
   */
  public static long getPgModelId(long clusterModelId, boolean isDynamic) {
    long pgModelId = 0L;
    try {
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAPGModelTable"));
      Criteria criteria = new Criteria(Column.getColumn("UEBAPGModelTable", "CLUSTER_MODEL_ID"), Long.valueOf(clusterModelId), 0);

      criteria = criteria.and(new Criteria(Column.getColumn("UEBAPGModelTable", "IS_DYNAMIC_PG_MODEL"), Boolean.valueOf(isDynamic), 0));
      selectQuery.setCriteria(criteria);
      selectQuery.addSelectColumn(Column.getColumn("UEBAPGModelTable", 
        "PG_MODEL_ID"));
      DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
      if (!dObj.isEmpty()) {
        Row row = dObj.getFirstRow("UEBAPGModelTable");
        pgModelId = Long.valueOf(row.get("PG_MODEL_ID").toString()).longValue();
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return pgModelId;
  }

  /**
   * Lists a dynamic PG model's clusters, one row per cluster index, named Cluster followed by the
   * index, so index 3 shows as Cluster 3, with MEMBERS_COUNT from the MAX column. No search or
   * sort input is read; rows come in ascending cluster index order.
   */
  public static JSONObject getClustersTableData(Long pgModelId, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq)
  {
    JSONObject tableData = new JSONObject();
    try {
      cReq.getRb();
      String tableviewid = "DynamicPGClustersTable";
      EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid, tableInputParams, tableNavigate);

      int start = Integer.parseInt(tableNavigate.get("start").toString());
      int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());

      SelectQuery query = getClustersTableQuery(pgModelId, start, range);
      List<Map<String, Object>> clustersList = new ArrayList<>();
      CustomViewRequest cvRequest = new CustomViewRequest(query);
      CustomViewManager cvManager = (CustomViewManager)BeanUtil.lookup("TableViewManager");
      ViewData viewData = cvManager.getData(cvRequest);
      CVTableModel model = (CVTableModel)viewData.getModel();
      int rowCount = model.getRowCount();
      for (int i = 0; i < rowCount; i++) {
        HashMap<String, Object> cluster = new HashMap<>();
        // Position 1 is CLUSTER_INDEX and position 0 is MAX, following the select order in
        // getClustersTableQuery.
        cluster.put("CLUSTER_INDEX", model.getValueAt(i, 1));
        cluster.put("GROUP_NAME", "Cluster " + model.getValueAt(i, 1));
        cluster.put("MEMBERS_COUNT", 
          model.getValueAt(i, 0));
        clustersList.add(cluster);
      }
      tableNavigate.put("totalcount", DBUtil.countofQuery(query));
      tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, clustersList, tableInputParams, tableNavigate, "CLUSTER_INDEX", null, cReq, "", null); } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return tableData;
  }

  /**
   * Uses the same numbering as the static clusters query without the domain split: rows of the PG
   * model are numbered by ROW_NUMBER given the cluster index and mapping UNIQUE_ID, and the outer
   * query groups by CLUSTER_INDEX, keeping the highest number as MAX, sorted ascending and paged.
   */
  private static SelectQuery getClustersTableQuery(Long pgModelId, int start, int range)
  {
    Table baseTable = Table.getTable("UEBAClusterModelEntityMapping", "base_table");

    SelectQuery query = new SelectQueryImpl(baseTable);
    Criteria joinCrit = new Criteria(Column.getColumn(baseTable.getTableAlias(), "PG_MODEL_ID"), 
      Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"), 0);

    query.addJoin(new Join(baseTable, Table.getTable("UEBAPGModelTable"), joinCrit, 2));
    joinCrit = new Criteria(Column.getColumn(baseTable.getTableAlias(), "MAP_ID"), 
      Column.getColumn("UEBAEntityClusterIndexMapping", "MAP_ID"), 0);

    query.addJoin(new Join(baseTable, Table.getTable("UEBAEntityClusterIndexMapping"), joinCrit, 2));
    Column distinctCol = Column.createFunction("ROW_NUMBER", new Object[] { Column.getColumn("UEBAEntityClusterIndexMapping", "CLUSTER_INDEX"), 
      Column.getColumn("UEBAEntityClusterIndexMapping", "UNIQUE_ID") });
    distinctCol.setColumnAlias("row_number");
    distinctCol.setType(-5);
    query.addSelectColumn(distinctCol);
    query.addSelectColumn(Column.getColumn(baseTable.getTableAlias(), "MAP_ID"));
    query.addSelectColumn(Column.getColumn(baseTable.getTableAlias(), "ENTITY_ID"));
    query.addSelectColumn(Column.getColumn("UEBAEntityClusterIndexMapping", "CLUSTER_INDEX"));
    Criteria criteria = new Criteria(Column.getColumn(baseTable.getTableAlias(), "PG_MODEL_ID"), pgModelId, 0);

    query.setCriteria(criteria);
    DerivedTable derTable = new DerivedTable("derTable", query);
    SelectQuery query1 = new SelectQueryImpl(derTable);
    List<Column> groupList = new ArrayList<>();
    groupList.add(Column.getColumn(derTable.getTableAlias(), "CLUSTER_INDEX"));
    GroupByClause gr = new GroupByClause(groupList);
    query1.setGroupByClause(gr);
    Column maxCol = Column.getColumn(derTable.getTableAlias(), "row_number").maximum();
    maxCol.setColumnAlias("MAX");
    query1.addSelectColumn(maxCol);
    query1.addSelectColumn(Column.getColumn(derTable.getTableAlias(), "CLUSTER_INDEX"));
    query1.addSortColumn(new SortColumn(Column.getColumn(derTable
      .getTableAlias(), "CLUSTER_INDEX"), true));
    query1.setRange(new Range(start, range));
    return query1;
  }

  /**
   * Compares the completed cluster trainings with the CLUSTER_TRAIN_UPTO system parameter: 3
   * trainings against a limit of 5 give false, 5 or more give true. A missing or non-numeric
   * parameter throws NumberFormatException to the caller, since nothing here catches it.
   */
  public static boolean isInitialTrainingCompleted(int subCategoryId) {
    int clusterTrainingCount = AnalyticsUtil.getClusterTrainingCount(subCategoryId);
    int clusterTrainUpto = Integer.parseInt(
      GeneralUtil.getSysParams("CLUSTER_TRAIN_UPTO"));
    return clusterTrainingCount >= clusterTrainUpto;
  }

  /**
   * Loads the cluster model by file name, passing true for static peer groups and false for
   * dynamic ones, and returns the details of one cluster index. Any failure is logged and returns
   * null, which getLiveClusterTemplate reports as an outdated cluster.
   */
  private static ClusterDetails getClusterDetails(String modelId, Long clusterIndex, Boolean isDynamicPg) {
    ClusterDetails clusterDetails = null;
    try {
      Constream model = AnomalyAnalyser.getClusterModel(modelId, !isDynamicPg.booleanValue());
      clusterDetails = model.getClusterDetails(clusterIndex);
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return clusterDetails;
  }

  /**
   * Returns the value of the leftmost relative name of a distinguished name. LdapName numbers its
   * parts from the rightmost, so index size - 1 is the leftmost: CN=Sales,OU=Groups,DC=corp gives
   * Sales. Text that does not parse as a DN, such as a plain group name with no equals sign, is
   * returned unchanged.
   */
  private static String getCommonNameFromDN(String distinguishedName) {
    String commonName = distinguishedName;
    try {
      LdapName ldapValue = new LdapName(distinguishedName);
      Rdn rdn = new Rdn(ldapValue.get(ldapValue.size() - 1));
      commonName = rdn.getValue().toString();
    }
    catch (InvalidNameException e) {
      // not a valid DN; the value is returned unchanged
    }
    return commonName;
  }

  /**
   * True only when a row with this id has IS_LINKED_ATTRIBUTE set; a missing row or a lookup
   * failure both give false.
   */
  public static boolean isLinkedAttribute(Long attributeId) {
    try {
      Criteria crit = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), attributeId, 0);

      crit = crit.and(new Criteria(Column.getColumn(
        "UEBAStaticGroupByAttributes", "IS_LINKED_ATTRIBUTE"), 
        Boolean.valueOf(true), 0));

      DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(
        "UEBAStaticGroupByAttributes", crit);
      if (dobj.isEmpty()) {
        return false;
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      return false;
    }
    return true;
  }

  /**
   * Renames an attribute's display name once AttributeHandler.checkUnique accepts the name for the
   * domain. The status field carries a resource key for the outcome, namely duplicate, success or
   * unknown error; when no row has the id, nothing is updated and no status is set.
   */
  public static JSONObject editAttributeDisplayName(Long attributeId, String displayName, Long domainId) {
    JSONObject result = new JSONObject();
    try {
      if (!AttributeHandler.checkUnique(displayName, false, domainId, attributeId)) {
        result.put("status", "ueba.peer_groups.edit_attribute.duplicate_error");
        return result;
      }
      Criteria criteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), attributeId, 0);

      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(
        "UEBAStaticGroupByAttributes", criteria);
      if (!dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow("UEBAStaticGroupByAttributes");
        // The row is changed inside the fetched data object, and the whole object is written back
        // through update.
        row.set("DISPLAY_NAME", displayName);
        dataObject.updateRow(row);
        CommonUtil.getPersistence(new boolean[0]).update(dataObject);
        result.put("status", "ueba.peer_groups.attribute.edited_sucessfully");
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      result.put("status", "ueba.peer_groups.edit_attribute.unknown_error");
    }
    return result;
  }

  /**
   * An attribute is default when its stored ATTRIBUTE_NAME equals the LDAP name of a
   * StaticGroupAttributes constant; a missing row or a failure gives false.
   */
  public static boolean isDefaultAttribute(Long attributeId) {
    boolean isDefault = false;
    Criteria criteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), attributeId, 0);
    try
    {
      DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(
        "UEBAStaticGroupByAttributes", criteria);
      if (!dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow("UEBAStaticGroupByAttributes");
        String ldapName = row.get("ATTRIBUTE_NAME").toString();
        EnumSet<StaticGroupAttributes> attributes = EnumSet.allOf(StaticGroupAttributes.class);
        isDefault = 
          attributes.stream().anyMatch(attribute -> attribute.getLdapName().equals(ldapName));
      }
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return isDefault;
  }

  /**
   * Deletes a non-default attribute. It first collects, per model file, the cluster indexes of
   * static PG models that map to this attribute's groups, asks AnomalyAnalyser to drop those
   * clusters from each model file, and then deletes the attribute's database entries. Default
   * attributes are refused with the status defaultAttribute. If any step throws, the error status
   * is returned and later steps do not run.
   */
  public static JSONObject deleteAttribute(Long attributeId, Long domainId) {
    JSONObject result = new JSONObject();
    if (isDefaultAttribute(attributeId)) {
      result.put("status", "defaultAttribute");
      return result;
    }
    Map<String, List<Long>> deletedStaticClustersDetails = new HashMap<>();
    String STATIC_GROUPS_TABLE = "UEBAStaticGroups_" + domainId;
    String STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE = "UEBAStaticGroupClusterIndexMapping_" + domainId;

    SelectQuery query1 = new SelectQueryImpl(Table.getTable("UEBAPGModelTable"));
    // The joins run from the PG model to its entity mappings, to their cluster indexes, to the
    // domain's group-cluster mapping and to the domain's groups, filtered to this attribute and to
    // static PG models.
    query1.addJoin(new Join("UEBAPGModelTable", "UEBAClusterModelEntityMapping", new String[] { "PG_MODEL_ID" }, new String[] { "PG_MODEL_ID" }, 2));

    query1.addJoin(new Join("UEBAClusterModelEntityMapping", "UEBAEntityClusterIndexMapping", new String[] { "MAP_ID" }, new String[] { "MAP_ID" }, 2));

    query1.addJoin(new Join("UEBAEntityClusterIndexMapping", STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, new String[] { "CLUSTER_INDEX" }, new 
      String[] { "CLUSTER_INDEX" }, 2));

    query1.addJoin(new Join(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, STATIC_GROUPS_TABLE, new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 2));

    query1.addSelectColumn(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"));
    query1.addSelectColumn(Column.getColumn("UEBAPGModelTable", "MODEL_FILE_NAME"));
    query1.addSelectColumn(Column.getColumn(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, "GROUP_ID"));
    query1.addSelectColumn(Column.getColumn(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, "CLUSTER_INDEX"));
    query1.setCriteria(new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attributeId, 0)
      .and(new Criteria(Column.getColumn("UEBAPGModelTable", "IS_DYNAMIC_PG_MODEL"), Boolean.valueOf(false), 0)));
    Connection connection = null;
    DataSet dataset = null;
    try {
      connection = RelationalAPI.getInstance().getConnection();
      dataset = RelationalAPI.getInstance().executeQuery(query1, connection);

      // DataSet columns are 1-based in select order: 2 is MODEL_FILE_NAME and 4 is CLUSTER_INDEX.
      // Indexes are grouped by file, so rows (m1, 4), (m1, 7) and (m2, 2) give m1 with [4, 7] and
      // m2 with [2]; an index reached through several rows is listed each time.
      while (dataset.next()) {
        String modelFileName = dataset.getAsString(2);
        Long clusterIndex = Long.valueOf(Long.parseLong(dataset.getAsString(4)));
        List<Long> deletedClusters = new ArrayList<>();
        if (deletedStaticClustersDetails.containsKey(modelFileName)) {
          deletedClusters = deletedStaticClustersDetails.get(modelFileName);
        }
        deletedClusters.add(clusterIndex);
        deletedStaticClustersDetails.put(modelFileName, deletedClusters);
      }
      if (deletedStaticClustersDetails.size() > 0) {
        for (Map.Entry<String, List<Long>> clusterMapping : deletedStaticClustersDetails.entrySet()) {
          AnomalyAnalyser.deleteStaticClusters(clusterMapping.getKey(), clusterMapping.getValue());
        }
      }
      // The database delete runs only after every model file has been processed, so a failure in
      // the model step leaves the attribute rows in place.
      removeStaticAttributeGroupEntries(attributeId, domainId);
      result.put("status", "ueba.peer_groups.attribute.deleted_sucessfully");
    } catch (Exception e) {
      LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      result.put("status", "ueba.peer_groups.delete_attribute.unknown_error");
      return result;
    } finally {
      DBUtil.closeDataSetAndConnection(dataset, connection);
    }
    return result;
  }

  /**
   * Issues one delete on UEBAStaticGroupByAttributes for this attribute id, with joins through the
   * domain's groups, group-cluster mapping and member tables to the entity cluster index and model
   * entity mappings. Any DataAccessException reaches the caller, where deleteAttribute turns it
   * into its error status.
   */
  public static void removeStaticAttributeGroupEntries(Long attributeId, Long domainId) throws DataAccessException {
    String STATIC_GROUP_TABLE = "UEBAStaticGroups_" + domainId;
    String STATIC_MEMBER_GROUP_TABLE = "UEBAStaticGroupMemberDetails_" + domainId;
    String STATIC_GROUP_CLUSTER_INDEX_TABLE = "UEBAStaticGroupClusterIndexMapping_" + domainId;

    DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAStaticGroupByAttributes");
    deleteQuery.addJoin(new Join("UEBAStaticGroupByAttributes", STATIC_GROUP_TABLE, new String[] { "ATTRIBUTE_ID" }, new String[] { "ATTRIBUTE_ID" }, 1));

    deleteQuery.addJoin(new Join(STATIC_GROUP_TABLE, STATIC_GROUP_CLUSTER_INDEX_TABLE, new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 1));

    deleteQuery.addJoin(new Join(STATIC_GROUP_TABLE, STATIC_MEMBER_GROUP_TABLE, new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, 1));

    deleteQuery.addJoin(new Join(STATIC_GROUP_CLUSTER_INDEX_TABLE, "UEBAEntityClusterIndexMapping", new String[] { "CLUSTER_INDEX" }, new String[] { "CLUSTER_INDEX" }, 1));

    deleteQuery.addJoin(new Join("UEBAEntityClusterIndexMapping", "UEBAClusterModelEntityMapping", new String[] { "MAP_ID" }, new String[] { "MAP_ID" }, 1));

    deleteQuery.setCriteria(new 
      Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), attributeId, 0));
    CommonUtil.getPersistence(new boolean[0]).delete(deleteQuery);
  }
}
