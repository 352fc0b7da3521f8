// Stand-in for the product framework's NotificationTemplateHandler: base of the product's notification
// template handler; the framework's template editor asks it for the editor's defaults. It reads and
// writes a template's mail content (ADSNotificationTemplatesMailContent: SUBJECT, CONTENT, EDITOR_MODE,
// PRIORITY, ATTACHMENT_DETAILS), SMS content (ADSNotificationTemplatesSmsContent: CONTENT) and
// recipients (ADSNotificationTemplatesVsEmailRcpts: EMAIL_ID, RECIPIENT_TYPE;
// ADSNotificationTemplatesVsSmsRcpts: MOBILE_NO). The template JSON uses MAIL_SUBJECT, MAIL_CONTENT,
// MAIL_EDITOR_MODE, MAIL_SEVERITY, MAIL_ATTACHMENT, TO_MAIL, CC_MAIL (arrays or comma-separated),
// SMS_MESSAGE and MOBILE_NO.
package com.manageengine.ads.fw.common.notificationtemplates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.MailSeverity;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.Mode;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.ShareType;
import com.zoho.za.ueba.client.ClientRequest;

import java.util.Iterator;
import java.util.MissingResourceException;

import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.RecipientType;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplateHandler
{
	protected NotificationTemplateHandler()
	{
	}

	/**
	 * The editor's option lists: MODES, MAIL_SEVERITY and ATTACHMENT_FORMATS.
	 */
	public JSONObject getDefaults(Long userId, ClientRequest clientRequest, Long moduleId) throws Exception
	{
		JSONObject defaults = new JSONObject();
		defaults.put("MODES", Mode.getMap(userId));
		defaults.put("MAIL_SEVERITY", MailSeverity.getMap(userId));
		defaults.put("ATTACHMENT_FORMATS", NotificationTemplatesUtil.getNotificationTemplateAttachmentFormats());
		return defaults;
	}

	/**
	 * SHARE_TYPE of a new template: shared with no one until its owner shares it.
	 */
	public Integer getNotificationTemplateDefaultShareType()
	{
		return Integer.valueOf(ShareType.NONE.getValue());
	}

	private static String text(ADSResourceBundle rb, Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (rb != null)
		{
			try
			{
				return rb.getString(value.toString());
			}
			catch (MissingResourceException e)
			{
				// stored text, not a bundle key
			}
		}
		return value.toString();
	}

	private static Criteria templateCriteria(String table, Object templateId)
	{
		return new Criteria(Column.getColumn(table, "NOTIFICATION_TEMPLATE_ID"), templateId, 0);
	}

	private static Object templateId(DataObject dO) throws Exception
	{
		return dO.getFirstValue("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID");
	}

	/**
	 * Puts the template's mail subject, content, editor mode, severity and attachment into the JSON.
	 */
	public static void getMailContent(DataObject dO, ADSResourceBundle rb, JSONObject template) throws Exception
	{
		Row mail = dO.getRow("ADSNotificationTemplatesMailContent", templateCriteria("ADSNotificationTemplatesMailContent", templateId(dO)));
		if (mail == null)
		{
			return;
		}
		template.put("MAIL_SUBJECT", text(rb, mail.get("SUBJECT")));
		template.put("MAIL_CONTENT", text(rb, mail.get("CONTENT")));
		Object editor = mail.get("EDITOR_MODE");
		template.put("MAIL_EDITOR_MODE", NotificationTemplatesConstants.MAIL_PLAIN_EDITOR.equals(editor) ? "plaintext" : "richtext");
		template.put("MAIL_SEVERITY", mail.get("PRIORITY") == null ? JSONObject.NULL : mail.get("PRIORITY"));
		template.put("MAIL_ATTACHMENT", mail.get("ATTACHMENT_DETAILS") == null ? JSONObject.NULL : mail.get("ATTACHMENT_DETAILS"));
	}

	/**
	 * Puts the template's TO_MAIL and CC_MAIL addresses (arrays) into the JSON.
	 */
	public static void getMailRecipients(DataObject dO, ADSResourceBundle rb, JSONObject template) throws Exception
	{
		JSONArray to = new JSONArray();
		JSONArray cc = new JSONArray();
		Iterator<?> rows = dO.getRows("ADSNotificationTemplatesVsEmailRcpts", templateCriteria("ADSNotificationTemplatesVsEmailRcpts", templateId(dO)));
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Object type = row.get("RECIPIENT_TYPE");
			(type != null && ((Number) type).intValue() == RecipientType.TO.getValue() ? to : cc).put(row.get("EMAIL_ID"));
		}
		template.put("TO_MAIL", to);
		template.put("CC_MAIL", cc);
	}

	public static void getSMSContent(DataObject dO, ADSResourceBundle rb, JSONObject template) throws Exception
	{
		Row sms = dO.getRow("ADSNotificationTemplatesSmsContent", templateCriteria("ADSNotificationTemplatesSmsContent", templateId(dO)));
		if (sms != null)
		{
			template.put("SMS_MESSAGE", text(rb, sms.get("CONTENT")));
		}
	}

	public static void getSMSRecipients(DataObject dO, ADSResourceBundle rb, JSONObject template) throws Exception
	{
		JSONArray numbers = new JSONArray();
		Iterator<?> rows = dO.getRows("ADSNotificationTemplatesVsSmsRcpts", templateCriteria("ADSNotificationTemplatesVsSmsRcpts", templateId(dO)));
		while (rows.hasNext())
		{
			numbers.put(((Row) rows.next()).get("MOBILE_NO"));
		}
		template.put("MOBILE_NO", numbers);
	}

	private static JSONArray values(JSONObject template, String key)
	{
		Object value = template.opt(key);
		JSONArray result = new JSONArray();
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++)
			{
				if (!array.isNull(i) && !array.get(i).toString().trim().isEmpty())
				{
					result.put(array.get(i).toString().trim());
				}
			}
		}
		else if (value != null && value != JSONObject.NULL)
		{
			for (String part : value.toString().split(","))
			{
				if (!part.trim().isEmpty())
				{
					result.put(part.trim());
				}
			}
		}
		return result;
	}

	/**
	 * Adds the template's TO_MAIL and CC_MAIL recipient rows to the data object (replacing the
	 * stored ones on update).
	 */
	public static void saveMailRecipients(Long templateId, DataObject dO, JSONObject template, boolean isUpdate) throws Exception
	{
		String table = "ADSNotificationTemplatesVsEmailRcpts";
		if (isUpdate)
		{
			dO.deleteRows(table, templateCriteria(table, templateId));
		}
		for (String key : new String[] { "TO_MAIL", "CC_MAIL" })
		{
			JSONArray addresses = values(template, key);
			for (int i = 0; i < addresses.length(); i++)
			{
				Row row = new Row(table);
				row.set("NOTIFICATION_TEMPLATE_ID", templateId);
				row.set("EMAIL_ID", addresses.getString(i));
				row.set("RECIPIENT_TYPE", key.equals("TO_MAIL") ? RecipientType.TO.getValue() : RecipientType.CC.getValue());
				dO.addRow(row);
			}
		}
	}

	/**
	 * Adds the template's MOBILE_NO recipient rows to the data object (replacing the stored ones on
	 * update).
	 */
	public static void saveSMSRecipients(Long templateId, DataObject dO, JSONObject template, boolean isUpdate) throws Exception
	{
		String table = "ADSNotificationTemplatesVsSmsRcpts";
		if (isUpdate)
		{
			dO.deleteRows(table, templateCriteria(table, templateId));
		}
		JSONArray numbers = values(template, "MOBILE_NO");
		for (int i = 0; i < numbers.length(); i++)
		{
			Row row = new Row(table);
			row.set("NOTIFICATION_TEMPLATE_ID", templateId);
			row.set("MOBILE_NO", numbers.getString(i));
			dO.addRow(row);
		}
	}
}
