// Stand-in for the product framework's common CommonUtil: the same persistence bean and application
// domain name as com.manageengine.ads.fw.util.CommonUtil.
package com.manageengine.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

public class CommonUtil
{
	public static Persistence getPersistence(boolean... flags)
	{
		return com.manageengine.ads.fw.util.CommonUtil.getPersistence(flags);
	}

	public static String getApplicationDomainName()
	{
		return com.manageengine.ads.fw.util.CommonUtil.getApplicationDomainName();
	}
}
