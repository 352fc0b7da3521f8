/*
 * Synchronizes host records, received as Properties, into the HostDetails table and the
 * UEBAUniqueEntitiesTable entity table. handleHostModule checks and normalizes the input into a
 * JSONObject, then dispatches on the operation code: 1 finds or creates an entity id and then
 * inserts or revives a HostDetails row, 3 soft-deletes the matching row, and any other code
 * rewrites host fields for ELA sequence numbers. Every HostDetails lookup goes through
 * getHostDetailsDo, which matches the host's short name plus the entity id, the domain aliases or
 * the IP address. The public methods log failures and do not rethrow them.
 */
package com.zoho.za.ueba.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HostHandler 
{
	/**
	 * HostDetails is the table read and written by all the row lookups and updates here;
	 * UEBAUniqueEntitiesTable is named inline where it is used.
	 */
	private static final String TABLENAME = "HostDetails";
	
	/**
	 * Every member is static, so the private constructor blocks instances.
	 */
	private HostHandler() {}

	/**
	 * Handler module to process new host details to add, update or delete in DB
	 */
	public static void handleHostModule(Properties details, int operation)
	{
		// Filled in place by checkAndLoadHostDetails, and then read by every branch below.
		JSONObject hostDetails = new JSONObject();	//Holds the host details loaded from the given properties
		
		try{
			// A false result means the host name, domain or sequence number was missing, and
			// nothing is written.
			if(checkAndLoadHostDetails(details,hostDetails)) {
				if(operation == 1) {
					//Add host details
					Long entityId = getHostEntityId(details, hostDetails);
				
					// getHostEntityId returns -1 when no reusable entity exists, so a new entity
					// row is created (or an existing one with the same name and domain is reused).
					if(entityId.equals(-1L)) {
						entityId = addHostToUEBAUniqueEntitiesTable(hostDetails);
					}
					
					// The entity id here is never -1, so the HostDetails lookup inside matches on
					// ENTITY_ID rather than on domain or IP.
					addOrUpdateADAPorELAHost(details,hostDetails, entityId);
				
				}
				else if(operation == 3){
					//Delete Host Details
					checkAndDeleteHostDetails(details,hostDetails);			
				}
				else{
					// Any operation code other than 1 or 3 is treated as an update.
					LogWriter.DBSYNC.info("Updating Hostdetails");
					//Update Host Details
					String seqNumber = hostDetails.optString("PRODUCT_SEQ_NUMBER", null);
					
					// PRODUCT_SEQ_NUMBER is required by checkAndLoadHostDetails, so a sequence
					// number is present whenever this line runs; the prefix check is
					// case-sensitive.
					if(seqNumber.startsWith("ELA")) {
						//Host wise properties are updated only for ELA sequence numbers
						checkAndUpdateHostDetails(details,hostDetails);						
					}
				}
			}
			else{
				LogWriter.DBSYNC.info("Invalid details found");
			}
		}catch (Exception exp) {
			// Only a fixed message is logged at info level, without the stack trace, so failures
			// in the delete or update paths leave no detail.
			LogWriter.DBSYNC.info("Exception while Loading Host details");	
		}		
	}
	
	/**
	 * Adds the host to UEBAUniqueEntitiesTable if it does not exist already
	 * and returns its entity id (0 on failure)
	 * 
	 * @param hostDetails
	 * @return
	 */
	private static Long addHostToUEBAUniqueEntitiesTable(JSONObject hostDetails) {
		// Stays 0 if the lookup or insert throws. A 0 result is not -1, so the caller's later
		// HostDetails lookup filters on ENTITY_ID 0.
		long entityId = 0;
		
		try {
			// The unshortened HOST_NAME is used here, so an FQDN becomes the entity name as given,
			// while HostDetails stores the short name.
			String hostName = hostDetails.optString("HOST_NAME", null);
			String domainName = hostDetails.optString("DOMAIN_NAME", null);

			// Comparator 0 with flag false, matching how every other lookup in this class builds
			// its criteria.
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), hostName, 0, false);
			
			Criteria domaCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable","DOMAIN_NAME"), domainName, 0,false);
			
			// Host name and domain together identify an entity; the same name under another domain
			// gives a separate entity.
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", crit.and(domaCriteria));
			
			if(dataObject.isEmpty()){
				LogWriter.DBSYNC.info("Host name " + hostName + " does not exist in UEBAUniqueEntitiesTable");
				
				Row row = new Row("UEBAUniqueEntitiesTable");
				row.set("ENTITY_NAME", hostName);
				row.set("DOMAIN_NAME", domainName);
				// ENTITY_TYPE 1 is the value used for host entities created here.
				row.set("ENTITY_TYPE", 1L);
				row.set("SOURCE", "DBSync");
				
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
				
				// ENTITY_ID is never set above, so it is read from the row after the add call has
				// persisted it.
				entityId = Long.parseLong(row.get("ENTITY_ID").toString());
			}
			else {
				LogWriter.DBSYNC.info("Host name " + hostName + " already exists in UEBAUniqueEntitiesTable");
				
				dataObject.getFirstRow("UEBAUniqueEntitiesTable");
				// When duplicates exist, the first row's id is used.
				entityId = Long.parseLong(dataObject.getFirstValue("UEBAUniqueEntitiesTable", "ENTITY_ID").toString());
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return entityId;
	}
	
	/**
	 * Sets SOURCE and DOMAIN_NAME on the entity row and returns the given id unchanged, including
	 * when the update fails.
	 */
	private static Long updateUEBAUniqueEntitiesTable(Long entityId, String source, String domainName) {
		try {
			LogWriter.DBSYNC.info("Update UEBAUniqueEntitiesTable with entityId: "+ entityId + " with source: " + source + " and domain: " + domainName);
			
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, 0);
			UpdateQuery updateQuery = new UpdateQueryImpl("UEBAUniqueEntitiesTable");
			
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("SOURCE", source);
			updateQuery.setUpdateColumn("DOMAIN_NAME", domainName);
			
			//persist
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityId;
	}

	/**
	 * Constructs host details in Form of JSONOBJECT 
	 * Return true for valid information and false for invalid information
	 * @param details
	 * @param json
	 * @return
	 * @throws JSONException 
	 */
	@SuppressWarnings("boxing")
	private static boolean checkAndLoadHostDetails(Properties details,JSONObject json) throws JSONException
	{
		// HOST_NAME takes precedence over NAME. Example: only NAME=pc1.corp.local given gives
		// HOST_NAME pc1.corp.local, still unshortened.
		if(details.containsKey("HOST_NAME")){
			json.put("HOST_NAME", details.getProperty("HOST_NAME"));			
		} else {
			if(details.containsKey("NAME")){
				json.put("HOST_NAME", details.getProperty("NAME"));
			}else {
				LogWriter.DBSYNC.info("Host Name has null value");
				return false;
			}
		}

		// DOMAIN_NAME is checked before PRODUCT_SEQ_NUMBER, so when both are missing only the
		// domain message is logged.
		if(details.containsKey("DOMAIN_NAME")){
			json.put("DOMAIN_NAME", details.getProperty("DOMAIN_NAME"));
			if(details.containsKey("PRODUCT_SEQ_NUMBER")){
				json.put("PRODUCT_SEQ_NUMBER", details.getProperty("PRODUCT_SEQ_NUMBER"));				
			}else{
				LogWriter.DBSYNC.info("Product unique number has null value");
				return false;
			}
		}else{
			LogWriter.DBSYNC.info("Domain Name has null value");
			return false;
		}
		// DISPLAY_NAME and HOST_IPADDRESS fall back to the full host name. With only
		// NAME=pc1.corp.local, both become pc1.corp.local.
		json.put("DISPLAY_NAME", details.containsKey("DISPLAY_NAME") ? details.getProperty("DISPLAY_NAME") : json.get("HOST_NAME"));
		json.put("HOST_IPADDRESS", details.containsKey("HOST_IPADDRESS") ? details.getProperty("HOST_IPADDRESS") : json.get("HOST_NAME"));
		return true;
	}
	/**
	 * Fetcing Entity_Id of the host which already exists
	 * @param details
	 * @param hostDetails
	 */
	private static Long getHostEntityId(Properties details,JSONObject hostDetails)
	{
		// -1 means that no reusable entity was found; handleHostModule then creates one.
		Long entityId = -1L;
		try{
			String name = getNameFromFQDN(hostDetails.optString("HOST_NAME", null));
			String domainName = hostDetails.optString("DOMAIN_NAME", null);
			String hostIPold = details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
			String hostIP = details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
			
			// Passing -1 makes getHostDetailsDo match by domain aliases or IP, and skips its
			// entity-table update.
			DataObject dobj = getHostDetailsDo(name, domainName, hostIPold, hostIP, -1L);
			if(!dobj.isEmpty()){
				entityId = Long.valueOf(dobj.getFirstValue(TABLENAME, "ENTITY_ID").toString());
			}
			else
			{
				// Fallback for rows whose HOST_IPADDRESS column holds the short host name itself
				// (both columns compared with the same value).
				Criteria crit = new Criteria(Column.getColumn(TABLENAME, "HOST_NAME"), name, 0, false);
				Criteria child = new Criteria(Column.getColumn(TABLENAME, "HOST_IPADDRESS"), name, 0, false);
				crit = crit.and(child);
				DataObject dataobj = CommonUtil.getPersistence().get(TABLENAME, crit);
				if(!dataobj.isEmpty())
				{
					entityId = Long.valueOf(dataobj.getFirstValue(TABLENAME, "ENTITY_ID").toString());
					
					//Reuse the entity only when its source is Schedule
					if(!getEntityDetails("SOURCE", entityId).equalsIgnoreCase("Schedule")){
						// A host matched only by name is bound to its entity only when that
						// entity's SOURCE is Schedule, compared without case; otherwise a new
						// entity is created.
						entityId = -1L;
					}
				}
			}
			
			LogWriter.DBSYNC.info("ENTITY_ID returned in getHostEntityId() for host: " + name + " is: " + entityId);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityId;
	}
	
	/**
	 * Returns ENTITY_NAME and DOMAIN_NAME for the id, or an empty object if the id has no row or
	 * the query fails.
	 */
	public static JSONObject getEntityDetailsFromEntityId(Long entityId) {
		JSONObject entityDetails = new JSONObject();
		
		try {
			//Fetch ENTITY_NAME, DOMAIN_NAME for the entityId from UEBAUniqueEntitiesTable
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
			// Takes the first row, or null when nothing matched, and in that case nothing is put.
			Row row = dObj.getRow("UEBAUniqueEntitiesTable");
			
			if(row != null) {
				entityDetails.put("ENTITY_NAME", row.get("ENTITY_NAME"));
				entityDetails.put("DOMAIN_NAME", row.get("DOMAIN_NAME"));
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	
		return entityDetails;
	}
	
	/**
	 * Returns the named column of the entity row as a string, or null when there is no row, the
	 * value is null (its toString throws and is caught) or the query fails.
	 */
	public static String getEntityDetails(String columnName, Long entityId)
	{
		String value = null;
		try{
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
			if(!dObj.isEmpty()) {
				value = dObj.getFirstValue("UEBAUniqueEntitiesTable", columnName).toString();
			}
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return value;
	}
	
	/**
	 * Save host details for ADAP type host addition. 
	 * 
	 * @param details
	 * @param hostDetails
	 * @param entityId
	 * @return
	 * @throws JSONException
	 */
	@SuppressWarnings("boxing")
	private static boolean addOrUpdateADAPorELAHost(Properties details, JSONObject hostDetails, Long entityId) throws JSONException
	{
		// Shortened name, so pc1.corp.local is stored and matched as pc1.
		String name = getNameFromFQDN(hostDetails.optString("HOST_NAME", null));
		String domainName = hostDetails.optString("DOMAIN_NAME", null);
		String seqNumber = hostDetails.optString("PRODUCT_SEQ_NUMBER", null);
		String hostIPold = details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
		String hostIP = details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
		// A missing HOST_TYPE makes the matches call throw; the catch below does not cover it, so
		// the exception reaches handleHostModule.
		String hostType = details.getProperty("HOST_TYPE");
		
		// Purely numeric types such as "3" are stored as Windows, the same rule that
		// updateADAPHostType applies to existing rows.
		if(hostType.matches("\\d+")) {
			hostType = "Windows";
		}
		
		try {
			// Besides the lookup, this call sets the entity's SOURCE to DBSync and its DOMAIN_NAME
			// to this domain.
			DataObject dobj = getHostDetailsDo(name, domainName, hostIPold, hostIP, entityId);
			if(!dobj.isEmpty()) {
				LogWriter.DBSYNC.info("Existing host and domain name called for ADD operation : " + name);
				
				Row row = dobj.getFirstRow(TABLENAME);
				// Re-adding a host cleared earlier by a delete sets IS_DELETED back to false on
				// the same row.
				row.set("IS_DELETED", false);
				
				row.set("LOG_COLLECTION_STATUS", findHostStatus(name, details.getProperty("HOST_STATUS")));
				row.set("PRODUCT_SEQ_NUMBER", seqNumber);
				row.set("HOST_TYPE", hostType);
				row.set("DOMAIN_NAME", domainName);		
				row.set("LICENSE_CODE", details.getProperty("LICENSE_CODE"));
				row.set("DISPLAY_NAME", hostDetails.get("DISPLAY_NAME"));
				row.set("HOST_IPADDRESS", hostDetails.get("HOST_IPADDRESS"));
				// On an existing row, DNS_FULLNAME is kept unless a new one is given; HOST_NAME
				// and DNS_NAME are not rewritten.
				if(details.getProperty("DNS_FULLNAME") != null) {
					row.set("DNS_FULLNAME", details.getProperty("DNS_FULLNAME"));
				}
			
				dobj.updateRow(row);
				CommonUtil.getPersistence(true).update(dobj);
			}
			else {
				LogWriter.DBSYNC.info("New Host and domain name called for ADD operation : " + name);
				Row row = new Row(TABLENAME);
				
				row.set("LOG_COLLECTION_STATUS", findHostStatus(name, details.getProperty("HOST_STATUS")));
				row.set("ENTITY_ID", entityId);
				row.set("DNS_NAME", details.getProperty("DNS_NAME"));
				row.set("HOST_NAME", name);
				row.set("LICENSE_CODE", details.getProperty("LICENSE_CODE"));
				row.set("DOMAIN_NAME", domainName);
				row.set("HOST_TYPE", hostType);	
				row.set("PRODUCT_SEQ_NUMBER", details.getProperty("PRODUCT_SEQ_NUMBER"));
				row.set("HOST_IPADDRESS", hostDetails.get("HOST_IPADDRESS"));
				row.set("DISPLAY_NAME", hostDetails.get("DISPLAY_NAME"));
				// A new row with no DNS_FULLNAME uses DNS_NAME in its place.
				row.set("DNS_FULLNAME", (details.getProperty("DNS_FULLNAME") == null) ? details.getProperty("DNS_NAME") : details.getProperty("DNS_FULLNAME"));
				
				// The empty result of the lookup is reused as the container for the insert.
				dobj.addRow(row);
				CommonUtil.getPersistence(true).add(dobj);
			}
		}
		catch(Exception exp){
			LogWriter.DBSYNC.info("Exception occurred While finding existing Row   Details : " + exp.getMessage());
		}

		// Returns true even after a logged failure.
		return true;
	}
	
	/**
	 * Set is_deleted column as true for required host details
	 * 
	 * @param details
	 * @param hostDetails
	 * @throws JSONException
	 * @throws DataAccessException
	 */
	@SuppressWarnings("boxing")
	private static void checkAndDeleteHostDetails(Properties details,JSONObject hostDetails) throws JSONException,DataAccessException
	{
		// As in add, the name is shortened here, so an FQDN matches a row stored by
		// short name.
		String name = getNameFromFQDN(hostDetails.optString("HOST_NAME", null));
		// A missing domain ("-", empty or null) switches the lookup to IP matching.
		String domainName = hostDetails.optString("DOMAIN_NAME", null);
		String hostIPold = details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
		String hostIP = details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
		
		// Only the first matching row is flagged, and the row is kept, not removed.
		DataObject dobj = getHostDetailsDo(name, domainName, hostIPold, hostIP, -1L);
		
		if(!dobj.isEmpty())
		{
			Row row = dobj.getFirstRow(TABLENAME);
			row.set("IS_DELETED", true);
			dobj.updateRow(row);
			CommonUtil.getPersistence().update(dobj);  
		}
		else{
			LogWriter.DBSYNC.info("Requested Host Not Found");
		}

	}
	
	/**
	 * Save host details for update operation by DB sync
	 * @param details
	 * @param hostDetails
	 * @throws JSONException
	 * @throws DataAccessException
	 */
	@SuppressWarnings("boxing")
	private static void checkAndUpdateHostDetails(Properties details,JSONObject hostDetails) throws JSONException,DataAccessException
	{
		// The update path uses the same short-name and domain/IP lookup as delete, and never the
		// entity id.
		String name = getNameFromFQDN(hostDetails.optString("HOST_NAME", null));
		String domainName = hostDetails.optString("DOMAIN_NAME", null);
		String seqNumber = hostDetails.optString("PRODUCT_SEQ_NUMBER", null);
		
		String hostIPOld = details.get("HOST_IPADDRESS_OLD") != null ? details.get("HOST_IPADDRESS_OLD").toString() : null;
		String hostIP = details.get("HOST_IPADDRESS") != null ? details.get("HOST_IPADDRESS").toString() : null;
		
		DataObject dobj = getHostDetailsDo(name, domainName, hostIPOld, hostIP, -1L);
		String hostType = details.getProperty("HOST_TYPE");

		// Same numeric-type rule as the add path; a null HOST_TYPE throws here, before the row
		// lookup is used.
		if(hostType.matches("\\d+")) {
			hostType = "Windows";
		}
		
		if(!dobj.isEmpty()) {
			Row row = dobj.getFirstRow(TABLENAME);
			
			// handleHostModule already limits this path to ELA numbers, so the check passes for
			// its calls.
			if(checkIsValidAction(seqNumber)){	
				row.set("LOG_COLLECTION_STATUS", findHostStatus(name, details.getProperty("HOST_STATUS")));
				row.set("LICENSE_CODE", details.getProperty("LICENSE_CODE"));
				row.set("HOST_TYPE", hostType);
				row.set("DOMAIN_NAME", domainName);
				// Unlike add, optional fields are overwritten only when the input carries them, so
				// no defaults derived from the host name are written here.
				if(details.containsKey("DISPLAY_NAME")){
					row.set("DISPLAY_NAME", details.getProperty("DISPLAY_NAME"));
				}
				if(details.containsKey("HOST_IPADDRESS")){
					row.set("HOST_IPADDRESS", details.getProperty("HOST_IPADDRESS"));
				}
				if(details.containsKey("DNS_FULLNAME")){
					row.set("DNS_FULLNAME", details.getProperty("DNS_FULLNAME"));
				}
				if(details.containsKey("DNS_NAME")){
					row.set("DNS_NAME", details.getProperty("DNS_NAME"));
				}
				dobj.updateRow(row);
				CommonUtil.getPersistence(true).update(dobj);	
			}
		}
		else
		{
			LogWriter.DBSYNC.info("Requested Host Not Found");
		}
	}
	
	/**
	 * Return host status based on value, 1 if it cannot be parsed
	 * 
	 * @param name
	 * @param hostStatus
	 * @return
	 */
	private static int findHostStatus(String name, String hostStatus)
	{
		try{
			// Returns the parsed status. A null or non-numeric value such as "abc" throws, and 1
			// is returned instead.
			return Integer.parseInt(hostStatus);
		}
		catch(Exception exp)
		{
			LogWriter.DBSYNC.info("Exception occurred While finding Host status for : " + name);
		}
		return 1;
	}
	
	/**
	 * Fetches the HostDetails rows matching the host name and either the entity id,
	 * the domain or the IP address
	 * @param name
	 * @param domainName
	 * @return
	 * @throws DataAccessException 
	 * @throws JSONException 
	 */
	private static DataObject getHostDetailsDo(String name, String domainName, String hostipOld, String hostip, Long entityId) throws DataAccessException, JSONException
	{		
		// The host name is matched in every branch; only the second condition changes.
		Criteria crit = new Criteria(Column.getColumn(TABLENAME, "HOST_NAME"), name, 0, false);

		DataObject dobj = null;
		
		// Compares numerically after unboxing, so any Long holding -1 selects the domain or IP
		// search.
		if(entityId == -1L) {
			//No matching entityId found hence search with host and domain
			if(domainName == null || domainName.equalsIgnoreCase("-") || domainName.equalsIgnoreCase("")) {
				//Match with IP when domain does not exist
				Criteria child = new Criteria(Column.getColumn(TABLENAME, "HOST_IPADDRESS"), hostip, 0, false);
				// Either the current or the previous IP matches, so a host whose address has just
				// changed is still found.
				if(hostipOld != null){
					child = child.or(new Criteria(Column.getColumn(TABLENAME, "HOST_IPADDRESS"), hostipOld, 0, false));
				}
				crit = crit.and(child);			
				dobj = CommonUtil.getPersistence().get(TABLENAME, crit);
				
			} else {
				//Domain exists
				JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
				
				//Search for row with domain name, flat name or DNS name
				Criteria child = new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainName, 0, false);
				
				// Domain aliases from ADSDomainHandler widen the match, so a row stored under the
				// flat or DNS form of the domain is still found.
				if(domainDetails.has("DOMAIN_FLAT_NAME")){
					child = child.or(new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.get("DOMAIN_FLAT_NAME"), 0,false));
				}
				if(domainDetails.has("DOMAIN_DNS_NAME")){
					child = child.or(new Criteria(Column.getColumn(TABLENAME, "DOMAIN_NAME"), domainDetails.get("DOMAIN_DNS_NAME"), 0,false));
				}
				
				crit = crit.and(child);	
				dobj = CommonUtil.getPersistence().get(TABLENAME, crit);
			}
		}
		else
		{
			Criteria child = new Criteria(Column.getColumn(TABLENAME, "ENTITY_ID"), entityId, 0, false);
			crit = crit.and(child);
			dobj = CommonUtil.getPersistence().get(TABLENAME, crit);
			// Each lookup by entity id also sets that entity's SOURCE to DBSync and its domain,
			// whether or not a HostDetails row matched.
			updateUEBAUniqueEntitiesTable(entityId, "DBSync", domainName);
		}
		
		return dobj;
	}

	/**
	 * Returns Host name from FQDN
	 * @param name
	 * @return
	 */
	private static String getNameFromFQDN(String name){
		try{
			if(name != null && name.indexOf('.') > -1 && !isValidInet4Address(name)){
				name = name.substring(0, name.indexOf('.'));
			}
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return name;
	}

	private static boolean isValidInet4Address(String inet4Address){
		// The pattern is anchored, so the whole string must be four dotted octets.
		return IPV4_PATTERN.matcher(inet4Address).matches();
	}

	// IPV4 address match
	private static final Pattern IPV4_PATTERN =
			Pattern.compile(
					"^(" + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + 
					"){3}" + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

	/**
	 * Check whether the requested product sequence number is valid to perform operations
	 * @param seqNumber
	 * @return
	 */
	private static boolean checkIsValidAction(String seqNumber){	
		// Case-sensitive prefix test; a null sequence number throws.
		if(seqNumber.startsWith("ELA")){
			return true;
		}
		else{
			LogWriter.DBSYNC.info("Recived Invalid request, as Sequence number are different");
			return false;
		}
	}
	
	/**
	 * Method to update host types with integer value with a String value
	 */
	public static void updateADAPHostType(){
		try{
			LogWriter.GENERAL.info("Inside HostHandler.updateADAPHostType()");
			// A null criteria loads every HostDetails row, deleted ones included.
			DataObject dataObject = CommonUtil.getPersistence().get(TABLENAME, (Criteria) null);
			if(!dataObject.isEmpty()){
				Iterator iterator = dataObject.getRows(TABLENAME);
				
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					
					// A null HOST_TYPE throws here; the catch logs it, and because the single
					// update below is then skipped, none of this pass's changes are saved.
					String hostType = row.get("HOST_TYPE").toString();
					
					if(hostType.matches("\\d+")){
						row.set("HOST_TYPE", "Windows");
						dataObject.updateRow(row);
					}				
				}
				
				// All changed rows are written in one update after the loop.
				CommonUtil.getPersistence().update(dataObject);	
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
