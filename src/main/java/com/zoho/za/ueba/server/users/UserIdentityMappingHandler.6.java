package com.zoho.za.ueba.server.users;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler 
{
	/**
	 * Add given entityId to entityIdentifierValueMap with centralizeIdentifierValue as key, It Will be used for get Anomalies count from ElasticSearch
	 * @param entityIdentifierValueMap - map with key = centralizeIdentifierValue, value = List of entityIds in String
	 * @param centralizeIdentifierValue
	 * @param entityId
	 */
	private static void loadEntityIdentifierDetails(Map<String, List<Object>> entityIdentifierValueMap, String centralizeIdentifierValue, Object entityId)
	{
		try
		{
			List<Object> entityIds = entityIdentifierValueMap.get(centralizeIdentifierValue.toLowerCase());	//No I18N
			if(entityIds == null)
			{
				entityIds = new ArrayList<>();
			}
			entityIds.add(entityId);
			entityIdentifierValueMap.put(centralizeIdentifierValue.toLowerCase(), entityIds);	//No I18N
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	private static DataObject getUserIdentifierDetailsFromMappingId(Object mappingId)
	{
		return getUserIdentifierDetailsFromMappingIds(new JSONArray().put(mappingId));
	}
	
	private static DataObject getUserIdentifierDetailsFromMappingIds(JSONArray mappingIds)
	{
		DataObject dataObject = new WritableDataObject();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "*"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "*"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));	//No I18N

			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[]{"MAPPING_ID"}, new String[]{"IDENTIFIER_ID"}, 2));	//No I18N
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), 0);	//No I18N
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), 0));	//No I18N
			query.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", criteria, 1));	//No I18N

			criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), JSONUtil.toLongArray(mappingIds), 8);	//No I18N
			query.setCriteria(criteria);
			dataObject = CommonUtil.getPersistence().get(query);
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return dataObject;
	}

	/**
	 * Updating existing user  identifier detail in database
	 * @param mappingDetails
	 * @param returnObject
	 */
	public static JSONObject updateMappingConfiguration(JSONObject mappingDetails, JSONObject returnObject)
	{
		returnObject.put("status", false);	//No I18N
		try
		{
			LogWriter.GENERAL.info("updateMappingConfiguration method calls and inputParams->"+mappingDetails.toString());	//No I18N
			UIMProcessor.getInstance().updateUIMTable();
			Object mappingId = mappingDetails.get("MAPPING_ID");
			// Read once up front; every later step edits this single DataObject in memory, and
			// nothing reaches the database until DataAccess.update near the end.
			DataObject dataObject = getUserIdentifierDetailsFromMappingId(mappingId);
			int targetAccountId = mappingDetails.getInt("TARGET_ACCOUNT_ID");
			long targetColumnId = mappingDetails.getLong("TARGET_ATTRIBUTE_COLUMN_ID");
			boolean isOldEventsApplied = mappingDetails.getBoolean("IS_OLD_EVENTS_APPLIED");
			String sourceAttributeKey = mappingDetails.getString("SOURCE_ATTRIBUTE_KEY");

			/*
			 * Update UEBAUIMConfiguration table related to mappingId
			 */
			Row row = dataObject.getRow("UEBAUIMConfiguration");	//No I18N
			row.set("MAPPING_NAME", mappingDetails.getString("MAPPING_NAME"));	//No I18N
			// The stored IS_OLD_EVENTS_APPLIED is passed so the change check compares the request
			// against the saved value, not against itself. If the helper throws, mappingParams
			// lacks the flags and the getBoolean calls below throw too, so status stays false.
			JSONObject mappingParams = processMappingParams(row, mappingDetails, Boolean.parseBoolean(row.get("IS_OLD_EVENTS_APPLIED").toString()));	//No I18N

			/*
			 * Fetch entityIds and verified user's entity and mapping id from entityId
			 */
			Object newMapperId = null;
			DataObject domainDataObject = null;
			List<Long> domainIds = JSONUtil.arrayToListOfLong(mappingDetails.getJSONArray("domainIds"));	//No I18N
			// Operator 9 picks the entities whose domain is not in the request, i.e. the domains
			// being removed from this mapping.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainIds.toArray(), 9);	//No I18N
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), mappingId, 0));	//No I18N
			Iterator iterator = dataObject.getRows("UEBAUIMDetails", criteria);	//No I18N
			List<Row> entityRows = new ArrayList<>();
			while(iterator.hasNext())
			{
				Row entityRow = (Row) iterator.next();
				Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityRow.get("ENTITY_ID"), 0);	//No I18N
				entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0));	//No I18N
				Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", entityCriteria);	//No I18N
				Row mappingRow = null;
				while(mappingIterator.hasNext())
				{
					// The inner loop only records the last approved row it sees; every approved
					// row is still repointed to the same new identifier.
					mappingRow = (Row) mappingIterator.next();	//Assuming only 1 mapping for an entity against verified mapping
					// The copy of the configuration is created lazily, at most once per call, so
					// all moved entities share one new identifier. Example: three entities with
					// approved mappings still yield a single new MAPPING_ID.
					if(newMapperId == null)
					{
						newMapperId = addNewIdentifierFromExistingMapping(dataObject);
					}
					mappingRow.set("IDENTIFIER_ID", newMapperId);
					dataObject.updateRow(mappingRow);
				}

				/*
				 * Verified mapping was moved to the new identifier, so move the entity and its unverified mappings as well
				 */
				if(mappingRow != null)
				{
					// The entity must follow its approved mapping to the new identifier, or the
					// mapping would point at an identifier that no longer lists that entity.
					entityRow.set("IDENTIFIER_ID", newMapperId);
					dataObject.updateRow(entityRow);
					updateNewMappingIdForUnverifiedUniqueUsersMapping(dataObject, newMapperId, entityRow.get("ENTITY_ID"));	//For unverified user entity if More than one mapping
				}

				/*
				 * No verified mapping for this entity, so it is deleted below along with its mappings
				 */
				else
				{
					entityRows.add(entityRow);
				}
			}
			
			/*
			 * Delete entities of removed domains that have no verified mapping
			 */
			for(Row entity : entityRows)
			{
				// Deletion is deferred until iteration ends so rows are not removed from the
				// DataObject while its iterator is walking them.
				dataObject.deleteRow(entity);
				dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entity.get("ENTITY_ID"), 0));	//No I18N
			}

			/*
			 * Fetch already existing user identifier entity
			 */
			Set<Object> alreadyExistingEntityList = getIdentifierExistingEntityList(sourceAttributeKey, targetAccountId, targetColumnId);
			boolean isIdentifierChanged = mappingParams.getBoolean("isIdentifierChanged");	//No I18N
			boolean isOldEventsAppliedChanged = mappingParams.getBoolean("isOldEventsAppliedChanged");	//No I18N
			Map<String, List<Object>> entityIdentifierValueMap = new HashMap<>();
			if(isIdentifierChanged || isOldEventsAppliedChanged)
			{
				// Operator 8 now picks the entities of the domains that remain in the request,
				// which are the ones whose identifier value or anomaly state must be redone.
				criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainIds.toArray(), 8);	//No I18N
				iterator = dataObject.getRows("UEBAUIMDetails", criteria);	//No I18N		
				
				/**
				 * fetch domain users for updating mapping 
				 */
				domainDataObject = getDomainUsers(domainIds);
				
				/*
				 * Update remaining identifier's details, only when there is change in target column id OR Ignore Old Events updated
				 * 
				 * Senario1 : identifier change :- existing verified users' mappings are moved to a new identifier that keeps the previous settings,
				 * and the identifier value of each entity is recomputed from the domain users.
				 * 
				 * Senario2 : old events applied change : when old events applied is marked as false, we make all existing verified user's anomalies as approved by making their anomaly count as zero. 
				 */
				entityRows = new ArrayList<>();
				while(iterator.hasNext())
				{
					Row entityRow = (Row) iterator.next();
					long domainId = Long.parseLong(entityRow.get("DOMAIN_ID").toString());	//No I18N
					Object entityId = entityRow.get("ENTITY_ID");	//No I18N
					// Removing each domain that already has entities leaves only the domains added
					// by this request. remove is given a boxed Long here, so it matches by value
					// rather than by index.
					domainIds.remove(domainId);
					boolean isEntityCreated = false;
					List<Row> mappingRows = new ArrayList<>();
					String identifierValue = entityRow.get("IDENTIFIER_VALUE").toString();	//No I18N
					if(isIdentifierChanged)
					{
						Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, 0);	//No I18N
						// Checked once per entity. If the entity has any approved mapping, all of
						// its mappings move to the new identifier; otherwise they are all queued
						// for deletion.
						Row approvedRow = dataObject.getRow("UEBAUniqueEntityADEntityMapping", entityCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0)));	//No I18N
						
								
						Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", entityCriteria);	//No I18N
						while(mappingIterator.hasNext())
						{
							Row mappingRow = (Row) mappingIterator.next();
							if(approvedRow != null)
							{
								if(!isEntityCreated)
								{
									if(newMapperId == null)
									{
										newMapperId = addNewIdentifierFromExistingMapping(dataObject);
									}
									// A copy of the entity row keeps the old identifier value and
									// manual target under the new identifier. The original row
									// then gets a recomputed value for the current identifier.
									Row newRow = new Row("UEBAUIMDetails");	//No I18N
									newRow.set("IDENTIFIER_ID", newMapperId);	//No I18N
									newRow.set("ENTITY_ID", entityId);	//No I18N
									newRow.set("DOMAIN_ID", domainId);	//No I18N
									newRow.set("MANUAL_TARGET_ACCOUNT_VALUE", entityRow.get("MANUAL_TARGET_ACCOUNT_VALUE"));	//No I18N
									newRow.set("IDENTIFIER_VALUE", entityRow.get("IDENTIFIER_VALUE"));	//No I18N
									dataObject.addRow(newRow);
									isEntityCreated = true;
								}
								mappingRow.set("IDENTIFIER_ID", newMapperId);	//No I18N
								dataObject.updateRow(mappingRow);
							}
							else
							{
								mappingRows.add(mappingRow);
							}
						}
						Criteria filterByEntityId = new Criteria(Column.getColumn("UEBAADUserDetails_"+domainId, "ENTITY_ID"), entityId, 0);	//No I18N
						// Assumes the entity still has a non-deleted row in its domain table.
						// getDomainUsers filters by IS_DELETED = false, so a deleted user yields
						// no adRow here.
						Row adRow = domainDataObject.getRow("UEBAADUserDetails_"+domainId, filterByEntityId);	//No I18N
						identifierValue = getIdentifierValue(sourceAttributeKey, adRow);
						entityRow.set("IDENTIFIER_VALUE", identifierValue);	//No I18N
					}
					else if(!isOldEventsApplied)
					{
						Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, 0);	//No I18N
						Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", entityCriteria);	//No I18N
						while(mappingIterator.hasNext())
						{
							Row mappingRow = (Row) mappingIterator.next();
							if(Boolean.parseBoolean(mappingRow.get("IS_APPROVED").toString()))	//No I18N
							{
								mappingRow.set("ANOMALY_COUNT", 0);
								dataObject.updateRow(mappingRow);
							}
							else
							{
								mappingRows.add(mappingRow);	
							}
						}
					}
					// The manual target value is cleared on every reprocessed entity, including
					// ones left unchanged in the old-events branch.
					entityRow.set("MANUAL_TARGET_ACCOUNT_VALUE", null);	//No I18N
					dataObject.updateRow(entityRow);
					// Entities that already exist under the same source key, target account and
					// column are dropped from this mapping. Otherwise they are queued for a
					// recount from Elasticsearch, but only when old events apply.
					if(alreadyExistingEntityList.contains(entityId))
					{
						entityRows.add(entityRow);
					}
					else if(isOldEventsApplied)
					{
						loadEntityIdentifierDetails(entityIdentifierValueMap, identifierValue, entityId);
					}
					for(Row entity : mappingRows)
					{
						dataObject.deleteRow(entity);
					}
				}
				// The configuration takes the new target settings only after the loop. The copy
				// made by addNewIdentifierFromExistingMapping reads this row earlier, so it keeps
				// the previous settings.
				if(isIdentifierChanged)
				{
					row.set("TARGET_ACCOUNT_ID", targetAccountId);	//No I18N
					row.set("TARGET_ATTRIBUTE_COLUMN_ID", targetColumnId);	//No I18N
					row.set("SOURCE_ATTRIBUTE_KEY", sourceAttributeKey);	//No I18N
				}
				for(Row entity : entityRows)
				{
					dataObject.deleteRow(entity);
				}
				// Creation time is reset whenever the identifier or the old-events flag changed,
				// even if only the flag did.
				row.set("MAPPING_CREATION_TIME", System.currentTimeMillis());	//No I18N
			}
			
			/*
			 * Updating is old events applied
			 */
			row.set("IS_OLD_EVENTS_APPLIED", isOldEventsApplied);	//No I18N
			dataObject.updateRow(row);
			
			List<Long> newDomainIds = new ArrayList<>();
			for(Long domainId : domainIds)
			{
				row = dataObject.getRow("UEBAUIMDetails",new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainId, 0));	//No I18N
				// domainIds now holds only the domains that had no entities before the loop. The
				// lookup and the contains check also skip duplicates in the request and domains
				// that already have a row.
				if(row == null && !newDomainIds.contains(domainId))
				{
					newDomainIds.add(domainId);
				}
			}
			createIdentifierDomainUsersMapping(dataObject, newDomainIds, mappingId, entityIdentifierValueMap, isOldEventsApplied, sourceAttributeKey, alreadyExistingEntityList,domainDataObject);
			// All inserts, updates and deletes built above are committed together here. The
			// Elasticsearch count update runs afterwards, against committed rows.
			DataAccess.update(dataObject);
			
			/*
			 * Update anomaly counts from ES for the collected entities when old events are applied
			 */
			if(isOldEventsApplied)
			{
				fetchAnomalyIdsFromESAndUpdateCount(entityIdentifierValueMap, targetColumnId, targetAccountId, dataObject, mappingId);
			}
			returnObject.put("status", true);	//No I18N
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		finally
		{
			try
			{
				// Reloads even after a failure, so the in-memory configuration is refreshed
				// whatever the outcome of the update.
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();
			}
			catch(Exception ex)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
		}
		return returnObject;
	}

	/**
	 * Point the unverified mappings of the given entity to the new mapping id
	 * @param dataObject
	 * @param newMappingId
	 * @param adEntityId
	 */
	private static void updateNewMappingIdForUnverifiedUniqueUsersMapping(DataObject dataObject, Object newMappingId, Object adEntityId) {
		// Only unapproved rows are moved; the approved row was already repointed by the caller
		// before this runs.
		try {
			Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), adEntityId, 0);	//No I18N
			entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0));	//No I18N
			Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", entityCriteria);	//No I18N
			while(mappingIterator.hasNext())
			{
				Row mappingRow = (Row) mappingIterator.next();
				mappingRow.set("IDENTIFIER_ID", newMappingId);	//No I18N
				dataObject.updateRow(mappingRow);
			}
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}	
	}

	/**
	 * 
	 * @param domainIdsList
	 * @return - returns dataobject after combining all selected domains from users table
	 */
	
	private static DataObject getDomainUsers(List domainIdsList)
	{
		DataObject dataObject = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));	//No I18N
			// Stays null when none of the per-domain tables exist; the query then has no filter
			// and joins no domain table.
			Criteria domainCriteria = null;
			for(Object domainId : domainIdsList)
			{
				String adDomainTableName = "UEBAADUserDetails_"+domainId;
				if(DBUtil.isTableExists(adDomainTableName))
				{
					query.addSelectColumn(Column.getColumn(adDomainTableName, "OBJECT_GUID"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "ENTITY_ID"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "USERPRINCIPAL_NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "SAMACCOUNT_NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "DISPLAY_NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "DISTINGUISHED_NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "EMAIL_ID"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "IS_DELETED"));	//No I18N
					// Criteria are OR-combined over left joins, so a row is kept if its user is
					// non-deleted in any one selected domain.
					domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria, new Criteria(Column.getColumn(adDomainTableName, "IS_DELETED"), false, 0));	//No I18N
					query.addJoin(new Join("UEBAUniqueEntitiesTable",adDomainTableName,new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, 1));	//No I18N
				}
			}
			if(domainCriteria != null)
			{
				query.setCriteria(domainCriteria);
			}
			dataObject = CommonUtil.getPersistence().get(query);
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return dataObject;
	}
	
	/**
	 * 
	 * @param domainUsersListMap - map with key = domainId, value = List of userIds in Object
	 * @return - query fetching the given users from the selected domains
	 */
	private static SelectQuery getSelectedDomainUsers(Map<Long, List<Object>> domainUsersListMap)
	{
		SelectQuery query = null;
		try
		{
			query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));	//No I18N
			Criteria domainCriteria = null;
			for(Map.Entry<Long, List<Object>> domainUsers : domainUsersListMap.entrySet())
			{
				String adDomainTableName = "UEBAADUserDetails_"+domainUsers.getKey();
				query.addSelectColumn(Column.getColumn(adDomainTableName, "ENTITY_ID"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "OBJECT_GUID"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "USERPRINCIPAL_NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "SAMACCOUNT_NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "DISPLAY_NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "DISTINGUISHED_NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "IMAGE_PATH"));	//No I18N
				// The criteria variable is named for deletion, but it selects the listed user ids
				// in each domain. Each domain's list is OR-combined with the others.
				Criteria deletedCriteria = new Criteria(Column.getColumn(adDomainTableName, "ENTITY_ID"), domainUsers.getValue().toArray() , 8);	//No I18N
				domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria, deletedCriteria);
				query.addJoin(new Join("UEBAUniqueEntitiesTable",adDomainTableName,new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},1));	//No I18N
			}
			if(domainCriteria != null)
			{
				query.setCriteria(domainCriteria);
			}
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return query;
	}


	/**
	 * Checks if identifier is changed or oldEventsApplied is changed and update boolean through JSONObject
	 * @param mappingRow - identifier details from DB in Row format
	 * @param mappingDetails - input request from user interface
	 * @param isOldEventsApplied 
	 * @return - JSONObject with boolean value changed or not
	 */
	private static JSONObject processMappingParams(Row mappingRow, JSONObject mappingDetails, boolean isOldEventsApplied) {
		JSONObject mappingParams = new JSONObject();
		try
		{
			// The identifier counts as changed when any of the target account, target column or
			// source key differs from the stored row.
			mappingParams.put("isIdentifierChanged", (mappingDetails.getInt("TARGET_ACCOUNT_ID") != Long.parseLong(mappingRow.get("TARGET_ACCOUNT_ID").toString()) || mappingDetails.getLong("TARGET_ATTRIBUTE_COLUMN_ID") != Long.parseLong(mappingRow.get("TARGET_ATTRIBUTE_COLUMN_ID").toString()) || !mappingDetails.getString("SOURCE_ATTRIBUTE_KEY").equals(mappingRow.get("SOURCE_ATTRIBUTE_KEY").toString())));
			mappingParams.put("isOldEventsAppliedChanged", (mappingDetails.getBoolean("IS_OLD_EVENTS_APPLIED") != isOldEventsApplied));	
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return mappingParams;
	}

	/**
	 * Gets details from existing mapping and add it in another identifier to keep track of already approved users after change in identifier
	 * @param dataObject
	 * @return - returns mapping id from updated identifier details
	 */
	private static Object addNewIdentifierFromExistingMapping(DataObject dataObject) {
		try
		{
			// Takes the configuration as it stands in memory. In updateMappingConfiguration only
			// MAPPING_NAME has changed at this point, so the target fields still hold their old
			// values.
			Row row = dataObject.getFirstRow("UEBAUIMConfiguration");	//No I18N
			Row newRow = new Row("UEBAUIMConfiguration");	//No I18N
			DataAccess.generateValues(newRow);
			// The new name is the current name with the generated id appended, so it stays
			// distinct from the original. Example: name "HR" and generated id 42 give "HR_42".
			newRow.set("MAPPING_NAME", row.get("MAPPING_NAME") + "_" + newRow.get("MAPPING_ID"));	//No I18N		
			newRow.set("SOURCE_ACCOUNT_ID", row.get("SOURCE_ACCOUNT_ID"));	//No I18N
			newRow.set("TARGET_ACCOUNT_ID", row.get("TARGET_ACCOUNT_ID"));	//No I18N
			newRow.set("TARGET_ATTRIBUTE_COLUMN_ID", row.get("TARGET_ATTRIBUTE_COLUMN_ID"));	//No I18N
			newRow.set("IS_OLD_EVENTS_APPLIED", row.get("IS_OLD_EVENTS_APPLIED"));	//No I18N
			newRow.set("SOURCE_ATTRIBUTE_KEY", row.get("SOURCE_ATTRIBUTE_KEY"));	//No I18N
			newRow.set("MAPPING_CREATION_TIME", System.currentTimeMillis());	//No I18N
			newRow.set("IS_USER_SPECIFIED_IDENTIFIER", true);	//No I18N
			dataObject.addRow(newRow);
			return newRow.get("MAPPING_ID");
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));			
		}
		// On failure this returns null. Callers then set IDENTIFIER_ID to null, and the error only
		// shows up when the DataObject is committed.
		return null;
	}
	/**
	 * Delete mapping for given mappingIds and then the AD users table of the given domain
	 * @param mappingIds
	 * @param domainId
	 */
	public static void deleteMappingConfigurations(Set<Long> mappingIds, long domainId)
	{
		try
		{
			LogWriter.GENERAL.info("deleteMappingConfigurations calls and mappingIds size->"+mappingIds.size());	//No I18N
			for(long mappingId : mappingIds)
			{
				// Each configuration is deleted on its own. The domain table is dropped only after
				// the loop, and is skipped if any earlier step throws.
				deleteMappingConfiguration(mappingId);
			}
			deleteADUsersTable(domainId);
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

}
