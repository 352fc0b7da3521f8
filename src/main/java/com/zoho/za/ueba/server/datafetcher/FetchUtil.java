/*
 * Fetches the raw events behind an anomaly from the source product that reported it.
 * getEventDetailsFromComponent looks up the sub-category's query mapping and builds an entity
 * criteria. It then derives a time window around the anomaly time with getStartOrEndTime and calls
 * retriveEventsFromComponent, first for a count and then for one page of events. Paging state
 * lives in the caller's paramObject, where totalCount, startValue, rangeValue, lastAuditId and
 * emptyTableMessage are read and written across calls. Exceptions are logged and turned into a
 * null result.
 */
package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ueba.client.util.DateFormatUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchUtil {
	 /**
	  * Returns the QueryMapping row's PARAMS (as a JSON string) and PRODUCT_ID for the
	  * sub-category, or null when no row matches or any step throws; only for ME_ADAP is
	  * DOMAIN_NAME added to the params.
	  */
	 public static JSONObject getQueryForSubCategory(long subcategoryID, String domain) {
	        try {

	            Criteria crit = new Criteria(Column.getColumn("QueryMapping", "SUB_CATEGORY_ID"), subcategoryID, QueryConstants.EQUAL);
	            DataObject dobj = CommonUtil.getPersistence().get("QueryMapping", crit);
	            if (dobj.isEmpty()) {
	                return null;
	            }
	            Row row = dobj.getFirstRow("QueryMapping");
	            JSONObject returnObject = new JSONObject();
	            JSONObject params = new JSONObject((String) row.get("PARAMS"));

	            if (Integer.parseInt(row.get("PRODUCT_ID").toString()) == ProductConstants.PRODUCT_ID_ME_ADAP) {
	                // Except for "Azure AD" reports, each slash-separated part of domain is
	                // matched case-insensitively against flat and DNS names; e.g. "A/B" tries both
	                // "A" and "B", and the first matching configuration's DOMAIN_NAME replaces
	                // domain.
	                if (!params.optString("reportCategory").equals("Azure AD")) {
	                    String domainNames[] = domain.split("/");
	                    Criteria crit1 = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainNames, QueryConstants.IN, false);
	                    crit1 = crit1.or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"), domainNames, QueryConstants.IN, false));
	                    
	                    dobj = CommonUtil.getPersistence().get("ADSDomainConfiguration", crit1);
	                    if (!dobj.isEmpty()) {
	                        domain = (String) dobj.getFirstValue("ADSDomainConfiguration", "DOMAIN_NAME");
	                    } 
	                }
	                // A null domain is stored as an empty string so the key is always present for
	                // this product.
	                params.put("DOMAIN_NAME", (domain == null ? "" : domain));
	            }

	            returnObject.put("PARAMS", params.toString());
	            returnObject.put("PRODUCT_ID", row.get("PRODUCT_ID").toString());
	            return returnObject;

	        } catch (Exception e) {
	            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	        }
	        return null;
	    }
	 
	    /**
	     * Operands and operator are joined without added spaces, e.g. ("a", "b", "=") gives
	     * "(a=b)".
	     */
	    public static String makeESCriteria(String x, String y, String oper) {
	        return "(" + x + oper + y + ")";
	    }
	 
	 /**
	  * Gives the start (obtainEOD false) or end (obtainEOD true) of the window holding eventTime,
	  * in the default time zone: monthly anomalies first move to the first or last day of the
	  * month, interval and count anomalies snap to the priority's aggregation hours, and all
	  * others use the whole day.
	  */
	 private static long getStartOrEndTime(long eventTime, boolean obtainEOD,String anomaly_type,int priority_id) {
	            Date anomalyDate = new Date(eventTime);
	 
	            Calendar calendar = Calendar.getInstance();
	            calendar.setTime(anomalyDate);
	            
	            
	            boolean isIntervalOrCountAnomaly=anomaly_type.equalsIgnoreCase("INTERVAL_ANOMALY")||anomaly_type.equalsIgnoreCase("COUNT_ANOMALY");
	            
	            if (obtainEOD) {
	                if (anomaly_type.equalsIgnoreCase("MONTHLY_ANOMALY")) {
	                    calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
	                }
	 
	        			if(isIntervalOrCountAnomaly) {
	        				int lastAggregationHour=calendar.get(Calendar.HOUR_OF_DAY);
	        				
	        				// round the hour up to the end of the aggregation window of the model's priority
							        				switch(priority_id) {
						        				// Example for hour 14: medium gives (14/6+1)*6-1 =
						        				// 17, low gives (1+1)*12-1 = 23; the default keeps
						        				// hour 14 itself.
						        				case UebaConstants.PRIORITY_MEDIUM:lastAggregationHour=((lastAggregationHour/6)+1)*6-1;
						        						  break;
						        				case UebaConstants.PRIORITY_LOW:lastAggregationHour=((lastAggregationHour/12)+1)*12-1;
						        						  break;
						        				case UebaConstants.PRIORITY_VERY_LOW:lastAggregationHour=23;
						        						  break;
							        				default: // nothing to do (lastAggregationHour is updated already)		  
                                                               }
						        			// The hour passed is the last hour of the window, so
						        			// the end time falls inside that hour.
						        			DateFormatUtil.setTimeToEndofDayOrHour(calendar,lastAggregationHour);
		        			}
	        			else{
	                	DateFormatUtil.setTimeToEndofDayOrHour(calendar,23);
	        			}	
	            } else {
	                if (anomaly_type.equalsIgnoreCase("MONTHLY_ANOMALY")) {
	                    calendar.set(Calendar.DATE, calendar.getActualMinimum(Calendar.DATE));
	                }
	        		if(isIntervalOrCountAnomaly){
		        			int initialAggregationHour=calendar.get(Calendar.HOUR_OF_DAY);
		        			
		        			// round the hour down to the start of the aggregation window of the model's priority
                                         switch(priority_id) {
				        				// Example for hour 14: medium gives 12, low gives 12, very
				        				// low gives 0; the default keeps 14.
				        				case UebaConstants.PRIORITY_MEDIUM:initialAggregationHour=(initialAggregationHour/6)*6;
				        						  break;
				        				case UebaConstants.PRIORITY_LOW:initialAggregationHour=(initialAggregationHour/12)*12;
				        						  break;
				        				case UebaConstants.PRIORITY_VERY_LOW:initialAggregationHour=0;break;
					        				default: // nothing to do (initialAggregationHour is updated already)
					        						  
                                                        }
				        			DateFormatUtil.setTimeToBeginningOfDayOrHour(calendar,initialAggregationHour);
	        		}
	        		else{
	        			 DateFormatUtil.setTimeToBeginningOfDayOrHour(calendar,0);
	        		}
	            }
	 
	 
	            return calendar.getTimeInMillis();
	    }


	public static JSONArray getEventDetailsFromComponent(Map<String, Object> responseMap, JSONObject paramObject, ADSResourceBundle rb, String domain) {
		try {
			// The sub-category id is unboxed from Integer and widened to the long parameter.
			JSONObject queryParams = getQueryForSubCategory(((Integer) responseMap.get("UEBA_SUB_CATEGORY_ID")), domain);
			int entityType = (int) responseMap.get("UEBA_ENTITY_TYPE");
			long base_model_id=Long.parseLong(responseMap.get("UEBA_BASE_MODEL_ID").toString());

			JSONObject javaBaseModelObj = DBServerUtil.getBaseModelData(base_model_id);
			String field = EventUserMapping.getEntityESCriteria(responseMap, (entityType == UebaConstants.ENTITY_TYPE_USER ? "user" : "host"), queryParams.getInt("PRODUCT_ID"),javaBaseModelObj.getBoolean("IS_PREDEFINED_MODEL")); 

			// A seasonal anomaly value wins; otherwise count-based anomalies become
			// "COUNT_ANOMALY", and any other type stays null.
			String anomaly_type = null;
			Object obj = responseMap.get("UEBA_SEASONAL_ANOMALY");
			if (obj != null) {
				anomaly_type = obj.toString();
			} else if (((Integer) responseMap.get("UEBA_ANOMALY_TYPE")).intValue() == UebaConstants.COUNT_BASED_ANOMALY) {
				anomaly_type = "COUNT_ANOMALY";
			}
			int priority_id=javaBaseModelObj.getInt("PRIORITY_ID");

			// Both bounds come from the same TIME value, so the window always contains the anomaly
			// time.
			long most_start_time = FetchUtil.getStartOrEndTime(Long.parseLong(responseMap.get("TIME").toString()),false,anomaly_type,priority_id);
			long most_end_time = FetchUtil.getStartOrEndTime(Long.parseLong(responseMap.get("TIME").toString()),true,anomaly_type,priority_id);
			long lastAuditId=0l;
			// The count request runs only while no positive totalCount is stored, so later pages
			// skip it; it sends start and size 0 with iscount true.
			if (!paramObject.has("totalCount") || paramObject.getLong("totalCount") <= 0) {

				JSONObject jResponse = FetchUtil.retriveEventsFromComponent(queryParams, field, most_start_time, most_end_time, 0, 0, true,lastAuditId);
				// A null response means the fetch itself threw; a missing count (-1) or a zero
				// count is shown as data unavailable at the source.
				if (jResponse == null) {
					paramObject.put("emptyTableMessage", rb.getString("ueba.common.unable_contact_ela"));
					return null;
				} else if (jResponse.optInt("count", -1) == -1) {
					paramObject.put("emptyTableMessage", rb.getString("ueba.common.data_at_source_unavailable_currently_archived_deleted"));
					return null;
				} else {
					int totalEventsCnt = Integer.parseInt(jResponse.get("count").toString());
					paramObject.put("totalCount", totalEventsCnt);
					if (totalEventsCnt <= 0) {
						paramObject.put("emptyTableMessage", rb.getString("ueba.common.data_at_source_unavailable_currently_archived_deleted"));
						return null;
					} else if (!paramObject.has("startValue")) {
						// startValue is 1-based and defaults to the first event; a value the
						// caller already set is kept.
						paramObject.put("startValue", 1);
					}
				}

			}
			// The last Audit ID stored by the previous PAM360 page makes the next request continue
			// after it.
			if(paramObject.has("lastAuditId")) {
				lastAuditId=Long.parseLong(paramObject.get("lastAuditId").toString());
			}
			
			// rangeValue must already be in paramObject, or getInt throws and the method returns
			// null.
			JSONObject jResponse = retriveEventsFromComponent(queryParams, field, most_start_time, most_end_time, paramObject.getInt("startValue"), paramObject.getInt("rangeValue"), false,lastAuditId);
			JSONArray eventsArray = jResponse.getJSONArray("eventsArray");
			
			List<Event> entityList = new ArrayList<Event>();
			// Lowercased copies of each event are built into entityList; the returned array still
			// holds the unmodified objects.
			for (int j = 0; j < eventsArray.length(); j++) {

				JSONObject reportObj = eventsArray.getJSONObject(j);
				Event entity = new Event();
				Iterator<String> keys = reportObj.keys();
				while(keys.hasNext()) {
					String key=keys.next();
					String value = reportObj.get(key).toString().toLowerCase();
					entity.put(key, value);
				}
				entityList.add(entity);
			}
			// For PAM360, paging continues from the Audit ID of the page's last event rather than
			// from an offset.
			if(queryParams.getInt("PRODUCT_ID")==ProductConstants.PRODUCT_ID_ME_PAM360) {
				paramObject.put("lastAuditId", Long.parseLong((String) entityList.get(entityList.size()-1).get("Audit ID")));
			}
			
			
			return eventsArray;

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Builds product-specific request properties, calls the product's UEBA_FETCH API with retry,
	 * and returns a JSONObject with "count" for count requests or "eventsArray" for page requests;
	 * null if anything throws.
	 */
	public static JSONObject retriveEventsFromComponent(JSONObject req, String addCriteria, long start_time, long end_time, int startValue, int rangeValue, boolean iscount,Long lastAuditId) {
		try {
			 Properties reqParams = new Properties();
	            int productID=req.getInt("PRODUCT_ID");
	            if (productID == ProductConstants.PRODUCT_ID_ME_PAM360) {

	                reqParams.put("startTime", URLEncoder.encode(Long.toString(start_time), "UTF-8"));
	                // The end sent is one millisecond before end_time.
	                reqParams.put("endTime", URLEncoder.encode(Long.toString((end_time - 1)), "UTF-8"));
	                reqParams.put("auditType", URLEncoder.encode(new JSONObject(req.get("PARAMS").toString()).getString("REPORT_NAME"), "UTF-8"));
	                reqParams.put("isCount", iscount);
	                // lastAuditId goes only with page requests, since count requests need no
	                // position.
	                if (iscount==false) {
	                    reqParams.put("lastAuditId",lastAuditId);
	                }
	            } else {
	                reqParams.put("params", URLEncoder.encode(req.get("PARAMS").toString(), "UTF-8"));
	                reqParams.put("addCriteria", URLEncoder.encode(addCriteria, "UTF-8"));
	                reqParams.put("isAsc", URLEncoder.encode(Boolean.toString(true), "UTF-8"));
	                reqParams.put("startTime", URLEncoder.encode(Long.toString(start_time), "UTF-8"));
	                reqParams.put("endTime", URLEncoder.encode(Long.toString(end_time), "UTF-8"));
	                // The offset is zero-based: startValue 1 gives 0, and startValue 51 gives 50;
	                // count requests, with rangeValue 0, always send 0.
	                reqParams.put("fromValue", URLEncoder.encode(Integer.toString(rangeValue == 0 ? 0 : (startValue - 1)), "UTF-8"));
	                reqParams.put("scrollTime", URLEncoder.encode(Long.toString(3), "UTF-8"));
	                reqParams.put("scrollId", "");
	            }
	            // Both products get size, which is 0 on count requests.
	            reqParams.put("size", URLEncoder.encode(Integer.toString(rangeValue), "UTF-8"));

				LogWriter.GENERAL.info(reqParams.toString());
			String response = "";
			LogWriter.ML.fine("before synchronized");
			// Holding the class lock lets only one thread at a time call the product through this
			// class.
			synchronized (FetchUtil.class) {
				response = RestAPIUtil.executeWithRetry(productID, "UEBA_FETCH", reqParams);
			}
			LogWriter.ML.fine("after synchronized");
			LogWriter.ML.fine("In retriveEventsFromComponent(): events count: " + response);
			JSONObject jobj = new JSONObject();
			// PAM360 replies nest results under operation.Details; for counts, the first detail's
			// COUNT is stored as a string, which the caller parses.
			if (productID == ProductConstants.PRODUCT_ID_ME_PAM360) {
                if (iscount==false) {
                    jobj.put("eventsArray", new JSONObject(response).getJSONObject("operation").getJSONArray("Details"));
                }

                else {

                    JSONObject resJsonObject = new JSONObject(response);

                    jobj.put("count", resJsonObject.getJSONObject("operation").getJSONArray("Details").getJSONObject(0).get("COUNT").toString());

                }

            } else {
                // Other products' replies are used as returned, so they must already carry "count"
                // or "eventsArray".
                jobj = new JSONObject(response);
            }
			
			return jobj;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

}
