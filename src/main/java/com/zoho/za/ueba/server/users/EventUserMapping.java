/*
 * Resolves the user, host or domain entity that an event refers to into a JSON record holding
 * ENTITY_ID, ENTITY_TYPE (0 user, 1 host, 2 domain), TOP_ENTITIES_MODEL_ID and ENTITY_NAME. The
 * record is looked up first in the Redis hash UEBAUniqueEntitiesTable; on a miss it is looked up
 * in the database, inserted when nothing matches, and then written back to Redis. The user path
 * reads subcategory mappings from the static dobj, so loadEventUserMappingDO must run first; until
 * then that lookup throws, the error is caught and logged, and an empty record is returned. The
 * class also derives the plain entity name without any lookups, builds search criteria for an
 * anomaly's entity, and maps subcategories to their user and host column names.
 */
package com.zoho.za.ueba.server.users;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.redis.JedisPoolHandler;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.server.datafetcher.FetchUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/**
 * Static-only helper; the private constructor below keeps it from being instantiated.
 */
public class EventUserMapping {

    private EventUserMapping() {
    }

    /**
     * Snapshot of every UEBAEventUserMapping row, null until loadEventUserMappingDO runs;
     * getEntityDetails and getEntityName read SUBCATEGORY_ID rows from it instead of querying each
     * time.
     */
    private static DataObject dobj = null;

	/**
	 * True when the build architecture string equals "32", ignoring case; it is computed once,
	 * when the class loads.
	 */
	public static Boolean bit32ProdArchitecture = CommonUtil.getBuildArchitecture().equalsIgnoreCase("32");

	/**
	 * Event keys searched in this order for a domain value; the first one that is non-empty and
	 * not the text "null" wins. For example, an event with DOMAIN empty and CALLER_USER_DOMAIN set
	 * to CORP gives CORP.
	 */
	public static final List<String> DOMAIN_ALIASES = Arrays.asList("DOMAIN", "CALLER_USER_DOMAIN", "EVENT_MACHINE_DOMAIN", "TENANT_NAME"); // No I18N

	/**
	 * Replaces the cached snapshot with a fresh read, so calling this again picks up mapping
	 * changes.
	 */
	public static void loadEventUserMappingDO() throws DataAccessException {
		dobj = CommonUtil.getPersistence().get("UEBAEventUserMapping", (Criteria) null);
	}
	
	/**
	 * The branch is chosen from entityField: the user path when it equals userField or contains
	 * "user" in any case, else the host path when it equals hostField or contains "host", else the
	 * domain path when it contains "domain". With no branch matched, no mapping row for the
	 * subcategory, or any exception, the result is empty or partly filled.
	 */
	public static JSONObject getEntityDetails(JSONObject event, long subCategoryId, String entityField, String userField, String hostField, int productID) {
		
		LogWriter.UEBA.fine("In getEntityDetails at " + System.currentTimeMillis());	//No I18N
		JSONObject entityDetails = new JSONObject();
		// Stays null if no connection is obtained; every Redis call below checks for null and
		// falls through to the database.
		Jedis jedis = null;
		
		try {
			jedis = RedisUtil.getJedisConnection();
			// Zero means "not found"; getEntityId also returns 0 when its query fails.
			long entityId = 0;
			ArrayList<JSONObject> list = new ArrayList<>();
			
			String userName = "";
			// The "-" value marks that no domain was found in the event.
			String domainName = "-"; // No I18N
			String entityName = "";
			long domainId = 0;
			// Any field name containing "user", such as a caller-user column, takes this path even
			// when it is not userField.
			if(entityField.equals(userField) || entityField.toLowerCase().contains("user")) {	//No I18N
				
				Criteria criteria = new Criteria(Column.getColumn("UEBAEventUserMapping", "SUBCATEGORY_ID"), subCategoryId, 0);
				Row row = dobj.getRow("UEBAEventUserMapping", criteria);						//No I18N
				
				if(row != null) {
					
					// The event passed in is changed: isADUser starts false and is set true only
					// when the domain resolves and a per-domain table exists.
					event.put("isADUser", false);
					long tableId = (long)row.get("TABLE_ID");									//No I18N
					String source =(String) row.get("SOURCE");									//No I18N
					// Base table name for this mapping; the resolved domain id is appended below
					// to pick the per-domain table.
					String table = getTableDetails(tableId); 									//No I18N
					boolean isDomainAvailable = false;
					boolean isDomainConfigured = false;
					
					String user = event.optString(entityField, "");
					// Empty, "-" and "n/a" in any case are all stored as "Unknown".
					userName = !user.isEmpty() && !user.equals("-") && !user.equalsIgnoreCase("n/a") ? user : "Unknown"; // No I18N
					entityName = userName;
					for(String alias : DOMAIN_ALIASES) {
						String domain = event.optString(alias, null);
						if(domain != null && !domain.isEmpty() && !domain.equals("null")) { // No I18N
							domainName = domain;
							break;
						}
					}
					
					// GetDomainDetails maps the event's domain name, possibly an alias, to the
					// configured flat name and id. For example, if it resolves to flat name CORP
					// and id 3, the table becomes base + "_3". When it returns null, the event's
					// own domain text is kept and domainId stays 0.
					if(!domainName.equals("-")) { // No I18N
						/**Resolve alias names to the configured domain's flat name */
						Properties props = GetDomainDetails.getDomainDetailsByName(domainName);
						if(props != null) {
							domainName = props.getProperty("DOMAIN_FLAT_NAME"); // No I18N
							domainId = Long.parseLong(props.getProperty("DOMAIN_ID"));	//No I18N
							table = table + "_" + domainId; // No I18N
							// Only an existing per-domain table counts as configured, and only
							// then is the entity searched by log columns below.
							if(DBUtil.isTableExists(table)) {
								isDomainConfigured = true;
								event.put("isADUser", true);
							}
							else if(DBUtil.isTableExists("UEBAADUserDetails_" + domainId)) { // No I18N
								event.put("isADUser", true);
							}
						}
						if(!userName.contains("\\")) {
							entityName = domainName + "\\" + userName; // No I18N
						}
						isDomainAvailable = true;
					}
					
					// With no domain, the host name both qualifies the user and is used as the
					// domain name for the unique-entities lookup. The host value falls back to the
					// HOSTNAME key and then to the empty string.
					if(!isDomainAvailable) {
						String hostName = event.optString(hostField, event.optString("HOSTNAME")); // No I18N
						if(!hostName.isEmpty() && !hostName.equals("-")) { // No I18N
							domainName = hostName;
							if(!userName.contains("\\")) {
								entityName = hostName + "\\" + userName; // No I18N
							}
						}
					}
					
			        // The cache key is the qualified name. A hit returns immediately, skipping the
			        // database and any ENTITY_NAME or DOMAIN fields; the finally block still
			        // returns the connection. A Redis error is only logged, and the database
			        // lookup runs instead.
			        String jedisValue = null;
			        if( jedis != null )  {
			        		try {
							jedisValue = jedis.hget("UEBAUniqueEntitiesTable", entityName);
			        		}
			        		catch (Exception e) {
							LogWriter.GENERAL.info("Exception while getting entityDetails from redis: "+e.getMessage()); 	//No I18N
			        		}
			        }
					if (jedisValue != null) {
						entityDetails = new JSONObject(jedisValue);
						return entityDetails;
					}
					
					// Each UEBAUsersLogTableColumnsMap row for this table id becomes one condition
					// pairing a table column with the event's value for the mapped log column.
					// That value is null when the event lacks that column.
					if(isDomainConfigured) {
						Criteria crit = new Criteria(Column.getColumn("UEBAUsersLogTableColumnsMap", "TABLE_ID"), tableId, 0);	//No I18N
						DataObject dataobj = CommonUtil.getPersistence().get("UEBAUsersLogTableColumnsMap", crit);										//No I18N
						if(!dataobj.isEmpty()) {
							Iterator iterator = dataobj.getRows("UEBAUsersLogTableColumnsMap");																			//No I18N
							JSONObject props = null;
							Row maprow = null;
							while(iterator.hasNext()) {
								maprow = (Row)iterator.next();
								props = new JSONObject();
								props.put("LOG_COL", maprow.get("LOG_COLUMN_NAME"));		//No I18N
								props.put("TABLE_COL", maprow.get("TABLE_COLUMN_NAME"));	//No I18N
								props.put("COL_VALUE", event.optString((String)maprow.get("LOG_COLUMN_NAME"), null));			//No I18N
								int queryConstant = 0;
								props.put("QUERY_CONSTANT", Integer.toString(queryConstant));									//No I18N
								list.add(props);
							}
						}
						
						// Returns the ENTITY_ID of the first row in the per-domain table that
						// matches all the conditions built above.
						entityId = getEntityId(table, list, "ENTITY_ID");		//No I18N
					}

					// No match: the entity is found or created in UEBAUniqueEntitiesTable as type
					// 0, with the SOURCE value from the mapping row.
					if(entityId == 0) {
						entityDetails = addOrRetrieveEntityDetails(userName, domainName, source, 0); 
					}
					else {
						entityDetails.put("ENTITY_ID", entityId); //No I18N
						entityDetails.put("ENTITY_TYPE", 0);//No I18N
						entityDetails.put("TOP_ENTITIES_MODEL_ID", EntitiesUtil.getModelId(entityId));//No I18N
					}
					entityDetails.put("ENTITY_NAME", entityName);//No I18N
					// DOMAIN_ID and DOMAIN_NAME are added only when the domain was resolved
					// through GetDomainDetails.
					if(domainId != 0) {
						entityDetails.put("DOMAIN_ID", domainId);	//No I18N
						entityDetails.put("DOMAIN_NAME", domainName);	//No I18N
					}
			        // Caches the result so later events for the same qualified name are answered
			        // from Redis.
			        if( jedis != null )  {
			        		try {
							jedis.hset("UEBAUniqueEntitiesTable", entityName, entityDetails.toString());
			        		}
			        		catch (Exception e) {
							LogWriter.GENERAL.info("Exception while setting entityDetails to redis hash: "+e.getMessage()); 	//No I18N
			        		}
			        }
			        LogWriter.GENERAL.fine("Dump entitity details to jedis: entityName " + entityName +" entityDetails: " + entityDetails); // No I18N
				}
			}
			else if(entityField.equals(hostField) || entityField.toLowerCase().contains("host")) { // No I18N
				// Null when the event does not have the field.
				String hostName = event.optString(entityField, null);
				
		        String jedisValue = null;
		        if( jedis != null )  {		//No I18N
		        		try {
						jedisValue = jedis.hget("UEBAUniqueEntitiesTable", hostName);		//No I18N
		        		}
		        		catch (Exception e) {
						LogWriter.GENERAL.info("Exception while getting entityDetails from redis: "+e.getMessage()); 	//No I18N
		        		}
		        }
				
				if (jedisValue != null) {														//No I18N
					entityDetails = new JSONObject(jedisValue);
					return entityDetails;
				}
				
				// Never assigned, so addToHostDetailsTable stores the host name as the IP address.
				String ipAddress = null;
				// LOG_COLUMN_NAME can list several event keys separated by commas; the first key
				// present in the event supplies the value, giving at most one condition per
				// mapping row. Example: "HOSTNAME,HOST" with only HOST in the event uses HOST's
				// value.
				DataObject dataobj = CommonUtil.getPersistence().get("UEBAHostsLogTableColumnsMap", (Criteria) null);								//No I18N
				Iterator rowIter = dataobj.getRows("UEBAHostsLogTableColumnsMap");										//No I18N
				JSONObject props = null;
				Row maprow = null;
				while(rowIter.hasNext()) {
					maprow = (Row)rowIter.next();
					String logKeys = maprow.get("LOG_COLUMN_NAME").toString();
					String keys[] = logKeys.split(",");
					for(String key : keys) {
						if(event.has(key)) {
							props = new JSONObject();
							props.put("LOG_COL", maprow.get("LOG_COLUMN_NAME"));			//No I18N
							props.put("TABLE_COL", maprow.get("TABLE_COLUMN_NAME"));		//No I18N
							props.put("COL_VALUE", event.optString(key, null));			//No I18N
							int queryConstant = 0;
							props.put("QUERY_CONSTANT", Integer.toString(queryConstant));									//No I18N
							list.add(props);
							break;
						}
					}
				}
				
				// With no conditions, HostDetails is not queried and the host counts as not found.
				if(!list.isEmpty()) {
					entityId = getEntityId("HostDetails", list, "ENTITY_ID");	//No I18N
				}
				
				// The host path never sets domainName, so new hosts are stored with domain "-",
				// source "Schedule" and type 1. A HostDetails row is added only when a new
				// unique-entities row was inserted, and isAdd is removed before the result is
				// cached.
				if(entityId == 0) {
					LogWriter.GENERAL.info("Adding host \"" + hostName + "\" to UEBA_UNIQUEENTITIES_TABLE"); //No I18N
					entityDetails = addOrRetrieveEntityDetails(hostName, domainName, "Schedule", 1L);
					if(entityDetails.optBoolean("isAdd")) {
						entityDetails.remove("isAdd");
						addToHostDetailsTable(Long.parseLong(entityDetails.get("ENTITY_ID").toString()), hostName, domainName, ipAddress, productID);
					}
				}
				else {
					entityDetails.put("ENTITY_ID", entityId); //No I18N
					entityDetails.put("ENTITY_TYPE", 1);//No I18N
					entityDetails.put("TOP_ENTITIES_MODEL_ID", EntitiesUtil.getModelId(entityId));//No I18N
				}
				entityDetails.put("ENTITY_NAME", hostName);//No I18N
		        if( jedis != null )  {	//No I18N
		        		try {
						jedis.hset("UEBAUniqueEntitiesTable", hostName, entityDetails.toString());	//No I18N
		        		}
		        		catch (Exception e) {
						LogWriter.GENERAL.info("Exception while setting entityDetails to redis hash: "+e.getMessage()); 	//No I18N
		        		}
		        }
		        LogWriter.GENERAL.fine("Dump entitity details to jedis: hostName " + hostName +" entityDetails: " + entityDetails); // No I18N
			}
			else if(entityField.toLowerCase().contains("domain")) { // No I18N
				
				JSONObject props = new JSONObject();
				props.put("TABLE_COL", "DOMAIN_FLAT_NAME,DOMAIN_NAME,DOMAIN_DNS_NAME");
				String domain = event.optString(entityField, ""); 
				props.put("COL_VALUE", domain); // No I18N				
				Integer queryConstant = 0;
				props.put("QUERY_CONSTANT", queryConstant.toString());
				
				list.add(props);
				
				entityId = getEntityId("ADSDomainConfiguration", list, "DOMAIN_ID"); // No I18N
				if(entityId == 0) { // No I18N
					LogWriter.GENERAL.info("EventUserMapping.getEntityId() returned entity_id 0 for " + event.optString("DOMAIN", null)); //No I18N
				}
				entityDetails.put("ENTITY_ID", entityId); //No I18N
				entityDetails.put("ENTITY_TYPE", 2); //No I18N
				entityDetails.put("ENTITY_NAME", domain); //No I18N
				entityDetails.put("TOP_ENTITIES_MODEL_ID", EntitiesUtil.getModelId(entityId)); //No I18N
				
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			// Runs on every path, including the early returns on cache hits, so the pooled
			// connection is always handed back.
			try {
				JedisPoolHandler.returnRedis(jedis);
				LogWriter.UEBA.fine("After getEntityDetails and jedis conn closed at " + System.currentTimeMillis());	//No I18N
			}
			catch(Exception e)
			{
				LogWriter.UEBA.fine("In getEntityDetails(): Exception while closing jedis connection");
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		return entityDetails;
	}

	/**
	 * Static synchronized, so it shares the class lock with the other writers. HOST_TYPE is
	 * Windows for PRODUCT_ID_ME_ADAP and Unix otherwise, and the name fills every name column.
	 * Errors are logged, not thrown, so the unique-entities row stays even if this insert fails.
	 */
	private static synchronized void addToHostDetailsTable(Long entityId, String name, String domainName, String hostIPAddress, int productID) {
		
		try {
			LogWriter.GENERAL.info("Adding host to hostdetails with host name: " +  name + ", host IP: " + hostIPAddress + ", domain name: " + domainName);  //No I18N
			DataObject dobj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("HostDetails"); // No I18N

			row.set("ENTITY_ID", entityId);												//NO I18N
			row.set("DNS_NAME", name);													//NO I18N
			row.set("HOST_NAME", name);													//NO i18N
			row.set("DOMAIN_NAME", domainName);											//NO I18N
			row.set("HOST_TYPE", productID == ProductConstants.PRODUCT_ID_ME_ADAP ? "Windows":"Unix");	//NO I18N
			row.set("HOST_IPADDRESS", hostIPAddress == null ? name : hostIPAddress);		//NO I18N
			row.set("DISPLAY_NAME", name);												//NO I18N
			row.set("DNS_FULLNAME", name);												//NO I18N

			dobj.addRow(row);
			CommonUtil.getPersistence(true).add(dobj);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Builds the same qualified name as getEntityDetails without Redis or database lookups. The
	 * domain is not resolved to its flat name, though, so the two can differ when GetDomainDetails
	 * maps an alias. A non-string value in the event ends up in the catch block and gives "" or a
	 * partial name.
	 */
	public static String getEntityName(Event event, long subCategoryId, String entityField, String userField, String hostField) {		//No I18N
		LogWriter.UEBA.fine("In getEntityName at " + System.currentTimeMillis());	//No I18N
		String entityName = "";
		try {
			if(entityField.equals(userField) || entityField.toLowerCase().contains("user")) { // No I18N
				Criteria criteria = new Criteria(Column.getColumn("UEBAEventUserMapping", "SUBCATEGORY_ID"), subCategoryId, 0); // No I18N
				Iterator<?> rowIterator = dobj.getRows("UEBAEventUserMapping", criteria); // No I18N
				if (rowIterator.hasNext()) {
					String domain = "";
					boolean isDomainAvailable = false;
					String user = (String) event.getOrDefault(entityField, "");
					String userName = !user.isEmpty() && !user.equals("-") && !user.equalsIgnoreCase("n/a") ? user : "Unknown"; // No I18N
					entityName = userName;
					// When no alias qualifies, domain keeps the TENANT_NAME value, the last alias.
					// Only a null or "-" value there skips qualifying the user with a domain.
					for(String alias : DOMAIN_ALIASES) {
						domain = (String)event.get(alias);	//No I18N
						if(domain != null && !domain.isEmpty() && !domain.equals("null")) break; // No I18N
					}
					if(domain != null && !domain.equals("-")) { // No I18N
						if(!userName.contains("\\"))
							entityName = domain + "\\" + userName; // No I18N
						isDomainAvailable = true;
					}
					// The host fallback also requires that the user name has no backslash.
					if(!isDomainAvailable && !userName.contains("\\")) {
						String hostName = (String) event.getOrDefault(hostField, event.getOrDefault("HOSTNAME", ""));
						if(!hostName.isEmpty() && !hostName.equals("-")) { // No I18N
							entityName = hostName + "\\" + userName; // No I18N
						}
					}
				}
			} else if(entityField.equals(hostField) || entityField.toLowerCase().contains("host")) { // No I18N
				// Host and domain entities use the raw event value with no qualification.
				entityName = (String) event.get(entityField);
			} else if(entityField.toLowerCase().contains("domain")) { // No I18N
				entityName = (String) event.get(entityField);
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityName;
	}
	
	/**
	 * Returns "" when no row matches or the query fails.
	 */
	private static String getTableDetails(long tableId) {
		
		String tableName = "";
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAAllEntitiesTableDetails", "TABLE_ID"), tableId, 0);	//No I18N
			DataObject dobj = CommonUtil.getPersistence().get("UEBAAllEntitiesTableDetails", criteria);												//No I18N
			if(!dobj.isEmpty()) {
				tableName = (String)dobj.getFirstValue("UEBAAllEntitiesTableDetails", "TABLE_NAME");							//No I18N
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return tableName;
	}

	/**
	 * Within one list entry, the comma-separated TABLE_COL columns are ORed; the entries are then
	 * merged by DBUtil.combineCriteria. Example for domains: CORP gives DOMAIN_FLAT_NAME = CORP OR
	 * DOMAIN_NAME = CORP OR DOMAIN_DNS_NAME = CORP. It returns columnName from the first row
	 * found, or 0.
	 */
	private static synchronized long getEntityId(String tableName, ArrayList<JSONObject> list, String columnName) {
		
		LogWriter.GENERAL.info("Getting entityId from " + tableName); 			// No I18N
		
		long entityId = 0;
		try {
			Criteria criteria = null;
			for(JSONObject prop : list) {
				Criteria orCriteria = null;
				String tableCol = prop.optString("TABLE_COL", null); 			// No I18N
				// A missing TABLE_COL throws here; the error is caught and 0 is returned.
				String[] cols = tableCol.split(","); 							// No I18N
				for(String col : cols) {
					if(orCriteria == null) {
						orCriteria = new Criteria(Column.getColumn(tableName, col), prop.optString("COL_VALUE", null), Integer.parseInt(prop.optString("QUERY_CONSTANT", null)), false); // No I18N
					} else {
						orCriteria = orCriteria.or(new Criteria(Column.getColumn(tableName, col), prop.optString("COL_VALUE", null), Integer.parseInt(prop.optString("QUERY_CONSTANT", null)), false)); // No I18N
					}
				}
				criteria = DBUtil.combineCriteria(criteria, orCriteria);
			}
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(tableName, "*"));             						//No I18N
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if(!dobj.isEmpty()) {																		//No I18N
				// The cast needs a Long value; any other type throws, and 0 is returned.
				entityId = (long)dobj.getFirstValue(tableName, columnName);								//No I18N
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityId;
	}

	/**
	 * Maps each ATTRIBUTE to its LOG_COLUMN_NAME for the map id; a repeated attribute keeps the
	 * last value. Properties rejects null keys or values, which ends the loop and returns the
	 * entries added so far.
	 */
	public static Properties getAttributesForSubCategory(long mapId) {
		Properties props = new Properties();
		try 
		{
			Criteria crit = new Criteria(Column.getColumn("UEBALogAttributeMap", "MAP_ID"), mapId, 0);
			DataObject dataobj = CommonUtil.getPersistence().get("UEBALogAttributeMap", crit);
			if(!dataobj.isEmpty()) {
				Iterator iterator = dataobj.getRows("UEBALogAttributeMap");
				Row row = null;
				while(iterator.hasNext()) {
					row = (Row)iterator.next();
					props.put(row.get("ATTRIBUTE"), row.get("LOG_COLUMN_NAME")); //No I18N
				}
			}
		} 
		catch (Exception e) { 
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return props;
	}
	
	/**
	 * Synchronized, so the existence check and the insert run as one step within this process. The
	 * match requires name, domain and type together. Unlike the other helpers, failures are
	 * rethrown; getEntityDetails catches and logs them.
	 */
	private static synchronized JSONObject addOrRetrieveEntityDetails(String entityName, String domainName, String source, long entityType) {
		
		JSONObject entityDetails = new JSONObject();
		
		try {
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), entityName, 0, false); //NO I18N
			crit = crit.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainName, 0, false)); //NO i18N
			crit = crit.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), entityType, 0, false)); //NO i18N
			DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", crit);			//NO I18N
			
			if(dobj.isEmpty()) {
				addToUEBAUniqueEntitiesTable(entityName, domainName, source, entityType, entityDetails);	
			}
			else {
				Row row = dobj.getFirstRow("UEBAUniqueEntitiesTable");	// NO I18N
				// Parsing through toString accepts whatever numeric type the row holds.
				long entityId = Long.parseLong(row.get("ENTITY_ID").toString());
				// String.valueOf gives the text "null" when the column is empty.
				String modelId = String.valueOf(row.get("TOP_ENTITIES_MODEL_ID")); // NO I18N
				entityDetails.put("ENTITY_ID", entityId); //No I18N
				entityDetails.put("ENTITY_TYPE", entityType); //No I18N
				entityDetails.put("TOP_ENTITIES_MODEL_ID", modelId); //No I18N
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw new RuntimeException(e);
		} 
		
		return entityDetails;
	}
	
    /**
     * generateValues is called before the add, and ENTITY_ID and TOP_ENTITIES_MODEL_ID are then
     * read back from the same row. isAdd tells the caller that a new row was created.
     */
    private static synchronized void addToUEBAUniqueEntitiesTable(String entityName, String domainName, String source, long entityType, JSONObject entityDetails) {
    	try {
			
			DataObject dataobj = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("UEBAUniqueEntitiesTable"); // NO I18N
			DataAccess.generateValues(row);
			row.set("ENTITY_NAME", entityName); // NO I18N
			row.set("SOURCE", source);  // NO I18N
			row.set("ENTITY_TYPE", entityType);  // NO I18N
			row.set("DOMAIN_NAME", domainName);
			dataobj.addRow(row);
			CommonUtil.getPersistence().add(dataobj);

			long entityId = (long) row.get("ENTITY_ID"); // NO I18N
			String modelId = String.valueOf(row.get("TOP_ENTITIES_MODEL_ID")); // NO I18N
			entityDetails.put("ENTITY_ID", entityId); //No I18N
			entityDetails.put("ENTITY_TYPE", entityType); //No I18N
			entityDetails.put("TOP_ENTITIES_MODEL_ID", modelId); //No I18N
			entityDetails.put("isAdd", true); //No I18N
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw new RuntimeException(e);
		}
	}
    
    /**
     * True when feature equals the configured UserField or HostField, or contains "hostname",
     * "username" or "user name" in any case; for example, Source_HostName gives true. A null
     * feature throws and gives false.
     */
    public static synchronized boolean checkIfEntityFeature(String feature, Map<String, String> fields) {
    	try {
    		return feature.equals(fields.get("UserField")) || feature.equals(fields.get("HostField")) || feature.toLowerCase().contains("HOSTNAME".toLowerCase()) 
    			|| feature.toLowerCase().contains("USERNAME".toLowerCase()) || feature.toLowerCase().contains("User Name".toLowerCase()); //No I18N
    	}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
    }
    
    public static String getEntityESCriteria(Map<String, Object> anomaly, String feature, int productID, boolean isPredefinedModel) {
    	String entityCriteria = "";
    	try {
    		if(productID == ProductConstants.PRODUCT_ID_ME_ELA) {
    			if(feature.contains("user")) { //No I18N
    				String userField;
    				// The first entry of a UEBA_FIELD_LIST JSON array takes precedence over the
    				// subcategory's pivot column.
    				if(anomaly.containsKey("UEBA_FIELD_LIST")) {
    					JSONArray fieldArray = new JSONArray((String)anomaly.get("UEBA_FIELD_LIST"));
    					userField = fieldArray.getString(0);
    				}
    				else {
    					userField = getColumnNameFromPivotColumns(Long.parseLong(anomaly.get("UEBA_SUB_CATEGORY_ID").toString()), UEBAColumnType.USER.getType());
    				}
					// With no configured column, USERNAME is used, or cs_username when the anomaly
					// has it; HOSTID is replaced by HOSTNAME, the field that holds the host name.
					if(userField.isEmpty()) {
						userField = "USERNAME";
						if(anomaly.containsKey("cs_username")) {
							userField = "cs_username";
						}
					}
					else if(userField.equals("HOSTID")) {
						userField = "HOSTNAME";
					}
					if(anomaly.containsKey(userField)) {
						entityCriteria = FetchUtil.makeESCriteria(userField, "\"" + anomaly.get(userField).toString().replace("\\", "\\\\") + "\"", ":");
					} 
					// DOMAIN narrows the criterion when present; otherwise HOSTNAME does, unless
					// the user field is already HOSTNAME.
					if(anomaly.containsKey("DOMAIN")) {
	    		 		entityCriteria = FetchUtil.makeESCriteria(entityCriteria, getDomainCriteria(anomaly.get("DOMAIN").toString()), " AND "); //No I18N
	    		 	}
					else if(!userField.equals("HOSTNAME")) {
    		 			if(anomaly.containsKey("HOSTNAME")) {
    		 				String hostCriteria = FetchUtil.makeESCriteria("HOSTNAME", "\"" + (anomaly.get("HOSTNAME")).toString().replace("\\", "\\\\") + "\"", ":"); //No I18N
    		 				entityCriteria = FetchUtil.makeESCriteria(entityCriteria, hostCriteria, " AND ");
    		 			}
    		 		} //No I18N
    		 	}
    		 	else {
    		 		String hostField;
    		 		if(anomaly.containsKey("UEBA_FIELD_LIST")) {
    					JSONArray fieldArray = new JSONArray((String)anomaly.get("UEBA_FIELD_LIST"));
    					hostField = fieldArray.getString(0);
    				}
    				else {
    					hostField = getColumnNameFromPivotColumns(Long.parseLong(anomaly.get("UEBA_SUB_CATEGORY_ID").toString()), UEBAColumnType.HOST.getType());
    				}
						// An empty or HOSTID column falls back to HOSTNAME.
						if(hostField.isEmpty() || hostField.equals("HOSTID")) {
							hostField = "HOSTNAME";
						}
					if(anomaly.containsKey(hostField)) {
    		 			entityCriteria = FetchUtil.makeESCriteria(hostField, "\"" + (anomaly.get(hostField)).toString().replace("\\", "\\\\") + "\"", " : "); //No I18N
					}
    		 	}
    		}
    		else {
    			// This format has no UEBA_FIELD_LIST or HOSTID handling. columnName and
    			// columnValue are left out when the anomaly lacks the field, while isPredefined is
    			// always present.
    			JSONObject criteriaValues = new JSONObject();
        		if(feature.contains("user")) { //No I18N
        			String userField = getColumnNameFromPivotColumns(Long.parseLong(anomaly.get("UEBA_SUB_CATEGORY_ID").toString()), UEBAColumnType.USER.getType());
					if(userField.isEmpty()) {
						userField = "USERNAME";
					}
					if(anomaly.containsKey(userField)) {
						criteriaValues.put("columnName", userField);
						criteriaValues.put("columnValue", (anomaly.get(userField)).toString().replace("\\", "\\\\"));
					}
    			}
    			else {
    				String hostField = getColumnNameFromPivotColumns(Long.parseLong(anomaly.get("UEBA_SUB_CATEGORY_ID").toString()), UEBAColumnType.HOST.getType());
    				if(hostField.isEmpty()) {
						hostField = "HOSTNAME";
					}
    				if(anomaly.containsKey(hostField)) {
    					criteriaValues.put("columnName", hostField);
    					criteriaValues.put("columnValue", (anomaly.get(hostField)).toString().replace("\\", "\\\\"));
    				}
    			}
    			criteriaValues.put("isPredefined", isPredefinedModel);
    			entityCriteria = criteriaValues.toString();
    		}
    		LogWriter.REPORT.info("Fetch Events From Component, getEntityESCriteria : " + entityCriteria); //No I18N
    	}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    	return entityCriteria;
	}
    
    /**
     * Joins pivot columns to column definitions on COLUMN_ID and filters by subcategory and type;
     * -1 asks for both user and host types. It returns null on error, and callers then throw on
     * isEmpty, catch the error and keep their defaults.
     */
    private static DataObject getColumnDataObject(Long subCategoryId, int columnType) {
    	DataObject dataObject = null;
    	try {
    		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAPivotColumns")); // No I18N
    		query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*")); // No I18N
    		query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID")); // No I18N
    		query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_TYPE")); // No I18N
    		query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns", new String[] {"COLUMN_ID"}, new String[] {"COLUMN_ID"}, 1)); // No I18N

    		Criteria criteria = new Criteria(Column.getColumn("UEBAPivotColumns", "SUB_CATEGORY_ID"), subCategoryId, 0); // No I18N
    		Criteria columnTypeCriteria;
    		if(columnType != -1) {
    			columnTypeCriteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), columnType, 0); // No I18N
    		}
    		else {
    			columnTypeCriteria = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), UEBAColumnType.USER.getType(), 0); // No I18N
    	    	columnTypeCriteria = columnTypeCriteria.or(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), UEBAColumnType.HOST.getType(), 0)); // No I18N
    		}
    		query.setCriteria(criteria.and(columnTypeCriteria));
    		dataObject = CommonUtil.getPersistence().get(query);
    	}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    	return dataObject;
    }
    
    /**
     * Returns the first matching COLUMN_NAME, or "" when none matches.
     */
    public static String getColumnNameFromPivotColumns(Long subCategoryId, int columnType) {
    	String columnName = "";
    	try {
    		DataObject dataObject = getColumnDataObject(subCategoryId, columnType);
    		if(!dataObject.isEmpty()) {
    			columnName = (String) dataObject.getFirstValue("UEBAPivotColumns", "COLUMN_NAME"); // No I18N
    		}
    	}
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    	return columnName;
    }
    
    /**
     * Map from column type to column name, with at most one entry each for user and host. A type
     * is left out when the subcategory has no column of that type.
     */
    public static Map<Integer, String> getColumnNamesFromPivotColumns(Long subCategoryId) {
    	Map<Integer, String> columnName = new HashMap<Integer, String>();
    	try {
    		DataObject dataObject = getColumnDataObject(subCategoryId, -1);
    		if(!dataObject.isEmpty()) {
    			Row userRow = dataObject.getRow("UEBAColumns", new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), UEBAColumnType.USER.getType(), 0)); // No I18N
    			if(userRow != null) {
    				Object value = dataObject.getValue("UEBAPivotColumns", "COLUMN_NAME", new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), userRow.get("COLUMN_ID"), 0)); // No I18N
    				columnName.put(UEBAColumnType.USER.getType(), (String) value);
    			}
    			
    			Row hostRow = dataObject.getRow("UEBAColumns", new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), UEBAColumnType.HOST.getType(), 0)); // No I18N
    			if(hostRow != null) {
    				Object value = dataObject.getValue("UEBAPivotColumns", "COLUMN_NAME", new Criteria(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"), hostRow.get("COLUMN_ID"), 0)); // No I18N
    				columnName.put(UEBAColumnType.HOST.getType(), (String) value);
    			}
    		}
    	}
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    	return columnName;
    }

	/**
	 * DomainHandler returns configured domains with all their names. With none, the input name is
	 * matched exactly. Otherwise the names of one returned entry are ORed in parentheses; for
	 * example, names CORP and corp.local give DOMAIN matching ("CORP" OR "corp.local").
	 */
	private static String getDomainCriteria(String domainName) {
		Set<String> domainList;
		String domainCrit = null;
		Map<Long, Set<String>> domainIdVsDomainNames = DomainHandler.getAllDomainNamesWithDomainId(domainName);		
		if(domainIdVsDomainNames.size() == 0) { // If NO configured domain is found, Just take out the search using the exact domain name which is input
			domainCrit = FetchUtil.makeESCriteria("DOMAIN", "\"" + (domainName).replace("\\", "\\\\") + "\"", ":"); //No I18N
		}
		else {
			domainList = domainIdVsDomainNames.values().iterator().next();
			
	        for (String domName: domainList) {			
	        	domainCrit = (domainCrit == null) ? "\"" + domName.replace("\\", "\\\\") + "\"" : domainCrit + " OR \"" + domName.replace("\\", "\\\\") + "\""; //No I18N
			} 

	        domainCrit = FetchUtil.makeESCriteria("DOMAIN", "(" + domainCrit + ")", ":"); //No I18N
		}
		return domainCrit;
	}
	
}
