/*
 * Builds one exportable table section of a UEBA report. It turns the report settings in the
 * request JSON into an Elasticsearch bool query, fetches the matching anomalies (or, in alert
 * mode, the alert search result) and wraps them as a TableReportDataSource. It then supplies the
 * Jasper header parameters and template for that table. getDataSource, getReportParam and
 * getJasperFile all read the SearchQueryParams stored by setComponentData, so that call must come
 * first. getDataSource fetches once and caches the result, and getReportParam prints the sort and
 * filter text that the fetch leaves in fields, so it shows only defaults if called before a fetch.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.alerts.managealert.AlertTableModel;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class UEBATableReportComponent implements ReportComponent
{
	/**
	 * Chooses the source in getDataSource and the form of the filter header in getReportParam:
	 * false runs the anomaly query, true runs AlertTableModel.
	 */
	private boolean isAlert = false;
	private static final Logger LOGGER = Logger.getLogger(UEBATableReportComponent.class.getName());
	/**
	 * Holds the request JSON, fields, title, file type and time range; it is null until
	 * setComponentData runs, and most methods dereference it.
	 */
	private SearchQueryParams sqp = null;
	private ReportStatusUpdater status = null;
	private ReportDataSource rds = null;
	/**
	 * When true, getDataSource returns rds without querying, so rds must already be set, either by
	 * a fetch or by appendDataSource.
	 */
	private boolean isDataSourceFetchedOnce = false;
	/**
	 * Passed as the count argument of the scroll query in getDataSource.
	 */
	public static final int ES_MAXCOUNT = 10000;
	/**
	 * The row count from this component's last fetch or append.
	 */
	public int esDataLength;
	/**
	 * What a fetch without sort settings gives; the parts of a split scheduled report are never
	 * fetched and keep these.
	 */
	private String sortOrder = "";
	private String sortColumn = "TIME";
	/**
	 * Query filter text shown in the sort header: set from filterText and the advanced search
	 * groups by getSearchHits, or rebuilt from filterData on the alert path.
	 */
	private String filterString = null;
	private Long userID;
	/**
	 * Kept across calls, since getDataSource(boolean) stores it before delegating; the alert path
	 * ignores it and always passes false.
	 */
	private boolean isScheduled = false;

	@Override
	public void setComponentData(Object object)
	{
		this.sqp = (SearchQueryParams) object;
	}

	@Override
	public void setStatusUpdater(ReportStatusUpdater status)
	{
		this.status = status;
	}

	public void setAlert(boolean isAlert)
	{
		this.isAlert = isAlert;
	}

	public JSONObject getRequestParams()
	{
		return this.sqp.requestParams;
	}

	@Override
	public void setDataSourceFetchStatus(boolean status)
	{
		this.isDataSourceFetchedOnce = status;
	}

	/**
	 * Adds rows to a lazily created source and updates the count, but does not set the fetched
	 * flag; unless setDataSourceFetchStatus(true) follows, the next getDataSource call queries
	 * again and replaces these rows.
	 */
	public void appendDataSource(List<List<Object>> data)
	{
		if (this.rds == null)
		{
			this.rds = new ReportDataSource();
		}
		this.rds.addRows(data);
		esDataLength = this.rds.getDataList().size();
	}

	public ReportDataSource getDataSource(boolean isScheduled)
	{
		this.isScheduled = isScheduled;
		return getDataSource();
	}

	public ReportDataSource getDataSource()
	{
		if (isDataSourceFetchedOnce)
		{
			// Cached path: refresh the count and reattach the current status updater, since the
			// updater may have been replaced after the first fetch.
			populateESDataLength();
			userID = this.sqp.getUserID();
			this.rds.setStatusUpdater(this.status);
			return this.rds;
		}
		ReportDataSource dataSource = null;
		try
		{
			userID = this.sqp.getUserID();

			if (!isAlert)
			{
				ArrayList<SearchHit> searchHits = null;

				BoolQueryBuilder formedQuery = null;
				// May return null when the report's status check fails; getSearchHits also writes
				// filterString here, which getReportParam uses later.
				formedQuery = getSearchHits(this.sqp.requestParams);

				JSONObject inputJSONObject = this.sqp.requestParams;
				JSONObject reportInputParams = inputJSONObject.getJSONObject("inputParams");
				JSONObject tabInputParams = inputJSONObject.getJSONObject("tabInputParams");

				// Sort column and order are kept for the sort header printed by getReportParam.
				sortColumn = tabInputParams.optString("sortColumn", "TIME");
				// The literal text "null" counts as unset and falls back to TIME.
				if (sortColumn.equals("null"))
				{
					sortColumn = "TIME";
				}
				sortOrder =tabInputParams.optString("sortOrder");

				// Only "ASC", in any case, sorts ascending; a missing sortOrder gives "" and
				// therefore a descending fetch.
				boolean isAscending = sortOrder.equalsIgnoreCase("ASC");

                // The request holds seconds; the fetch takes milliseconds, so 86400 becomes
                // 86,400,000.
                Long startTime =  reportInputParams.getLong("startDate") * 1000L;
                Long endTime = reportInputParams.getLong("endDate") * 1000L;

				SearchResponse response = ESRetriever.executeQueryWithScroll("ueba_anomalies_*", formedQuery, ES_MAXCOUNT, new String[] {},
						new String[] { "UEBA_EVENT_DETAILS" }, sortColumn, isAscending, startTime, endTime);

				dataSource = new TableReportDataSource(response, this.sqp, this.isScheduled);

				esDataLength = dataSource.getDataList().size();
			}
			else {
				AlertTableModel alertTableModel = new AlertTableModel();
				// The alert model runs its own search from the client request handler stored under
				// cReqHandler, and its response is read back afterwards.
				alertTableModel.execute((ClientRequestHandler) this.sqp.requestParams.get("cReqHandler"), this.sqp.requestParams,null);

				SearchResponse response = alertTableModel.getAlertSearchResponse();

				dataSource = new TableReportDataSource(response, this.sqp, false);

				esDataLength = dataSource.getDataList().size();
			}
			// The source is cached and the flag is set only after a successful build, so a failed
			// fetch is retried on the next call.
			dataSource.setStatusUpdater(this.status);
			this.isDataSourceFetchedOnce = true;
			this.rds = dataSource;
		}
		catch (Exception e)
		{
			// On any failure the error is logged and null is returned, and the fetched flag stays
			// false.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return dataSource;
	}


	/**
	 * Builds the anomaly query, and as side effects sets filterString, sets totalCount to 0 in
	 * tabInputParams and may overwrite its filterText; any exception is rethrown wrapped in
	 * RuntimeException.
	 */
	public BoolQueryBuilder getSearchHits(JSONObject inputJSONObject)
	{
		try
		{
			JSONObject reportInputParams =  inputJSONObject.getJSONObject("inputParams");
			JSONObject tabInputParams = inputJSONObject.getJSONObject("tabInputParams");
			ADSResourceBundle rb = (ADSResourceBundle) (this.sqp.requestParams.get("rb"));
			String languageSuffix = this.sqp.requestParams.optString("languageSuffix", "");
			Long reportId = reportInputParams.getLong("reportId");
			long cvId = tabInputParams.getLong("cvId");
			filterString = tabInputParams.optString("filterText", null);
			JSONArray filterArray = new JSONArray();
			JSONObject advSearchData = tabInputParams.optJSONObject("advSearchData");
			if(advSearchData != null) {
				filterArray =  advSearchData.getJSONArray("searchGroups");
			}
			// optInt gives 0 when selectedUserServer is absent, which selects the user pivot
			// column further down.
			Integer userOrHostCriteria =  reportInputParams.optInt("selectedUserServer");
			Criteria cvCriteria = new Criteria(Column.getColumn("UEBACVConfig", "CV_ID"), cvId, 0);
			DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("UEBACVConfig", cvCriteria);
			if (dataObj.size("UEBACVConfig") > 0)
			{
				Row cvConfigRow = dataObj.getRow("UEBACVConfig");
			}
			HashMap<String, Object> inputParamsReport = new HashMap<String, Object>();

			tabInputParams.put("totalCount", 0);

			Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);

			String categoryName = ReportUtil.getcategoryNameFromID(categoryId, rb);
			boolean isWindows = false;
			// The category name match ignores case; the flag feeds both generateFilterQuery calls.
			if (categoryName.equalsIgnoreCase("Windows"))
			{
				isWindows = true;
			}

			// Returns null before any query is built when the report's status check fails.
			if(!ReportUtil.checkUEBAReportStatus(reportId))
			{
				return null;
			}
			BoolQueryBuilder query = new BoolQueryBuilder();

			String inputDays = reportInputParams.optString("chosenServerValue");

			if(inputDays == null) {
				inputDays = "Last 30 Days";
			}

			inputParamsReport.put("inputDays", inputDays);

			Long startTime = reportInputParams.getLong("startDate");
			long endTime = reportInputParams.getLong("endDate");

			// Both bounds are split into a yyyy-MM-dd date and hour, minute and second fields in
			// the JVM default time zone, which is the form setTimePeriod reads.
			Date start = new Date(startTime * 1000L);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String startDate = sdf.format(start);

			int startHour = start.getHours();
			int startMin = start.getMinutes();
			int startSec = start.getSeconds();

			Date end =  new Date((endTime * 1000L));

			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
			String endDate = sdf1.format(end);

			int endHour = end.getHours();
			int endMin = end.getMinutes();
			int endSec = end.getSeconds();

			inputParamsReport.put("startTime", startDate);
			inputParamsReport.put("endTime", endDate);
			inputParamsReport.put("startHour", Integer.toString(startHour));
			inputParamsReport.put("endHour", Integer.toString(endHour));
			inputParamsReport.put("startMinute", Integer.toString(startMin));
			inputParamsReport.put("endMinute", Integer.toString(endMin));
			inputParamsReport.put("startSecond", Integer.toString(startSec));
			inputParamsReport.put("endSecond", Integer.toString(endSec));

			// setTimePeriod's FROM and TO replace the raw bounds and are used for the TIME range
			// and for the custom report check.
			Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
			startTime = Long.parseLong(periodMap.get("FROM").toString());
			endTime = Long.parseLong(periodMap.get("TO").toString());
			
			// A criteriaType of -1 forces mode 2, which selects the base models and makes an
			// inputData value parse as a date rather than a user or host.
			if(tabInputParams.getInt("criteriaType") == -1) {
				userOrHostCriteria = 2;
			}
			
			if(userOrHostCriteria == null) {
				userOrHostCriteria = 2;
			}
			
			String mdlIdsString = ReportUtil.getBaseModels(reportId, cvId, userOrHostCriteria);
			LogWriter.GENERAL.fine("BaseModels for CV_id - "+cvId + "is: " + mdlIdsString); 
			// The comma-separated ids become a terms clause, so only anomalies from these base
			// models match.
			String[] modelIds = mdlIdsString.split(",");
			TermsQueryBuilder termsQuery = new TermsQueryBuilder("UEBA_BASE_MODEL_ID", modelIds);
			query.must(termsQuery);
			
			JSONObject cusReportStatus = ReportUtil.getReportCreationTime(reportId);
			// For a custom report created after the period start, anomalies must also match one of
			// two UEBA_ANOMALY_TIME clauses: between creation time and now, or at least the
			// creation time scaled by 10000.
			if(cusReportStatus.getBoolean("IS_CUSTOM_REPORT")  &&  cusReportStatus.getLong("CREATION_TIME") > startTime) //No I18N

			{
				BoolQueryBuilder customReportQuery = new BoolQueryBuilder();
				customReportQuery.should(new BoolQueryBuilder().must(new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME"))).must(new RangeQueryBuilder("UEBA_ANOMALY_TIME").lte(System.currentTimeMillis()))).should(new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME")*10000));
				query.must(customReportQuery);
			}

			// Both ends of the TIME range are inclusive.
			RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);
			query.must(timeRangeQuery);

			// 0 applies no hour filter, 1 keeps business hours only, and any other value keeps
			// only non-business time.
			int businessHour = reportInputParams.optInt("businessHour");

			if(businessHour != 0) {
				Long userId = this.sqp.getUserID();
				JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
				String fromHour = "";
				String toHour = "";
				JSONArray days = null;
				// Without configured business hours, days stays null and no hour or day clause is
				// added.
				if(businessHours != null) {
					fromHour = businessHours.get("FROM_TIME").toString();
					toHour = businessHours.get("TO_TIME").toString();
					days = businessHours.getJSONArray("DAYS");
				}

				ArrayList<Integer> businessDays = new ArrayList<Integer>();
				for(int loop = 0 ;days != null && loop < days.length(); loop++) {
					int day = days.getInt(loop);
					businessDays.add(day);
				}
				if(days == null) {
					// No business hours are configured, so no hour filter is applied.
				}
				else if(businessHour == 1) {

					TermsQueryBuilder daysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
					query.must(daysQuery);
					// The from hour is inclusive and the to hour exclusive: FROM 9, TO 18 keeps
					// hours 9 through 17.
					RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
					query.must(hourQuery);

				}
				else {
					// Non-business time is either a business day outside the hour range (with 9 to
					// 18, hour 18 or 7 matches) or any hour on a day not in the list.
					BoolQueryBuilder businessQuery = new BoolQueryBuilder();
					TermsQueryBuilder inDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
					businessQuery.must(inDaysQuery);
					RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
					businessQuery.mustNot(hourQuery);
					BoolQueryBuilder nonBusinessQuery = new BoolQueryBuilder();                                 //Includes Non Business Days and Business Days with Non Business hours.                                                
					TermsQueryBuilder notInDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
					nonBusinessQuery.mustNot(notInDaysQuery);
					BoolQueryBuilder boolQuery = new BoolQueryBuilder().should(businessQuery).should(nonBusinessQuery);  
					query.must(boolQuery);
				}
			}

			// Adds the filter saved with the report itself, separate from the user's advanced
			// search added below.
			query.must(ReportsDisplayUtil.generateFilterQuery(ReportUtil.getReportFilterData(reportId), isWindows, languageSuffix));

			List<Long> subCategoryIds = ReportUtil.getUEBAReportSubcategories(reportId);
			Object inputData = tabInputParams.opt("inputData");
			if ((inputData != null) && !inputData.toString().equalsIgnoreCase(""))
			{
				// filterString was read from filterText earlier in this call, so this rewrite does
				// not change the text printed in this export.
				tabInputParams.put("filterText", tabInputParams.optString("displayName", null) + ":" + inputData.toString()); // Default Column Filter

				QueryBuilder inputQuery =null;
				// Mode 0 matches the user pivot column and mode 1 the host column; every other
				// mode treats inputData as a date.
				if(userOrHostCriteria == 0 || userOrHostCriteria == 1) {
					int columnType = UEBAColumnType.USER.getType();
					if(userOrHostCriteria == 1) {
						columnType = UEBAColumnType.HOST.getType();
					}
					JSONObject columnDetails = ReportUtil.getPivotColumnDetails(reportId, columnType, subCategoryIds);
					JSONArray pivotColumns = columnDetails.optJSONArray("PIVOT_COLUMN_DETAILS");
					// With more than one pivot column, each sub-category's own column is tried,
					// ORed, and each is paired with its UEBA_SUB_CATEGORY_ID.
					if(pivotColumns != null && pivotColumns.length() > 1) {
						BoolQueryBuilder boolQuery = new BoolQueryBuilder();
						for(int i=0;i<pivotColumns.length();i++) {
							JSONObject column = pivotColumns.getJSONObject(i);
							boolQuery.should(new BoolQueryBuilder().must(new TermQueryBuilder("UEBA_SUB_CATEGORY_ID",column.get("SUB_CATEGORY_ID"))).must(new TermQueryBuilder(column.getString("COLUMN_NAME"),inputData)));
						}		
						inputQuery = boolQuery;
					}
					else {
						inputQuery = new TermQueryBuilder(columnDetails.getString("COLUMN_NAME"), inputData);
					}
				}
				else {
					// The date text is parsed with the request locale and reduced to its day of
					// the year, so the first of February becomes 32; a parse failure ends in the
					// RuntimeException below.
					SimpleDateFormat formatter =new SimpleDateFormat(DateTimeUtil.getDate(),(Locale) this.sqp.requestParams.get("locale"));
					java.util.Date date = formatter.parse(inputData.toString());
					java.util.Calendar cal = java.util.Calendar.getInstance();
					cal.setTime(date);
					inputData = cal.get(Calendar.DAY_OF_YEAR);                    
					inputQuery = new TermQueryBuilder("UEBA_DAY_OF_YEAR", inputData);
				}
				query.must(inputQuery);
			}                

			query.must(ReportsDisplayUtil.generateFilterQuery(filterArray, isWindows, languageSuffix));
			String filter = getFilterString(filterArray, rb);                                                      
			// Joins the filterText value and the advanced search text with the localized "and".
			if(filterString != null && filter != null) {
				filterString = filterString + " " + rb.getString("ueba.advsearch.operator.and")  +" " + filter; //No I18N                
			}
			else if(filter != null) {
				filterString = filter;
			}
			return query;
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the Jasper parameters; the sort header depends on sortColumn, sortOrder and
	 * filterString, which hold fetch results only after getDataSource has run.
	 */
	public HashMap getReportParam()
	{
		HashMap<String, String> param = new HashMap();
		List<ReportsFieldInfo<?>> fieldsList = this.sqp.getFields().getRowFieldList();
		List<ReportsFieldInfo<?>> viewFields = new ArrayList();
		fieldsList.forEach(field -> {
			if (field.isViewField())
			{
				viewFields.add(field);
			}
		});
		ADSResourceBundle i18n = null;
		try
		{
			// If the request has no rb entry, the error is logged and i18n stays null.
			i18n = (ADSResourceBundle) (this.sqp.requestParams.get("rb"));
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		for (int i = 0; i < viewFields.size(); i++)
		{
			param.put("header" + (i + 1), viewFields.get(i).getDisplayName(false));
			if (i < 2)
			{
				String fieldName = viewFields.get(i).getDisplayName(true);
				// Only the first two view columns are checked: a message field first sets
				// AnomalyMessage, and MSGFIELD second sets Message.
				if ((i == 0) && ((fieldName.equalsIgnoreCase("MSGFIELD")) || (fieldName.equalsIgnoreCase("UEBA_ANOMALY_MESSAGE"))))
				{
					param.put("AnomalyMessage", "true");
				}
				else if (fieldName.equalsIgnoreCase("MSGFIELD"))
				{
					param.put("Message", "true");
				}
			}
		}
		param.put("title", this.sqp.getTitle());

		if (!isAlert) {

			// An unset order on the TIME column is shown as DESC, which matches the descending
			// fetch that an empty order produces.
			if (sortOrder.isEmpty() && sortColumn.equalsIgnoreCase("time"))
			{
				sortOrder = "DESC";
			}
			// -1 looks the column up by UEBAColumns.COLUMN_NAME alone, without a sub-category.
			String displayName = getDisplayName(sortColumn, -1L, i18n);

			String sorting = sortOrder.equalsIgnoreCase("DESC") ? i18n.getString("ueba.export_report.sort_order.desc") : i18n.getString("ueba.export_report.sort_order.asc");

			String sortfilter = i18n.getString("ueba.reports.sort_column") + " - " + displayName + "  |  " + i18n.getString("ueba.reports.sort_order") + " - "+sorting;
			if( filterString != null && !filterString.isEmpty()) {
				sortfilter = sortfilter + "  |  " + i18n.getString("ueba.reports.query_filter") + " - "+filterString;
			}
			param.put("sortFilter", sortfilter);

		}else {

			// Rebuilds filterString from the alert filters, one group per category: "Severity"
			// with "High" and "Low" gives " (Severity : High , Low )  ".
			JSONArray filterData = this.sqp.requestParams.optJSONArray("filterData");
			if(filterData != null && !filterData.isEmpty()) {

				filterString="";
				for (Object category : filterData) {
					JSONObject categoryIndex = (JSONObject) category;
					String filterTitle = categoryIndex.getString("name");
					JSONArray categoryWiseFilters = categoryIndex.getJSONArray("value");

					filterString += " (";
					for (int filterIndex = 0; filterIndex < categoryWiseFilters.length(); filterIndex++) {
						filterString += filterIndex == 0 ? filterTitle + " : " : " , ";
						JSONObject filter = categoryWiseFilters.getJSONObject(filterIndex);
						filterString+=filter.getString("name");
					}
					filterString += " )  ";
				}
			}
			String sortfilter = "";
			if( filterString != null && !filterString.isEmpty()) {
				sortfilter = "Filters : \n" + filterString;
			}

			param.put("sortFilter", sortfilter);			
		}

		param.put("FORMAT", this.sqp.getFileType().toUpperCase());
		param.put("pdf_NoData", i18n.getString("pdf_NoData"));
		param.put("pdf_To", i18n.getString("pdf_To"));

		SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
		dateFormat.setTimeZone(this.sqp.getTimeZone());
		Locale locale = Locale.getDefault();
		try
		{
			// A missing locale entry throws, and the JVM default locale is kept.
			locale = (Locale) this.sqp.requestParams.get("locale");
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		param.put("startDate", DateTimeUtil.formatDate(Long.valueOf(this.sqp.getStartTime()), locale));
		param.put("endDate", DateTimeUtil.formatDate(Long.valueOf(this.sqp.getEndTime()), locale));
		return param;
	}

	public String getJasperFile()
	{
		// esDataLength is 0 unless a fetch or an append has happened, so without one the no-data
		// template is chosen.
		populateESDataLength();
		List<ReportsFieldInfo<?>> fieldsList = this.sqp.getFields().getRowFieldList();
		List<ReportsFieldInfo<?>> viewFields = new ArrayList();
		fieldsList.forEach(field -> {
			if (field.isViewField())
			{
				viewFields.add(field);
			}
		});
		String jasperFile;
		if (esDataLength == 0)
		{
			jasperFile = "/preReport3_table.jasper";
		}
		else
		{
			// The file type picks the template: "PDF" gives /subReport_table_pdf.jasper.
			jasperFile = "/subReport_table_" + this.sqp.getFileType().toLowerCase() + ".jasper";
		}
		LOGGER.info("GETTING JasperFile: " + jasperFile);
		return jasperFile;
	}

	/**
	 * Looks up the localized display name of a column through its pivot entry for one
	 * sub-category. Any miss or failure, including a null subCategoryId, returns the column name
	 * unchanged.
	 */
	public static String getDisplayName(String column, Long subCategoryId, ADSResourceBundle rb) {
		String displayname = column;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAColumns"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"));
			query.addJoin(new Join("UEBAColumns", "UEBAPivotColumns", new String[] { "COLUMN_ID" }, new String[] { "COLUMN_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), column, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));

			// -1 replaces the pivot criteria entirely, matching the column name in UEBAColumns for
			// any sub-category.
			if(subCategoryId.equals(-1L)) {
				criteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_NAME"), column, 0);
			}
			query.setCriteria(criteria);
			DataObject obj = CommonUtil.getPersistence(new boolean[0]).get(query);

			if (!obj.isEmpty()) {
				Row row = obj.getFirstRow("UEBAColumns");
				displayname = rb.getString(row.get("COLUMN_DISPLAY_NAME").toString());
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return displayname;
	}

	/**
	 * Renders advanced search groups as readable text, recursing into nested filterArray groups;
	 * an empty array returns null, which getSearchHits treats as no filter.
	 */
	private static String getFilterString(JSONArray filterArray,ADSResourceBundle rb) {
		String filterStr;
		String groupText =null;
		int length =filterArray.length();
		for(int loop=0;loop<length;loop++) {
			JSONObject filter = filterArray.getJSONObject(loop);
			JSONObject nextFilter = filterArray.optJSONObject(loop + 1);
			String nextOperator;                                    
			if(filter.has("filterArray")) {
				filterStr =getFilterString(filter.getJSONArray("filterArray"),rb);
				// A nested group is wrapped in parentheses and followed by the raw operator of the
				// next entry, or by "" when it is the last entry.
				nextOperator = nextFilter != null ? nextFilter.optString("operator" , null) : "";
				groupText = (groupText != null ? groupText : "") +" ("+filterStr+") "+nextOperator; //No I18N     
			}
			else {
				String searchColumn = filter.getString("searchColumn"); //No I18N     
				long subCategoryId = -1L;
				// A column given as a JSON array text supplies its name and sub-category from the
				// first object.
				if(searchColumn.startsWith("[{")) {
					JSONObject object =  new JSONArray(searchColumn).getJSONObject(0);
					subCategoryId = object.optLong("SUB_CATEGORY_ID", -1L);
					searchColumn = object.getString("COLUMN_NAME");
				}
				String displayName = getDisplayName(searchColumn,subCategoryId,rb); //No I18N     
				// Spaces are removed to form the bundle key, so "starts with" looks up
				// ueba.advsearch.searchtypes.startswith.
				String searchType = rb.getString("ueba.advsearch.searchtypes."+ filter.optString("searchType",null).replaceAll(" ", ""));
				String searchOperator= rb.getString("ueba.advsearch.operator."+ filter.optString("operator",null).toLowerCase());
				// The first leaf's operator is not shown; each later leaf is prefixed with its own
				// localized operator, for example "A is x and B is y".
				if(groupText == null) {
					groupText = displayName+ " "+ searchType+ " "+ filter.optString("searchValue",null);
				}
				else 
					groupText = groupText +" "+ searchOperator+ " "+displayName+ " "+ searchType+ " "+ filter.optString("searchValue",null);
			}
		}
		return groupText;
	}

	public Long getUserID() {
		// Null until getDataSource has run, since only that method records it.
		return userID;
	}

	/**
	 * Refreshes the count only after a fetch. Before that, the count from the last append is kept.
	 */
	public void populateESDataLength(){
		if(isDataSourceFetchedOnce)
		{
			esDataLength = this.rds.getDataList().size();
		}
	}

}
