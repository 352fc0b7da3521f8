package com.zoho.za.ueba.client.api.es.esdataprocess.logseverities;

import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;

/**
 * The severity levels of a Windows event. The code-to-name mapping is WindowsSeverityConverter's;
 * OTHERS stands for any code it does not know. A level's label is the resource
 * "ueba.log_severity." plus its lower-cased name.
 */
public enum WindowsLogSeverity
{
	ERROR, WARNING, INFORMATION, SUCCESS, FAILURE, OTHERS;

	public static WindowsLogSeverity getType(int severity)
	{
		// The converter's display name is matched against the level names.
		String name = WindowsSeverityConverter.convertForDisplay(severity).toString();
		for (WindowsLogSeverity type : values())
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
