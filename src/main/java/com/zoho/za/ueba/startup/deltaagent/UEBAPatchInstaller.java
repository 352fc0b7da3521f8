/*
 * Patch installer task for the agent that gives no deferred date for an install.
 */
package com.zoho.za.ueba.startup.deltaagent;

import com.zoho.delta.agent.PatchInstallerTask;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;

public class UEBAPatchInstaller extends PatchInstallerTask {
	
	@Override
	protected LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat) {
		return null;
	}
}
