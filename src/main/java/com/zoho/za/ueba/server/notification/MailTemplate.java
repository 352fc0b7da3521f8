package com.zoho.za.ueba.server.notification;

import com.zoho.za.ueba.server.util.MapFormat;

import java.util.HashMap;
import java.util.Map;

/**
 * A default mail body read from a template file in the conf directory. Localised text is written
 * in the file as {bundle_key} and filled from the key-value map; alert macros such as %ENTITY_NAME%
 * are left for the alert notification to replace.
 */
public class MailTemplate
{
	private final String template;
	private Map<String, String> keyValueMap = new HashMap<>();

	/**
	 * Reads the file at once through MailUtil.readFile; a missing file gives an empty template.
	 */
	public MailTemplate(String fileName, boolean isHtml)
	{
		this.template = MailUtil.readFile(fileName, isHtml);
	}

	/**
	 * The map is kept as given, not copied, so later changes to it show in getContent. A null or
	 * empty map leaves the template as it is.
	 */
	public void setKeyValueMap(Map<String, String> keyValueMap)
	{
		this.keyValueMap = keyValueMap;
	}

	/**
	 * The template with every {key} of the map replaced by its value.
	 */
	public String getContent()
	{
		return MapFormat.format(template, keyValueMap);
	}
}
