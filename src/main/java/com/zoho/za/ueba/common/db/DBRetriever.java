/*
 * Runs a SelectQuery and copies the result rows into caller-supplied JSON or map containers. The
 * executeQueryRelAPI overloads open their own connection through RelationalAPI and close it with
 * DBUtil in a finally block. The executeQueryCV overloads instead go through the TableViewManager
 * bean and read a CVTableModel. Every method logs any exception and returns false instead of
 * throwing, so callers must check the result and may get partly filled output.
 */
package com.zoho.za.ueba.common.db;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBRetriever {
	private DBRetriever() {
	}

	/**
	 * Copies only the first row, keyed by column name. With no rows, returnObject is left
	 * untouched and true is returned. A null column value adds no key, because org.json put with
	 * null removes the key.
	 */
	public static boolean executeQueryRelAPI(SelectQuery query, JSONObject returnObject) {
		boolean retValue = true;
		
			Connection connection =null;
			DataSet dataset =null;
			try 
			{
				// Each call takes its own connection, which is released in the finally block even
				// when the query fails.
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query,connection);
				int columncount = dataset.getColumnCount();
				if (dataset.next()) {
					// DataSet column indexes start at 1, so the loop runs from 1 to columncount
					// inclusive.
					for (int i = 1; i <= columncount; i++) {
						returnObject.put(dataset.getColumnName(i), dataset.getValue(i));
					}
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				retValue = false;
			}
			finally{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		return retValue;
	}

	/**
	 * Appends one JSONObject per row. If an exception occurs partway, the rows already appended
	 * stay in returnArray.
	 */
	public static boolean executeQueryRelAPI(SelectQuery query, JSONArray returnArray) {
		boolean retValue = true;
			
		Connection connection =null;
        DataSet dataset =null;
			try 
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query,connection);
				int columncount = dataset.getColumnCount();
				while (dataset.next()) {
					JSONObject object = new JSONObject();
					for (int i = 1; i <= columncount; i++) {
						object.put(dataset.getColumnName(i), dataset.getValue(i));
					}
					returnArray.put(object);
				}
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				retValue = false;
			}
			finally{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		return retValue;
	}

    public static boolean executeQueryCV(SelectQuery query, List<Map<String, Object>> returnList) {
        try {
            // Passes a throwaway id list with the flag false, so no ENTITY_ID parsing happens.
            return executeQueryCV(query,returnList,new ArrayList(),false);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

	/**
	 * Fills returnList with one HashMap per row. Null cells become JSONObject.NULL so the key
	 * stays present. When isEntityIdListNeeded is true, every row must have an ENTITY_ID; a
	 * missing one throws NullPointerException, and the method returns false with the earlier rows
	 * already added. If the query has no lastupdate column, LAST_UPDATE is still stored, holding a
	 * plain Java null.
	 */
	public static boolean executeQueryCV(SelectQuery query, List<Map<String,Object>> returnList, List<Long> entityIds, boolean isEntityIdListNeeded) {
		try {
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			Column[] columns = model.getColumns();
			for (int i =0 ; i < rowcount; i++) {
				@SuppressWarnings("unchecked")
				HashMap<Column, Object> row = (HashMap<Column, Object>) model.getRow(i);
				HashMap<String,Object> obj = new HashMap<>();
				for (Column column : columns) 
				{
					// The key is the column's own alias, falling back to the alias of the
					// underlying column.
					String colName = column.getColumnAlias()!= null? column.getColumnAlias() : column.getColumn().getColumnAlias();
					obj.put(colName,row.get(column) != null ? row.get(column) : JSONObject.NULL);
				}
                // the lastupdate column is returned under the LAST_UPDATE key
                obj.put("LAST_UPDATE",obj.remove("lastupdate"));
				if(isEntityIdListNeeded)
					entityIds.add(Long.parseLong(obj.get("ENTITY_ID").toString()));
                returnList.add(obj);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
		return true;
	}


	/**
	 * The same as the map version, but it builds JSONObjects and does no LAST_UPDATE renaming or
	 * entity id collection.
	 */
	public static boolean executeQueryCV(SelectQuery query, JSONArray returnArray) {
		try {
			CustomViewRequest cvRequest = new CustomViewRequest(query);
			CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
			ViewData viewData = cvManager.getData(cvRequest);
			CVTableModel model = (CVTableModel) viewData.getModel();
			int rowcount = model.getRowCount();
			Column[] columns = model.getColumns();
			for (int i =0 ; i < rowcount; i++) {
				@SuppressWarnings("unchecked")
				HashMap<Column, Object> row = (HashMap<Column, Object>) model.getRow(i);
				JSONObject object = new JSONObject();
				for (Column column : columns)
				{
					String colName = column.getColumnAlias()!= null? column.getColumnAlias() : column.getColumn().getColumnAlias();
					// JSONObject.NULL is needed here, because putting a Java null would drop the
					// key from the row object.
					object.put(colName,row.get(column) != null ? row.get(column) : JSONObject.NULL);
				}
				returnArray.put(object);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
		return true;
	}
}
