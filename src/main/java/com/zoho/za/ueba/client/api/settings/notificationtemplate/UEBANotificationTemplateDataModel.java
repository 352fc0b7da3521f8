/*
 * Narrows the notification template table for the requesting user and turns the table's search
 * request into database criteria. getDefaultCriteria adds a share-type restriction only for
 * non-administrators. addSearchCriteria folds every usable search condition into one AND criteria
 * and hands it to the table adapter once, after the loop.
 */
package com.zoho.za.ueba.client.api.settings.notificationtemplate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.manageengine.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.manageengine.ads.fw.common.db.DBUtil;
import com.manageengine.ads.fw.common.notificationtemplates.NotificationTemplateDataModel;
import com.manageengine.ads.fw.common.response.BaseStatusCode;
import com.manageengine.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.manageengine.ads.fw.common.table.constants.SearchType;
import com.manageengine.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UEBANotificationTemplateDataModel extends NotificationTemplateDataModel {
	
	/**
	 * Non-administrators are limited to templates whose share type is -1
	 */
	@Override
	public Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		// Stays null for administrators, so no default restriction is applied to them.
		Criteria criteria = null;
		try {
			Long userId = requestHandler.getUserID();
			if(!UEBATechnicianHandler.isAdministrator(userId)) {
				criteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), Integer.valueOf(-1), 0);
			}
		}
		catch(Exception ex) {
			LogWriter.EXCEPTION.severe( LogWriter.getStackTrace(ex));
		}
		return criteria;
	}
	
	@Override
	public void addSearchCriteria(ClientRequestHandler requestHandler,ClientTableDBRequestHandler tableRequestHandler,ClientTableDBDataAdapter emberTableAdapter,SearchType searchType) throws IllegalAccessError, JSONException{
		try {
			// getJSONObject and getJSONArray throw when SEARCH or SEARCH_DATA is absent. The catch
			// below then logs the error, and no criteria is added.
			JSONObject searchRequest = tableRequestHandler.getJSONObject("SEARCH");
			JSONArray searchData = searchRequest.getJSONArray("SEARCH_DATA");
			Criteria searchCriteria = null;
			for(int i=0; i<searchData.length(); i++) {
				JSONObject currCondition = searchData.getJSONObject(i);
				String columnId = currCondition.optString("ID",null);
				String value = currCondition.optString("VALUE",null);
				// A condition missing ID or VALUE is skipped rather than failing the whole search.
				if((columnId != null) && (value != null)) {
					if(columnId.equals("ADSNotificationTemplatesModules_MODULE_DISPLAY_NAME")) {
						// A value of -1 on the module or mode column means no filter, so the
						// condition adds nothing.
						if( ! value.equalsIgnoreCase("-1") ) {
							searchCriteria = DBUtil.andCriteria(new Criteria[] {searchCriteria,new Criteria(Column.getColumn("ADSNotificationTemplatesModules", "MODULE_NAME"), value, 0, false)});
						}
					}
					else if(columnId.equals("ADSNotificationTemplates_NOTIFICATION_MODE")) {
						if( ! value.equalsIgnoreCase("-1") ) {
							searchCriteria = DBUtil.andCriteria(new Criteria[] {searchCriteria,new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_MODE"), value, 0)});
						}
					}
					else {
						// column ids have the form <table>_<column>
						String[] tableColumnDetails = columnId.split("_", 2);
						// Splitting on the first underscore keeps any later underscores in the
						// column name, so ADSNotificationTemplates_TEMPLATE_NAME gives table
						// ADSNotificationTemplates and column TEMPLATE_NAME. An id with no
						// underscore throws on index 1, and then no search criteria at all is
						// added.
						searchCriteria = DBUtil.andCriteria(new Criteria[] {searchCriteria,new Criteria(Column.getColumn(tableColumnDetails[0], tableColumnDetails[1]), value, 12, false)});
					}
				}
			}
			emberTableAdapter.addCriteria(searchCriteria);

		}
		catch(Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
}
