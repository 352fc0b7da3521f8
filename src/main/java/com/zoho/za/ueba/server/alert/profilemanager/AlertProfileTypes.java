package com.zoho.za.ueba.server.alert.profilemanager;

import com.zoho.za.ueba.common.constants.AlertConstants;

import java.util.Arrays;
import java.util.List;

/**
 * Kinds of alert profile. The ordinal is what ALERT_PROFILE_TYPE of UEBAAlertProfile and
 * ALERT_TYPE of a stored alert hold, so the order must not change.
 */
public enum AlertProfileTypes 
{
	ENTITY(AlertConstants.TYPE_ENTITY, AlertConstants.ENTITY, AlertConstants.ENTITY_KEY),
	REPORT(AlertConstants.TYPE_REPORT, AlertConstants.REPORT, AlertConstants.REPORT_KEY),
	CARD(AlertConstants.TYPE_CARD, AlertConstants.CARD, AlertConstants.CARD_KEY);

	/**
	 * Stored code of the type; getProfileType maps a code back to its constant.
	 */
	private final int type;
	private final String typeStr;
	private final String typeStrKey;

	private AlertProfileTypes(int type, String typeStr, String typeStrKey) 
	{
		this.type = type;
		this.typeStr = typeStr;
		this.typeStrKey = typeStrKey;
	}

	public int getType() 
	{
		return type;
	}

	public String getTypeStr() 
	{
		return typeStr;
	}

	/**
	 * Resource-bundle key of the type's display text.
	 */
	public String getTypeStrKey() 
	{
		return typeStrKey;
	}

	/**
	 * Inverse of getType(); an unknown code gives null.
	 */
	public static AlertProfileTypes getProfileType(int type) 
	{
		// Matches on the stored code rather than the ordinal, so codes must stay distinct; the
		// first match wins.
		for (AlertProfileTypes profileType : values()) 
		{
			if (profileType.type == type) 
			{
				return profileType;
			}
		}
		return null;
	}

	/**
	 * All types in code order.
	 */
	public static List<AlertProfileTypes> getTypes() 
	{
		// Arrays.asList over a fresh values() array gives a fixed-size list, so callers cannot add
		// or remove types.
		return Arrays.asList(values());
	}
}
