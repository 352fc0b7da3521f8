// Stand-in for the host framework's hook that authorizes REST API calls coming from peer products:
// the REST dispatcher asks the product's implementation before running such a call, and lets it clean
// up afterwards.
package com.manageengine.ads.fw.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestAPIAuthorization
{
	/**
	 * True to let the call run; an exception refuses it, its message being the error code sent back.
	 */
	boolean isAuthorized(HttpServletRequest request) throws Exception;

	void cleanupTask(HttpServletRequest request, HttpServletResponse response);
}
