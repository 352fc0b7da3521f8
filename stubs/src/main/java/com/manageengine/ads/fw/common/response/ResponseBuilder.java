// Stand-in for the product framework's ResponseBuilder: collects a handler's answer (the response value,
// extra key pairs, the total count of a paged result and the status) and renders it as JSON:
// {"RESPONSE": ..., <key pairs>, "TOTAL_COUNT": n, "STATUS_CODE": c, "STATUS": "sSTATUS"|"eSTATUS",
//  "STATUS_MESSAGE": text}.
package com.manageengine.ads.fw.common.response;

import java.util.Locale;

import org.json.JSONObject;

public class ResponseBuilder
{
	private Object response = null;

	private final JSONObject keyPairs = new JSONObject();

	private Long totalCount = null;

	private BaseStatusCode status = null;

	private String statusMessage = null;

	public void setResponse(Object response)
	{
		this.response = response;
	}

	public Object getResponseObject()
	{
		return response;
	}

	public void addKeyPair(String key, Object value)
	{
		keyPairs.put(key, value == null ? JSONObject.NULL : value);
	}

	public void setTotalCount(long totalCount)
	{
		this.totalCount = totalCount;
	}

	public void setStatus(BaseStatusCode status)
	{
		this.status = status;
		this.statusMessage = null;
	}

	public BaseStatusCode getStatus()
	{
		return status;
	}

	/**
	 * Puts the status text in the locale into the answer.
	 */
	public ResponseBuilder resolveStatusMsg(Locale locale)
	{
		if (status != null)
		{
			statusMessage = status.getStatusMessage(locale);
		}
		return this;
	}

	/**
	 * The answer as JSON text.
	 */
	public String getResponse()
	{
		JSONObject result = new JSONObject();
		if (response != null)
		{
			result.put("RESPONSE", response);
		}
		for (String key : keyPairs.keySet())
		{
			result.put(key, keyPairs.get(key));
		}
		if (totalCount != null)
		{
			result.put("TOTAL_COUNT", totalCount.longValue());
		}
		if (status != null)
		{
			result.put("STATUS_CODE", status.getStatusCode());
			String text = statusMessage != null ? statusMessage : status.getMessage();
			result.put("STATUS", status.isSuccess() ? "sSTATUS" : "eSTATUS");
			result.put("STATUS_MESSAGE", text);
			result.put(status.isSuccess() ? "sSTATUS" : "eSTATUS", text);
		}
		return result.toString();
	}

	@Override
	public String toString()
	{
		return getResponse();
	}
}
