package com.zoho.za.ueba.server.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler {

	private static void addMappingForADAndUniqueEntity(DataObject dataObject, Map<String, JSONObject> mappedADEntityId, Object mappingId, boolean isMappingUser) {
		try {
			List<Long> approvedEntityList = getVerifiedUniqueEntities();
			for(Map.Entry<String, JSONObject> ueaEntityIdDetails : mappedADEntityId.entrySet()) {
				JSONObject ueaUserDetails = ueaEntityIdDetails.getValue();
				JSONArray adEntityIdArray = ueaUserDetails.getJSONArray("ADUserIds");
				// The map key must begin with the numeric unique entity id followed by an
				// underscore, e.g. "1024_x" gives 1024. A key with no '_' or a non-numeric prefix
				// throws, and the catch below then stops processing every remaining entry.
				long uniqueEntityId = Long.parseLong(ueaEntityIdDetails.getKey().substring(0, ueaEntityIdDetails.getKey().indexOf('_')));
				for(int i=0; i < adEntityIdArray.length(); i++) {
					Object adEntityId = adEntityIdArray.get(i);
					Row row = getExistingRow(uniqueEntityId, adEntityId, mappingId, dataObject);
					if(row == null) {
						row = new Row("UEBAUniqueEntityADEntityMapping");
						row.set("ENTITY_ID", uniqueEntityId);
						row.set("AD_ENTITY_ID", adEntityId);
						row.set("ANOMALY_COUNT", ueaUserDetails.getLong("ANOMALY_COUNT"));
						row.set("IDENTIFIER_ID", mappingId);
						row.set("IS_MAPPING_USER", isMappingUser);
						// Computed only when the row is first created. Later calls update
						// ANOMALY_COUNT alone.
						row.set("IS_REJECTED", approvedEntityList.contains(uniqueEntityId));
						dataObject.addRow(row);
					} else {
						row.set("ANOMALY_COUNT", ueaUserDetails.getLong("ANOMALY_COUNT"));
						dataObject.updateRow(row);
					}
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	private static Row getExistingRow(long uniqueEntityId, Object adEntityId, Object mappingId, DataObject dataObject) {
		Row row = null;
		try {
			// With no rows loaded there is nothing to match, so null is returned and the caller
			// adds a new row.
			if (dataObject != null && !dataObject.isEmpty()) {
				Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), adEntityId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), uniqueEntityId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingId, 0));
				// Only rows flagged as mapping users are matched. Rows added with isMappingUser
				// false are never found here, so a repeat call adds them again instead of updating
				// them.
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0));
				row = dataObject.getRow( "UEBAUniqueEntityADEntityMapping", criteria);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return row;
	}

	public static JSONObject getADEntityDetailsFromEntityId(long uniqueEntityId) {
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject adEntityIdDetails = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			selectQuery.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUniqueEntitiesTable", new String[]{"AD_ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
			// The UIM join needs both the AD entity and the identifier to match, so only details
			// recorded for the same mapping configuration are returned.
			Criteria joinCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), 0));
			selectQuery.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUIMDetails", joinCriteria, 2));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), uniqueEntityId, 0);
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0)));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			// Only the first matching row is read. If several approved mappings exist for the
			// entity, which one is returned depends on the database's row order.
			if(dataSet.next()) {
				adEntityIdDetails.put("AD_ENTITY_ID", dataSet.getAsLong("AD_ENTITY_ID"));
				adEntityIdDetails.put("ENTITY_NAME", dataSet.getAsString("ENTITY_NAME"));
				adEntityIdDetails.put("DOMAIN_NAME", dataSet.getAsString("DOMAIN_NAME"));
				adEntityIdDetails.put("DOMAIN_ID", dataSet.getAsLong("DOMAIN_ID"));
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return adEntityIdDetails;
	}

	public static long getADEntityIdFromEntityId(long uniqueEntityId) {
		JSONObject adEntityIdDetails = getADEntityDetailsFromEntityId(uniqueEntityId);
		// If no approved mapping exists, the lookup returns an empty object, so the input id
		// itself is returned as the AD entity id.
		return adEntityIdDetails.optLong("AD_ENTITY_ID", uniqueEntityId);
	}

	public static String getADEntityNameFromEntityId(long uniqueEntityId) {
		JSONObject adEntityIdDetails = getADEntityDetailsFromEntityId(uniqueEntityId);
		// Returns an empty string when no approved mapping is found.
		return adEntityIdDetails.optString("ENTITY_NAME");
	}

	public static Set<Long> getMappingConfigurationIdsFromDeletedDomainId(long domainId) {
		Connection connection = null;
		DataSet dataSet = null;
		Set<Long> mappingIdSet = new HashSet<>();
		try {

			//SELECT deletedDomainTableDetails.`IDENTIFIER_ID`,COUNT(uimTableDetails.`DOMAIN_ID`) count FROM (SELECT `IDENTIFIER_ID` FROM `UEBAUIMDetails` WHERE `DOMAIN_ID` = 1 GROUP BY `IDENTIFIER_ID`) deletedDomainTableDetails INNER JOIN (SELECT `IDENTIFIER_ID`,`DOMAIN_ID` FROM `UEBAUIMDetails` GROUP BY `IDENTIFIER_ID`,`DOMAIN_ID`) uimTableDetails ON (deletedDomainTableDetails.`IDENTIFIER_ID` = uimTableDetails.`IDENTIFIER_ID`) GROUP BY deletedDomainTableDetails.`IDENTIFIER_ID`

			SelectQuery dataQuery = new SelectQueryImpl(Table.getTable("UEBAUIMDetails"));
			dataQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			dataQuery.setCriteria(new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainId, 0));
			List<Column> groupByColumnList = new ArrayList<>();
			groupByColumnList.add(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			dataQuery.setGroupByClause(new GroupByClause(groupByColumnList));
			DerivedTable deletedDomainTableDetails = new DerivedTable("deletedDomainTableDetails", dataQuery);

			SelectQuery uimTableQuery = new SelectQueryImpl(Table.getTable("UEBAUIMDetails"));
			uimTableQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			uimTableQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			// This list was already used for the first GROUP BY and is extended in place.
			// GroupByClause is built per query here, so the first derived table must be built
			// before the list grows to (IDENTIFIER_ID, DOMAIN_ID).
			groupByColumnList.add(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			uimTableQuery.setGroupByClause(new GroupByClause(groupByColumnList));
			DerivedTable uimTableDetails = new DerivedTable("uimTableDetails", uimTableQuery);

			SelectQuery selectQuery = new SelectQueryImpl(deletedDomainTableDetails);
			selectQuery.addSelectColumn(Column.getColumn(deletedDomainTableDetails.getTableAlias(), "IDENTIFIER_ID"));
			// Each row of uimTableDetails is one distinct (IDENTIFIER_ID, DOMAIN_ID) pair.
			// Counting its DOMAIN_ID therefore gives the number of distinct domains per
			// configuration.
			Column countColumn = Column.getColumn(uimTableDetails.getTableAlias(), "DOMAIN_ID").count();
			countColumn.setColumnAlias("count");
			selectQuery.addSelectColumn(countColumn);
		    Criteria joinCriteria = new Criteria(Column.getColumn(deletedDomainTableDetails.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(uimTableDetails.getTableAlias(), "IDENTIFIER_ID"), 0);
			selectQuery.addJoin(new Join(deletedDomainTableDetails, uimTableDetails, joinCriteria, 2));
			// A fresh list is used so the outer GROUP BY holds only the derived-table alias
			// column, not the UEBAUIMDetails columns added above.
			groupByColumnList = new ArrayList<>();
			groupByColumnList.add(Column.getColumn(deletedDomainTableDetails.getTableAlias(), "IDENTIFIER_ID"));
			selectQuery.setGroupByClause(new GroupByClause(groupByColumnList));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet.next()) {
				// A count of 1 means the configuration has rows only in the deleted domain.
				// Configurations that also span other domains are left out of the result.
				if(dataSet.getAsLong("count") == 1) {
					mappingIdSet.add(dataSet.getAsLong("IDENTIFIER_ID"));
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return mappingIdSet;
	}

	public static void deleteMappingConfigurationForDeletedModel(List<Long> columnIdList) {
		LogWriter.GENERAL.info("deleteMappingConfigurationForDeletedModel calls->"+columnIdList);
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));

			selectQuery.addJoin(new Join("UEBAUIMConfiguration", "CategoryTable", new String[] {"TARGET_ACCOUNT_ID"}, new String[] {"CATEGORY_ID"}, 2));

			// Comparator 8 is IN over the given column ids. Only configurations whose target
			// account category is the custom reports category are selected.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), columnIdList.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), "ueba.category.custom_reports", 0));
			selectQuery.setCriteria(criteria);

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet.next()){
				// Each configuration is deleted while this result set is still open on the same
				// connection.
				deleteMappingConfiguration(dataSet.getAsLong("MAPPING_ID"));
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	public static String getUniqueEntityDetails(long uniqueEntityId, Map<String, List<String>> entityDetailsMap) {
		Connection connection = null;
		DataSet dataSet = null;
		String topentitiesModelId = "-";
		try {
			//SELECT uniqueEntityTableDetails.`ENTITY_NAME`, uniqueEntityTableDetails.`TOP_ENTITIES_MODEL_ID`, uniqueEntityTableDetails.`ENTITY_ID` FROM `UEBAUniqueEntitiesTable` uniqueEntityTableDetails WHERE uniqueEntityTableDetails.`ENTITY_ID` IN (SELECT uniqueEntitiesADEntityMapping.`ENTITY_ID` FROM `UEBAUniqueEntityADEntityMapping` uniqueEntitiesADEntityMapping WHERE uniqueEntitiesADEntityMapping.`AD_ENTITY_ID` = 1 AND uniqueEntitiesADEntityMapping.`IS_APPROVED`= true) OR uniqueEntityTableDetails.`ENTITY_ID` = 1
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "TOP_ENTITIES_MODEL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			subQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), uniqueEntityId, 0);
			subQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0)));
			DerivedColumn derivedColumn = new DerivedColumn("derivedEntityIdColumn",subQuery);
			// The IN sub-query brings in approved entities mapped to this id as their AD entity.
			// The OR below also includes the entity's own row.
			criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), derivedColumn, 8);
			selectQuery.setCriteria(criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), uniqueEntityId, 0)));

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			List<String> topEntitiesModelIdList = new ArrayList<>();
			List<String> entityNameList = new ArrayList<>();
			while(dataSet.next()){
				String topEntitiesModelId = dataSet.getAsString("TOP_ENTITIES_MODEL_ID");
				String entityName = dataSet.getAsString("ENTITY_NAME");
				// Rows whose model id is "-" or whose name is empty are skipped. The return value
				// stays "-" unless the row for uniqueEntityId itself passes this check.
				if(!topEntitiesModelId.equals("-") && !entityName.equals("")) {
					topEntitiesModelIdList.add(topEntitiesModelId);
					// The "0-" prefix is added to every name kept, and the name list stays
					// index-aligned with the model id list.
					entityNameList.add("0-"+entityName);
					if(dataSet.getAsLong("ENTITY_ID") == uniqueEntityId) {
						topentitiesModelId = topEntitiesModelId;
					}
				}
			}
			entityDetailsMap.put("modelIds", topEntitiesModelIdList);
			entityDetailsMap.put("ENTITY_NAME", entityNameList);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return topentitiesModelId;
	}

	public static boolean checkADAttributeColumnSize(JSONObject jsonObject) {
		try {
			String checkColumnString [] = new String[] {"NAME", "DISPLAY_NAME", "USERPRINCIPAL_NAME", "EMAIL_ID"};
			for(String columnName : checkColumnString) {
				// The first four attributes are limited to 255 characters and SAMACCOUNT_NAME to
				// 1024. A missing key throws, and the method then reports true.
				if(jsonObject.getString(columnName).length() > 255) {
					return false;
				}
			}
			if(jsonObject.getString("SAMACCOUNT_NAME").length() > 1024) {
				return false;
			}
			return true;
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Reached only through an exception, such as a missing attribute, and treated as within
		// size.
		return true;
	}

	public static long getSessionIdForEntity(long entryId, long entityId, long sessionStartTime, boolean isActiveSession, long beakType) {
		try {
			Criteria entryIdCri = new Criteria(Column.getColumn("UEBAUserCardHistory","ENTRY_ID"), entryId, 0);
			Criteria entityIdCri = new Criteria(Column.getColumn("UEBAUserCardHistory","ENTITY_ID"), entityId, 0);
			entityIdCri = entityIdCri.and(new Criteria(Column.getColumn("UEBAUserCardHistory","ENTRY_DATE"), sessionStartTime, 4));
			entityIdCri = entityIdCri.and(new Criteria(Column.getColumn("UEBAUserCardHistory","LAST_UPDATE"), sessionStartTime, 6));
			entityIdCri = entityIdCri.and(new Criteria(Column.getColumn("UEBAUserCardHistory","CARD_ID"), beakType, 0));
			// A single fetch gets both candidates: the row with this exact entry id, and any row
			// for the entity with the same card type whose date bounds match sessionStartTime as
			// ENTRY_DATE >= start and LAST_UPDATE <= start.
			Criteria criteria = entryIdCri.or(entityIdCri);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUserCardHistory", criteria);
			if(dataObject.isEmpty()) {
				return entryId;
			}
			// When the entry's own row exists and the session is not active, the entry keeps its
			// own id. Otherwise a matching entity row, if any, supplies the session id.
			Row row = dataObject.getRow("UEBAUserCardHistory", entryIdCri);
			if(row != null) {
				if(!isActiveSession) {
					return entryId;
				}
			}
			row = dataObject.getRow("UEBAUserCardHistory", entityIdCri);
			if(row == null) {
				return entryId;
			}
			// If both criteria match different rows, getRow returns one of the rows matching
			// entityIdCri. Its ENTRY_ID becomes the session id.
			return Long.parseLong(row.get("ENTRY_ID").toString());
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Any failure falls back to the caller's entry id.
		return entryId;
	}

	public static void deleteMappedADUser(List<Long> adUserIdList) {
		try {
			// Skips the delete for an empty list, so no IN criteria is built with no values. A
			// null list throws and is only logged.
			if (adUserIdList.size() > 0) {
				DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAUniqueEntityADEntityMapping");
				// Matches on ENTITY_ID, the unique entity column, and removes every mapping row
				// for those ids whatever their identifier.
				deleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), adUserIdList.toArray(), 8));
				DataAccess.delete(deleteQuery);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
