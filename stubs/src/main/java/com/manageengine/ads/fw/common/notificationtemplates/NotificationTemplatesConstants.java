// Stand-in for the product framework's NotificationTemplatesConstants: the codes stored in the
// ADSNotificationTemplates* tables (notification mode, mail severity, share type, recipient type, mail
// editor) and their option lists for the template editor.
package com.manageengine.ads.fw.common.notificationtemplates;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18N;

import java.util.MissingResourceException;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationTemplatesConstants
{
	/** ADSNotificationTemplatesMailContent.EDITOR_MODE of a rich-text mail */
	public static final Integer MAIL_RT_EDITOR = 1;

	/** ADSNotificationTemplatesMailContent.EDITOR_MODE of a plain-text mail */
	public static final Integer MAIL_PLAIN_EDITOR = 0;

	protected NotificationTemplatesConstants()
	{
	}

	static String text(Long userId, String key)
	{
		ADSResourceBundle rb = userId == null ? I18N.getInstance().getBundle() : I18N.getInstance().getBundle(userId);
		try
		{
			return rb.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}

	static JSONObject option(int id, Long userId, String key)
	{
		JSONObject option = new JSONObject();
		option.put("id", id);
		option.put("key", key);
		option.put("value", text(userId, key));
		return option;
	}

	/** NOTIFICATION_MODE of a template */
	public enum Mode
	{
		MAIL(1, "ads.notification_template.mode.mail"),
		SMS(2, "ads.notification_template.mode.sms"),
		MAIL_SMS(3, "ads.notification_template.mode.mail_sms");

		private final int value;

		private final String key;

		private Mode(int value, String key)
		{
			this.value = value;
			this.key = key;
		}

		public int getValue()
		{
			return value;
		}

		public String getKey()
		{
			return key;
		}

		/**
		 * [{id, key, value (text in the user's locale)}] of every mode.
		 */
		public static JSONArray getMap(Long userId)
		{
			JSONArray map = new JSONArray();
			for (Mode mode : values())
			{
				map.put(option(mode.value, userId, mode.key));
			}
			return map;
		}
	}

	/** PRIORITY of a template's mail */
	public enum MailSeverity
	{
		LOW(0, "ads.notification_template.mail_severity.low"),
		MEDIUM(1, "ads.notification_template.mail_severity.medium"),
		HIGH(2, "ads.notification_template.mail_severity.high");

		private final int value;

		private final String key;

		private MailSeverity(int value, String key)
		{
			this.value = value;
			this.key = key;
		}

		public int getValue()
		{
			return value;
		}

		public String getKey()
		{
			return key;
		}

		public static JSONArray getMap(Long userId)
		{
			JSONArray map = new JSONArray();
			for (MailSeverity severity : values())
			{
				map.put(option(severity.value, userId, severity.key));
			}
			return map;
		}
	}

	/** SHARE_TYPE of a template: shared with everyone, with no one, or with the listed users */
	public enum ShareType
	{
		ALL(-1),
		NONE(0),
		RESTRICTED(1);

		private final int value;

		private ShareType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/** RECIPIENT_TYPE of a mail recipient */
	public enum RecipientType
	{
		TO(0),
		CC(1),
		BCC(2);

		private final int value;

		private RecipientType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
}
