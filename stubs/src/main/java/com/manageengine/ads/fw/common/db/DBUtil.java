// Stand-in for the product framework's common DBUtil: criteria helpers.
package com.manageengine.ads.fw.common.db;

import com.adventnet.ds.query.Criteria;

public class DBUtil
{
	/**
	 * The AND of the non-null criteria, or null when all are null.
	 */
	public static Criteria andCriteria(Criteria[] criteriaList)
	{
		Criteria result = null;
		if (criteriaList != null)
		{
			for (Criteria criteria : criteriaList)
			{
				if (criteria != null)
				{
					result = result == null ? criteria : result.and(criteria);
				}
			}
		}
		return result;
	}
}
