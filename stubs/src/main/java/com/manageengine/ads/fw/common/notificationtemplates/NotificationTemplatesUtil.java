// Stand-in for the product framework's NotificationTemplatesUtil: the notification-template settings
// kept as product parameters (CommonUtil.getProductParamValue): NOTIFICATION_TEMPLATE_ATTACHMENT_FORMATS
// ("PDF,CSV,..."), RT_EDITOR_OPTIONS, and NOTIFICATION_TEMPLATE_TYPES ("name:id,name:id").
package com.manageengine.ads.fw.common.notificationtemplates;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;

public class NotificationTemplatesUtil
{
	private static final String ATTACHMENT_FORMATS = "NOTIFICATION_TEMPLATE_ATTACHMENT_FORMATS";

	private static final String RT_EDITOR_OPTIONS = "RT_EDITOR_OPTIONS";

	private static final String TEMPLATE_TYPES = "NOTIFICATION_TEMPLATE_TYPES";

	/**
	 * The configured settings (ATTACHMENT_FORMATS, RT_EDITOR_OPTIONS), or null when none is set.
	 */
	public static Hashtable<String, String> getNotificationTemplatesParams()
	{
		Hashtable<String, String> params = new Hashtable<String, String>();
		String formats = CommonUtil.getProductParamValue(ATTACHMENT_FORMATS);
		if (formats != null)
		{
			params.put("ATTACHMENT_FORMATS", formats);
		}
		String editorOptions = CommonUtil.getProductParamValue(RT_EDITOR_OPTIONS);
		if (editorOptions != null)
		{
			params.put("RT_EDITOR_OPTIONS", editorOptions);
		}
		return params.isEmpty() ? null : params;
	}

	/**
	 * The attachment formats a template's mail may carry.
	 */
	public static JSONArray getNotificationTemplateAttachmentFormats()
	{
		JSONArray formats = new JSONArray();
		String value = CommonUtil.getProductParamValue(ATTACHMENT_FORMATS);
		if (value != null)
		{
			for (String format : value.split(","))
			{
				if (!format.trim().isEmpty())
				{
					formats.put(format.trim());
				}
			}
		}
		return formats;
	}

	/**
	 * Template type name to NOTIFICATION_TEMPLATE_TYPE_ID.
	 */
	public static Map<String, Long> getNotificationTemplateTypesMap()
	{
		Map<String, Long> types = new HashMap<String, Long>();
		String value = CommonUtil.getProductParamValue(TEMPLATE_TYPES);
		if (value != null)
		{
			for (String entry : value.split(","))
			{
				int colon = entry.lastIndexOf(':');
				if (colon > 0)
				{
					types.put(entry.substring(0, colon).trim(), Long.valueOf(entry.substring(colon + 1).trim()));
				}
			}
		}
		return types;
	}
}
