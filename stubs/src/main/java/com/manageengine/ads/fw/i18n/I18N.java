// Stand-in for the product framework's older I18N entry point: the same bundles as
// com.manageengine.ads.fw.common.i18n.I18N.
package com.manageengine.ads.fw.i18n;

public class I18N extends com.manageengine.ads.fw.common.i18n.I18N
{
	private static volatile I18N instance = null;

	protected I18N()
	{
		super();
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
}
