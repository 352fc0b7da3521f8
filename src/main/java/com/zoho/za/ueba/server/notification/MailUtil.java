/*
 * Loads mail template text from the server's conf directory and resolves lists of resource-bundle
 * keys into localized strings. The two key lists group the keys for alert mails and for
 * scheduled-report mails, and both end with the same support-template key.
 */
package com.zoho.za.ueba.server.notification;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailUtil
{

	public static List<String> alertMailKeys = Arrays.asList("ueba_alert_mail_T1", "ueba_alert_mail_T2", "ueba_alert_mail_T2_html", "ueba_alert_mail_T3", "ueba_alert_mail_T4", "ueba_alert_mail_T5", "ueba_alert_mail_T6", "ueba_alert_mail_T7", "ueba_alert_mail_T8", "ueba_notification_template_support");
	public static List<String> scheduleReportsKey = Arrays.asList("ueba_schedule_reports_opening_greetings_key", "ueba_schedule_reports_mail_body_key", "ueba_schedule_reports_ending_greetings_key", "ueba_notification_template_support");

	public static String readFile(String fileName, boolean isHtml)
    {
        StringBuilder buffer = new StringBuilder();
        String templateFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + fileName;
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(templateFile));
            String temp = null;
            while ((temp = reader.readLine()) != null)
            {
                buffer.append(temp);
                // HTML templates are joined without line breaks, while plain text gets a newline
                // after every line, including the last; a two-line text file "a","b" yields
                // "a\nb\n".
                if(!isHtml)
                {
                    buffer.append("\n");
                }
            }
        }
        catch (IOException e)
        {
        	// A missing or unreadable file is only logged, so the caller gets whatever was read
        	// before the failure, often an empty string.
        	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }
        }
        return buffer.toString();
    }
    
	public static Map<String, String> prepareLocaleMap(List<String> keys, ADSResourceBundle rb)
	{
		Map<String,String> map = new HashMap<>();
		for (String key : keys)
		{
			// Duplicate keys collapse into one entry, and each value comes straight from the
			// bundle lookup.
			String value = rb.getString(key);
			map.put(key, value);
		}
		return map;
	}
}
