/*
 * Imports one domain's Active Directory users, groups, group memberships and primary-group
 * attributes into per-domain temporary tables, then merges them into the permanent tables.
 * initialize(domainName, objectTypes, ...) first recreates a temp table for every type. Then, per
 * type, initialize(objectType, ...) sets currObjectType and a fresh BatchDump thread. addRow
 * queues rows, and queuePopHandler writes each through SyncUtil and StaticGroupsSync, handing full
 * batches to BatchDump. waitForCompletion(type) stops that thread, flushes what is left, merges
 * changed columns and drops the temp table; waitForCompletion() finally reports the shared status
 * key.
 */
package com.zoho.za.ueba.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.adsync.ADSyncDefaultImpl;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.peergroups.AttributeHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.server.adsync.peergroups.StaticGroupsSync;
import com.zoho.za.ueba.server.dump.DumpQueue;
import com.zoho.za.ueba.server.queue.UEBASyncQueue;
import com.zoho.za.ueba.server.users.UIMProcessor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class SyncImpl extends ADSyncDefaultImpl implements UEBASyncQueue.SyncQueuePopper<Properties, String>
{
	/**
	 * Background writer for the current object type; a new one is made in each
	 * initialize(objectType, ...) call because a Java Thread can be started only once.
	 */
	private BatchDump usersDBDump;
	private UEBASyncQueue<Properties> syncQueue;
	private SyncUtil sync;
	private StaticGroupsSync staticGroupsSync;
	long domainId;
	/**
	 * Set per object type; decides which SyncUtil update queuePopHandler runs and which batch
	 * BatchDump writes.
	 */
	String currObjectType; 
	/**
	 * Status key reported by waitForCompletion(); starts as the completed key and is overwritten
	 * by handleError or by a failing waitForCompletion(type).
	 */
	private String status;
	JSONObject initiator;
	boolean isFullSync;


	public SyncImpl(long domainId, JSONObject initiator, boolean isRecycleBinEnabled)
	{
		this.domainId = domainId;
		this.syncQueue = new UEBASyncQueue<Properties>(100);
		this.sync = new SyncUtil(domainId, isRecycleBinEnabled);
		this.staticGroupsSync = new StaticGroupsSync(domainId);
		status="ueba.import_users.completed";
		this.initiator = initiator;
		this.isFullSync = false;
	
	}
	
	@Override
	public String initialize(String objectType, boolean isFullSync, String searchString,ArrayList objectAttrib,String baseDN) {
		try
		{
			this.isFullSync = isFullSync;
			currObjectType = objectType;
			LogWriter.ADSYNC.info("Initializing ADSync tables...");
			// Resets the table writer so the new object type starts with an empty batch.
			sync.dbImporter.tableWriterInit(domainId, currObjectType);
			usersDBDump = new BatchDump();
			// primaryGroupAttr shares the group-member temp table, which
			// waitForCompletion("groupMember") drops at its end, so it is dropped and recreated
			// here before these rows arrive.
			if(objectType.equalsIgnoreCase("primaryGroupAttr")){
				String tableName = "UEBADomainGroupMemberDetails";
				List<String> currCols = new ArrayList();
				currCols.add("MEMBER_ID");
				currCols.add("OBJECT_GUID");
				currCols.add("GROUP_MEMBER_OBJECTGUID");
				currCols.add("ENTITY_ID");
				currCols.add("DISTINGUISHED_NAME");
				DBUtil.dropTempTable(DBUtil.getTempTableName(tableName + "_" + domainId));
				DBUtil.createTable(tableName, "_" + domainId + "_temp", currCols, false,false,null);
			}
			
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// The search filter is passed back unchanged.
		return searchString;
	}

	@Override
	public void initialize(String domainName, ArrayList objectTypes, boolean isFullSync)
	{
		try
		{
			String tableName = "";
			for(int i = 0 ; i < objectTypes.size() ; i++)
			{
				List<String> currCols = new ArrayList();
				String type = (String)objectTypes.get(i);
				// Only user, custom_user, group, groupMember and primaryGroupAttr set a table and
				// columns; the drop and create below run for every entry regardless.
				if(type.equalsIgnoreCase("user") || type.equalsIgnoreCase("custom_user"))
				{
					// The user table name already carries the domain id, so the suffixes at the
					// drop and create differ from the other types.
					tableName = "UEBAADUserDetails"+"_"+domainId;
					currCols.add("UNIQUE_ID");
					currCols.add("ENTITY_ID");
					currCols.add("OBJECT_GUID");
					currCols.add("OBJECT_SID");
					currCols.add("NAME");
					currCols.add("DISPLAY_NAME");
					currCols.add("DISTINGUISHED_NAME");
					currCols.add("SAMACCOUNT_NAME");
					currCols.add("USERPRINCIPAL_NAME");
					currCols.add("EMAIL_ID");
					currCols.add("IS_DELETED");
					currCols.add("IMAGE_PATH");
					// Per-domain tables are created only when this is the domain's first sync.
					if(DomainTablesHandler.isInitSync(domainId))
					{
						LogWriter.ADSYNC.info("Init backup for domain "+domainName+", creating tables");
						DomainTablesHandler.createDomainTables(domainId);
					}
					
					List<String> currUniqueCols = new ArrayList<String>();
					currUniqueCols.add("ENTITY_ID");
					currUniqueCols.add("ENTITY_NAME");
					currUniqueCols.add("DOMAIN_NAME");
					currUniqueCols.add("ENTITY_TYPE");
					currUniqueCols.add("SOURCE");
					currUniqueCols.add("IS_WATCHLISTED");
					currUniqueCols.add("IS_DELETED");
					currUniqueCols.add("IS_HIDDEN");
					currUniqueCols.add("TOP_ENTITIES_MODEL_ID");
					
					// User imports also stage rows for the unique-entities table, merged and
					// dropped in waitForCompletion(type).
					DBUtil.dropTempTable(DBUtil.getTempTableName("UEBAUniqueEntitiesTable" +"_"+domainId));
					DBUtil.createTable("UEBAUniqueEntitiesTable", "_"+domainId+"_temp", currUniqueCols, false,false,null);
				}	
				else if(type.equalsIgnoreCase("group"))
				{
					tableName = "UEBADomainGroupDetails";
					currCols.add("GROUP_ID");
					currCols.add("OBJECT_GUID");
					currCols.add("OBJECT_SID");
					currCols.add("SAMACCOUNT_NAME");
					currCols.add("DISTINGUISHED_NAME");
					currCols.add("GROUPTYPE");
					currCols.add("CREATED_ON");
					currCols.add("CHANGED_ON");
					currCols.add("MANAGED_BY_DN");
					currCols.add("IS_WATCHLISTED");
					currCols.add("DOMAIN_NAME");
					currCols.add("OBJECT_CLASS");
					currCols.add("IS_DELETED");
					
				}
				else if(type.equalsIgnoreCase("groupMember") || type.equalsIgnoreCase("primaryGroupAttr"))
				{
					tableName = "UEBADomainGroupMemberDetails";
					currCols.add("MEMBER_ID");
					currCols.add("OBJECT_GUID");
					currCols.add("GROUP_MEMBER_OBJECTGUID");
					currCols.add("ENTITY_ID");
					currCols.add("DISTINGUISHED_NAME");
					
				}
				// For domain 5, a user pass drops the temp of "UEBAADUserDetails_5" and creates
				// "UEBAADUserDetails_5" with suffix "_temp"; a group pass drops the temp of
				// "UEBADomainGroupDetails_5" and creates "UEBADomainGroupDetails" with suffix
				// "_5_temp".
				DBUtil.dropTempTable(DBUtil.getTempTableName(tableName + ((!type.equalsIgnoreCase("user")&& !type.equalsIgnoreCase("custom_user"))?"_"+domainId:"")));
				DBUtil.createTable(tableName, ((!type.equalsIgnoreCase("user")&& !type.equalsIgnoreCase("custom_user"))?"_"+domainId+"_temp":"_temp"), currCols, false, false, null);
				
			}
			staticGroupsSync.initialize();
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}	
	@Override
	public void addRow(Properties prop) 
	{
		// Passes this object as the popper, so queued rows are handled by queuePopHandler.
		syncQueue.insertSyncQueue(prop, this);
	}

	@Override
	public void handleDeletedObjects(String arg0) {
		LogWriter.ADSYNC.info("In handleDeletedObjects");
	}

	@Override
	public boolean isCompleted()
	{
		// Always reports not completed.
		return false;
	}

	@Override
	public void postNativeUpdation(Hashtable arg0)
	{
		LogWriter.ADSYNC.info("In postNativeUpdation");
	}

	@Override
	public void updateOtherObjects(Properties arg0) {
		LogWriter.ADSYNC.info("In updateOtherObjects");
	}

	/**
	 * Final step after every object type: waits for static-group work, saves status (a failure key
	 * if any step set one) and then removes the domain's custom object.
	 */
	@Override
	public void waitForCompletion() 
	{
		LogWriter.ADSYNC.info("Updating completion status...");
		staticGroupsSync.waitForCompletion();
		SyncInitiator.updateSyncStatus(domainId,status,initiator);
		AttributeHandler.deleteCustomObject(domainId);
	}
	
	@Override
	public boolean waitForCompletion(String type) 
	{	
		try
		{
			// Setting syncDone and then notifying wakes a thread blocked in waitQueue, so
			// waitOrNotify sees an empty, finished queue and run exits; join waits until every
			// queued batch is written. After the field is set to null, queueProcessing hands off
			// nothing more.
			if(usersDBDump.isAlive()) {
				
				usersDBDump.syncDone = true;
				usersDBDump.dumpQueue.notifyQueue();
				usersDBDump.join();
				usersDBDump = null;
			}
			// Drains rows still queued; they accumulate in sync, because no further hand-off to a
			// thread happens.
			syncQueue.emptySyncQueue(this);
			// Writes the last partial batch on this thread.
			sync.dumpToDB(type);
			List<String> columns = new ArrayList();
			String tableName = "";
			String tempTableName = "";
			if(type.equalsIgnoreCase("user") || type.equalsIgnoreCase("custom_user"))
			{
				tableName = "UEBAADUserDetails"+ "_" +domainId;
				tempTableName = DBUtil.getTempTableName(tableName);
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tempTableName));
				query.addSelectColumn(Column.getColumn(tempTableName, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				// Columns are listed only when the temp table has rows, so an empty import skips
				// updateDB but still drops the temp table at the end.
				if(!dobj.isEmpty())
				{
					columns.add("OBJECT_SID");
					columns.add("NAME");
					columns.add("DISPLAY_NAME");
					columns.add("DISTINGUISHED_NAME");
					columns.add("SAMACCOUNT_NAME");
					columns.add("USERPRINCIPAL_NAME");
					columns.add("EMAIL_ID");
					columns.add("IS_DELETED");
					columns.add("IMAGE_PATH");
				}
				
				SelectQueryImpl uniqueQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"+"_"+domainId+"_temp"));
				uniqueQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable"+"_"+domainId+"_temp", "*"));
				DataObject uniqueDobj = CommonUtil.getPersistence().get(uniqueQuery);
				if(!uniqueDobj.isEmpty())
				{
					List<String> uniqueUpdateColumns = new ArrayList<String>();
					uniqueUpdateColumns.add("ENTITY_NAME");
					uniqueUpdateColumns.add("IS_DELETED");
					// Only the entity name and deleted flag are merged into the unique-entities
					// table.
					DBUtil.updateDB("UEBAUniqueEntitiesTable", DBUtil.getTempTableName("UEBAUniqueEntitiesTable" +"_"+domainId), uniqueUpdateColumns);
				}
				DBUtil.dropTempTable(DBUtil.getTempTableName("UEBAUniqueEntitiesTable" +"_"+domainId));
				// Runs after the unique-entities merge.
				UIMProcessor.getInstance().addOrUpdateADUsersForUIM(domainId);
			}
			else if (type.equalsIgnoreCase("group"))
			{
				tableName = "UEBADomainGroupDetails";
				tempTableName = DBUtil.getTempTableName(tableName + "_" + domainId);
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tempTableName));
				query.addSelectColumn(Column.getColumn(tempTableName, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				if(!dobj.isEmpty())
				{
					columns.add("OBJECT_GUID");
					columns.add("OBJECT_SID");
					columns.add("SAMACCOUNT_NAME");
					columns.add("DISTINGUISHED_NAME");
					columns.add("GROUPTYPE");
					columns.add("CREATED_ON");
					columns.add("CHANGED_ON");
					columns.add("MANAGED_BY_DN");
					columns.add("IS_WATCHLISTED");
					columns.add("DOMAIN_NAME");
					columns.add("OBJECT_CLASS");
					columns.add("IS_DELETED");
				}
			}
			else if(type.equalsIgnoreCase("groupMember") || type.equalsIgnoreCase("primaryGroupAttr"))
			{
				tableName = "UEBADomainGroupMemberDetails";
				tempTableName = DBUtil.getTempTableName(tableName+"_"+domainId);
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tempTableName));
				query.addSelectColumn(Column.getColumn(tempTableName, "*"));
				DataObject dobj = CommonUtil.getPersistence().get(query);
				if(!dobj.isEmpty())
				{
					columns.add("OBJECT_GUID");
					columns.add("GROUP_MEMBER_OBJECTGUID");
					columns.add("ENTITY_ID");
					columns.add("DISTINGUISHED_NAME");
				}
			}
			// Copies the listed columns from the temp table into the permanent one.
			if(columns.size() > 0)
			{
				DBUtil.updateDB(tableName, tempTableName, columns);
			}
			DBUtil.dropTempTable(tempTableName);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// A failure in any type makes waitForCompletion() report the failed key.
			status = "ueba.import_users.failed";
			return false;
		}
		// Reached only when no exception was thrown above.
		return true; 
	}

	@Override
	public boolean handleError(Properties prop)
	{
		try
		{
			LogWriter.ADSYNC.info("SyncImpl.handleError domainId: " + domainId + "properties: " + prop);

			// A missing ERROR_MESSAGE is treated as an empty message, which matches none of the
			// cases below.
			String errorMsg  = prop.containsKey("ERROR_MESSAGE") ? prop.getProperty("ERROR_MESSAGE") : "";
			boolean isSuccessful = false;
			String credentialErrorMessage = DomainHandler.getcredentialErrorMessage(errorMsg);
			// A credential-specific message takes priority over the substring checks that follow.
			if(!credentialErrorMessage.equalsIgnoreCase(""))
			{
				status = credentialErrorMessage;
			}
			else if(errorMsg.contains("invalid_user_pwd")) 
			{
				status  = "ueba.import_users.err_msg_invalid_passwor";
			}
			else if(errorMsg.contains("no_read_permission")) 
			{
				status  = "ueba.import_users.err_msg_no_read_permission";
			}
			else if(errorMsg.contains("authentication_problem"))
			{
				status  = "ueba.import_users.err_msg_auth_problem";
			}
			else if(errorMsg.contains("servers_not_opertional") || errorMsg.contains("servers_not_operational")) 
			{
				status  = "ueba.import_users.err_msg_server_not_oper";
			}       
			else
			{
				// Returning true for an unrecognised message leaves status untouched; each
				// recognised error returns false after setting status, e.g. a message containing
				// "no_read_permission" sets the no-read-permission key.
				isSuccessful = true;
			}
			return isSuccessful;
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Reached only if an exception was caught, and the error is then not treated as fatal.
		return true;

	}

	@Override
	public void queuePopHandler(Properties prop)
	{
		try
		{
			// Users and groups also update static peer groups; primaryGroupAttr rows go to
			// SyncUtil only.
			if(currObjectType.equalsIgnoreCase("user") || currObjectType.equalsIgnoreCase("custom_user"))
			{
				JSONObject userDetails = sync.updateUserDetails(prop);
				staticGroupsSync.updateUserAttributeDetails(prop, userDetails);
			}
			else if(currObjectType.equalsIgnoreCase("group"))
			{
				JSONObject groupDetails = sync.updateGroupDetails(prop);
				staticGroupsSync.updateGroupDetails(prop, groupDetails);
			}
			else if(currObjectType.equalsIgnoreCase("groupMember"))
			{
				JSONObject memberDetails = sync.updateGroupMemberDetails(prop);
				staticGroupsSync.updateGroupMemberDetails(memberDetails);
			}
			else if(currObjectType.equalsIgnoreCase("primaryGroupAttr"))
			{
				sync.updatePrimaryGroupDetails(prop);
			}
			// After each row, checks whether the batch should go to the dump thread, then lets
			// StaticGroupsSync do the same.
			queueProcessing();
			staticGroupsSync.queueProcessing(false);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Hands a snapshot of the current batch to the background dump thread and starts a fresh batch.
	private void queueProcessing() 
	{
		try
		{
			// Nothing is handed off before initialize(objectType, ...) creates the thread, or
			// after waitForCompletion(type) clears it, or while filetoDBDump reports the batch is
			// not ready.
			if(usersDBDump != null && sync.dbImporter.filetoDBDump(currObjectType)) {
				SyncUtil syncClone = sync.clone(currObjectType); 
				List<SyncUtil> details = new ArrayList<SyncUtil>();
				details.add(0,syncClone);
				usersDBDump.dumpQueue.add(details);
				if(!usersDBDump.isAlive()) {
					usersDBDump.start();
				}
				// Starts a fresh batch so the clone already queued is not written to again.
				sync.dbImporter.tableWriterInit(domainId, currObjectType);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	/**
	 * Consumer thread that writes queued SyncUtil clones to the database until syncDone is set and
	 * the queue is empty.
	 */
	class BatchDump extends Thread {
		protected DumpQueue dumpQueue = new DumpQueue();
		public Boolean syncDone = false;
		@Override
		public void run() {
			while(!waitOrNotify()) {
				List details = dumpQueue.remove();
				if(details != null) {
					SyncUtil syncClone = (SyncUtil) details.get(0);
					// Uses the outer currObjectType as read at write time.
					syncClone.dumpToDB(currObjectType);
				}
			}
		}

		/**
		 * Returns true only when the queue is empty and syncDone is set; with an empty queue and
		 * work still expected it blocks in waitQueue, then returns false so run checks the queue
		 * again.
		 */
		public boolean waitOrNotify() {
			if(dumpQueue.isEmpty()) {
				if(syncDone) {
					return true;
				}
				dumpQueue.waitQueue();
			}
			return false;
		}
	}
	/**
	 * No multi-DC table is kept: these hooks return null or do nothing.
	 */
	@Override
	public String getTableName() {
		return null;
	}
	@Override
	public void setMultiDCTableName(String s) {
		
	}
	@Override
	public void setAttributeList(ArrayList arrayList) {
		
	}
	@Override
	public void setSyncType(String s) {
		
	}
	@Override
	public String createMultiDCTable(String s) {
		return null;
	}
	public void setOtherProperties(Hashtable hashtable) {
		
	}
	
}
