// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata.extended): masks personal data for display.
package com.adventnet.db.persistence.metadata.extended;

public class PiiValueHandler
{
	/**
	 * Masks a value. maskType NONE leaves it; FULL (or ALL) masks every character; LAST keeps the
	 * last offset characters; EMAIL keeps the first character of the local part and the domain;
	 * any other type keeps the first offset characters (offset 0 when absent).
	 */
	public Object getMaskedValue(Object value, String maskType, Object offset)
	{
		if (value == null || maskType == null || maskType.equalsIgnoreCase("NONE"))
		{
			return value;
		}
		String s = value.toString();
		int keep = 0;
		if (offset != null)
		{
			try
			{
				keep = Math.max(0, Integer.parseInt(offset.toString().trim()));
			}
			catch (NumberFormatException e)
			{
				keep = 0;
			}
		}
		keep = Math.min(keep, s.length());
		String type = maskType.toUpperCase();
		if (type.equals("FULL") || type.equals("ALL"))
		{
			return stars(s.length());
		}
		if (type.equals("LAST"))
		{
			return stars(s.length() - keep) + s.substring(s.length() - keep);
		}
		if (type.equals("EMAIL") && s.indexOf('@') > 0)
		{
			int at = s.indexOf('@');
			return s.charAt(0) + stars(at - 1) + s.substring(at);
		}
		return s.substring(0, keep) + stars(s.length() - keep);
	}

	private static String stars(int n)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
		{
			sb.append('*');
		}
		return sb.toString();
	}
}
