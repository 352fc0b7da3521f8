// Stand-in for the product framework's I18N: hands out the ADSResourceBundle of a request, a locale or a
// user. The bundles are read from the class path: first the product's "i18n.ApplicationResources", then
// the framework's own "i18n.ADSResources" (files i18n/ApplicationResources[_xx_YY].properties and
// i18n/ADSResources[_xx_YY].properties). A subclass may name other base names.
package com.manageengine.ads.fw.common.i18n;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

public class I18N
{
	/** The product's bundle, looked up first. */
	public static final String PRODUCT_BUNDLE = "i18n.ApplicationResources";

	/** The framework's bundle (the ads.* texts), looked up last. */
	public static final String FRAMEWORK_BUNDLE = "i18n.ADSResources";

	private static volatile I18N instance = null;

	private final String[] baseNames;

	private final Map<Locale, ADSResourceBundle> bundles = new ConcurrentHashMap<Locale, ADSResourceBundle>();

	protected I18N()
	{
		this(PRODUCT_BUNDLE, FRAMEWORK_BUNDLE);
	}

	protected I18N(String... baseNames)
	{
		this.baseNames = baseNames.clone();
	}

	public static I18N getInstance()
	{
		if (instance == null)
		{
			synchronized (I18N.class)
			{
				if (instance == null)
				{
					instance = new I18N();
				}
			}
		}
		return instance;
	}

	public String[] getBaseNames()
	{
		return baseNames.clone();
	}

	/**
	 * The bundle of the request's locale: the signed-in user's chosen locale, else the browser's
	 * (Accept-Language), else the server's default.
	 */
	public ADSResourceBundle getBundle(HttpServletRequest request)
	{
		return getBundle(I18NUtil.getLocale(request));
	}

	/**
	 * The bundle of the user's chosen locale (ADSPersonalizeSettings), else of the server's default.
	 */
	public ADSResourceBundle getBundle(Long userId)
	{
		return getBundle(I18NUtil.getLocale(I18NUtil.getLocaleId(userId), Locale.getDefault()));
	}

	/**
	 * The bundle of the server's default locale.
	 */
	public ADSResourceBundle getBundle()
	{
		return getBundle(Locale.getDefault());
	}

	public ADSResourceBundle getBundle(Locale locale)
	{
		Locale key = locale == null ? Locale.getDefault() : locale;
		ADSResourceBundle bundle = bundles.get(key);
		if (bundle == null)
		{
			bundle = new ADSResourceBundle(key, baseNames);
			bundles.put(key, bundle);
		}
		return bundle;
	}
}
