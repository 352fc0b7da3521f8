/*
 * Turns local table changes into outgoing sync events. Each path opens an event row with the
 * inherited createRow, appends columns with addColumn and closes it with addRowtoEvent. These
 * calls share builder state, so any helper that adds columns must run between the open and the
 * close. Domain-table adds carry their mapped columns, the controller list and credentials.
 * Qualifying login changes carry role and status, and user-status changes carry status plus login
 * name and domain; all other tables fall through to the inherited publisher.
 */
package com.zoho.za.ueba.server.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.dbsync.DBSyncModulesContainer;
import com.manageengine.ads.fw.dbsync.PublisherImpl;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.StringUtil;
import com.zoho.za.ueba.server.dbsync.handler.DBSyncHandler;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAPublisherImpl extends PublisherImpl 
{
	
	/**
	 * Loaded once when the class initialises; tables without a mapping give a null module name.
	 */
	private static Map<String, String> tableModuleMap = DBSyncModulesContainer.getTableModuleMap();

	
	@Override
	public void addRow(Row row) throws Exception 
	{
		int operation = row.getOperationIndex();
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		List<Object> columnList = row.getColumns();
		// Only adds (operation 1) on the domain table are published; other operations on that
		// table produce no event.
		if( tableName.equalsIgnoreCase(ADSDomainHandler.tableName))
		{
			if(operation == 1)
			{
				createAndAddColumns(row, moduleName, tableName, columnList,operation);
				String domainName = (String) row.get("DOMAIN_NAME");
				for (Object columnName : columnList) 
				{
					JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, (String) columnName.toString());
					if(columnSyncDetails != null) 
					{
						JSONObject column = constructColumn(row, columnSyncDetails);
						addColumn(column.optString("NAME"), column.optString("VALUE"), column.optString("ORIGINAL_VALUE"));
					}
				}
				// The cached controller list is used first, and ADSDomainHandler is queried only
				// when the cache yields no string.
				String dcList = StringUtil.listToString(DBSyncHandler.getDCCache(domainName));
				if(dcList == null)
				{
					dcList = getDCList(domainName);
				}
				addColumn("DCList", dcList , null);
				// Credentials go out as UserName and Password, the keys the executor reads when
				// IsAuthRequired is TRUE.
				setCredentailDetails(row);
				addRowtoEvent();
			}
		}
		else if(tableName.equalsIgnoreCase("AaaLogin"))
		{
			String domainName = (String) row.get("DOMAINNAME");
			// Published for deletes (-1), for operation 3, or for users outside the application
			// domain. For example, an operation 2 update of an application-domain user is not
			// sent.
			if(operation == -1 || operation == 3 || !domainName.equals(CommonUtil.getApplicationDomainName()))
			{
				// A delete is sent as operation 2 rather than -1.
				createAndAddColumns(row, moduleName, tableName, columnList,(operation == -1?2:operation));
				if(domainName.equals(CommonUtil.getApplicationDomainName()))
				{
					addColumn("IS_PRODUCT_USER", "true", null);
				}
				// Role and status columns are added for every published operation except 3.
				if(operation != 3)
				{
					handleTechnicianSync((Long)row.get("USER_ID"));
				}
				addRowtoEvent();
				LogWriter.GENERAL.info("updated domain name : "+domainName+ " handled technician sync");
			}
		}
		else if(tableName.equals("AaaUserStatus"))
		{
			// status rows are published through addRow(Row, List)
		}
		else
		{
			super.addRow(row);
		}
	}

	/**
	 * For AaaUserStatus the column list is ignored, and the event carries TECHNICIAN_STATUS plus
	 * the login's name and domain.
	 */
	@Override
	public void addRow(Row row, List<String> columnList) throws Exception 
	{
		String tableName = row.getOriginalTableName();
		String moduleName = tableModuleMap.get(tableName);
		if(tableName.equals("AaaUserStatus"))
		{
			int operation = row.getOperationIndex();
			createRow(moduleName, operation);
			addColumn("TECHNICIAN_STATUS", (String)row.get("STATUS"), null);
			handleTechnicianStatusSync((Long)row.get("USER_ID"));
			addRowtoEvent();
		}
		else
		{
			super.addRow(row, columnList);
		}
	}

	/**
	 * Joins the user to its delegated roles and to its status row. Only the first ADSRoles row is
	 * used, so RoleDetails is a one-element JSON array; for example, role Admin gives ["Admin"].
	 */
	private void handleTechnicianSync(Long userID) throws Exception 
	{
			JSONArray rolesArray = new JSONArray();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			selectQuery.addJoin(new Join("AaaUser", "ADSTechnicianDelegatedRoles", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			selectQuery.addJoin(new Join("ADSTechnicianDelegatedRoles", "ADSRoles", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, 1));
			selectQuery.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), (Object) userID, 0);
			selectQuery.addSelectColumn(Column.getColumn("ADSRoles", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUserStatus", "*"));
			selectQuery.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Row row = dataObject.getFirstRow("ADSRoles");
			rolesArray.put((Object) row.get("ROLE_NAME"));
			Row aaauserStatusRow = dataObject.getFirstRow("AaaUserStatus");
			addColumn("TECHNICIAN_STATUS", (String)aaauserStatusRow.get("STATUS"), null);
			addColumn("RoleDetails", rolesArray.toString(), null);
	}

	/**
	 * Looks up the user's login row; IS_PRODUCT_USER is "true" only when its domain equals the
	 * application domain.
	 */
	private void handleTechnicianStatusSync(Long userId) throws Exception 
	{
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), (Object)userId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", criteria);
			Row aaaLoginRow = dataObject.getFirstRow("AaaLogin");
			String domainName  = (String) aaaLoginRow.get("DOMAINNAME");
			addColumn("IS_PRODUCT_USER",  domainName.equals(CommonUtil.getApplicationDomainName()) ? "true" : "false" , null);
			addColumn("NAME", (String)aaaLoginRow.get("NAME"), null);
			addColumn("DOMAINNAME", (String)aaaLoginRow.get("DOMAINNAME"), null);
	}

	/**
	 * Builds NAME from MODULE_COLUMN_NAME and passes both the current and original values through
	 * DBSyncModulesContainer.getColumnValue. A null result is stored as JSONObject.NULL, so VALUE
	 * and ORIGINAL_VALUE are always present.
	 */
	protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) throws Exception 
	{
		JSONObject result = new JSONObject();
		Object value = null;
		Object originalValue  = row.getOriginalValue(columnSyncDetails.optString("COLUMN_NAME", null));
		if(columnSyncDetails != null) 
		{
			value = row.get(columnSyncDetails.optString("COLUMN_NAME", null));
			String stringValue = value == null ? null : value.toString();
			value = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(),columnSyncDetails.optString("COLUMN_NAME", null),stringValue,columnSyncDetails);
			
			stringValue = originalValue == null ? null : originalValue.toString();
			originalValue = DBSyncModulesContainer.getColumnValue(row.getOriginalTableName(),columnSyncDetails.optString("COLUMN_NAME", null),stringValue,columnSyncDetails);
		}
		
		result.put("NAME", columnSyncDetails.optString("MODULE_COLUMN_NAME", null));
		if(value != null)
		{
			result.put("VALUE", value.toString());
		}
		else
		{
			result.put("VALUE", JSONObject.NULL);
		}
		if(originalValue != null)
		{
			result.put("ORIGINAL_VALUE", originalValue.toString());
		}
		else
		{
			result.put("ORIGINAL_VALUE", JSONObject.NULL);
		}
		return result;
	}
	/**
	 * Fallback used when the controller cache yields nothing.
	 */
	private static String getDCList(String domainName) 
	{
		List<String> dcList = ADSDomainHandler.getDCList(domainName);
		return StringUtil.listToString(dcList);
	}
	
	/**
	 * With no credential id, empty UserName and Password are sent. With an id but no stored
	 * credential, neither column is added. Exceptions are logged and swallowed, so the event is
	 * still published.
	 */
	private void setCredentailDetails(Row row)
	{
		try
		{
			Long credentialId = (Long) row.get("CREDENTIAL_ID");
			if(credentialId != null)
			{
				JSONObject credential = ADSDomainHandler.getCredential(credentialId);
				if(credential != null )
				{
					addColumn("UserName", credential.optString("USER_NAME", null), null);
					addColumn("Password", credential.optString("PASSWORD", null), null);
				}
			}
			else
			{
				addColumn("UserName", "", null);
				addColumn("Password", "", null);
			}
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
		
	/**
	 * Columns without sync details are skipped. A JSONObject.NULL value or original value makes
	 * optString return its default, so it is sent as the text "null".
	 */
	private void createAndAddColumns(Row row, String moduleName, String tableName, List<Object> columnList, int operation) throws Exception 
	{
		createRow(moduleName, operation);
		for(Object columnName : columnList)
		{
			JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, (String) columnName.toString());
			if(columnSyncDetails != null) 
			{
				JSONObject column = constructColumn(row, columnSyncDetails);
				addColumn(column.getString("NAME"),column.optString("VALUE", "null"),column.optString("ORIGINAL_VALUE", "null"));
			}
		}
	}
}
