// Stand-in for the product framework's TabsHandler: the tabs of a dashboard layout (ADSLayoutTabs).
package com.manageengine.ads.fw.common.layout.customization;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TabsHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * TAB_ID of the layout's tab with the lowest PRIORITY, or null.
	 */
	public static Long getTabIdWithLowestPriority(Long layoutId)
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = connection.prepareStatement("SELECT TAB_ID FROM ADSLayoutTabs WHERE LAYOUT_ID = ? ORDER BY PRIORITY, TAB_ID LIMIT 1"))
		{
			ps.setLong(1, layoutId);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getLong(1) : null;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the tabs of layout " + layoutId, e);
		}
		return null;
	}
}
