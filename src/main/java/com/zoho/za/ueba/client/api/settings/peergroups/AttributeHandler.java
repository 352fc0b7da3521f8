/*
 * Adds a custom directory attribute for peer grouping and removes the sync configuration it
 * creates. getAttributeData checks that neither the LDAP name nor the display name already exists
 * for the domain, then looks the attribute up in the forest's schema with a filter from
 * formFilter. If the attribute is found, it calls addCustomAttributes, which stores the attribute
 * row, creates a custom sync object with its attribute rows, registers the attribute on the base
 * and custom sync objects and starts a custom_user sync. deleteCustomObject undoes the sync side
 * using the same object id arithmetic. Most failures are logged and reported through status keys
 * or false or null returns.
 */
package com.zoho.za.ueba.client.api.settings.peergroups;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.jni.ADSNativeHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.adsync.SyncInitiator;
import com.zoho.za.ueba.server.adsync.SyncObjectsConfig;
import com.zoho.za.ueba.server.adsync.SyncUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class AttributeHandler {

    /**
     * The returned object always gets a status key. It is no_new_attribute when either name is
     * taken, not_found_unsupporteddatatype when the schema query finds nothing, unknown_error on
     * failure, and added_sucessfully when addCustomAttributes reported no status.
     */
    public static JSONObject getAttributeData(String ldapName, String displayName, JSONObject domainDetails, String objectType, long domainId){
        JSONObject attributeData = new JSONObject();
        try{
            // checkUnique also returns false when its query fails, so a database error here is
            // reported as no_new_attribute.
            boolean isUniqueLdapName = checkUnique(ldapName,true, domainId,-1);
            boolean isUniqueDisplayName =  checkUnique(displayName,false, domainId, -1);
            if(isUniqueDisplayName && isUniqueLdapName){
                String domainName = domainDetails.getString("DOMAIN_NAME");
                String baseDN = AttributeHandler.getSchemaNamingContext(domainDetails.getLong("FOREST_ID"));
                ArrayList<String>  stringArray = new ArrayList<>(Arrays.asList(ldapName));
                String filter = formFilter(stringArray);
                String[] attributeList = {"lDAPDisplayName","Name", "isSingleValued", "oMSyntax"};
                // The filter matches only attributeSchema entries whose syntax is one of
                // AttributeDataType's ids, so an attribute with another syntax gives an empty list
                // and the unsupported-type status.
                ArrayList<Properties> attribData = ADSNativeHandler.executeADQuery(domainName,attributeList,filter, baseDN);
                if(attribData.size()>0){
                    JSONObject data = new JSONObject();
                    Properties prop = attribData.get(0);
                    // Boolean.parseBoolean treats anything other than true (in any case) as false,
                    // so a missing isSingleValued value marks the attribute multivalued.
                    boolean isSingleValued = Boolean.parseBoolean((String) SyncUtil.getSingleValue(prop, "isSingleValued"));
                    data.put("ldapName",SyncUtil.getSingleValue(prop,"lDAPDisplayName").toString());
                    data.put("displayName", displayName);
                    data.put("associatedObject", objectType);
                    data.put("isMultivalued", !isSingleValued);
                    data.put("domainId",domainId);
                    // addCustomAttributes returns an object with only a status key on failure and
                    // an empty object on success. displayName and isMultivalued are therefore
                    // copied in here, and the success status is added only when no error status is
                    // present.
                    attributeData = AttributeHandler.addCustomAttributes(data, domainId);
                    attributeData.put("displayName", data.get("displayName"));
                    attributeData.put("isMultivalued",  data.get("isMultivalued"));
                    if(!attributeData.has("status")){
                        attributeData.put("status","ueba.peer_groups.custom_attribute.added_sucessfully");
                    }
                }else{
                    attributeData.put("status","ueba.peer_groups.custom_attribute.not_found_unsupporteddatatype");
                }
            }else{
                attributeData.put("status","ueba.peer_groups.custom_attribute.no_new_attribute");
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            attributeData.put("status","ueba.peer_groups.custom_attribute.unknown_error");
        }
        return attributeData;
    }

    /**
     * Reads the forest's schema naming context, which getAttributeData uses as the search base.
     * When no row matches or the read fails, the error is logged and null is returned.
     */
    public static String getSchemaNamingContext(Long forestId){
        String baseDN = null;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSForestConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("ADSForestConfiguration", "FOREST_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ADSForestConfiguration", "SCHEMA_NAMING_CONTEXT"));
            Criteria criteria = new Criteria(Column.getColumn("ADSForestConfiguration","FOREST_ID"),forestId,0);
            selectQuery.setCriteria(criteria);
            DataObject dObject = CommonUtil.getPersistence().get(selectQuery);
            Row row = dObject.getFirstRow("ADSForestConfiguration");
            baseDN  = row.get("SCHEMA_NAMING_CONTEXT").toString();
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return baseDN;
    }

    public static String formFilter(ArrayList attributes){
        // Builds an AND of the attributeSchema category, an OR over the requested names and an OR
        // over the allowed syntax ids. For the single name department, the result is
        // (&(ObjectCategory=attributeSchema)(|(lDAPDisplayName=department))(|(oMSyntax=1)(oMSyntax=2)(oMSyntax=19)(oMSyntax=20)(oMSyntax=27)(oMSyntax=64)(oMSyntax=65))).
        // An empty list leaves an empty (|) for the names.
        String filter = "(&(ObjectCategory=attributeSchema)(|";
        for(int i = 0; i < attributes.size(); i++) {
            // Each name is escaped so that a backslash, asterisk, parenthesis or NUL in it is
            // matched literally instead of being read as filter syntax.
            filter = filter + "(lDAPDisplayName="+escapeFilterValue(attributes.get(i).toString())+")";
        }
        filter = filter + ")(|";
        for(int j=0; j < AttributeDataType.attrValues.length; j++) {
            filter = filter + "(oMSyntax="+AttributeDataType.attrValues[j].typeId+")";
        }
        filter = filter + "))";
        return filter;
    }

    /**
     * Replaces each LDAP filter metacharacter with a backslash and its two-digit hex code, so a(b*
     * becomes a\28b\2a; all other characters are copied unchanged.
     */
    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * The group-by attribute row is stored first, and if that fails nothing else is done.
     * Otherwise the custom sync object is created, the attribute is registered on the base and
     * custom object ids, and a custom_user sync is started. Any exception in these steps becomes
     * the unknown_error status.
     */
    public static JSONObject addCustomAttributes(JSONObject data, long domainId) throws Exception{
        JSONObject result = new JSONObject();
        try {
            CustomAttributesObject customAttribute = CustomAttributesObject.getCustomAttribute(data);
            if(!AttributeHandler.addToStaticPGTable(customAttribute)){  //add the attribute to the static group-by attributes table
                result.put("status", "ueba.peer_groups.custom_attribute.unknown_error");
                return result;
            }
            // For domain 5 the base object id is 5001 and the custom one is 5101, which is the id
            // deleteCustomObject computes.
            long objectId = domainId * 1000 + 1;
            AttributeHandler.addCustomAttributesSyncRows(objectId, domainId);
            SyncObjectsConfig.addCustomSyncAttributeRow(objectId, customAttribute.ldapName);
            long customAttributeObjectId = objectId + 100;
            SyncObjectsConfig.addCustomSyncAttributeRow(customAttributeObjectId, customAttribute.ldapName);
            JSONObject initiatorInfo = new JSONObject();
            initiatorInfo.put("initiator","customAttributeSync");
            SyncInitiator.startSync(domainId,initiatorInfo,true,new String[]{"custom_user"});
        } catch (Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            result.put("status", "ueba.peer_groups.custom_attribute.unknown_error");
        }
        return result;
    }

    /**
     * Returns true when no UEBAStaticGroupByAttributes row in the domain has this name, checked
     * against ATTRIBUTE_NAME for an LDAP name and against DISPLAY_NAME otherwise. An attributeId
     * other than -1 adds a further condition on ATTRIBUTE_ID. Any failure returns false, the same
     * result as a duplicate.
     */
    public static boolean checkUnique(String name,boolean isLdapName, long domainId, long attributeId) {
        try {
            Criteria nameCriteria = null;
            if(isLdapName) {
                nameCriteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes","ATTRIBUTE_NAME"),name,0,false);
            }else{
                nameCriteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "DISPLAY_NAME"),name,0,false);
            }
            nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "DOMAIN_ID"),domainId,0));
            if (attributeId != -1) {
                nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), attributeId, 1));
            }
            DataObject obj=CommonUtil.getPersistence().get("UEBAStaticGroupByAttributes",nameCriteria);
            Iterator iterator = obj.getRows("UEBAStaticGroupByAttributes");
            if(iterator.hasNext()) {
                return false;
            }else{
                return true;
            }
        }catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return false;
    }

    /**
     * Stores the custom attribute as not linked and disabled. Returns true once the add succeeds,
     * and false after logging any failure.
     */
    private static boolean addToStaticPGTable(CustomAttributesObject customAttributesObj) {
        DataObject addrow = new WritableDataObject();
        try {
            Row newAttr = new Row("UEBAStaticGroupByAttributes");
            DataAccess.generateValues(newAttr);
            newAttr.set("ATTRIBUTE_NAME",customAttributesObj.ldapName);
            newAttr.set("DISPLAY_NAME",customAttributesObj.displayName);
            newAttr.set("IS_LINKED_ATTRIBUTE", false);
            newAttr.set("IS_ENABLED",false);
            newAttr.set("DOMAIN_ID", customAttributesObj.domainId);
            addrow.addRow(newAttr);
            CommonUtil.getPersistence().add(addrow);
            return true;
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return false;
    }

    /**
     * Copies the base sync object from getUEBASyncObjectRow(1) into a custom object whose type is
     * prefixed with custom_ and whose object and priority ids are offset by 100 through
     * getObjectID. It then adds one attribute row for each default attribute of the base object.
     * The domain id is recovered as objectId / 1000, so 5001 gives 5.
     */
    public static boolean addCustomAttributesSyncRows(long objectId, long domainIds){
        try{
            DataObject addObjectRow = new WritableDataObject();
            DataObject addAttrRow = new WritableDataObject();
            Long domainId = objectId / 1000;
            Properties objectSyncRow = SyncObjectsConfig.getUEBASyncObjectRow(1);
            Row row = new Row("ADSADSyncObjects");
            JSONObject domainDetails = ADSDomainHandler.getDomainDetailsFromID(domainId);
            // objectId is reassigned to the custom object's id so the attribute rows below point
            // at the same object as this row. OBJECT_ID and PRIORITY_ID must be Long values for
            // the casts, or a ClassCastException is logged and false is returned.
            objectId = SyncObjectsConfig.getObjectID(domainId,((long)objectSyncRow.get("OBJECT_ID")+100));
            row.set("OBJECT_ID",SyncObjectsConfig.getObjectID(domainId,(long)objectSyncRow.get("OBJECT_ID") + 100));
            row.set("DOMAIN_ID",domainId);
            row.set("OBJECT_TYPE", "custom_" + objectSyncRow.get("OBJECT_TYPE"));
            String searchString = objectSyncRow.get("SEARCH_STRING").toString();
            StringBuffer stringBuffer = new StringBuffer(searchString);
            String baseAttrQueryString = "(|)";
            // Inserts (|) just before the last character of the base search string, so (&(x=y))
            // becomes (&(x=y)(|)). An empty search string gives index -1 and throws, which ends in
            // false.
            stringBuffer.insert(searchString.length() - 1, baseAttrQueryString);
            row.set("SEARCH_STRING", stringBuffer.toString());
            row.set("IS_ENABLED", objectSyncRow.get("IS_ENABLED"));
            row.set("BASE_DN", domainDetails.get("DEFAULT_NAMING_CONTEXT").toString());
            Long priorityId = SyncObjectsConfig.getObjectID(domainId,((long)objectSyncRow.get("PRIORITY_ID")+100));
            row.set("PRIORITY_ID", priorityId);
            row.set("SEARCH_PREFERENCE", objectSyncRow.get("SEARCH_PREFERENCE"));
            addObjectRow.addRow(row);
            // The cast requires a HashSet; each default attribute name becomes a row for the
            // custom object id.
            HashSet<String> defaultAttrs = (HashSet<String>) SyncObjectsConfig.getUEBASyncAttributesRow(1L);
            for(String attrName : defaultAttrs){
                Row attrRow = SyncObjectsConfig.addRow(objectId,attrName);
                addAttrRow.addRow(attrRow);
            }
            // The object row is added before its attribute rows. If that add throws, the attribute
            // rows are not added and false is returned.
            CommonUtil.getPersistence().add(addObjectRow);
            CommonUtil.getPersistence().add(addAttrRow);
            return true;
        }catch(Exception ex){
            LogWriter.EXCEPTION.severe("ADSyncObjects : "+ex);
        }
        return false;
    }

    /**
     * Removes the custom sync object, its attribute rows and the custom_user sync result; for
     * domain 5 the object id is 5101. Each delete catches and logs its own failure, so one failing
     * delete does not stop the next.
     */
    public static void deleteCustomObject(long domainId){
        try{
            long objectId = domainId * 1000 + 101;
            deleteADSyncObject(objectId);
            deleteADSyncObjectAttributes(objectId);
            deleteADSyncResults("custom_user");
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Deletes only the first row with this object id and does nothing when none exists.
     */
    public static void deleteADSyncObject(long objectId){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjects"));
            query.addSelectColumn(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjects", "OBJECT_ID"),objectId,0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("ADSADSyncObjects");
                dataObject.deleteRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Unlike the object delete, this removes every attribute row with this object id in one
     * update.
     */
    public static void deleteADSyncObjectAttributes(long objectId){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncObjAttributes"));
            query.addSelectColumn(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"));
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"),objectId,0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                dataObject.deleteRows("ADSADSyncObjAttributes",criteria);
                CommonUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Only the first sync result row for the object type is deleted, even if several exist.
     */
    public static void deleteADSyncResults(String objectType){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSADSyncResults"));
            query.addSelectColumn(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("ADSADSyncResults", "OBJECT_TYPE"),objectType,0);
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow("ADSADSyncResults");
                dataObject.deleteRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

}
