// Stand-in for the product framework's LayoutBean: reads a dashboard layout, its tabs, containers and
// components (see LayoutStore for the tables).
package com.manageengine.ads.fw.common.layout;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.sql.Connection;
import java.util.MissingResourceException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutBean
{
	private static final String COMPONENT_SELECT = "SELECT c.*, m.NAME AS MODULE_NAME FROM ADSModuleVsComponent c LEFT JOIN ADSLayoutModules m ON m.MODULE_ID = c.MODULE_ID";

	/**
	 * {LAYOUT_ID, USER_ID, NAME, TABS: [{TAB_ID, NAME, PRIORITY}]} of the user's layout (or the
	 * default one).
	 */
	public JSONObject getLayout(Long userId, Long layoutId) throws Exception
	{
		try (Connection connection = LayoutStore.connect())
		{
			JSONObject layout;
			if (layoutId != null)
			{
				JSONArray rows = LayoutStore.query(connection, "SELECT * FROM ADSLayouts WHERE LAYOUT_ID = ?", layoutId);
				layout = rows.length() > 0 ? rows.getJSONObject(0) : LayoutStore.getLayout(connection, userId);
			}
			else
			{
				layout = LayoutStore.getLayout(connection, userId);
			}
			layout.put("TABS", LayoutStore.query(connection, "SELECT TAB_ID, NAME, PRIORITY FROM ADSLayoutTabs WHERE LAYOUT_ID = ? ORDER BY PRIORITY, TAB_ID", layout.getLong("LAYOUT_ID")));
			return layout;
		}
	}

	static String translate(ADSResourceBundle rb, Object key)
	{
		if (key == null || key == JSONObject.NULL)
		{
			return null;
		}
		if (rb != null)
		{
			try
			{
				return rb.getString(key.toString());
			}
			catch (MissingResourceException e)
			{
				// not a bundle key: shown as it is
			}
		}
		return key.toString();
	}

	/**
	 * {TAB_ID, NAME, CONTAINERS: [{CONTAINER_ID, TAB_ID, COMPONENT_ID, PRIORITY, COMPONENT_NAME,
	 * MODULE_ID, MODULE_NAME, DISPLAY_NAME (translated)}]} in PRIORITY order.
	 */
	public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb, boolean isEdit, HttpServletRequest request) throws Exception
	{
		try (Connection connection = LayoutStore.connect())
		{
			JSONObject tab = new JSONObject();
			JSONArray tabs = LayoutStore.query(connection, "SELECT * FROM ADSLayoutTabs WHERE TAB_ID = ?", tabId);
			if (tabs.length() > 0)
			{
				tab = tabs.getJSONObject(0);
				tab.put("NAME", translate(rb, tab.opt("NAME")));
			}
			JSONArray containers = LayoutStore.query(connection, "SELECT lc.CONTAINER_ID, lc.TAB_ID, lc.PRIORITY, x.* FROM ADSLayoutContainers lc JOIN (" + COMPONENT_SELECT + ") x ON x.COMPONENT_ID = lc.COMPONENT_ID WHERE lc.TAB_ID = ? ORDER BY lc.PRIORITY, lc.CONTAINER_ID", tabId);
			for (int i = 0; i < containers.length(); i++)
			{
				JSONObject container = containers.getJSONObject(i);
				Object displayName = container.has("DISPLAY_NAME") ? container.opt("DISPLAY_NAME") : container.opt("COMPONENT_NAME");
				container.put("DISPLAY_NAME", translate(rb, displayName));
				container.put("IS_EDIT", isEdit);
			}
			tab.put("CONTAINERS", containers);
			return tab;
		}
	}

	/**
	 * The component shown in the container ({CONTAINER_ID, COMPONENT_ID, COMPONENT_NAME, MODULE_ID,
	 * MODULE_NAME, ...}); {} when there is none.
	 */
	public JSONObject getContainerComponent(Long containerId) throws Exception
	{
		try (Connection connection = LayoutStore.connect())
		{
			JSONArray rows = LayoutStore.query(connection, "SELECT lc.CONTAINER_ID, x.* FROM ADSLayoutContainers lc JOIN (" + COMPONENT_SELECT + ") x ON x.COMPONENT_ID = lc.COMPONENT_ID WHERE lc.CONTAINER_ID = ?", containerId);
			return rows.length() > 0 ? rows.getJSONObject(0) : new JSONObject();
		}
	}

	/**
	 * The component's ADSModuleVsComponent row with its MODULE_NAME; {} when there is none.
	 */
	public JSONObject getComponentDetails(Long componentId) throws Exception
	{
		try (Connection connection = LayoutStore.connect())
		{
			JSONArray rows = LayoutStore.query(connection, COMPONENT_SELECT + " WHERE c.COMPONENT_ID = ?", componentId);
			return rows.length() > 0 ? rows.getJSONObject(0) : new JSONObject();
		}
	}
}
