package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.logging.Level;

/**
 * Builds the type object of an alert profile from its UEBAAlertProfile row.
 */
public class AlertProfileTypeFactory 
{
	/**
	 * Entity profiles carry nothing beyond their type, so one shared object serves them all.
	 */
	private static final AlertProfileType ENTITY_TYPE = () -> AlertProfileTypes.ENTITY;

	private AlertProfileTypeFactory() 
	{
	}

	/**
	 * Chooses by ALERT_PROFILE_TYPE: report profiles load their base models and filters, card
	 * profiles their card and threshold. An unknown or missing type gives null.
	 */
	public static AlertProfileType getAlertTypeInstance(Row profileRow) 
	{
		Object typeValue = profileRow.get("ALERT_PROFILE_TYPE");
		// The value is read through its text, so a non-numeric ALERT_PROFILE_TYPE throws
		// NumberFormatException instead of reaching the null branch below.
		AlertProfileTypes type = typeValue == null ? null : AlertProfileTypes.getProfileType(Integer.parseInt(typeValue.toString()));
		if (type == null) 
		{
			LogWriter.ALERT.log(Level.WARNING, "Unknown alert profile type {0} for alert profile {1}", new Object[] { typeValue, profileRow.get("ALERT_PROFILE_ID") });
			return null;
		}
		switch (type) 
		{
			case REPORT:
				return new ReportBased(profileRow);
			case CARD:
				return new CardBased(profileRow);
			// Only ENTITY gets here, because a null type has already returned.
			default:
				return ENTITY_TYPE;
		}
	}
}
