// Stand-in for the product framework's on-premise user hook: whether the signed-in user is an
// administrator. The product subclasses it (the "userImpl" plug-in of ADSPlugins).
package com.manageengine.ads.fw.onpremise.user;

import com.manageengine.ads.fw.util.ADSPlugins;

public class OnPremUserImpl
{
	/**
	 * The product's user hook, else this class.
	 */
	public static OnPremUserImpl getInstance()
	{
		Object plugin = ADSPlugins.getPlugin("userImpl");
		return plugin instanceof OnPremUserImpl ? (OnPremUserImpl) plugin : new OnPremUserImpl();
	}

	/**
	 * No one is an administrator unless the product says so.
	 */
	public boolean isCurrentUserAdmin()
	{
		return false;
	}
}
