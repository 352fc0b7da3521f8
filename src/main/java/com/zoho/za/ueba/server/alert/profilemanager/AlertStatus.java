package com.zoho.za.ueba.server.alert.profilemanager;

import com.zoho.za.ueba.common.constants.UEBAStringConstants;
import com.zoho.za.ueba.common.constants.UebaConstants;

/**
 * Status of a stored alert. The ordinal is what ALERT_STATUS holds and matches the CLOSED, OPEN
 * and IN_PROGRESS codes of UebaConstants, so the order must not change.
 */
public enum AlertStatus 
{
	CLOSED(UebaConstants.CLOSED, UEBAStringConstants.CLOSED_KEY),
	OPEN(UebaConstants.OPEN, UEBAStringConstants.OPEN_KEY),
	IN_PROGRESS(UebaConstants.IN_PROGRESS, UEBAStringConstants.IN_PROGRESS_KEY);

	private final int status;
	private final String nameKey;

	private AlertStatus(int status, String nameKey) 
	{
		this.status = status;
		this.nameKey = nameKey;
	}

	public int getStatus() 
	{
		return status;
	}

	public String getNameKey() 
	{
		return nameKey;
	}

	/**
	 * Inverse of getStatus(); an unknown code gives null.
	 */
	public static AlertStatus getAlertStatus(int status) 
	{
		// Looks up the UebaConstants code, not the ordinal; an unknown code gives null, which
		// callers have to handle.
		for (AlertStatus alertStatus : values()) 
		{
			if (alertStatus.status == status) 
			{
				return alertStatus;
			}
		}
		return null;
	}
}
