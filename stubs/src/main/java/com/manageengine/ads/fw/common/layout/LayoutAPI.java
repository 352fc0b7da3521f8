// Stand-in for the product framework's LayoutAPI: the dashboard's REST handler. loadComponent answers
// the component of the container named in the "params" JSON (containerId) as JSON.
package com.manageengine.ads.fw.common.layout;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LayoutAPI
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public String loadComponent(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject result = new JSONObject();
		try
		{
			String paramsText = request.getParameter("params");
			JSONObject params = paramsText == null ? new JSONObject() : new JSONObject(paramsText);
			if (params.has("containerId"))
			{
				result = new LayoutBean().getContainerComponent(Long.valueOf(params.get("containerId").toString()));
			}
			if (result.length() == 0)
			{
				result.put("ERROR_CODE", "COMPONENT_NOT_AVAILABLE");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot load the dashboard component", e);
			result.put("ERROR_CODE", "COMPONENT_LOAD_FAILED");
		}
		try
		{
			if (!response.isCommitted())
			{
				response.setContentType("application/json;charset=UTF-8");
				response.getWriter().write(result.toString());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot write the dashboard component", e);
		}
		return null;
	}
}
