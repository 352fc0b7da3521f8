// Stand-in for the product framework's NotificationConstants: the icons of a notification.
package com.manageengine.ads.fw.common.notifications;

public interface NotificationConstants
{
	class Icon
	{
		public static final String CRITICAL = "critical";
		public static final String WARNING = "warning";
		public static final String INFO = "info";

		private Icon()
		{
		}
	}
}
