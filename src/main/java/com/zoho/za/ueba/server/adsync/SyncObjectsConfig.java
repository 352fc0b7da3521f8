/*
 * Copies the sync object templates and their attribute lists from UEBAADSyncObjects and
 * UEBAADSyncObjAttributes into ADSADSyncObjects and ADSADSyncObjAttributes for one domain.
 * addSyncConfigForObject reads every template and moves its object and priority ids into the
 * domain's id range with getObjectID. It sets the domain's default naming context as the base DN,
 * then inserts the object row and its attributes. Inserts are skipped when rows for the target id
 * already exist, so calling it again for a domain adds no duplicates. The remaining methods read
 * one template or add one custom attribute row, logging errors instead of throwing.
 */
package com.zoho.za.ueba.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.GetDomainDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class SyncObjectsConfig {

	private SyncObjectsConfig() {
	
	}

	
	/**
	 * Multiplier that gives each domain its own block of object ids; see getObjectID.
	 */
	private static final Integer DOMAIN_ID_OFFSET = 1000;
	/**
	 * Add configurations for Database From UEBA to the ADS
	 * @param domainId
	 */
	public static void addSyncConfigForObject(long domainId)
	{
		// The single catch sits outside the loop, so a failure on one template skips all the
		// templates after it.
		try {
			ArrayList syncRows = getUEBASyncObjectRow();
			Iterator iter = syncRows.iterator();
			while (iter.hasNext()) {
				
				Properties syncObjRow = (Properties) iter.next();
				// The casts expect Long and Boolean values; any other stored type throws
				// ClassCastException and ends the loop.
				long objectIdUEBA = (long) syncObjRow.get("OBJECT_ID");
				long objectID = getObjectID(domainId, objectIdUEBA); 
                Properties domainDetails = GetDomainDetails.getConfiguredValues(domainId);
                String baseDN = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
                // The priority id is shifted the same way, so it points at this domain's copy of
                // the referenced template.
                long priorityID = getObjectID(domainId,(long) syncObjRow.get("PRIORITY_ID")); 
				addSyncObjectsRow(objectID, domainId, syncObjRow.getProperty("OBJECT_TYPE"), syncObjRow.getProperty("SEARCH_STRING"),baseDN,
						(boolean) syncObjRow.get("IS_ENABLED"), priorityID, (long) syncObjRow.get("SEARCH_PREFERENCE"));
				Set<String> syncObjAttributes = getUEBASyncAttributesRow(objectIdUEBA);
				addSyncAttributesRow(objectID, syncObjAttributes);
			}

		} catch (Exception e) {
		    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Each SyncObjects Will have unique configuration per domain
	 * @param domainId
	 * @param objectIdTemp
	 */
	public static long getObjectID(long domainId, long objectIdTemp) {
		// Example: domain 3 with template 12 gives 1000*3+12 = 3012. A template id of 1000 or more
		// overlaps the next domain: domain 3 with template 1005 gives 4005, the same as domain 4
		// with template 5.
		return DOMAIN_ID_OFFSET * domainId +objectIdTemp ;
	}

	/**
	 * Add Rows for Objects in the table from Params
	 * 
	 * @param domainId
	 * @param objectType
	 * @param searchString
	 * @param isEnabled
	 * @param baseDN
	 * @param searchPref
	 */
	public static boolean addSyncObjectsRow(long objectID, long domainId, String objectType, String searchString,String baseDN,
			boolean isEnabled, long priorityID, long searchPref) {
		// Returns true only when a new row is inserted, and false when the row already exists or
		// an error occurs.
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"),
					objectID, QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("ADSADSyncObjects", criteria);
			// An existing row is left as it is, even if the template values have changed since it
			// was added.
			if (dataObject.isEmpty()) {
				LogWriter.GENERAL.info("Inside addSyncObjectsRow(): adding new row for: " + objectType);
				Persistence per = CommonUtil.getPersistence();
				Row row = new Row("ADSADSyncObjects");
				row.set("OBJECT_ID", objectID);
				row.set("DOMAIN_ID", domainId);
				row.set("OBJECT_TYPE", objectType);
				row.set("SEARCH_STRING", searchString);
				row.set("IS_ENABLED", isEnabled);
				row.set("BASE_DN", baseDN);
				row.set("PRIORITY_ID", priorityID);
				row.set("SEARCH_PREFERENCE", searchPref);
				DataObject addrow = new WritableDataObject();
				addrow.addRow(row);
				per.add(addrow);
				return true;
			} else {
				LogWriter.GENERAL.info("Inside addSyncObjectsRow(): Skipping add operation since row already exists for: " + objectType);
			}
		} catch (Exception e) {
			LogWriter.GENERAL.severe("ADSyncObjects : " + e + LogWriter.getStackTrace(e));
		}
		return false;
	}
	
	
	/**
	 * Add Rows for Attribute to the the table
	 * @param objectID
	 * @param syncAttributes
	 */
	public static void addSyncAttributesRow(long objectID, Set<String> syncAttributes) {
		// Attributes are added only when the object has no attribute rows at all; if any exist,
		// none from the set are added, even missing ones.
		try {
			Persistence per = CommonUtil.getPersistence();
			Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"),
					objectID, QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("ADSADSyncObjAttributes", criteria);
			if (dataObject.isEmpty()) {
				DataObject addrowDO = new WritableDataObject();
				Iterator iterator = syncAttributes.iterator();
				while (iterator.hasNext()) {
					String syncAttr = (String) iterator.next();
					// Null names, which the template read can return, are skipped.
					if (syncAttr != null) {
						Row row = new Row("ADSADSyncObjAttributes");
						row.set("OBJECT_ID", objectID);
						row.set("ATTRIB_LDAP_NAME", syncAttr);
						addrowDO.addRow(row);
					}
				}
				// All attribute rows are inserted in one add call.
				per.add(addrowDO);
			}
		} catch (Exception e) {
			// Logs only the exception text, not its stack trace.
			LogWriter.GENERAL.severe("ADSyncAttributesConfig : " + e);
		}
	}
	
	/**
	 * Get Sync Object from UEBA Config Table
	 */
	public static ArrayList getUEBASyncObjectRow() {
		// One Properties per template row. Properties rejects null values, so a null column ends
		// the read, and the rows collected so far are returned.
		ArrayList syncRows = new ArrayList();
	   try {
			// A null criteria fetches every template row.
			DataObject dataObject = DataAccess.get("UEBAADSyncObjects", (Criteria) null);
			if (!dataObject.isEmpty()) {
				Iterator iter = dataObject.getRows("UEBAADSyncObjects");
				while (iter.hasNext()) {
					Properties syncObjectRow = new Properties();
					Row row = (Row) iter.next();
					syncObjectRow.put("OBJECT_ID", row.get("OBJECT_ID"));
					syncObjectRow.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
					syncObjectRow.put("SEARCH_STRING", row.get("SEARCH_STRING"));
					syncObjectRow.put("IS_ENABLED", row.get("IS_ENABLED"));
					syncObjectRow.put("PRIORITY_ID", row.get("PRIORITY_ID"));
					syncObjectRow.put("SEARCH_PREFERENCE", row.get("SEARCH_PREFERENCE"));
					syncRows.add(syncObjectRow);
				}
			}
			return syncRows;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return syncRows;
		}

		  
	}
    

	/**
	 * Get Sync Attributes haashset from UEBA Config Table
	 */
	public static Set<String> getUEBASyncAttributesRow(long objectId) {
		// The set drops duplicate names, and a null name appears at most once.
		HashSet<String> syncAttrRows = new HashSet<>();
	   try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAADSyncObjAttributes", "OBJECT_ID"), objectId,
					QueryConstants.EQUAL);
			DataObject dataObject = DataAccess.get("UEBAADSyncObjAttributes", criteria);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("UEBAADSyncObjAttributes");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					syncAttrRows.add((String) row.get("ATTRIB_LDAP_NAME"));
				}
			}
			return syncAttrRows;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return syncAttrRows;
		}

		  
	}
	
	/**
	 * Matches objectType against the OBJECT_ID column. Returns an empty Properties when nothing
	 * matches or on error; the empty catch means such errors are not logged.
	 */
	public static Properties getUEBASyncObjectRow(int objectType) {
		Properties syncObjectRow = new Properties();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAADSyncObjects"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAADSyncObjects", "OBJECT_ID"), objectType,
					QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("UEBAADSyncObjects", "*"));
			DataObject dataObject = DataAccess.get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("UEBAADSyncObjects");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					syncObjectRow.put("OBJECT_ID", row.get("OBJECT_ID"));
					syncObjectRow.put("OBJECT_TYPE", row.get("OBJECT_TYPE"));
					syncObjectRow.put("SEARCH_STRING", row.get("SEARCH_STRING"));
					syncObjectRow.put("IS_ENABLED", row.get("IS_ENABLED"));
					syncObjectRow.put("PRIORITY_ID", row.get("PRIORITY_ID"));
					syncObjectRow.put("SEARCH_PREFERENCE", row.get("SEARCH_PREFERENCE"));
				}
			}
			return syncObjectRow;
		} catch (Exception e) {
		}
		return syncObjectRow;
	}

	/**
	 * Builds the row but does not save it; the caller must add it to a data object and persist it.
	 */
	public static Row addRow(long objectID, String attributeLdapName) {
		 Row row = new Row("ADSADSyncObjAttributes");
		 row.set("OBJECT_ID", objectID);
		 row.set("ATTRIB_LDAP_NAME", attributeLdapName);
		 return row;
	   
	}
	
	/**
	 * Checks the exact object and attribute pair, unlike addSyncAttributesRow. So a custom
	 * attribute can be added to an object that already has attributes, and repeating the call adds
	 * no duplicate.
	 */
	public static void  addCustomSyncAttributeRow(long objectId,String attributeLdapName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"),
					attributeLdapName, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"),
					objectId, QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get("ADSADSyncObjAttributes", criteria);
			if (dObj.isEmpty()) {
				Persistence per = CommonUtil.getPersistence();
				DataObject addrowDO = new WritableDataObject();
				Row row = new Row("ADSADSyncObjAttributes");
				row.set("OBJECT_ID", objectId);
				row.set("ATTRIB_LDAP_NAME", attributeLdapName);
				addrowDO.addRow(row);
				per.add(addrowDO);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
