// Stand-in for the product framework's I18NUtil: the locales the product offers, the user's chosen
// locale (USER_LOCALE of ADSPersonalizeSettings) and the locale of a request.
// Locale ids: 0 = "--" (follow the browser), then one id per offered locale; en_US is always offered,
// the others when their bundle file (i18n/ApplicationResources_xx_YY.properties or
// i18n/ADSResources_xx_YY.properties) is on the class path.
package com.manageengine.ads.fw.common.i18n;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class I18NUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static final String[] CANDIDATE_LOCALES = { "en_US", "fr_FR", "de_DE", "es_ES", "it_IT", "pt_BR", "nl_NL", "pl_PL", "ru_RU", "tr_TR", "ja_JP", "ko_KR", "zh_CN", "zh_TW" };

	private static volatile List<Locale> offeredLocales = null;

	private static List<Locale> getOfferedLocales()
	{
		if (offeredLocales == null)
		{
			List<Locale> locales = new ArrayList<Locale>();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null)
			{
				loader = I18NUtil.class.getClassLoader();
			}
			for (String candidate : CANDIDATE_LOCALES)
			{
				boolean offered = "en_US".equals(candidate);
				for (String baseName : new String[] { I18N.PRODUCT_BUNDLE, I18N.FRAMEWORK_BUNDLE })
				{
					if (!offered && loader.getResource(baseName.replace('.', '/') + "_" + candidate + ".properties") != null)
					{
						offered = true;
					}
				}
				if (offered)
				{
					locales.add(getLocale(candidate));
				}
			}
			offeredLocales = locales;
		}
		return offeredLocales;
	}

	/**
	 * The offered locales: [{LOCALE_ID, LANGUAGE, COUNTRY, DISPLAY_NAME}], the first entry (id 0,
	 * language "--") standing for the browser's locale.
	 */
	public static JSONArray getLocaleSettings()
	{
		JSONArray result = new JSONArray();
		JSONObject browser = new JSONObject();
		browser.put("LOCALE_ID", 0L);
		browser.put("LANGUAGE", "--");
		browser.put("COUNTRY", "--");
		browser.put("DISPLAY_NAME", "--");
		result.put(browser);
		List<Locale> locales = getOfferedLocales();
		for (int i = 0; i < locales.size(); i++)
		{
			Locale locale = locales.get(i);
			JSONObject entry = new JSONObject();
			entry.put("LOCALE_ID", (long) (i + 1));
			entry.put("LANGUAGE", locale.getLanguage());
			entry.put("COUNTRY", locale.getCountry());
			entry.put("DISPLAY_NAME", locale.getDisplayName(locale));
			result.put(entry);
		}
		return result;
	}

	/**
	 * "en_US", "en-US" or "en" as a Locale; the server's default for null or empty text.
	 */
	public static Locale getLocale(String localeString)
	{
		if (localeString == null || localeString.trim().isEmpty())
		{
			return Locale.getDefault();
		}
		String[] parts = localeString.trim().split("[_-]");
		if (parts.length == 1)
		{
			return new Locale(parts[0]);
		}
		if (parts.length == 2)
		{
			return new Locale(parts[0], parts[1]);
		}
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/**
	 * The offered locale of the id; the given default for id 0 (browser), null or an unknown id.
	 */
	public static Locale getLocale(Long localeId, Locale defaultLocale)
	{
		if (localeId == null || localeId <= 0)
		{
			return defaultLocale;
		}
		List<Locale> locales = getOfferedLocales();
		if (localeId > locales.size())
		{
			return defaultLocale;
		}
		return locales.get((int) (localeId - 1));
	}

	/**
	 * The locale of the request: the signed-in user's chosen locale kept in the session
	 * (AAA_SYSTEM_SETTINGS.USER_LOCALE), else the browser's (Accept-Language), else the server's.
	 */
	public static Locale getLocale(HttpServletRequest request)
	{
		if (request == null)
		{
			return Locale.getDefault();
		}
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			Object settings = session.getAttribute("AAA_SYSTEM_SETTINGS");
			if (settings instanceof JSONObject)
			{
				Object userLocale = ((JSONObject) settings).opt("USER_LOCALE");
				if (userLocale instanceof Locale)
				{
					return (Locale) userLocale;
				}
				if (userLocale instanceof String && !((String) userLocale).isEmpty())
				{
					return getLocale((String) userLocale);
				}
			}
		}
		Locale locale = request.getLocale();
		return locale == null ? Locale.getDefault() : locale;
	}

	/**
	 * The id of the user's chosen locale (0 when the user follows the browser or chose nothing).
	 */
	public static Long getLocaleId(Long userId)
	{
		if (userId == null)
		{
			return 0L;
		}
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get("ADSPersonalizeSettings", new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0));
			if (!dobj.isEmpty())
			{
				Object value = dobj.getFirstValue("ADSPersonalizeSettings", "USER_LOCALE");
				if (value != null && !value.toString().isEmpty())
				{
					Locale locale = getLocale(value.toString());
					int index = getOfferedLocales().indexOf(locale);
					return (long) (index + 1);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the locale of user " + userId, e);
		}
		return 0L;
	}

	/**
	 * Stores the user's chosen locale (id 0: follow the browser) in ADSPersonalizeSettings.
	 */
	public static void setUserLocale(Long userId, Long localeId)
	{
		if (userId == null)
		{
			return;
		}
		try
		{
			Locale locale = getLocale(localeId, null);
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dobj = persistence.get("ADSPersonalizeSettings", new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, 0));
			Row row = dobj.isEmpty() ? new Row("ADSPersonalizeSettings") : dobj.getFirstRow("ADSPersonalizeSettings");
			row.set("USER_LOCALE", locale == null ? null : locale.toString());
			if (dobj.isEmpty())
			{
				row.set("USER_ID", userId);
				dobj.addRow(row);
			}
			else
			{
				dobj.updateRow(row);
			}
			persistence.update(dobj);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot store the locale of user " + userId, e);
		}
	}
}
