// Stand-in for the product framework's ADSUITableFilterDataProviderOptions: base of the classes that
// give a UI table's filter drop-downs their options. A filter names its provider method; the framework
// calls the public static method (JSONObject request) -> JSONArray of {key, title, name, selected,
// display} on the provider class.
package com.manageengine.ads.fw.common.table.filter;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSUITableFilterDataProviderOptions
{
	/**
	 * Calls providerClass.methodName(request).
	 */
	public static JSONArray getOptions(String providerClass, String methodName, JSONObject request) throws Exception
	{
		Method method = Class.forName(providerClass).getMethod(methodName, JSONObject.class);
		return (JSONArray) method.invoke(null, request);
	}
}
