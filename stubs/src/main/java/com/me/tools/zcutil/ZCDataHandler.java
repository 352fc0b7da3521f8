// Stand-in for the usage-telemetry library's data handler: what the product registers so the
// telemetry can ask it for its data on schedule.
package com.me.tools.zcutil;

import java.util.Properties;

public interface ZCDataHandler
{
	void uploadData();

	Properties getInstallationDetails();

	void uploadODData(long time);
}
