/*
 * Builds one queued report export for a scheduled job each time the task engine fires it. A single
 * joined query loads the schedule together with its mapped reports, their sub-categories and any
 * notification templates, and every later step reads from that one DataObject. The schedule's time
 * type is turned into a start and end instant. Each mapped report is expanded per custom view,
 * then per user or host scope, into one export handler with its sub-reports. All handlers are
 * gathered in an ExportDetails that is handed to the shared export queue only after every step
 * succeeds.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.export.ExportDetails;
import com.zoho.za.ueba.client.api.export.ExportQueueHandler;
import com.zoho.za.ueba.client.api.export.ReportExportHandler;
import com.zoho.za.ueba.client.api.export.SubReportHandler;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.UEBACustomViewAPI;
import com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesConstants;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task-engine entry point. It keeps no instance state, so each run starts from the schedule id
 * carried in the TaskContext.
 */
public class ReportScheduleTask  implements Task
{
	private static final Logger LOGGER=Logger.getLogger(ReportScheduleTask.class.getName());
	/**
	 * Codes compared with the schedule's EXPORT_TIME_TYPE. Each PREV_ value selects the whole
	 * calendar hour, day, week or month that ended before the run. Each LAST_ value selects a
	 * rolling window that ends at the run minute.
	 */
	private static final int PREV_HOUR=0;
	private static final int LAST_HOUR=1;
    private static final int PREV_DAY=2;
	private static final int LAST_DAY=3;
	private static final int PREV_WEEK=4;
	private static final int LAST_WEEK=5;
    private static final int PREV_MONTH=6;
	private static final int LAST_MONTH=7;
	/**
	 * Any exception thrown while loading or building is caught and logged at the end. In that case
	 * nothing is queued for this run, and the task engine sees a normal return.
	 */
	@Override
	public void executeTask(TaskContext context)
	{
		Long scheduleID=context.getScheduleID();
		// Report macros are static state shared through ReportSchedulerUtil. They are filled
		// lazily on the first run that finds them null or empty.
		if((ReportSchedulerUtil.report_macros==null)||(ReportSchedulerUtil.report_macros.isEmpty()))
		{
			ReportSchedulerUtil.populateReportMacros();
		}
		try
			{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAReportsSchedule"));
	        query.addSelectColumn(Column.getColumn(null, "*"));
	        // Every join is a LEFT JOIN, so the schedule row is still returned when it has no
	        // mapped reports or notification templates. Those parts then simply contribute no
	        // rows.
	        query.addJoin(new Join(Table.getTable("UEBAReportsSchedule"), Table.getTable("UEBASchedulesReportsMapping"), new String[] {"UEBA_REPORTS_SCHEDULE_ID"},new String[] {"UEBA_REPORTS_SCHEDULE_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("UEBASchedulesReportsMapping"), Table.getTable("UEBAReports"), new String[] {"UEBA_REPORT_ID"},new String[] {"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("UEBAReports"), Table.getTable("UEBAReportSubCategoryMapping"), new String[] {"UEBA_REPORT_ID"},new String[] {"UEBA_REPORT_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("UEBAReportSubCategoryMapping"), Table.getTable("SubCategory"), new String[] {"SUB_CATEGORY_ID"},new String[] {"SUB_CATEGORY_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("UEBAReportsSchedule"), Table.getTable("UEBAScheduleReportsVsNotificationTemplate"), new String[] {"UEBA_REPORTS_SCHEDULE_ID"},new String[] {"UEBA_REPORTS_SCHEDULE_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("UEBAScheduleReportsVsNotificationTemplate"), Table.getTable("ADSNotificationTemplates"), new String[] {"NOTIFICATION_TEMPLATE_ID"},new String[] {"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("ADSNotificationTemplates"), Table.getTable("ADSNotificationTemplatesMailContent"), new String[] {"NOTIFICATION_TEMPLATE_ID"},new String[] {"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("ADSNotificationTemplates"), Table.getTable("ADSNotificationTemplatesVsEmailRcpts"), new String[] {"NOTIFICATION_TEMPLATE_ID"},new String[] {"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("ADSNotificationTemplates"), Table.getTable("ADSNotificationTemplatesSmsContent"), new String[] {"NOTIFICATION_TEMPLATE_ID"},new String[] {"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN));
	        query.addJoin(new Join(Table.getTable("ADSNotificationTemplates"), Table.getTable("ADSNotificationTemplatesVsSmsRcpts"), new String[] {"NOTIFICATION_TEMPLATE_ID"},new String[] {"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN));


	        // The schedule id comes from the task context. Rows are sorted by sub-category id
	        // ascending.
	        query.setCriteria(new Criteria(Column.getColumn("UEBAReportsSchedule", "SCHEDULE_ID"),scheduleID, QueryConstants.EQUAL));
	        query.addSortColumn(new SortColumn(Column.getColumn("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID"), true));
	        DataObject doo = CommonUtil.getPersistence().get(query);
	        ExportDetails ed = new ExportDetails();
        	// The criteria match a single SCHEDULE_ID, so the first UEBAReportsSchedule row is
        	// taken as the schedule profile. Its USER_ID drives the resource bundle, locale and
        	// role used for every report below.
        	Row profileRow = doo.getFirstRow("UEBAReportsSchedule");
			ed.setScheduleName((String) profileRow.get("SCHEDULE_DISPLAY_NAME"));
        	Long userId = (Long) profileRow.get("USER_ID");
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(userId);
			Locale locale = UEBAI18N.getUserLocale(userId);
			ed.setExportID((Long) profileRow.get("UEBA_REPORTS_SCHEDULE_ID"));
			// Mail and SMS recipients are collected only when NOTIFICATION_OPTION is above the
			// do-not-notify constant. A missing value fails on unboxing and ends the run through
			// the catch block.
			if ((Integer) profileRow.get("NOTIFICATION_OPTION") > NotificationTemplatesConstants.DONT_NOTIFY_REPORTS_OPTION) {
				ed.setFileNotifyOptions((Integer) profileRow.get("NOTIFICATION_OPTION"));
				setMailAndSMSExportDetailsProperties(doo, ed);
			}
			ed.setIsDontAttachEmptyFiles((Boolean) profileRow.get("IS_DONT_ATTACH_EMPTY_FILES"));
			ed.setUserID(userId);
			ed.setReportScheduleName((String)profileRow.get("SCHEDULE_DISPLAY_NAME"));
			ed.setDescription((String)profileRow.get("SCHEDULE_DESCRIPTION"));
			ed.setResourceBundle(rb);
			ed.setLocale(locale);

			ed.setRoleName(UEBATechnicianHandler.getUserRoleName(userId));
            ed.setscheduleID(Long.parseLong(profileRow.get("SCHEDULE_ID").toString()));
            ed.setReportScheduleFrequency((Integer)profileRow.get("EXPORT_FREQUENCY"));
            ed.setReportsScheduleTimeRange((Integer)profileRow.get("EXPORT_TIME_TYPE"));
			String fileFormat= (String) doo.getFirstValue("UEBAReportsSchedule", "FORMAT");
			ed.setReportFormat(fileFormat);
            // The storage path is read once here and passed to every export handler built in the
            // loop.
            String storagePath=(doo.getFirstValue("UEBAReportsSchedule", "STORAGE_PATH")).toString();
            // The end time is truncated to the run minute. Example for a run at 10:37:25 with
            // PREV_HOUR: end becomes 10:00, start 09:00, and end is then pulled back to 09:59:59.
            // With LAST_HOUR the range is 09:37 to 10:37.
            DateTime end  = new DateTime().withSecondOfMinute(0).withMillisOfSecond(0);
			DateTime start;
            switch((Integer)profileRow.get("EXPORT_TIME_TYPE"))
            {
            	case PREV_HOUR : end = end.withMinuteOfHour(0);
            					start = end.minusHours(1);
            					end = end.minusSeconds(1);
            					break;
            	case LAST_HOUR : start= end.minusHours(1);
								break;
            	case PREV_DAY : end = end.withHourOfDay(0).withMinuteOfHour(0);
            					start = end.minusDays(1);
            					end = end.minusSeconds(1);
            					break;
            	case LAST_DAY : start= end.minusDays(1);
            					break;
            	// withDayOfWeek(1) moves to Monday of the current ISO week. The previous week
            	// therefore runs from Monday 00:00 to Sunday 23:59:59.
            	case PREV_WEEK : end = end.withDayOfWeek(1).withHourOfDay(0).withMinuteOfHour(0);
            					start = end.minusWeeks(1);
            					end = end.minusSeconds(1);
            					break;
            	case LAST_WEEK : start= end.minusDays(7);
             					break;
            	case PREV_MONTH : end = end.withDayOfMonth(1).withHourOfDay(0).withMinuteOfHour(0);
            					start = end.minusMonths(1);
            					end = end.minusSeconds(1);
            					break;
            	// LAST_MONTH is a fixed 30-day window, not a calendar month. An unknown time type
            	// falls to default and gives a zero-length range where start equals end.
            	case LAST_MONTH : start= end.minusDays(30);
            					break;
            	default : start = end;
            				  break;
            }
            ed.setStartTime(start.getMillis());
            ed.setEndTime(end.getMillis());
			String timeRange = "ueba.all_hours";
			// BUSINESS_HOUR 1 selects business hours and 2 non-business hours. Any other value
			// keeps the all-hours key. The value is a resource key that is stored as is, not
			// translated here.
			switch((Integer) profileRow.get("BUSINESS_HOUR"))
			{
				case 1 : timeRange = "ueba.business_hours"; break;
				case 2 : timeRange = "ueba.non_business_hours"; break;
				default : break;
			}
			ed.setTimeRange(timeRange);
			ed.setStoragePath((String) profileRow.get("STORAGE_PATH"));
            // These formatted strings, in the export details' time zone, are used only for the log
            // line and exportHandler.setTime. The sub-reports get the raw millisecond range.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
            dateFormat.setTimeZone(ed.getTimeZone());
            String startTime = dateFormat.format(start.toDate());
            String endTime = dateFormat.format(end.toDate());
            LOGGER.info("Report For Time : " + startTime + " to " + endTime);
            List<String> reportsList = new ArrayList<String>();
	        // One export handler is added per report, per custom view of that report, per user or
	        // host entry. For example, a report with views of criteria types 0 and 2 yields 1 + 2
	        // = 3 handlers.
	        Iterator<?> it = doo.getRows("UEBASchedulesReportsMapping");
			while (it.hasNext()) {
				Row r = (Row) it.next();
				Long reportID = (Long) r.get("UEBA_REPORT_ID");
				// The display names are collected here for the joined name string built after the
				// loop, in the user's locale.
				setReportNames(doo, reportsList, reportID, locale);
				Map reportMap = UEBACustomViewAPI.getReportDetailsEmber(reportID, rb);
				JSONArray cvArray = ReportUtil.getCVsFromReportId(reportID);
				for (int i = 0; i < cvArray.length(); i++) {
					Long cvId = cvArray.getLong(i);
					int criteriaType = ReportUtil.getCriteriaType(cvId);
					JSONArray userHostList = getUserHostCriteriaDetails(criteriaType);
					LogWriter.GENERAL.fine("userHostList for cvId: " + cvId + " is: " + userHostList);
					for (int j = 0; j < userHostList.length(); j++) {
						JSONObject userOrHostDetails = userHostList.getJSONObject(j);

						ReportExportHandler exportHandler = new ReportExportHandler(ed.getUserID(), scheduleID, fileFormat, null, rb);
						JSONObject inputJsonRequest = new JSONObject();
						inputJsonRequest.put("exportType", fileFormat);
						inputJsonRequest.put("rb", rb);
						inputJsonRequest.put("locale", locale);

						JSONObject inputParams = new JSONObject();
						JSONObject reportDetailsMap = new JSONObject();
						reportDetailsMap.put("TITLE", reportMap.get("TITLE"));
						reportDetailsMap.put("REPORT_CATEGORY_ID", ReportUtil.getGroupIdFromReportId(reportID));
						inputParams.put("reportId", reportID);
						inputParams.put("reportDetailsMap", reportDetailsMap);
						inputParams.put("businessHour", (Integer)profileRow.get("BUSINESS_HOUR"));
						// Dates go to the report inputs as epoch seconds, while setDuration below
						// takes milliseconds.
						inputParams.put("endDate", end.getMillis() / 1000);
						inputParams.put("startDate", start.getMillis() / 1000);
						inputParams.put("selectedUserServer", userOrHostDetails.get("selectedUserServer"));
						// This label is a fixed string and does not follow the schedule's time
						// type.
						inputParams.put("chosenServerValue", "Last 30 Days");

						JSONObject tabInputParams = new JSONObject();
						JSONObject viewDetails = ReportUtil.getViewDetailsFromCVID(cvId, rb);
						tabInputParams.put("displayName", viewDetails.optString("viewName", null));
						tabInputParams.put("cvId", cvId);
						tabInputParams.put("criteriaType", criteriaType);

						inputJsonRequest.put("inputParams", inputParams);
						inputJsonRequest.put("tabInputParams", tabInputParams);
						inputJsonRequest.put("PRODUCT_EXPORT_LIMIT", ProductConstants.getInstance().maxExportCount);

						// getLong throws when the view details carry no viewId. That exception
						// aborts the whole schedule through the catch block.
						long viewId = viewDetails.getLong("viewId");
						SubReportHandler srh = new SubReportHandler(reportID, viewId, ed.getUserID(), inputJsonRequest, false, ed.getRoleName());
						srh.setDuration(start.getMillis(), end.getMillis());
						boolean isSplitReportAdded = false;
						//Conditional Drilldown Report Summary page
						if (srh.getComponentType() == 1) {
							SubReportHandler summarySRH = new SubReportHandler(reportID, viewId, ed.getUserID(), inputJsonRequest, true, ed.getRoleName());
							summarySRH.setDuration(start.getMillis(), end.getMillis());
							ReportComponent temp_Component = summarySRH.getReportComponent();
							summarySRH.getSqp().setFileType(fileFormat);
							temp_Component.setComponentData(summarySRH.getSqp());
							//SubReport - Summary Report
							exportHandler.addSubReport(temp_Component);
						}

						exportHandler.setReportFormat(fileFormat);
						exportHandler.setStoragePath(storagePath);
						exportHandler.setReportName(srh.getReportName());
						exportHandler.setReportsTimeRange(srh.getReportTimeRange());
						exportHandler.setCategoryName(srh.getCategoryName());
						exportHandler.setUserHostLabel(srh.getUserHostLabel());
						exportHandler.setTime(startTime, endTime);
						exportHandler.setGeneratedTime(locale);

						// isSplitReportAdded is never changed after it is set to false, so the
						// detailed sub-report is added for every user or host entry.
						if ( isSplitReportAdded == false) {
							ReportComponent temp_Component = srh.getReportComponent(srh.getComponentType());
							srh.getSqp().setFileType(fileFormat);
							temp_Component.setComponentData(srh.getSqp());
							//SubReport - Detailed Report
							exportHandler.addSubReport(temp_Component);
						}
						ed.addReport(exportHandler);
					}
				}
			}
			StringBuilder reportNames = new StringBuilder();
			// Names are joined with ", " and the localized "and" before the last one. Trace for
			// [A, B, C]: index 0 gives 1 < 2, so a comma is added; index 1 gives 2 == 2, so "  and
			// " is added; index 2 adds nothing. The result is "A, B  and C". A single name gets no
			// separator.
			for (int index = 0; index < reportsList.size(); index++) {
				reportNames.append(reportsList.get(index));
				if (index + 1 < reportsList.size() - 1) {
					reportNames.append(", ");
				}
				else if (index + 1 == reportsList.size() - 1) {
					reportNames.append("  ").append(rb.getString("ads.common.text.and")).append(" ");
				}
			}
			ed.setReportNames(reportNames.toString());
			// The export is queued only after all handlers and names are built. Queue processing
			// happens outside this task.
			ExportQueueHandler eqHandler = ExportQueueHandler.getInstance();
	    	eqHandler.add(ed);
        }
	    catch (final Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * For each sub-category row mapped to the report, this appends that sub-category's report name
	 * to the list. The column read is SUB_CATEGORY_REPORT_NAME_ followed by the locale string, so
	 * a report with several sub-categories contributes several names. The rows come from the
	 * already-loaded DataObject, and no new query is run.
	 */
	private void setReportNames(DataObject dataObject, List<String> reportsList, Long reportID, Locale locale) throws DataAccessException {
		String localeStr=UEBAI18N.getLocaleString(locale);
		Iterator<?> iterator = dataObject.getRows("UEBAReportSubCategoryMapping", new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), reportID, QueryConstants.EQUAL));
		while(iterator.hasNext()) {
			Row reportSubCategoryMapping = (Row) iterator.next();
			Row subCategoryRow = dataObject.getRow("SubCategory", new Criteria(Column.getColumn("SubCategory","SUB_CATEGORY_ID"), (Long) reportSubCategoryMapping.get("SUB_CATEGORY_ID"), QueryConstants.EQUAL));
			reportsList.add((String) subCategoryRow.get("SUB_CATEGORY_REPORT_NAME_"+localeStr));
		}

	}
	/**
	 * Maps a view's criteria type to the scopes it is exported for. Type -1 gives one N/A entry
	 * with selectedUserServer 2. Type 0 gives User (0), type 1 gives Host (1), and type 2 gives
	 * both User and Host, in that order. Any other value leaves the object empty, so the result
	 * holds a single entry with no keys.
	 */
	public static JSONArray getUserHostCriteriaDetails (int criteriaType) throws Exception {
		JSONArray userHostList = new JSONArray();
		JSONObject userHostDetails = new JSONObject();

		switch (criteriaType) {
			case -1:
				userHostDetails.put("USER_HOST_LABEL", "N/A");
				userHostDetails.put("selectedUserServer", 2);
				break;
			case 0:
				userHostDetails.put("USER_HOST_LABEL", "User");
				userHostDetails.put("selectedUserServer", 0);
				break;
			case 1:
				userHostDetails.put("USER_HOST_LABEL", "Host");
				userHostDetails.put("selectedUserServer", 1);
				break;
			case 2:
				userHostDetails.put("USER_HOST_LABEL", "User");
				userHostDetails.put("selectedUserServer", 0);
				// For type 2 the User entry is stored here, and a fresh object is started for
				// Host. The final put below then adds Host as the second element.
				userHostList.put(userHostDetails);
				userHostDetails = new JSONObject();
				userHostDetails.put("USER_HOST_LABEL", "Host");
				userHostDetails.put("selectedUserServer", 1);
				break;
		}
		// This put runs for every case and adds the last built object.
		userHostList.put(userHostDetails);
		return userHostList;
	}

	/**
	 * For each notification template linked to the schedule, this adds email details when the
	 * template's mode is MAIL or MAIL_SMS. It adds SMS details when the mode is SMS or MAIL_SMS,
	 * so a MAIL_SMS template adds both. The details are built by ReportSchedulerUtil from the same
	 * DataObject loaded by the main query.
	 */
	private static void setMailAndSMSExportDetailsProperties(DataObject dataObject, ExportDetails exportDetails) throws DataAccessException
	{
		Iterator<?> notificationTemplateIds = dataObject.getRows("UEBAScheduleReportsVsNotificationTemplate");
		while(notificationTemplateIds.hasNext())
		{
			Row row = (Row) notificationTemplateIds.next();
			Long templateId = (Long) row.get("NOTIFICATION_TEMPLATE_ID");
			Row template = dataObject.getRow("ADSNotificationTemplates", new Criteria(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
			if(((Integer)template.get("NOTIFICATION_MODE")) == com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.Mode.MAIL.getValue() || ((Integer)template.get("NOTIFICATION_MODE")) == com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.Mode.MAIL_SMS.getValue())
			{
				exportDetails.addEmailDetails(ReportSchedulerUtil.notificationTemplateEmailDetails(dataObject,templateId));
			}
			if(((Integer)template.get("NOTIFICATION_MODE")) == com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.Mode.SMS.getValue() || ((Integer)template.get("NOTIFICATION_MODE")) == com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplatesConstants.Mode.MAIL_SMS.getValue())
			{
				exportDetails.addSMSDetails(ReportSchedulerUtil.notificationTemplateSMSDetails(dataObject,templateId));
			}
		}
	}

	/**
	 * This does nothing, so a task that is already running cannot be interrupted through this
	 * hook.
	 */
	@Override
	public void stopTask()
	{
	}

}
