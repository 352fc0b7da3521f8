package com.zoho.za.ueba.client.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.PrivacySettingsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.TableColumnUtil;
import com.zoho.za.ueba.common.constants.TableName;

import org.json.JSONObject;

/**
 * The usage tracking switch (ENABLE_METRACK of the ADSProductSettings row, set from the privacy
 * settings) and the per-account sign-in counts kept for usage statistics in UEBALoginTrackInfo
 * (ACCOUNT_ID, LOGIN_COUNT, FIRST_LOGIN_TIME, LAST_LOGIN_TIME, IS_DEFAULT_ADMIN). Sign-ins are
 * only counted while tracking is on.
 */
public class MeTrackerUtil
{
	private MeTrackerUtil()
	{
	}

	/**
	 * True when usage tracking is on; false when it is off, unset or unreadable.
	 */
	public static boolean getMeTrackerStatus()
	{
		try
		{
			// The table is read whole, but only the first row's flag is used.
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria) null);
			if (!dataObject.isEmpty())
			{
				Object enabled = dataObject.getFirstValue("ADSProductSettings", TableColumnUtil.ENABLE_METRACK);
				// The value may come back as a Boolean or as text, and toString covers both.
				// Anything but "true", in any case, counts as off.
				return enabled != null && Boolean.parseBoolean(enabled.toString());
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Switches usage tracking on or off.
	 */
	public static void enableDisableMeTracker(boolean isEnabled)
	{
		JSONObject config = new JSONObject();
		config.put("isMeTrackerEnabled", isEnabled);
		PrivacySettingsHandler.updateMETrackerADSProductSettingTable(config);
		LogWriter.GENERAL.info("Usage tracking " + (isEnabled ? "enabled" : "disabled"));
	}

	/**
	 * Counts one sign-in of the account: the first one adds its row, later ones raise the count
	 * and the last sign-in time. Failures are only logged; they never stop a sign-in.
	 */
	public static void updateLoginTrackInfo(Long accountId, boolean isDefaultAdmin)
	{
		// Nothing is counted for a null account or while tracking is off. The status is read from
		// the database on every call.
		if (accountId == null || !getMeTrackerStatus())
		{
			return;
		}
		try
		{
			long now = System.currentTimeMillis();
			Criteria criteria = new Criteria(Column.getColumn(TableName.UEBA_LOGIN_TRACK_INFO, "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(TableName.UEBA_LOGIN_TRACK_INFO, criteria);
			if (dataObject.isEmpty())
			{
				Row row = new Row(TableName.UEBA_LOGIN_TRACK_INFO);
				row.set("ACCOUNT_ID", accountId);
				row.set("LOGIN_COUNT", 1L);
				// FIRST_LOGIN_TIME is only ever set here, on the first counted sign-in.
				row.set("FIRST_LOGIN_TIME", now);
				row.set("LAST_LOGIN_TIME", now);
				row.set("IS_DEFAULT_ADMIN", isDefaultAdmin);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			}
			else
			{
				Row row = dataObject.getFirstRow(TableName.UEBA_LOGIN_TRACK_INFO);
				Object count = row.get("LOGIN_COUNT");
				// A missing count is taken as 0, so the row restarts at 1.
				row.set("LOGIN_COUNT", (count == null ? 0L : Long.parseLong(count.toString())) + 1L);
				row.set("LAST_LOGIN_TIME", now);
				// IS_DEFAULT_ADMIN is overwritten on every sign-in, so it always holds the latest
				// call's value.
				row.set("IS_DEFAULT_ADMIN", isDefaultAdmin);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
