// Stand-in for the product framework's ResponseType: the content types a handler answers with.
package com.manageengine.ads.fw.common.response;

public enum ResponseType
{
	APPLICATIONJSON("application/json;charset=UTF-8");

	private final String responseType;

	private ResponseType(String responseType)
	{
		this.responseType = responseType;
	}

	public String getResponseType()
	{
		return responseType;
	}
}
