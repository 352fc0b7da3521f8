package com.zoho.za.ueba.client.api.settings.anomalymodeling;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.risk.RiskHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds JSON views for the anomaly modeling settings: pivot field data, model views, and
 * the risk score data attached to those views.
 */
public class AnomalyModelingHandler {

	/**
	 * Gets pivot field data.
	 *
	 * @return the pivot field data
	 */
	private static JSONObject pivotFieldData(DataObject dObj, Row columnRow, JSONArray reportsSelected, ADSResourceBundle rb, String languageSuffix, Boolean hasSplitModel) {
		JSONObject pivotData = new JSONObject();
		try {
			pivotData.put("pivotFieldId", columnRow.get("COLUMN_ID"));
			pivotData.put("pivotFieldName", rb.getString((String)columnRow.get("COLUMN_DISPLAY_NAME")));

			JSONObject pivotFieldReportMap = new JSONObject();
			StringBuilder pivotMapValue = new StringBuilder();
			// Each selected report maps to the child pivot column for its subcategory. Reports
			// whose child column has no UEBAComponentsColumns row are left out of both the map and
			// the joined text.
			for(int i=0; i<reportsSelected.length(); i++)
			{
				JSONObject report = reportsSelected.getJSONObject(i);								

				Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), columnRow.get("COLUMN_ID"), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), report.get("SUB_CATEGORY_ID"), 0));
				Row row = dObj.getRow("UEBAPivotColumns", criteria);

				JSONObject pivot = new JSONObject();
				pivot.put("pivotId", row.get("CHILD_COLUMN_ID"));
				pivot.put("pivotName", row.get("COLUMN_NAME"));

				criteria = new Criteria(Column.getColumn("UEBAComponentsColumns", "COMPONENT_COLUMN_ID"), row.get("CHILD_COLUMN_ID"), 0);
				row = dObj.getRow("UEBAComponentsColumns", criteria);
				if(row != null) {
					pivot.put("pivotDisplayName", row.get("COLUMN_DISPLAY_NAME"+languageSuffix));
					pivotFieldReportMap.put(report.get("id").toString(), pivot);
					pivotMapValue.append(pivot.get("pivotDisplayName")+", ");
				}
			}

			pivotData.put("pivotFieldReportsMap", pivotFieldReportMap);
			// This trims the trailing ", "; for example, "User, Host, " becomes "User, Host". An
			// empty builder is stored as is.
			pivotData.put("pivotFieldMapValue", pivotMapValue.length() != 0 ? pivotMapValue.substring(0, pivotMapValue.lastIndexOf(",")) : pivotMapValue);
			// The field is disabled when the model views report a split model.
			pivotData.put("isDisabled", hasSplitModel);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return pivotData;
	}
	
	/**
	 * Model Views
	 */
	private static JSONObject modelViewsData(DataObject dObj,Long reportId, ADSResourceBundle rb) {
		JSONObject viewData = new JSONObject();
		try{
			JSONArray views = new JSONArray();

			Long userPivotFiedId = -1L, hostPivotFieldId = -1L; 
			// COLUMN_TYPE 2 selects the user pivot and 3 the host pivot. Each id stays -1 when no
			// row matches, and the view builders skip that pivot.
			Criteria pivotCriteria = new Criteria(Column.getColumn("UEBAColumns","COLUMN_TYPE"), 2, 0);
			Row pivotRow = dObj.getRow("UEBAColumns", pivotCriteria);
			if(pivotRow != null) {
				userPivotFiedId = (Long)pivotRow.get("COLUMN_ID");
			}
			pivotCriteria = new Criteria(Column.getColumn("UEBAColumns","COLUMN_TYPE"), 3, 0);
			pivotRow = dObj.getRow("UEBAColumns", pivotCriteria);
			if(pivotRow != null) {
				hostPivotFieldId = (Long)pivotRow.get("COLUMN_ID");
			}

			Iterator<?> subItr = dObj.getRows("UEBAReportSubCategoryMapping");
			List<Object> subList = new ArrayList<Object>();
			while(subItr.hasNext())
			{
				Row subRow = (Row)subItr.next();
				subList.add(subRow.get("SUB_CATEGORY_ID"));
			}
			//first subcategory
			Long firstSubCategoryId = (Long) dObj.getFirstValue("UEBAReportSubCategoryMapping", "SUB_CATEGORY_ID");

			//CV_ID,CV_NAME
			Iterator<?> itr = dObj.getRows("UEBACVConfig");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				JSONObject view = new JSONObject();
				view.put("viewId", row.get("CV_ID"));
				view.put("viewName", rb.getString((String)row.get("CV_NAME")));

				Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), row.get("CV_ID"), 0);
				Iterator<?> itr2 = dObj.getRows("UEBACVBaseModelMapping", criteria);
				Set<Object> ids = new HashSet<Object>();
				while(itr2.hasNext())
				{
					Row anomalyRow = (Row)itr2.next();
					ids.add(anomalyRow.get("BASE_MODEL_ID"));
				}

				// Operator 8 matches BASE_MODEL_ID against every id mapped to this view.
				criteria = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"), ids.toArray(), 8);
				// CRITERIA_TYPE -1 marks a pattern view; every other value takes the non-pattern
				// path.
				if((int)row.get("CRITERIA_TYPE")== -1) //pattern view
				{		
					Boolean hasSplitModel = getPatternViews(dObj, criteria, reportId, subList, userPivotFiedId, hostPivotFieldId, view, views, rb);
					// When several pattern views exist, each overwrites hasSplitModel, so only the
					// last one's result remains.
					viewData.put("hasSplitModel", hasSplitModel);
				}
				else
				{
					getNonPatternViews(dObj, criteria, firstSubCategoryId, userPivotFiedId, hostPivotFieldId, view, views );
				}
			}
			viewData.put("views", views);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return viewData;
	}

	/**
	 * get non pattern views
	 * @throws Exception
	 */
	private static void getNonPatternViews(DataObject dObj, Criteria criteria, Long subCategoryID, Long userPivotFiedId, Long hostPivotFieldId,JSONObject view,JSONArray views) throws Exception{

		int anomalyType =1, frequency = 1, mapAnomaliesValue = -1;
		JSONArray columnList = new JSONArray();
		boolean seasonality= false, mapAnomaliesCheck = false;

		//only for subcategory
		criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "SUB_CATEGORY_ID"), subCategoryID, 0));
		// Rows are limited to the first subcategory and to ALGORITHM_ID not equal to 2, which
		// keeps pattern models out of this view.
		criteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), 2, 1));
		Iterator<?> itr2 = dObj.getRows("ModelTable", criteria);
		while(itr2.hasNext())
		{	
			Row anomalyRow = (Row)itr2.next();
			frequency =  (int)anomalyRow.get("PRIORITY_ID")	;
			int algorithm = (int)anomalyRow.get("ALGORITHM_ID");				
			int encodingScheme = (int)anomalyRow.get("ENCODING_SCHEME_ID");
			Long subCategoryId= (Long) anomalyRow.get("SUB_CATEGORY_ID");
			String featureList = (String) anomalyRow.get("FEATURE_LIST");
			// Each row overwrites anomalyType and frequency, so the values of the last matching
			// row are the ones written. seasonality stays true once any row had algorithm 3.
			if(algorithm == 0)
			{
				anomalyType = 4;
			}
			else if(algorithm == 1 && encodingScheme == 1)
			{
				anomalyType = 1;
			}
			else
			{
				if(algorithm == 3)
				{
					seasonality =true;
				}
				anomalyType = 2;
			}

			// -1 means no pivot column of that type was found. A matching row for each pivot adds
			// 1 and 2 once per model row, so the list can repeat values.
			if(userPivotFiedId != -1)
			{
				criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), userPivotFiedId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), featureList, 0));

				Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);
				if(pivotRow != null)
				{
					columnList.put(1);
				}

			}
			if(hostPivotFieldId != -1)
			{
				criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), hostPivotFieldId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), featureList, 0));

				Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);
				if(pivotRow != null)
				{
					columnList.put(2);
				}
			}
		}

		view.put("anomalyType", anomalyType - 1);
		view.put("columnList", columnList);
		view.put("frequency", frequency-1);
		view.put("seasonality", seasonality);
		view.put("mapAnomaliesCheck", mapAnomaliesCheck);
		view.put("mapAnomaliesValue", mapAnomaliesValue);
		

		views.put(view);
	}

	/**
	 * get pattern views, each view returns the pattern array
	 * @throws Exception
	 */

	private static Boolean getPatternViews(DataObject dObj, Criteria criteria, long reportId, List<Object>  subList, long userPivotFiedId, long hostPivotFieldId, JSONObject view,JSONArray views, ADSResourceBundle rb) throws Exception{
		
		Boolean hasSplitModel = false;
		// Both pattern restrictions are added to the incoming base-model criteria, so only rows of
		// this view's base models in any mapped subcategory with ALGORITHM_ID equal to 2 are read;
		// getNonPatternViews takes the complement with operator 1.
		Criteria patternCriteria = criteria.and(new Criteria(Column.getColumn("ModelTable", "SUB_CATEGORY_ID"), subList.toArray(), 8)); 
		patternCriteria = patternCriteria.and(criteria.and(new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"), 2, 0)));
		Iterator<?> itr2 = dObj.getRows("ModelTable", criteria.and(patternCriteria));
		int anomalyType =1, frequency = 1, mapAnomaliesValue = -1;
		JSONArray columnList = new JSONArray();
		boolean seasonality= false, mapAnomaliesCheck = false;

		HashMap<String, JSONObject> patternSet = new HashMap<>();

		while(itr2.hasNext())
		{
			
			Row anomalyRow = (Row)itr2.next();
			Long subCategoryId= (Long) anomalyRow.get("SUB_CATEGORY_ID");
			String featureList = (String) anomalyRow.get("FEATURE_LIST");

			String entityMapping = (String) anomalyRow.get("ENTITY_MAPPING");
			int baseModelID = (int) anomalyRow.get("BASE_MODEL_ID");
			Boolean isDeleted = (Boolean) anomalyRow.get("IS_DELETED");

			frequency = 1;
			anomalyType = 3;
			// With a limit of 0, trailing empty strings are dropped. Each column name keeps only
			// the first report column whose pivot row matches, and a name with no match adds
			// nothing to the pattern.
			String[] columns = featureList.split(",", 0);
			JSONArray pattern = new JSONArray();
			for (String columnName : columns) {
				criteria = new Criteria(Column.getColumn("UEBAReportColumnsReRev", "UEBA_REPORT_ID"),reportId,0);
				Iterator<?> itr3 = dObj.getRows("UEBAReportColumnsReRev",criteria);
				Set<Object> ids = new HashSet<Object>();
				while(itr3.hasNext())
				{
					Row mapRow = (Row)itr3.next();
					ids.add(mapRow.get("COLUMN_ID"));
				}

				criteria = new Criteria(Column.getColumn("UEBAColumns","COLUMN_ID"),ids.toArray(), 8);
				itr3 = dObj.getRows("UEBAColumns", criteria);

				while(itr3.hasNext())
				{
					anomalyRow = (Row)itr3.next();
					criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), anomalyRow.get("COLUMN_ID"), 0);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), columnName, 0));

					Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);

					if(pivotRow != null){

						JSONObject column = new JSONObject();
						column.put("id", anomalyRow.get("COLUMN_ID"));
						column.put("value", rb.getString((String)anomalyRow.get("COLUMN_DISPLAY_NAME")));
						pattern.put(column);
						break;
					}
				}
			}
			
			String patternString = pattern.toString();
			criteria = new Criteria(Column.getColumn("UEBASplitModelMapping", "CHILD_MODEL_ID"), baseModelID, 0);
			Iterator<?> splitModelIter = dObj.getRows("UEBASplitModelMapping", criteria);
			
			// Rows are grouped by the JSON text of their resolved column pattern, so two
			// subcategories that resolve to the same columns in the same order share one entry and
			// only extend its subcategoryIds; a different order makes a separate entry.
			if(!patternSet.containsKey(patternString)){
				JSONObject patternObject = new JSONObject();
				patternObject.put("isSplitChild", false);
				patternObject.put("isDisabled", false);
				patternObject.put("isSplitParent", false);
				// The id is one more than the entries already added, so ids run 1, 2, 3 in
				// insertion order; for example, the third distinct pattern gets id 3.
				patternObject.put("id", columnList.length()+1);
				patternObject.put("columnList", pattern);
				// This stores one less than the column count, so a one-column pattern gives 0 and
				// an empty pattern gives -1.
				patternObject.put("columnListLength", pattern.length()-1);
				if(columnList.length()==0){
					// Only the first entry in the list gets marginTop.
					patternObject.put("marginTop", true);
				}
				patternObject.put("subcategoryIds", new JSONArray().put(subCategoryId));
				// A matching UEBASplitModelMapping row, with this model as its child, outranks
				// IS_DELETED: such a pattern is marked split child and disabled, and the parent
				// branch is not taken.
				if(splitModelIter.hasNext()){
					hasSplitModel = true;
					patternObject.put("isSplitChild", true);
					patternObject.put("isDisabled", true);
					patternObject.put("infoText", rb.getString("ueba.split_model.split_cild_msg"));
				}
				else if(isDeleted){
					patternObject.put("isSplitParent", isDeleted);
					patternObject.put("isDisabled", isDeleted);
					patternObject.put("infoText", rb.getString("ueba.split_model.split_parent_msg"));
					patternObject.put("splitParentIds", new JSONArray().put(subCategoryId));
				}
				columnList.put(patternObject);
				patternSet.put(patternString, patternObject);
				


			}else{
				JSONObject patternObject = patternSet.get(patternString);
				patternObject.getJSONArray("subcategoryIds").put(subCategoryId);
				if(splitModelIter.hasNext()){
					hasSplitModel = true;
					patternObject.put("isSplitChild", true);
					patternObject.put("isDisabled", true);
					patternObject.put("infoText", rb.getString("ueba.split_model.split_cild_msg"));
				}
				else if(isDeleted){
					// Once any grouped row has marked the entry as a split parent, later rows keep
					// it set, and their subcategory ids are appended to splitParentIds.
					boolean isSplitParent = patternObject.getBoolean("isSplitParent") || isDeleted;
					patternObject.put("isSplitParent", isSplitParent );
					patternObject.put("infoText", rb.getString("ueba.split_model.split_parent_msg"));
					patternObject.put("isDisabled", isSplitParent);
					JSONArray splitParentIds = patternObject.optJSONArray("splitParentIds");
					if (splitParentIds == null) {
						splitParentIds = new JSONArray();
					}
					patternObject.put("splitParentIds", splitParentIds.put(subCategoryId));
				}
				patternSet.put(patternString, patternObject);
			}
			
			// entityMapping must be non-null here. When both pivot lookups match, the host value 2
			// overwrites the user value 1, and a later row can overwrite a value set by an earlier
			// one.
			if(!entityMapping.isEmpty()) {
				mapAnomaliesCheck = true;
				if(userPivotFiedId != -1)
				{
					criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), userPivotFiedId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), entityMapping, 0));

					Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);
					if(pivotRow != null)
					{
						mapAnomaliesValue = 1;
					}

				}
				if(hostPivotFieldId != -1)
				{
					criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), hostPivotFieldId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0));
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_NAME"), entityMapping, 0));

					Row pivotRow = dObj.getRow("UEBAPivotColumns", criteria);
					if(pivotRow != null)
					{
						mapAnomaliesValue = 2;
					}
				}
			}
		}

		// anomalyType and frequency are written zero-based. With no matching rows, the defaults of
		// 1 give 0 for both, and patternList is an empty array.
		view.put("anomalyType", anomalyType - 1);
		view.put("patternList", columnList);
		view.put("frequency", frequency-1);
		view.put("seasonality", seasonality);
		view.put("mapAnomaliesCheck", mapAnomaliesCheck);
		view.put("mapAnomaliesValue", mapAnomaliesValue);
		

		views.put(view);

		return hasSplitModel;
	}
	
	/**
	 * Model Views Risk Score Data from RSC
	 * @param dObj - ADS data object
	 */
	private static JSONArray modelViewsRiskScoreData(DataObject dObj, ADSResourceBundle rb, String languageSuffix){
		JSONArray viewsRiskScore = new JSONArray();
		try{
			Iterator<?> itr = dObj.getRows("UEBACVConfig");
			
			// The card layout is loaded once, before the loop, and reused for every view.
			DataObject rscDObj = CommonUtil.getPersistence().get(RiskHandler.rscCardLayoutQuery(languageSuffix));
			
			while(itr.hasNext()){
				Row row = (Row) itr.next();
				Long viewId = (Long) row.get("CV_ID");
				String viewName = (String) row.get("CV_NAME");
				
				Criteria criteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "CV_ID"), viewId, 0);
				Iterator<?> iter = dObj.getRows("UEBACVBaseModelMapping", criteria);
				Set<Integer> ids = new HashSet<>();
				while(iter.hasNext()){
					Row anomalyRow = (Row)iter.next();
					ids.add((Integer)anomalyRow.get("BASE_MODEL_ID"));
				}
				// Base Model to Card Map
				criteria = new Criteria(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"), ids.toArray(), 8);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardBaseModelMapping", "IS_DELETED"), false, 0));
				iter = dObj.getRows("UEBACardBaseModelMapping", criteria);
				// A TreeSet keeps the card ids sorted so that last() yields the largest one, which
				// is used as the child card to look up.
				TreeSet<Long> cardIds = new TreeSet<>();
				while(iter.hasNext()){
					cardIds.add((Long)((Row)iter.next()).get("CARD_ID"));
				}
				
				// Views with no undeleted card mapping are omitted from the result.
				if(cardIds.isEmpty()){
					continue;
				}
				
				// Last Child Card ID
				criteria = new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardIds.last(), 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBACardDetails", "IS_DELETED"), false, 0));
				Row cardMapRow = rscDObj.getRow("UEBACardDetails", criteria); //Card Map Row
				
				// Only a live UEBACardDetails row for that child card yields an entry; otherwise
				// the view is skipped.
				if(cardMapRow == null){
					continue;
				}
				criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardMapRow.get("CHILD_CARD_ID"), 0);
				Row cardRow = rscDObj.getRow("UEBACardCatalog", criteria); // Card Row
				
				criteria = new Criteria(Column.getColumn("UEBACardCatalog", "CARD_ID"), cardMapRow.get("PARENT_CARD_ID"), 0);
				Row parentCardRow = rscDObj.getRow("UEBACardCatalog", criteria); // Parent Card Row
				
				JSONObject viewRiskscore = new JSONObject();
				viewRiskscore.put("viewId", viewId);
				viewRiskscore.put("viewName", viewName);
				viewRiskscore.put("cardId", cardRow.get("CARD_ID"));
				viewRiskscore.put("cardName", rb.getString((String) cardRow.get("CARD_NAME")));
				
				viewRiskscore.put("parentCardId", parentCardRow.get("CARD_ID"));
				viewRiskscore.put("parentCardName", rb.getString((String) parentCardRow.get("CARD_NAME")));
				
				// The weight and decay values come from the client columns of the card detail row.
				viewRiskscore.put("weight", cardMapRow.get("WEIGHT_CLIENT")); 
				viewRiskscore.put("decay_factor", cardMapRow.get("DECAY_FACTOR_CLIENT"));
				
				viewsRiskScore.put(viewRiskscore);
			}
			
			
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return viewsRiskScore;
	}
}
