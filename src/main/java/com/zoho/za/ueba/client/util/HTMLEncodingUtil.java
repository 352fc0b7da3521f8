package com.zoho.za.ueba.client.util;

/**
 * Encodes text for safe display inside HTML.
 */
public class HTMLEncodingUtil
{
	private HTMLEncodingUtil()
	{
	}

	/**
	 * Replaces the characters that carry meaning in HTML (&amp; &lt; &gt; " ' / `) with character
	 * entities, so the text shows as written and cannot open markup. Null stays null.
	 */
	public static String encodeAsHTMLEntity(String text)
	{
		if (text == null)
		{
			return null;
		}
		// The 16 extra characters leave room for a few entities before the builder has to grow.
		StringBuilder encoded = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					encoded.append("&amp;");
					break;
				case '<':
					encoded.append("&lt;");
					break;
				case '>':
					encoded.append("&gt;");
					break;
				case '"':
					encoded.append("&quot;");
					break;
				case '\'':
					encoded.append("&#x27;");
					break;
				case '/':
					encoded.append("&#x2F;");
					break;
				case '`':
					encoded.append("&#x60;");
					break;
				// Every other character, including non-ASCII text, passes through unchanged.
				default:
					encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
