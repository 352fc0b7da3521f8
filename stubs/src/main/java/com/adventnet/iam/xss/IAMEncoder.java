// Stand-in for the host framework's output encoder: JavaScript encoding of a value written into a
// page or script. Characters that could end a string or a script block (< > & ' " \ and the line
// separators) are written as \\uXXXX escapes, so JSON text stays valid JSON.
package com.adventnet.iam.xss;

public class IAMEncoder
{
	private IAMEncoder()
	{
	}

	/**
	 * The value's text (for a JSONObject its JSON text) with the unsafe characters escaped. Quotes
	 * and backslashes that are part of a JSON text's own syntax are kept, so the result still parses;
	 * for other values they are escaped too.
	 */
	public static String encodeJavaScript(Object value)
	{
		if (value == null)
		{
			return null;
		}
		boolean json = value instanceof org.json.JSONObject || value instanceof org.json.JSONArray;
		String text = value.toString();
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			boolean escape = c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029' || c < 0x20
					|| (!json && (c == '"' || c == '\\'));
			if (escape)
			{
				out.append(String.format("\\u%04x", (int) c));
			}
			else
			{
				out.append(c);
			}
		}
		return out.toString();
	}
}
