package com.zoho.za.ueba.server.risk.riskutil;

/**
 * Decides, by a card's MERGE_LOGIC, whether a new anomaly score replaces the score already held
 * for the same card in a session.
 */
public class AnomalyMergeUtil
{
	/**
	 * The latest anomaly always replaces the stored one.
	 */
	public static final int MERGE_LATEST = 0;
	
	/**
	 * The higher score is kept; the default for every card mapping the code writes.
	 */
	public static final int MERGE_MAXIMUM = 1;
	
	/**
	 * The lower score is kept.
	 */
	public static final int MERGE_MINIMUM = 2;
	
	/**
	 * Holds only constants and a static method, so it is never instantiated.
	 */
	private AnomalyMergeUtil() {}
	
	/**
	 * Returns true when the new score should replace the previous one. An equal score does not
	 * replace under the maximum or minimum logic, so a repeat anomaly changes nothing; an unknown
	 * logic keeps the previous score.
	 */
	public static boolean applyMerge(int mergeLogic, float newScore, float prevScore)
	{
		// Scores are compared as floats. Under maximum, a new 0.7 over a previous 0.5 replaces,
		// but 0.5 over 0.5 does not. A NaN score never replaces under maximum or minimum.
		switch (mergeLogic)
		{
			case MERGE_LATEST:
				return true;
			case MERGE_MAXIMUM:
				return newScore > prevScore;
			case MERGE_MINIMUM:
				return newScore < prevScore;
			default:
				return false;
		}
	}
}
