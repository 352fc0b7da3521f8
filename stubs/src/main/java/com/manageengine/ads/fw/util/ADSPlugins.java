// Stand-in for the product framework's product configuration: the classes the product plugs into the
// framework, by role. The host reads them from the product's configuration; this stand-in holds the
// product's entries here, and a system property "ads.plugin.<role>" replaces one. Each plug-in is
// created once (no-argument constructor).
package com.manageengine.ads.fw.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSPlugins
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static final Map<String, String> PLUGINS = new LinkedHashMap<String, String>();

	private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<String, Object>();

	static
	{
		PLUGINS.put("productDataProvider", "com.zoho.za.ueba.client.api.UEBAProductDataProvider");
		PLUGINS.put("userImpl", "com.zoho.za.ueba.client.api.UEBAUserImpl");
		PLUGINS.put("cacheImpl", "com.zoho.za.ueba.common.general.UEBACacheImpl");
		PLUGINS.put("auditImpl", "com.zoho.za.ueba.client.api.settings.technician.ADSAuditImpl");
		PLUGINS.put("sslImpl", "com.zoho.za.ueba.client.api.ADSSSLImpl");
		PLUGINS.put("notificationTemplateHandler", "com.zoho.za.ueba.client.api.settings.notificationtemplate.UEBANotificationTemplateHandler");
		PLUGINS.put("incidentManagementListener", "com.zoho.za.ueba.client.api.alerts.ticketingtool.TicketingToolListenerImpl");
		PLUGINS.put("notifiers", "com.zoho.za.ueba.client.admin.productnotifier.DomainAdditionFailureNotifier,"
				+ "com.zoho.za.ueba.client.admin.productnotifier.FreeSpaceNotifier,"
				+ "com.zoho.za.ueba.client.admin.productnotifier.IntegrationNotifier");
	}

	private ADSPlugins()
	{
	}

	/**
	 * The class names registered for the role (comma-separated list for several).
	 */
	public static List<String> getClassNames(String role)
	{
		String value = System.getProperty("ads.plugin." + role, PLUGINS.get(role));
		List<String> names = new ArrayList<String>();
		if (value != null)
		{
			for (String name : value.split(","))
			{
				if (!name.trim().isEmpty())
				{
					names.add(name.trim());
				}
			}
		}
		return names;
	}

	/**
	 * The plug-in instances of the role, in registration order; a class that cannot be created is
	 * logged and left out.
	 */
	public static List<Object> getPlugins(String role)
	{
		List<Object> plugins = new ArrayList<Object>();
		for (String className : getClassNames(role))
		{
			Object plugin = INSTANCES.get(className);
			if (plugin == null)
			{
				try
				{
					plugin = Class.forName(className).getDeclaredConstructor().newInstance();
					Object previous = INSTANCES.putIfAbsent(className, plugin);
					plugin = previous != null ? previous : plugin;
				}
				catch (Exception e)
				{
					LOGGER.log(Level.SEVERE, "Cannot create plug-in " + className, e);
					continue;
				}
			}
			plugins.add(plugin);
		}
		return plugins;
	}

	/**
	 * The first plug-in of the role, or null.
	 */
	public static Object getPlugin(String role)
	{
		List<Object> plugins = getPlugins(role);
		return plugins.isEmpty() ? null : plugins.get(0);
	}
}
