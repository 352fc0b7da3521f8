// Stand-in for the host framework's inbound DB-sync call: a peer installation posts the events it
// publishes, {"EVENTS":[...]} as JSON (the body DBSynchronizer sends its subscribers), to
// /RestAPI/DBSync?userName=<name>&isProductUser=true (or &domainName=<domain>); each event is applied
// through DBSynchronizer.executeEvent (the configured executor), and the answer is
// {"RESULTS":[[<the executor's answer per row>], ...]}. Only an account holding the Admin role may post.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.onpremise.delegation.TechnicianHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBSyncAPI
{
	private static final Logger LOGGER = Logger.getLogger(DBSyncAPI.class.getName());

	private static final DBSyncAPI INSTANCE = new DBSyncAPI();

	public static DBSyncAPI getInstance()
	{
		return INSTANCE;
	}

	public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");
		Credential credential = AuthUtil.getUserCredential();
		if (credential == null || !isAdmin(credential.getLoginId()))
		{
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			response.getWriter().write(new JSONObject().put("errorCode", "NOT_AUTHORIZED").toString());
			return;
		}
		JSONArray results = new JSONArray();
		try
		{
			JSONArray events = new JSONObject(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("EVENTS");
			for (int i = 0; i < events.length(); i++)
			{
				results.put(DBSynchronizer.executeEvent(events.getJSONObject(i)));
			}
		}
		catch (JSONException e)
		{
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			response.getWriter().write(new JSONObject().put("errorCode", "INVALID_EVENTS").put("errorMsg", e.getMessage()).toString());
			return;
		}
		LOGGER.log(Level.INFO, "Applied {0} DB-sync events from {1}", new Object[] { results.length(), credential.getLoginName() });
		response.getWriter().write(new JSONObject().put("RESULTS", results).toString());
	}

	private static boolean isAdmin(Long loginId)
	{
		JSONArray roles = TechnicianHandler.getDelegatedDomainRoles(loginId);
		for (int i = 0; i < roles.length(); i++)
		{
			if ("Admin".equals(roles.getJSONObject(i).optString("ROLE_NAME")))
			{
				return true;
			}
		}
		return false;
	}
}
