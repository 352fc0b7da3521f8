package com.zoho.za.ueba.client.db.queryfetcher;

import java.util.List;

/**
 * The SQL text of the queries that the query API cannot express (recursive, windowed or
 * database-specific), one implementation per database: PostgresNativeQuery and
 * MsSqlNativeQuery. DBUtil.getNativeQueryImpl picks the one of the active database.
 */
public interface DBNativeQuery
{
	/**
	 * The anomalies, with their card names, of the given risk entries and the entries they were
	 * merged from; searchQuery and sortQuery are appended as given.
	 */
	public String entryAnoamlyHistoy(String entryIds, String searchQuery, String sortQuery, String languageSuffix);

	/**
	 * The anomaly count of a card (or every card) over entities of the given types in a time span,
	 * leaving out the hidden entities.
	 */
	public String getAnomalyCountQuery(Long cardId, int[] entityType, String comparator, long startTime, long endTime, List<Long> hiddenEntityIds);

	/**
	 * Anomaly counts of a card per time slice; xCoordinates holds the slice boundaries.
	 */
	public String anomalyTrendsQuery(Long cardId, int[] entityType, String comparator, long startTime, long endTime, String xCoordinates, List<Long> hiddenEntityIds);

	/**
	 * The given risk entries and every entry reached from them through their parent links.
	 */
	public String getEntryIDRecursiveQuery(String entryIds);

	/**
	 * Counts of the peak risk scores per score range of distributionRange points.
	 */
	public String riskScoreDistribution(String peakScoreQuery, String peakScoreQueryTablealias, int distributionRange);

	/**
	 * The session anomaly history of the given cards, for the session popup.
	 */
	public String sessionAnomalyPopupHistory(String cardIds, String languageSuffix);

	/**
	 * The given cards and every card below them.
	 */
	public String getCardIDRecursiveQuery(String cardIds);

	/**
	 * Usage counts of the product's features, for usage statistics.
	 */
	public String getMETrackerFeatureCount();

	/**
	 * The cards of the given risk entries and the entries they were merged from.
	 */
	public String entryAnomalyHistoryCardDetails(String entryIds);

	/**
	 * The ids of the reports on cloud (AWS) log sources.
	 */
	public String getCspAwsReportIds();
}
