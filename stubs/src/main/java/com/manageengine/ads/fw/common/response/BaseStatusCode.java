// Stand-in for the product framework's BaseStatusCode: a status code of a response (0 = success), also
// thrown by the table framework to abort a request with that status. Its text is the framework
// bundle's key "ads.status_code.<code>" when present, else the plain text below.
package com.manageengine.ads.fw.common.response;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18N;

import java.util.Locale;

public class BaseStatusCode extends Exception
{
	private static final long serialVersionUID = 1L;

	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	public static final int INTERNAL_ERROR = 7427;
	public static final int UNKNOWN_ERROR = 65535;

	private final int statusCode;

	private final String messageKey;

	protected BaseStatusCode(int statusCode, String defaultMessage)
	{
		super(defaultMessage);
		this.statusCode = statusCode;
		this.messageKey = "ads.status_code." + statusCode;
	}

	public static BaseStatusCode getBaseStatusCode(int statusCode)
	{
		String text;
		switch (statusCode)
		{
		case SUCCESS:
			text = "Success";
			break;
		case FAILURE:
			text = "The operation failed";
			break;
		case INTERNAL_ERROR:
			text = "The request could not be processed";
			break;
		default:
			text = "Unknown error (" + statusCode + ")";
			break;
		}
		return new BaseStatusCode(statusCode, text);
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public boolean isSuccess()
	{
		return statusCode == SUCCESS;
	}

	public String getMessageKey()
	{
		return messageKey;
	}

	/**
	 * The status text in the locale.
	 */
	public String getStatusMessage(Locale locale)
	{
		ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
		return rb.containsKey(messageKey) ? rb.getString(messageKey) : getMessage();
	}
}
