/*
 * Serves dashboard layout requests: it returns the left-hand container layout, the data for a
 * single dashboard component, and the list of widgets that may be added. Each handler parses the
 * JSON "params" request parameter and writes JSON through ClientRequest or the raw response
 * writer. A handler returns null once it has answered; otherwise it returns a forward name or
 * defers to the LayoutAPI parent. loadComponent chooses between anomaly popups, framework
 * dashboard requests and container requests, and it creates the component provider named in stored
 * component details by reflection. A shared static map caches mapping-key-to-component-ID lookups
 * and is only touched under its own lock here.
 */
package com.zoho.za.ueba.client.api.integ;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.common.layout.LayoutAPI;
import com.manageengine.ads.fw.common.layout.LayoutBean;
import com.manageengine.ads.fw.common.layout.customization.TabsHandler;
import com.manageengine.ads.fw.common.layout.customization.WidgetOptions;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.admin.authentication.UEBAADAuthentication;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.dashboard.trends.DashboardTrendsHandler;
import com.zoho.za.ueba.client.api.integ.dashboard.DashboardComponent;
import com.zoho.za.ueba.client.api.integ.dashboard.DashboardModules;
import com.zoho.za.ueba.client.api.integ.dashboard.Log360UEBADashboardUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.util.DateFormatUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDashboardAPI extends LayoutAPI {

	/**
	 * volatile makes a fully constructed instance visible to threads that read it outside the lock
	 * in getInstance.
	 */
	private static volatile GetDashboardAPI instance = null;
	
	/**
	 * HashMap is not thread-safe, so every access in this class synchronizes on the map itself;
	 * keys are non-numeric mapping keys and values the resolved component IDs.
	 */
	public static final HashMap<String, Long> UVHCOMPONENTPATTERN_CACHE = new HashMap<>();
    
    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from each creating one.
     */
    public static GetDashboardAPI getInstance() {
        if (instance == null) {
            synchronized (GetDashboardAPI.class) {
                if (instance == null) {
                    instance = new GetDashboardAPI();
                }
            }
        }
        return instance;
    }
    
    /**
     * Returns null after writing the Ember container JSON. For non-Ember requests, or after any
     * exception (which is logged), it returns the forward name "lhsContainers".
     */
    public String loadContainers(HttpServletRequest request, HttpServletResponse response){
        String frwd = "lhsContainers"; //No I18N
        try{
            JSONObject params = new JSONObject(request.getParameter("params")); 
            ClientRequest cReq = new ClientRequest(request, response);
            LayoutBean layout = new LayoutBean();
            Long userId = Long.parseLong(params.get("userId").toString()); //No I18N
            // The user's layout supplies LAYOUT_ID, and TabsHandler picks from it the tab whose
            // containers are described.
            JSONObject layoutDataModel = layout.getLayout(userId, null);
            Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
            Long tabId = TabsHandler.getTabIdWithLowestPriority(layoutId);
            if(params.has("isEmber") && params.getBoolean("isEmber")) { //No I18N
            	String localeString = params.optString("locale");
                // optString returns "" for a missing key, so both an absent and an empty locale
                // fall back to the bundle chosen from the request.
                ADSResourceBundle rb = localeString.equals("")? UEBAI18N.getInstance().getBundle(request): UEBAI18N.getInstance().getBundle(I18NUtil.getLocale(localeString));
            	JSONObject adsLHSContainers = layout.getTabContainerDetails(tabId, rb, false, request);
            	// Adds a header entry so the client renders a "date-range-picker" component above
            	// the containers, with empty data.
            	JSONObject lhsHeader = new JSONObject();
                lhsHeader.put("component", "date-range-picker");
                lhsHeader.put("data" , new JSONObject());
                adsLHSContainers.put("HEADER", lhsHeader);
            	cReq.writeResponse(adsLHSContainers.toString());
            	return null;
            }
        }
        catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return frwd;
    }
    
    /**
     * Most branches write the reply themselves and return null. The parent's loadComponent is used
     * only for non-Ember requests, for a ServletException outside framework dashboard requests, or
     * after any exception caught at the end. A container result that is not empty but lacks
     * COMPONENT_ID returns null without writing anything.
     */
    @Override
    public String loadComponent(HttpServletRequest request, HttpServletResponse response){
        try{
        	ClientRequest cReq = null;
        	JSONObject params = new JSONObject(request.getParameter("params")); //No I18N
        	try {
        		cReq = new ClientRequest(request, response);				
			} catch (ServletException e) {
				// No ClientRequest exists on this path, so framework dashboard callers get the
				// error code written straight to the response writer.
				if (params.optBoolean("isFwDashboardRequest", false)) {
                	JSONObject responseData = new JSONObject();
                	responseData.put("ERROR_CODE", "00000004"); 
        			response.getWriter().write(responseData.toString());
        			return null;
                }
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				return super.loadComponent(request, response);
			}
            JSONObject responseobj = new JSONObject();
            String localeString = params.optString("locale");
            Locale locale = localeString.equals("")? request.getLocale(): I18NUtil.getLocale(localeString);
            // Runs before the bundle is fetched from the request, so the locale set on the session
            // is in place for that lookup.
            UEBAADAuthentication.setI18nSessionAttributes(request.getSession(), locale);
            request.setAttribute("req", new JSONObject());
            ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
            if(params.has("isEmber") && params.getBoolean("isEmber")){ //No I18N
            	// When the CHECK_CASES system parameter is "true" in any letter case, no data is
            	// computed. Framework requests get RAW_DATA with an empty ROWS array, and other
            	// requests get the no-data component.
            	if(GeneralUtil.getSysParams("CHECK_CASES").equalsIgnoreCase("true")){ //No I18N
            		if (params.optBoolean("isFwDashboardRequest", Boolean.FALSE)) {
            			JSONObject rawData = new JSONObject();
            			rawData.put("ROWS", new JSONArray());
            			cReq.writeResponse(new JSONObject().put("RAW_DATA", rawData).toString());
            			return null;
            		}
                    cReq.writeResponse(Log360UEBADashboardUtil.constructNoDataComponenet(rb).toString());
                    return null;
                }               
                // Both dates must be present. If only one is given, both are ignored and the
                // default window from floorRoundOfDay(now) to now is used.
                if(params.has("startDate") && params.has("endDate")){ //NO I18N
                    // A new formatter is built per call because SimpleDateFormat is not
                    // thread-safe; a date that does not fit the pattern throws into the outer
                    // catch.
                    SimpleDateFormat dateformat = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
                    Date start = dateformat.parse(params.get("startDate").toString()); //NO I18N
                    Date end = dateformat.parse(params.get("endDate").toString()); //NO I18N
                    params.put("startTime",start.getTime()); //No I18N
                    params.put("endTime", end.getTime()); //No I18N
                }else{
                    params.put("startTime",DateTimeOpertionsUtil.floorRoundOfDay(new Date().getTime())); //No I18N
                    params.put("endTime",new Date().getTime()); //NO I18N
                }
                // SUB_CATEGORY_ID, anomalyType, from and range are required; a missing or
                // non-numeric value throws and ends in the parent fallback. TIME defaults to 0
                // through optLong, and scrollDown picks the modal-body variant over the full
                // popup.
                if(params.optBoolean("popup",false)){ //No I18N
                    // startTime and endTime are always present at this point, because both date
                    // branches above set them.
                    long startTime = Long.parseLong(params.get("startTime").toString()); //No I18N
                    long endTime = Long.parseLong(params.get("endTime").toString()); //No I18N
                    Integer subcategoryId = Integer.parseInt(params.get("SUB_CATEGORY_ID").toString());  //No I18N
                    Integer anomalyType = Integer.parseInt(params.get("anomalyType").toString()); //No I18N
                    long firstAnomalyTime = params.optLong("TIME"); //No I18N
                    int from = Integer.parseInt(params.get("from").toString()); //No I18N
                    int range = Integer.parseInt(params.get("range").toString()); //No I18N
                    boolean scrollDown = params.optBoolean("scrollDown"); //No I18N
                    Object resultObject;
                    if(scrollDown){
                        resultObject = DashboardTrendsHandler.subCategoryAnomaliesPopupModalbody(startTime, endTime, subcategoryId, anomalyType, firstAnomalyTime, from, range,cReq);
                    }
                    else{
                        resultObject = DashboardTrendsHandler.subCategoryAnomaliesPopup(startTime, endTime, subcategoryId, anomalyType, firstAnomalyTime, from, range,cReq);
                    }
                    cReq.writeResponse(resultObject.toString());
                    return null;
                }
                else if(params.optBoolean("multipopup",false)){ //No I18N
                    Long anomalyId = Long.parseLong(params.get("ANOMALY_ID").toString());  //No I18N
                    Long anomalyType = Long.parseLong(params.get("ANOMALY_TYPE").toString());//No I18N
                    JSONObject resultObject;
                    // Type 2 takes the count-anomaly path, which also needs BASE_MODEL_ID and
                    // tableInputParams; every other type gets the anomaly detail popup for the
                    // "DASHBOARD_ANOMALY_DATA" source.
                    if(anomalyType!=2)
                    {
                    	resultObject = DashboardUtil.anomalyDetailPopup(Long.parseLong(anomalyId+""),"DASHBOARD_ANOMALY_DATA",cReq); //No I18N
                    }
                    else{
                    	Long baseModelId = Long.parseLong(params.get("BASE_MODEL_ID").toString());  //No I18N
                    	JSONObject tabInputParams = params.getJSONObject("tableInputParams");//No I18N
                    	Long subCategoryId =  ReportUtil.getSubCategoryIdFromBaseModelId(baseModelId);
                    	resultObject = DashboardUtil.countAnomalyDetailPopup(baseModelId,subCategoryId,tabInputParams, anomalyId, cReq);
                    }
                    cReq.writeResponse(resultObject.toString());
                    return null;
                }
                else{
                	JSONObject containerComponent;
                	if(params.optBoolean("isFwDashboardRequest", Boolean.FALSE)){
                		
                		Log360UEBADashboardUtil.setInRequest(params);
                		// A numeric key such as "1201" is used directly as the component ID.
                		// Parsing an empty or absent key also throws NumberFormatException, so
                		// that key goes to the mapping lookup as well.
                		String mappingKey = params.optString("MAPPING_KEY");
                		Long componentId;
						try {
							componentId = Long.parseLong(mappingKey);
						} catch (NumberFormatException e) {
							// Non-numeric keys are resolved through the mapping table and cached
							synchronized (UVHCOMPONENTPATTERN_CACHE) {
								// The check and the put happen under one lock so two threads
								// cannot interleave them. If the mapped value cannot be turned
								// into a Long, the exception escapes to the outer catch and
								// nothing is cached.
								if(UVHCOMPONENTPATTERN_CACHE.containsKey(mappingKey)) {
									componentId = UVHCOMPONENTPATTERN_CACHE.get(mappingKey);
								}
								else {
									componentId = Long.valueOf(CommonUtil.getMappedValueFromMappingKey(mappingKey));
									UVHCOMPONENTPATTERN_CACHE.put(mappingKey, componentId);
								}
							}
						}
                		containerComponent = new LayoutBean().getComponentDetails(componentId);
                	} else {
                		// A missing containerId gives "" from optString, which fails parsing and
                		// leads to the parent fallback.
                		Long conId = Long.parseLong(params.optString("containerId")); //NO I18N
                		containerComponent = new LayoutBean().getContainerComponent(conId);
                	}
                    // An empty result means no component is mapped to the container, and it is
                    // answered with a custom "service-unavailable" component.
                    if(containerComponent.length() != 0){
                    	if(containerComponent.has("COMPONENT_ID")){
                    		params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
                    		JSONObject componentDetails = Log360UEBADashboardUtil.componentDetails(containerComponent.getLong("COMPONENT_ID"));
                            // CLASS_NAME must name a class that implements DashboardComponent and
                            // has an accessible no-argument constructor; otherwise the exception
                            // leads to the parent fallback.
                            Class classToInvoke = Class.forName(componentDetails.get("CLASS_NAME").toString()); //No I18N
                            DashboardComponent componentDataProvider = (DashboardComponent)classToInvoke.newInstance();
                            JSONObject dataModel = componentDataProvider.getDataModel(request,params);
                            if (params.optBoolean("isFwDashboardRequest", Boolean.FALSE)) {
                            	JSONObject rawData = Log360UEBADashboardUtil.createRawData(dataModel); 
                            	// An empty-data flag in the raw data is replaced by a reply with
                            	// empty ROWS and COLUMNS arrays, written directly to the response
                            	// writer.
                            	if( rawData.getJSONObject("RAW_DATA").optBoolean("isEmptyData", false) ) {
                        			JSONObject emptyResponse = new JSONObject();
                        			emptyResponse.put("ROWS", new JSONArray());
                        			emptyResponse.put("COLUMNS", new JSONArray());
                        			response.getWriter().write(new JSONObject().put("RAW_DATA", emptyResponse).toString());
                        			return null;
                        		}
                            	cReq.writeResponse(rawData.toString());
                            	return null;
                            }
                            // The Graph check reads COMPONENT_TYPE from the stored component
                            // details, while the Table check below reads it from the request
                            // params.
                            if(componentDetails.optString("COMPONENT_TYPE",null).equalsIgnoreCase("Graph")){ //No I18N
                                dataModel = Log360UEBADashboardUtil.constructGraphComponenet(dataModel);
                            }
                            else if(params.getString("COMPONENT_TYPE").equalsIgnoreCase("Table")){
                                // The time window and the user, layout, container and tab
                                // identifiers are copied into the data model before the table
                                // component is built from it. containerDataModel must be present
                                // in params, or getJSONObject throws.
                                dataModel.put("startTime",String.valueOf(params.get("startTime")));
                                dataModel.put("endTime",String.valueOf(params.get("endTime")));
                                dataModel.put("userId",params.getString("userId"));
                                dataModel.put("LAYOUT_ID",params.getString("LAYOUT_ID"));
                                dataModel.put("containerId",params.getJSONObject("containerDataModel").opt("CONTAINER_ID"));
                                dataModel.put("tabId",params.getString("tabId"));
                                dataModel = Log360UEBADashboardUtil.constructTableComponenet(dataModel);
                            }
                            cReq.writeResponse(dataModel.toString());
                        }
                        return null;
                    }
                    else{ //No I18N
                        JSONObject data = new JSONObject();
                        data.put("COMPONENT_ERROR_MESSAGE", rb.getString("log360ueba.home.layout.container.no_component_available")); //No I18N
                        data.put("PRODUCT_NAME",CommonUtil.getProductName()); //No I18N
                        responseobj.put("NAME","service-unavailable");//No i18n
                        responseobj.put("DATA",data); //No I18N
                        responseobj.put("IS_CUSTOM",true); //No I18N
                        cReq.writeResponse(responseobj.toString());
                        return null;
                    }
                }
            }
        }catch(Exception e){
        	LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // Reached for non-Ember requests and after any logged exception, so the parent class
        // renders the component instead.
        return super.loadComponent(request, response);
    }
    
	/**
	 * Lists the widgets that may be added, limited to modules named in REQUIRED_MODULES and to
	 * five component names; the two criteria are joined with and, so a widget must match both.
	 * Always returns null; on an exception it only logs and writes nothing.
	 */
	public String getAllWidgets(HttpServletRequest request, HttpServletResponse response) {
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
			// REQUIRED_MODULES must hold a JSON array, or the cast throws and nothing is returned
			// to the client.
			JSONArray allowedModuleKeys = (JSONArray) new JSONObject(request.getParameter("params")).get("REQUIRED_MODULES"); //No I18N
			String[] componentsAllowed = { "USERS_RISKSCORE_DISTRIBUTION", "ENTITIES_RISKSCORE_DISTRIBUTION",
					"ANOMALY_TREND", "TOP_USERS_BY_RISKSCORE", "TOP_ENTITIES_BY_RISKSCORE" };
			Criteria customizableCriteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"),
					DashboardModules.getEquivalentModuleNames(allowedModuleKeys).toArray(), 8);
			customizableCriteria = customizableCriteria.and(new Criteria(
					Column.getColumn("ADSModuleVsComponent", "COMPONENT_NAME"),
					componentsAllowed, 8));
			JSONObject widgetResponse = WidgetOptions.getWidgetsBasedOnCriteria(customizableCriteria, resourceBundle);
			JSONObject responseObject = new JSONObject();
			JSONObject lhsComponents = widgetResponse.getJSONObject("LHS_COMPONENTS");
			// The LHS_COMPONENTS value put into the reply below is the same object passed here, so
			// any changes made in place carry through.
			Log360UEBADashboardUtil.modifyWidgetParams(lhsComponents);			
			responseObject.put("LHS_COMPONENTS", widgetResponse.getJSONObject("LHS_COMPONENTS"));
			JSONObject cacheObject;
			// Copying the map under its lock keeps a concurrent put from changing it while
			// JSONObject iterates it; the client receives the mapping-key-to-ID pairs, such as
			// {"someKey": 1201}.
			synchronized (UVHCOMPONENTPATTERN_CACHE) {
				cacheObject = new JSONObject(UVHCOMPONENTPATTERN_CACHE);
			}
			responseObject.put("UVHCOMPONENT_CACHE", cacheObject);
			CommonUtil.setResponseText(response, responseObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
}
