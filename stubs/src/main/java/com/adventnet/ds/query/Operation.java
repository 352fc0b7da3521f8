// Stand-in for the host framework's query API (com.adventnet.ds.query): arithmetic between a column and a value or column.
package com.adventnet.ds.query;

public class Operation
{
	public enum operationType
	{
		ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

		private final String sign;

		operationType(String sign)
		{
			this.sign = sign;
		}

		public String getSign()
		{
			return sign;
		}
	}

	private Operation()
	{
	}
}
