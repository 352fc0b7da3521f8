// Stand-in for the product launcher's MemoryManagement: the machine's physical memory.
package com.manageengine.ads.startup.util;

import java.lang.management.ManagementFactory;

public class MemoryManagement
{
	public static long getSystemRamSizeinMB()
	{
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean)
		{
			return ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize() / (1024L * 1024L);
		}
		return Runtime.getRuntime().maxMemory() / (1024L * 1024L);
	}
}
