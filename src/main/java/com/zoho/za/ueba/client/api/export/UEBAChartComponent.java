/*
 * Builds the two-column data behind an exported UEBA anomaly chart, a label and its anomaly count,
 * and the parameters and Jasper template used to render that export. The request comes from the
 * SearchQueryParams given to setComponentData, so that call must come first. getDataSource then
 * runs terms aggregations over the ueba_anomalies_* indices, grouping by user, host or day of
 * year, and caches the rows in rds. Once a fetch has run, or after rows were supplied through
 * appendDataSource and setDataSourceFetchStatus(true) was called, later calls return the cached
 * rows instead of querying again. getReportParam and getChartDetails read those rows to fill
 * headers and, for single-field reports, draw a pie or bar image, while getJasperFile picks the
 * template by file type and column count.
 */
package com.zoho.za.ueba.client.api.export;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.zoho.za.ueba.client.api.export.component.ReportComponent;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.reportsdisplay.ReportsDisplayUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.Dataset;
import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAChartComponent implements ReportComponent{

    private static final Logger LOGGER=Logger.getLogger(UEBATableReportComponent.class.getName());

    /**
     * Request holder set by setComponentData; getDataSource, getRequestParams, getReportParam and
     * getJasperFile all dereference it, so setComponentData must be called before any of them.
     */
    private SearchQueryParams sqp=null;
	/**
	 * Chart style text read from the request's chartType during getDataSource; while still null,
	 * getChartDetails treats it as VERTICAL_BAR.
	 */
	private String chartType= null;
    /**
     * Rows of [label, count]; replaced by a fresh fetch, grown by appendDataSource, and returned
     * unchanged while isDataSourceFetchedOnce is true.
     */
    private ReportDataSource rds=null;
    /**
     * When true, getDataSource skips Elasticsearch and returns rds; set after every fetch attempt,
     * including one that threw, or from outside through setDataSourceFetchStatus.
     */
    private boolean isDataSourceFetchedOnce = false;

    public void setComponentData(Object object) {
        // The cast throws ClassCastException for any object that is not a SearchQueryParams.
        this.sqp= (SearchQueryParams) object; 
    }

    public void setStatusUpdater(ReportStatusUpdater status){}

    public void setDataSourceFetchStatus(boolean status){
    	this.isDataSourceFetchedOnce = status;
    }

    /**
     * Creates the holder on first use so rows can be supplied before any fetch; together with
     * setDataSourceFetchStatus(true) this makes getDataSource serve these rows rather than query.
     */
    public void appendDataSource(List<List<Object>> data){
        if (rds == null) {
            rds = new ReportDataSource();
        }
    	rds.addRows(data);
    }

    /**
     * Refreshes the duration in sqp from its own start and end times before delegating; an
     * exception escaping the private overload is logged and the caller gets null.
     */
    public ReportDataSource getDataSource() {
        Long startTime = sqp.getStartTime();
        Long endTime = sqp.getEndTime();
        sqp.setDuration(startTime, endTime);
		try {
			return getDataSource(sqp.requestParams, sqp.getFields(), sqp.getTimeZone());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
    }

    public JSONObject getRequestParams(){
        return this.sqp.requestParams;
    }

    /**
     * On a repeat call only chartType is re-read, as an empty string if absent, and the cached rds
     * is returned. Otherwise rds is replaced and, when ReportUtil confirms a UEBA report, filled
     * with one row per aggregation bucket; if the report check fails, the rows stay empty.
     */
    private ReportDataSource getDataSource(JSONObject inputJSONObject, FieldDetails fields, TimeZone timeZone){
        if(isDataSourceFetchedOnce){
            chartType = inputJSONObject.optString("chartType", "");
            return rds;
        }
        rds = new ReportDataSource();
        try{
            ADSResourceBundle rb = (ADSResourceBundle) sqp.requestParams.get("rb");
            String languageSuffix = sqp.requestParams.optString("languageSuffix", "");
            
    		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");    	
    		Calendar cal = Calendar.getInstance();

        	// getJSONObject and getLong throw when a key is missing, which lands in the catch at
        	// the end and leaves the new rds empty.
        	JSONObject reportInputParams = inputJSONObject.getJSONObject("inputParams");
        	JSONObject tabInputParams = inputJSONObject.getJSONObject("tabInputParams");
            chartType = inputJSONObject.optString("chartType");

        	Long cvId = tabInputParams.getLong("cvId");
            Long reportId = reportInputParams.getLong("reportId");
            JSONArray filterArray = new JSONArray();
            JSONObject advSearchData = tabInputParams.optJSONObject("advSearchData");
            if(advSearchData != null){
                filterArray = advSearchData.getJSONArray("searchGroups");
            }
            HashMap<String, Object> inputParamsReport = new HashMap<String, Object>();
            if(ReportUtil.checkUEBAReportStatus(reportId)){
                // 0 = group by user, 1 = group by host, anything else = group by day
                int userOrHostCriteria = reportInputParams.optInt("selectedUserServer");
            	boolean isDayAggreg = true;
                // A criteriaType of -1 forces day grouping whatever selectedUserServer holds.
                if (tabInputParams.getInt("criteriaType") == -1) {
                    userOrHostCriteria = 2;
                }
                if(userOrHostCriteria == 0 || userOrHostCriteria == 1){
    				isDayAggreg = false;
    			}
                
                // Base model ids arrive comma separated and become a terms filter that every slice
                // query below must match.
                String mdlIdsString = ReportUtil.getBaseModels(reportId, cvId, userOrHostCriteria);
                LogWriter.GENERAL.fine("BaseModels for CV_id - "+cvId.toString()+"is: "+mdlIdsString);
				String modelIds[] = mdlIdsString.split(",");
				TermsQueryBuilder termsQuery  = new TermsQueryBuilder("UEBA_BASE_MODEL_ID", modelIds);
				
				String inputDays = reportInputParams.optString("chosenServerValue");
                inputDays = (inputDays == null) ? "Last 30 Days" : inputDays;
                inputParamsReport.put("inputDays", inputDays);
				Long startTime = reportInputParams.getLong("startDate");
    	        long endTime = reportInputParams.getLong("endDate");
                // startDate and endDate are epoch seconds, hence the multiplication by 1000 to
                // build Dates.
                Date start = new Date(startTime*1000L);
                Date end = new Date(endTime*1000L);
                List<Date[]> ranges = new ArrayList<Date[]>();
                // Begins at the requested start and moves to the first day of each following year
                // as year slices are cut.
                Date startOfYear = start;

                // day-of-year buckets are only unique within one year, so split the range per year
                if (isDayAggreg) {
                    cal = Calendar.getInstance();
                    
                    cal.setTime(end);
                    int endYear = cal.get(Calendar.YEAR);
                    
                    cal.setTime(start);
                    int startYear = cal.get(Calendar.YEAR);
                    
                    // Each pass closes the current slice at the last day of startYear and opens
                    // the next at the first day of the following year; a range touching three
                    // calendar years yields two slices here plus the final one added below.
                    while (startYear < endYear) {
                        Date endOfYear = ReportsDisplayUtil.getLastDayOfYear(cal, startYear);
                        ranges.add(new Date[]{startOfYear, endOfYear});
                        startYear++;
                        startOfYear = ReportsDisplayUtil.getFirstDayOfYear(cal, startYear);
                    }
                }
                // The last or only slice always ends at the requested end; for user or host
                // grouping this single slice is the whole range.
                ranges.add(new Date[]{startOfYear, end});
                
                // Each slice runs its own search, and all buckets append to the same rds, so day
                // rows come out one year after another.
                for(Date[] range : ranges){
                    BoolQueryBuilder query = new BoolQueryBuilder();
                    query.must(termsQuery);
                    start = range[0];
                    end = range[1];
                    // cal stays on the slice start, which fixes the year used later to turn
                    // day-of-year bucket keys back into dates.
                    cal=Calendar.getInstance();
                    cal.setTime(start);
                
                    SimpleDateFormat adf = new SimpleDateFormat("yyyy-MM-dd");
                
                    String startDate = adf.format(start);
                    int startHour = start.getHours();
                    int startMin = start.getMinutes();
                    int startSec = start.getSeconds();
                
                    String endDate = adf.format(end);
                    int endHour = end.getHours();
                    int endMin = end.getMinutes();
                    int endSec = end.getSeconds();
                
                    // The slice bounds go to setTimePeriod as date strings plus hour, minute and
                    // second parts; its FROM and TO values then replace startTime and endTime.
                    inputParamsReport.put("startTime", startDate);
                    inputParamsReport.put("endTime", endDate);
                    inputParamsReport.put("startHour", Integer.toString(startHour));
                    inputParamsReport.put("endHour", Integer.toString(endHour));
                    inputParamsReport.put("startMinute", Integer.toString(startMin));
                    inputParamsReport.put("endMinute", Integer.toString(endMin));
                    inputParamsReport.put("startSecond", Integer.toString(startSec));
                    inputParamsReport.put("endSecond", Integer.toString(endSec));
                
                    //customized time based
                    Map periodMap = ReportUtil.getInstance().setTimePeriod(inputParamsReport);
                    startTime = Long.parseLong(periodMap.get("FROM").toString());
                    endTime = Long.parseLong(periodMap.get("TO").toString());
                
                    JSONObject cusReportStatus = ReportUtil.getReportCreationTime(reportId);
                    // Custom reports created after the slice start add one of two
                    // UEBA_ANOMALY_TIME alternatives: from CREATION_TIME up to now, or at least
                    // CREATION_TIME multiplied by 10000. A bool query holding only should clauses
                    // needs one of them to match.
                    if (cusReportStatus.getBoolean("IS_CUSTOM_REPORT") && cusReportStatus.getLong("CREATION_TIME") > startTime) {
                        BoolQueryBuilder customReportQuery = new BoolQueryBuilder();
                        customReportQuery.should(new BoolQueryBuilder()
                                .must(new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME")))
                                .must(new RangeQueryBuilder("UEBA_ANOMALY_TIME").lte(System.currentTimeMillis())))
                                .should(new RangeQueryBuilder("UEBA_ANOMALY_TIME").gte(cusReportStatus.getLong("CREATION_TIME") * 10000L)
                        );
                        query.must(customReportQuery);
                    }
                    // Both bounds are inclusive and use the FROM and TO values from setTimePeriod.
                    RangeQueryBuilder timeRangeQuery = new RangeQueryBuilder("TIME").gte(startTime).lte(endTime);
                    query.must(timeRangeQuery);
                    
                    // 0 applies no working-hours filter, 1 keeps only business days within the
                    // configured hours, and any other nonzero value keeps the complement.
                    int businessHour = reportInputParams.optInt("businessHour");
                    if(businessHour != 0){
					    Long userId = sqp.getUserID();
        	            JSONObject businessHours = BusinessHoursHandler.getBusinessHours(userId);
        	            
        	            String fromHour ="";
        	            String toHour = "";
        	            JSONArray days = null;
                    
        	            // Without a business-hours record, days stays null and no filter is added
        	            // below even though businessHour asked for one.
        	            if(businessHours != null ){
        		            fromHour = businessHours.get("FROM_TIME").toString();
        		            toHour = businessHours.get("TO_TIME").toString();
        		            days = businessHours.getJSONArray("DAYS");
        	            }
                    
        	            ArrayList<Integer> businessDays = new ArrayList<Integer>();
        	            for(int loop = 0; days != null && loop<days.length(); loop++ ){
        		            int day = days.getInt(loop);
        		            businessDays.add(day);
        	}
                    
        	            if(days == null){
        		            // No business hours are configured, so no hour filter is applied.
        	            }else if(businessHour ==1){
        		            TermsQueryBuilder daysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK",businessDays);
        		            query.must(daysQuery);
        		
        		            // The upper bound is exclusive: FROM_TIME 9 and TO_TIME 18 match hours
        		            // 9 through 17.
        		            RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
        			        query.must(hourQuery);
        			        
        		            }else{
        			        // Outside business hours means either a business day at an hour
        			        // outside the range, or any hour on a day not in the list; the two
        			        // cases are joined as should clauses.
        			        BoolQueryBuilder businessQuery = new BoolQueryBuilder();
        		            TermsQueryBuilder inDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
        		            businessQuery.must(inDaysQuery);

        		            RangeQueryBuilder hourQuery = new RangeQueryBuilder("UEBA_HOUR_OF_DAY").gte(Integer.parseInt(fromHour)).lt(Integer.parseInt(toHour));
        		            businessQuery.mustNot(hourQuery);
        		
        		            BoolQueryBuilder nonBusinessQuery = new BoolQueryBuilder();
        		            TermsQueryBuilder notInDaysQuery = new TermsQueryBuilder("UEBA_DAY_OF_WEEK", businessDays);
        		            nonBusinessQuery.mustNot(notInDaysQuery);

        		            BoolQueryBuilder boolQuery = new BoolQueryBuilder().should(businessQuery).should(nonBusinessQuery);
        		            query.must(boolQuery);
        		   
        	            }
        	
                    }
                    
                    Long categoryId = ReportUtil.getCategoryIdFromReportId(reportId);
                    List<Long> subCategoryIds = ReportUtil.getUEBAReportSubcategories(reportId);

                    String categoryName = ReportUtil.getcategoryNameFromID(categoryId,rb);
                    boolean isWindows = false;
                    boolean sortBucketsByKey = false;
                    // The Windows flag and language suffix shape both filter queries below, the
                    // report's stored filters and the tab's advanced search groups.
                    if (categoryName.equalsIgnoreCase("Windows")) {
                        isWindows = true;
                    }
                    query.must(ReportsDisplayUtil.generateFilterQuery(ReportUtil.getReportFilterData(reportId),isWindows,languageSuffix));
                    query.must(ReportsDisplayUtil.generateFilterQuery(filterArray,isWindows,languageSuffix));
                    String keyword = null;
                    String fieldName = null;
                    StringBuilder script = new StringBuilder();
                    if(userOrHostCriteria == 0 || userOrHostCriteria == 1){
                        int columnType = UEBAColumnType.USER.getType();
                        fieldName = "USERNAME";
                        if(userOrHostCriteria==1){
                            columnType =  UEBAColumnType.HOST.getType();
                            fieldName = "HOSTNAME";
                        }
                        JSONObject columnDetails = ReportUtil.getPivotColumnDetails(reportId,columnType,subCategoryIds);
                        JSONArray pivotColumns = columnDetails.optJSONArray("PIVOT_COLUMN_DETAILS");
                        // With several pivot columns the grouping column depends on each anomaly's
                        // sub-category, so a script returns doc.COLUMN_NAME per
                        // UEBA_SUB_CATEGORY_ID; two columns give if(... == a){doc.X} else if(...
                        // == b){doc.Y}. Otherwise the single COLUMN_NAME is used, and getString
                        // throws if it is absent.
                        if (pivotColumns != null && pivotColumns.length() > 1) {
                            for (int i = 0; i < pivotColumns.length(); i++) {
                                JSONObject column = pivotColumns.getJSONObject(i);
                                if (i > 0) {
                                    script.append("else ");
                                }
                                script.append("if(doc.UEBA_SUB_CATEGORY_ID.get(0) == ").append(column.get("SUB_CATEGORY_ID")).append("){");
                                script.append("doc.").append(column.get("COLUMN_NAME")).append("}");
                            }
                        } else {
                            keyword = columnDetails.getString("COLUMN_NAME");
                        }
                    } else{
    				    // Day grouping buckets on day of year, and the flag below orders buckets
    				    // by ascending key so each slice runs chronologically.
    				    keyword = "UEBA_DAY_OF_YEAR";
    				    sortBucketsByKey = true;
                    }
                
                    Integer chartItemsCount = ReportUtil.getNumberOfColumn(cvId);
                
                    TermsAggregationBuilder aggregation;
                    if (keyword != null) {
    				    aggregation = ESQueryUtil.getTermsAggregationBuilder("TERMS",keyword,chartItemsCount,null,null);
                    } else {
                        aggregation = ESQueryUtil.getTermsAggregationBuilder("TERMS", new Script(script.toString()), chartItemsCount, null,null);
                    }
                    
                    // Size 0 asks for no hits, only the TERMS aggregation, over every index
                    // matching ueba_anomalies_*.
                    ESRetriever retriever = new ESRetriever("ueba_anomalies_*");
                    retriever.setQuery(query);
                    retriever.setSize(0);
                    if(sortBucketsByKey){
                    	aggregation.order(BucketOrder.key(true));
                    }
                    retriever.setAggregation(aggregation);
                    retriever.executeWithRetry();
                    
                    // Buckets are read only when the search matched documents; each becomes a row
                    // of the masked key and its document count.
                    if(retriever.getTotalHits()>0){
                        Aggregations aggregations = retriever.getAggregations();
                        Terms terms = aggregations.get("TERMS");
                        List termsList = terms.getBuckets();
    		        
                        for(Object term : termsList){
    			            String key = ((Terms.Bucket) term).getKey().toString();
                            // Day-of-year keys become dates in the slice's year through cal, so
                            // key 32 turns into the first of February, formatted with the request
                            // locale.
                            if (keyword != null && keyword.equals("UEBA_DAY_OF_YEAR")){
                            	int dayOfYear = Integer.parseInt(key);
                            	cal.set(Calendar.DAY_OF_YEAR, dayOfYear);
                    	        Date date = cal.getTime();
				                key = DateTimeUtil.formatDate(date,DateTimeUtil.getDate(), (Locale) sqp.requestParams.get("locale"));
				            }
				            ArrayList<Object> eachRow = new ArrayList<Object>();
				            // The key is passed to DataMaskUtil with the grouping field and role
				            // name; fieldName stays null for day grouping.
				            eachRow.add(DataMaskUtil.getHashValue(key, fieldName,sqp.getRoleName()));
				            long count =((Terms.Bucket) term).getDocCount();
                            eachRow.add(count);
    			            rds.addRow(eachRow);
                        }
                    
				    }
			    }
            }

		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
        // Set even after an exception, so a failed fetch is not repeated and later calls get
        // whatever rows were gathered.
        isDataSourceFetchedOnce = true;
		return rds;
    }

    /**
     * Builds the Jasper parameters: one header per shown field plus a count header after them, so
     * two fields give header1, header2 and the count label in header3.
     */
    public HashMap getReportParam(){
        HashMap<String, Object> param = new HashMap<>();
        String[] showFields = sqp.getFields().getRowFieldsAsString();
        ADSResourceBundle i18n = null;
        try{
		    i18n = (ADSResourceBundle) sqp.requestParams.get("rb");
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
        int i=0;
        for (i = 0; i < showFields.length; i++) {
            param.put("header"+(i+1), showFields[i]);
        }
        // After the loop i equals showFields.length, so this header sits right after the field
        // headers.
        param.put("header"+(i+1),i18n.getString("ueba.column_disply_name.count"));
        param.put("title",sqp.getTitle());
        // A chart image is drawn only for a single shown field; if drawing throws, imageName is
        // stored as null and the export carries on.
        if(showFields.length ==1){
	        ChartDetails cd = getChartDetails(i18n);
	        ChartGenerator cg = new ChartGenerator(cd);
	        try {
                BufferedImage image = cg.createImage(i18n);
                param.put("imageName",image);
            } catch (Exception e) {
			    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			    param.put("imageName",null);
            }
        }
        param.put("FORMAT", sqp.getFileType().toUpperCase());
        param.put("pdf_NoData",i18n.getString("pdf_NoData"));
        param.put("pdf_To",i18n.getString("pdf_To"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getDateFormat());
        dateFormat.setTimeZone(sqp.getTimeZone());
        // The JVM default locale is kept only if reading the request's locale throws.
        Locale locale = Locale.getDefault();
		try{
            locale=(Locale)sqp.requestParams.get("locale");
        }catch(Exception e) {
		    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
        param.put("startDate", DateTimeUtil.formatDate(sqp.getStartTime(),locale));
        param.put("endDate", DateTimeUtil.formatDate(sqp.getEndTime(),locale));
        return param;
    }

    /**
     * Maps chartType to a ChartType by case-insensitive substring: anything containing PIE is a
     * pie, HORIZONTAL a horizontal bar, anything else, null included, a vertical bar.
     */
    private ChartDetails getChartDetails(ADSResourceBundle i18n) {
        ChartDetails cd = new ChartDetails();
        chartType = (chartType == null) ? "VERTICAL_BAR" : chartType;
        if(chartType.toUpperCase().contains("PIE")) {
        	cd.setChartType(ChartType.PIE);
        }else if(chartType.toUpperCase().contains("HORIZONTAL")){
            cd.setChartType(ChartType.HORIZONTAL_BAR);
        }else{
            cd.setChartType(ChartType.VERTICAL_BAR);
        }
        String[] showFields = sqp.getFields().getRowFieldsAsString();
        // The first shown field labels the category axis and also names the single series in the
        // bar dataset.
        cd.setCategoryAxisLabel(showFields[0]);
        cd.setValueAxisLabel(i18n.getString("ueba.column_disply_name.count"));
        // getDataSource reassigns chartType from the request, so the pie check below reads the
        // value set by this call; after the first fetch, the cached rows are reused.
        ReportDataSource rds = getDataSource();
        List<?> list = rds.getDataList();
        if(chartType.toUpperCase().contains("PIE")){
            Dataset dataset = PreDefReportChart.generatepieDataSet(list);
            cd.setDataSet(dataset);
        }else {
            // Each row supplies the column key from its label and the value from its count,
            // matching the [label, count] rows built by the private getDataSource.
            DefaultCategoryDataset ds = new DefaultCategoryDataset();
            list.forEach(subList -> {
                Comparable<?> xColumn = (Comparable<?>) ((List<?>)subList).get(0);
                Number yColumn = (Number) ((List<?>)subList).get(1);
                ds.addValue(yColumn, showFields[0], xColumn);
            });
            cd.setDataSet(ds);
        }
        return cd;
    }

    /**
     * csv and xls each use one fixed template; any other type uses /preReportN.jasper where N is
     * the row fields plus the count column, so two fields select /preReport3.jasper.
     */
    public String getJasperFile(){
        int columns = sqp.getFields().getRowFieldList().size() + 1;
        String jasperFile = "";
		if ("csv".equalsIgnoreCase(sqp.getFileType())) {
            jasperFile = "/subReport_table_csv.jasper";
        } else if ("xls".equalsIgnoreCase(sqp.getFileType())) {
            jasperFile = "/preXLSReport.jasper";
        } else {
            jasperFile = "/preReport" + columns + ".jasper";
        }
        LOGGER.info("GETTING JasperFile: " + jasperFile);
        return jasperFile;
    }
}
