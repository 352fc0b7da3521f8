package com.zoho.za.ueba.server.alert.profilemanager;

import com.zoho.za.ueba.common.constants.UEBAStringConstants;

/**
 * Severity of an alert profile and of the alerts it raises. The ordinal is what SEVERITY of
 * UEBAAlertProfile and ALERT_SEVERITY of a stored alert hold, so the order must not change.
 */
public enum AlertSeverity 
{
	ATTENTION(UEBAStringConstants.ATTENTION, UEBAStringConstants.ATTENTION_KEY),
	TROUBLE(UEBAStringConstants.TROUBLE, UEBAStringConstants.TROUBLE_KEY),
	CRITICAL(UEBAStringConstants.CRITICAL, UEBAStringConstants.CRITICAL_KEY);

	private final String name;
	private final String nameKey;

	private AlertSeverity(String name, String nameKey) 
	{
		this.name = name;
		this.nameKey = nameKey;
	}

	/**
	 * Untranslated name, e.g. "Critical".
	 */
	public String getName() 
	{
		return name;
	}

	public String getNameKey() 
	{
		return nameKey;
	}

	/**
	 * Severity stored as its ordinal; an unknown code gives null.
	 */
	public static AlertSeverity getSeverity(int severity) 
	{
		// The bounds check makes a stored code such as 3 or -1 give null instead of throwing.
		if (severity >= 0 && severity < values().length) 
		{
			return values()[severity];
		}
		return null;
	}

	/**
	 * Severity sent by the client: its name ("Critical"), its constant name or its bundle key,
	 * matched without case, or its ordinal as a number. An unknown value gives null.
	 */
	public static AlertSeverity getSeverity(String severity) 
	{
		if (severity == null) 
		{
			return null;
		}
		String value = severity.trim();
		for (AlertSeverity alertSeverity : values()) 
		{
			// Input is trimmed and names are tried before the number, so " critical " matches
			// CRITICAL through its constant name.
			if (alertSeverity.name.equalsIgnoreCase(value) || alertSeverity.name().equalsIgnoreCase(value) || alertSeverity.nameKey.equalsIgnoreCase(value)) 
			{
				return alertSeverity;
			}
		}
		try 
		{
			// A number outside 0..2 still gives null through the int overload.
			return getSeverity(Integer.parseInt(value));
		} 
		catch (NumberFormatException e) 
		{
			return null;
		}
	}
}
