/*
 * Keeps one domain's static peer groups and their memberships in step with directory sync records.
 * The constructor loads the domain's grouping attributes, and initialize must run next: it creates
 * the domain-suffixed tables, a fresh temp group table, the importer dumpers and the BatchDump
 * thread. The update methods turn user and group records into group and member rows that are
 * buffered in the importer and handed to the BatchDump thread by queueProcessing, while deletions
 * go straight to the database. groupIdMapping links directory group IDs to generated GROUP_IDs
 * between the group and member calls, and deletedStaticClusters gathers cluster indexes per model
 * file as groups are deleted. waitForCompletion must come last: it flushes every buffer, waits for
 * the thread, merges the temp table into the group table and passes the gathered clusters to
 * AnomalyAnalyser.
 */
package com.zoho.za.ueba.server.adsync.peergroups;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ueba.client.api.settings.peergroups.StaticGroupAttributes;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.api.querygenerator.FiletoDBImporter;
import com.zoho.za.ueba.common.api.querygenerator.NoSqlWriterObject;
import com.zoho.za.ueba.common.api.querygenerator.QueryGenerator;
import com.zoho.za.ueba.common.api.querygenerator.QueryGeneratorFactory;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.adsync.SyncUtil;
import com.zoho.za.ueba.server.dump.DumpQueue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves a single domain, and its table names are fixed at construction; initialize
 * must run before any update method because it creates staticGroupsDump and the importer dumpers
 * those methods use.
 */
public class StaticGroupsSync {
	/**
	 * Buffers rows for three targets: the group table, the temp group table and the members table,
	 * each with its own dumper.
	 */
	private FiletoDBImporter staticGroupsImporter = new FiletoDBImporter();
	private long domainId;
	/**
	 * Keyed by ATTRIBUTE_ID and loaded once at construction; each Attribute also caches the group
	 * names and IDs created during this run.
	 */
	private Map<Long, Attribute> attributeList;
	/**
	 * Caches display name to ATTRIBUTE_ID lookups from updateGroupDetails, so the attribute table
	 * is queried once per display name.
	 */
	private Map<String, Long> linkedAttributeIds;
	/**
	 * Directory group ID to generated GROUP_ID; filled when a group row is created, and cleared
	 * when the group is deleted or its members are stored by updateGroupMemberDetails(JSONObject).
	 */
	private Map<Long, Long> groupIdMapping;
	/**
	 * Model file name to the cluster indexes of deleted groups; applied in waitForCompletion.
	 */
	private Map<String, List<Long>> deletedStaticClusters;
	/**
	 * Both table names carry the domain suffix, so domainId 5 gives UEBAStaticGroups_5 and
	 * UEBAStaticGroupMemberDetails_5.
	 */
	private String STATIC_GROUPS_TABLE;
	private String MEMBERS_TABLE;
	/**
	 * Created in initialize, started on the first queued batch, and set to null once
	 * waitForCompletion has joined it.
	 */
	private BatchDump staticGroupsDump;
	private QueryGenerator queryGenerator;

	public StaticGroupsSync(long domainId) {
		this.domainId = domainId;
		// fetchAttributes filters on domainId, so domainId must be assigned before this call.
		this.attributeList = fetchAttributes();
		this.linkedAttributeIds = new HashMap<>();
		this.groupIdMapping = new HashMap<>();
		this.deletedStaticClusters = new HashMap<>();
		this.STATIC_GROUPS_TABLE = "UEBAStaticGroups_" + domainId;
		this.MEMBERS_TABLE = "UEBAStaticGroupMemberDetails_" + domainId;
		this.queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	}

	/**
	 * Builds an Attribute from each UEBAStaticGroupByAttributes row of this domain; with no rows
	 * the map is empty, and on any exception it logs and returns the rows collected up to that
	 * point.
	 */
	private Map<Long, Attribute> fetchAttributes() {
		Map<Long, Attribute> attributeList = new HashMap<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAStaticGroupByAttributes"));
			query.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "*"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(!dObj.isEmpty()) {
				Iterator iter = dObj.getRows("UEBAStaticGroupByAttributes");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();

					Long attributeId = (Long) row.get("ATTRIBUTE_ID");
					// IS_LINKED_ATTRIBUTE is cast to Boolean and unboxed into a boolean parameter,
					// so a null value throws and ends the load at that row.
					attributeList.put(attributeId, new Attribute(attributeId,
							(String) row.get("ATTRIBUTE_NAME"), (String) row.get("DISPLAY_NAME"), (Boolean) row.get("IS_LINKED_ATTRIBUTE")));
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return attributeList;
	}

	/**
	 * Any exception is logged, not thrown, so callers get no signal that setup stopped partway.
	 */
	public void initialize() {
		try {
			List<String> tablesToSplit=new ArrayList<>();
			tablesToSplit.add("UEBAStaticGroups");
			tablesToSplit.add("UEBAStaticGroupMemberDetails");
			tablesToSplit.add("UEBAStaticGroupClusterIndexMapping");
			// Each table gets a copy named with the "_" + domainId suffix, which matches the names
			// built in the constructor.
			DBUtil.createTableCopy("UEBAStaticGroups", "_" + domainId, tablesToSplit);
			DBUtil.createTableCopy("UEBAStaticGroupMemberDetails", "_" + domainId, tablesToSplit);
			DBUtil.createTableCopy("UEBAStaticGroupClusterIndexMapping", "_" + domainId, tablesToSplit);
			
			List<String> columns = new ArrayList<>();
			columns.add("GROUP_ID");
			columns.add("GROUP_NAME");
			columns.add("ATTRIBUTE_ID");
			columns.add("DOMAIN_GROUP_ID");
			// Any existing temp table is dropped before the create, so each sync starts with an
			// empty four-column temp table.
			DBUtil.dropTempTable(DBUtil.getTempTableName(STATIC_GROUPS_TABLE));
			DBUtil.createTable("UEBAStaticGroups", "_" + domainId + "_temp", columns,false,false,null);
			
			// The thread is created here but not started; queueProcessing starts it when the first
			// batch is queued.
			staticGroupsDump = new BatchDump();
			staticGroupsImporter.staticGroupsDumperInit(STATIC_GROUPS_TABLE);
			staticGroupsImporter.staticGroupsTempDumperInit(STATIC_GROUPS_TABLE + "_temp");
			staticGroupsImporter.staticGroupMembersDumperInit(MEMBERS_TABLE);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Joins members to groups to find this entity's group under the given attribute, deletes that
	 * one membership and returns its GROUP_ID; returns -1 when no membership is found or on error,
	 * and reads only the first matching row.
	 */
	public Long removeUserFromGroup(Long entityId, Long attributeId) {
		Long groupId = -1L;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(MEMBERS_TABLE));
			query.addJoin(new Join(MEMBERS_TABLE, STATIC_GROUPS_TABLE, new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
			Criteria deleteCriteria = new Criteria(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL);
			deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attributeId, QueryConstants.EQUAL));
			query.setCriteria(deleteCriteria);
			query.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if(!dataObject.isEmpty()) {
				// Going through toString and parsing gives a Long whatever numeric type the row
				// returns.
				groupId = new Long(dataObject.getFirstRow(STATIC_GROUPS_TABLE).get("GROUP_ID").toString());
				deleteCriteria = new Criteria(Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), groupId, QueryConstants.EQUAL);
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL));
				// Only the membership row is removed; the group row stays even when it has no
				// members left.
				DataAccess.delete(deleteCriteria);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return groupId;
	}

	/**
	 * Deletes the entity's cluster index mappings for clusters tied to this group under this
	 * attribute, joining through the model-entity map, the domain's static cluster map and the
	 * group table; it is called with the result of removeUserFromGroup, so with -1 the group
	 * criterion matches only a GROUP_ID of -1.
	 */
	public void removeUserFromStaticClusters(Long attributeId, Long groupId, Long entityId) {
		try {
			String STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE = "UEBAStaticGroupClusterIndexMapping_" + domainId;
			DeleteQuery delQuery = new DeleteQueryImpl("UEBAEntityClusterIndexMapping");
			delQuery.addJoin(new Join("UEBAEntityClusterIndexMapping", "UEBAClusterModelEntityMapping", new String[]{"MAP_ID"}, new String[]{"MAP_ID"}, Join.INNER_JOIN));
			delQuery.addJoin(new Join("UEBAEntityClusterIndexMapping", STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, new String[]{"CLUSTER_INDEX"}, new String[]{"CLUSTER_INDEX"}, Join.INNER_JOIN));
			delQuery.addJoin(new Join(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, STATIC_GROUPS_TABLE, new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attributeId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, "GROUP_ID"), groupId, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAClusterModelEntityMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
			delQuery.setCriteria(criteria);
			DataAccess.delete(delQuery);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * A deleted user loses all memberships and model-entity mappings; otherwise each non-linked
	 * attribute present in userProp is read as a group name and the user is moved into that group,
	 * or out of the attribute's group when the value is empty.
	 */
	public void updateUserAttributeDetails(Properties userProp, JSONObject userDetails) {
		try {
			long entityId = userDetails.getLong("ENTITY_ID");
			if(userDetails.getInt("IS_DELETED") == 1) {
				Criteria deleteCriteria = new Criteria(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL);
				DataAccess.delete(deleteCriteria);

				deleteCriteria = new Criteria(Column.getColumn("UEBAClusterModelEntityMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
				DataAccess.delete(deleteCriteria);
			} else {
				for(Map.Entry<Long, Attribute> attributeEntry : attributeList.entrySet()) {
					Attribute attribute = attributeEntry.getValue();
					String ldapName = attribute.getLdapName();
					// Linked attributes are skipped here, and so is any attribute whose LDAP name
					// is absent from userProp, which leaves its membership unchanged.
					if(userProp.containsKey(ldapName) && !attribute.isLinkedAttribute()) {
						String groupName = getGroupName(userProp, ldapName);
						// A key that is present but yields no value gives "", so the user is taken
						// out of this attribute's group and its clusters.
						if(groupName.length() < 1) {
							Long groupID = removeUserFromGroup(entityId, attribute.getId());
							removeUserFromStaticClusters(attribute.getId(), groupID, entityId);
						} else if(isValidGroupName(groupName)){
							Long groupId = addStaticGroups(attribute, groupName, -1L);

							SelectQuery query = new SelectQueryImpl(Table.getTable(MEMBERS_TABLE));
							Criteria criteria = new Criteria(Column.getColumn(MEMBERS_TABLE, "GROUP_ID"), groupId, QueryConstants.EQUAL);
							criteria = criteria.and(new Criteria(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL));
							query.setCriteria(criteria);
							query.addSelectColumn(Column.getColumn(MEMBERS_TABLE, "*"));
							DataObject dObj = CommonUtil.getPersistence().get(query);
							// A membership row is added only when none exists; the insert is
							// buffered in the importer and reaches the table with the next dump.
							if(dObj.isEmpty()) {
								Row row = new Row(MEMBERS_TABLE);
								DataAccess.generateValues(row);

								JSONObject groupMemberJson = new JSONObject();
								groupMemberJson.put("MEMBER_ID", row.get("MEMBER_ID"));
								groupMemberJson.put("GROUP_ID", groupId);
								groupMemberJson.put("ENTITY_ID", entityId);
								staticGroupsImporter.commitStaticGroupMemberInfo(groupMemberJson);
							}

							// Removes the user from every other group of the same attribute, so
							// moving from Sales to HR keeps the HR row and deletes the Sales row.
							DeleteQuery delQuery = new DeleteQueryImpl(MEMBERS_TABLE);
							delQuery.addJoin(new Join(MEMBERS_TABLE, STATIC_GROUPS_TABLE, new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
							criteria = new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attribute.getId(), QueryConstants.EQUAL);
							criteria = criteria.and(new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL));
							criteria = criteria.and(new Criteria(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), entityId, QueryConstants.EQUAL));
							delQuery.setCriteria(criteria);
							DataAccess.delete(delQuery);

							String STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE = "UEBAStaticGroupClusterIndexMapping_" + domainId;
							// The same move applied to cluster index mappings: mappings tied to
							// any other group of this attribute are deleted for this entity.
							delQuery = new DeleteQueryImpl("UEBAEntityClusterIndexMapping");
							delQuery.addJoin(new Join("UEBAEntityClusterIndexMapping", "UEBAClusterModelEntityMapping", new String[]{"MAP_ID"}, new String[]{"MAP_ID"}, Join.INNER_JOIN));
							delQuery.addJoin(new Join("UEBAEntityClusterIndexMapping", STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, new String[]{"CLUSTER_INDEX"}, new String[]{"CLUSTER_INDEX"}, Join.INNER_JOIN));
							delQuery.addJoin(new Join(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, STATIC_GROUPS_TABLE, new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
							criteria = new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attribute.getId(), QueryConstants.EQUAL);
							criteria = criteria.and(new Criteria(Column.getColumn(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, "GROUP_ID"), groupId, QueryConstants.NOT_EQUAL));
							criteria = criteria.and(new Criteria(Column.getColumn("UEBAClusterModelEntityMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
							delQuery.setCriteria(criteria);
							DataAccess.delete(delQuery);
						}
					}
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Handles one directory group record, but only when the properties carry the GROUP LDAP name
	 * or the record is deleted; it returns early if no GROUP attribute is configured for the
	 * domain.
	 */
	public void updateGroupDetails(Properties prop, JSONObject domainGroupDetails) {
		try {
			StaticGroupAttributes groupAttribute = StaticGroupAttributes.GROUP;
			boolean isDeleted = (domainGroupDetails.getInt("IS_DELETED") == 1);
			if(prop.containsKey(groupAttribute.getLdapName()) || isDeleted) {
				Long attributeId = null;
				long domainGroupId = domainGroupDetails.getLong("GROUP_ID");
				// The attribute ID is read from the cache when present; otherwise it is read from
				// the database and cached for later calls.
				if(linkedAttributeIds.containsKey(groupAttribute.getDisplayName())) {
					attributeId = linkedAttributeIds.get(groupAttribute.getDisplayName());
				} else {
					SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAStaticGroupByAttributes"));
					query.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"));
					Criteria criteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "DOMAIN_ID"), domainId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "DISPLAY_NAME"), groupAttribute.getDisplayName(), QueryConstants.EQUAL));
					query.setCriteria(criteria);
					DataObject dObj = CommonUtil.getPersistence().get(query);
					if(dObj.isEmpty()) { return; }
					Row row = dObj.getFirstRow("UEBAStaticGroupByAttributes");
					attributeId = (Long) row.get("ATTRIBUTE_ID");
					linkedAttributeIds.put(groupAttribute.getDisplayName(), attributeId);
				}

				SelectQuery query = new SelectQueryImpl(Table.getTable(STATIC_GROUPS_TABLE));
		        query.setCriteria(new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "DOMAIN_GROUP_ID"), domainGroupId, QueryConstants.EQUAL));
		        query.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "*"));
		        DataObject dObj = CommonUtil.getPersistence().get(query);
		        // Three cases by existing row and deleted flag: new and live creates the group,
		        // existing and live rewrites its name via the temp table, existing and deleted
		        // removes it; a deleted group with no row needs nothing.
		        if(dObj.isEmpty() && !isDeleted) {
					String groupName = getGroupName(prop, groupAttribute.getLdapName());
		        	Attribute attribute = attributeList.get(attributeId);
		        	Long groupId = addStaticGroups(attribute, groupName, domainGroupId);
		        	// The mapping lets later member calls for this directory group use the new
		        	// GROUP_ID before the buffered row reaches the table.
		        	groupIdMapping.put(domainGroupId, groupId);
		        } else if(!dObj.isEmpty() && !isDeleted) {
					// The existing row is not updated in place; its new name goes to the temp
					// importer and is merged into the group table in waitForCompletion.
					Row row = dObj.getFirstRow(STATIC_GROUPS_TABLE);
		        	JSONObject staticGroupJSON = new JSONObject();
		        	String groupName = getGroupName(prop, groupAttribute.getLdapName());
		        	staticGroupJSON.put("GROUP_ID", row.get("GROUP_ID"));
					staticGroupJSON.put("GROUP_NAME", queryGenerator.escapeImportString(groupName));
					staticGroupJSON.put("ATTRIBUTE_ID", row.get("ATTRIBUTE_ID"));
					staticGroupJSON.put("DOMAIN_GROUP_ID", domainGroupId);
		        	staticGroupsImporter.commitStaticGroupInfoTemp(staticGroupJSON);
		        } else if(!dObj.isEmpty() && isDeleted) {
		        	String STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE = "UEBAStaticGroupClusterIndexMapping_" + domainId;
					// Clusters of non-dynamic PG models tied to this group are gathered before the
					// group row is deleted, because this join reaches the group through its row by
					// DOMAIN_GROUP_ID.
					SelectQuery query1 = new SelectQueryImpl(Table.getTable("UEBAPGModelTable"));
					query1.addJoin(new Join("UEBAPGModelTable", "UEBAClusterModelEntityMapping", new String[]{"PG_MODEL_ID"}, new String[]{"PG_MODEL_ID"}, Join.INNER_JOIN));
					query1.addJoin(new Join("UEBAClusterModelEntityMapping", "UEBAEntityClusterIndexMapping", new String[]{"MAP_ID"}, new String[]{"MAP_ID"}, Join.INNER_JOIN));
					query1.addJoin(new Join("UEBAEntityClusterIndexMapping", STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, new String[]{"CLUSTER_INDEX"}, new String[]{"CLUSTER_INDEX"}, Join.INNER_JOIN));
					query1.addJoin(new Join(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, STATIC_GROUPS_TABLE, new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
					query1.addSelectColumn(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"));
					query1.addSelectColumn(Column.getColumn("UEBAPGModelTable", "MODEL_FILE_NAME"));
					query1.addSelectColumn(Column.getColumn(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, "GROUP_ID"));
					query1.addSelectColumn(Column.getColumn(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE, "CLUSTER_INDEX"));
			        query1.setCriteria(new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "DOMAIN_GROUP_ID"),domainGroupId, QueryConstants.EQUAL)
			        	.and(new Criteria(Column.getColumn("UEBAPGModelTable", "IS_DYNAMIC_PG_MODEL"), Boolean.FALSE, QueryConstants.EQUAL)));

					Connection connection = null;
					DataSet dataset = null;
					try{
						connection = RelationalAPI.getInstance().getConnection();
						dataset = RelationalAPI.getInstance().executeQuery(query1,connection);
						while(dataset.next()){
							// Positions follow the select order: 2 is MODEL_FILE_NAME and 4 is
							// CLUSTER_INDEX; two rows for model m1 with clusters 3 and 7 give m1
							// mapped to [3, 7].
							String modelFileName = dataset.getAsString(2);
							Long clusterIndex = Long.parseLong(dataset.getAsString(4));
							List<Long> deletedClusters = new ArrayList<>();
							if(deletedStaticClusters.containsKey(modelFileName)){
								deletedClusters = deletedStaticClusters.get(modelFileName);
							}
							deletedClusters.add(clusterIndex);
							deletedStaticClusters.put(modelFileName,deletedClusters);
						}
					}catch(Exception e){
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
					}finally{
						DBUtil.closeDataSetAndConnection(dataset,connection);
					}
					// Only the first matching group row is deleted.
					Row row = dObj.getFirstRow(STATIC_GROUPS_TABLE);
					dObj.deleteRow(row);
					CommonUtil.getPersistence().update(dObj);
					// The entry is dropped so later member calls cannot use the deleted GROUP_ID.
					groupIdMapping.remove(domainGroupId);
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Creates and buffers a group row for a directory group that is not yet in groupIdMapping and
	 * records the new GROUP_ID; a group already mapped is ignored, so repeated calls give one row.
	 */
	public void updateGroupDetails(Long domainGroupId, String groupName, Long attributeId) {
		try {
			if(!groupIdMapping.containsKey(domainGroupId)) {
				Row row = new Row(STATIC_GROUPS_TABLE);
				DataAccess.generateValues(row);

				Long groupId = (Long) row.get("GROUP_ID");
				JSONObject staticGroupJSON = new JSONObject();
				staticGroupJSON.put("GROUP_ID", groupId);
				staticGroupJSON.put("GROUP_NAME", groupName);
				staticGroupJSON.put("ATTRIBUTE_ID", attributeId);
				staticGroupJSON.put("DOMAIN_GROUP_ID", domainGroupId);
				staticGroupsImporter.commitStaticGroupInfo(staticGroupJSON);

				groupIdMapping.put(domainGroupId, groupId);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Stores group members in DB
	 *
	 * @param memberDetails { DOMAIN_GROUP_ID: "", MEMBER_LIST: [{ ENTITY_ID: "", IS_DELETED: 0/1, IS_DELETED_USER: true/false }] }
	 */
	public void updateGroupMemberDetails(JSONObject memberDetails) {
		try {
			JSONArray memberList = (JSONArray) memberDetails.get("MEMBER_LIST");

			if(memberList.length() > 0) {
				// optLong gives 0 when DOMAIN_GROUP_ID is missing; a mapped ID is removed from the
				// map as it is read, so a later call for the same group falls back to the database
				// lookup below.
				Long domainGroupId = memberDetails.optLong("DOMAIN_GROUP_ID");
				Long groupId = null;
				if(groupIdMapping.containsKey(domainGroupId)) {
					groupId = groupIdMapping.remove(domainGroupId);
				} else {
					SelectQuery query = new SelectQueryImpl(Table.getTable(STATIC_GROUPS_TABLE));
			        query.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"));
			        query.setCriteria(new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "DOMAIN_GROUP_ID"), domainGroupId, QueryConstants.EQUAL));
			        DataObject dObj = CommonUtil.getPersistence().get(query);
			        // An unknown directory group ends the call with nothing written.
			        if(dObj.isEmpty()) { return; }
			        groupId = (Long) dObj.getFirstValue(STATIC_GROUPS_TABLE, "GROUP_ID");
				}

				JSONArray removedEntityIds = new JSONArray();
				for(int i=0; i < memberList.length(); i++) {
					JSONObject memberProperties = memberList.getJSONObject(i);
					Long entityId = memberProperties.optLong("ENTITY_ID");
					// Deleted users, and members whose IS_DELETED is not "0", go to the removal
					// list; for example E1 (0, false), E2 (1, false) and E3 (0, true) adds E1 and
					// removes E2 and E3.
					if(memberProperties.getBoolean("IS_DELETED_USER")) {
						removedEntityIds.put(entityId);
					} else {
						// optString turns a numeric 0 into "0" as well, and a missing key gives
						// "", which counts as a removal.
						if(memberProperties.optString("IS_DELETED").equalsIgnoreCase("0")) {
							// Each live member is buffered as a new row without checking for an
							// existing membership.
							Row row = new Row(MEMBERS_TABLE);
							DataAccess.generateValues(row);

							JSONObject groupMemberJson = new JSONObject();
							groupMemberJson.put("MEMBER_ID", row.get("MEMBER_ID"));
							groupMemberJson.put("GROUP_ID", groupId);
							groupMemberJson.put("ENTITY_ID", entityId);
							staticGroupsImporter.commitStaticGroupMemberInfo(groupMemberJson);
						} else {
							removedEntityIds.put(entityId);
						}
					}
				}
				// All removals are done in one delete with an IN criterion on ENTITY_ID.
				if(removedEntityIds.length() > 0) {
					DeleteQuery delQuery = new DeleteQueryImpl(MEMBERS_TABLE);
					delQuery.addJoin(new Join(MEMBERS_TABLE, STATIC_GROUPS_TABLE, new String[]{"GROUP_ID"}, new String[]{"GROUP_ID"}, Join.INNER_JOIN));
					Criteria criteria = new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_ID"), groupId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn(MEMBERS_TABLE, "ENTITY_ID"), JSONUtil.toLongArray(removedEntityIds), QueryConstants.IN));
					delQuery.setCriteria(criteria);
					DataAccess.delete(delQuery);
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Buffers one membership for a directory group already in groupIdMapping, with no database
	 * fallback; if the group is not mapped the value is null, and org.json drops keys put with
	 * null, so GROUP_ID is absent from the JSON.
	 */
	public void updateGroupMemberDetails(Long domainGroupId, Long entityId) {
		try {
			Row row = new Row(MEMBERS_TABLE);
			DataAccess.generateValues(row);

			JSONObject groupMemberJson = new JSONObject();
			groupMemberJson.put("MEMBER_ID", row.get("MEMBER_ID"));
			groupMemberJson.put("GROUP_ID", groupIdMapping.get(domainGroupId));
			groupMemberJson.put("ENTITY_ID", entityId);
			staticGroupsImporter.commitStaticGroupMemberInfo(groupMemberJson);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the GROUP_ID for a name under an attribute: it creates and buffers a new group when
	 * neither the table nor the attribute cache has the name, otherwise it uses the cache and then
	 * the table row; it returns null on failure.
	 */
	private Long addStaticGroups(Attribute attribute, String groupName, Long domainGroupId) {
		Long groupId = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(STATIC_GROUPS_TABLE));
			Criteria crit = new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "GROUP_NAME"), groupName, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(STATIC_GROUPS_TABLE, "ATTRIBUTE_ID"), attribute.id, QueryConstants.EQUAL));
			query.setCriteria(crit);
			query.addSelectColumn(Column.getColumn(STATIC_GROUPS_TABLE, "*"));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			// The per-attribute cache is needed because buffered groups are not in the table until
			// dumped, so without it a name seen twice before a dump would get two IDs.
			if(dObj.isEmpty() && attribute.getGroupId(groupName) == null) {
				LogWriter.ADSYNC.log(Level.FINE, "New Group discovered for domain={0}, AttributeName={1}, GroupName={2}", new Object[] {
					domainId, attribute.getDisplayName(), groupName
				});
				Row row = new Row(STATIC_GROUPS_TABLE);
				DataAccess.generateValues(row);
				groupId = (Long) row.get("GROUP_ID");
				
				JSONObject staticGroupJSON = new JSONObject();
				staticGroupJSON.put("GROUP_ID", groupId);
				staticGroupJSON.put("GROUP_NAME", queryGenerator.escapeImportString(groupName));
				staticGroupJSON.put("ATTRIBUTE_ID", attribute.getId());
				// Attribute-based groups pass -1 here; directory groups pass their own ID.
				staticGroupJSON.put("DOMAIN_GROUP_ID", domainGroupId);
				staticGroupsImporter.commitStaticGroupInfo(staticGroupJSON);
				
				// The cache is keyed by the unescaped name, the same form used for lookups here.
				attribute.addGroup(groupName, groupId);
			} else if(attribute.getGroupId(groupName) != null) {
				groupId = attribute.getGroupId(groupName);
			} else {
				groupId = (Long) dObj.getFirstValue(STATIC_GROUPS_TABLE, "GROUP_ID");
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return groupId;
	}

	/**
	 * Returns "" when SyncUtil finds no value; a value that is not a String throws
	 * ClassCastException, which callers catch and log.
	 */
	private String getGroupName(Properties userProp, String ldapName) {
		String groupName = "";
		Object obj = SyncUtil.getSingleValue(userProp, ldapName);
		if(obj != null) { groupName = (String) obj; }
		return groupName;
	}

	/**
	 * False for "" and for "-"; "Sales" is valid.
	 */
	private static boolean isValidGroupName(String groupName) {
		return !groupName.isEmpty() && !groupName.equalsIgnoreCase("-");
	}
	
	/**
	 * Order matters: pending buffers are queued first, then the thread is told to finish and
	 * joined, so every dump is written before the temp table is read and merged.
	 */
	public void waitForCompletion() {
		try {			
			queueProcessing(true);

			if(staticGroupsDump.isAlive()) {
				// syncDone is set before the queue is notified, so the woken thread exits once the
				// queue is drained.
				staticGroupsDump.syncDone = true;
				staticGroupsDump.dumpQueue.notifyQueue();
				staticGroupsDump.join();
				staticGroupsDump=null;
			}

			String tempTableName = DBUtil.getTempTableName(STATIC_GROUPS_TABLE);
			SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tempTableName));
			query.addSelectColumn(Column.getColumn(tempTableName,"*"));
			DataObject dobj = CommonUtil.getPersistence().get(query);			
			// The temp table is merged with GROUP_NAME as the unique column and then dropped, but
			// only when it has rows; an empty one is left for the next initialize to drop.
			if(!dobj.isEmpty()){
				List<String> uniqueColumns = new ArrayList();
				uniqueColumns.add("GROUP_NAME");
				DBUtil.updateDB(STATIC_GROUPS_TABLE, tempTableName, uniqueColumns);
				DBUtil.dropTempTable(tempTableName);
			}
			// Each model file is passed once, with all cluster indexes gathered for it.
			for(Map.Entry<String,List<Long>> clusterMapping : deletedStaticClusters.entrySet()){
				AnomalyAnalyser.deleteStaticClusters(clusterMapping.getKey(),clusterMapping.getValue());
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Checks each of the three buffers; && binds tighter than ||, so each test reads (forceDump &&
	 * count > 0) || dump check, and a forced non-empty buffer skips the importer's dump checks
	 * through short-circuiting.
	 */
	public void queueProcessing(boolean forceDump) {
		try {
			if(forceDump && staticGroupsImporter.getStaticGroupsCount() > 0 || staticGroupsImporter.dumpStaticGroupsDataToDB() || staticGroupsImporter.dumpStaticGroupMembersDataToDB()) {
				List<NoSqlWriterObject> dumpers = new ArrayList();
				// The full dumper is queued and a new one is created right after, so later commits
				// fill a fresh buffer while the thread writes the old one.
				dumpers.add(0, staticGroupsImporter.getStaticGroupsDumper());
				staticGroupsDump.dumpQueue.add(dumpers);
				// isAlive prevents starting a running thread; Java allows start only once per
				// Thread, and run ends only after syncDone is set or dumpDataBase throws.
				if(!staticGroupsDump.isAlive()) staticGroupsDump.start();
				staticGroupsImporter.staticGroupsDumperInit(STATIC_GROUPS_TABLE);
			}

			// The temp group buffer is dispatched on its own count and dump check only.
			if(forceDump && staticGroupsImporter.getStaticGroupsTempCount() > 0 || staticGroupsImporter.dumpStaticGroupsTempDataToDB()) {
				List<NoSqlWriterObject> dumpers = new ArrayList();
				dumpers.add(0, staticGroupsImporter.getStaticGroupsTempDumper());
				staticGroupsDump.dumpQueue.add(dumpers);
				if(!staticGroupsDump.isAlive()) staticGroupsDump.start();
				staticGroupsImporter.staticGroupsTempDumperInit(STATIC_GROUPS_TABLE + "_temp");
			}

			// The members buffer is dispatched on its own count and dump check only.
			if(forceDump && staticGroupsImporter.getStaticGroupMembersCount() > 0 || staticGroupsImporter.dumpStaticGroupMembersDataToDB()) {
				List<NoSqlWriterObject> dumpers = new ArrayList();
				dumpers.add(0, staticGroupsImporter.getStaticGroupMembersDumper());
				staticGroupsDump.dumpQueue.add(dumpers);
				if(!staticGroupsDump.isAlive()) staticGroupsDump.start();
				staticGroupsImporter.staticGroupMembersDumperInit(MEMBERS_TABLE);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Holds one grouping attribute row, plus groupNameVsId, the per-run cache of names to
	 * GROUP_IDs filled by addStaticGroups.
	 */
	private class Attribute {
		Long id;
		String ldapName;
		String displayName;
		boolean isLinkedAttribute;
		Map<String, Long> groupNameVsId;

		private Attribute(Long id, String ldapName, String displayName, boolean isLinkedAttribute) {
			this.id = id;
			this.ldapName = ldapName;
			this.displayName = displayName;
			this.isLinkedAttribute = isLinkedAttribute;
			this.groupNameVsId = new HashMap<>();
		}

		private Long getId() {
			return id;
		}

		private String getLdapName() {
			return ldapName;
		}

		private String getDisplayName() {
			return displayName;
		}

		private boolean isLinkedAttribute() {
			return isLinkedAttribute;
		}

		private void addGroup(String name, Long id) {
			groupNameVsId.put(name, id);
		}

		private Long getGroupId(String groupName) {
			return groupNameVsId.get(groupName);
		}
	}	

	/**
	 * Consumer thread: each queued item is a list whose first element is the dumper to write, and
	 * dumpDataBase runs here so the sync thread can keep committing rows.
	 */
	class BatchDump extends Thread {

		protected DumpQueue dumpQueue = new DumpQueue();
		/**
		 * Set by waitForCompletion and checked only when the queue is empty, so queued items are
		 * drained before the thread exits.
		 */
		public Boolean syncDone = false;

		public BatchDump() {
		}

		@Override
		public void run() {
			while (!waitOrNotify()) {
				List details = dumpQueue.remove();
				// remove can return null after a wait; such an item is skipped and the loop checks
				// again.
				if (details != null) {
					NoSqlWriterObject fileImporter = (NoSqlWriterObject) details.get(0);
					fileImporter.dumpDataBase();
				}
			}
		}

		/**
		 * Returns true only when the queue is empty and syncDone is set; an empty queue without
		 * syncDone calls waitQueue and returns false so the loop retries remove.
		 */
		public boolean waitOrNotify() {
			if (dumpQueue.isEmpty()) {
				if (syncDone) {
					return true;
				} else {
					dumpQueue.waitQueue();
				}
			}
			return false;
		}

	}
}
