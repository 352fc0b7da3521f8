/*
 * Builds database-specific SQL text for the DBNativeQuery operations and returns it as strings. No
 * database is touched and no state is kept between calls. Most public methods start with a
 * recursive common table expression from a private helper. Its anchor query picks starting rows,
 * and a UNION ALL branch repeatedly joins a parent-child mapping table back onto the rows found so
 * far. The outer SELECT then joins the expanded set to anomaly, catalog, history or count tables.
 * Callers pass ID lists, filters and value lists that are spliced into the SQL text exactly as
 * given, so they must already be valid SQL fragments.
 */
package com.zoho.za.ueba.client.db.queryfetcher;

import com.zoho.za.ueba.common.constants.ProductConstants;

import java.util.Arrays;
import java.util.List;

public class MsSqlNativeQuery implements DBNativeQuery 
{
	/**
	 * Lists every anomaly recorded on the given entries and on all entries reachable from them
	 * through UEBACardCardMapper. Each row carries the anomaly's score, card and entry, plus the
	 * card name from UEBACardCatalog. The catalog column is CARD_NAME with localeSuffix appended,
	 * so the suffix must form an existing column name; an empty suffix reads CARD_NAME itself.
	 */
	@Override
	public String entryAnoamlyHistoy(String entryIDs, String searchConditions, String orderBy, String localeSuffix) 
	{
		String splMapper = "UEBACardAnomalyMapper";
		String splCatlog = "UEBACardCatalog";
		String childEntries = "subordinates";
		
		StringBuilder query = new StringBuilder();
		// searchConditions and orderBy are appended straight after the closing parenthesis of the
		// last join. Each one must therefore supply its own leading space and keyword, such as a
		// WHERE or ORDER BY clause, or be empty.
		query.append(getEntryIDRecursivePart(childEntries, entryIDs))
		     .append(" SELECT ").append(splMapper).append(".").append("ANOMALY_ID")
		     .append(", ").append(splMapper).append(".").append("ANOMALY_SCORE")
		     .append(", ").append(splMapper).append(".").append("CARD_ID")
		     .append(", ").append(splMapper).append(".").append("ENTRY_ID")
		     .append(", ").append(splCatlog).append(".").append("CARD_NAME").append(localeSuffix)
		     .append(" from ").append(splMapper)
		     .append(" INNER JOIN ").append("subordinates")
		     .append(" ON (").append(splMapper).append(".").append("ENTRY_ID")
		     .append(" = ").append(childEntries).append(".").append("ENTRY_ID")
		     .append(") INNER JOIN ").append(splCatlog)
		     .append(" ON (").append(splMapper).append(".").append("CARD_ID")
		     .append("= ").append(splCatlog).append(".").append("CARD_ID")
		     .append(")").append(searchConditions).append(orderBy)
		     .append(" ");
		
		return query.toString();
	}

	/**
	 * Counts anomalies on history entries that match the card, time window, entity type and entity
	 * exclusions, including all entries descending from them. The filtering happens in the anchor
	 * of the recursive part, so the outer query only joins and counts.
	 */
	@Override
	public String getAnomalyCountQuery(Long cardId, int[] typeIDs, String typeCompartor, long startTime, long endTime, List<Long> entityIds) 
	{
		String splMapper = "UEBACardAnomalyMapper";
		String childEntries = "subordinates";
		
		StringBuilder query = new StringBuilder();
		query.append(getEntryIDRecursivePart(cardId, typeIDs, typeCompartor, startTime, endTime, childEntries, entityIds))
		     .append(" SELECT COUNT(").append(splMapper).append(".").append("ANOMALY_ID")
		     .append(") from ").append(splMapper)
		     .append(" INNER JOIN ").append(childEntries)
		     .append(" ON (").append(splMapper).append(".").append("ENTRY_ID")
		     .append(" = ").append(childEntries).append(".").append("ENTRY_ID")
		     .append(")");
		
		return query.toString();
	}

	/**
	 * Produces anomaly counts per time bucket. The history entries are filtered the same way as in
	 * getAnomalyCountQuery, then expanded to their descendant entries. Each descendant keeps the
	 * ENTRY_DATE of the entry it came from, and that date decides which x-axis bucket the
	 * descendant's anomalies fall into.
	 */
	@Override
	public String anomalyTrendsQuery(Long cardId, int[] typeIDs, String typeCompartor, long startTime, long endTime, String xAxisSeriesValues, List<Long> entityIds) 
	{
		String childEntries = "subordinates";
		String userCardHistory = "UEBAUserCardHistory";
		String childCardMapper = "UEBACardCardMapper";
		String userCardAnoamlys = "UEBACardAnomalyMapper";
		String anoamlyCountAlias = "anomalyCount";
		String xAxisSeriesMinTimeAlias = "minTime";
		
		// The filter lists are rendered from their Java toString forms. For example, typeIDs {3,
		// 5} gives "[3, 5]", which becomes "(3, 5)", and entityIds [7] becomes "(7)". The NOT IN
		// clause is left out entirely when entityIds is empty, while a null list throws
		// NullPointerException at isEmpty. The BETWEEN on ENTRY_DATE includes both startTime and
		// endTime.
		String childEntriesDerivedQuery = "SELECT " + userCardHistory + "." +  "ENTRY_ID" 
				+ ", " + userCardHistory + "." + "ENTRY_DATE"
				+ " FROM " + userCardHistory 
				+ " WHERE (" + userCardHistory + "." + "ENTRY_DATE"
				+ " BETWEEN " + startTime + " AND " + endTime + ") AND " + (entityIds.isEmpty() ? "" : userCardHistory + "." + "ENTITY_ID" +
						" NOT IN " + entityIds.toString().replace("[", "(").replace("]", ")") + " AND " )
				+ userCardHistory + "." + "ENTITY_TYPE"
				+ " " + typeCompartor + " " + Arrays.toString(typeIDs).replace("[", "(").replace("]", ")")
				+ " AND " + userCardHistory + "." + "CARD_ID"
				+ " = " + cardId; 
		
		// Unlike the ID-only recursive helpers, this CTE carries two columns. The UNION ALL branch
		// copies childcards.ENTRY_DATE, so every child entry inherits the date of the history row
		// it was reached from.
		String recursivePart =  "WITH " + childEntries + " AS (("  
				+ "SELECT " + childCardMapper + "." +  "ENTRY_ID" + " , userCardHistoryDerived." + "ENTRY_DATE"
				+ " FROM " + childCardMapper + " INNER JOIN "
				+ "(" + childEntriesDerivedQuery + ") AS userCardHistoryDerived"
				+ " ON " + childCardMapper + ".ENTRY_ID" + " = userCardHistoryDerived." + "ENTRY_ID"
				+ ") UNION ALL SELECT cards." +  "CHILD_ENTRY_ID" + ", childcards." + "ENTRY_DATE"  
				+ " FROM " + childCardMapper + " cards INNER JOIN " + childEntries 
				+ " childcards ON (childcards." + "ENTRY_ID" + " = cards." + "ENTRY_ID" + ")" + " ) ";
		
		String anoamlyCount = "SELECT COUNT(" + userCardAnoamlys + "." + "ANOMALY_ID"
				+ ") AS " + anoamlyCountAlias;
		String xAxisSeriesMinTime = ", xCoordinates.minTime" + " AS " + xAxisSeriesMinTimeAlias;
		// xAxisSeriesValues must be row constructors that match the column list (minTime,
		// maxTime), for example "(0, 99), (100, 199)". Buckets are joined onto anomalies, so a
		// bucket with no anomalies yields no row at all. Anomalies whose date fits no bucket are
		// grouped under a NULL minTime. Bucket bounds are inclusive, so overlapping bounds count
		// an anomaly in both buckets.
		String anoamlyCountJoin = " FROM " + userCardAnoamlys 
				+ " INNER JOIN " + childEntries 
				+ " ON (" + userCardAnoamlys + "." + "ENTRY_ID"
				+ " = " + childEntries + "." + "ENTRY_ID" + ")"
				+ " LEFT JOIN (SELECT * FROM (VALUES " + xAxisSeriesValues + ") AS xCoordinates (minTime, maxTime))"
				+ " AS xCoordinates ON " + childEntries + "." + "ENTRY_DATE"
				+ " BETWEEN xCoordinates.minTime AND xCoordinates.maxTime GROUP BY xCoordinates.minTime, xCoordinates.maxTime ORDER By xCoordinates.maxTime";
		
		return recursivePart + anoamlyCount + xAxisSeriesMinTime + anoamlyCountJoin;
	}
	
	/**
	 * Returns the starting entry IDs plus every entry ID reachable from them, in a single ENTRY_ID
	 * column.
	 */
	@Override
	public String getEntryIDRecursiveQuery(String entryIDs) 
	{
		String recursiveQueryAlias = "subordinates";
		String recursivePart = getEntryIDRecursivePart(recursiveQueryAlias, entryIDs);
		return recursivePart + " SELECT * FROM subordinates";
	}
	
	/**
	 * Builds a histogram of the RISK_SCORE values produced by the caller's sessionRiskScoreQuery,
	 * which is wrapped as a derived table under sessionRiskScoreQueryAlias. The range rows come
	 * from rangeQueryPart and are the driving side of the LEFT JOIN.
	 */
	@Override
	public String riskScoreDistribution(String sessionRiskScoreQuery, String sessionRiskScoreQueryAlias, int rangeInterval) 
	{
		// The column name is double-quoted, so the inner query must expose a column spelled
		// exactly RISK_SCORE.
		String sessionRiskScoreColumnName = sessionRiskScoreQueryAlias + "." + "\"" + "RISK_SCORE" + "\"";
		String rangeValuesTableAlias = "ranges";
		// count() counts only non-null joined scores, so a range with no sessions still appears
		// with count 0. For example, with interval 25 and scores 10, 30 and 30, the rows read
		// '0-25' 1, '26-50' 2, '51-75' 0 and '76-100' 0. The rows are ordered by the range label
		// text.
		String riskScoreDistributionQuery = rangeQueryPart(rangeValuesTableAlias, rangeInterval) + " SELECT rangeIter.range, "
				+ "count(" + sessionRiskScoreColumnName + "), rangeIter.range_min, rangeIter.range_max FROM " + rangeValuesTableAlias +
				" rangeIter" + " LEFT JOIN (" + sessionRiskScoreQuery + ") AS " + sessionRiskScoreQueryAlias + 
				" ON " + sessionRiskScoreColumnName + " BETWEEN rangeIter.range_min AND rangeIter.range_max" +
				" GROUP BY rangeIter.range, rangeIter.range_min, rangeIter.range_max" +
				" ORDER BY rangeIter.range";
		return riskScoreDistributionQuery;
	}
	
	/**
	 * Returns catalog and model details for cards linked under the given cards. cardsNameStr is
	 * spliced into an IN list by cardidRecurivePart, so it must be a comma-separated list of card
	 * IDs. The inner joins to UEBACardBaseModelMapping and ModelTable drop any card that has no
	 * base model mapping.
	 */
	@Override
	public String sessionAnomalyPopupHistory(String cardsNameStr, String localeSuffix) {
		StringBuilder query = new StringBuilder();
        String cardtable = "UEBACardDetails";
        String splcatlog = "UEBACardCatalog";
        String modeltable = "ModelTable";
        String uebaCardBaseModelTable = "UEBACardBaseModelMapping";
        String recursiveTable = "subordinates";
        
        // A UEBACardDetails row qualifies when its PARENT_CARD_ID appears in the recursive set,
        // either as one of the set's CHILD_CARD_ID values or as one of its PARENT_CARD_ID values.
        query.append(cardidRecurivePart(recursiveTable, cardsNameStr))
        .append(" SELECT ").append(splcatlog).append(".").append("CARD_NAME").append(localeSuffix)
        .append(", ").append(splcatlog).append(".").append("CARD_ID")
        .append(", ").append(splcatlog).append(".").append("CARD_CATEGORY")
        .append(", ").append(modeltable).append(".").append("BASE_MODEL_ID")
        .append(", ").append(modeltable).append(".").append("SUB_CATEGORY_ID")
        .append(" from ").append(cardtable)
        .append(" INNER JOIN ").append(splcatlog)
        .append(" on ").append(cardtable).append(".").append("CHILD_CARD_ID")
        .append(" = ").append(splcatlog).append(".").append("CARD_ID")
        .append(" INNER JOIN ").append(uebaCardBaseModelTable)
        .append(" on ").append(splcatlog).append(".").append("CARD_ID") 
        .append(" = ").append(uebaCardBaseModelTable).append(".").append("CARD_ID")
        .append(" INNER JOIN ").append(modeltable)
        .append(" on ").append(uebaCardBaseModelTable).append(".").append("BASE_MODEL_ID") 
        .append(" = ").append(modeltable).append(".").append("BASE_MODEL_ID")
        .append(" where ( ").append(cardtable).append(".").append("PARENT_CARD_ID").append(" in (SELECT ")
        .append("CHILD_CARD_ID").append(" FROM ").append(recursiveTable).append(" ) or ")
        .append(cardtable).append(".").append("PARENT_CARD_ID")
        .append(" in (SELECT ").append("PARENT_CARD_ID").append(" FROM ").append(recursiveTable)
        .append(" ))");
                
        return query.toString();
	}
	
	/**
	 * Collects the UEBACardDetails rows whose parent is one of cardIDs, then keeps adding the rows
	 * whose parent is a child already collected. The parent-child links must contain no cycle, or
	 * the UNION ALL branch keeps producing rows.
	 */
	private String cardidRecurivePart(String childCards, String cardIDs) {
        String cardName = "UEBACardDetails";
        StringBuilder query = new StringBuilder();
        query.append("WITH ").append(childCards).append(" AS ( SELECT  * ")
        .append(" FROM  ").append(cardName).append(" WHERE ").append("PARENT_CARD_ID").append(" IN (")
        .append(cardIDs).append(" ) UNION ALL SELECT cards.*")
        .append(" FROM ").append(cardName).append(" cards INNER JOIN ").append(childCards)
        .append(" childcards ON (childcards.").append("CHILD_CARD_ID").append(" = cards.")
        .append("PARENT_CARD_ID").append(") )");
        return query.toString();
	}
	
	/**
	 * The anchor yields each listed entry ID once, because of DISTINCT, provided it has a mapper
	 * row. Each recursive step adds the CHILD_ENTRY_ID of mapper rows whose ENTRY_ID is already in
	 * the set. Those child IDs appear under the anchor's column name, ENTRY_ID.
	 */
	private String getEntryIDRecursivePart(String recursiveQueryAlias, String entryIDs)
	{
		String cardMapperTable = "UEBACardCardMapper";
		
		StringBuilder query = new StringBuilder();
		query.append("WITH ").append(recursiveQueryAlias).append(" AS ( SELECT DISTINCT(")
		     .append(cardMapperTable).append(".").append("ENTRY_ID")
		     .append(") FROM ").append(cardMapperTable)
		     .append(" WHERE ").append("ENTRY_ID").append(" IN ( ")
		     .append(entryIDs).append(" ) UNION ALL SELECT cards.").append("CHILD_ENTRY_ID")
		     .append(" FROM ").append(cardMapperTable)
		     .append(" cards INNER JOIN ").append(recursiveQueryAlias)
		     .append(" childcards ON (childcards.").append("ENTRY_ID").append(" = cards.").append("ENTRY_ID")
		     .append(") )");
		return query.toString();
	}
	
	/**
	 * Has the same recursive shape as the string-ID overload, but the starting entries come from a
	 * filtered UEBAUserCardHistory subquery instead of an explicit list.
	 */
	private String getEntryIDRecursivePart(Long cardID, int[] typeIDs, String typeCompartor, long startTime, long endTime, String recursiveQueryAlias, List<Long> entityIds)
	{
		String userCardHistory = "UEBAUserCardHistory";
		String cardMapperTable = "UEBACardCardMapper";
		
		// The conditions are ANDed in a fixed order: date window, optional entity exclusion,
		// entity type, then card. The text of typeCompartor is placed as-is between ENTITY_TYPE
		// and the parenthesised typeIDs list.
		String splQuery = "SELECT " + userCardHistory + "." +  "ENTRY_ID" 
						+ " FROM " + userCardHistory 
						+ " WHERE (" + userCardHistory + "." + "ENTRY_DATE"
						+ " BETWEEN " + startTime + " AND " + endTime + ") AND " + (entityIds.isEmpty() ? "" : userCardHistory + "." + "ENTITY_ID" +
								" NOT IN " + entityIds.toString().replace("[", "(").replace("]", ")") + " AND " )
						+ userCardHistory + "." + "ENTITY_TYPE"
						+ " " + typeCompartor + " " + Arrays.toString(typeIDs).replace("[", "(").replace("]", ")")
						+ " AND " + userCardHistory + "." + "CARD_ID"
						+ " = " + cardID; 

		StringBuilder query = new StringBuilder();
		query.append("WITH ").append(recursiveQueryAlias).append(" AS (( SELECT ")
			 .append(cardMapperTable).append(".").append("ENTRY_ID")
			 .append(" FROM ").append(cardMapperTable)
			 .append(" INNER JOIN ").append("(").append(splQuery).append(")").append(" AS userCardHistoryDerived")
			 .append(" ON ").append(cardMapperTable).append(".").append("ENTRY_ID")
			 .append(" = userCardHistoryDerived.").append("ENTRY_ID").append(")")
			 .append(" UNION ALL SELECT cards.").append("CHILD_ENTRY_ID")
			 .append(" FROM ").append(cardMapperTable)
			 .append(" cards INNER JOIN ").append(recursiveQueryAlias)
			 .append(" childcards ON (childcards.").append("ENTRY_ID").append(" = cards.").append("ENTRY_ID")
			 .append(") )");
		return query.toString();
	}
	
	// Builds the range table for a 10 or 25 point interval; any other interval yields an empty string
	private String rangeQueryPart(String alias, int rangeInterval){
		String rangeQueryPart = "";
		// A score of 15 with interval 10 matches only the ('11-20', 11, 20) row. Bounds are
		// inclusive, so 20 falls in that row too.
		if(rangeInterval == 10){
			rangeQueryPart = "With " + alias +
					" AS (SELECT range, range_min, range_max FROM (VALUES ('0-10', 0, 10), ('11-20', 11, 20), ('21-30', 21, 30)," +
					" ('31-40', 31, 40), ('41-50', 41, 50), ('51-60', 51, 60)," +
					" ('61-70', 61, 70), ('71-80', 71, 80), ('81-90', 81, 90), ('91-100', 91, 100)) as Range (range, range_min, range_max))";	
		}
		else if(rangeInterval == 25){
			rangeQueryPart = "With " + alias +
					" AS (SELECT range, range_min, range_max FROM (VALUES ('0-25', 0, 25), ('26-50', 26, 50)" +
					", ('51-75', 51, 75), ('76-100', 76, 100)) as Range (range, range_min, range_max))";	
		}
		return rangeQueryPart;
	}
	
	/**
	 * Returns the starting card IDs plus the IDs added by getCardIDRecursivePart, all in one
	 * column named PARENT_CARD_ID.
	 */
	@Override
	public String getCardIDRecursiveQuery(String cardIDs) 
	{
		String recursiveQueryAlias = "subordinates";
		String recursivePart = getCardIDRecursivePart(recursiveQueryAlias, cardIDs);
		return recursivePart + " SELECT * FROM subordinates";
	}
	
	/**
	 * The anchor takes each listed card ID once that appears as a PARENT_CARD_ID. The recursive
	 * step joins on PARENT_CARD_ID on both sides, so it adds the CHILD_CARD_ID of every row whose
	 * parent equals a value already in the set.
	 */
	private String getCardIDRecursivePart(String recursiveQueryAlias, String cardIDs)
	{
		String cardTable = "UEBACardDetails";
		
		StringBuilder query = new StringBuilder();
		query.append("WITH ").append(recursiveQueryAlias).append(" AS ( SELECT DISTINCT(")
		     .append(cardTable).append(".").append("PARENT_CARD_ID")
		     .append(") FROM ").append(cardTable)
		     .append(" WHERE ").append("PARENT_CARD_ID").append(" IN ( ")
		     .append(cardIDs).append(" ) UNION ALL SELECT cards.").append("CHILD_CARD_ID")
		     .append(" FROM ").append(cardTable)
		     .append(" cards INNER JOIN ").append(recursiveQueryAlias)
		     .append(" childcards ON (childcards.").append("PARENT_CARD_ID").append(" = cards.").append("PARENT_CARD_ID")
		     .append(") )");
		
		return query.toString();
	}
	
	/**
	 * Sums the COUNT values in UEBAMETrackerCount for each top-level tracker, where each tracker
	 * is credited to the TAB_NAME it inherited in the recursive part.
	 */
	@Override
	public String getMETrackerFeatureCount()
	{
		
		String recursiveQueryAlias = "countTable";
		String metrackerFeatureCountTable = "UEBAMETrackerCount";
		String parentIDAlias = "TAB_NAME";
		String sumAggFunc = "clickCount";
		
		StringBuilder query = new StringBuilder();
        // As an example, a top-level tracker named "A" with feature count 1, and two descendants
        // with counts 3 and 4, gives one row: "A" with clickCount 8. Trackers without a count row
        // drop out because of the inner join.
        query.append(getChildMETrackerIDsRecursivePart(recursiveQueryAlias))
        .append(" SELECT ").append(recursiveQueryAlias).append(".").append(parentIDAlias)
        .append(" ,SUM(").append(metrackerFeatureCountTable).append(".").append("COUNT").append(")")
        .append(" AS ").append(sumAggFunc)
        .append(" FROM ").append(recursiveQueryAlias)
        .append(" INNER JOIN ").append(metrackerFeatureCountTable)
        .append(" ON ").append(recursiveQueryAlias).append(".").append("METRACKER_ID")
        .append(" = ").append(metrackerFeatureCountTable).append(".").append("FEATURE_ID")
        .append(" GROUP BY ").append(recursiveQueryAlias).append(".").append(parentIDAlias);
        return query.toString();
	}
	
	/**
	 * Anchor rows are trackers whose type is listed in ADSActionTypes under any TYPE_NAME other
	 * than 'DOMAIN_ACTIONS'. A NULL TYPE_NAME fails the != test as well. Each anchor row uses its
	 * own METRACKER_NAME as TAB_NAME, and every descendant copies TAB_NAME from its parent row.
	 */
	private String getChildMETrackerIDsRecursivePart(String recursiveQueryAlias)
	{
		
		String metrackerMapperTable = "UEBAMETrackerRestApiMapping";
		String parentIDAlias = "TAB_NAME";
		
		StringBuilder query = new StringBuilder();
		query.append("WITH ").append(recursiveQueryAlias).append(" AS ( SELECT ")
		     .append("METRACKER_ID").append(", ").append("METRACKER_NAME").append(", ").append("PARENT_METRACKER_ID").append(", ").append("METRACKER_NAME").append(" AS ").append(parentIDAlias)
		     .append(" FROM ").append(metrackerMapperTable)
		     .append(" WHERE ").append("METRACKER_TYPE_ID").append(" IN ( SELECT TYPE_ID")
		     .append(" FROM ").append("ADSActionTypes").append(" WHERE TYPE_NAME != 'DOMAIN_ACTIONS' ) ")
		     .append("UNION ALL SELECT CHILD.").append("METRACKER_ID").append(", CHILD.").append("METRACKER_NAME")
		     .append(", CHILD.").append("PARENT_METRACKER_ID").append(", PARENT.").append(parentIDAlias)
		     .append(" FROM ").append(metrackerMapperTable).append(" AS CHILD ,")
		     .append(recursiveQueryAlias).append(" AS PARENT")
		     .append(" WHERE PARENT.").append("METRACKER_ID").append(" = CHILD.").append("PARENT_METRACKER_ID")
		     .append(" ) ");
		return query.toString();
	}
	
	/**
	 * Uses the same entry expansion as entryAnoamlyHistoy, with a fixed column set and order. It
	 * adds base model, entity and session period details for each anomaly. Rows are sorted by
	 * entry date, then by entry ID.
	 */
	@Override
	public String entryAnomalyHistoryCardDetails(String entryIDs) 
	{
		String splMapper = "UEBACardAnomalyMapper";
		String catalog = "UEBACardCatalog";
		String childEntries = "subordinates";
		String userCardHistory = "UEBAUserCardHistory";
		String basemodelmapping = "UEBACardBaseModelMapping";		
		
		StringBuilder query = new StringBuilder();
		// UEBAUserCardHistory is joined on each expanded entry's own ENTRY_ID. ENTRY_DATE here is
		// therefore the child entry's own date, not one inherited from its parent as in
		// anomalyTrendsQuery. Entries with no history row, or cards with no base model mapping,
		// are dropped by the inner joins.
		query.append(getEntryIDRecursivePart(childEntries, entryIDs))
		     .append(" SELECT ").append(splMapper).append(".").append("ANOMALY_ID")
		     .append(", ").append(splMapper).append(".").append("ANOMALY_SCORE")
		     .append(", ").append(splMapper).append(".").append("CARD_ID")
		     .append(", ").append(splMapper).append(".").append("ENTRY_ID")
		     .append(", ").append(basemodelmapping).append(".").append("BASE_MODEL_ID")
		     .append(", ").append(userCardHistory).append(".").append("ENTITY_ID")
		     .append(", ").append(userCardHistory).append(".").append("ENTITY_TYPE")
		     .append(", ").append(userCardHistory).append(".").append("ENTRY_DATE")
		     .append(", ").append(catalog).append(".").append("SESSION_PERIOD")
		     .append(" from ").append(splMapper)
		     .append(" INNER JOIN ").append("subordinates")
		     .append(" ON (").append(splMapper).append(".").append("ENTRY_ID")
		     .append(" = ").append(childEntries).append(".").append("ENTRY_ID")
		     .append(") INNER JOIN ").append(catalog)
		     .append(" ON (").append(splMapper).append(".").append("CARD_ID")
		     .append("= ").append(catalog).append(".").append("CARD_ID")
		     .append(") INNER JOIN ").append(userCardHistory)
		     .append(" ON (").append("subordinates").append(".").append("ENTRY_ID")
		     .append("= ").append(userCardHistory).append(".").append("ENTRY_ID")
		     .append(") INNER JOIN ").append(basemodelmapping)
		     .append(" ON (").append(splMapper).append(".").append("CARD_ID")
		     .append("= ").append(basemodelmapping).append(".").append("CARD_ID")
		     .append(") ORDER BY ").append(userCardHistory).append(".").append("ENTRY_DATE")
		     .append(" ,").append(splMapper).append(".").append("ENTRY_ID") 
			 .append(" ");
		
		return query.toString();
	}
	/**
	 * Walks the UEBAComponentsReports category tree for the PRODUCT_ID_ME_CSP product and returns
	 * every row found at level 3.
	 */
	@Override
	public String getCspAwsReportIds() 
	{
		String projectTable = "UEBAComponentsReports";
		String recursiveQueryAlias = "subordinates";
		StringBuilder query = new StringBuilder();
        // The anchor picks level-1 rows whose DISPLAY_NAME matches the LIKE pattern, which has no
        // wildcard and so needs a whole-value match. Each recursive step accepts only children of
        // the same product whose LEVEL is exactly one more than the parent's. This stops any walk
        // that never reaches level 3, and the final filter keeps only level-3 rows.
        query.append("WITH ")
        .append(recursiveQueryAlias)
        .append(" AS ( SELECT ").append(projectTable).append(".* ")
        .append(" FROM ").append(projectTable)
        .append(" WHERE ").append(projectTable).append(".").append("PRODUCT_ID").append("=").append(ProductConstants.PRODUCT_ID_ME_CSP)
        .append(" AND ").append(projectTable).append(".").append("LEVEL").append("= 1") 
        .append(" AND ").append(projectTable).append(".").append("DISPLAY_NAME").append(" LIKE 'aws'") 
        .append(" UNION ALL SELECT CHILD.* FROM ").append(projectTable).append(" AS CHILD ")
        .append("INNER JOIN ").append(recursiveQueryAlias)
        .append(" ON ").append(recursiveQueryAlias).append(".").append("CATEGORY_ID")
        .append(" = CHILD.").append("PARENT_CATEGORY_ID")
        .append(" WHERE CHILD.").append("PRODUCT_ID").append(" = ").append(ProductConstants.PRODUCT_ID_ME_CSP)
        .append(" AND CHILD.").append("LEVEL").append(" = ").append(recursiveQueryAlias).append(".").append("LEVEL").append("+ 1")
        .append(") SELECT * FROM ").append(recursiveQueryAlias)
        .append(" WHERE ").append(recursiveQueryAlias).append(".").append("LEVEL").append("= 3");
        return query.toString();
	}
}
