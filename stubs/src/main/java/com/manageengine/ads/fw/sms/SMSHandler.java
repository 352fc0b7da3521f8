// Stand-in for the host framework's SMS gateway client: no gateway can be reached here, so each
// message is delivered to a file instead, one line per message, under
// <server.home>/logs/sms-outbox.txt (tab separated: time, number, text with line breaks escaped).
package com.manageengine.ads.fw.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SMSHandler
{
	private static final Logger LOGGER = Logger.getLogger(SMSHandler.class.getName());

	public static final String SMS_SENT = "ads.common.text.smssent";
	public static final String SMS_FAILED = "ads.common.text.smsfailed";

	private SMSHandler()
	{
	}

	/**
	 * The file outbox needs no settings, so SMS is configured whenever there is a server home to
	 * write it under.
	 */
	public static boolean isSMSConfigured()
	{
		return System.getProperty("server.home") != null;
	}

	public static File getOutboxFile()
	{
		return new File(System.getProperty("server.home") + File.separator + "logs" + File.separator + "sms-outbox.txt");
	}

	/**
	 * Returns SMS_SENT once the line is written, SMS_FAILED for a number that is not a phone number
	 * (digits with optional leading +, spaces, dashes, dots, parentheses) or when the write fails.
	 */
	public static String sendSMS(String mobileNumber, String message)
	{
		if (mobileNumber == null || !mobileNumber.trim().matches("\\+?[0-9 ().-]{3,32}") || !mobileNumber.matches(".*[0-9].*"))
		{
			LOGGER.log(Level.INFO, "SMS not sent, invalid mobile number: {0}", mobileNumber);
			return SMS_FAILED;
		}
		if (!isSMSConfigured())
		{
			return SMS_FAILED;
		}
		String text = message == null ? "" : message.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n").replace("\t", "\\t");
		String line = OffsetDateTime.now() + "\t" + mobileNumber.trim() + "\t" + text + System.lineSeparator();
		File outbox = getOutboxFile();
		synchronized (SMSHandler.class)
		{
			try
			{
				outbox.getParentFile().mkdirs();
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8))
				{
					writer.write(line);
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot write SMS to " + outbox, e);
				return SMS_FAILED;
			}
		}
		LOGGER.log(Level.INFO, "SMS to {0} written to {1}", new Object[] { mobileNumber, outbox });
		return SMS_SENT;
	}
}
