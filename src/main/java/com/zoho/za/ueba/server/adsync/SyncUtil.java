/*
 * Turns directory objects, given as Properties that map each attribute name to an ArrayList of
 * values, into JSON rows for users, unique entities, groups, group members and primary-group
 * links. Each update* method builds the JSON, checks the database for an existing row by GUID, and
 * hands the JSON to the importer's commit method for new rows or to its temp commit method for
 * existing ones. Some membership changes are written or deleted straight through persistence
 * instead of the importer. Buffered rows reach the database only when dumpToDB is called with the
 * matching object type. Clones share domainDetails and the RID cache but each has its own
 * importer.
 */
package com.zoho.za.ueba.server.adsync;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.FiletoDBImporter;
import com.zoho.za.ueba.common.api.querygenerator.QueryGenerator;
import com.zoho.za.ueba.common.api.querygenerator.QueryGeneratorFactory;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.server.users.UIMProcessor;
import com.zoho.za.ueba.server.util.LDAPUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one domain. domainId picks the per-domain user table
 * "UEBAADUserDetails_<domainId>", and domainDetails supplies the domain name, naming context and
 * bind credentials used for queries and directory lookups.
 */
public class SyncUtil implements Cloneable {

    /**
     * Buffers rows passed to its commit* methods until dumpToDB flushes them for a given object
     * type.
     */
    public FiletoDBImporter dbImporter;
    /**
     * Escapes strings before they go into import data; several JSON builders keep both an escaped
     * and an unescaped copy, because database lookups compare against the raw value.
     */
    public QueryGenerator   queryGenerator;
    private long            domainId;
    /**
     * When true, a restored object (isDeleted present with no value) has its memberships fetched
     * again from the directory, and members found under the deleted-objects container are marked
     * deleted.
     */
    private boolean         isRecycleBinEnabled;

    /**
     * Replaced in the constructor, so the empty instance created here never outlives construction.
     */
    Properties              domainDetails    = new Properties();
    /**
     * Cache from primary-group RID to the group's OBJECT_GUID and GROUP_ID, filled by
     * constructPrimaryGroupMembersJSON. Nothing in this class clears it.
     */
    private HashMap        <Integer, JSONObject> ridVsGroupDetails = null;

    public SyncUtil(long domainId, boolean isRecycleBinEnabled)
    {
        this.dbImporter = new FiletoDBImporter();
        this.queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
        this.domainId = domainId;
        this.isRecycleBinEnabled = isRecycleBinEnabled;
        this.ridVsGroupDetails = new HashMap<>();

        // Keys read later include DOMAIN_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, USER_NAME
        // and PASSWORD; where one is missing and getProperty returns null, the toLowerCase calls
        // on it throw and the surrounding catch logs the failure.
        this.domainDetails = GetDomainDetails.getConfiguredValues(domainId);
    }

    /**
     * Makes a shallow copy that shares queryGenerator, domainDetails and ridVsGroupDetails with
     * this instance, but gives the copy its own importer. The importer's objectType is set before
     * the importer is cloned, because the clone reads it. Returns null if cloning fails, so
     * callers have to check for null.
     */
    public SyncUtil clone(String currObjectType)
    {
        try {
            SyncUtil syncClone = (SyncUtil) super.clone();
            // This writes to the importer of the original instance, so the original keeps
            // currObjectType as its objectType after the call returns.
            dbImporter.objectType = currObjectType;
            syncClone.dbImporter = syncClone.dbImporter.clone();
            return syncClone;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        
        return null;
    }

    /**
     * Builds one user row. Every text field defaults to "-" when its attribute is absent or has no
     * values. Name-like fields are escaped and lowercased, and the mail value is escaped but keeps
     * its case. If any step throws, the exception is logged and whatever was put so far is
     * returned, which can be just UNIQUE_ID.
     */
    public JSONObject constructUsersJSON(Properties props)
    {
        JSONObject userDetails = new JSONObject();

        try {
            LogWriter.DBSYNC.info("constructUsersJSON props->" + props);
            // A fresh UNIQUE_ID is generated on every call. updateUserDetails replaces it with the
            // stored one when the user already exists, so a generated key can go unused.
            Row row = new Row("UEBAADUserDetails_" + this.domainId);
            DataAccess.generateValues(row);
            String uniqueId = row.get("UNIQUE_ID").toString();

            userDetails.put("UNIQUE_ID", uniqueId);

            String guid = "-";
            String sid = "-";
            String name = "-";
            String displayName = "-";
            String distinguishedName = "-";
            String samName = "-";
            String upnName = "-";
            String mail = "-";
            int isDeleted = 0;

            Object obj;

            if(props.containsKey("objectGUID")) {
                obj = getGuid(props, "objectGUID");
                if (obj != null) {
                    guid = (String) obj;
                }
            }
            //Retrieve Sid
            if(props.containsKey("objectSid")) {
                obj = getSingleValue(props, "objectSid");
                if (obj != null) {
                    sid = (String) obj;
                }
            }
            //Retrieve Name
            if(props.containsKey("name")) {
                obj = getSingleValue(props, "name");
                if (obj != null) {
                    name = (String) obj;
                    name = this.queryGenerator.escapeImportString(name);
                }
            }
            //Retrieve Display Name
            if(props.containsKey("displayName")) {
                obj = getSingleValue(props, "displayName");
                if (obj != null) {
                    displayName = (String) obj;
                    displayName = this.queryGenerator.escapeImportString(displayName);
                }
            }
            //Retrieve Distinguished Name
            if(props.containsKey("distinguishedName")) {
                obj = getSingleValue(props, "distinguishedName");
                if (obj != null) {
                    distinguishedName = (String) obj;
                }
            }
            //Retrieve sAMAccountName
            if(props.containsKey("sAMAccountName")) {
                obj = getSingleValue(props, "sAMAccountName");
                if (obj != null) {
                    samName = (String) obj;
                    samName = this.queryGenerator.escapeImportString(samName);
                }
            }
            //Retrieve UserPrincipal Name
            if(props.containsKey("userPrincipalName")) {
                obj = getSingleValue(props, "userPrincipalName");
                if (obj != null) {
                    upnName = (String) obj;
                    upnName = this.queryGenerator.escapeImportString(upnName);
                }
            }
            //Check if user is restored
            if(props.containsKey("isDeleted")) {

                obj = null;

                // The list is read directly rather than through getSingleValue, because
                // getSingleValue returns null for both a missing and an empty list, and here an
                // empty list has its own meaning.
                ArrayList value = (ArrayList) props.get("isDeleted");
                if(value != null){

                    // An isDeleted attribute that is present but has no value is read as a
                    // restore: the user keeps IS_DELETED 0, and fetchGroups is set when the
                    // recycle bin is enabled.
                    if (value.isEmpty()){
                        obj = "";
                    }
                    else {
                        obj = value.get(0);
                    }
                }

                // Any value other than "" or "1" leaves isDeleted at 0.
                if (obj != null) {
                    String isDeletedString = (String) obj;

                    if (isDeletedString.isEmpty()) {
                        LogWriter.GENERAL.info("Test log :: constructUsersJSON -> Inside User restored, check if recycle bin is enabled and fetch the user's 'member of' attribute to obtain the group - group member mapping :- " + props);
                        if(this.isRecycleBinEnabled){
                            userDetails.put("fetchGroups", true);
                        }
                    }
                    else if (isDeletedString.equals("1")) {
                        isDeleted = 1;
                    }
                }
            }
            //If isDeleted property is not present, check if the object is present in Deleted Objects container
            else {
                // Used only when isDeleted is absent. With DEFAULT_NAMING_CONTEXT
                // "DC=corp,DC=local", the DN "CN=x,CN=Deleted Objects,DC=corp,DC=local" ends with
                // the built suffix and gives IS_DELETED 1. The DN is still unescaped here, and the
                // "-" default never matches.
                if (distinguishedName.endsWith("CN=Deleted Objects," + this.domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"))) {
                    isDeleted = 1;
                }
            }
            //Retrieve Email Address
            if (props.containsKey("mail")) {
                obj = getSingleValue(props, "mail");
                if (obj != null) {
                    mail = (String) obj;
                    mail = this.queryGenerator.escapeImportString(mail);
                }
            }
            // Only an empty name becomes "Unknown"; an absent name keeps the "-" default.
            if(name.isEmpty()){
                name = "Unknown";
            }

            // constructing userDetails JSONObject
            userDetails.put("OBJECT_GUID", guid);
            userDetails.put("OBJECT_SID", sid);
            userDetails.put("NAME", name.toLowerCase());
            userDetails.put("DISPLAY_NAME", displayName.toLowerCase());
            // The unescaped DN is kept for the two-argument createOrUpdateGroupMembers, which
            // stores it as the member's DISTINGUISHED_NAME. The escaped copy below goes to the
            // import data.
            userDetails.put("UNESCAPED_DISTINGUISHED_NAME", distinguishedName.toLowerCase());
            userDetails.put("DISTINGUISHED_NAME", this.queryGenerator.escapeImportString(distinguishedName.toLowerCase()));
            userDetails.put("SAMACCOUNT_NAME", samName.toLowerCase());
            userDetails.put("USERPRINCIPAL_NAME", upnName.toLowerCase());
            userDetails.put("EMAIL_ID", mail);
            userDetails.put("IS_DELETED", isDeleted);
            userDetails.put("IMAGE_PATH", "image_path");
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return userDetails;
    }

    /**
     * For a user JSON with attribute "memberOf", links the user to each listed group that is
     * already stored for this domain. For a group JSON with attribute "member", links each listed
     * DN that is a stored user to the group. Listed DNs that match nothing in the database are
     * skipped.
     */
    private void fetchaAndUpdateGroupMemberMapping(JSONObject details, String attribute) throws Exception {

        String guid = details.optString("OBJECT_GUID", null);
        // get(0) needs the directory search to return at least one entry. With no sync result row
        // for the domain the list is empty and get(0) throws; the exception reaches the caller,
        // which catches and logs it.
        ArrayList<String> fetchedAttributeList =  (ArrayList<String>) fetchObjectAttributeFromAD(guid, attribute).get(0).get(attribute);

        LogWriter.GENERAL.info("Test log :: fetchedAttributeList: " + fetchedAttributeList);

        if(fetchedAttributeList != null && !fetchedAttributeList.isEmpty()) {
            if(attribute.equalsIgnoreCase("memberOf")) {
                for (String distinguishedName : fetchedAttributeList) {

                    Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "DOMAIN_NAME"), this.domainDetails.getProperty("DOMAIN_NAME"), 0, false);
                    criteria = criteria.and(new Criteria(Column.getColumn("UEBADomainGroupDetails", "DISTINGUISHED_NAME"), distinguishedName, 0, false));
                    // getGroupDetailsUsingCriteria returns an empty JSON when no group matches, so
                    // groups that are not yet synced add no row.
                    JSONObject groupDetails = getGroupDetailsUsingCriteria(criteria);

                    if(!groupDetails.isEmpty()){
                        createOrUpdateGroupMembers(details, groupDetails);
                    }
                }
            }
            else {
                for (String distinguishedName : fetchedAttributeList) {

                    // getDomainUserDetails searches only the per-domain user table, so members
                    // that are groups or unsynced users give an empty map and are skipped.
                    JSONObject userDetails = new JSONObject(getDomainUserDetails(distinguishedName));
                    if (!userDetails.isEmpty()) {
                        createOrUpdateGroupMembers(userDetails, details);
                    }
                }
            }
        }
    }

    /**
     * Inserts or updates one membership row keyed by group GUID plus member GUID. Unlike the
     * one-argument overload, this writes straight through persistence and does not wait for
     * dumpToDB.
     */
    private void createOrUpdateGroupMembers(JSONObject userDetails, JSONObject groupDetails) throws Exception
    {
        LogWriter.GENERAL.info("Test log :: Inside createOrUpdateGroupMembers() :: userDetails - " + userDetails + ", groupDetails - " + groupDetails);

        // A user JSON from constructUsersJSON carries OBJECT_GUID, while a map from
        // getDomainUserDetails carries GROUP_MEMBER_OBJECTGUID, so this accepts either shape.
        String memberGuid = userDetails.optString("OBJECT_GUID", userDetails.optString("GROUP_MEMBER_OBJECTGUID"));

        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UEBADomainGroupMemberDetails"));
        Criteria groupGuidCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "OBJECT_GUID"), groupDetails.get("OBJECT_GUID"), 0);
        Criteria memberGuidCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_MEMBER_OBJECTGUID"), memberGuid, 0);
        query.setCriteria(groupGuidCriteria.and(memberGuidCriteria));
        query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "*"));
        DataObject dobj = CommonUtil.getPersistence().get(query);

        if(dobj.isEmpty()) {
            LogWriter.GENERAL.info("Test log :: adding new group member row");
            Row row = new Row("UEBADomainGroupMemberDetails");
            // Fills the generated key columns of the new row before the remaining values are set.
            DataAccess.generateValues(row);

            row.set("GROUP_ID", groupDetails.get("GROUP_ID"));
            row.set("ENTITY_ID", userDetails.get("ENTITY_ID"));
            row.set("OBJECT_GUID", groupDetails.get("OBJECT_GUID"));
            row.set("GROUP_MEMBER_OBJECTGUID", memberGuid);
            // The same two shapes are handled for the DN: UNESCAPED_DISTINGUISHED_NAME from a user
            // JSON, or DISTINGUISHED_NAME from a lookup map.
            row.set("DISTINGUISHED_NAME", userDetails.optString("UNESCAPED_DISTINGUISHED_NAME", userDetails.optString("DISTINGUISHED_NAME")));

            dobj.addRow(row);
        }
        else {
            LogWriter.GENERAL.info("Test log :: updating existing group member row");

            Row row = dobj.getFirstRow("UEBADomainGroupMemberDetails");

            row.set("GROUP_ID", groupDetails.get("GROUP_ID"));
            row.set("ENTITY_ID", userDetails.get("ENTITY_ID"));
            row.set("OBJECT_GUID", groupDetails.get("OBJECT_GUID"));
            row.set("GROUP_MEMBER_OBJECTGUID", memberGuid);
            row.set("DISTINGUISHED_NAME", userDetails.optString("UNESCAPED_DISTINGUISHED_NAME", userDetails.optString("DISTINGUISHED_NAME")));

            dobj.updateRow(row);

        }
        // Persists whichever of the two branches ran, either the added row or the modified row.
        CommonUtil.getPersistence().update(dobj);
    }

    /**
     * Reads one attribute of the object with this GUID live from the directory, using the stored
     * domain credentials and the DC name from the last sync result. The list stays empty when no
     * DC name is recorded for the domain.
     */
    private List<Properties> fetchObjectAttributeFromAD (String guid, String attributeName) {

        LogWriter.GENERAL.info("Test log :: fetchObjectAttributeFromAD: " + guid);
        List<Properties> attributeValueList = new ArrayList<Properties>();

        String domainName = this.domainDetails.getProperty("DOMAIN_NAME");
        String domainUserName = this.domainDetails.getProperty("USER_NAME");
        String password = this.domainDetails.getProperty("PASSWORD");
        Object dc = getColumnValue(domainName,"COOKIE_DC_NAME");

        if(dc != null){
            String dcName = dc.toString();
            String encGuid = encodeObjectGUID(guid);
            // The GUID is rewritten as escaped bytes, because objectGUID is a binary attribute and
            // a filter on it has to match byte by byte.
            String searchQuery = "(objectGUID=" + encGuid + ")";

            LogWriter.GENERAL.info("Test log :: searchQuery: " + searchQuery);

            attributeValueList = NativeManager.GetUsersAttribute(domainName,domainUserName,password,dcName,attributeName,searchQuery);

            LogWriter.GENERAL.info("Test log :: attributeValueList: " + attributeValueList);
        }
        return attributeValueList;
    }

    /**
     * Joins the sync configuration to its results by AD_SYNC_ID, filters by domain name and
     * returns the named column from the first result row. Returns null when there is no row or the
     * query fails. No ordering is set, so when several result rows exist the one returned is
     * whichever comes first.
     */
    public static Object getColumnValue(String domainName,String columnName)
    {
        Object columnValue = null;

        try
        {
            Table table = Table.getTable("ADSADSynchronization");
            SelectQuery query = new SelectQueryImpl(table);
            query.addSelectColumn(Column.getColumn("ADSADSynchronization", "*"));
            query.addSelectColumn(Column.getColumn("ADSADSyncResults", "*"));

            Criteria criteria = new Criteria(Column.getColumn("ADSADSynchronization", "AD_SYNC_ID"), Column.getColumn("ADSADSyncResults", "AD_SYNC_ID"), 0);
            Join join = new Join("ADSADSynchronization", "ADSADSyncResults", criteria, 2);
            query.addJoin(join);

            Criteria idCriteria = new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), domainName, 0);
            query.setCriteria(idCriteria);

            DataObject dObj = CommonUtil.getPersistence().get(query);

            if (!dObj.isEmpty()) {

                Row row = dObj.getFirstRow("ADSADSyncResults");
                columnValue = row.get(columnName);
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return columnValue;
    }

    // Converts a GUID string into the escaped byte sequence used in LDAP search filters
    public static String encodeObjectGUID(String objectGUID) {


        StringBuffer sbuffer = new StringBuffer();

        // Expects five dash-separated hex groups of lengths 8, 4, 4, 4 and 12, with braces already
        // removed (getGuid does this). Any other shape makes the array indexing or substring calls
        // below throw.
        StringTokenizer sTokenizer = new StringTokenizer(objectGUID, "-");
        String[] tokens = new String[sTokenizer.countTokens()];
        int i = 0;

        while (sTokenizer.hasMoreTokens()) {

            tokens[i] = sTokenizer.nextToken();
            i++;
        }

        // The first three groups are stored little-endian in the binary attribute, so their byte
        // pairs are reversed. The last two groups keep their order. Example:
        // "0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d" becomes
        // \3d\2c\1b\0a\5f\4e\7b\6a\8c\9d\0e\1f\2a\3b\4c\5d.
        sbuffer.append("\\" + tokens[0].substring(6, 8));
        sbuffer.append("\\" + tokens[0].substring(4, 6));
        sbuffer.append("\\" + tokens[0].substring(2, 4));
        sbuffer.append("\\" + tokens[0].substring(0, 2));
        sbuffer.append("\\" + tokens[1].substring(2, 4));
        sbuffer.append("\\" + tokens[1].substring(0, 2));
        sbuffer.append("\\" + tokens[2].substring(2, 4));
        sbuffer.append("\\" + tokens[2].substring(0, 2));
        sbuffer.append("\\" + tokens[3].substring(0, 2));
        sbuffer.append("\\" + tokens[3].substring(2, 4));
        sbuffer.append("\\" + tokens[4].substring(0, 2));
        sbuffer.append("\\" + tokens[4].substring(2, 4));
        sbuffer.append("\\" + tokens[4].substring(4, 6));
        sbuffer.append("\\" + tokens[4].substring(6, 8));
        sbuffer.append("\\" + tokens[4].substring(8, 10));
        sbuffer.append("\\" + tokens[4].substring(10, 12));

        return sbuffer.toString();
    }

    /**
     * Builds the row for the unique-entities table. With flag "create" a new ENTITY_ID is
     * generated; with any other flag the caller must put ENTITY_ID itself. ENTITY_TYPE is always
     * "0" and SOURCE is always "AD". On an exception the JSON built so far is returned.
     */
    public JSONObject constructUniqueUsersJSON(Properties props, String flag){

        JSONObject uniqueUserDetails = new JSONObject();

        try {
            String name = "-";
            int isDeleted = 0;
            long entityType = 0;

            if(flag.equalsIgnoreCase("create")){
                Row row = new Row("UEBAUniqueEntitiesTable");
                DataAccess.generateValues(row);
                String entityId = row.get("ENTITY_ID").toString();
                uniqueUserDetails.put("ENTITY_ID", entityId);
            }

            // The domain is the flat name, lowercased. A missing DOMAIN_FLAT_NAME throws here, so
            // the returned JSON then holds at most ENTITY_ID.
            String domain = this.domainDetails.getProperty("DOMAIN_FLAT_NAME").toLowerCase();

            Object obj;
            //Retrieve Name
            if(props.containsKey("name")) {
                obj = getSingleValue(props, "name");
                if (obj != null) {
                    name = (String) obj;
                    name = name.toLowerCase();
                }
            }

            // This goes through getSingleValue, so an isDeleted that is present but empty gives
            // null and leaves isDeleted at 0. The restore case is not singled out here as it is in
            // constructUsersJSON.
            if(props.containsKey("isDeleted")) {
                obj = getSingleValue(props, "isDeleted");
                if (obj != null) {
                    String isDeletedString = (String) obj;
                    if (isDeletedString.equals("1")) {
                        isDeleted = 1;
                    }
                }
            }
            else if(props.containsKey("distinguishedName")) {
                String distinguishName = (String) getSingleValue(props, "distinguishedName");
                if(distinguishName != null) {
                    if (distinguishName.endsWith("CN=Deleted Objects," + this.domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"))) {
                        isDeleted = 1;
                    }
                }
            }
            if(name.isEmpty()){
                name = "Unknown";
            }

            // The unescaped name and domain are what updateUserDetails matches against the stored
            // entity names, and the escaped copies go to the importer.
            uniqueUserDetails.put("UNESCAPED_ENTITY_NAME", name);
            uniqueUserDetails.put("ENTITY_NAME", this.queryGenerator.escapeImportString(name));
            uniqueUserDetails.put("UNESCAPED_DOMAIN_NAME", domain);
            uniqueUserDetails.put("DOMAIN_NAME", this.queryGenerator.escapeImportString(domain));
            uniqueUserDetails.put("ENTITY_TYPE", Long.toString(entityType));
            uniqueUserDetails.put("SOURCE", "AD");
            uniqueUserDetails.put("IS_DELETED", isDeleted);
            uniqueUserDetails.put("IS_WATCHLISTED", 0);
            uniqueUserDetails.put("IS_HIDDEN", 0);
            uniqueUserDetails.put("TOP_ENTITIES_MODEL_ID", "-");

        }
        catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return uniqueUserDetails;
    }

    /**
     * Syncs one user. A user that is new to the per-domain table gets an entity id, chosen in this
     * order: one found by GUID in the deleted-users table, a new one when no stored entity matches
     * by name and domain, or the id of the stored entity that does match. An existing user keeps
     * its stored UNIQUE_ID and ENTITY_ID and goes through the temp commits. Returns the user JSON,
     * or null if anything throws.
     */
    public JSONObject updateUserDetails(Properties prop){

        try {
            JSONObject usersJson = constructUsersJSON(prop);

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UEBAADUserDetails_" + this.domainId));
            Criteria criteria = new Criteria(Column.getColumn("UEBAADUserDetails_" + this.domainId, "OBJECT_GUID"), usersJson.optString("OBJECT_GUID", null), 0);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("UEBAADUserDetails_" + this.domainId, "*"));
            DataObject dobj = CommonUtil.getPersistence().get(query);

            if(dobj.isEmpty()) {

                JSONObject uniqUserJson = constructUniqueUsersJSON(prop, "create");

                SelectQueryImpl selQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
                // Entity name and domain are compared in their unescaped form, as they are stored.
                Criteria nameCriteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), uniqUserJson.optString("UNESCAPED_ENTITY_NAME", null), 0, false);
                nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), uniqUserJson.optString("UNESCAPED_DOMAIN_NAME", null), 0, false));
                nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "SOURCE"), "AD", 1, false));
                selQuery.setCriteria(nameCriteria);
                selQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "*"));
                DataObject dataobj = CommonUtil.getPersistence().get(selQuery);

                // Checked before the name match, so a user whose GUID is in the deleted-users
                // table gets that entity id back even when another entity with the same name
                // exists. The value -1 means not found.
                long entityId = getDeletedDomainUserID(usersJson.optString("OBJECT_GUID", null));
                if(entityId != -1) {
                    usersJson.put("ENTITY_ID", Long.toString(entityId));
                    uniqUserJson.put("ENTITY_ID", Long.toString(entityId));
                    uniqUserJson.put("IS_HIDDEN", 0);
                    // The reused entity already exists, so it goes to the temp commit path with
                    // IS_HIDDEN reset to 0.
                    this.dbImporter.commitUniqueUsersTempInfo(uniqUserJson);
                }
                else if (dataobj.isEmpty()) {

                    // ENTITY_ID was stored as a string by constructUniqueUsersJSON; getLong parses
                    // it, and throws if generation failed and the key is missing.
                    entityId = uniqUserJson.getLong("ENTITY_ID");
                    usersJson.put("ENTITY_ID", uniqUserJson.optString("ENTITY_ID", null));
                    this.dbImporter.commitUniqueUsersInfo(uniqUserJson);
                }
                else {
                    // Assumes the ENTITY_ID column comes back as a Long, since the cast unboxes
                    // it.
                    entityId = (long) dataobj.getFirstValue("UEBAUniqueEntitiesTable", "ENTITY_ID");
                    usersJson.put("ENTITY_ID", Long.toString(entityId));
                    uniqUserJson.put("ENTITY_ID", Long.toString(entityId));
                    uniqUserJson.put("IS_HIDDEN", 0);
                    uniqUserJson.put("TOP_ENTITIES_MODEL_ID", "-");
                    this.dbImporter.commitUniqueUsersTempInfo(uniqUserJson);
                }
                // Runs on all three branches above, so a user new to this domain always gets a new
                // row in the per-domain table.
                this.dbImporter.commitADUserInfo(usersJson);

            }
            else {
                JSONObject uniqUserJson = constructUniqueUsersJSON(prop, "update");
                Row row = dobj.getFirstRow("UEBAADUserDetails_" + this.domainId);
                // The UNIQUE_ID generated in constructUsersJSON is overwritten here, so the stored
                // row keeps its key.
                long uniqueId = (long) row.get("UNIQUE_ID");
                long entityId = (long) row.get("ENTITY_ID");
                usersJson.put("UNIQUE_ID", Long.toString(uniqueId));
                usersJson.put("ENTITY_ID", Long.toString(entityId));
                uniqUserJson.put("ENTITY_ID", Long.toString(entityId));
                this.dbImporter.commitUsersTempInfo(usersJson);
                this.dbImporter.commitUniqueUsersTempInfo(uniqUserJson);

                // Set only for a restored user while the recycle bin is enabled; the user's
                // current memberOf list is read back from the directory and the membership rows
                // are rebuilt from it.
                if(usersJson.optBoolean("fetchGroups", false)){
                    fetchaAndUpdateGroupMemberMapping(usersJson, "memberOf");
                }
                // All membership rows for this user's GUID are deleted at once, whatever group
                // they belong to.
                if(usersJson.getInt("IS_DELETED") == 1) {
                    Criteria deleteCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_MEMBER_OBJECTGUID"), usersJson.getString("OBJECT_GUID"), 0);
                    deleteGroupMemberEntries(deleteCriteria);
                }
            }

            // dobj was read before any commit in this call, so the last argument is true only when
            // the user row existed before this call.
            UIMProcessor.getInstance().loadADUserForUIM(this.domainId, usersJson, !dobj.isEmpty());
            return usersJson;
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            LogWriter.ADSYNC.severe("BackupUpdater.updateObjectCurrentInfo "+e);
        }
        return null;
    }

    /**
     * Runs the delete at once, without going through the importer. A failure is logged and not
     * rethrown, so callers carry on.
     */
    private void deleteGroupMemberEntries(Criteria deleteCriteria)
    {
        try {
            DeleteQuery query = new DeleteQueryImpl("UEBADomainGroupMemberDetails");
            query.setCriteria(deleteCriteria);
            CommonUtil.getPersistence().delete(query);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Builds one group row with a freshly generated GROUP_ID. Text fields default to "-" and
     * numeric ones to 0. Every put comes after parsing, so a whenCreated, whenChanged or groupType
     * value that isn't a plain decimal throws, and the catch then returns an empty JSON.
     */
    public JSONObject constructGroupsJSON(Properties props)
    {
        JSONObject groupDetails = new JSONObject();

        try {
            Row row = new Row("UEBADomainGroupDetails");
            DataAccess.generateValues(row);
            String groupId = row.get("GROUP_ID").toString();
            String guid = "-";
            String sid = "-";
            String distinguishedName = "-";
            String samName = "-";
            String managedBy = "-";
            String objectClass = "-";
            Long whenCreated = 0L;
            Long whenChanged = 0L;
            Integer isDeleted = 0;
            Integer groupType = 0;

            Object obj;

            //Retrieve GUID
            if(props.containsKey("objectGUID")) {
                obj = getGuid(props, "objectGUID");
                if (obj != null) {
                    guid = (String) obj;
                }
            }
            //Retrieve Sid
            if(props.containsKey("objectSID")) {
                obj = getSingleValue(props, "objectSID");
                if (obj != null) {
                    sid = (String) obj;
                }
            }
            //Retrieve Distinguished Name
            if(props.containsKey("distinguishedName")) {
                obj = getSingleValue(props, "distinguishedName");
                if (obj != null) {
                    distinguishedName = (String) obj;
                    // Unlike the user builder, only the escaped DN is kept, and it is lowercased
                    // after escaping.
                    distinguishedName = this.queryGenerator.escapeImportString(distinguishedName);
                }
            }
            //Retrieve sAMAccountName
            if(props.containsKey("sAMAccountName")) {
                obj = getSingleValue(props, "sAMAccountName");
                if (obj != null) {
                    samName = (String) obj;
                    samName = this.queryGenerator.escapeImportString(samName);
                }
            }
            //Check if group is restored
            if(props.containsKey("isDeleted")) {

                obj = null;

                // Same three-way reading as for users: an empty value marks a restore, which sets
                // fetchUsers when the recycle bin is enabled; "1" marks the group deleted;
                // anything else leaves it live.
                ArrayList value = (ArrayList) props.get("isDeleted");
                if (value != null) {

                    if (value.isEmpty()) {
                        obj = "";
                    } else {
                        obj = value.get(0);
                    }
                }

                if (obj != null) {
                    String isDeletedString = (String) obj;
                    if (isDeletedString.isEmpty()) {
                        LogWriter.GENERAL.info("Test log :: Inside constructGroupsJSON() -> Group restored, check if recycle bin is enabled and fetch the group's 'member' attribute to obtain the group - group member mapping : " + props);

                        if(this.isRecycleBinEnabled){
                            groupDetails.put("fetchUsers", true);
                        }
                    }
                    else if (isDeletedString.equals("1")) {
                        isDeleted = 1;
                    }
                }
            }
            //Retrieve object class
            if(props.containsKey("objectClass")) {
                obj = getSingleValue(props, "objectClass");
                if (obj != null) {
                    // Only the first value is kept; getSingleValue drops the rest of a
                    // multi-valued objectClass.
                    objectClass = obj.toString();
                }
            }
            //Retrieve changed time
            if(props.containsKey("whenChanged")) {
                obj = getSingleValue(props, "whenChanged");
                if (obj != null) {
                    whenChanged = Long.parseLong(obj.toString());
                }
            }
            //Retrieve created time
            if(props.containsKey("whenCreated")) {
                obj = getSingleValue(props, "whenCreated");
                if (obj != null) {
                    whenCreated = Long.parseLong(obj.toString());
                }
            }
            //Retrieve managedBy
            if(props.containsKey("managedBy")) {
                obj = getSingleValue(props, "managedBy");
                if (obj != null) {
                    managedBy = (String) obj;
                    managedBy = this.queryGenerator.escapeImportString(managedBy);
                }
            }
            //Retrieve groupType
            if(props.containsKey("groupType")) {
                obj = getSingleValue(props, "groupType");
                if (obj != null) {
                    groupType = Integer.parseInt(obj.toString());
                }
            }

            groupDetails.put("GROUP_ID", groupId);
            groupDetails.put("OBJECT_GUID", guid);
            groupDetails.put("OBJECT_SID", sid);
            groupDetails.put("DISTINGUISHED_NAME", distinguishedName.toLowerCase());
            groupDetails.put("SAMACCOUNT_NAME", samName.toLowerCase());
            groupDetails.put("GROUPTYPE", groupType);
            groupDetails.put("CREATED_ON", whenCreated);
            groupDetails.put("CHANGED_ON", whenChanged);
            groupDetails.put("MANAGED_BY_DN", managedBy);
            groupDetails.put("DOMAIN_NAME", this.domainDetails.getProperty("DOMAIN_NAME").toLowerCase());
            groupDetails.put("IS_DELETED", isDeleted);
            groupDetails.put("IS_WATCHLISTED", 0);
            groupDetails.put("OBJECT_CLASS", objectClass);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupDetails;
    }

    /**
     * Syncs one group. A new group goes to the importer with its generated GROUP_ID. For an
     * existing group the stored GROUP_ID replaces the generated one before membership is rebuilt
     * and before the temp commit. Returns the JSON, or null on any exception.
     */
    public JSONObject updateGroupDetails(Properties prop){

        try {
            JSONObject groupJson = constructGroupsJSON(prop);

            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UEBADomainGroupDetails"));
            Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "OBJECT_GUID"), groupJson.optString("OBJECT_GUID", null), 0);

            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "*"));
            DataObject dobj = CommonUtil.getPersistence().get(query);

            if(dobj.isEmpty()){
                this.dbImporter.commitDomainGroupInfo(groupJson);
            }
            else {

                // This must happen before fetchaAndUpdateGroupMemberMapping, which writes GROUP_ID
                // from this JSON into each membership row.
                groupJson.put("GROUP_ID", (Object) dobj.getFirstValue("UEBADomainGroupDetails", "GROUP_ID"));
                if (groupJson.optBoolean("fetchUsers", false)) {
                    fetchaAndUpdateGroupMemberMapping(groupJson, "member");
                }
                this.dbImporter.commitDomainGroupTempInfo(groupJson);
                // Runs after the temp commit, so it changes only the returned JSON, which then
                // carries GROUP_ID as a long.
                long groupId = (long) dobj.getFirstRow("UEBADomainGroupDetails").get("GROUP_ID");
                groupJson.put("GROUP_ID", groupId);
            }
            return groupJson;
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            LogWriter.ADSYNC.severe("SyncUtil.updateGroupDetails "+e);
        }
        return null;
    }

    /**
     * props is the group's attribute set, with the GROUP_ID, ENTITY_ID, GROUP_MEMBER_OBJECTGUID,
     * DISTINGUISHED_NAME and IS_DELETED of one member added by the caller. OBJECT_GUID here is the
     * group's GUID. A missing DISTINGUISHED_NAME throws on the last put, and the partly filled
     * JSON is returned.
     */
    public JSONObject constructGroupMembersJSON(Properties props)
    {
        JSONObject groupDetails = new JSONObject();

        try {
            Row row = new Row("UEBADomainGroupMemberDetails");
            DataAccess.generateValues(row);
            String memberId = row.get("MEMBER_ID").toString();
            String guid = "-";
            Object obj;

            //Retrieve GUID
            if(props.containsKey("objectGUID")) {
                obj = getGuid(props, "objectGUID");
                if (obj != null) {
                    guid = (String) obj;
                }
            }
            groupDetails.put("MEMBER_ID", memberId);
            groupDetails.put("GROUP_ID", props.get("GROUP_ID"));
            groupDetails.put("ENTITY_ID", props.get("ENTITY_ID"));
            groupDetails.put("OBJECT_GUID", guid);
            groupDetails.put("IS_DELETED", props.get("IS_DELETED"));
            groupDetails.put("GROUP_MEMBER_OBJECTGUID", props.get("GROUP_MEMBER_OBJECTGUID"));
            // Escaped first and then lowercased, the same order as the group DN in
            // constructGroupsJSON.
            groupDetails.put("DISTINGUISHED_NAME", this.queryGenerator.escapeImportString(props.get("DISTINGUISHED_NAME").toString()).toLowerCase());
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupDetails;
    }

    /**
     * Values under "member;range=0-0" are tagged IS_DELETED "1" and values under
     * "member;range=1-1" are tagged "0". Tagged "1" entries come first, so a DN listed under both
     * keys is removed and then added again when the list is processed in order.
     */
    public ArrayList getMemberValues(Properties prop)
    {
        ArrayList dbValues = new ArrayList();

        if(prop.get("member;range=0-0")!=null)
        {
            ArrayList removedMembersList = (ArrayList) prop.get("member;range=0-0");
            fillList(dbValues, removedMembersList, "1");

        }
        if(prop.get("member;range=1-1")!=null)
        {
            ArrayList addedMembersList = (ArrayList) prop.get("member;range=1-1");
            fillList(dbValues, addedMembersList, "0");
        }
        return dbValues;
    }
    /**
     * Each kept member becomes a Hashtable with DISPLAY_MEMBERS and IS_DELETED, the latter as a
     * string. Null entries and entries with the checked suffix are skipped, and an entry that is
     * not a String throws ClassCastException.
     */
    public void fillList(ArrayList dbValues, ArrayList membersList, String isDeleted)
    {
        for (int i = 0; i < membersList.size(); i++) {

            String memberDN = (String) membersList.get(i);
            if(memberDN != null && !memberDN.endsWith("CN=Deleted Objects,")) {
                Hashtable member = new Hashtable();
                member.put("DISPLAY_MEMBERS", (String) membersList.get(i));
                member.put("IS_DELETED", isDeleted);
                dbValues.add(member);
            }
        }
    }
    /**
     * Applies one group's membership changes. Each tagged member DN that matches a stored user is
     * turned into a membership JSON and either committed or deleted by the one-argument
     * createOrUpdateGroupMembers. MEMBER_LIST collects the property sets used for the members that
     * matched. On an exception the partial result is returned.
     */
    public JSONObject updateGroupMemberDetails(Properties prop)
    {
        JSONObject memberDetails = new JSONObject();

        try {
            ArrayList dbValues = getMemberValues(prop);

            String guid = "-";
            Object obj;

            //Retrieve GUID
            if(prop.containsKey("objectGUID")) {
                obj = getGuid(prop, "objectGUID");
                if (obj != null) {
                    guid = (String) obj;
                }
            }
            // Gives -1 when the group is not stored, and processing continues with that id.
            Long groupId = getGroupIdFromguid(guid);
            // prop is changed in place and reused for every member, so each member's putAll
            // overwrites the previous member's values.
            prop.put("GROUP_ID", groupId);

            // construct memberDetails JSONObject
            memberDetails.put("DOMAIN_GROUP_ID", groupId);
            JSONArray memberList = new JSONArray();
            for (int i = 0; i < dbValues.size(); i++) {

                Hashtable groupMembers = (Hashtable) dbValues.get(i);
                String distinguishedName = (String) groupMembers.get("DISPLAY_MEMBERS").toString();
                String canonicalName = LDAPUtil.getParentCanonical(distinguishedName);
                Integer isDeleted = Integer.parseInt(groupMembers.get("IS_DELETED").toString());

                // With the recycle bin enabled, a member whose parent is the deleted-objects
                // container is treated as removed even when its tag is "0".
                if (this.isRecycleBinEnabled && LDAPUtil.isDeletedObjectContainer(canonicalName)) {
                    LogWriter.GENERAL.info("Test log :: updateGroupMemberDetails. Deleted object container: " + prop);
                    isDeleted = 1;
                }

                Map<String, Object> domainUserDetails = getDomainUserDetails(distinguishedName);
                if(!domainUserDetails.isEmpty()) {
                    prop.putAll(domainUserDetails);
                    prop.put("IS_DELETED", groupMembers.get("IS_DELETED").toString());
                    prop.put("IS_DELETED_USER", domainUserDetails.get("IS_DELETED"));
                    memberList.put(prop);

                    JSONObject groupJson = constructGroupMembersJSON(prop);
                    groupJson.put("IS_DELETED", isDeleted);
                    createOrUpdateGroupMembers(groupJson);
                }
            }
            memberDetails.put("MEMBER_LIST", memberList);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            LogWriter.ADSYNC.severe("SyncUtil.updateGroupMemberDetails "+e);
        }
        return memberDetails;
    }

    /**
     * Links a user to its primary group. The user's deleted or restored state is read the same way
     * as in constructUsersJSON. objectGUID is normalized, and a restored user's primaryGroupID may
     * be fetched from the directory. A link is written only when the user is stored and a group
     * matches the RID. Returns true even when an exception was logged.
     */
    public boolean updatePrimaryGroupDetails(Properties prop){

        try {

            LogWriter.GENERAL.info("Test log :: updatePrimayGroupDetails: "+prop);
            Integer isDeleted = 0;
            Boolean fetchPrimaryGroup = false;
            //Check if user is restored
            if(prop.containsKey("isDeleted")) {

                Object obj = null;

                ArrayList value = (ArrayList) prop.get("isDeleted");
                if (value != null) {

                    if (value.isEmpty()) {
                        obj = "";
                    } else {
                        obj = value.get(0);
                    }
                }

                if (obj != null) {
                    String isDeletedString = (String) obj;
                    if (isDeletedString.isEmpty()) {

                        LogWriter.GENERAL.info("Test log :: Inside updateGroupMemberDetails -> User restored, check if recycle bin is enabled and fetch the user's 'primaryGroup' attribute to obtain the group - group member mapping :- " + prop);

                        if(this.isRecycleBinEnabled){
                            fetchPrimaryGroup = true;
                        }
                    } else if (isDeletedString.equals("1")) {
                        isDeleted = 1;
                    }
                }
            }
            //If isDeleted property is not present, check if the object is present in Deleted Objects container
            else {
                if(prop.containsKey("distinguishedName")) {
                    String distinguishName = (String) getSingleValue(prop, "distinguishedName");
                    if (distinguishName != null && distinguishName.endsWith("CN=Deleted Objects," + this.domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"))) {
                        isDeleted = 1;
                    }
                }
            }

            if(prop.containsKey("objectGUID")) {
                Object obj = getGuid(prop, "objectGUID");
                if (obj != null) {
                    // From here on objectGUID holds a plain String rather than a list, which is
                    // why later reads use getProperty instead of getSingleValue.
                    prop.put("objectGUID", (String) obj);
                }
            }

            if(fetchPrimaryGroup && !prop.containsKey("primaryGroupId") ){
                prop.put("primaryGroupId", fetchObjectAttributeFromAD(prop.getProperty("objectGUID"), "primaryGroupID").get(0).get("primaryGroupID"));
            }

            String distinguishedName = "";
            if(prop.containsKey("distinguishedName")) {
                Object  obj = getSingleValue(prop, "distinguishedName");
                if (obj != null) {
                    distinguishedName = (String) obj;
                }
            }
            // An absent DN leaves "", which is looked up as given; no user row is found for it, so
            // nothing is written.
            Map<String, Object> domainUserDetails = getDomainUserDetails(distinguishedName);
            // getInteger throws NumberFormatException for a non-numeric RID, and the catch below
            // logs it.
            if(!domainUserDetails.isEmpty() && getInteger(prop, "primaryGroupId") != null) {

                prop.put("ENTITY_ID", domainUserDetails.get("ENTITY_ID"));

                JSONObject groupMembersJson = constructPrimaryGroupMembersJSON(prop);
                groupMembersJson.put("IS_DELETED", isDeleted);
                // GROUP_ID is absent when no stored group's SID matched the RID, and then no
                // membership row is attempted.
                if(groupMembersJson.has("GROUP_ID")) {
                    createOrUpdateGroupMembers(groupMembersJson);
                }
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            LogWriter.ADSYNC.severe("SyncUtil.updateGroupMemberDetails "+e);
        }
        return true;
    }

    /**
     * Builds a primary-group membership JSON. The group part comes from the RID cache or from the
     * database, and the member part comes from props. A generated MEMBER_ID is included.
     */
    private JSONObject constructPrimaryGroupMembersJSON(Properties props)
    {
        JSONObject groupMemberDetails = new JSONObject();

        try {
            Row row = new Row("UEBADomainGroupMemberDetails");
            DataAccess.generateValues(row);
            String memberId = row.get("MEMBER_ID").toString();
            Object obj;

            Integer rid = getInteger(props, "primaryGroupId");

            if(this.ridVsGroupDetails.containsKey(rid)){
                JSONObject groupObj = this.ridVsGroupDetails.get(rid);
                // Copying key by key keeps the cached object unchanged when MEMBER_ID and the
                // other member fields are put below.
                for(String key : groupObj.keySet()){
                    groupMemberDetails.put(key, groupObj.get(key));
                }
                LogWriter.GENERAL.info("Test log :: Inside getGroupDetailsFromRID() getting group details from cache : " + rid + " -> " + groupMemberDetails);
            }
            else {

                Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "DOMAIN_NAME"), this.domainDetails.getProperty("DOMAIN_NAME").toLowerCase(), 0, false);
                // group SID ends with the primary group RID
                criteria = criteria.and(new Criteria(Column.getColumn("UEBADomainGroupDetails", "OBJECT_SID"), "-" + rid, 11, false));
                groupMemberDetails = getGroupDetailsUsingCriteria(criteria);
                // A copy is cached, so the puts below don't reach the cache. An empty result is
                // cached too, so later calls with that RID skip the database for as long as this
                // map is kept.
                this.ridVsGroupDetails.put(rid, new JSONObject(groupMemberDetails.toString()));

                LogWriter.GENERAL.info("Test log :: Inside getGroupDetailsFromRID() getting group details from DB : " + rid + " -> " + groupMemberDetails + ", ridVsGroupDetails : " + this.ridVsGroupDetails);
            }

            String distinguishedName = "";
            if(props.containsKey("distinguishedName")) {
                obj = getSingleValue(props, "distinguishedName");
                if (obj != null) {
                    distinguishedName = (String) obj;
                    distinguishedName = this.queryGenerator.escapeImportString(distinguishedName);
                }
            }
            groupMemberDetails.put("MEMBER_ID", memberId);
            groupMemberDetails.put("ENTITY_ID", props.get("ENTITY_ID"));
            // This reads the GUID string stored in prop by updatePrimaryGroupDetails, and that
            // value is the user's GUID.
            groupMemberDetails.put("GROUP_MEMBER_OBJECTGUID", props.getProperty("objectGUID"));
            groupMemberDetails.put("DISTINGUISHED_NAME", distinguishedName);

            LogWriter.GENERAL.info("Test log :: constructPrimaryGroupMembersJSON: " + groupMemberDetails);
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupMemberDetails;
    }

    /**
     * Looks up a stored user of this domain by DN and returns ENTITY_ID, GROUP_MEMBER_OBJECTGUID,
     * DISTINGUISHED_NAME and IS_DELETED, the key names that membership builders read. Returns an
     * empty map on a miss or on error. The local map shadows the domainDetails field inside this
     * method.
     */
    private Map<String, Object> getDomainUserDetails(String distinguishedName)
    {
        Map<String, Object> domainDetails = new HashMap<>();

        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAADUserDetails_" + this.domainId, "DISTINGUISHED_NAME"), distinguishedName, 0, false);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAADUserDetails_" + this.domainId, criteria);

            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("UEBAADUserDetails_" + this.domainId);
                domainDetails.put("ENTITY_ID", row.get("ENTITY_ID"));
                domainDetails.put("GROUP_MEMBER_OBJECTGUID", row.get("OBJECT_GUID"));
                domainDetails.put("DISTINGUISHED_NAME", distinguishedName);
                domainDetails.put("IS_DELETED", row.get("IS_DELETED"));
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return domainDetails;
    }

    /**
     * Returns the stored GROUP_ID for a group GUID, or -1 on a miss or on error.
     */
    private Long getGroupIdFromguid(String guid)
    {
        Long groupId = -1L;

        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupDetails", "OBJECT_GUID"), guid, 0, false);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBADomainGroupDetails", criteria);

            if(!dataObject.isEmpty()){
                groupId = Long.parseLong(dataObject.getFirstValue("UEBADomainGroupDetails", "GROUP_ID").toString());
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return groupId;
    }

    /**
     * Parses the first value of the attribute as an int. Returns null when the attribute is absent
     * or empty. The value must be a String, or the cast throws.
     */
    public static Integer getInteger(Properties properties, String propertyName) {
        Object obj = getSingleValue(properties, propertyName);

        if (obj != null) {
            return Integer.parseInt((String) obj);
        }

        return null;
    }

    /**
     * Queries the group table for OBJECT_GUID and GROUP_ID. With several matching rows each one
     * overwrites the last, so the last row read wins. Returns an empty JSON on no match or on
     * error. DOMAIN_NAME is selected but not copied into the result.
     */
    private JSONObject getGroupDetailsUsingCriteria(Criteria criteria)
    {
        LogWriter.GENERAL.info("Test log :: getGroupDetailsUsingCriteria: " + criteria);

        JSONObject groupDetails = new JSONObject();

        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBADomainGroupDetails"));
        query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "OBJECT_GUID"));
        query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "GROUP_ID"));
        query.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "DOMAIN_NAME"));
        query.setCriteria(criteria);

        Connection connection = null;
        DataSet dataset = null;

        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);

            while(dataset.next()) {
                LogWriter.GENERAL.info("Test log :: getGroupDetailsUsingCriteria: guid" + dataset.getAsString("OBJECT_GUID"));
                groupDetails.put("OBJECT_GUID", dataset.getAsString("OBJECT_GUID"));
                groupDetails.put("GROUP_ID", dataset.getAsLong("GROUP_ID"));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally {
            // Runs on success and on failure, so the connection taken above is always handed back.
            DBUtil.closeDataSetAndConnection(dataset, connection);
        }
        return groupDetails;
    }

    /**
     * All attribute values arrive as ArrayLists. Returns the first value, or null when the list is
     * absent or empty.
     */
    public static Object getSingleValue(Properties properties, String propertyName) {
        ArrayList value = (ArrayList) properties.get(propertyName);

        if (value != null && !value.isEmpty()) {
            return value.get(0);
        }

        return null;
    }

    public static Object getGuid(Properties properties, String propertyName) {
        Object obj = getSingleValue(properties, propertyName);

        if (obj != null) {
            // Braces are removed only when an opening brace is present: "{0a1b...}" becomes
            // "0a1b...". The result is the dashed form that encodeObjectGUID expects.
            if(((String) obj).contains("{")){
                obj = ((String) obj).replaceAll("[{}]", "");
            }
            return obj;
        }

        return null;
    }

    /**
     * Flushes the importer's buffered rows for one object type. "custom_user" is treated like
     * "user", and "primaryGroupAttr" like "groupMember". For each type the main data is imported
     * before the temp data. Any other type does nothing.
     */
    public void dumpToDB(String type){

        if(type.equalsIgnoreCase("user") || type.equalsIgnoreCase("custom_user")){
            this.dbImporter.importBackupDataToDB();
            this.dbImporter.importTempUsersDataToDB();
        }
        else if(type.equalsIgnoreCase("group")){
            this.dbImporter.importGroupDataToDB();
            this.dbImporter.importTempGroupsDataToDB();
        }
        else if(type.equalsIgnoreCase("groupMember") || type.equalsIgnoreCase("primaryGroupAttr")){
            this.dbImporter.importGroupMemberDataToDB();
            this.dbImporter.importTempGroupMembersDataToDB();
        }
    }

    /**
     * Returns the ENTITY_ID kept for a GUID in the deleted-users table, or -1 on a miss or on
     * error.
     */
    private Long getDeletedDomainUserID(String guid)
    {
        Long entityId = -1L;

        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBADeletedDomainUserDetails", "OBJECT_GUID"), guid, 0, false);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBADeletedDomainUserDetails", criteria);

            if(!dataObject.isEmpty()){
                entityId = Long.parseLong(dataObject.getFirstValue("UEBADeletedDomainUserDetails", "ENTITY_ID").toString());
            }
        }
        catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return entityId;
    }

    /**
     * Decides one buffered membership change. With no row and IS_DELETED 0, the membership is
     * committed as new. With no row and IS_DELETED 1, nothing happens. With a row and IS_DELETED
     * 1, the row is deleted at once. With a row and IS_DELETED 0, the membership goes to the temp
     * commit.
     */
    private void createOrUpdateGroupMembers(JSONObject groupJson) throws Exception
    {
        // remove both reads the flag and takes it out of the JSON, so IS_DELETED never reaches the
        // importer. An Integer 1 and a String "1" both parse to 1, and a missing key throws a
        // NullPointerException.
        Integer isDeleted = Integer.parseInt(groupJson.remove("IS_DELETED").toString());

        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UEBADomainGroupMemberDetails"));
        Criteria groupGuidCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "OBJECT_GUID"), groupJson.optString("OBJECT_GUID", null), 0);
        Criteria memberGuidCriteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "GROUP_MEMBER_OBJECTGUID"), groupJson.optString("GROUP_MEMBER_OBJECTGUID", null), 0);
        query.setCriteria(groupGuidCriteria.and(memberGuidCriteria));
        query.addSelectColumn(Column.getColumn("UEBADomainGroupMemberDetails", "*"));
        DataObject dobj = CommonUtil.getPersistence().get(query);

        if (dobj.isEmpty()) {
            if(isDeleted.equals(0)) {
                this.dbImporter.commitDomainGroupMemberInfo(groupJson);
            }
        } else {
            if(isDeleted.equals(1)) {
                // The criteria from the lookup are reused, so exactly the rows just found are
                // deleted.
                deleteGroupMemberEntries(groupGuidCriteria.and(memberGuidCriteria));
            }
            else{
                this.dbImporter.commitDomainGroupMemberTempInfo(groupJson);
            }
        }
    }
}
