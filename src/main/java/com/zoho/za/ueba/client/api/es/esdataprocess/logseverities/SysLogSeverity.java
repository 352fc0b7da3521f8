package com.zoho.za.ueba.client.api.es.esdataprocess.logseverities;

import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;

/**
 * The syslog severity levels of an event. The code-to-name mapping is SysLogSeverityConverter's;
 * OTHERS stands for any code it does not know. A level's label is the resource
 * "ueba.log_severity." plus its lower-cased name.
 */
public enum SysLogSeverity
{
	EMERGENCY, ALERT, CRITICAL, ERROR, WARNING, NOTICE, INFORMATION, DEBUG, OTHERS;

	public static SysLogSeverity getType(int severity)
	{
		// The converter's display name is matched against the level names.
		String name = SysLogSeverityConverter.convertForDisplay(severity).toString();
		for (SysLogSeverity type : values())
		{
			// Matching ignores case. OTHERS is never matched by name; it is only the fallback for
			// an unknown code.
			if (type != OTHERS && type.name().equalsIgnoreCase(name))
			{
				return type;
			}
		}
		return OTHERS;
	}
}
