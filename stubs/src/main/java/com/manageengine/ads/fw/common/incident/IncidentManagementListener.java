// Stand-in for the host framework's hook called after the ticketing tool configuration is saved.
package com.manageengine.ads.fw.common.incident;

import javax.servlet.http.HttpServletRequest;

public interface IncidentManagementListener
{
	/**
	 * request: the save request (its REQUEST parameter holds the configuration JSON); toolName: the
	 * configured tool; status: whether the configuration was saved and the tool reached.
	 */
	void onSave(HttpServletRequest request, String toolName, boolean status);
}
