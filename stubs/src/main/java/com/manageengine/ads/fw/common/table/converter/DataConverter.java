// Stand-in for the product framework's DataConverter: a column transformer, i.e. a public method
// (Object value, Map<T, Object> row, Map<Object, Object> additionalArgs) of a class with a no-argument
// constructor, plus the names of the other columns it reads (its arguments).
package com.manageengine.ads.fw.common.table.converter;

import java.lang.reflect.Method;
import java.util.Map;

public class DataConverter<T, R>
{
	private final String className;

	private final String methodName;

	private final Object[] arguments;

	private volatile Object target = null;

	private volatile Method method = null;

	public DataConverter(String className, String methodName, Object[] arguments)
	{
		this.className = className;
		this.methodName = methodName;
		this.arguments = arguments;
	}

	public String getClassName()
	{
		return className;
	}

	public String getMethodName()
	{
		return methodName;
	}

	public Object[] getArguments()
	{
		return arguments;
	}

	/**
	 * Calls the transformer on one cell of a row.
	 */
	@SuppressWarnings("unchecked")
	public R convert(Object value, Map<T, Object> row, Map<Object, Object> additionalArgs) throws Exception
	{
		if (method == null)
		{
			Class<?> cls = Class.forName(className);
			target = cls.getDeclaredConstructor().newInstance();
			method = cls.getMethod(methodName, Object.class, Map.class, Map.class);
		}
		return (R) method.invoke(target, value, row, additionalArgs);
	}
}
