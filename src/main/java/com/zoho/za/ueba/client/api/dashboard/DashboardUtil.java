/*
 * Static helpers behind the risk dashboard. They build and run relational queries over card
 * history (UEBAUserCardHistory) and the entity tables, query the ueba_anomalies_* search indices,
 * and shape the results into JSON rows, chart points and popup payloads. Most risk figures start
 * from cardHistoryPeakScoreDerivedQuery, whose per-entity peak-score row is reused as a derived
 * table by the detail, distribution and watchlist listings. Anomaly lists pair relational rows
 * keyed by anomaly id with index documents fetched by the same ids. Hidden entities, and unique
 * entities approved as mapped to an AD entity, are filtered out through IS_HIDDEN,
 * getHiddenEntityIds and addCriteriaForRemoveMappedEntity, and names are masked through
 * DataMaskUtil for the caller's role. Entity notes are added, edited, deleted and listed with
 * role-based visibility and technician audit records; no state is kept between calls, and most
 * methods log errors and return empty or partial results.
 */
package com.zoho.za.ueba.client.api.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.common.PopupConfig;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.api.es.esdataprocess.ESDataAnalyzer;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.general.DateHistogram;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.domain.HostHandler;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.ParsedComposite;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods. Each connection opened here is closed in the finally block of the
 * same method.
 */
public class DashboardUtil {

    /**
     * Private constructor so the class is never instantiated.
     */
    private DashboardUtil() {

    }

    /**
     * @param cardId         card whose history is read
     * @param entityType
     * @param comparator     define a comparator for entitytype
     * @param startTime      required startTime between endTime and startTime
     * @param endTime        required endTime between endTime and startTime
     * @param hidden         when false, hidden entities are excluded
     * @return returns the query with each entity's peak score row (cardHistorySubTable as derived table) joined with UEBAUserCardHistory to get its maximum last update
     */

    private static SelectQuery cardHistoryPeakScoreDerivedQuery(Long cardId, int[] entityType, int comparator, long startTime, long endTime,Boolean hidden) {

        //Query for getting the risk score for each entity and its id
        //ENTRY_ID | ENTRY_DATE | ENTITY_ID | ENTITY_TYPE | RISK_SCORE | lastupdate
        Table cardhistoryTable = Table.getTable("UEBAUserCardHistory", "cardhistoryTable");
        // Outer level: one UEBAUserCardHistory row per entity, chosen by the join built at the
        // end, carrying the entry id, entry date, type and scaled score. The two nested levels
        // that choose that row are built next.
        SelectQuery cardHistoryQuery = new SelectQueryImpl(cardhistoryTable);
        cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_ID"));
        cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_DATE"));
        cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTITY_ID"));
        cardHistoryQuery.addSelectColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTITY_TYPE"));
        // The stored RISK_SCORE is multiplied by 100, passed to FLOAT_CAST_INT_FLOOR and typed
        // with setType(4), the java.sql.Types code for INTEGER, so a stored 0.876 enters the
        // function as 87.6. The nested levels compare raw stored values, not this scaled one.
        Column multiplyCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn(cardhistoryTable.getTableAlias(), "RISK_SCORE"), 100);
        Column riskscoreCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", new Object[]{multiplyCol});
        riskscoreCol.setColumnAlias("RISK_SCORE");
        riskscoreCol.setType(4);
        cardHistoryQuery.addSelectColumn(riskscoreCol);

        //subquery to get each entity id, the latest entry date of its peak score and its max last update
        Table cardhistorysubTable = Table.getTable("UEBAUserCardHistory", "cardhistorysubTable");
        // Middle level: among rows whose RISK_SCORE equals the entity's peak, MAX(ENTRY_DATE)
        // picks the latest date the peak was reached. Grouping by lastupdate as well keeps that
        // column available to the outer query. Because the innermost level returns one lastupdate
        // per entity, this still yields one row per entity.
        SelectQuery subQuery = new SelectQueryImpl(cardhistorysubTable);
        Column subquerymaxCol = Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTRY_DATE").maximum();
        subquerymaxCol.setColumnAlias("MAX");
        subQuery.addSelectColumn(subquerymaxCol);
        subQuery.addSelectColumn(Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTITY_ID"));

        //the inner nested table contains max risk score and max last update for each entity
        //MAX | lastupdate | ENTITY_ID

        SelectQuery subsubQuery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
        Column subsubquerymaxCol = Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").maximum();
        subsubquerymaxCol.setColumnAlias("MAX");
        subsubQuery.addSelectColumn(subsubquerymaxCol);
        Column maxLastUpdateColumn = Column.getColumn("UEBAUserCardHistory", "LAST_UPDATE").maximum();
        maxLastUpdateColumn.setColumnAlias("lastupdate");
        subsubQuery.addSelectColumn(maxLastUpdateColumn);
        subsubQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));

        //groupby clause(entity_id) to get a single row of each entity
        List<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
        subsubQuery.setGroupByClause(new GroupByClause(groupList));

        // Card and ENTRY_DATE window filter (the startTime/endTime pair) for the innermost level.
        // The middle level repeats the same filter because its own scan of UEBAUserCardHistory
        // would otherwise join a peak-valued row from another card or from outside the window.
        Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0);

        crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), new Long[]{startTime, endTime}, 14));
        subsubQuery.setCriteria(crit);
        //end of the inner nested table query

        DerivedTable subsubTable = new DerivedTable("cardHistorySubTableSubQuery", subsubQuery);
        subQuery.addSelectColumn(Column.getColumn(subsubTable.getTableAlias(), "lastupdate"));

        List<Column> groupByList = new ArrayList<>();
        groupByList.add(Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTITY_ID"));
        groupByList.add(Column.getColumn(subsubTable.getTableAlias(), "lastupdate"));
        subQuery.setGroupByClause(new GroupByClause(groupByList));

        // Joins each middle-level row to the innermost maxima by entity and by RISK_SCORE equal to
        // MAX, so only rows holding the peak remain. Example: entity 7 with scores 0.4 at t1, 0.9
        // at t2 and 0.9 at t3 keeps t2 and t3, and MAX(ENTRY_DATE) then yields t3.
        Criteria subsubqryJoinCriteria = new Criteria(Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(subsubTable.getTableAlias(), "ENTITY_ID"), 0);
        subsubqryJoinCriteria = subsubqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistorysubTable.getTableAlias(), "RISK_SCORE"), Column.getColumn(subsubTable.getTableAlias(), "MAX"), 0));
        Join subsubqryJoin = new Join(cardhistorysubTable, subsubTable, subsubqryJoinCriteria, 2);
        subQuery.addJoin(subsubqryJoin);

        crit = new Criteria(Column.getColumn(cardhistorysubTable.getTableAlias(), "CARD_ID"), cardId, 0);

        crit = crit.and(new Criteria(Column.getColumn(cardhistorysubTable.getTableAlias(), "ENTRY_DATE"), new Long[]{startTime, endTime}, 14));

        subQuery.setCriteria(crit);

        //End of the subquery table(cardHistorySubTable) for each entity max data(MAX | ENTITY_ID | lastupdate)

        DerivedTable subTable = new DerivedTable("cardHistorySubTableQuery", subQuery);
        cardHistoryQuery.addSelectColumn(Column.getColumn(subTable.getTableAlias(), "lastupdate"));

        // The outer join on entity and on ENTRY_DATE equal to the middle level's MAX recovers the
        // full row of that peak. In the example this is the row at t3, reported with its ENTRY_ID
        // and score 90. Two rows of one entity on this card with that exact date would both match.
        Criteria subqryJoinCriteria = new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(subTable.getTableAlias(), "ENTITY_ID"), 0);
        subqryJoinCriteria = subqryJoinCriteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_DATE"), Column.getColumn(subTable.getTableAlias(), "MAX"), 0));
        Join subqryJoin = new Join(cardhistoryTable, subTable, subqryJoinCriteria, 2);
        cardHistoryQuery.addJoin(subqryJoin);

        // The entity type is matched with the caller's comparator code against the entityType
        // array. CARD_ID is repeated because the outer scan is not otherwise limited to this card.
        Criteria criteria = new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTITY_TYPE"), entityType, comparator);
        criteria = criteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "CARD_ID"), cardId, 0));

        //to remove hidden entities from the result when the 'hidden' parameter is false
        if(!hidden) {
            // getHiddenEntityIds runs its own query here, so the hidden ids enter the criteria as
            // literal values. They include the unique entities approved as mapped to hidden
            // entities.
            List<Long> entityIDList = getHiddenEntityIds();
            criteria = criteria.and(new Criteria(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTITY_ID"), entityIDList.toArray(), 9));
        }

        cardHistoryQuery.setCriteria(criteria);
        // Called after setCriteria because addCriteriaForRemoveMappedEntity ANDs onto the criteria
        // already set. A later setCriteria would discard the mapped-entity filter.
        addCriteriaForRemoveMappedEntity(cardHistoryQuery,cardhistoryTable.getTableAlias());
        // This ENTRY_ID ordering only serves direct use. Each caller in this class that wraps the
        // query as a derived table removes it first.
        cardHistoryQuery.addSortColumn(new SortColumn(Column.getColumn(cardhistoryTable.getTableAlias(), "ENTRY_ID"), true));
        return cardHistoryQuery;
    }

    /**
     * Returns ids of non-hidden entities that are watchlisted themselves or belong to a domain
     * group marked watchlisted. With isDeletedCriteria true, deleted entities are also left out. A
     * failure is logged and yields the ids collected so far, usually none. A null
     * isDeletedCriteria fails on unboxing inside the try and gives an empty list.
     */
    public static List<Long> getWatchlistedEntites(Boolean isDeletedCriteria) {
        List<Long> entityIds = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));

            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));

            query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "OBJECT_GUID"));

            query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_MEMBER_OBJECTGUID"));

            // The member and group tables are joined in only so that the group's IS_WATCHLISTED
            // can take part in the criteria. Only ENTITY_ID is read back from the rows.
            query.addJoin( new Join("UEBAUniqueEntitiesTable", "UEBADomainGroupMemberDetails", new String[]{"ENTITY_ID"} , new String[]{"ENTITY_ID"}, 1));

            query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "OBJECT_GUID"));

            query.addJoin( new Join("UEBADomainGroupMemberDetails", "UEBADomainGroupDetails", new String[]{"GROUP_ID"} , new String[]{"GROUP_ID"}, 1));

            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_HIDDEN"), false, 0);
            if(isDeletedCriteria) {
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), false, 0));
            }

            Criteria entityWatchListCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_WATCHLISTED"), true, 0);
            Criteria groupWatchListCriteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "IS_WATCHLISTED"), true, 0);
            // The hidden and deleted filters are combined through DBUtil.combineCriteria with
            // (entity watchlisted OR group watchlisted). Example: a visible entity that is not
            // watchlisted itself but sits in a watchlisted group is returned.
            criteria = DBUtil.combineCriteria(criteria, entityWatchListCriteria.or(groupWatchListCriteria));
            query.setCriteria(criteria);

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator<?> iterator = dataObject.getRows("UEBAUniqueEntitiesTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                entityIds.add(((Long) row.get("ENTITY_ID")));
            }
        }   catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return entityIds;
    }

    /**
     * Builds the paged entity list for one card. Every UEBAUniqueEntitiesTable row of the
     * requested type is joined to its peak-score row from cardHistoryPeakScoreDerivedQuery and to
     * the caller's entityTable, then filtered, searched, sorted and ranged. Returns null when
     * building fails.
     */
    private static SelectQuery entityAndRiskScoreDetailQuery(Table entityTable, List<Column> colList, Long cardId, Long entityId, int[] entityType, int comparator, long startTime, long endTime, String entities, Criteria criteria, String[] sortcolumn, boolean[] isAsc, JSONArray searchdataArray, int from, int range, Boolean is_hidden) {

        try {
            SelectQuery cardHistorySubquery = cardHistoryPeakScoreDerivedQuery(cardId, entityType, comparator, startTime, endTime,is_hidden);
            // Sort columns are removed so the derived table carries no ordering of its own; the
            // outer query below sets the order.
            for (Object sCol : cardHistorySubquery.getSortColumns()) {
                cardHistorySubquery.removeSortColumn((SortColumn) sCol);
            }
            DerivedTable cardHistoryDerivedTable = new DerivedTable("cardhistoryDerivedTable", cardHistorySubquery);

            Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable","uniqueentitiesTable");
            SelectQuery query = new SelectQueryImpl(uniqueEntitiesTable);

            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"));

            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "DOMAIN_NAME"));

            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"));

            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_HIDDEN"));

            // These values come from the peak row. When they come back null,
            // entityAndRiskScoreDetailJson reports RISK_SCORE as 0 and leaves LAST_UPDATE unset.
            query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTRY_ID"));
            query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"));
            Column riskscoreCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"), 100);
            riskscoreCol.setColumnAlias("RISK_SCORE");
            riskscoreCol.setDataType("INTEGER");
            query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTRY_DATE"));
            query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "lastupdate"));
            query.addSelectColumns(colList);

            // Both joins start from uniqueEntitiesTable on ENTITY_ID with join type 1. entityTable
            // supplies the caller's colList columns and every sort column not routed elsewhere
            // below.
            Criteria subTableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTITY_ID"), 0);
            Join subTableJoin = new Join(uniqueEntitiesTable, cardHistoryDerivedTable, subTableJoinCriteria, 1);
            query.addJoin(subTableJoin);

            Criteria entitytableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(entityTable.getTableAlias(), "ENTITY_ID"), 0);
            Join entitytablejoin = new Join(uniqueEntitiesTable, entityTable, entitytableJoinCriteria, 1);
            query.addJoin(entitytablejoin);

            // The entity type uses the caller's comparator. The IS_DELETED test is OR-ed with a
            // comparison of the derived RISK_SCORE against null, and the result is ANDed with
            // IS_HIDDEN equal to is_hidden, so the same builder lists either visible or hidden
            // entities.
            Criteria crit = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"), entityType, comparator);

            Criteria criteria1 = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"), false, 0);
            criteria1 = criteria1.or(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"), null, 1));
            criteria1= criteria1.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"IS_HIDDEN"),is_hidden, 0));

            crit = crit.and(criteria1);

            // An entityId of -1 adds no single-entity filter.
            if (entityId != -1) {
                crit = crit.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), entityId, 0));
            }

            // Only search entries whose searchColumn is ENTITY_NAME are applied. Each uses its own
            // searchOperator code and is ANDed in; entries for other columns are ignored. An entry
            // without searchColumn ends building with an exception, which is logged below, and
            // null is returned.
            if (searchdataArray != null) {

                for (int i = 0; i < searchdataArray.length(); i++) {
                    JSONObject searchdata = searchdataArray.getJSONObject(i);
                    String col = searchdata.optString("searchColumn", null);
                    if (col.equalsIgnoreCase("ENTITY_NAME")) {
                        crit = crit.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"), searchdata.get("searchValue"), searchdata.getInt("searchOperator"), false));
                    }
                }
            }
            // The caller's criteria are merged before setCriteria, so the mapped-entity filter
            // added next is appended to the complete set.
            crit = DBUtil.combineCriteria(crit, criteria);
            query.setCriteria(crit);
            addCriteriaForRemoveMappedEntity(query,uniqueEntitiesTable.getTableAlias());
            // Each sort name is routed to the table that holds it. ENTITY_NAME goes to the
            // entities table; RISK_SCORE, LAST_UPDATE and ENTRY_DATE go to the derived peak row;
            // anything else goes to entityTable. isAsc[i] gives the direction for sortcolumn[i],
            // so isAsc must be at least as long as sortcolumn.
            if (sortcolumn != null) {

                for (int i = 0; i < sortcolumn.length; i++) {
                    SortColumn sortcol;
                    String colname = sortcolumn[i];
                    boolean isasc = isAsc[i];
                    if (colname.equalsIgnoreCase("ENTITY_NAME")) {
                        sortcol = new SortColumn(uniqueEntitiesTable.getTableAlias(),colname, isasc);
                    } else if (colname.equalsIgnoreCase("RISK_SCORE")) {
                        sortcol = new SortColumn(cardHistoryDerivedTable.getTableAlias(), colname, isasc);
                    } else if (colname.equalsIgnoreCase("LAST_UPDATE") || colname.equalsIgnoreCase("ENTRY_DATE")) {
                        sortcol = new SortColumn(cardHistoryDerivedTable.getTableAlias(), colname, isasc);
                    } else {
                        sortcol = new SortColumn(Column.getColumn(entityTable.getTableAlias(), colname), isasc);
                    }
                    query.addSortColumn(sortcol);
                }
            }

            // A from of -1 replaces paging with Range(1, -1). Any other value selects Range(from,
            // range).
            if (from == -1) {
                Range range1 = new Range(1, -1);
                query.setRange(range1);
            } else {
                Range range1 = new Range(from, range);
                query.setRange(range1);
            }
            return query;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Runs the detail query through DBUtil.cvtModel and turns each row into JSON keyed by column
     * alias. It then adds LAST_UPDATE formatted for the request locale, IMAGE from the domain's AD
     * user table, IS_WATCHLISTED, IS_NOTE, and the role-masked ENTITY_NAME and DOMAIN_NAME. The
     * watchlist is read once before the loop. A failure is logged and the rows built so far are
     * returned.
     */
    public static JSONArray entityAndRiskScoreDetailJson(Table entityTable, List<Column> colList, Long cardId, Long entityID, int[] entityType, int comparator, String entities, long startTime, long endTime, Criteria criteria, String[] sortcolumn, boolean[] isAsc, JSONArray searchdataArray, int from, int range,Boolean is_hidden, ClientRequest cReq) {
        JSONArray returnArray = new JSONArray();
        try {


            SelectQuery query = entityAndRiskScoreDetailQuery(entityTable, colList, cardId, entityID, entityType, comparator, startTime, endTime, entities, criteria, sortcolumn, isAsc, searchdataArray, from, range,is_hidden);
            CVTableModel model = DBUtil.cvtModel(query);
            // A from past the total record count returns an empty array before any per-row work.
            // Example: a total of 40 and a from of 41 give [].
            if(from > model.getTotalRecordsCount())
                return returnArray;
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();

            List<Long> watchListedUserIds = getWatchlistedEntites(false);
            SimpleDateFormat format = new SimpleDateFormat(DateTimeUtil.getDateFormat());
            for (int i = 0; i < rowcount; i++) {
                HashMap row = (HashMap) model.getRow(i);
                JSONObject obj = new JSONObject();
                for (Column column : columns) {
                    // Aliased columns keep their own alias and others use the alias of the wrapped
                    // column, so derived columns keep names such as RISK_SCORE and lastupdate.
                    // Null cells become JSONObject.NULL, so every selected key is present.
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                }
                // JSONObject.NULL prints as "null", so this string test finds entities with no
                // peak row and reports their score as 0.
                if(obj.get("RISK_SCORE").toString().equalsIgnoreCase("null"))
                    obj.put("RISK_SCORE",0);


                // LAST_UPDATE is only added when lastupdate is present. It is parsed as a long and
                // formatted with the request locale.
                if(!obj.get("lastupdate").toString().equalsIgnoreCase("null"))
                    obj.put("LAST_UPDATE",DateTimeUtil.formatDate(Long.parseLong(obj.get("lastupdate").toString()),cReq.getLocale()));

                // The avatar lookup needs the unmasked domain name. getADUsersColumnValues matches
                // the ENTITY_ID column of that domain's AD user table and may return null, in
                // which case IMAGE is not added.
                if(!obj.get("DOMAIN_NAME").toString().equalsIgnoreCase("null")) {
                    String entityId = obj.get("ENTITY_ID").toString();
                    String domainName = obj.get("DOMAIN_NAME").toString();
                    Row adRow = DashboardUtil.getADUsersColumnValues(domainName, "ENTITY_ID", entityId);
                    if(adRow != null) {
                        obj.put("IMAGE",adRow.get("IMAGE_PATH"));
                    }
                }

                // An empty name is replaced by the literal "Unknown" before masking. A JSON null
                // name makes getString throw, which ends the loop.
                String entityName = obj.getString("ENTITY_NAME");
                if (entityName.isEmpty()) entityName = "Unknown";



                // List.contains only matches when the row's ENTITY_ID object is a Long equal to a
                // watchlisted id.
                if(watchListedUserIds.contains(obj.get("ENTITY_ID"))) {
                    obj.put("IS_WATCHLISTED", true);
                } else {
                    obj.put("IS_WATCHLISTED", false);
                }

                // Masking runs after the avatar lookup, which needed the real DOMAIN_NAME.
                // ENTITY_TYPE 1 is masked as a host name and any other type as a user name.
                obj.put("ENTITY_NAME" , DataMaskUtil.getHashValue(entityName,obj.getInt("ENTITY_TYPE")==1?"HOSTNAME":"USERNAME", cReq.getRoleName()));
                obj.put("DOMAIN_NAME",DataMaskUtil.getHashValue(obj.getString("DOMAIN_NAME"),"DOMAIN", cReq.getRoleName()));
                // IS_NOTE follows the visibility rules of getNotesDataObject, so it only reflects
                // notes the requesting user may see.
                obj.put("IS_NOTE", DashboardUtil.existNotes(Long.valueOf(obj.getLong("ENTITY_ID")), cReq));
                returnArray.put(obj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnArray;
    }

    /**
     * Lists watchlisted entities with their peak score for one card, as maps filled by
     * DBRetriever.executeQueryCV. It reuses entityAndRiskScoreDetailQuery for visible entities
     * with no single-entity filter, then ANDs a watchlist condition onto that query's criteria.
     * Returns an empty list on failure.
     */
    public static List<Map<String, Object>> entityAndRiskScoreDetailList(Table entityTable, List<Column> colList, Long cardId, int[] entityType, int comparator, String entities, long startTime, long endTime, Criteria criteria, String[] sortcolumn, boolean[] isAsc, JSONArray searchdataArray, int from, int range) {
        List<Map<String, Object>> returnArrayList = new ArrayList<>();
        try {
            // Same table name and alias as inside entityAndRiskScoreDetailQuery, so the conditions
            // added here refer to the columns of the query it built.
            Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable", "uniqueentitiesTable");
            SelectQuery query = entityAndRiskScoreDetailQuery(entityTable, colList, cardId, -1l, entityType, comparator, startTime, endTime, entities, criteria, sortcolumn, isAsc, searchdataArray, from, range,false);
            Criteria selectCriteria = query.getCriteria();
            // When the first requested type is 0, watchlisting comes from getWatchlistedEntites,
            // which also counts group watchlisting. Other types test the entity's own
            // IS_WATCHLISTED flag. Only entityType[0] is checked, so an empty array throws here
            // and an empty list is returned.
            if(entityType[0] == 0) {
                List<Long> watchListedUserIds = getWatchlistedEntites(false);
                Criteria watchListGroupCriteria = new Criteria(new Column(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), watchListedUserIds.toArray(), 8);
                selectCriteria = selectCriteria.and(watchListGroupCriteria);
            } else {
                selectCriteria = selectCriteria.and(new Criteria(new Column(uniqueEntitiesTable.getTableAlias(), "IS_WATCHLISTED"), Boolean.TRUE, 0));
            }
            query.setCriteria(selectCriteria);
            DBRetriever.executeQueryCV(query, returnArrayList);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnArrayList;
    }

    /**
     * Counts entities per score band for one card. The visible peak-score query is rendered to SQL
     * and wrapped by the database-specific riskScoreDistribution native query with
     * distributionRange. Each result row becomes {rangeString, count, rangeMin, rangemax}, read by
     * column position 1 to 4.
     */
    public static JSONArray riskScoreDistribution(Long cardId, int[] entityType, int comparator, long startTime, long endTime, int noOfEntity, int distributionRange) {
        JSONArray riskscordistributionArray = new JSONArray();
        Connection connection = null;
        DataSet dataset = null;
        String finalQuery;
        String entityScoreTable = "entityScoreTable";
        try {
            //to get entities and its risk score with null score for not involved card
            SelectQuery peakScoreQuery = cardHistoryPeakScoreDerivedQuery(cardId, entityType, comparator, startTime, endTime,false);
            for (Object sCol : peakScoreQuery.getSortColumns()) {
                peakScoreQuery.removeSortColumn((SortColumn) sCol);
            }
            // Entities without a peak row in the window are absent from that SQL, so their number
            // is derived here. Example: noOfEntity 50 with 12 peak rows gives 38, and a band
            // starting at 0 that counted 5 reports 43. noOfEntity is taken from the caller as
            // given.
            int peakscoreentityCount = DBUtil.countofQuery(peakScoreQuery);
            int noscoreentityCount = noOfEntity - peakscoreentityCount;
            // The SelectQuery is turned into SQL text because the native distribution query embeds
            // it as a string under the alias entityScoreTable.
            String peakScoreQueryStr = RelationalAPI.getInstance().getSelectSQL(peakScoreQuery);
            finalQuery = DBUtil.getNativeQueryImpl().riskScoreDistribution(peakScoreQueryStr, entityScoreTable, distributionRange);
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(finalQuery, connection);
                while (dataset.next()) {
                    JSONObject scoreRangeObject = new JSONObject();
                    scoreRangeObject.put("rangeString", dataset.getAsString(1));
                    scoreRangeObject.put("count", dataset.getAsLong(2));
                    scoreRangeObject.put("rangeMin", dataset.getAsLong(3));
                    scoreRangeObject.put("rangemax",dataset.getAsLong(4));
                    // Only the band whose rangeMin is 0 receives the entities without a score. If
                    // no band starts at 0, they are not counted in any band.
                    if (Integer.parseInt(scoreRangeObject.get("rangeMin").toString()) == 0)
                        scoreRangeObject.put("count", (dataset.getAsLong(2)) + noscoreentityCount);

                    riskscordistributionArray.put(scoreRangeObject);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                //closing the  dataset and connection.
                DBUtil.closeDataSetAndConnection(dataset, connection);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return riskscordistributionArray;
    }

    /**
     * For each entity of the requested type within this card and ENTRY_DATE window, computes
     * (highest score minus average score) times 100 through FLOAT_CAST_INT_FLOOR, typed as integer
     * RISK_SCORE_GAIN. Example: scores 0.2, 0.4 and 0.9 average 0.5, so the gain is 0.4 and enters
     * the function as 40. An entity with a single row has a gain of 0.
     */
    private static SelectQuery cardHistoryRiskScoreGainDerivedQuery(Long cardId, int[] entityType, int comparator, long startTime, long endTime) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));

        query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));

        //peak score minus average score for each entity
        Column scoregainCal = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").maximum(), Column.getColumn("UEBAUserCardHistory", "RISK_SCORE").average());
        Column scoregainMul = Column.createOperation(Operation.operationType.MULTIPLY, scoregainCal, 100);
        Column scoregainCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", new Object[]{scoregainMul});
        scoregainCol.setColumnAlias("RISK_SCORE_GAIN");
        scoregainCol.setType(4);
        query.addSelectColumn(scoregainCol);

        List<Column> groupList = new ArrayList<>();
        groupList.add(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
        GroupByClause gr = new GroupByClause(groupList);
        query.setGroupByClause(gr);


        Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), entityType, comparator);

        crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), new Long[]{startTime, endTime}, 14));

        crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"),cardId,0));
        query.setCriteria(crit);

        return query;
    }

    /**
     * Lists entities with their score gain for one card. It is built like the peak-score listing
     * but on the gain derived table, and run through the TableViewManager custom view. Only
     * ENTITY_NAME is masked for roleName. Without sort columns, it sorts by RISK_SCORE_GAIN with
     * the ascending flag false.
     */
    public static JSONArray riskScoreGainDetail(Table entityTable, List<Column> colList, Long cardId, int[] entityType, int comparator, long startTime, long endTime, String[] sortcolumn, boolean[] isAsc, int from, int range, String roleName) {
        JSONArray riskscoreGainArray = new JSONArray();
        try {
            SelectQuery cardHistorySubquery = cardHistoryRiskScoreGainDerivedQuery(cardId, entityType, comparator, startTime, endTime);
            DerivedTable cardHistoryDerivedTable = new DerivedTable("cardhistoryDerivedTable", cardHistorySubquery);

            Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable", "uniqueentitiesTable");

            SelectQuery query = new SelectQueryImpl(uniqueEntitiesTable);

            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"));

            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_HIDDEN"));

            query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE_GAIN"));

            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "DOMAIN_NAME"));
            query.addSelectColumns(colList);

            Criteria subTableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTITY_ID"), 0);
            Join subTableJoin = new Join(uniqueEntitiesTable, cardHistoryDerivedTable, subTableJoinCriteria, 1);
            query.addJoin(subTableJoin);

            Criteria entitytableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(entityTable.getTableAlias(), "ENTITY_ID"), 0);
            Join entitytablejoin = new Join(uniqueEntitiesTable, entityTable, entitytableJoinCriteria, 1);
            query.addJoin(entitytablejoin);

            Criteria crit = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"), entityType, comparator);

            // Same deleted and hidden filter shape as the peak-score listing, but hidden entities
            // are always excluded here and the null comparison targets RISK_SCORE_GAIN.
            Criteria criteria1 = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"), false, 0);
            criteria1 = criteria1.or(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE_GAIN"), null, 1));
            criteria1 = criteria1.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_HIDDEN"), false, 0));
            crit = crit.and(criteria1);
            query.setCriteria(crit);

            if (from == -1) {
                Range range1 = new Range(1, -1);
                query.setRange(range1);
            } else {
                Range range1 = new Range(from, range);
                query.setRange(range1);
            }

            // ENTITY_NAME sorts on the entities table, RISK_SCORE_GAIN on the derived gain table,
            // and anything else on entityTable. isAsc must be at least as long as sortcolumn.
            if (sortcolumn != null) {
                for (int i = 0; i < sortcolumn.length; i++) {
                    SortColumn sortcol;
                    String colname = sortcolumn[i];
                    boolean isasc = isAsc[i];
                    if (colname.equalsIgnoreCase("ENTITY_NAME")) {
                        sortcol = new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), colname), isasc);
                    } else if (colname.equalsIgnoreCase("RISK_SCORE_GAIN")) {
                        sortcol = new SortColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), colname), isasc);
                    } else {
                        sortcol = new SortColumn(Column.getColumn(entityTable.getTableAlias(), colname), isasc);
                    }
                    query.addSortColumn(sortcol);
                }
            } else {
                query.addSortColumn(new SortColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE_GAIN"), false));
            }

            // The custom view returns the ranged page. Rows are converted with the same alias rule
            // as entityAndRiskScoreDetailJson.
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();

            for (long i = 0; i < rowcount; i++) {
                HashMap row = (HashMap) model.getRow(i);
                JSONObject obj = new JSONObject();
                for (Column column : columns) {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                }
                // Entity type 1 is masked as a host name and other types as a user name. The name
                // is stringified first, so a JSON null name is masked as "null".
                if (obj.has("ENTITY_NAME")) {
						obj.put("ENTITY_NAME", DataMaskUtil.getHashValue(String.valueOf(obj.get("ENTITY_NAME")), obj.getInt("ENTITY_TYPE") == 1 ? "HOSTNAME" : "USERNAME", roleName));
					}
                    riskscoreGainArray.put(obj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return riskscoreGainArray;
    }

    /**
     * Builds an anomaly-count series for one card. DateHistogram picks a slice size,
     * getXCoordinates yields bucket boundaries, the native anomalyTrendsQuery receives the buckets
     * as (start, next start - 1) pairs, and each bucket start gets its returned count or 0. The
     * result holds POINT_INTERVAL, TIME_SLICE and COORDINATES_DATA as [time, count] pairs.
     */
    public static JSONObject anomalyCountTrendsData(Long cardId, int[] entityType, String comparator, long startTime, long endTime) {
        JSONObject returnObj = new JSONObject();
        JSONObject object = DateHistogram.getTimeSlice(startTime, endTime);
        long sliceValue = object.getLong("sliceValue");
        String timeSliceSelected = object.optString("timeSlice", null);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(startTime));
        JSONObject startPoint = new JSONObject();
        startPoint.put("YEAR", calendar.get(Calendar.YEAR));
        startPoint.put("MONTH", calendar.get(Calendar.MONTH));
        startPoint.put("DAY", calendar.get(Calendar.DAY_OF_MONTH));
        startPoint.put("HOUR", calendar.get(Calendar.HOUR));
        startPoint.put("MINUTE", calendar.get(Calendar.MINUTE));

        List<Long> xCoordinates = getXCoordinates(startTime, endTime, timeSliceSelected, sliceValue);

        StringBuilder coordinates = new StringBuilder();
        // Each pair runs from one boundary to one millisecond before the next. Example: boundaries
        // 1000, 5000 and 9000 give "(1000,4999),(5000,8999),", and the trailing comma is cut off
        // when the string is passed on.
        for (int i = 0; i < xCoordinates.size() - 1; i++) {
            coordinates.append("(").append(xCoordinates.get(i)).append(",").append((xCoordinates.get(i + 1) - 1)).append(")");
            coordinates.append(",");
        }
        Connection connection = null;
        DataSet dataSet = null;
        try {
            // The hidden entity ids are handed to the native query together with the card, types
            // and window.
            List<Long> hiddenEntityIds = getHiddenEntityIds();

            connection = RelationalAPI.getInstance().getConnection();
            // Taking the substring up to the last comma drops the trailing separator. With fewer
            // than two boundaries the string is empty, lastIndexOf gives -1, and the exception
            // lands in the catch, leaving returnObj empty.
            String trendsQuery = DBUtil.getNativeQueryImpl().anomalyTrendsQuery(cardId, entityType, comparator, startTime, endTime, coordinates.substring(0, coordinates.lastIndexOf(",")),hiddenEntityIds);
            dataSet = RelationalAPI.getInstance().executeQuery(trendsQuery, connection);
            Map<Long, Long> trendsData = new HashMap<>();
            while (dataSet.next()) {
                // Column 2 is the bucket start and column 1 its count. Keying by start lets
                // buckets with no row default to 0 below.
                trendsData.put(dataSet.getAsLong(2), Long.parseLong(dataSet.getValue(1).toString()));
            }

            JSONArray coordinatesData = new JSONArray();
            for (int i = 0; i < xCoordinates.size() - 1; i++) {
                JSONArray coordinate = new JSONArray();
                long time = xCoordinates.get(i);
                coordinate.put(time);
                coordinate.put(trendsData.getOrDefault(time, 0L));
                coordinatesData.put(coordinate);
            }
            // The first point's time is replaced by the rounded start, like the later boundaries.
            // Its count still covers the range from the exact startTime.
            Date temp = DateHistogram.getRoundedDate(new Date(startTime), timeSliceSelected);
            coordinatesData.getJSONArray(0).put(0, temp.getTime());
            returnObj.put("POINT_INTERVAL", object.getLong("sliceValue"));
            returnObj.put("TIME_SLICE", object.optString("timeSlice", null));
            returnObj.put("COORDINATES_DATA", coordinatesData);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection, null);
        }
        return returnObj;
    }

    /**
     * Returns the raw startTime, then each calendar step after the rounded start that is still
     * before endTime, then endTime + 1000. Example: with hourly steps, a start of 10:20 that
     * getRoundedDate rounds to 10:00, and an end of 13:05, it returns 10:20, 11:00, 12:00, 13:00
     * and 13:05 plus one second. Consecutive entries bound the buckets.
     */
    private static List<Long> getXCoordinates(long startTime, long endTime, String timeSliceSelected, long sliceValue) {
        ArrayList<Long> xCoordinates = new ArrayList<>();
        try {
            xCoordinates.add(startTime);
            Date temp = DateHistogram.getRoundedDate(new Date(startTime), timeSliceSelected);
            // getCalendarInterval supplies the Calendar field that Calendar.add steps by, so month
            // and year steps follow real calendar lengths.
            int calendarInterval = DateHistogram.getCalendarInterval(timeSliceSelected);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(temp);
            calendar.add(calendarInterval, 1);
            // The loop stops at the first step that is not before endTime. A failure part way
            // leaves only the entries added so far, without the final endTime + 1000.
            for (long i = calendar.getTimeInMillis(); i < endTime; i = calendar.getTimeInMillis()) {
                xCoordinates.add(i);
                calendar.add(calendarInterval, 1);
            }
            xCoordinates.add(endTime + 1000);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return xCoordinates;
    }

    /**
     * Runs the native getAnomalyCountQuery for the card, the type comparator string, the window
     * and the hidden entity ids, and returns the first column of the first row. No row or any
     * failure gives 0. The finally block still closes the data set and connection after the early
     * return.
     */
    public static long getAnomalyCountOfCard(Long cardId, int[] entityType, String comparator, long startTime, long endTime) {
        Connection connection = null;
        DataSet dataSet = null;
        String recursiveQuery;

        try {
            List<Long> hiddenEntityIds = getHiddenEntityIds();
            recursiveQuery = DBUtil.getNativeQueryImpl().getAnomalyCountQuery(cardId, entityType, comparator, startTime, endTime, hiddenEntityIds);

            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(recursiveQuery, connection);

            if (dataSet.next()) {
                return dataSet.getAsLong(1);
            } else
                return 0;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection, null);
        }

        return 0;
    }

    /**
     * Builds one entity's peak-score series on one card. Its history rows in the window are read
     * in ENTRY_DATE order and walked into the buckets from getXCoordinates. Each point carries x,
     * the bucket's highest score times 100 as y, and that peak's ENTRY_ID as id. IS_DATA_AVAILABLE
     * becomes true once any bucket receives a row.
     */
    public static JSONObject entityAnamolyTrendsData(Long cardId, Long entityId, long startTime, long endTime) {
        JSONObject returnObj = new JSONObject();
        try {
            JSONObject object = DateHistogram.getTimeSlice(startTime, endTime);
            long sliceValue = object.getLong("sliceValue");
            String timeSliceSelected = object.optString("timeSlice", null);

            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"));
            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "RISK_SCORE"));
            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
            // Ascending ENTRY_DATE order is required. The bucket walk below advances one index and
            // never looks back, so unsorted rows would land in the wrong bucket.
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), true));
            // Unlike the card-level queries, this one bounds ENTRY_DATE with two separate criteria
            // and applies no hidden or mapped-entity filter.
            Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), startTime, 4);
            crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), endTime, 6));
            crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), entityId, 0));
            crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0));
            query.setCriteria(crit);

            DataObject dobj = CommonUtil.getPersistence().get(query);
            JSONArray requiredRows = new JSONArray();

            if (!dobj.isEmpty()) {
                Iterator iter = dobj.getRows("UEBAUserCardHistory");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    JSONObject eachRow = new JSONObject();
                    // Values are stored as strings and read back with getLong and getDouble, which
                    // org.json parses from numeric strings.
                    eachRow.put("ENTRY_DATE", row.get("ENTRY_DATE").toString());
                    eachRow.put("RISK_SCORE", row.get("RISK_SCORE").toString());
                    eachRow.put("ENTRY_ID", row.get("ENTRY_ID").toString());
                    requiredRows.put(eachRow);
                }
            }

            JSONArray yValues = new JSONArray();

            int index = 0;
            List<Long> xCoordinates = getXCoordinates(startTime, endTime, timeSliceSelected, sliceValue);
            JSONArray coordainatesData = new JSONArray();
            long nextCoordinate = 0;
            boolean isDataAvailable = false;

            for (int i = 0; i < xCoordinates.size() - 1; i++) {

                // currentY and entryId start as null, and org.json drops keys put with a null
                // value, so the point of an empty bucket carries only x.
                Integer currentY = null;
                Long entryId = null;
                long currentCoordinate = xCoordinates.get(i);
                // nextCoordinate bounds this bucket. The loop below consumes every remaining row
                // dated before it, scales each score by 100 and truncates it with the int cast.
                // Only a strictly higher score replaces the current one, so ties keep the earliest
                // row's id. Example: rows 0.3 and 0.7 in the first bucket and 0.5 in the second
                // give y values 70 and 50.
                nextCoordinate = xCoordinates.get(i + 1);
                // peak score of the rows falling before the next coordinate
                for (; requiredRows.length() > index && Long.valueOf(requiredRows.getJSONObject(index).getLong("ENTRY_DATE")).compareTo(Long.valueOf(nextCoordinate)) < 0; index++) {
                    int tempRiskScore = (int) (requiredRows.getJSONObject(index).getDouble("RISK_SCORE") * 100);
                    if (currentY == null || currentY < tempRiskScore) {
                        isDataAvailable = true;
                        currentY = tempRiskScore;
                        entryId = requiredRows.getJSONObject(index).getLong("ENTRY_ID");
                    }
                }
                JSONObject coordinates = new JSONObject();
                coordinates.put("id", entryId);
                coordinates.put("y", currentY);
                coordinates.put("x", currentCoordinate);
                coordainatesData.put(coordinates);
            }
            Date temp = DateHistogram.getRoundedDate(new Date(startTime), timeSliceSelected);
            // Same first-point rounding as anomalyCountTrendsData. With fewer than two boundaries
            // there is no point 0, so this call throws and an empty object is returned.
            coordainatesData.getJSONObject(0).put("x", temp.getTime());
            returnObj.put("POINT_START", startTime);
            returnObj.put("Y_VALUES", yValues);
            returnObj.put("IS_DATA_AVAILABLE", isDataAvailable);
            returnObj.put("POINT_INTERVAL", object.get("sliceValue"));
            returnObj.put("TIME_SLICE", object.get("timeSlice"));
            returnObj.put("COORDINATES_DATA", coordainatesData);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return returnObj;
    }

    /**
     * Lists the anomalies behind one card's history entries in the window. The ENTRY_ID selection
     * is rendered to SQL and passed to entryAnomalyHistory, which embeds it in its native query.
     * For a specific entity, the entries of the unique entities approved as mapped to it are
     * included; an entityId of -1 takes all entities.
     */
    public static JSONArray entityAnomalyHistory(Long entityId, Long cardId, long startTime, long endTime, String sortcolumn, String sortorder, String searchcolumn, Object searchvalue, ClientRequest cReq) {

        JSONArray entityanomalyhistoryArray = new JSONArray();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));

            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));

            Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0);
            crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), new Long[]{startTime, endTime}, 14));
            if(entityId != -1L) {
                crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), DashboardUtil.getMappedEntityIdsFromADEntity(entityId).toArray(), 8));
            }
            query.setCriteria(crit);

            String entryIdStrQuery = RelationalAPI.getInstance().getSelectSQL(query);
            entityanomalyhistoryArray = entryAnomalyHistory(entryIdStrQuery, sortcolumn, sortorder, searchcolumn, searchvalue, cReq);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return entityanomalyhistoryArray;
    }

    /**
     * entryidStr is either SQL that selects ENTRY_IDs or a single id as text. It is passed to the
     * native entryAnoamlyHistoy query together with the optional WHERE and ORDER BY fragments and
     * the language suffix. Each row becomes ANOMALY_ID, ANOMALY_SCORE, CARD_ID, ENTRY_ID and
     * CARD_NAME, taken from column positions 1 to 5.
     */
    private static JSONArray entryAnomalyHistory(String entryidStr, String sortcolumn, String sortorder, String searchcolumn, Object searchvalue, ClientRequest cReq) {
        JSONArray threadhistoryArray = new JSONArray();
        DataSet dataset = null;
        Connection connection = null;
        try {
            String query;
            String sortQuery = "";
            String searchQuery = "";
            // sort column and order are written into the SQL, so only plain identifiers and ASC/DESC are accepted
            if (sortcolumn != null && sortcolumn.matches("[A-Za-z0-9_.]+")) {
                sortQuery = " ORDER BY " + sortcolumn + " " + ("DESC".equalsIgnoreCase(sortorder) ? "DESC" : "ASC");
            }
            if (searchcolumn != null && searchcolumn.equalsIgnoreCase("CARD_NAME")) {
                // Only CARD_NAME searches are applied. The localized column is chosen by suffix,
                // and the value goes through DBUtil.escapeDBInputValueWildCard before being
                // wrapped in % signs. Any other search column leaves searchQuery empty.
                searchQuery = " WHERE UEBACardCatalog.CARD_NAME" + cReq.languageSuffix() + " LIKE '%" + DBUtil.escapeDBInputValueWildCard(searchvalue.toString()) + "%' ";
            }

            query = DBUtil.getNativeQueryImpl().entryAnoamlyHistoy(entryidStr, searchQuery, sortQuery, cReq.languageSuffix());
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataset.next()) {

                    JSONObject historyObject = new JSONObject();

                    historyObject.put("ANOMALY_ID", dataset.getAsLong(1));
                    historyObject.put("ANOMALY_SCORE", dataset.getAsLong(2));
                    historyObject.put("CARD_ID", dataset.getAsLong(3));
                    historyObject.put("ENTRY_ID", dataset.getAsLong(4));
                    historyObject.put("CARD_NAME", dataset.getAsString(5));
                    threadhistoryArray.put(historyObject);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                //closing the  dataset and connection.
                DBUtil.closeDataSetAndConnection(dataset, connection);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return threadhistoryArray;

    }

    /**
     * Runs the native sessionAnomalyPopupHistory query for one card. It returns historyObject,
     * which maps column 4 to the card name in column 1 and is later looked up by
     * UEBA_BASE_MODEL_ID, and subCategoryId, the distinct column-5 values in first-seen order.
     * Both are stored as a plain Map and List, which riskscoreAnomalyThreadHistory casts back.
     */
    private static JSONObject entryAnomalyPopupHistory(String cardidStr, ClientRequest cReq) {
        JSONObject threadHistoryObject = new JSONObject();
        DataSet dataset = null;
        Connection connection = null;
        try {
            String query;
            query = DBUtil.getNativeQueryImpl().sessionAnomalyPopupHistory(cardidStr, cReq.languageSuffix());

            try {
                Map<Long, String> historyObject = new HashMap<>();
                List<Long> subCategoryIds = new ArrayList<>();
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataset.next()) {
                    historyObject.put(dataset.getAsLong(4), dataset.getAsString(1));
                    // List.contains skips repeats while keeping first-seen order. The size of this
                    // list later sets the composite aggregation size in anomalyDetails, one bucket
                    // per sub category.
                    if(!subCategoryIds.contains(dataset.getAsLong(5))) {
                        subCategoryIds.add(dataset.getAsLong(5));
                    }
                }
                threadHistoryObject.putOpt("historyObject", historyObject);
                threadHistoryObject.putOpt("subCategoryId",subCategoryIds);
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                //closing the  dataset and connection.
                DBUtil.closeDataSetAndConnection(dataset, connection);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return threadHistoryObject;

    }

    /**
     * Builds the anomaly thread for one card-history entry. Session details give the card and
     * entity type; the card's popup history gives sub category ids and card names; the relational
     * history gives the anomaly ids; the index returns the top-scoring anomaly of each sub
     * category within the entry's time span. The result is then ordered by listDescOrderSorting on
     * TIME, whatever sort arguments were passed.
     */
    private static JSONArray riskscoreAnomalyThreadHistory(Long entryId, Long lastUpdate, Long entryDate, String sortcolumn, boolean isAsc, ADSResourceBundle rb, ClientRequest cReq) {
        List<JSONObject> sortedResultArray = new ArrayList<>();
        try{
            String pgsqlSort = null;
            String esSortCol = null;
            String sortorder = "ASC";
            // A RISK_SCORE sort is passed to the relational history, any other column to the index
            // query, and a null column defaults to TIME.
            if(sortcolumn == null) {
                esSortCol = "TIME";
            } else if(sortcolumn.equalsIgnoreCase("RISK_SCORE")) {
                pgsqlSort = sortcolumn;
            } else {
                esSortCol = sortcolumn;
            }
            if(!isAsc) {
                sortorder = "DESC";
            }

            //fetching card id and session details for the requested entry id
            JSONObject anomalySessionDetails = getSessionDetailsFromEntryId(entryId);
            // getLong throws when no history row exists for entryId, and the catch then returns an
            // empty array.
            Long cardId = anomalySessionDetails.getLong("cardId");
            //fetching card names by base model id and the sub category ids of the card
            JSONObject anomalyDetailsPqsql = entryAnomalyPopupHistory(cardId.toString(),cReq);

            //fetching anamoly id and all anamoly details like category. anamoly score etc for entry id.
            JSONArray anomalyDetailsPgsqlArray = entryAnomalyHistory(entryId.toString(), pgsqlSort, sortorder ,null, null, cReq);
            List<String> anomalyIdList =  JSONUtil.getValuesofKeyfromArray(anomalyDetailsPgsqlArray,"ANOMALY_ID");

            List<Long> subCategoryIds = (List) anomalyDetailsPqsql.get("subCategoryId");
            Map<Long,String> historyObject = (Map)anomalyDetailsPqsql.get("historyObject");
            //fetching the top scored anomaly of each sub category from ES for the filtered anomaly ids
                List anomalyDetailsEs = anomalyDetailsPopupFromES(subCategoryIds, anomalyIdList, anomalySessionDetails, lastUpdate, entryDate,esSortCol, isAsc,null, null,-1,-1, rb);
            // The from and range arguments of -1 request no paging. The aggregation's own size
            // covers every sub category.
            for (Object term : anomalyDetailsEs) {
                ParsedComposite.ParsedBucket bucket = (ParsedComposite.ParsedBucket) term;
                TopHits topHits = (TopHits) bucket.getAggregations().get("MAXIMUM_VALUE");
                // The MAXIMUM_VALUE top hits holds one hit per bucket: the highest UEBA_SCORE,
                // with the latest TIME breaking ties.
                SearchHit hit = topHits.getHits().getHits()[0];
                Map<String, Object> source = hit.getSourceAsMap();
                if (source != null) {
                    JSONObject anomalyData = new JSONObject();
                    anomalyData.put("ANOMALY_ID", hit.getId());
                    anomalyData.put("TIME", source.get("TIME"));
                    // UEBA_SCORE is scaled by 100 like the relational scores, so 0.82 becomes
                    // about 82 after float multiplication.
                    anomalyData.put("ANOMALY_SCORE", Float.parseFloat(source.get("UEBA_SCORE").toString()) * 100);
                    // The card name is looked up by base model id. When the card history has none,
                    // the sub category name is used, and resource keys starting with
                    // ueba.sub_category. are resolved to their report name through rb.
                    String cardName = historyObject.get(Long.parseLong(source.get("UEBA_BASE_MODEL_ID").toString()));
                    if(cardName==null)
                    {
                        cardName= source.get("UEBA_SUB_CATEGORY_NAME").toString();
                        if(cardName.startsWith("ueba.sub_category."))
                            cardName = rb.getString(cardName + ".sub_category_report_name");
                    }
                    anomalyData.put("CARD_NAME", cardName);
                    anomalyData.put("BASE_MODEL_ID",Long.parseLong(source.get("UEBA_BASE_MODEL_ID").toString()));
                    anomalyData.put("ANOMALY_TYPE", Long.parseLong(source.get("UEBA_ANOMALY_TYPE").toString()));
                    anomalyData.put("UEBA_SUB_CATEGORY_ID",source.get("UEBA_SUB_CATEGORY_ID"));
                    // prepareAnomalyMessageData rewrites UEBA_ANOMALY_MESSAGE inside source for
                    // the request's time zone, bundle and role, so it has to run before the
                    // message is copied out.
                    AnomalyMessageUtil.prepareAnomalyMessageData(source,"UEBA_ANOMALY_MESSAGE",cReq.getTimeZone(),cReq.getRb(),cReq.getRoleName());
                    anomalyData.put("UEBA_ANOMALY_MESSAGE", source.get("UEBA_ANOMALY_MESSAGE"));
                    sortedResultArray.add(anomalyData);
                }
            }
            listDescOrderSorting(sortedResultArray);
        }catch (Exception e){
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return new JSONArray(sortedResultArray);
    }
    /**
     * Sorts the list in place by TIME read as a string, highest first, by negating
     * String.compareTo. Digit strings of equal length order like their numbers, so "9050" comes
     * before "9010". A missing or non-string TIME is logged, and that pair compares as equal.
     */
    public static void listDescOrderSorting(List<JSONObject> list){
        list.sort(new Comparator<JSONObject>(){
            @Override
            public int compare(JSONObject originalList, JSONObject sortedList) {
                String time = null, sortedTime = null;
                try {
                    time = (String) originalList.get("TIME");
                    sortedTime = (String) sortedList.get("TIME");
                }catch (Exception e){
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                    return 0;
                }
                return -time.compareTo(sortedTime);
            }
        });
    }

    /**
     * Runs the composite search from anomalyDetails with retries and returns the ANOMALY_DETAILS
     * buckets, one per sub category that has a matching anomaly. Any failure gives an empty list.
     * Reading a single page is enough because the composite size equals the number of sub category
     * ids.
     */
    public static List<ParsedComposite.ParsedBucket> anomalyDetailsPopupFromES(List<Long> subCategoryIds,List<String> anomalyIdList, JSONObject anomalySessionDetails, Long lastUpdate, Long entryDate, String sortcolumn, boolean isAsc, String searchcolumn, Object searchvalue,int from, int range, ADSResourceBundle rb) {
        List<ParsedComposite.ParsedBucket> terms = new ArrayList<>();
        try {
            ESRetriever esRetriever = anomalyDetails(subCategoryIds, anomalyIdList, anomalySessionDetails, lastUpdate, entryDate, sortcolumn, isAsc, searchcolumn, searchvalue, from, range);
            esRetriever.executeWithRetry();
            ParsedComposite composite = esRetriever.getAggregations().get("ANOMALY_DETAILS");
            terms = composite.getBuckets();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return terms;
    }

    /**
     * Builds the popup search without running it. Documents must be in the given sub categories,
     * carry one of the given ids, fall at or before lastUpdate and match the entity type. Size 0
     * returns no hits; the results come from the ANOMALY_DETAILS composite aggregation over
     * UEBA_SUB_CATEGORY_ID, with a one-hit MAXIMUM_VALUE sub-aggregation limited to the listed
     * source fields.
     */
    public static ESRetriever anomalyDetails(List<Long> subCategoryIds, List<String> anomalyIdList, JSONObject anomalySessionDetails, Long lastUpdate, Long entryDate, String sortcolumn, boolean isAsc, String searchcolumn, Object searchvalue, int from, int range) throws JSONException {
        ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
        String[] anomalyIds = anomalyIdList.toArray(new String[0]);
        BoolQueryBuilder query = new BoolQueryBuilder().must(ESQueryUtil.getTermsQueryBuilder("UEBA_SUB_CATEGORY_ID", subCategoryIds));
        query.must(ESQueryUtil.getIdsQueryBuilder(anomalyIds));
        // The lower bound applies only when entryDate is before lastUpdate. Example: entryDate
        // 5000 and lastUpdate 9000 keep TIME from 5000 to 9000. entryDate 9000 with lastUpdate
        // 9000 keeps everything up to 9000.
        if (entryDate < lastUpdate) {
            query.must(ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder("TIME", entryDate));
        }
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("TIME", lastUpdate));
        // entityType comes from getSessionDetailsFromEntryId, and getLong throws if it is absent.
        query.must(ESQueryUtil.getMatchQueryBuilder("UEBA_ENTITY_TYPE", anomalySessionDetails.getLong("entityType"), "or"));
        if(from!=-1) {
            esRetriever.setRange(from, range);
        }
        esRetriever.setSize(0);
        esRetriever.setQuery(query);
        List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
        sources.add(new TermsValuesSourceBuilder("SUB_CATEGORY_ID").field("UEBA_SUB_CATEGORY_ID").order(SortOrder.ASC));
        CompositeAggregationBuilder aggregationBuilder = new CompositeAggregationBuilder("ANOMALY_DETAILS", sources).size(subCategoryIds.size());
        List<SortBuilder<?>> sortBuilders = new ArrayList<>();
        // Top-hit order is highest UEBA_SCORE first, then newest TIME. Each bucket's single hit is
        // therefore the strongest anomaly and, among equal scores, the latest.
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("UEBA_SCORE", SortOrder.DESC));
        sortBuilders.add(ESQueryUtil.getFieldSortBuilder("TIME", SortOrder.DESC));
        aggregationBuilder.subAggregation(ESQueryUtil.getTopHitsAggregationBuilder("MAXIMUM_VALUE", 1, sortBuilders, new String[]{"UEBA_SEASONALITY_TYPE", "UEBA_AGGREGATION_TYPE", "UEBA_ENTITY_NAME", "UEBA_ENTITY_TYPE", "UEBA_ANOMALY_MESSAGE", "TIME", "UEBA_SCORE", "UEBA_BASE_MODEL_ID", "UEBA_SUB_CATEGORY_ID", "MSGFIELD", "UEBA_SUB_CATEGORY_NAME", "UEBA_ML_TIME_ZONE_ID", "UEBA_FIELD_LIST", "UEBA_CONVERSION_FIELDS", "UEBA_ACTUAL_VALUE", "UEBA_EXPECTED_VALUE", "UEBA_OBTAINED_FIELD", "UEBA_ANOMALY_TYPE"}, new String[0]));
        esRetriever.setAggregation(aggregationBuilder);
        return esRetriever;
    }
    /**
     * Fills the DashboardAnomalyHistoryTable for one entity and card. EmberTableConfig first
     * completes tableInputParams and tableNavigate; the sort, page and first search entry are read
     * from them; riskscoreAnomalyHistoryTableData fetches the merged rows and the total;
     * getEmberTableData shapes them with ANOMALY_ID as the row key. totalcount is written into
     * tableNavigate.
     */
    public static JSONObject entityAnomaliesTableData(Long entityId, Long cardId, long startTime, long endTime,JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq, String fieldName){

        JSONObject tableData = new JSONObject();
        try {
            String tableviewid = "DashboardAnomalyHistoryTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid,tableInputParams,tableNavigate);

            String searchColumn = null;
            Object searchValue = null;

            // These reads rely on buildTableBasicInputData having filled sortColumn, sortOrder,
            // start, rangevalue and searchData. A missing key throws, and an empty object is
            // returned.
            String sortcolumn = tableInputParams.get("sortColumn").toString();
            String sortorder = tableInputParams.get("sortOrder").toString();
            int start = Integer.parseInt(tableNavigate.get("start").toString());
            int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if(!searchData.isEmpty()) {
                searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }

            // start - 1 turns the table's start into the offset passed down. Start 1 becomes
            // offset 0, and start 21 with range 20 asks for the second page of twenty.
            JSONObject anomalyHistoryDetils = riskscoreAnomalyHistoryTableData(entityId,cardId, startTime, endTime, sortcolumn, sortorder, searchColumn, searchValue,start - 1, range,cReq);
            // This is the ArrayList of HashMaps that riskscoreAnomalyHistoryTableData stored with
            // putOpt, cast back here.
            List<HashMap> anomaliesHistory = (List)anomalyHistoryDetils.get("AnomalyHistoryArray");

            tableNavigate.put("totalcount",anomalyHistoryDetils.get("totalcount"));

            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid, anomaliesHistory, tableInputParams, tableNavigate, "ANOMALY_ID", null,cReq,"",fieldName);

        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Merges two sources for one entity's anomalies on a card. The relational history gives ids,
     * card name, score and card id. The index gives time, message, base model and type for the
     * requested page, searched and sorted, and rows are joined by anomaly id. The merged list
     * follows the order of the index hits, and totalcount comes from a second, unpaged index run.
     */
    private static JSONObject riskscoreAnomalyHistoryTableData(Long entityId, Long cardId, long startTime, long endTime, String sortcolumn, String sortorder, String searchcolumn, Object searchvalue, int from, int range,ClientRequest cReq){
        JSONObject retObject = new JSONObject();
        try{
            String pgsqlSort = null;
            String esSortCol = null;
            boolean isAsc = true;
            if(sortcolumn == null) {
                esSortCol = "TIME";
            } else if(sortcolumn.equalsIgnoreCase("RISK_SCORE")) {
                pgsqlSort = sortcolumn;
            } else {
                esSortCol = sortcolumn;
            }
            // Only DESC, in any case, selects descending. A null or any other order is ascending.
            if(sortorder != null && sortorder.equalsIgnoreCase("DESC")) {
                isAsc = false;
            }

            //fetching anamoly id and all anamoly details like category. anamoly score etc for entry id.
            JSONArray anomalyDetailsPgsql = entityAnomalyHistory(entityId, cardId,startTime,endTime,pgsqlSort,sortorder,searchcolumn,searchvalue,cReq);
            //fetch all anamoly ids
            List<String> anomalyids =  JSONUtil.getValuesofKeyfromArray(anomalyDetailsPgsql,"ANOMALY_ID");
            //get last update data of card history table for entity id and card id
            Long lastUpdate = DashboardUtil.lastUpdateofEntity(entityId,cardId,startTime,endTime);
            //retrieving anamoly time and message of each anamoly.
            JSONArray anomalyDetailsEs = anomalyDetailsfromEs(anomalyids,lastUpdate,esSortCol,isAsc,searchcolumn,searchvalue,from,range,cReq);
            //merging the result of pgsql and es on anamoly id
            ArrayList<HashMap> arrayList = new ArrayList<>();
            // lastUpdate from lastUpdateofEntity caps the index search at the entity's newest
            // LAST_UPDATE in the window. A value of 0 keeps only documents with TIME up to 0.
            for(int i=0 ; i< anomalyDetailsEs.length(); i++){
                JSONObject anomalyObjectEs = anomalyDetailsEs.getJSONObject(i);
                // Every index hit carries one of anomalyids because the index query is limited to
                // them, so indexOf finds its relational row. Ids are compared as strings. A
                // repeated id in the relational list resolves to its first occurrence.
                int anomalyIdIndex = anomalyids.indexOf(anomalyObjectEs.get("ANOMALY_ID").toString());
                JSONObject anomalyObjectPqsql = anomalyDetailsPgsql.getJSONObject(anomalyIdIndex);
                HashMap<String, Object> anomalyHistoryObject = new HashMap<>();
                anomalyHistoryObject.put("TIME",anomalyObjectEs.get("TIME"));
                anomalyHistoryObject.put("UEBA_ANOMALY_MESSAGE",anomalyObjectEs.optString("UEBA_ANOMALY_MESSAGE"));
                anomalyHistoryObject.put("ANOMALY_ID",anomalyObjectPqsql.get("ANOMALY_ID"));
                anomalyHistoryObject.put("BASE_MODEL_ID",anomalyObjectEs.get("BASE_MODEL_ID"));
                anomalyHistoryObject.put("ANOMALY_TYPE",anomalyObjectEs.get("ANOMALY_TYPE"));
                anomalyHistoryObject.put("CARD_NAME",anomalyObjectPqsql.get("CARD_NAME"));
                anomalyHistoryObject.put("ANOMALY_SCORE", anomalyObjectPqsql.get("ANOMALY_SCORE"));
                anomalyHistoryObject.put("CARD_ID", anomalyObjectPqsql.get("CARD_ID"));
                // ANOMALY_MESSAGE joins the card name and the prepared message with a <br> for
                // display.
                anomalyHistoryObject.put("ANOMALY_MESSAGE",anomalyHistoryObject.get("CARD_NAME")+"<br>"+anomalyHistoryObject.get("UEBA_ANOMALY_MESSAGE"));
                arrayList.add(anomalyHistoryObject);
            }
            retObject.putOpt("AnomalyHistoryArray",arrayList);
            // The count run passes the raw sortcolumn and no paging. Its total hits, not the page
            // size, become the table's totalcount.
            ESRetriever esRetriever = anomalyDetailsRetriever(anomalyids,lastUpdate,sortcolumn,isAsc,searchcolumn,searchvalue,-1,-1);
            esRetriever.executeWithRetry();
            retObject.put("totalcount", esRetriever.getTotalHits());
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retObject;
    }

    /**
     * Runs anomalyDetailsRetriever and turns each hit, in hit order, into ANOMALY_ID,
     * BASE_MODEL_ID, ANOMALY_TYPE, TIME and the prepared UEBA_ANOMALY_MESSAGE. Failures return
     * what was collected so far.
     */
    public static JSONArray anomalyDetailsfromEs(List<String> anomalyids, Long lastUpdate,String sortcolumn,boolean isAsc,String searchcolumn, Object searchvalue, int from,int range, ClientRequest cReq){
        JSONArray anomalydetailArray=new JSONArray();
        try {
            ESRetriever esRetriever = anomalyDetailsRetriever(anomalyids,lastUpdate,sortcolumn,isAsc,searchcolumn,searchvalue,from,range);
            List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
            for (SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                JSONObject anomalyData = new JSONObject();
                anomalyData.put("ANOMALY_ID",hit.getId());
                anomalyData.put("BASE_MODEL_ID",source.get("UEBA_BASE_MODEL_ID"));
                anomalyData.put("ANOMALY_TYPE",source.get("UEBA_ANOMALY_TYPE"));
                anomalyData.put("TIME",source.get("TIME"));
                AnomalyMessageUtil.prepareAnomalyMessageData(source,"UEBA_ANOMALY_MESSAGE",cReq.getTimeZone(),cReq.getRb(),cReq.getRoleName());
                anomalyData.put("UEBA_ANOMALY_MESSAGE", source.get("UEBA_ANOMALY_MESSAGE"));
                anomalydetailArray.put(anomalyData);

            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return anomalydetailArray;
    }

    /**
     * Builds a plain hit search over ueba_anomalies_*. Ids must be in anomalyids and TIME must be
     * at or before lastUpdate. A search is applied only on UEBA_ANOMALY_MESSAGE, a sort only on
     * TIME or UEBA_ANOMALY_MESSAGE, and paging unless from is -1. The source is limited to the
     * fields that message preparation and the callers read.
     */
    private static ESRetriever anomalyDetailsRetriever(List<String> anomalyids, Long lastUpdate,String sortcolumn,boolean isAsc,String searchcolumn, Object searchvalue, int from,int range){
        String anomalyIds[] = anomalyids.toArray(new String[0]);
        ESRetriever esRetriever  = new ESRetriever("ueba_anomalies_*");
        BoolQueryBuilder query = new BoolQueryBuilder().must(ESQueryUtil.getIdsQueryBuilder(anomalyIds));
        query.must(ESQueryUtil.getLessThanOrEqualToRangeQueryBuilder("TIME", lastUpdate));
        // searchvalue has to be non-null when this column is searched. Search columns other than
        // UEBA_ANOMALY_MESSAGE are ignored.
        if(searchcolumn!=null && searchcolumn.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE"))
            query.must(ESQueryUtil.getContainsWildcardQueryBuilder(searchcolumn, searchvalue.toString()));
        if(sortcolumn!=null && (sortcolumn.equalsIgnoreCase("TIME") || sortcolumn.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE")) ) {
            esRetriever.addSortField(sortcolumn, isAsc);
        }
        if(from!=-1) {
            esRetriever.setRange(from, range);
        }
        esRetriever.setQuery(query);
        esRetriever.setIncludeAndExcludeFields(new String[]{"UEBA_SEASONALITY_TYPE", "UEBA_AGGREGATION_TYPE", "UEBA_ENTITY_NAME", "UEBA_ENTITY_TYPE","TIME", "UEBA_ANOMALY_MESSAGE", "MSGFIELD", "UEBA_ML_TIME_ZONE_ID", "UEBA_FIELD_LIST", "UEBA_CONVERSION_FIELDS", "UEBA_ACTUAL_VALUE", "UEBA_EXPECTED_VALUE", "UEBA_OBTAINED_FIELD","UEBA_SUB_CATEGORY_ID","UEBA_BASE_MODEL_ID","UEBA_ANOMALY_TYPE"},null);

        return esRetriever;
    }

    /**
     * Fetches one anomaly document by id, without the excluded fields, and flattens its source
     * into a JSON object of strings. Type 0 documents lose their message; others have it prepared
     * for the request. Masked fields are hashed for the role, and auditors skip
     * ReportUtil.excludedColumns while masking is active. No hit gives an empty object.
     */
    public static JSONObject anomalyDatafromEs(Long anomalyId, ClientRequest cReq){
        JSONObject retObj = new JSONObject();
        try {
            ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
            esRetriever.setQuery(ESQueryUtil.getIdsQueryBuilder(anomalyId.toString()));
            esRetriever.setIncludeAndExcludeFields(null,new String[]{ "UEBA_CATEGORY_ID", "UEBA_SUB_CATEGORY_GROUP_ID", "UEBA_SUB_CATEGORY_NAME", "UEBA_PRODUCT_ID", "UEBA_HOUR_OF_DAY", "UEBA_DAY_OF_WEEK", "UEBA_DAY_OF_YEAR", "UEBA_ANOMALY_TIME", "UEBA_EVENT_DETAILS","Audit ID", "User Account ID", "Resource ID", "STATIC_PG_EXCLUDE_FIELD"});
            List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
            if(!searchHits.isEmpty()) {
                Map<String, Object> source = searchHits.get(0).getSourceAsMap();
                // A missing UEBA_ANOMALY_TYPE defaults to -1 and is handled like any non-zero
                // type. A value that is not an Integer makes the cast throw.
                int anamolyType = (Integer) source.getOrDefault("UEBA_ANOMALY_TYPE",Integer.valueOf(-1));
                if(anamolyType==0) {
                    source.remove("UEBA_ANOMALY_MESSAGE");
                }
                else {
                    AnomalyMessageUtil.prepareAnomalyMessageData(source,"UEBA_ANOMALY_MESSAGE",cReq.getTimeZone(),cReq.getRb(),cReq.getRoleName());
                    // The loop below puts this key again, as the string form of the same prepared
                    // value.
                    retObj.put("UEBA_ANOMALY_MESSAGE", source.get("UEBA_ANOMALY_MESSAGE"));
                }
                for(Object key : source.keySet()) {
                    // toString on a null source value throws and ends the copy, keeping the keys
                    // copied so far.
                    String value = source.get(key).toString();
                    if(!DataMaskUtil.maskedFields.isEmpty() && ReportUtil.excludedColumns.contains(key.toString().toUpperCase())&& UEBATechnicianHandler.isAuditor()){
                        continue;
                    }

                    if (DataMaskUtil.maskedFields.contains(key)) {
                        value = DataMaskUtil.getHashValue(value, key.toString(), cReq.getRoleName());
                    }

                    retObj.put(key.toString(), value);
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retObj;
    }

    /**
     * Prepares a fetched anomaly for display in place. ESDataAnalyzer.normalizeLogData runs first,
     * then the listed internal keys are dropped; removeIfPresent ignores keys that are absent. The
     * same object is returned, and an empty object is returned untouched.
     */
    public static JSONObject processedAnomalyData(JSONObject anomalyData, ClientRequest cReq) {
        if(anomalyData.length() > 0){
             ESDataAnalyzer.normalizeLogData(anomalyData, cReq);

            List<String> removeKeys = new ArrayList<>();
            removeKeys.add("UEBA_SUB_CATEGORY_ID");
            removeKeys.add("UEBA_BASE_MODEL_ID");
            removeKeys.add("UEBA_OBTAINED_FIELD");
            removeKeys.add("UEBA_CONVERSION_FIELDS");
            removeKeys.add("UEBA_ML_TIME_ZONE_ID");
            removeKeys.add("EXPECTED_VALUE");
            removeKeys.add("UEBA_ACTUAL_VALUE");
            removeKeys.add("UEBA_EXPECTED_VALUE");
            removeKeys.add("UEBA_INNER_MODEL_ID");
            removeKeys.add("UEBA_ANOMALY_TYPE");
            removeKeys.add("ACTUAL_VALUE");
            removeKeys.add("UEBA_FIELD_LIST");
            removeKeys.add("FEATURE_LIST");
            removeKeys.add("UEBA_ENTITY_TYPE");
            removeKeys.add("UEBA_ENTITY_NAME");
            removeKeys.add("UEBA_AGGREGATION_TYPE");
            removeKeys.add("UEBA_SEASONALITY_TYPE");
            removeKeys.add("actualTimeMeridian");
            removeKeys.add("expectedTimeMeridian");
            removeKeys.add("INDEX_NAME");
            removeKeys.add("UEBA_PG_MESSAGE");
            removeKeys.add("UEBA_PG_CLUSTER_TEMPLATE_DOC_ID");
            removeKeys.add("UEBA_PG_MODEL_ID");
            removeKeys.add("UEBA_PG_CLUSTER_MODEL_ID");
            removeKeys.add("UEBA_PG_CLUSTER_INDEX");
            removeKeys.add("UEBA_SCORE");
            removeKeys.add("UEBA_SCORE_BEFORE_REVISION");
            removeKeys.add("UEBA_PG_PIVOT_FIELD");
            removeKeys.add("UEBA_DISCRETIZED_COUNT");
            removeKeys.add("UEBA_PG_DOMAIN_NAME");
            removeKeys.add("UEBA_PG_IS_DYNAMIC");
            removeKeys.add("UEBA_ENTITY_ID");
            removeKeys.add("SUBHOSTTYPE");
            JSONUtil.removeIfPresent(anomalyData, removeKeys);

            anomalyData.remove("UEBA_PG_MESSAGE");
            anomalyData.remove("UEBA_PG_CLUSTER_TEMPLATE_DOC_ID");
            anomalyData.remove("UEBA_PG_MODEL_ID");
            anomalyData.remove("UEBA_PG_CLUSTER_MODEL_ID");
            anomalyData.remove("UEBA_PG_CLUSTER_INDEX");
            anomalyData.remove("UEBA_SCORE");
            anomalyData.remove("UEBA_SCORE_BEFORE_REVISION");
            anomalyData.remove("UEBA_PG_PIVOT_FIELD");
            anomalyData.remove("UEBA_DISCRETIZED_COUNT");
            anomalyData.remove("UEBA_PG_DOMAIN_NAME");
            anomalyData.remove("UEBA_PG_IS_DYNAMIC");

        }
        return anomalyData;

    }

    public static JSONObject getAnomalyData(Long anomalyId, ClientRequest cReq) {
        JSONObject anomalyData = anomalyDatafromEs(anomalyId,cReq);
        return anomalyData;
    }

    /**
     * Builds the anomaly popup body. For non-zero anomaly types, it adds the message rows, peer
     * behaviour data and visualisation data. The anomaly is then cleaned by processedAnomalyData,
     * and each remaining key is listed under eventDetails, with an empty value shown as "-".
     */
    public static JSONObject popupBodyData(JSONObject anomalyData, ClientRequest cReq) {
        JSONObject modalbody = new JSONObject();
        try {

            if(anomalyData.isEmpty())
                return modalbody;
            // UEBA_ANOMALY_TYPE and UEBA_ENTITY_ID are read before processedAnomalyData, which
            // removes both; reading them afterwards would throw. getInt also throws when the type
            // is absent, which leaves the body empty.
            int anomalyType =   anomalyData.getInt("UEBA_ANOMALY_TYPE");
            if(anomalyType != 0) {
                String anomalyMsg =  anomalyData.optString("UEBA_ANOMALY_MESSAGE", null);
                JSONArray anoamlyMsgs = getAnomalyMessageFormat(anomalyMsg,anomalyData.getLong("UEBA_ENTITY_ID"),cReq.getRoleName());

                // The peer behaviour and visualisation builders receive the full anomaly, before
                // it is cleaned.
                JSONObject peerBehaviorData = PeerGroupsUtil.getPeerBehaviorData(anomalyData);
                modalbody.put("peerBehaviorData", peerBehaviorData);
                JSONObject visualisationData = VisualizationUtil.getVisualisationData(anomalyData,cReq);
                modalbody.put("visualisationData", visualisationData);
                modalbody.put("anomalyMessages", anoamlyMsgs);
            }
             // This mutates anomalyData itself, so the caller's object also loses the internal
             // keys.
             processedAnomalyData(anomalyData,cReq);
                Iterator itr = anomalyData.keys();
                JSONArray eventDetails = new JSONArray();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    JSONObject modalBodyData = new JSONObject();
                    modalBodyData.put("key", key);
                    String value = anomalyData.get(key).toString();
                    modalBodyData.put("value",value.isEmpty()? "-" : value);
                    eventDetails.put(modalBodyData);
                }

                modalbody.put("eventDetails",eventDetails);
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return modalbody;
    }

    /**
     * Combines the popup body for one anomaly with the header, footer and popup_data from
     * PopupConfig. When the body has no visualisationData (a type 0 anomaly, or a null
     * visualisation that org.json left out), the caller's popupId is replaced by
     * DASHBOARD_ANOMALY_DATA.
     */
    public static JSONObject anomalyDetailPopup(Long anomalyId, String popupId, ClientRequest cReq) {
        JSONObject popupData = new JSONObject();
        try {
            JSONObject popupBodyData = popupBodyData(getAnomalyData(anomalyId, cReq), cReq);
            if(popupBodyData.optString("visualisationData",null) == null ) {
                popupId = "DASHBOARD_ANOMALY_DATA";
            }
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupId,cReq.getRb());
            popupData  = popupDetails.getJSONObject("popup_data");
            JSONObject modalcontent = new JSONObject();
            modalcontent.put("modal_header", popupDetails.getJSONObject("modal_header"));
            modalcontent.put("modal_body",  popupBodyData);
            modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
            popupData.put("modal_content", modalcontent);
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    return popupData;
    }

    /**
     * Builds the thread-history popup for one card-history entry. The entry details supply
     * LAST_UPDATE and ENTRY_DATE as the time span, riskscoreAnomalyThreadHistory lists the
     * anomalies, and the header gets the masked entity name and the entry's risk score. If the
     * Long casts or any step fail, the catch returns an empty object.
     */
    public static JSONObject riskScoreThreadHistoryPopupData(Long entryid, ADSResourceBundle rb, ClientRequest cReq) {
        JSONObject historyPopupData = new JSONObject();
        try{
            JSONObject entityDetails = entryAndEntityDetailbyEntryid(entryid);
            JSONArray historyArray = riskscoreAnomalyThreadHistory(entryid, (Long) entityDetails.get("LAST_UPDATE"), (Long) entityDetails.get("ENTRY_DATE"), "TIME",true, rb,cReq);
            String popupid = "DASHBOARD_ANOMALY_THREAD_HISTORY";
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid,rb);
            historyPopupData = popupDetails.getJSONObject("popup_data");
            JSONObject modalheader = popupDetails.getJSONObject("modal_header");
            // The masking field comes from DataMaskUtil.getFieldName for the entry's entity type.
            modalheader.put("entity_name",  DataMaskUtil.getHashValue(entityDetails.getString("ENTITY_NAME"),DataMaskUtil.getFieldName(entityDetails.getInt("ENTITY_TYPE")), cReq.getRoleName()));
            modalheader.put("risk_score", entityDetails.get("RISK_SCORE"));
            JSONObject modalcontent = new JSONObject();
            modalcontent.put("modal_header", modalheader);
            modalcontent.put("modal_body",  threatHistoryPopupModalbody(historyArray,cReq.getLocale()));
            modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
            historyPopupData.put("modal_content",modalcontent);

        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return historyPopupData;
    }

    /**
     * Wraps distributionTableData in the popup header and footer. isSearchEnabled follows the view
     * id: ids containing "Users" test USERNAME masking, all others HOSTNAME.
     */
    public static JSONObject distributionTablePopupData(String popupid, Table entityTable, List<Column> entityTableColList, Long cardId, int[] entityType, int comparator, String rangeString, long startTime, long endTime, boolean includesRiskscoreEntities, boolean isCardBasedDistribution, String tableviewid, JSONObject tableInputParams, JSONObject tableNavigate, ClientRequest cReq, String fieldName){

        JSONObject distributionPopupData = new JSONObject();
        try{
            JSONObject tableData  = distributionTableData(entityTable,entityTableColList,cardId,entityType,comparator,rangeString,startTime,endTime,includesRiskscoreEntities,isCardBasedDistribution,tableviewid,tableInputParams, tableNavigate,cReq,fieldName);
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid, cReq.getRb());
            distributionPopupData = popupDetails.getJSONObject("popup_data");
            JSONObject modalcontent = new JSONObject();
            modalcontent.put("modal_header", popupDetails.getJSONObject("modal_header"));
            modalcontent.put("modal_body",  tableData);
            modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
            distributionPopupData.put("modal_content", modalcontent);
            distributionPopupData.put("isSearchEnabled", enableSearchAuditor(tableviewid.contains("Users") ? "USERNAME" : "HOSTNAME"));

        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return distributionPopupData;
    }

    /**
     * Fills one score-band table. The band bounds come from rangeString, distributionTableQuery
     * lists the visible entities in that band for the card, each row is masked and given
     * ANOMALY_COUNT, and getEmberTableData shapes the page. Card-based tables count anomalies row
     * by row through entityAnoamalyCount; other tables use one index aggregation over every row's
     * mapped ids.
     */
    public static JSONObject distributionTableData(Table entityTable, List<Column> entityTableColList, Long cardId, int[] entityType, int comparator, String rangeString, long startTime, long endTime, boolean includesRiskscoreEntities, boolean isCardBasedDistribution, String tableviewid, JSONObject tableInputParams, JSONObject tableNavigate,ClientRequest cReq,String fieldName){
        JSONObject tableData = new JSONObject();
        try{
            EmberTableConfig.getInstance().buildTableBasicInputData(tableviewid,tableInputParams,tableNavigate);
            String searchColumn = null;
            Object searchValue = null;

            String sortcolumn = tableInputParams.get("sortColumn").toString();
            String sortorder = tableInputParams.get("sortOrder").toString();
            int start = Integer.parseInt(tableNavigate.get("start").toString());
            int range = Integer.parseInt(tableNavigate.get("rangevalue").toString());
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if(!searchData.isEmpty()) {
                searchColumn = searchData.getJSONObject(0).getString("searchColumn");
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }

            // rangeString has the form start-end, so "20-39" gives 20 and 39. A string without '-'
            // makes indexOf return -1, substring throws, and the empty table is returned.
            int riskScoreStart =Integer.parseInt(rangeString.substring(0,rangeString.indexOf('-')));
            int riskScoreEnd = Integer.parseInt(rangeString.substring(rangeString.indexOf('-')+1));
            // The final false lists visible entities only.
            SelectQuery query = distributionTableQuery(riskScoreStart,riskScoreEnd,entityTable,entityTableColList,cardId,entityType,comparator,startTime,endTime,sortcolumn,sortorder,searchColumn,searchValue,start,range,includesRiskscoreEntities,false);

            List<HashMap<String,Object>> tableDataArray = new ArrayList<>();
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int rowcount = model.getRowCount();
            Column[] columns = model.getColumns();
            List<Long> entityIds = new ArrayList<>();
            Map<Long,List<Long>> mappedEntityIdMap = new HashMap<Long,List<Long>>();
            for(int i=0;i<rowcount;i++){
                HashMap row = (HashMap) model.getRow(i);
                HashMap<String,Object> obj = new HashMap<String,Object>();
                for (Column column : columns) {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    obj.put(colName, row.get(column) != null ? row.get(column) : JSONObject.NULL);
                }
                // lastupdate from the derived table is renamed LAST_UPDATE for the table
                // configuration.
                obj.put("LAST_UPDATE", obj.remove("lastupdate"));
                if(isCardBasedDistribution) {
                    // One relational query and one index query run per row, scoped to this card
                    // and window.
                    obj.put("ANOMALY_COUNT", DashboardUtil.entityAnoamalyCount(Long.parseLong(obj.get("ENTITY_ID").toString()),cardId, startTime, endTime,cReq));
                } else {
                    // Non-card tables count the anomalies of the entity and of each unique entity
                    // approved as mapped to it. The ids are gathered here for one batched query
                    // after the loop.
                    List<Long> mappedEntityIds = getMappedEntityIdsFromADEntity(Long.parseLong(obj.get("ENTITY_ID").toString()));
                    mappedEntityIdMap.put(Long.parseLong(obj.get("ENTITY_ID").toString()),mappedEntityIds);
                    entityIds.addAll(mappedEntityIds);
                }
                // Masked with the field name ENTITY_NAME whatever the entity type.
                obj.put("ENTITY_NAME", DataMaskUtil.getHashValue(String.valueOf(obj.get("ENTITY_NAME")), "ENTITY_NAME", cReq.getRoleName()));
                tableDataArray.add(obj);
            }
            if(!isCardBasedDistribution){
                // Example: entity 5 mapped to 5, 9 and 12, with index counts {5: 3, 12: 2}, gets
                // ANOMALY_COUNT 5. Ids without documents add 0.
                Map<Long,Long> entitiesAnomalyCount = entitiesAnomalyCountES(entityIds, startTime, endTime);
                for(HashMap<String,Object> map : tableDataArray){
                    long entityId = Long.parseLong(map.get("ENTITY_ID").toString());
                    List<Long> mappedEntityIds = mappedEntityIdMap.get(entityId);
                    long count = 0;
                    for(Long entityID : mappedEntityIds){
                        count = count + entitiesAnomalyCount.getOrDefault(entityID,0L);
                    }
                    map.put("ANOMALY_COUNT",count);
                }
            }
            // totalcount comes from DBUtil.countofQuery over the band query, independent of how
            // many rows this page holds.
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableviewid,tableDataArray,tableInputParams,tableNavigate,"ENTITY_ID",null,cReq,"",fieldName);
            tableData.put("isSearchEnabled", enableSearchAuditor(fieldName));
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Counts one entity's anomalies on one card in the window. The relational history gives the
     * anomaly ids, lastUpdateofEntity gives the upper TIME bound, and the index's total hits for
     * those ids is the count. Failures give 0.
     */
    public static Long entityAnoamalyCount(Long entityId, Long cardId, long startTime, long endTime,ClientRequest cReq) {
        Long anomalyCount = 0L;
        try {
            JSONArray entryAnomalies = entityAnomalyHistory(entityId, cardId, startTime, endTime, null, null, null, null, cReq);
            List<String> anomalyIds = JSONUtil.getValuesofKeyfromArray(entryAnomalies, "ANOMALY_ID");
            ESRetriever esRetriever = anomalyDetailsRetriever(anomalyIds, DashboardUtil.lastUpdateofEntity(entityId, cardId, startTime, endTime), null, true, null, null, -1, -1);
            esRetriever.executeWithRetry();
            anomalyCount = esRetriever.getTotalHits();
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return anomalyCount;
    }

    /**
     * Returns index document counts per UEBA_ENTITY_ID among entityIds with TIME between startTime
     * and endTime. It uses a terms aggregation sized Integer.MAX_VALUE and ordered by key, and
     * fetches no hits. Entities without documents get no entry, so callers read with a default of
     * 0. This method has no catch, so index errors reach the caller.
     */
    public static Map<Long,Long> entitiesAnomalyCountES(List<Long> entityIds, long startTime, long endTime){
        Map<Long,Long> anomalyCount = new HashMap<Long,Long>();
        ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
        BoolQueryBuilder query = new BoolQueryBuilder();
        query.must(ESQueryUtil.getRangeQueryBuilder("TIME", startTime, endTime));
        query.must(ESQueryUtil.getTermsQueryBuilder("UEBA_ENTITY_ID", entityIds));
        retriever.setQuery(query);
        retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("Anomalies_Based_on_entities", "UEBA_ENTITY_ID", Integer.MAX_VALUE, "key", "ASC"));
        retriever.setSize(0);
        retriever.executeWithRetry();
        // Aggregations are read only when something matched. Zero hits return the empty map.
        if(retriever.getTotalHits() > 0 ) {
            Aggregations aggregations = retriever.getAggregations();
            Terms termsAgg = (Terms) aggregations.get("Anomalies_Based_on_entities");
            for(Terms.Bucket entry : termsAgg.getBuckets()){
                long key = Long.parseLong(entry.getKeyAsString());
                long docCount = entry.getDocCount();
                anomalyCount.put(key,docCount);
            }
        }
        return anomalyCount;
    }

    /**
     * Builds the band listing without running it. Entities of the requested type are joined to
     * their visible peak row and to entityTable, filtered by the deleted, hidden and score-band
     * rules, then searched, sorted and ranged. The query is returned even when building fails part
     * way, holding whatever was added up to that point.
     */
    public static SelectQuery distributionTableQuery(int riskScoreStart, int riskScoreEnd, Table entityTable, List<Column> entityTableColList, Long cardId, int[] entityType, int comparator, long startTime, long endTime, String sortcolumn, String sortorder, String searchcolumn, Object searchvalue, int start, int range, boolean includesRiskscoreEntities,Boolean is_hidden) {

        Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable","uniqueentitiesTable");
        SelectQuery query = new SelectQueryImpl(uniqueEntitiesTable);
        try{
            SelectQuery cardHistorySubquery = cardHistoryPeakScoreDerivedQuery(cardId,entityType,comparator,startTime,endTime,false);
            for (Object sCol : cardHistorySubquery.getSortColumns()) {
                cardHistorySubquery.removeSortColumn((SortColumn) sCol);
            }
            DerivedTable cardHistoryDerivedTable = new DerivedTable("cardhistoryDerivedTable", cardHistorySubquery);

            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_HIDDEN"));

            query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"));
            query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "lastupdate"));
            query.addSelectColumn(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTRY_ID"));
            query.addSelectColumns(entityTableColList);

            Criteria subTableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "ENTITY_ID"), 0);
            Join subTableJoin = new Join(uniqueEntitiesTable, cardHistoryDerivedTable, subTableJoinCriteria, 1);
            query.addJoin(subTableJoin);

            Criteria entitytableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(entityTable.getTableAlias(), "ENTITY_ID"), 0);
            Join entitytablejoin = new Join(uniqueEntitiesTable, entityTable, entitytableJoinCriteria, 1);
            query.addJoin(entitytablejoin);

            Criteria criteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"), entityType, comparator);

            Criteria criteria1 = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"), false, 0);
            // With includesRiskscoreEntities true, the IS_DELETED test is OR-ed with a comparison
            // of the derived RISK_SCORE against null, as in the peak-score listing. With false,
            // the plain IS_DELETED test applies.
            if(includesRiskscoreEntities) {
                criteria1 = criteria1.or(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(), "RISK_SCORE"), null, 1));
            }
            criteria = criteria.and(criteria1);
            criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_HIDDEN"),is_hidden, 0));

            // A band starting at 0 also admits rows through a null comparison on RISK_SCORE,
            // matching riskScoreDistribution, which folds entities without a peak row into the
            // band whose rangeMin is 0. Other bands bound RISK_SCORE by start and end only.
            // Example: "0-19" uses both tests, while "20-39" only takes scored rows within its
            // bounds.
            if(riskScoreStart == 0){
                Criteria crit = new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(),"RISK_SCORE"),null,0);
                crit = crit.or(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(),"RISK_SCORE"),riskScoreEnd,6));
                criteria = criteria.and(crit);
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(),"RISK_SCORE"),riskScoreStart,4));
                criteria = criteria.and(new Criteria(Column.getColumn(cardHistoryDerivedTable.getTableAlias(),"RISK_SCORE"),riskScoreEnd,6));
            }

            if (searchcolumn != null && !searchvalue.toString().equalsIgnoreCase("")) {
                if (searchcolumn.equalsIgnoreCase("ENTITY_NAME")) {
                    criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), searchcolumn), searchvalue.toString().replace("\\", "\\\\"), 12, false));
                } else if (searchcolumn.equalsIgnoreCase("HOST_NAME") || searchcolumn.equalsIgnoreCase("NAME")) {
                    criteria = criteria.and(new Criteria(Column.getColumn(entityTable.getTableAlias(), searchcolumn), searchvalue, 12, false));
                }
            }
            query.setCriteria(criteria);

            addCriteriaForRemoveMappedEntity(query,uniqueEntitiesTable.getTableAlias());
            // HOST_NAME, NAME and HOST_TYPE sort on entityTable with HOST_TYPE as the tie-breaker.
            // ENTITY_NAME and DOMAIN_NAME sort on the entities table with DOMAIN_NAME as the
            // tie-breaker. Both directions follow sortorder, with ASC in any case meaning
            // ascending.
            if (sortcolumn != null) {
                SortColumn sortcol = null, secSortCol = null;
                if (sortcolumn.equalsIgnoreCase("HOST_NAME") || sortcolumn.equalsIgnoreCase("NAME") || sortcolumn.equalsIgnoreCase("HOST_TYPE")) {
                    sortcol = new SortColumn(Column.getColumn(entityTable.getTableAlias(), sortcolumn), sortorder.equalsIgnoreCase("ASC"));
                    secSortCol = new SortColumn(Column.getColumn(entityTable.getTableAlias(), "HOST_TYPE"), sortorder.equalsIgnoreCase("ASC"));
                } else if (sortcolumn.equalsIgnoreCase("ENTITY_NAME") || sortcolumn.equalsIgnoreCase("DOMAIN_NAME")) {
                    sortcol = new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), sortcolumn), sortorder.equalsIgnoreCase("ASC"));
                    secSortCol = new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "DOMAIN_NAME"), sortorder.equalsIgnoreCase("ASC"));
                }
                query.addSortColumn(sortcol);
                query.addSortColumn(secSortCol);
            }

            if (start == -1) {
                Range range1 = new Range(1, -1);
                query.setRange(range1);
            } else {
                Range range1 = new Range(start, range);
                query.setRange(range1);
            }

        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    return query;
    }

    /**
     * Reads one card-history entry with its entity name. It returns RISK_SCORE (scaled and typed
     * like the peak query), LAST_UPDATE, ENTITY_NAME, ENTRY_DATE and ENTITY_TYPE. Values are read
     * by position, so the select order has to stay ENTRY_ID 0, ENTITY_ID 1, RISK_SCORE 2,
     * LAST_UPDATE 3, ENTITY_NAME 4, ENTRY_DATE 5, ENTITY_TYPE 6. An unknown entry id leaves no row
     * 0, the read throws, and an empty object is returned.
     */
    private static JSONObject entryAndEntityDetailbyEntryid(Long entryId) {
        JSONObject retObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));

            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
            Column multiplyCol = Column.createOperation(Operation.operationType.MULTIPLY, Column.getColumn("UEBAUserCardHistory", "RISK_SCORE"), 100);
            Column riskscoreCol = Column.createFunction("FLOAT_CAST_INT_FLOOR", new Object[]{multiplyCol});
            riskscoreCol.setType(4);
            riskscoreCol.setColumnAlias("RISK_SCORE");
            query.addSelectColumn(riskscoreCol);

            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "LAST_UPDATE"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory","ENTRY_DATE"));
            query.addSelectColumn(Column.getColumn("UEBAUserCardHistory","ENTITY_TYPE"));
            Join join = new Join("UEBAUserCardHistory", "UEBAUniqueEntitiesTable", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2);
            query.addJoin(join);

            Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"), entryId, 0);
            query.setCriteria(crit);

            query.setRange(new Range(1, -1));
            query.addSortColumn(new SortColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"), true));

            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            retObject.put("RISK_SCORE", model.getValueAt(0,2));
            retObject.put("LAST_UPDATE", model.getValueAt(0,3));
            retObject.put("ENTITY_NAME", model.getValueAt(0,4));
            retObject.put("ENTRY_DATE", model.getValueAt(0,5));
            retObject.put("ENTITY_TYPE",model.getValueAt(0,6));
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retObject;
    }

    /**
     * Returns the largest LAST_UPDATE among one entity's history rows on one card in the window.
     * It returns 0 when there are none or the query fails, and optLong also supplies 0 when the
     * column is absent. An ungrouped aggregate yields one row, so the sort and the one-row range
     * do not change the value.
     */
    private static Long lastUpdateofEntity(Long entityId, Long cardId, long startTime, long endTime) {
        Long lastUpdate = 0l;
        try {

            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));

            Column lastUpdateCol = Column.getColumn("UEBAUserCardHistory", "LAST_UPDATE").maximum();
            lastUpdateCol.setColumnAlias("LAST_UPDATE");

            query.addSelectColumn(lastUpdateCol);

            Criteria crit = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), entityId, 0);
            crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), cardId, 0));
            crit = crit.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_DATE"), new Long[]{startTime, endTime}, 14));
            query.setCriteria(crit);

            query.addSortColumn(new SortColumn(lastUpdateCol, true));

            query.setRange(new Range(0, 1));

            JSONObject obj = new JSONObject();
            DBRetriever.executeQueryRelAPI(query, obj);
            lastUpdate = obj.optLong("LAST_UPDATE");

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return lastUpdate;
    }

    /**
     * Stores the opposite of the given isWatchlisted, so the argument is the entity's current
     * state: passing true stores false and passing false stores true. Returns false for an unknown
     * id or a failed update, and true once the update is done.
     */
    public static boolean toggleEntityWatchList(Long entityId, boolean isWatchlisted) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
            if (dataObject.isEmpty()) {
                return false;
            }
            Row row = dataObject.getRow("UEBAUniqueEntitiesTable");
            row.set("IS_WATCHLISTED", !isWatchlisted);
            dataObject.updateRow(row);
            CommonUtil.getPersistence().update(dataObject);
            return true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     *
     * @param cardId cardId=-1 to not filter by card id; with a null cardName the over all anomaly card is used
     * @return json object containing given card details.
     */
    public static JSONObject cardCatalogDetail(Long cardId, String cardName) {
        // The filters are combined through DBUtil.combineCriteria: a card id when it is not -1, a
        // name when one is given, and the overall anomaly card name only when neither is given.
        // Only the first matching row is copied, each column under its own name. No match gives an
        // empty object.
        JSONObject retObject = new JSONObject();
        try {
            Criteria criteria = null;

            if (cardId != -1) {
                criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardId, 0));
            }

            if (cardName != null) {
                criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME"), cardName, 0));
            }

            if (cardId == -1 && cardName == null) {
                criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn("UEBACardCatalog", "CARD_NAME"), "ueba.cards.cardnames.over_all_anomaly_card", 0));
            }

            DataObject dobj = CommonUtil.getPersistence().get("UEBACardCatalog", criteria);

            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("UEBACardCatalog");
                List columnList = row.getColumns();
                for (Object object : columnList) {
                    retObject.put(object.toString(), row.get(object.toString()));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retObject;
    }

    /**
     * retrieves the card names for the given base model mapping column values
     * @param columnName
     * @param valueList
     * @param languageSuffix
     * @return map of column value to card name
     */
    public static Map<Object,String> cardNames(String columnName, List<Object> valueList, String languageSuffix){
        // columnName names a UEBACardBaseModelMapping column and is placed in the query as an
        // identifier. Each row whose value is in valueList maps that value to the card name column
        // chosen by languageSuffix. When several cards share a value, the last row read wins.
        Map<Object,String> returnMap = new HashMap<>();
        try{
            String cardName = "CARD_NAME" + languageSuffix;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
            selectQuery.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping",columnName));
            selectQuery.addSelectColumn(Column.getColumn("UEBACardCatalog","CARD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBACardCatalog",cardName));

            selectQuery.addJoin(new Join("UEBACardCatalog","UEBACardBaseModelMapping",new String[]{"CARD_ID"},new String[]{"CARD_ID"},1));
            Criteria criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping",columnName),valueList.toArray(), 8);
            selectQuery.setCriteria(criteria);
            Connection connection=null;
            DataSet dataset = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
                while(dataset!=null && dataset.next()){
                    // A null card name throws on toString, which stops reading and returns the
                    // entries added so far.
                    returnMap.put(dataset.getValue(columnName), dataset.getValue(cardName).toString());
                }
            }catch(Exception e){
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }finally{
                DBUtil.closeDataSetAndConnection(dataset,connection);
            }

        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnMap;
    }

    /**
     * Builds the all-anomalies popup. getAllAnomalies supplies one page of anomalies and the total
     * hit count, which goes into the header's risk_score slot, and threatHistoryPopupModalbody
     * formats the rows.
     */
    public static JSONObject allAnomalyPopupData(int[] entityType, boolean comparator, Long entityID, long startTime, long endTime, ClientRequest cReq,int start,int rangeValue) {
        JSONObject allAnomalyPopupData=new JSONObject();
        try{
            JSONObject allAnomalies = getAllAnomalies(entityType,comparator,entityID,startTime,endTime,cReq.getRb(),start,rangeValue,cReq);
            JSONArray allAnomalyData = allAnomalies.getJSONArray("anomaliesArray");
            String popupid = "DASHBOARD_ALL_ANOMALIES";
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData(popupid,cReq.getRb());
            allAnomalyPopupData = popupDetails.getJSONObject("popup_data");
            JSONObject modalheader = popupDetails.getJSONObject("modal_header");
            modalheader.put("risk_score", allAnomalies.getLong("totalHits"));
            JSONObject modalcontent = new JSONObject();
            modalcontent.put("modal_header", modalheader);
            modalcontent.put("modal_body",  threatHistoryPopupModalbody(allAnomalyData,cReq.getLocale()));
            modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
            allAnomalyPopupData.put("modal_content",modalcontent);
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return allAnomalyPopupData;
    }

    /**
     * Turns anomaly items into display rows: TIME parsed as a long and formatted as a time and as
     * a locale date, the card name, ids, type, message, and the score truncated to an int (87.9
     * becomes 87). A missing TIME or ANOMALY_SCORE throws, and the rows built so far are returned.
     */
    private static JSONArray threatHistoryPopupModalbody(JSONArray anomaliesArray, Locale locale) {
        JSONArray modalbody = new JSONArray();
        try {
            for(int i=0; i<anomaliesArray.length(); i++) {
                JSONObject anomalyData = anomaliesArray.getJSONObject(i);
                JSONObject modalbodyData = new JSONObject();
                Long time = Long.parseLong(anomalyData.get("TIME").toString());
                modalbodyData.put("time",DateTimeUtil.formatDate(time,DateTimeUtil.getTime()));
                modalbodyData.put("date", DateTimeUtil.formatDate(time ,DateTimeUtil.getDate(),locale));
                modalbodyData.put("cardName",anomalyData.opt("CARD_NAME"));
                modalbodyData.put("anomalyId",anomalyData.opt("ANOMALY_ID"));
                modalbodyData.put("baseModelId",anomalyData.opt("BASE_MODEL_ID"));
                modalbodyData.put("anomalyType",anomalyData.opt("ANOMALY_TYPE"));
                modalbodyData.put("message",anomalyData.opt("UEBA_ANOMALY_MESSAGE"));
                modalbodyData.put("riskscore", (int)Double.parseDouble(anomalyData.opt("ANOMALY_SCORE").toString()));
                modalbody.put(modalbodyData);
            }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return modalbody;
    }

    /**
     * Queries the anomaly index for one entity over a time range, sorted by TIME with the
     * ascending flag false and paged unless start is -1. It returns totalHits and anomaliesArray.
     * Card names for all hits come from one cardNames call over the distinct base model ids. An
     * empty message falls back to MSGFIELD followed by <br>, and an empty card name to the
     * localized sub category name.
     */
    public static JSONObject getAllAnomalies(int[] entityType, boolean comparator, Long entityID, long startTime, long endTime, ADSResourceBundle rb,int start,int rangeValue,ClientRequest cReq){
        JSONObject anomaliesData = new JSONObject();
        JSONArray anomaliesArray = new JSONArray();
        try {
            BoolQueryBuilder query = new BoolQueryBuilder();
            ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
            //Filter for Entity ID
             if(comparator){
                query.must(ESQueryUtil.getTermsQueryBuilder("UEBA_ENTITY_ID", DashboardUtil.getMappedEntityIdsFromADEntity(entityID)));
            }
             else{
                 query.must(ESQueryUtil.getTermQueryBuilder("UEBA_ENTITY_ID", entityID));
             }

            //Filter for Entity Type
            TermsQueryBuilder entityTypeQuery = new TermsQueryBuilder("UEBA_ENTITY_TYPE", entityType);
            // comparator true widens the entity filter to the approved mapped ids and requires the
            // listed types. false keeps the single id and excludes those types. The same flag
            // drives both filters, so the two conditions always switch together.
            if(comparator){
                query.must(entityTypeQuery);
            }else {
                query.mustNot(entityTypeQuery);
            }

            //Duration
            RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);
            query.must(timeRangeQuery);

            retriever.setQuery(query);

            if(start!=-1){
                retriever.setRange(start,rangeValue);
            }

            retriever.setIncludeAndExcludeFields(new String[] {"UEBA_SEASONALITY_TYPE", "UEBA_AGGREGATION_TYPE", "UEBA_ENTITY_NAME", "UEBA_ENTITY_TYPE", "TIME", "UEBA_ANOMALY_MESSAGE", "UEBA_SUB_CATEGORY_NAME", "UEBA_SCORE", "MSGFIELD", "UEBA_ML_TIME_ZONE_ID", "UEBA_FIELD_LIST", "UEBA_CONVERSION_FIELDS", "UEBA_ACTUAL_VALUE", "UEBA_EXPECTED_VALUE", "UEBA_OBTAINED_FIELD", "UEBA_SUB_CATEGORY_ID","UEBA_BASE_MODEL_ID","UEBA_ANOMALY_TYPE"},null);
            retriever.addSortField("TIME", false);

            List<SearchHit> searchHits = retriever.executeAndRetrieveHits();
            long totalCount = retriever.getTotalHits();
            anomaliesData.put("totalHits",totalCount);

            //retrieve cardName from PG
            List<Object> baseModelIds = new ArrayList<>();
            // List.contains keeps the distinct base model ids in first-seen order for the single
            // batched lookup.
            for (SearchHit hit : searchHits) {
                if(!baseModelIds.contains(hit.getSourceAsMap().get("UEBA_BASE_MODEL_ID"))){
                    baseModelIds.add(hit.getSourceAsMap().get("UEBA_BASE_MODEL_ID"));
                }
            }
             Map<Object,String> cardNames = cardNames("BASE_MODEL_ID",baseModelIds,cReq.languageSuffix());



            for (SearchHit hit : searchHits) {
                Map<String, Object> data = hit.getSourceAsMap();
                // The message is prepared inside the source map before it is read below.
                AnomalyMessageUtil.prepareAnomalyMessageData(data,"UEBA_ANOMALY_MESSAGE",cReq.getTimeZone(),cReq.getRb(),cReq.getRoleName());
                JSONObject anomalyData = new JSONObject();
                anomalyData.put("TIME", data.get("TIME"));
                String anomalyMsg = (String) data.getOrDefault("UEBA_ANOMALY_MESSAGE", "");
                if(anomalyMsg.equals("")) {
                    anomalyMsg = (String) data.getOrDefault("MSGFIELD", "");
                    if(!anomalyMsg.equals("")) {
                        anomalyMsg =  anomalyMsg+"<br>";
                    }
                }
                anomalyData.put("UEBA_ANOMALY_MESSAGE", anomalyMsg);
                anomalyData.put("ANOMALY_ID", hit.getId());
                anomalyData.put("BASE_MODEL_ID", data.get("UEBA_BASE_MODEL_ID"));
                anomalyData.put("ANOMALY_TYPE", data.get("UEBA_ANOMALY_TYPE"));
                // A missing UEBA_SCORE counts as 0. Otherwise the score is scaled by 100, so 0.45
                // becomes about 45.0 in double arithmetic.
                anomalyData.put("ANOMALY_SCORE", ((Number) data.getOrDefault("UEBA_SCORE", 0)).doubleValue() * 100);
                anomalyData.put("UEBA_ANOMALY_TIME", data.getOrDefault("UEBA_ANOMALY_TIME", -1L));
                String cardName = cardNames.getOrDefault(data.get("UEBA_BASE_MODEL_ID"), "");
                if(cardName.isEmpty()) {
                    cardName = (String) data.getOrDefault("UEBA_SUB_CATEGORY_NAME", null);
                    if(cardName.startsWith("ueba.sub_category.")) {
                        cardName = rb.getString(cardName+".sub_category_report_name");
                    }
                }
                anomalyData.put("CARD_NAME", cardName);
                anomaliesArray.put(anomalyData);
            }
            anomaliesData.put("anomaliesArray",anomaliesArray);
            LogWriter.ES.finest("DashboardUtil.getAllAnomalies.anomaliesArray "+anomaliesArray.toString());
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return anomaliesData;
    }

    /**
     * Counts across all cards by passing -1.
     */
    public static JSONObject getEntitiesCount(){
        return getEntitiesCount(-1);
    }

    /**
     * Counts visible entities by type. Users holds the type 0 count and Entities the sum over
     * every other type. The IS_DELETED test is OR-ed with a null comparison on the history
     * subquery's ENTITY_ID, hidden entities are excluded, and approved mapped entities are removed
     * at both levels.
     */
    public static JSONObject getEntitiesCount(long cardId) {
        JSONObject retObject = new JSONObject();
        try {
            Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable");
            SelectQuery query = new SelectQueryImpl(uniqueEntitiesTable);
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE").count());
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"));
            // The subquery reduces card history to one row per entity id, optionally for a single
            // card, so the join does not multiply entity rows before counting.
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
            subQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
            List<Column> subQuerygroupList = new ArrayList<>();
            subQuerygroupList.add(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"));
            subQuery.setGroupByClause(new GroupByClause(subQuerygroupList));
            if(cardId!=-1){
                subQuery.setCriteria(new Criteria(Column.getColumn("UEBAUserCardHistory","CARD_ID"),cardId, 0));
            }
            addCriteriaForRemoveMappedEntity(subQuery,"UEBAUserCardHistory");
            DerivedTable subTable = new DerivedTable("cardHistorySubQuery", subQuery);
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_TYPE"));
            query.setGroupByClause(new GroupByClause(groupList));
            Criteria subtableJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(subTable.getTableAlias(), "ENTITY_ID"), 0);
            Join subtableJoin = new Join(uniqueEntitiesTable, subTable, subtableJoinCriteria, 1);
            query.addJoin(subtableJoin);
            Criteria criteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"), false, 0);
            criteria = criteria.or(new Criteria(Column.getColumn(subTable.getTableAlias(), "ENTITY_ID"), null, 1));
            criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_HIDDEN"), false, 0));
            query.setCriteria(criteria);

            addCriteriaForRemoveMappedEntity(query,uniqueEntitiesTable.getTableAlias());

            Long users = 0L;
            Long entitites = 0L;
            Connection connection = null;
            DataSet dataSet = null;
            try {
                connection = RelationalAPI.getInstance().getConnection();
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while (dataSet != null && dataSet.next()) {
                    // Column 2 is the type and column 1 its count. Type 0 is assigned directly and
                    // other types accumulate. Example: rows (120, 0), (30, 1) and (5, 2) give
                    // Users 120 and Entities 35.
                    int entityType = Integer.parseInt(dataSet.getValue(2).toString());
                    if (entityType == 0)
                        users = dataSet.getAsLong(1);
                    else
                        entitites = entitites + dataSet.getAsLong(1);
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }

            retObject.put("Users", users);
            retObject.put("Entities", entitites);

        } catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return retObject;
    }

    /**
     * True only when the overall anomaly card's CARD_ID equals topCardId. When that card is
     * absent, optInt gives -1, so only a topCardId of -1 would match. A null topCardId gives
     * false, and so does any failure.
     */
    public static boolean isOverAllAnomalyCard(Integer topCardId) {
        try {
           JSONObject cardDetail = cardCatalogDetail(-1L,"ueba.cards.cardnames.over_all_anomaly_card");
           Integer cardId = cardDetail.optInt("CARD_ID", -1);
           if(!cardId.equals(topCardId)) {
               return false;
           }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Maps each listed resource key to its text from rb, keyed by the key itself. A key that makes
     * rb throw stops the filling and returns the entries added before it.
     */
    public static Map<String, String> anomalyHashMap(ADSResourceBundle rb) {
        Map<String, String> hashMap = new HashMap<>();
        try {
			hashMap.put("ueba.dashboard.users.user", rb.getString("ueba.dashboard.users.user"));
            hashMap.put("ueba.dashboard.entities.entity", rb.getString("ueba.dashboard.entities.entity"));
            hashMap.put("ueba.dashboard.pattern", rb.getString("ueba.dashboard.pattern"));
            hashMap.put("ueba.dashboard.obtained", rb.getString("ueba.dashboard.obtained"));
            hashMap.put("ueba.dashboard.expected", rb.getString("ueba.dashboard.expected"));
            hashMap.put("ueba.dashboard.threshold", rb.getString("ueba.dashboard.threshold"));
			hashMap.put("ueba.dashboard.rare_pattern_txt", rb.getString("ueba.dashboard.rare_pattern_txt"));
            hashMap.put("ueba.dashboard.weekend_anomaly_txt", rb.getString("ueba.dashboard.weekend_anomaly_txt"));
            hashMap.put("ueba.dashboard.time_seasonal_monthly_anomaly_txt", rb.getString("ueba.dashboard.time_seasonal_monthly_anomaly_txt"));
            hashMap.put("ueba.dashboard.events", rb.getString("ueba.dashboard.events"));
            hashMap.put("ueba.dashboard.seasonal_exceed_pre_text", rb.getString("ueba.dashboard.seasonal_exceed_pre_text"));
            hashMap.put("ueba.dashboard.seasonal_exceed_post_text", rb.getString("ueba.dashboard.seasonal_exceed_post_text"));
            hashMap.put("ueba.dashboard.count_exceed", rb.getString("ueba.dashboard.count_exceed"));
            hashMap.put("ueba.dashboard.interval", rb.getString("ueba.dashboard.interval"));
            hashMap.put("ueba.dashboard.daily", rb.getString("ueba.dashboard.daily"));
            hashMap.put("ueba.dashboard.monthly", rb.getString("ueba.dashboard.monthly"));
            hashMap.put("ueba.common.calendar.every_hour", rb.getString("ueba.common.calendar.every_hour"));
            hashMap.put("ueba.common.calendar.every_6_hours", rb.getString("ueba.common.calendar.every_6_hours"));
            hashMap.put("ueba.common.calendar.every_12_hours", rb.getString("ueba.common.calendar.every_12_hours"));
            hashMap.put("ueba.common.calendar.every_24_hours", rb.getString("ueba.common.calendar.every_24_hours"));
            hashMap.put("ueba.dashboard.anomaly_detected_txt", rb.getString("ueba.dashboard.anomaly_detected_txt"));
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return hashMap;
    }

    /**
     * Builds the tabular anomaly popup. The base model's report id selects the column list for the
     * sub category, ReportUtil.getTableData loads the rows for this anomaly, and the
     * DASHBOARD_ANOMALY_DATA popup frame wraps them. An empty table becomes null, which org.json
     * drops, so modal_content then has no modal_body.
     */
    public static JSONObject countAnomalyDetailPopup(Long baseModelId,Long subCategoryId, JSONObject tabInputParams, Long anomalyId, ClientRequest cReq) {
        JSONObject resultObject = new JSONObject();
        try {
            Long reportId = getReportIdFromBaseModelId(baseModelId);
            // Runs on tabInputParams before they reach getTableData below.
            UEBACustomViewAPI.getReportTableRangeList(tabInputParams);
            JSONObject popupDetails = PopupConfig.getInstance().popupViewData("DASHBOARD_ANOMALY_DATA",cReq.getRb());
            resultObject  = popupDetails.getJSONObject("popup_data");
            JSONArray allColumnList = ReportUtil.getInstance().getColumnList(reportId, subCategoryId, 0, cReq.getRb(), "MSGFIELD");
            JSONObject modalbody = ReportUtil.getTableData(anomalyId, tabInputParams, reportId, allColumnList, cReq);
            if (modalbody.length() > 0) {
                    modalbody.put("componentName", "ui-table");
            }else{
                modalbody = null;
            }
            JSONObject modalcontent = new JSONObject();
            modalcontent.put("modal_header", popupDetails.getJSONObject("modal_header"));
            modalcontent.put("modal_body",modalbody);
            modalcontent.put("modal_footer", popupDetails.getJSONObject("modal_footer"));
            resultObject.put("modal_content",modalcontent);
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return resultObject;
    }

    /**
     * Looks up the custom view mapped to the base model and returns UEBA_REPORT_ID from the first
     * row. Returns 0 when no mapping exists or the lookup fails.
     */
    public static Long getReportIdFromBaseModelId(Long baseModelId){
        Long reportId = 0L;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBACVBaseModelMapping"));
            Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping","BASE_MODEL_ID"),baseModelId,0);
            selectQuery.addJoin(new Join("UEBACVBaseModelMapping","UEBACVConfig",new String[]{"CV_ID"},new String[]{"CV_ID"},2));
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("UEBACVConfig","CV_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBACVConfig","UEBA_REPORT_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()){
                reportId = Long.parseLong(dataObject.getFirstValue("UEBACVConfig","UEBA_REPORT_ID").toString());
            }
        }catch (Exception e){
           LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
       return reportId;
    }

    /*****
     * to get card id, entity id, entity type, entry date and last update by passing entry id
     * @param entryId
     * @return
     */

    public static JSONObject getSessionDetailsFromEntryId(Long entryId){
      // Each value is parsed from its string form to a long. No row gives an empty object, on
      // which the callers' getLong calls throw.
      JSONObject resultValue = new JSONObject();
      try{
          Criteria criteria = new Criteria(Column.getColumn("UEBAUserCardHistory","ENTRY_ID"),entryId,0);
          DataObject dataObject = CommonUtil.getPersistence().get("UEBAUserCardHistory",criteria);
          if(!dataObject.isEmpty()){
             Row rowValue = dataObject.getRow("UEBAUserCardHistory",criteria);
             resultValue.put("cardId", Long.parseLong(rowValue.get("CARD_ID").toString()));
             resultValue.put("entityId", Long.parseLong(rowValue.get("ENTITY_ID").toString()));
             resultValue.put("entityType", Long.parseLong(rowValue.get("ENTITY_TYPE").toString()));
             resultValue.put("entryDate", Long.parseLong(rowValue.get("ENTRY_DATE").toString()));
             resultValue.put("lastUpdate",Long.parseLong(rowValue.get("LAST_UPDATE").toString()));
          }
      }catch (Exception e){
          LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
      }
      return resultValue;
    }

    /**
     * Finds the AD user row whose criteriaColumnName equals criteriaColumnValue in the per-domain
     * table UEBAADUserDetails_<domain id>. The domain id is resolved through GetDomainDetails and
     * UEBAConfiguredDomains. Returns null when the domain, table or row is absent, or on failure.
     */
    public static Row getADUsersColumnValues(String domainName, String criteriaColumnName, String criteriaColumnValue){
        Row row = null;
        try {
            Properties domainDetails = GetDomainDetails.getDomainDetailsByName(domainName);
            if(domainDetails != null) {
                Criteria getDomainIdCriteria = new Criteria(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_NAME"), domainDetails.getProperty("DOMAIN_NAME"), 0);
                DataObject dob = CommonUtil.getPersistence().get("UEBAConfiguredDomains", getDomainIdCriteria);
                if (!dob.isEmpty()) {
                    String domainId = dob.getValue("UEBAConfiguredDomains", "DOMAIN_ID", getDomainIdCriteria).toString();
                    // Example: domain id 3 selects UEBAADUserDetails_3. DBUtil.isTableExists
                    // covers domains that have no such table.
                    String tableName = "UEBAADUserDetails_" + domainId;

                    if (DBUtil.isTableExists(tableName)) {
                        Criteria getImagePathCriteria = new Criteria(Column.getColumn(tableName, criteriaColumnName), criteriaColumnValue, 0);
                        dob = CommonUtil.getPersistence().get(tableName, getImagePathCriteria);
                        Row rowValue = dob.getRow(tableName, getImagePathCriteria);
                        if (rowValue != null) {
                            String imagePath = rowValue.get("IMAGE_PATH").toString();
                            // The placeholder value image_path is changed to an empty string on
                            // the returned Row only; nothing is written back.
                            rowValue.set("IMAGE_PATH",imagePath.equals("image_path") ? "" : imagePath);
                            row = rowValue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return row;
    }

    /**
     * Splits an HTML anomaly message on <br> into key/value items. The key is the text before "
     * :</b>" with <b> removed; the value is the text from </b> on, with "</b> " and "</p></div>"
     * removed. Example: "<b>Host :</b> PC01" gives key Host and value PC01. A segment without "
     * :</b>" gets an empty key, and a null message returns an empty array.
     */
    public static JSONArray getAnomalyMessageFormat(String anomalyMsg, long entityId, String roleName) {
        JSONArray anoamlyMsgs = new JSONArray();
        try {
            String[] arr = anomalyMsg.split("<br>");
            for(String str : arr) {
                JSONObject obj = new JSONObject();
                String key = str.substring(0,str.contains(" :</b>") ? str.indexOf(" :</b>") : 0).replace("<b>","");
                String value = str.substring(str.contains("</b>") ? str.indexOf("</b>") : 0 ).replace("</b> ", "").replace("</p></div>", "");
                obj.put("key", key);
                // For a User key, when the entity has AD details, the value becomes the masked AD
                // domain\name, and tooltipText holds the entity's own masked domain and name.
                // Otherwise the parsed value is kept.
                if(key.equalsIgnoreCase("User")) {
                    JSONObject adEntityDetails = UserIdentityMappingHandler.getADEntityDetailsFromEntityId(entityId);
                    if (adEntityDetails.has("ENTITY_NAME")) {
                        JSONObject entityDetails = HostHandler.getEntityDetailsFromEntityId(entityId);
                        obj.put("value", DataMaskUtil.getHashValue(adEntityDetails.getString("DOMAIN_NAME"),"DOMAIN", roleName) + "\\" + DataMaskUtil.getHashValue(adEntityDetails.getString("ENTITY_NAME"),"USERNAME",roleName));
                        obj.put("tooltipText", DataMaskUtil.getHashValue(entityDetails.getString("DOMAIN_NAME"),"HOSTNAME", roleName) + "\\" + DataMaskUtil.getHashValue(entityDetails.getString("ENTITY_NAME"),"USERNAME",roleName));
                    } else {
                        obj.put("value",value);
                    }
                } else {
                    obj.put("value", value);
                }
                anoamlyMsgs.put(obj);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return anoamlyMsgs;
    }

    /**
     * Returns hidden entity ids plus the unique entity ids approved as mapped to each of them,
     * deduplicated through a set, so the order is not fixed. The mapping's ENTITY_ID is aliased as
     * uniqueEntityId so both id columns can be read by name. Any failure returns an empty list.
     */
    public static List<Long> getHiddenEntityIds() {
        List<Long> entityIDList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID", "uniqueEntityId"));
        selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"));
        selectQuery.addJoin(new Join("UEBAUniqueEntitiesTable","UEBAUniqueEntityADEntityMapping",new String[]{"ENTITY_ID"},new String[]{ "AD_ENTITY_ID"},1));

        Criteria criteria=new Criteria(Column.getColumn("UEBAUniqueEntitiesTable","IS_HIDDEN"),true,0);
        selectQuery.setCriteria(criteria);
        DataSet dataset=null;
        Connection connection=null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset= RelationalAPI.getInstance().executeQuery(selectQuery,connection);
            Set<Long> entityIdSet = new HashSet<>();
            while (dataset != null && dataset.next()) {
                entityIdSet.add(dataset.getAsLong("ENTITY_ID"));
                Object uniqueEntityId = dataset.getValue("uniqueEntityId");
                Object isApproved = dataset.getValue("IS_APPROVED");
                // An unmapped hidden entity has null mapping columns and adds only its own id. A
                // mapping counts only when IS_APPROVED parses as true.
                if (uniqueEntityId != null && isApproved != null && Boolean.parseBoolean(isApproved.toString())) {
                    entityIdSet.add(Long.parseLong(uniqueEntityId.toString()));
                }
            }
            entityIDList = new ArrayList<>(entityIdSet);
        }
        catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }finally {
            DBUtil.closeDataSetAndConnection(dataset,connection);
        }
        return entityIDList;
    }

    /*
All ops on UEBAEntityNotes table
 */

    public static JSONObject addNote(Long entityId, Long userId, String note, Long creationTime,String host,ADSResourceBundle rb){
        // Stores a new note with TECHNICIAN_ID as the author and UPDATION_TIME 0, which
        // viewNotesDetails reads as never edited, showing CREATION_TIME instead. A MANAGE_ENTITY
        // ADD_NOTE audit follows the insert. The returned object is always empty; failures are
        // only logged and write no audit.
        JSONObject result=new JSONObject();
        try{
            String userName = GeneralUtil.getUserName(userId);
            DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
            Row row= ReportUtil.formRow("UEBAEntityNotes",new String[]{"ENTITY_ID","TECHNICIAN_ID","CREATION_TIME","UPDATION_TIME","NOTE"}, new Object[]{entityId,userId,creationTime,0L,note});
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
            String entityName = HostHandler.getEntityDetails("ENTITY_NAME",entityId);
            TechnicianAudit.recordTechnicianLogonAudit(userId, GeneralUtil.getUserName(userId), host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.ADD_NOTE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.note_add", userName, entityName);
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Loads the note through getNotesDataObject, so users outside role 1 can edit only their own
     * notes. A note that is not found or not visible is recorded as a failed edit with a danger
     * message. On success, the audit wording depends on whether the editor was the previous
     * author.
     */
    public static JSONObject editNote(Long noteId, Long userId, String note, Long updation_time, String host, ClientRequest cReq){
        JSONObject result = new JSONObject();
        String userName = GeneralUtil.getUserName(userId);
        String entityName = null;
        try{
            DataObject dataObject=getNotesDataObject("NOTE_ID",noteId, cReq);
            if(!dataObject.isEmpty()){
                Row row=dataObject.getFirstRow("UEBAEntityNotes");
                Long techId = Long.parseLong(row.get("TECHNICIAN_ID").toString());
                Long entityId = Long.parseLong(row.get("ENTITY_ID").toString());
                entityName =  HostHandler.getEntityDetails("ENTITY_NAME", entityId);
                // Overwriting TECHNICIAN_ID moves the note to the editor, which changes who can
                // see it under the role rules.
                row.set("TECHNICIAN_ID",userId);
                row.set("UPDATION_TIME",updation_time);
                row.set("NOTE",note);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
                if(userId.equals(techId)) {
                    TechnicianAudit.recordTechnicianLogonAudit(userId, userName, host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.EDIT_NOTE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.note_edit", userName, entityName);
                } else {
                    TechnicianAudit.recordTechnicianLogonAudit(userId, userName, host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.EDIT_NOTE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.note_edit_update", userName, GeneralUtil.getUserName(techId), entityName);
                }
            }else {
                TechnicianAudit.recordTechnicianLogonAudit(userId, userName, host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.EDIT_NOTE, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.note.details.not_edit", userName, entityName);
                result.put("danger", cReq.getRb().getString("ueba.note.details.not_edit").replace("{0}",note).replace("{1}",userName));
            }
        }catch (Exception e){
            TechnicianAudit.recordTechnicianLogonAudit(userId, userName, host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.EDIT_NOTE, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.note.details.not_edit", userName, entityName);
            result.put("danger", cReq.getRb().getString("ueba.note.details.not_edit").replace("{0}",userName).replace("{1}",entityName != null ? entityName : ""));
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * Same lookup and audit pattern as editNote. The visible note is deleted through an update of
     * its DataObject, with a different audit key when the deleter is not the author. A missing
     * note or a failure produces a danger message.
     */
    public static JSONObject deleteNote(Long noteId, Long userId, String host, ClientRequest cReq){
        JSONObject result = new JSONObject();
        String userName = GeneralUtil.getUserName(userId);
        String entityName = null;
        try{
            DataObject dataObject=getNotesDataObject("NOTE_ID",noteId, cReq);
            if(!dataObject.isEmpty()){
                Row row=dataObject.getFirstRow("UEBAEntityNotes");
                Long techId = Long.parseLong(row.get("TECHNICIAN_ID").toString());
                Long entityId = Long.parseLong(row.get("ENTITY_ID").toString());
                entityName =  HostHandler.getEntityDetails("ENTITY_NAME",entityId);
                dataObject.deleteRow(row);
                CommonUtil.getPersistence().update(dataObject);
                if(userId.equals(techId)) {
                    TechnicianAudit.recordTechnicianLogonAudit(userId, userName, host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.DELETE_NOTE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.note_delete", userName, entityName);
                } else {
                    TechnicianAudit.recordTechnicianLogonAudit(userId, userName, host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.DELETE_NOTE, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.note_delete_update", userName, GeneralUtil.getUserName(techId), entityName);
                }
            }else {
                TechnicianAudit.recordTechnicianLogonAudit(userId, userName, host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.DELETE_NOTE, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.note.details.not_delete", userName, entityName);
                result.put("danger", cReq.getRb().getString("ueba.note.details.not_delete").replace("{0}",userName).replace("{1}",entityName != null ? entityName : ""));
            }
        }catch (Exception e){
            TechnicianAudit.recordTechnicianLogonAudit(userId, userName, host, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, TechnicianAudit.TechinicianAuditActions.DELETE_NOTE, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.note.details.not_delete", userName, entityName);
            result.put("danger", cReq.getRb().getString("ueba.note.details.not_delete").replace("{0}",userName).replace("{1}",entityName != null ? entityName : ""));
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return result;
    }

    /**
     * True when at least one note on the entity is visible to the requesting user. A null
     * DataObject from a failed lookup throws inside the try and gives false.
     */
    public static Boolean existNotes(Long entityId, ClientRequest cReq){
        Boolean isNote = false;
        try{
            DataObject dataObject=getNotesDataObject("ENTITY_ID",entityId, cReq);
            if(!dataObject.isEmpty()){
                isNote = true;
            }
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isNote;
    }

    /**
     * Reads UEBAEntityNotes rows where columnName equals value. columnName is placed in the query
     * as a column identifier and is NOTE_ID or ENTITY_ID in this class. Returns null on failure.
     */
    private static DataObject getNotesDataObject(String columnName, Long value, ClientRequest cReq){
        DataObject dataObject = null;
        try{
            Criteria criteria=new Criteria(Column.getColumn("UEBAEntityNotes",columnName),value,0);
            Long roleId = UEBATechnicianHandler.getUsersRoleId(cReq.getUserId());
            // users other than role 1 only see their own notes
            if(roleId.longValue() != 1L){
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAEntityNotes","TECHNICIAN_ID"), cReq.getUserId(),0));
            }
            dataObject=CommonUtil.getPersistence().get("UEBAEntityNotes",criteria);
        }catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dataObject;
    }

    /**
     * Lists an entity's notes in NOTE_ID order for the user from AuthUtil, not the cReq user. Role
     * names other than admin see only their own notes. Each note shows UPDATION_TIME when it is
     * non-zero, otherwise CREATION_TIME, both formatted for the request locale. USER_NAME is
     * prefixed with the technician's domain unless that domain equals the fixed string tested
     * below.
     */
    public static JSONArray viewNotesDetails(Long entityId, ClientRequest cReq) {
        Connection connection = null;
        DataSet dataSet = null;
        JSONArray resultArray = new JSONArray();
        try{
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject userProfile = UEBATechnicianHandler.userProfile(userId);

            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAEntityNotes"));
            query.addSelectColumn(Column.getColumn("UEBAEntityNotes","*"));
            query.addSortColumn(new SortColumn("UEBAEntityNotes", "NOTE_ID", true));
            Criteria criteria = new Criteria(Column.getColumn("UEBAEntityNotes", "ENTITY_ID"),entityId,0);
            if (!userProfile.getString("ROLE_NAME").equalsIgnoreCase("admin")) {
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAEntityNotes","TECHNICIAN_ID"),userId,0));
            }
            query.setCriteria(criteria);
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet != null && dataSet.next()) {
                Long isUpdateTime = dataSet.getAsLong("UPDATION_TIME");
                String userName = GeneralUtil.getUserName(dataSet.getAsLong("TECHNICIAN_ID"));
                JSONObject json = new JSONObject();
                json.put("NOTE_ID", dataSet.getAsLong("NOTE_ID"));
                if (isUpdateTime != 0) {
                    json.put("UPDATION_TIME", DateTimeUtil.formatDate(isUpdateTime,cReq.getLocale()));
                } else {
                    json.put("CREATION_TIME", DateTimeUtil.formatDate(dataSet.getAsLong("CREATION_TIME"),cReq.getLocale()));
                }
                String domainName=UEBATechnicianHandler.getUserdetails(dataSet.getAsLong("TECHNICIAN_ID"), "DOMAINNAME");
                if (!domainName.equalsIgnoreCase("Log360 UEBA Authentication")) {
                    userName = domainName + "/" + userName;
                }
                json.put("USER_NAME", userName);
                json.put("NOTE", dataSet.getAsString("NOTE"));
                resultArray.put(json);
            }
        }catch (Exception e){
           LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultArray;

    }

    /**
     * Resolves an entity id from a typed name. The name may match ENTITY_NAME alone, or as
     * domain\name or host\name, optionally under a domain condition and, when the domain id is
     * known, the SAMACCOUNT_NAME of that domain's AD user table. Returns the first matching
     * ENTITY_ID, or -1.
     */
    public static Long getEntityDetailsFromEntityName(String entityName,String domainName,String hostName,int entityType) {
        Long entityId = -1l;
        Long domainId = -1l;
        Set<String> domainNames = new HashSet<>();
        try{
            //When user enters a domain name with a domain netbios name. Get the details of the domain using it and return domain id and domain names of all the domains with same domain netbios name.
            Map<Long,Set<String>> domainIdVsDomainNames = DomainHandler.getAllDomainNamesWithDomainId(domainName);
            if(domainIdVsDomainNames.size() > 0) {
                // Only the first domain id in the map is used, together with its set of domain
                // names.
                domainId = domainIdVsDomainNames.keySet().iterator().next();
                domainNames = domainIdVsDomainNames.get(domainId);
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable","ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable","ENTITY_TYPE"), entityType, 0);
            Criteria nameCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), entityName, 0, false);
            Criteria domainCriteria = null;
            if(domainName != null || hostName != null) {
                nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), domainName+"\\"+entityName, 0, false));
                nameCriteria = nameCriteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), hostName+"\\"+entityName, 0, false));
                // "-" means no domain. Otherwise DOMAIN_NAME may equal the given name or any name
                // that shares its domain id.
                if (domainName != null && !domainName.equals("-")) {
                    domainCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainName, 0, false);
                    domainCriteria = domainCriteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainNames.toArray(), 8, false));
                }
                //When the domain is found, also match the user name against the domain's UEBAADUserDetails table
                if(domainId != -1){
                    String adUserTableName = "UEBAADUserDetails_" + domainId;
                    Criteria joinCriteria = new Criteria(Column.getColumn(adUserTableName, "SAMACCOUNT_NAME"), entityName, 0);
                    Join join = new Join("UEBAUniqueEntitiesTable", adUserTableName, new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1);
                    // The AD table is joined on ENTITY_ID so the SAMACCOUNT_NAME condition, OR-ed
                    // into the name conditions, can be evaluated.
                    nameCriteria = nameCriteria.or(joinCriteria);
                    selectQuery.addJoin(join);
                }
                if(hostName != null && !hostName.equals("-")){
                    // A host name other than "-" is OR-ed into the domain condition, so
                    // DOMAIN_NAME may also hold the host.
                    domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria,new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), hostName, 0, false));
                }
            }
            // The name conditions are ANDed with the domain condition and then with the entity
            // type.
            nameCriteria = DBUtil.combineCriteria(nameCriteria,domainCriteria);
            selectQuery.setCriteria(criteria.and(nameCriteria));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty()) {
                entityId = (Long) dataObject.getFirstRow("UEBAUniqueEntitiesTable").get("ENTITY_ID");
            }
        }  catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return entityId;
    }

    /**
     * Returns the top entities linked to an entity's models from AnomalyAnalyser, masked for the
     * role, and sets hasMoreLink when the names are long. A topN of -1 means 10. If the first
     * lookup throws and the entity's domain and AD model id are known, it retries with the AD
     * model id and the SAM account name.
     */
    public static JSONObject getTopNEntitiesList(Long entityId, int topN, int entityType, String roleName) {
        JSONObject topEntities = new JSONObject();
        try {
            if (topN == -1) {
                topN = 10;
            }
            Map<String,List<String>> entityDetails = new HashMap<>();
            String adModelId = UserIdentityMappingHandler.getUniqueEntityDetails(entityId,entityDetails);
            List<String> modelIds = entityDetails.get("modelIds");
            List<String> entityNames = entityDetails.get("ENTITY_NAME");
            JSONArray topEntitiesList = new JSONArray();
            if (!modelIds.isEmpty()) {
                try {
                    topEntitiesList = new JSONArray(AnomalyAnalyser.getTopNEntities(modelIds,entityNames, topN));
                } catch (Exception e) {
                    Properties props = GetDomainDetails.getDomainDetailsByName(HostHandler.getEntityDetails("DOMAIN_NAME", entityId));
                    // An adModelId of "-" marks no AD model. Either that or null props leaves the
                    // list empty.
                    if (props != null && !adModelId.equals("-")) {
                        modelIds = new ArrayList<>();
                        entityNames = new ArrayList<>();
                        Long domainId = Long.parseLong(props.getProperty("DOMAIN_ID"));
                        modelIds.add(adModelId);
                        entityNames.add(UEBATechnicianHandler.getSamAccountName(domainId, entityId.longValue(), "ENTITY_ID"));
                        topEntitiesList = new JSONArray(AnomalyAnalyser.getTopNEntities(modelIds, entityNames, topN));
                    }
                }
            }
            String fieldName = entityType == 1 ? "USERNAME" : "HOSTNAME";
            int charactersCount = 0;
            int i;
            for (i = 0; i < topEntitiesList.length(); i++)
            {
                String[] entity =  topEntitiesList.get(i).toString().split("-",2);
                String value = "";
                if(entity[1].contains("\\")) {
                    value = DataMaskUtil.getHashValue(entity[1].substring(0,entity[1].indexOf("\\")),"DOMAIN",roleName);
                    value = value +"\\"+DataMaskUtil.getHashValue(entity[1].substring(entity[1].indexOf("\\")+1),"USERNAME",roleName);
                } else {
                     value = DataMaskUtil.getHashValue(entity[1], fieldName, roleName);
                }
                charactersCount = charactersCount + value.length();
                topEntitiesList.put(i,value);
            }

            topEntities.put("entitiesList", topEntitiesList);
            // i equals the item count after the loop. Example: three names masked to lengths 10,
            // 12 and 8 give 30 + 3 = 33, which is above 31, so hasMoreLink is true.
            topEntities.put("hasMoreLink", charactersCount + i > 31 ? true : false);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return topEntities;
    }

    /**
     * Search stays enabled except for auditors, who lose it on fields that DataMaskUtil masks.
     */
    public static Boolean enableSearchAuditor(String fieldName) {
        if (UEBATechnicianHandler.isAuditor()) {
            return DataMaskUtil.maskedFields.contains(fieldName) ? false : true;
        }
        return true;
    }

    /***
     * To remove Mapped Entities from the result. If the entity is approved as the same user by the admin, it is added to the UEBAUniqueEntityADEntityMapping table.
     * The entity that is not required for the result is removed by using condition.
     * @param query to which the condition needs to be added
     * @param tableAliasName table alias name for ENTITY_ID column
     */
    public static void addCriteriaForRemoveMappedEntity(SelectQuery query, String tableAliasName) {
        // Builds a subquery of approved ENTITY_IDs from UEBAUniqueEntityADEntityMapping and ANDs a
        // comparator-9 test of the given table's ENTITY_ID against it onto the query's current
        // criteria. When there are no criteria yet, this test is used alone. Because it reads
        // getCriteria, it has to run after any setCriteria that would otherwise replace it.
        // Failures are logged and leave the query unchanged.
        try {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
            subQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
            subQuery.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping","IS_APPROVED"), true, 0));
            DerivedColumn column = new DerivedColumn("derivedEntityIdColumn", subQuery);
            Criteria criteria = query.getCriteria();
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn(tableAliasName, "ENTITY_ID"), column, 9);
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn(tableAliasName, "ENTITY_ID"), column, 9));
            }
            query.setCriteria(criteria);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * To get the given ID together with all UEBAUnique Entity IDs approved as mapped to it as AD Entity. Returns only the same ID if no entity is approved for it
     * @param entityId ID of the entity requested
     * @return List of Entity IDs
     */
    private static List<Long> getMappedEntityIdsFromADEntity(long entityId) {
        // The requested id goes first, so a failed lookup still returns a one-element list.
        // Example: id 40 with approved mappings 41 and 57 returns [40, 41, 57].
        List<Long> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping","AD_ENTITY_ID"), entityId, 0);
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping","IS_APPROVED"), true, 0)));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while (dataSet.next()) {
                entityIds.add(dataSet.getAsLong("ENTITY_ID"));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }

        return entityIds;
    }

}
