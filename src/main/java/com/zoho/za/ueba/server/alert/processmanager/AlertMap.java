package com.zoho.za.ueba.server.alert.processmanager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One alert on its way from a parser to the dumper and the actions. The map entries are the
 * fields stored in the alert index; the profile id, the anomaly and the index name are kept
 * beside them, so they are not stored twice.
 */
public class AlertMap extends HashMap<String, Object> 
{
	/**
	 * HashMap is Serializable, and this fixes the stream id of the subclass.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * HashMap equals and hashCode look only at the entries, so two alerts with the same entries
	 * are equal whatever their profile id, anomaly or index.
	 */
	private Long profileId;
	private Long anomalyId;
	private JSONObject anomaly;
	private String alertIndex;

	public Long getProfileId() 
	{
		return profileId;
	}

	public void setProfileId(Long profileId) 
	{
		this.profileId = profileId;
	}

	/**
	 * Only report and entity alerts carry an anomaly; card alerts leave both null.
	 */
	public void setAnomalyData(Long anomalyId, JSONObject anomaly) 
	{
		// The id and the anomaly are always set together, so either both are null or both are
		// given.
		this.anomalyId = anomalyId;
		this.anomaly = anomaly;
	}

	public Long getAnomalyId() 
	{
		return anomalyId;
	}

	public JSONObject getAnomaly() 
	{
		return anomaly;
	}

	/**
	 * Name of the daily alert index the alert was written to; null until it is dumped.
	 */
	public String getAlertIndex() 
	{
		return alertIndex;
	}

	public void setAlertIndex(String alertIndex) 
	{
		this.alertIndex = alertIndex;
	}
}
