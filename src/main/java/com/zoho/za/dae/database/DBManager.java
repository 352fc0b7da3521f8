/*
 * Static helpers that turn table names, column arrays, JSON criteria and group-by lists into
 * persistence-layer queries and run them. Criteria arrive as a JSON array of objects, each with a
 * column, a value and an integer condition. The select, update and delete methods AND these
 * together in array order, and formCriteriaMap builds that shape from a map. Reads go through
 * executeSELECTQuery, whose row iterator the single-result and all-rows helpers consume. Writes
 * build rows or update queries directly.
 */
package com.zoho.za.dae.database;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBManager {

    public static Object getSingleResult(String table, String[] column, JSONArray criteria, List<String> groupList, String selcol) throws Exception{
		try
		{
			Iterator<?> it = executeSELECTQuery(table, column, criteria, groupList);
			// Only the first returned row is read, and an empty result gives null instead of an
			// exception.
			if(it.hasNext())
			{
				
					Row row = (Row) it.next();
					return row.get(selcol);
			}
			else
				return null; 
		}
		catch(Exception exception)
		{
			throw exception;
		}	
	}
	
	public static String getSingleStringResult(String table, String[] column, JSONArray criteria, List<String> groupList, String selcol) throws Exception{
		// Starts as the empty string, which is what comes back when no row matches. With several
		// rows the loop overwrites it each time, so the last row's value wins. The cast needs
		// selcol to hold a String.
		String result = "";
		try
		{
			Iterator<?> it = executeSELECTQuery(table, column, criteria, groupList);
			while(it.hasNext())
			{
				
					Row row = (Row) it.next();
					result = (String)row.get(selcol);
			}
		}
		catch(Exception exception)
		{
			throw exception;
		}
		return result;
	}
	
	public static JSONArray getAllRows(String table, String[] columns, JSONArray criteria, List<String> groupbylist) throws Exception{
		JSONArray array = new JSONArray();
		try
		{
			Iterator<?> it = executeSELECTQuery(table, columns, criteria, groupbylist);
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				JSONObject obj = new JSONObject();
				// Only the names in columns become JSON keys, and the same array is the select
				// list. For example, columns {"A","B"} gives one object per row with keys A and B.
				// A null cell leaves its key out, because put with a null value removes the key.
				for(int i = 0; i < columns.length; i++)
				{
					obj.put(columns[i], row.get(columns[i]));
				}
				array.put(obj);
			}
			return array;
		}
		catch(Exception exception)
		{
			throw exception;
		}
	}
	
	public static HashSet<String> getSingleRow(Iterator<?> it, String dimensiontarget) throws Exception{
		// Collects the String value of dimensiontarget from every row the iterator yields. Because
		// the result is a HashSet, repeated values collapse to one entry and row order is lost.
		// The iterator is used up afterwards.
		HashSet<String> result = new HashSet<String>();
		try
		{
			
			while(it.hasNext())
			{
				Row row = (Row) it.next();
				String value = (String)row.get(dimensiontarget);
				result.add(value);
			}
			return result;
		}
		catch(Exception exception)
		{
			throw exception;
		}
	}
	public static void executeINSERTQuery(String tableName, Map<String,Object> values) throws Exception
	{
		// Each map entry sets one column of a single new row, and the row is added through a
		// writable data object in one add call.
		Row row = new Row(tableName);
		for(Map.Entry<String,Object> entry : values.entrySet()){
			row.set(entry.getKey(), entry.getValue());       
		}
    DataObject dataObject = new WritableDataObject();
    try
    {
    	dataObject.addRow(row);
    	DataAccess.add(dataObject);
    }	
    
    catch(Exception exception)
    {
    	throw exception;
    }

	}
	
	public static void executeBatchINSERTQuery(String tableName, Set<Map<String,Object>> valuesSet) throws Exception
	{
		// All rows go into one data object and one add call. Since the input is a Set, equal maps
		// appear only once.
		DataObject dataObject = new WritableDataObject();
		for(Map<String,Object> values : valuesSet){
			Row row = new Row(tableName);
			for(Map.Entry<String,Object> entry : values.entrySet()){
				row.set(entry.getKey(), entry.getValue());       
			}
			dataObject.addRow(row);
		}
    try
    {
    	DataAccess.add(dataObject);
    }	
    
    catch(Exception exception)
    {
    	throw exception;
    }

	}


	public static Iterator<?> executeSELECTQuery(String table, String[] column, JSONArray criteria, List<String> groupbylist) throws Exception
	{
		Iterator<?> it = null;
		try
		{	
			Persistence persistence=(Persistence) BeanUtil.lookup("Persistence");
	        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
	        if(column!=null)
	        {
	        	for(int i=0;i<column.length;i++)
	        	sq.addSelectColumn(Column.getColumn(table, column[i]));
	        }
	        if(criteria != null)
	        {
	        	// A non-null criteria needs at least one object: index 0 seeds c1 and each later
	        	// object is ANDed on. For example,
	        	// [{column:A,value:5,condition:0},{column:B,value:x,condition:0}] yields the A
	        	// criterion AND the B criterion. The (int) cast unboxes, so condition must be
	        	// stored as an Integer.
	        	JSONObject jsonobj = criteria.getJSONObject(0);
	        	Criteria c1 = new Criteria(Column.getColumn(table,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
	        	for(int i = 1 ; i < criteria.length(); i++)
	        	{
	        		jsonobj = criteria.getJSONObject(i);
	        		Criteria c2 = new Criteria(Column.getColumn(table,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
	        		c1 = c1.and(c2);
	        	}
	        	sq.setCriteria(c1);
	        }
	        if(groupbylist != null){
	        	// Each group-by name becomes a plain Column of the same table.
	        	List<Column> groupList = new ArrayList();
	        	for(int i=0;i<groupbylist.size();i++){
		            groupList.add(new Column(table,groupbylist.get(i)));
	        	}
	        	GroupByClause gr = new GroupByClause(groupList);
	        	sq.setGroupByClause(gr);
	        }
	        DataObject dobj=persistence.get(sq);
	        // Only rows of the named table are taken from the result, and callers get an iterator
	        // rather than a list.
	        it = dobj.getRows(table);
			return it;
		}
		catch(Exception exception)
		{
			throw exception;
		}	
	}
	
	public static Persistence getPersistence() throws Exception{
		// Looks up the same named bean that executeSELECTQuery uses.
		return (Persistence) BeanUtil.lookup("Persistence");	
	}
	
	public static boolean isEmpty(String tableName) throws Exception
	{
		boolean status = true;
		try
		{
			 // A null criteria fetches the whole table, and the result is whether that data object
			 // has no rows.
			 status = DataAccess.get(tableName, (Criteria) null).isEmpty();
			 return status;
		}
		catch(Exception exception)
		{
			throw exception;
		}
	}
	
	public static SelectQuery setColumn(SelectQuery sq , String column[],String checkTable)
	{
		// Adds each name as a select column of checkTable. It returns the same query object, so it
		// can be chained with setCriteria and setGroupBy.
		if(column!=null)
        {
			List<Column> colList = new ArrayList();
        	for(int i=0;i<column.length;i++)
        	sq.addSelectColumn(Column.getColumn(checkTable, column[i]));
        	sq.addSelectColumns(colList);
        }
		return sq;
	}
	public static SelectQuery setCriteria(SelectQuery sq, JSONArray criteria,String checkTable) throws Exception
	{
		if(criteria != null)
        {
        	try
        	{ 
				// Follows the same criteria rule as the query methods, with each column resolved
				// against checkTable.
				JSONObject jsonobj = criteria.getJSONObject(0);
				Criteria c1 = new Criteria(Column.getColumn(checkTable,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
				for(int i = 1 ; i < criteria.length(); i++)
				{
					jsonobj = criteria.getJSONObject(i);
					Criteria c2 = new Criteria(Column.getColumn(checkTable,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
					c1 = c1.and(c2);
				}
				sq.setCriteria(c1);
			}
        	catch(Exception exception)
    		{
        		throw exception;
    		}
        }
		return sq;
	}
	
	public static SelectQuery setGroupBy(SelectQuery sq, List<String> groupbylist,String checkTable){
		if(groupbylist != null){
        	List<GroupByColumn> groupList=new ArrayList<GroupByColumn>();
        	for(int i=0;i<groupbylist.size();i++){
            // Unlike executeSELECTQuery, this wraps each column in a GroupByColumn that carries a
            // true flag.
            groupList.add(new GroupByColumn(new Column(checkTable,groupbylist.get(i)),true));
        	}
        	GroupByClause gr = new GroupByClause(groupList);
        	sq.setGroupByClause(gr);
        }
		return sq;
	}
	public static void executeUPDATEQuery(String table, JSONArray criteria, String columnToReplace, Object newValue ) throws Exception
	{
		try
		{
			Persistence per = CommonUtil.getPersistence();
	        UpdateQuery s = new UpdateQueryImpl(table);
	        // With null criteria no criterion is set on the query. A non-null array follows the
	        // index-0 seeding and AND rule.
	        if(criteria != null)
	        {
	        	JSONObject jsonobj = criteria.getJSONObject(0);
	        	Criteria c1 = new Criteria(Column.getColumn(table,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
	        	for(int i = 1 ; i < criteria.length(); i++)
	        	{
	        		jsonobj = criteria.getJSONObject(i);
	        		Criteria c2 = new Criteria(Column.getColumn(table,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
	        		c1 = c1.and(c2);
	        	}
	        	s.setCriteria(c1);
	        }
	        // Only this one column changes, and newValue is written unchanged for every row the
	        // criteria select.
	        s.setUpdateColumn(columnToReplace, newValue);
	        per.update(s);
		}
		catch(Exception exception)
		{
			throw exception;
		}
	}
	public static void executeUPDATEQuery(String table, JSONArray criteria, Map<String,Object> columnValues) throws Exception
	{
		try
		{
			Persistence per=(Persistence) BeanUtil.lookup("Persistence");
	        UpdateQuery updateQuery = new UpdateQueryImpl(table);
	        if(criteria != null)
	        {
	        	JSONObject jsonobj = criteria.getJSONObject(0);
	        	Criteria c1 = new Criteria(Column.getColumn(table,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
	        	for(int i = 1 ; i < criteria.length(); i++)
	        	{
	        		jsonobj = criteria.getJSONObject(i);
	        		Criteria c2 = new Criteria(Column.getColumn(table,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
	        		c1 = c1.and(c2);
	        	}
	        	updateQuery.setCriteria(c1);
	        }
	        // Each map entry becomes one set column in the same update query, so all the columns
	        // change through a single update call.
	        for(Map.Entry<String,Object> entry : columnValues.entrySet()){
	        	updateQuery.setUpdateColumn(entry.getKey(), entry.getValue());
			}    
	        per.update(updateQuery);
		}
		catch(Exception exception)
		{
			throw exception;
		}
	}
	public static void executeDELETEQuery( String table , JSONArray criteria ) throws Exception
	{
		try
		{
			// With null criteria c1 stays null and every row of the named table is deleted.
			Criteria c1 = null;
			if(criteria != null)
        	{
        		// An empty array is not treated like null: reading index 0 fails, and nothing is
        		// deleted.
        		JSONObject jsonobj = criteria.getJSONObject(0);
        		c1 = new Criteria(Column.getColumn(table,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
        		for(int i = 1 ; i < criteria.length(); i++)
        		{
        		    jsonobj = criteria.getJSONObject(i);
        		    Criteria c2 = new Criteria(Column.getColumn(table,jsonobj.getString("column")), jsonobj.get("value"), (int) jsonobj.get("condition"));
        		    c1 = c1.and(c2);
        		}
        	}
        	if(c1 == null)
        		DataAccess.delete(new DeleteQueryImpl(table));
        	else
        		DataAccess.delete(c1);
    	}
    	catch(Exception exception)
    	{
    		throw exception;
    	}
	}
	
	public static JSONArray formCriteriaMap(Map<String,Object> criteriaMap) throws Exception {
		JSONArray array = new JSONArray();
	    for(Map.Entry<String,Object> entry : criteriaMap.entrySet()){
	    	try
        	{
		    	JSONObject obj = new JSONObject();
		    	obj.put("column",entry.getKey());
		    	obj.put("value",entry.getValue());
		    	// Condition 0 is written for every entry, so all criteria built here share one
		    	// comparison kind. For example, {A=5} gives [{column:A,value:5,condition:0}].
		    	// Array order follows the map's iteration order, and an empty map yields an empty
		    	// array.
		    	obj.put("condition",0);
	    		array.put(obj);
	    	}
	    	catch(Exception exception)
    		{
	    		throw exception;
    		}
		}
		return array;
	}
}
