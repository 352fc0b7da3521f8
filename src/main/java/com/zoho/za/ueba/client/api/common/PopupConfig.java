package com.zoho.za.ueba.client.api.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.TableColumnUtil;
import com.zoho.za.ueba.common.constants.TableName;
import com.zoho.za.ueba.common.constants.UEBAStringConstants;

import java.util.MissingResourceException;

import org.json.JSONObject;

/**
 * Builds the frame of a popup (modal) from its row in UEBAPopupConfigurations, looked up by
 * POPUP_NAME: "popup_data" holds the popup's identity and slide settings, "modal_header" its title
 * and header buttons, and "modal_footer" its footer actions. Texts are resource keys, localised
 * through the caller's bundle. Callers add "modal_body" and put the three parts under
 * popup_data.modal_content.
 */
public class PopupConfig
{
	/**
	 * volatile is needed by the double-checked creation in getInstance, so another thread never
	 * sees a partly built instance.
	 */
	private static volatile PopupConfig popupConfig = null;

	private PopupConfig()
	{
	}

	public static PopupConfig getInstance()
	{
		// The lock is taken only while no instance exists; the second check stops two threads from
		// each creating one.
		if (popupConfig == null)
		{
			synchronized (PopupConfig.class)
			{
				if (popupConfig == null)
				{
					popupConfig = new PopupConfig();
				}
			}
		}
		return popupConfig;
	}

	/**
	 * Returns {popup_data, modal_header, modal_footer} for the popup. An unknown popup or a failed
	 * lookup is logged and gives an empty object, so the callers' getJSONObject fails and is
	 * logged by them.
	 */
	public JSONObject popupViewData(String popupName, ADSResourceBundle rb)
	{
		JSONObject popupDetails = new JSONObject();
		try
		{
			// Exact match on POPUP_NAME. When several rows match, only the first is used.
			Criteria criteria = new Criteria(Column.getColumn(TableName.UEBA_POPUP_CONFIGURATIONS, TableColumnUtil.POPUP_NAME), popupName, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(TableName.UEBA_POPUP_CONFIGURATIONS, criteria);
			if (dataObject.isEmpty())
			{
				LogWriter.GENERAL.warning("No popup configuration for " + popupName);
				return popupDetails;
			}
			Row row = dataObject.getFirstRow(TableName.UEBA_POPUP_CONFIGURATIONS);

			JSONObject popupData = new JSONObject();
			// popup_id echoes the requested name and is not read from the row.
			popupData.put("popup_id", popupName);
			// Plain values keep their stored type. A missing one becomes JSON null, so the key is
			// still present; putting a Java null would drop the key from the object.
			popupData.put("popup_component_name", value(row, TableColumnUtil.POPUP_COMPONENT_NAME));
			popupData.put("next_slidedirection", value(row, TableColumnUtil.NEXT_SLIDEDIRECTION));
			popupData.put("next_slidetime", value(row, TableColumnUtil.NEXT_SLIDETIME));
			popupData.put("back_slidedirection", value(row, TableColumnUtil.BACK_SLIDEDIRECTION));
			popupData.put("back_slidetime", value(row, TableColumnUtil.BACK_SLIDETIME));
			// Flags are always true or false, never null.
			popupData.put("next_popuptoggle", flag(row, TableColumnUtil.NEXT_POPUPTOGGLE));
			popupData.put("back_popuptoggle", flag(row, TableColumnUtil.BACK_POPUPTOGGLE));

			JSONObject modalHeader = new JSONObject();
			// Texts are localised here and come back as "" rather than null when the column is
			// empty.
			modalHeader.put(UEBAStringConstants.POPUP_TITLE, text(row, TableColumnUtil.POPUP_TITLE, rb));
			modalHeader.put("popup_title_subtext", text(row, TableColumnUtil.POPUP_TITLE_SUBTEXT, rb));
			modalHeader.put("back_button", flag(row, TableColumnUtil.BACK_BUTTON));
			modalHeader.put("default_close", flag(row, TableColumnUtil.DEFAULT_CLOSE));

			JSONObject modalFooter = new JSONObject();
			modalFooter.put("close_action", value(row, TableColumnUtil.CLOSE_ACTION));
			modalFooter.put("footer_action_text", text(row, TableColumnUtil.FOOTER_ACTION_TEXT, rb));
			modalFooter.put("secondary_footer", flag(row, TableColumnUtil.SECONDARY_FOOTER));
			modalFooter.put("secondary_footer_action", value(row, TableColumnUtil.SECONDARY_FOOTER_ACTION));
			modalFooter.put("secondary_footer_action_text", text(row, TableColumnUtil.SECONDARY_FOOTER_ACTION_TEXT, rb));

			// The three parts are added only after all of them are built, so a failure part-way
			// leaves the result empty rather than half filled.
			popupDetails.put(UEBAStringConstants.POPUP_DATA, popupData);
			popupDetails.put(UEBAStringConstants.MODAL_HEADER, modalHeader);
			popupDetails.put(UEBAStringConstants.MODAL_FOOTER, modalFooter);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return popupDetails;
	}

	/**
	 * The column's value, or JSON null when the row has none.
	 */
	private static Object value(Row row, String column)
	{
		Object value = row.get(column);
		return value == null ? JSONObject.NULL : value;
	}

	/**
	 * A boolean column; null counts as false.
	 */
	private static boolean flag(Row row, String column)
	{
		Object value = row.get(column);
		// "true" in any case counts; "1", "yes" and any other text count as false.
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * A text column holds a resource key; a key missing from the bundle is shown as stored, and an
	 * empty column gives an empty text.
	 */
	private static String text(Row row, String column, ADSResourceBundle rb)
	{
		Object value = row.get(column);
		if (value == null || value.toString().isEmpty())
		{
			return "";
		}
		String key = value.toString();
		// Without a bundle the stored key itself is shown.
		if (rb == null)
		{
			return key;
		}
		try
		{
			return rb.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
}
