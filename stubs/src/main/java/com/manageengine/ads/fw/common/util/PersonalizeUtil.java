// Stand-in for the product framework's PersonalizeUtil: the user's date-time format and time zone from
// the user's ADSPersonalizeSettings row, else the server's.
package com.manageengine.ads.fw.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PersonalizeUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static final String DEFAULT_DATE_TIME_FORMAT = "MMM dd, yyyy hh:mm:ss a";

	/**
	 * {DATE_TIME_FORMAT, TIME_ZONE (id), TIME_ZONE_VALUE (java.util.TimeZone)}.
	 */
	public static JSONObject getDateTimeFormat(Long userId, HttpServletRequest request)
	{
		String dateTimeFormat = DEFAULT_DATE_TIME_FORMAT;
		TimeZone timeZone = TimeZone.getDefault();
		if (userId != null)
		{
			try
			{
				DataObject dobj = CommonUtil.getPersistence().get("ADSPersonalizeSettings", new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0));
				if (!dobj.isEmpty())
				{
					Row row = dobj.getFirstRow("ADSPersonalizeSettings");
					Object format = row.get("DATE_TIME_FORMAT");
					if (format != null && !format.toString().trim().isEmpty())
					{
						dateTimeFormat = format.toString();
					}
					Object zone = row.get("TIME_ZONE");
					if (zone != null && !zone.toString().trim().isEmpty())
					{
						timeZone = TimeZone.getTimeZone(zone.toString().trim());
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot read the settings of user " + userId, e);
			}
		}
		JSONObject result = new JSONObject();
		result.put("DATE_TIME_FORMAT", dateTimeFormat);
		result.put("TIME_ZONE", timeZone.getID());
		result.put("TIME_ZONE_VALUE", timeZone);
		return result;
	}
}
