/*
 * Lists the anomaly kinds used in reports, each pairing a numeric code with a resource key for its
 * display name.
 */
package com.zoho.za.ueba.server.report;

public enum AnomalyType
{
	PLAIN(0,"ueba.reports.non_ml_anomaly"),
	TIME(1,"ueba.reports.time_anomaly"),
	COUNT(2,"ueba.reports.count_anomaly"),
	PATTERN(3,"ueba.reports.pattern_anomaly");

	private int type;
	private String nameKey;

	private AnomalyType(int type,String nameKey)
	{
		this.type = type;
		this.nameKey = nameKey;
	}

	public int getType() 
	{
		return type;
	}
	
	public String getNameKey()
	{
		return nameKey;
	}
	
	/**
	 * Maps codes 0 to 3 back to their constants, the inverse of getType; any other code returns
	 * null.
	 */
	public static AnomalyType getAnomalyType(int anomalytype) 
	{
		if(anomalytype == 1) 
		{
			return TIME;
		}
		
		else if(anomalytype == 2) 
		{
			return COUNT;
		}
		else if(anomalytype == 3) 
		{
			return PATTERN;
		}
		else if(anomalytype == 0) 
		{
			return PLAIN;
		}
		return null;
	}	
}
