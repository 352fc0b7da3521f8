/*
 * Loads macro names, grouped by macro group id, from a join of UEBAMacrosMapping and UEBAMacros
 * into the shared static report_macros map. replaceMacros fills %NAME% tokens in template text
 * with values taken from ExportDetails, but only for names in the caller's list, and escapes the
 * result for HTML when asked. The two template readers pull recipient rows and content rows for
 * one template id out of an already loaded DataObject and wrap them in EMailDetails or SMSDetails.
 * populateReportMacros appends to report_macros without clearing it, so each call adds to whatever
 * earlier calls loaded.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants;
import com.zoho.za.ueba.client.api.export.ExportDetails;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.notification.EMailDetails;
import com.zoho.za.ueba.common.notification.SMSDetails;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.reportsschedule.ReportsScheduleFrequencies;
import com.zoho.za.ueba.server.reportsschedule.ReportsScheduleTimeRange;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

public  class ReportSchedulerUtil
{
	/**
	 * Matches a run of word characters between two percent signs, e.g. "%SCHEDULE_NAME%"; group 1
	 * is the bare name.
	 */
	private static final java.util.regex.Pattern PATTERN = java.util.regex.Pattern.compile("\\%(\\w+)\\%");
	/**
	 * Public, mutable and static, so every caller shares it; it is empty until
	 * populateReportMacros runs.
	 */
	public static Map<Integer, List<String>> report_macros = new HashMap<>();
	
	public static void populateReportMacros()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAMacrosMapping"));
		query.addSelectColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"));
		query.addSelectColumn(Column.getColumn("UEBAMacros", "MACRO_NAME"));
		query.addJoin(new Join("UEBAMacrosMapping","UEBAMacros",new String[]{"MACRO_ID"},new String[]{"MACRO_ID"}
		,1));
		// Ascending group order keeps all rows of one group together as they are read.
		query.addSortColumn(new SortColumn(Column.getColumn("UEBAMacrosMapping", "MACRO_GROUP_ID"), true));
		Connection connection = null;
		DataSet dataset = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query,connection);
			while (dataset.next())
			{
				// Going through toString lets the column's numeric type vary, as long as its text
				// parses as an int.
				Integer groupId = Integer.parseInt(dataset.getValue("MACRO_GROUP_ID").toString());
				List<String> macrosList = report_macros.get(groupId);
				// The first row of a group creates that group's list, and later rows append to it.
				if (macrosList == null)
				{
					macrosList = new ArrayList<>();
					report_macros.put(groupId, macrosList);
				}
				macrosList.add(dataset.getAsString("MACRO_NAME"));
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so the map keeps any groups read before the
			// error.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		// This line is logged even when the query failed.
		LogWriter.REPORT.info("Report Macros Map populated");
	}
	
	/**
	 * Get the output String after the macros values are replaced.
	 * @return formated string with macros replaced
	 */
	public static String replaceMacros(ExportDetails exportDetails,String content, List<String> macrosList,
			TimeZone clientTimeZone, ADSResourceBundle rb, boolean isHtmlFormat, Long userId)
	{
		// Matcher.appendReplacement writes into a StringBuffer, which collects the text between
		// and after matches.
		StringBuffer buffer = new StringBuffer();

		java.util.regex.Matcher matcher = PATTERN.matcher(content);
		while (matcher.find())
		{
			String pattern = matcher.group(1);
			// A name not in macrosList is blanked to "-", e.g. "%FOO%" becomes "-" even if FOO is
			// a known case below.
			if (!(macrosList.contains(pattern)))
			{
				matcher.appendReplacement(buffer, Matcher.quoteReplacement("-"));
			}
			else
			{
				Object replacement = null;
				try
				{
					// Any exception from a lookup below is logged and leaves replacement null, so
					// the token then becomes "-".
					switch (pattern)
					{
					
					case "SCHEDULE_NAME":
						replacement = exportDetails.getScheduleName();
						break;
					case "SCHEDULE_FREQUENCY":
						replacement = rb.getString(ReportsScheduleFrequencies.getReportsScheduleFrequency(exportDetails.getReportsScheduleFrequency()).getValue());
						break;
					case "TIME_RANGE":
						replacement = rb.getString(ReportsScheduleTimeRange.getReportsScheduleTimeRange(exportDetails.getReportsScheduleTimeRange()).getTimeRange());
						break;
					case "DESCRIPTION":
						replacement = rb.getString(exportDetails.getDescription());
						break;
					case "SCHEDULE_TIME":{
						// The time written is the moment of replacement, formatted with the
						// export's locale.
						Long exportStartTime = System.currentTimeMillis();
						replacement = DateTimeUtil.formatDate(exportStartTime, exportDetails.getLocale());
						break;
					}
					case "UEBA_SUB_CATEGORY_NAMES":
						replacement = exportDetails.getReportNames();
						break;
					// An allowed name with no case yields "", which the empty check below turns
					// into "-".
					default:
						replacement = "";
						break;
					}
				}
				catch  (Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}

				if ((replacement != null) && (!(replacement.toString().isEmpty())))
				{
					String replacementText = replacement.toString();
					if(isHtmlFormat)
					{
						// Escaping angle brackets keeps an inserted value from forming HTML tags
						// in the output.
						replacementText = replacementText.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
					}
					// quoteReplacement keeps any "$" or "\" in the value literal instead of being
					// read as group references.
					matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacementText));
				}
				else
				{
					// "-" contains no "$" or "\", so it needs no quoting.
					matcher.appendReplacement(buffer,"-");
				}
			}
		}
		// Copies the text after the last token; without it, the template's tail would be lost.
		matcher.appendTail(buffer);
		String formatedString = buffer.toString();

		if (isHtmlFormat)
		{
			// This runs after substitution, so newlines from the template and from inserted values
			// both become "<br/>", e.g. "a\nb" becomes "a<br/>b".
			formatedString = formatedString.replaceAll("\n", Matcher.quoteReplacement("<br/>"));
		}

		return formatedString.trim();
	}
	
	public static EMailDetails notificationTemplateEmailDetails(DataObject dataObject, Long templateId) throws DataAccessException
	{
		//To Address
		StringBuilder toAddressBuilder = new StringBuilder();
		StringBuilder ccAddressBuilder = new StringBuilder();
		final Iterator<?> mailRecipients = dataObject.getRows("ADSNotificationTemplatesVsEmailRcpts",
				new Criteria(Column.getColumn("ADSNotificationTemplatesVsEmailRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, 0));
		while (mailRecipients.hasNext())
		{
			Row mailRecipient = (Row) mailRecipients.next();
			// Recipients of type TO go to the to-list, and every other type goes to cc.
			if (((Integer) mailRecipient.get("RECIPIENT_TYPE")).intValue() == NotificationTemplatesConstants.RecipientType.TO
					.getValue())
			{
				toAddressBuilder.append((Object) mailRecipient.get("EMAIL_ID")).append(",");
			}
			else
			{
				ccAddressBuilder.append((String) mailRecipient.get("EMAIL_ID")).append(",");
			}
		}
		String toAddress = toAddressBuilder.substring(0, toAddressBuilder.length());
		String[] ccAddress = null;
		// ccAddress stays null when there are no cc rows; otherwise split drops the trailing empty
		// element, so "c@x,d@x," gives ["c@x","d@x"].
		if (ccAddressBuilder.length() > 0)
		{
			ccAddress = ccAddressBuilder.substring(0, ccAddressBuilder.length()).split(",");
		}
		// Subject and Content
		Row mailData = dataObject.getRow("ADSNotificationTemplatesMailContent",
				new Criteria(Column.getColumn("ADSNotificationTemplatesMailContent", "NOTIFICATION_TEMPLATE_ID"), templateId, 0));
		String subject = (String) mailData.get("SUBJECT");
		String content = (String) mailData.get("CONTENT");
		// String.valueOf turns a null PRIORITY into the text "null".
		String priority = String.valueOf((Object) mailData.get("PRIORITY"));
		return new EMailDetails(null, toAddress, ccAddress, subject, content, priority, null);
	}
	
	public static SMSDetails notificationTemplateSMSDetails(DataObject dataObject,Long templateId) throws DataAccessException
	{
		List<String> mobileNumbersList = new ArrayList<>();
		final Iterator<?> smsRecipients = dataObject.getRows("ADSNotificationTemplatesVsSmsRcpts",new Criteria(Column.getColumn("ADSNotificationTemplatesVsSmsRcpts", "NOTIFICATION_TEMPLATE_ID"), templateId, 0));
		while (smsRecipients.hasNext()) 
		{
			Row smsRecipient = (Row)smsRecipients.next();
			// Numbers keep the iteration order of the rows; with no rows the array below is empty.
			mobileNumbersList.add((String)smsRecipient.get("MOBILE_NO"));
		}
		String[] mobileNumbers = mobileNumbersList.toArray(new String[0]);
		Row smsContents = dataObject.getRow("ADSNotificationTemplatesSmsContent",new Criteria(Column.getColumn("ADSNotificationTemplatesSmsContent", "NOTIFICATION_TEMPLATE_ID"), templateId, 0));
		String smsContent = (String)smsContents.get("CONTENT");
		return new SMSDetails(null,mobileNumbers,smsContent,null);
	}
}
