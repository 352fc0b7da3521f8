/*
 * Builds PostgreSQL query strings for the DBNativeQuery interface, most of them opening with a
 * WITH RECURSIVE common table expression that walks a parent-child table and then appending an
 * outer SELECT that joins on that expression. Private helpers produce the recursive part, and the
 * public methods pass them an alias that the outer SELECT must then name, usually "subordinates".
 * Id lists, search and sort clauses, language suffixes and VALUES rows from the caller are spliced
 * in verbatim, so callers must pass text already written as SQL. Nothing is kept between calls,
 * since each method builds and returns a new string.
 */
package com.zoho.za.ueba.client.db.queryfetcher;

import com.zoho.za.ueba.common.constants.ProductConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Has no fields, so any number of callers can share one instance and every call depends only on
 * its arguments.
 */
public class PostgresNativeQuery implements DBNativeQuery {

	/**
	 * Returns one row per anomaly on the given entries and on every entry below them in
	 * UEBACardCardMapper, with the card name column picked by appending languageSuffix to
	 * CARD_NAME, so a suffix "_DE" reads CARD_NAME_DE. entryIds goes inside "IN ( ... )" and must
	 * be a comma list such as "3, 7".
	 */
	@Override
	public String entryAnoamlyHistoy(String entryIds, String searchQuery, String sortQuery, String languageSuffix) {

		String uebacardanomalymapper = "UEBACardAnomalyMapper";
		String uebacardcatalog = "UEBACardCatalog";
		// The first join below writes the literal "subordinates" instead of this variable, so the
		// two must stay equal or the join names a table that was never defined.
		String recursiveAlias = "subordinates";

		StringBuilder query = new StringBuilder(getEntryIDRecursivePart(recursiveAlias, entryIds));

		// searchQuery and sortQuery are appended right after the last join's closing parenthesis
		// with no space between them, so each must bring its own leading space and keyword, for
		// example " WHERE ..." and " ORDER BY ...". Empty strings give every joined row in no set
		// order.
		query.append(" SELECT ")
				.append(uebacardanomalymapper).append(".").append("ANOMALY_ID").append(", ")
				.append(uebacardanomalymapper).append(".").append("ANOMALY_SCORE").append(", ")
				.append(uebacardanomalymapper).append(".").append("CARD_ID").append(", ")
				.append(uebacardanomalymapper).append(".").append("ENTRY_ID").append(", ")
				.append(uebacardcatalog).append(".").append("CARD_NAME").append(languageSuffix)
				.append(" from ")
				.append(uebacardanomalymapper)
				.append(" INNER JOIN ").append("subordinates")
				.append(" ON (").append(uebacardanomalymapper).append(".").append("ENTRY_ID")
				.append(" = ").append(recursiveAlias).append(".").append("ENTRY_ID").append(") ")
				.append("INNER JOIN ")
				.append("UEBACardCatalog")
				.append(" ON (").append(uebacardanomalymapper).append(".").append("CARD_ID")
				.append("= ").append(uebacardcatalog).append(".").append("CARD_ID")
				.append(")")
				.append(searchQuery).append(sortQuery).append(" ");

		return query.toString();

	}

	/**
	 * Counts anomalies on entries reached from the UEBAUserCardHistory rows of one card whose
	 * ENTRY_DATE lies in [startTime, endTime], plus all their descendant entries. The seeding
	 * filter is built by the overloaded helper, and the result is a single row holding the count.
	 */
	@Override
	public String getAnomalyCountQuery(Long cardId, int[] entityType, String comparator, long startTime, long endTime, List<Long> hiddenEntityIds) {

		String uebacardanomalymapper = "UEBACardAnomalyMapper";
		String recursiveAlias = "subordinates";

		// Uses the time-window overload, whose seed rows come from the history table, not from a
		// list of entry ids.
		StringBuilder query = new StringBuilder(getEntryIDRecursivePart(cardId, entityType, comparator, startTime, endTime, recursiveAlias, hiddenEntityIds));

		query.append(" SELECT COUNT(").append(uebacardanomalymapper).append(".").append("ANOMALY_ID")
				.append(") from ")
				.append(uebacardanomalymapper)
				.append(" INNER JOIN ").append(recursiveAlias)
				.append(" ON (").append(uebacardanomalymapper).append(".").append("ENTRY_ID")
				.append(" = ").append(recursiveAlias).append(".").append("ENTRY_ID").append(")");

		return query.toString();
	}

	/**
	 * Buckets the same anomaly set as getAnomalyCountQuery over time. xCoordinates must be VALUES
	 * rows of (minTime, maxTime), such as "(0, 99), (100, 199)". An entry dated 150 is then
	 * counted in the row whose minTime is 100, and the rows come back ordered by maxTime. Because
	 * of the LEFT JOIN, anomalies whose date falls in no bucket are grouped into a row with a null
	 * minTime.
	 */
	@Override
	public String anomalyTrendsQuery(Long cardId, int[] entityType, String comparator, long startTime, long endTime, String xCoordinates, List<Long> hiddenEntityIds) {

		String recursiveAlias = "subordinates";
		String uebaUserCardHistory = "UEBAUserCardHistory";
		String uebaCardCardMapper = "UEBACardCardMapper";
		String uebaCardAnomalyMapper = "UEBACardAnomalyMapper";
		String countAlias = "anomalyCount";
		String timeAlias = "minTime";

		// The empty check drops the NOT IN clause when no entities are hidden, so no empty "()"
		// list is written. Otherwise List.toString turns [4, 7] into "(4, 7)". entityType is
		// formatted the same way ({1, 2} becomes "(1, 2)"), and comparator is written between
		// ENTITY_TYPE and that list, so it has to be an operator that takes a list, such as IN.
		StringBuilder userCardHistoryDerivedQry = new StringBuilder();

		// derived query for inner query which is used to get entry IDs from user
		// history table.
		userCardHistoryDerivedQry.append("SELECT ").append(uebaUserCardHistory).append(".").append("ENTRY_ID").append(", ")
				.append(uebaUserCardHistory).append(".").append("ENTRY_DATE")
				.append(" FROM ").append(uebaUserCardHistory).append(" WHERE (")
				.append(uebaUserCardHistory).append(".").append("ENTRY_DATE")
				.append(" BETWEEN ").append(startTime).append(" AND ").append(endTime)
				.append(") AND ")
				.append(hiddenEntityIds.isEmpty() ? "" : new StringBuilder(uebaUserCardHistory).append(".").append("ENTITY_ID")
						.append(" NOT IN ").append(hiddenEntityIds.toString().replace("[", "(").replace("]", ")")).append(" AND ").toString())
				.append(uebaUserCardHistory).append(".").append("ENTITY_TYPE")
				.append(" ").append(comparator).append(" ").append(Arrays.toString(entityType).replace("[", "(").replace("]", ")"))
				.append(" AND ")
				.append(uebaUserCardHistory).append(".").append("CARD_ID")
				.append(" = ").append(cardId).append(" ORDER BY 2 ");

		// The seed keeps ENTRY_DATE from the history row, and each recursive step copies the
		// parent's date from childcards, so every descendant entry carries its root entry's date
		// into the bucketing join. UNION drops rows already produced, so an (entry, date) pair
		// reached twice is counted once.
		StringBuilder recursiveQuery = new StringBuilder();

		// recursive alogorithm to get child card IDs
		recursiveQuery.append("WITH RECURSIVE ").append(recursiveAlias).append(" AS ((SELECT ")
				.append(uebaCardCardMapper).append(".").append("ENTRY_ID").append(" , ")
				.append("userCardHistoryDerived").append(".").append("ENTRY_DATE")
				.append(" FROM ").append(uebaCardCardMapper)
				.append(" INNER JOIN (").append(userCardHistoryDerivedQry.toString()).append(") AS ").append("userCardHistoryDerived")
				.append(" ON ").append(uebaCardCardMapper).append(".").append("ENTRY_ID")
				.append(" = ").append("userCardHistoryDerived").append(".").append("ENTRY_ID").append(")")
				.append(" UNION ")
				.append("SELECT cards.").append("CHILD_ENTRY_ID").append(", ").append("childcards").append(".")
				.append("ENTRY_DATE")
				.append(" FROM ").append(uebaCardCardMapper)
				.append(" cards INNER JOIN ").append(recursiveAlias).append(" childcards")
				.append(" ON (").append("childcards").append(".").append("ENTRY_ID")
				.append(" = ").append("cards").append(".").append("ENTRY_ID").append(") ) ");

		// main query to get count of anomalies for child's of given card
		StringBuilder query = new StringBuilder(recursiveQuery).append("SELECT COUNT(").append(uebaCardAnomalyMapper).append(".")
				.append("ANOMALY_ID").append(") AS ").append(countAlias).append(", ")
				.append("xCoordinates").append(".").append("minTime").append(" AS ").append(timeAlias)
				.append(" FROM ").append(uebaCardAnomalyMapper)
				.append(" INNER JOIN ").append(recursiveAlias).append(" ON (").append(uebaCardAnomalyMapper).append(".")
				.append("ENTRY_ID").append(" = ").append(recursiveAlias).append(".").append("ENTRY_ID").append(")")
				.append(" LEFT JOIN (SELECT * FROM (VALUES ").append(xCoordinates).append(") AS xCoordinates (minTime, maxTime)) AS ")
				.append("xCoordinates").append(" ON ").append(recursiveAlias).append(".").append("ENTRY_DATE")
				.append(" BETWEEN ").append("xCoordinates").append(".").append("minTime").append(" AND ").append("xCoordinates").append(".").append("maxTime")
				.append(" GROUP BY ").append("xCoordinates").append(".").append("minTime").append(", ").append("xCoordinates").append(".").append("maxTime")
				.append(" ORDER By ").append("xCoordinates").append(".").append("maxTime");
		return query.toString();
	}

	/**
	 * Returns the single ENTRY_ID column of the given entries and all their descendants, with no
	 * further joins.
	 */
	@Override
	public String getEntryIDRecursiveQuery(String entryIds) {

		String recursiveAlias = "subordinates";
		StringBuilder query = new StringBuilder();

		query.append(getEntryIDRecursivePart(recursiveAlias, entryIds)).append(" SELECT * FROM ").append("subordinates");

		return query.toString();
	}

	/**
	 * The first bucket is written by hand as [0, distributionRange], and generate_series adds the
	 * rest. With 25, genSeriesLimit is 4, and val 1..3 gives 26-50, 51-75 and 76-100. The integer
	 * division means a range that does not divide 100 leaves a gap at the top: 30 gives 0-30,
	 * 31-60 and 61-90, and a score of 95 lands in no bucket. A range of 0 throws
	 * ArithmeticException here.
	 */
	@Override
	public String riskScoreDistribution(String peakScoreQuery, String peakScoreQueryTablealias, int distributionRange) {

		/*
		Generates composite distribution of peak score.
		eg.,
		range  count
		0-25  	8
		26-50 	6
		51-75  	12
		76-100 	7		 
		 
		 */
		
		int genSeriesLimit = 100 / distributionRange;

		// column name of peak rick score column from peakScoreQuery
		String riskScoreColName = new StringBuilder(peakScoreQueryTablealias)
				.append(".")
				.append("\"").append("RISK_SCORE").append("\"")
				.toString();

		// common table expression which is used in outer query
		String generateSeries = "WITH ranges AS ((SELECT '0" + "-" + distributionRange + "' as range, " + "0" + " as range_min, " + distributionRange + " as range_max) "
				+ "UNION ( SELECT (val*" + distributionRange + "+1)::text||'-'||((val+1)*" + distributionRange + ")::text AS range, val*" + distributionRange + "+1 AS range_min, "
				+ "(val+1)*" + distributionRange + " AS range_max FROM generate_series(1, " + (genSeriesLimit - 1) + ") AS series(val))) ";

		// peakScoreQuery is wrapped as a derived table under peakScoreQueryTablealias and must
		// output a column named exactly "RISK_SCORE", because the quoted identifier is
		// case-sensitive. COUNT over that column ignores the nulls the LEFT JOIN leaves for empty
		// buckets, so those report 0. The rows are ordered by the text label, not by number: with
		// a range of 5, '6-10' sorts after '56-60'.
		StringBuilder query = new StringBuilder(generateSeries);

		query.append(" SELECT rangeIter.range, count(").append(riskScoreColName).append("), ")
				.append("rangeIter.range_min, rangeIter.range_max")
				.append(" FROM ranges rangeIter LEFT JOIN (").append(peakScoreQuery).append(") AS ").append(peakScoreQueryTablealias)
				.append(" ON ").append(riskScoreColName)
				.append(" BETWEEN rangeIter.range_min AND rangeIter.range_max")
				.append(" GROUP BY rangeIter.range, rangeIter.range_min, rangeIter.range_max")
				.append(" ORDER BY rangeIter.range");
		return query.toString();
	}

	/**
	 * Collects every UEBACardDetails row below the given parent cards, then lists the catalog and
	 * model data for each detail row whose parent is any collected child or parent card. The inner
	 * joins leave out cards that have no base model mapping or model row, and a card mapped to
	 * several base models appears once per model.
	 */
	@Override
	public String sessionAnomalyPopupHistory(String cardIds, String languageSuffix) {

		String uebaCardDetails = "UEBACardDetails";
		String uebacardcatalog = "UEBACardCatalog";
		String modelTable = "ModelTable";
		String uebaCardBaseModelTable = "UEBACardBaseModelMapping";
		String recursiveAlias = "subordinates";

		// The recursive part keeps whole UEBACardDetails rows, so both CHILD_CARD_ID and
		// PARENT_CARD_ID can be read from "subordinates" in the WHERE clause.
		StringBuilder query = new StringBuilder(cardidRecurivePart(recursiveAlias, cardIds));

		query.append(" SELECT ")
				.append(uebacardcatalog).append(".").append("CARD_NAME").append(languageSuffix).append(", ")
				.append(uebacardcatalog).append(".").append("CARD_ID").append(", ")
				.append(uebacardcatalog).append(".").append("CARD_CATEGORY").append(", ")
				.append(modelTable).append(".").append("BASE_MODEL_ID").append(", ")
				.append(modelTable).append(".").append("SUB_CATEGORY_ID")
				.append(" from ").append(uebaCardDetails)
				.append(" INNER JOIN ").append(uebacardcatalog)
				.append(" on ").append(uebaCardDetails).append(".").append("CHILD_CARD_ID")
				.append(" = ").append(uebacardcatalog).append(".").append("CARD_ID")
				.append(" INNER JOIN ").append(uebaCardBaseModelTable)
				.append(" on ").append(uebacardcatalog).append(".").append("CARD_ID")
				.append(" = ").append(uebaCardBaseModelTable).append(".").append("CARD_ID")
				.append(" INNER JOIN ").append(modelTable)
				.append(" on ").append(uebaCardBaseModelTable).append(".").append("BASE_MODEL_ID")
				.append(" = ").append(modelTable).append(".").append("BASE_MODEL_ID")
				.append(" where ( ").append(uebaCardDetails).append(".").append("PARENT_CARD_ID")
				.append(" in (SELECT ").append("CHILD_CARD_ID").append(" FROM ").append(recursiveAlias).append(" ) ")
				.append("or ").append(uebaCardDetails).append(".").append("PARENT_CARD_ID")
				.append(" in (SELECT ").append("PARENT_CARD_ID").append(" FROM ").append(recursiveAlias).append(" ))");

		return query.toString();
	}

	/**
	 * Returns a single column, named PARENT_CARD_ID, holding the given card ids and all their
	 * descendant card ids.
	 */
	@Override
	public String getCardIDRecursiveQuery(String cardIds) {
		String recursiveAlias = "subordinates";
		StringBuilder query = new StringBuilder();

		query.append(getCardIDRecursivePart(recursiveAlias, cardIds)).append(" SELECT * FROM ").append("subordinates");

		return query.toString();
	}

	/**
	 * The seed branch names the one output column PARENT_CARD_ID, and each recursive step adds the
	 * CHILD_CARD_ID of every detail row whose parent is already collected. With rows 5→8 and 8→9,
	 * input "5" yields 5, 8 and 9. A given id that never appears as a PARENT_CARD_ID does not
	 * appear in the output.
	 */
	private String getCardIDRecursivePart(String alias, String cardIds) {

		StringBuilder query = new StringBuilder();

		// recursive query collecting the given card IDs and all their child card IDs
		query.append("WITH RECURSIVE ").append(alias).append(" AS ")
				.append("( SELECT ")
				.append("UEBACardDetails").append(".").append("PARENT_CARD_ID").append(" FROM ").append("UEBACardDetails")
				.append(" WHERE ")
				.append("PARENT_CARD_ID")
				.append(" IN ")
				.append("( ").append(cardIds).append(" )")
				.append(" UNION ")
				.append("SELECT cards.").append("CHILD_CARD_ID")
				.append(" FROM ").append("UEBACardDetails")
				.append(" cards INNER JOIN ").append(alias).append(" childcards")
				.append(" ON (").append("childcards").append(".").append("PARENT_CARD_ID")
				.append(" = ").append("cards").append(".").append("PARENT_CARD_ID").append(") )");

		return query.toString();
	}

	/**
	 * Sums UEBAMETrackerCount.COUNT for each tab, where a tab is a root tracker's name and every
	 * descendant tracker inherits it. A tracker's count joins on FEATURE_ID = METRACKER_ID, and
	 * the sum is grouped by TAB_NAME.
	 */
	@Override
	public String getMETrackerFeatureCount() {
		String recursiveAlias = "countTable";
		StringBuilder query = new StringBuilder();

		query.append(getChildMETrackerIDsRecursivePart(recursiveAlias))
				.append(" SELECT ").append(recursiveAlias).append(".").append("TAB_NAME").append(" ,")
				.append("SUM(").append("UEBAMETrackerCount").append(".").append("COUNT").append(") AS clickCount")
				.append(" FROM ").append(recursiveAlias).append(" INNER JOIN ").append("UEBAMETrackerCount")
				.append(" ON ").append(recursiveAlias).append(".").append("METRACKER_ID").append(" = ")
				.append("UEBAMETrackerCount").append(".").append("FEATURE_ID")
				.append(" GROUP BY ").append(recursiveAlias).append(".")
				.append("TAB_NAME");

		return query.toString();
	}

	/**
	 * Takes the same anomaly set as entryAnoamlyHistoy but adds the entity and date from
	 * UEBAUserCardHistory and the base model from UEBACardBaseModelMapping, ordered by ENTRY_DATE
	 * and then ENTRY_ID. The inner joins leave out anomalies that have no history row or no base
	 * model mapping, and a card with several mappings repeats once per mapping.
	 */
	@Override
	public String entryAnomalyHistoryCardDetails(String entryIds) {

		String uebacardanomalymapper = "UEBACardAnomalyMapper";
		String uebacardcatalog = "UEBACardCatalog";
		String recursiveAlias = "subordinates";
		String uebaUserCardHistory = "UEBAUserCardHistory";
		String uebaCardBaseModelMapping = "UEBACardBaseModelMapping";

		StringBuilder query = new StringBuilder(getEntryIDRecursivePart(recursiveAlias, entryIds));

		query.append(" SELECT ")
				.append(uebacardanomalymapper).append(".").append("ANOMALY_ID").append(", ")
				.append(uebacardanomalymapper).append(".").append("ANOMALY_SCORE").append(", ")
				.append(uebacardanomalymapper).append(".").append("CARD_ID").append(", ")
				.append(uebacardanomalymapper).append(".").append("ENTRY_ID").append(", ")
				.append(uebaCardBaseModelMapping).append(".").append("BASE_MODEL_ID").append(", ")
				.append(uebaUserCardHistory).append(".").append("ENTITY_ID").append(", ")
				.append(uebaUserCardHistory).append(".").append("ENTITY_TYPE").append(", ")
				.append(uebaUserCardHistory).append(".").append("ENTRY_DATE").append(", ")
				.append(uebacardcatalog).append(".").append("SESSION_PERIOD").append(" from ")
				.append(uebacardanomalymapper)
				.append(" INNER JOIN ").append("subordinates")
				.append(" ON (").append(uebacardanomalymapper).append(".").append("ENTRY_ID")
				.append(" = ").append(recursiveAlias).append(".").append("ENTRY_ID").append(") ")
				.append("INNER JOIN ")
				.append("UEBACardCatalog")
				.append(" ON (").append(uebacardanomalymapper).append(".").append("CARD_ID")
				.append("= ").append(uebacardcatalog).append(".").append("CARD_ID")
				.append(")")
				.append(" INNER JOIN ").append(uebaUserCardHistory)
				.append(" ON (").append("subordinates").append(".").append("ENTRY_ID")
				.append("= ").append(uebaUserCardHistory).append(".").append("ENTRY_ID").append(")")
				.append(" INNER JOIN ").append(uebaCardBaseModelMapping)
				.append(" ON (").append(uebacardanomalymapper).append(".").append("CARD_ID")
				.append("= ").append(uebaCardBaseModelMapping).append(".").append("CARD_ID").append(")")
				.append(" ORDER BY ")
				.append(uebaUserCardHistory).append(".").append("ENTRY_DATE").append(" ,")
				.append(uebacardanomalymapper).append(".").append("ENTRY_ID")
				.append(" ");

		return query.toString();
	}

	/**
	 * The seed keeps only the given ids that exist in UEBACardCardMapper. Each step adds the
	 * CHILD_ENTRY_ID of every collected ENTRY_ID under the seed's column name, ENTRY_ID. UNION
	 * removes repeats, so an entry reached along two paths is listed once.
	 */
	private String getEntryIDRecursivePart(String alias, String entryIds) {

		String uebacardcardmapper = "UEBACardCardMapper";

		StringBuilder query = new StringBuilder();

		// recursive alogorithm to get child card IDs
		query.append("WITH RECURSIVE ").append(alias).append(" AS ")
				.append("( SELECT ")
				.append(uebacardcardmapper).append(".").append("ENTRY_ID").append(" FROM ").append(uebacardcardmapper)
				.append(" WHERE ")
				.append("ENTRY_ID")
				.append(" IN ")
				.append("( ").append(entryIds).append(" )")
				.append(" UNION ")
				.append("SELECT cards.").append("CHILD_ENTRY_ID")
				.append(" FROM ").append(uebacardcardmapper)
				.append(" cards INNER JOIN ").append(alias).append(" childcards")
				.append(" ON (").append("childcards").append(".").append("ENTRY_ID")
				.append(" = ").append("cards").append(".").append("ENTRY_ID").append(") )");

		return query.toString();
	}

	/**
	 * Seeds the recursion with the mapper entries that match the history filter (card, date
	 * window, entity type and hidden entities), then descends like the list-based overload. Unlike
	 * the query in anomalyTrendsQuery, it carries no ENTRY_DATE and has no ORDER BY, because only
	 * ENTRY_ID is needed for counting.
	 */
	private String getEntryIDRecursivePart(Long cardId, int[] entityType, String comparator, long startTime, long endTime, String alias, List<Long> hiddenEntityIds) {

		String uebaUserCardHistory = "UEBAUserCardHistory";
		String uebaCardCardMapper = "UEBACardCardMapper";

		StringBuilder userCardHistoryDerivedQry = new StringBuilder();

		// derived query for inner query which is used to get entry IDs from user
		// history table.
		userCardHistoryDerivedQry.append("SELECT ").append(uebaUserCardHistory).append(".").append("ENTRY_ID")
				.append(" FROM ").append(uebaUserCardHistory).append(" WHERE (")
				.append(uebaUserCardHistory).append(".").append("ENTRY_DATE")
				.append(" BETWEEN ").append(startTime).append(" AND ").append(endTime)
				.append(") AND ")
				.append(hiddenEntityIds.isEmpty() ? "" : new StringBuilder(uebaUserCardHistory).append(".").append("ENTITY_ID")
						.append(" NOT IN ").append(hiddenEntityIds.toString().replace("[", "(").replace("]", ")")).append(" AND ").toString())
				.append(uebaUserCardHistory).append(".").append("ENTITY_TYPE")
				.append(" ").append(comparator).append(" ").append(Arrays.toString(entityType).replace("[", "(").replace("]", ")"))
				.append(" AND ")
				.append(uebaUserCardHistory).append(".").append("CARD_ID")
				.append(" = ").append(cardId);

		StringBuilder recursiveQuery = new StringBuilder();

		// recursive alogorithm to get child card IDs
		recursiveQuery.append("WITH RECURSIVE ").append(alias).append(" AS ")
				.append("(( SELECT ")
				.append(uebaCardCardMapper).append(".").append("ENTRY_ID").append(" FROM ").append(uebaCardCardMapper)
				.append(" INNER JOIN (").append(userCardHistoryDerivedQry.toString()).append(") AS ").append("userCardHistoryDerived")
				.append(" ON ").append(uebaCardCardMapper).append(".").append("ENTRY_ID")
				.append(" = ").append("userCardHistoryDerived").append(".").append("ENTRY_ID").append(")")
				.append(" UNION ")
				.append("SELECT cards.").append("CHILD_ENTRY_ID")
				.append(" FROM ").append(uebaCardCardMapper)
				.append(" cards INNER JOIN ").append(alias).append(" childcards")
				.append(" ON (").append("childcards").append(".").append("ENTRY_ID")
				.append(" = ").append("cards").append(".").append("ENTRY_ID").append(") )");

		return recursiveQuery.toString();
	}

	/**
	 * Keeps whole UEBACardDetails rows. The seed is every row whose parent is in cardIds, and each
	 * step adds the rows whose parent is a collected row's child. With rows (5,8) and (8,9), input
	 * "5" yields both rows. UNION compares entire rows, so identical rows are kept once.
	 */
	private String cardidRecurivePart(String alias, String cardIds) {

		String uebaCardDetails = "UEBACardDetails";

		StringBuilder query = new StringBuilder();

		// recursive alogorithm to get card IDs
		query.append("WITH RECURSIVE ").append(alias).append(" AS ")
				.append("( SELECT ").append(" * ").append(" FROM ").append(" ").append(uebaCardDetails).append(" ")
				.append("WHERE ").append("PARENT_CARD_ID")
				.append(" IN ")
				.append("(").append(cardIds).append(" )")
				.append(" UNION ")
				.append("SELECT cards.* ").append("FROM ").append(uebaCardDetails).append(" cards ")
				.append("INNER JOIN ").append(alias).append(" childcards ")
				.append("ON (").append("childcards").append(".").append("CHILD_CARD_ID")
				.append(" = ").append("cards").append(".").append("PARENT_CARD_ID").append(") )");

		return query.toString();
	}

	/**
	 * Roots are trackers whose METRACKER_TYPE_ID belongs to an ADSActionTypes row not named
	 * DOMAIN_ACTIONS, and each root's own name becomes TAB_NAME. Children take PARENT.TAB_NAME
	 * through the comma join. With UNION ALL, a tracker that is itself a root and also sits under
	 * another root appears once under each tab.
	 */
	private String getChildMETrackerIDsRecursivePart(String recursiveAlias) {

		StringBuilder query = new StringBuilder();

		query.append("WITH RECURSIVE ").append(recursiveAlias).append(" AS ")
				.append("( SELECT ").append("METRACKER_ID").append(", ").append("METRACKER_NAME").append(", ")
				.append("PARENT_METRACKER_ID").append(", ").append("METRACKER_NAME").append(" AS ").append("TAB_NAME")
				.append(" FROM ").append("UEBAMETrackerRestApiMapping").append(" WHERE ").append("METRACKER_TYPE_ID")
				.append(" IN ( SELECT ").append("TYPE_ID").append(" FROM ").append("ADSActionTypes")
				.append(" WHERE TYPE_NAME != 'DOMAIN_ACTIONS' )")
				.append(" UNION ALL SELECT")
				.append(" CHILD.").append("METRACKER_ID").append(", ")
				.append("CHILD.").append("METRACKER_NAME").append(", ")
				.append("CHILD.").append("PARENT_METRACKER_ID").append(", ")
				.append("PARENT.").append("TAB_NAME")
				.append(" FROM ").append("UEBAMETrackerRestApiMapping").append(" AS CHILD ,")
				.append(recursiveAlias).append(" AS PARENT WHERE ")
				.append("PARENT.").append("METRACKER_ID")
				.append(" = ").append("CHILD.").append("PARENT_METRACKER_ID")
				.append(" ) ");

		return query.toString();
	}

	/**
	 * Starts from the level-1 report row of the PRODUCT_ID_ME_CSP product whose DISPLAY_NAME
	 * matches 'aws', and descends one level at a time. A child must have the same product and a
	 * LEVEL one above its parent. Only rows at LEVEL 3, two levels below that root, are returned.
	 * The LIKE pattern has no wildcard, so it matches the exact, case-sensitive name.
	 */
	@Override
	public String getCspAwsReportIds() {
		String uebacomponentsreports = "UEBAComponentsReports";
		String recursiveAlias = "subordinates";
		StringBuilder query = new StringBuilder();

		query.append("WITH RECURSIVE ").append(recursiveAlias).append(" AS ")
				.append("( SELECT ")
				.append(uebacomponentsreports).append(".* ")
				.append(" FROM ").append(uebacomponentsreports)
				.append(" WHERE ")
				.append(uebacomponentsreports).append(".").append("PRODUCT_ID").append("=").append(ProductConstants.PRODUCT_ID_ME_CSP)
				.append(" AND ")
				.append(uebacomponentsreports).append(".").append("LEVEL").append("= 1")
				.append(" AND ")
				.append(uebacomponentsreports).append(".").append("DISPLAY_NAME").append(" LIKE '")
				.append("aws").append("'")
				.append(" UNION ")
				.append("SELECT CHILD.* FROM ")
				.append(uebacomponentsreports)
				.append(" AS CHILD INNER JOIN ").append(recursiveAlias).append(" ON ")
				.append(recursiveAlias).append(".").append("CATEGORY_ID")
				.append(" = CHILD.").append("PARENT_CATEGORY_ID")
				.append(" WHERE CHILD.").append("PRODUCT_ID").append(" = ").append(ProductConstants.PRODUCT_ID_ME_CSP)
				.append(" AND CHILD.").append("LEVEL").append(" = ")
				.append(recursiveAlias).append(".").append("LEVEL")
				.append("+ 1) SELECT * FROM ").append(recursiveAlias)
				.append(" WHERE ")
				.append(recursiveAlias).append(".").append("LEVEL").append("= 3");

		return query.toString();
	}

}
