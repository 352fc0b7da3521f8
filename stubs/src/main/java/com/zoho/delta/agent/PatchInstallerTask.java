// Stand-in for the patch agent's installer task. No patch server can be reached here, so there is
// never a patch to install; the product only says when a deferred install would run.
package com.zoho.delta.agent;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;

public abstract class PatchInstallerTask
{
	/**
	 * When a patch valid from minPatchValidity should be installed; null for no deferral.
	 */
	protected abstract LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat);
}
