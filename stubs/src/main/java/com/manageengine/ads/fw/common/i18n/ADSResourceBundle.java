// Stand-in for the product framework's ADSResourceBundle: the translated texts of one locale, read from
// the properties bundles on the class path (java.util.ResourceBundle, UTF-8), looked up in the order of
// the base names given; a key none of them holds is answered as itself (the callers pass names users
// typed, such as template and profile names, where a key may stand).
// Message arguments are filled in with java.text.MessageFormat.
package com.manageengine.ads.fw.common.i18n;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSResourceBundle extends ResourceBundle
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private final Locale locale;

	private final List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();

	/**
	 * @param locale the locale of the texts
	 * @param baseNames bundle base names (e.g. "i18n.ADSResources"), first one wins; a base name with
	 *        no file on the class path is skipped
	 */
	public ADSResourceBundle(Locale locale, String... baseNames)
	{
		this.locale = locale == null ? Locale.getDefault() : locale;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
		{
			loader = ADSResourceBundle.class.getClassLoader();
		}
		for (String baseName : baseNames)
		{
			try
			{
				bundles.add(ResourceBundle.getBundle(baseName, this.locale, loader));
			}
			catch (MissingResourceException e)
			{
				LOGGER.log(Level.FINE, "No bundle {0} for {1}", new Object[] { baseName, this.locale });
			}
		}
	}

	@Override
	protected Object handleGetObject(String key)
	{
		if (key == null)
		{
			throw new NullPointerException();
		}
		for (ResourceBundle bundle : bundles)
		{
			if (bundle.containsKey(key))
			{
				return bundle.getObject(key);
			}
		}
		return key;
	}

	/**
	 * The text of the key with the arguments filled in ({0}, {1}, ...).
	 */
	public String handleGetObject(String key, Object[] args)
	{
		String pattern = getString(key);
		if (args == null || args.length == 0)
		{
			return pattern;
		}
		MessageFormat format = new MessageFormat(pattern, locale);
		return format.format(args);
	}

	@Override
	public Enumeration<String> getKeys()
	{
		Set<String> keys = new LinkedHashSet<String>();
		for (ResourceBundle bundle : bundles)
		{
			keys.addAll(bundle.keySet());
		}
		return Collections.enumeration(keys);
	}

	@Override
	public Locale getLocale()
	{
		return locale;
	}
}
