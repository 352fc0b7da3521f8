package com.zoho.za.ueba.server.users;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler
{
	
	public static JSONObject preCheckIdentifierDetails(JSONObject mappingDetails)
	{
		JSONObject returnObject = new JSONObject();
		returnObject.put("status", true);
		try
		{
			SelectQuery identifierQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));

			identifierQuery.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] {"MAPPING_ID"}, new String[] {"IDENTIFIER_ID"}, Join.INNER_JOIN));
			Criteria mappingNameCriteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"), mappingDetails.getString("MAPPING_NAME"), QueryConstants.EQUAL, false);
			// Excluding the current MAPPING_ID lets an edit keep its own name and target without
			// clashing with itself; new mappings pass -1, which excludes nothing real.
			mappingNameCriteria = mappingNameCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingDetails.optLong("MAPPING_ID", -1), QueryConstants.NOT_EQUAL));
				
			Criteria targetEntityCriteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), mappingDetails.getLong("TARGET_ATTRIBUTE_COLUMN_ID"), QueryConstants.EQUAL);
			targetEntityCriteria = targetEntityCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), mappingDetails.getLong("TARGET_ACCOUNT_ID"), QueryConstants.EQUAL));
			targetEntityCriteria = targetEntityCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"), mappingDetails.getString("SOURCE_ATTRIBUTE_KEY"), QueryConstants.EQUAL));
			targetEntityCriteria = targetEntityCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingDetails.optLong("MAPPING_ID", -1), QueryConstants.NOT_EQUAL));
			targetEntityCriteria = targetEntityCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), mappingDetails.getLong("ENTITY_ID"), QueryConstants.EQUAL));
				
			// A row matches when either the name is taken or the same target and source are
			// already mapped for this entity; the two cases are told apart below.
			identifierQuery.setCriteria(mappingNameCriteria.or(targetEntityCriteria));
			DataObject dataObject = CommonUtil.getPersistence().get(identifierQuery);
			
			if(dataObject.isEmpty())
			{
				return returnObject;
			}
			
			// The name check runs first, so a clash on both name and target is reported as a
			// duplicate name.
			Row mapRow = dataObject.getRow("UEBAUIMConfiguration", mappingNameCriteria);
			if(mapRow != null)
			{
				returnObject.put("errMsg", "ueba.uim.duplicate_mapping_name");
				returnObject.put("IS_AUDIT", true);
				returnObject.put("value", mappingDetails.get("MAPPING_NAME"));
				returnObject.put("status", false);
				return returnObject;
			}
			
			// Reaching here means only the target criteria matched.
			mapRow = dataObject.getRow("UEBAUIMDetails");
			
			if(mapRow == null)
			{
				return returnObject;
			}

			returnObject.put("errMsg", "ueba.uim.already_mapping_exists_with_target");
			returnObject.put("IS_AUDIT", true);
			returnObject.put("value", mappingDetails.get("MAPPING_NAME"));
			returnObject.put("status", false);
			return returnObject;
		}
		catch(Exception e)
		{
			// On an error the status set at the start is still true, so a failing check lets the
			// save go ahead.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}

	public static boolean saveOrUpdateIdentifier(JSONObject mappingObject)
	{
		try
		{				
			LogWriter.GENERAL.info("saveOrUpdateIdentifier method calls and inputParams->"+mappingObject.toString());	
			// The mapping table is brought up to date before it is read, and the finally block
			// reloads the cached configuration even when the save fails.
			UIMProcessor.getInstance().updateUIMTable();

			long mappingId = mappingObject.optLong("MAPPING_ID", -1), entityId, domainId;
			
			boolean isOldEventsApplied = mappingObject.getBoolean("IS_OLD_EVENTS_APPLIED"), isMappingInsert = true;

			int targetAccountId;
			
			long targetAttrColId;

			String sourceAttributeKey;

			domainId = mappingObject.getLong("DOMAIN_ID");
			
			entityId = mappingObject.getLong("ENTITY_ID");
			
			targetAccountId = mappingObject.getInt("TARGET_ACCOUNT_ID");
			
			targetAttrColId = mappingObject.getLong("TARGET_ATTRIBUTE_COLUMN_ID");

			sourceAttributeKey = mappingObject.getString("SOURCE_ATTRIBUTE_KEY");
			
			DataObject dataObject;
			Row detailsRow;
			if(mappingId != -1)
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "*"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));
				
				selectQuery.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] {"MAPPING_ID"}, new String[] {"IDENTIFIER_ID"}, Join.INNER_JOIN));
				
				Criteria idDetailsCriteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), QueryConstants.EQUAL);				
				idDetailsCriteria = idDetailsCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), QueryConstants.EQUAL));
				selectQuery.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", idDetailsCriteria, Join.LEFT_JOIN));

				selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingId, QueryConstants.EQUAL));
				
				dataObject = CommonUtil.getPersistence().get(selectQuery);				
				
				detailsRow = dataObject.getRow("UEBAUIMConfiguration");
				
				// A mapping that was not user specified is shared, so editing it for one entity
				// clones it into a fresh configuration row instead of changing it for every entity
				// that uses it.
				isMappingInsert = !Boolean.parseBoolean(detailsRow.get("IS_USER_SPECIFIED_IDENTIFIER").toString());
					
				if(isMappingInsert)
				{
					detailsRow = new Row("UEBAUIMConfiguration");
					DataAccess.generateValues(detailsRow);
					
					// Suffixing the entity id keeps the cloned mapping name apart from the shared
					// one, for example "Mail" and entity 42 give "Mail_42".
					String mapName = mappingObject.getString("MAPPING_NAME") + "_" + entityId;
					mappingObject.put("MAPPING_NAME", mapName);
				}
			}
			else
			{
				dataObject = new WritableDataObject();
				detailsRow = new Row("UEBAUIMConfiguration");
				DataAccess.generateValues(detailsRow);
			}
			
			// The account id comes back as a Long but the setter takes an int, so values beyond
			// the int range would make the parse throw.
			Long accountId = DataObjectUtil.getUVHValues("CategoryTable", "CategoryTable:CATEGORY_ID:201");
			setUIMConfigurationTableValues(detailsRow, targetAccountId, targetAttrColId, isOldEventsApplied, sourceAttributeKey, mappingObject.getString("MAPPING_NAME"), Integer.parseInt(accountId.toString()), true);

			// User details live in one table per domain, named by the domain id, for example
			// DOMAIN_ID 3 reads UEBAADUserDetails_3.
			String domainTableName = "UEBAADUserDetails_"+domainId;
			Criteria criteria = new Criteria(Column.getColumn(domainTableName, "ENTITY_ID"), entityId, QueryConstants.EQUAL);
			DataObject domainDataObj = CommonUtil.getPersistence().get(domainTableName, criteria);
			// The first row of the domain table for this entity gives the value of the source
			// attribute stored as IDENTIFIER_VALUE.
			Row row = domainDataObj.getRow(domainTableName);
			String identifierValue = UserIdentityMappingHandler.getIdentifierValue(sourceAttributeKey, row);
			
			if(mappingId != -1)
			{
				// Links between this entity and the old identifier are dropped in both the update
				// and the clone branch, so the entity has to be matched again under the saved
				// mapping.
				Criteria deleteCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingId, QueryConstants.EQUAL);				
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL));
				dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", deleteCriteria);
				
				if(isMappingInsert)
				{
					dataObject.addRow(detailsRow);
					mappingId = Long.parseLong(detailsRow.get("MAPPING_ID").toString());
					
					// The details row already loaded for this entity is moved onto the new mapping
					// id rather than a second row being added, so each entity keeps one identifier
					// row.
					Row detailsRows = dataObject.getRow("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
					detailsRows.set("IDENTIFIER_ID", mappingId);
					detailsRows.set("IDENTIFIER_VALUE", identifierValue);
					
					dataObject.updateRow(detailsRows);
				}
				else
				{
					dataObject.updateRow(detailsRow);
				}
			}
			else
			{
				dataObject.addRow(detailsRow);
				mappingId = Long.parseLong(detailsRow.get("MAPPING_ID").toString());
				
				detailsRow = new Row("UEBAUIMDetails");
				detailsRow.set("IDENTIFIER_ID", mappingId);
				detailsRow.set("ENTITY_ID", entityId);
				detailsRow.set("DOMAIN_ID", domainId);
				detailsRow.set("IDENTIFIER_VALUE", identifierValue);
				
				dataObject.addRow(detailsRow);
			}
			// Old events are reprocessed only after the mapping is saved, so the anomaly lookup
			// sees the new mapping id.
			DataAccess.update(dataObject);
			if(isOldEventsApplied)
			{
				fetchAnomalyIdsFromESAndUpdateCount(identifierValue, entityId, targetAttrColId, targetAccountId, dataObject, mappingId, true, true);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
		finally
		{
			try
			{
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		
		return true;
	}

	public static JSONObject deleteIdentifier(long mappingId, long entityId)
	{
		JSONObject returnObj = new JSONObject();
		returnObj.put("status", true);
		LogWriter.GENERAL.info("deleteIdentifier calls and mappingId->"+mappingId);
		
		try
		{
			UIMProcessor.getInstance().updateUIMTable();
			
			DataObject dataObject = getUserIdentifierDetailsFromMappingId(mappingId);
			
			// A null row means this entity is not linked to the mapping; then only its match rows
			// are removed.
			Row userDetailsRow = dataObject.getRow("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), entityId, QueryConstants.EQUAL));

			Row identifierRow = dataObject.getRow("UEBAUIMConfiguration");		
			
			// The mapping name is returned so the caller can report which mapping was removed.
			returnObj.put("MAPPING_NAME", identifierRow.get("MAPPING_NAME"));
			
			Long uimId = -1L;
			if(userDetailsRow != null)
			{
				// Before the entity's link is removed, another shared mapping with the same target
				// and source attribute in the same domain is looked for, so the entity can fall
				// back to it instead of losing its identity mapping.
				uimId = checkMappingConfigurationExistsForParams(identifierRow, Long.parseLong(userDetailsRow.get("DOMAIN_ID").toString()), mappingId);
				
				if(uimId == -1)
				{
					dataObject.deleteRow(userDetailsRow);
				}
				else
				{
					userDetailsRow.set("IDENTIFIER_ID", uimId);
					dataObject.updateRow(userDetailsRow);
				}
			}
			
			// With no fallback mapping the entity's match rows go too; otherwise they are moved to
			// the fallback id so earlier approvals are kept.
			if(uimId == -1)
			{
				dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL));
			}			
			else
			{
				Iterator iterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL));
				while(iterator.hasNext())
				{
					Row entityMappingRow = (Row) iterator.next();
					entityMappingRow.set("IDENTIFIER_ID", uimId);
					dataObject.updateRow(entityMappingRow);
				}
			}
			
			// A size of one means the row being removed or moved was the last user of this
			// configuration, so the configuration row is deleted with it.
			if(dataObject.size("UEBAUIMDetails") == 1)
			{
				dataObject.deleteRow(identifierRow);
			}
			DataAccess.update(dataObject);			
		}
		catch(Exception e)
		{
			returnObj.put("status", false);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			try
			{
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		
		return returnObj;
	}

	private static Long checkMappingConfigurationExistsForParams(Row row, long domainId, long mappingID)
	{
		// Minus one means no fallback mapping was found, and it is also returned when the lookup
		// throws.
		Long mappingId = -1L;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "*"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "*"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), row.get("TARGET_ACCOUNT_ID"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), row.get("TARGET_ATTRIBUTE_COLUMN_ID"), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"), row.get("SOURCE_ATTRIBUTE_KEY"), QueryConstants.EQUAL));
			// Only shared mappings qualify as a fallback, and the mapping being deleted is left
			// out by id.
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"), false, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingID, QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			
			selectQuery.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] {"MAPPING_ID"}, new String[] {"IDENTIFIER_ID"}, Join.INNER_JOIN));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if(dataObject.isEmpty())
			{
				return mappingId;
			}
			
			Row mappingConfigurationRow = dataObject.getFirstRow("UEBAUIMConfiguration");
			
			if(mappingConfigurationRow == null)
			{
				return mappingId;
			}
			
			mappingId = Long.parseLong(mappingConfigurationRow.get("MAPPING_ID").toString());	
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return mappingId;
	}

	public static boolean approveIdentifier(JSONArray entityArray, HttpServletRequest request)
	{
			
		try
		{
			LogWriter.GENERAL.info("approveIdentifier inputArray->"+entityArray);
			
			// Maps each approved unique entity id to the directory entity id it was matched to; it
			// drives risk scoring and the audit trail.
			Map<Long, Long> entityIdsMap = new HashMap<>();
			try
			{
				UIMProcessor.getInstance().updateUIMTable();
				
				DataObject dataObject = getUserDetailsFromMappingAndEntityId(entityArray);
				
				Iterator iterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping");
				Criteria criteria = null;
				
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();

					row.set("IS_APPROVED", true);
					long entityId = Long.parseLong(row.get("ENTITY_ID").toString());
					entityIdsMap.put(entityId, Long.parseLong(row.get("AD_ENTITY_ID").toString()));
	
					dataObject.updateRow(row);
					Row uniqueEntityRow = dataObject.getRow("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
	
					// Once approved, the unique entity is marked deleted because it is now
					// represented by the directory entity it was matched to.
					uniqueEntityRow.set("IS_DELETED", true);
					dataObject.updateRow(uniqueEntityRow);

					Criteria givenCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
					givenCriteria = givenCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, QueryConstants.EQUAL));
					
					// A pending row is rejected when it names the same unique entity but a
					// different directory entity or a different identifier than the one just
					// approved, so one approval settles every competing match.
					Criteria nestedCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), row.get("AD_ENTITY_ID"), QueryConstants.NOT_EQUAL);
					nestedCriteria = nestedCriteria.or(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), row.get("IDENTIFIER_ID"), QueryConstants.NOT_EQUAL));
					
					givenCriteria = givenCriteria.and(nestedCriteria);
					// Rejections for all approved rows are gathered into one OR criteria and run
					// as a single update after the approvals are saved.
					criteria = DBUtil.combineCriteriaByOR(criteria, givenCriteria);
				}
				
				DataAccess.update(dataObject);
				
				// Without any approved mapping there is nothing to reject
				if(criteria != null)
				{
					UpdateQuery query = new UpdateQueryImpl("UEBAUniqueEntityADEntityMapping");
					query.setUpdateColumn("IS_REJECTED", true);
					query.setCriteria(criteria);
					
					CommonUtil.getPersistence().update(query);
				}
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				return false;
			}
			finally
			{
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();		
			}
			
			// Risk scores are recalculated only when something was approved, after the cache
			// reload in the finally block.
			if(!entityIdsMap.isEmpty())
			{
				calculateRiskScoreForUIMUsers(entityIdsMap);
			}
			
			setTechnicianAuditApproveDetails(entityIdsMap, entityArray, request);
			return true;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return false;
	}
	
	private static void setTechnicianAuditApproveDetails(Map<Long, Long> entityIdsMap, JSONArray entityArray, HttpServletRequest request)
	{
		try
		{
			// Both sides of every pair are loaded in one query so each audit entry can name the
			// unique entity and the directory entity.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityIdsMap.keySet().toArray(), QueryConstants.IN);
			criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityIdsMap.values().toArray(), QueryConstants.IN));

			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
			
			if(!dataObject.isEmpty())
			{
				for(Map.Entry<Long, Long> entry : entityIdsMap.entrySet())
				{
					Row mappingRow = dataObject.getRow("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entry.getKey(), QueryConstants.EQUAL));
					// Names are written as domain, backslash, entity name.
					String entityName = mappingRow.get("DOMAIN_NAME").toString() + "\\" + mappingRow.get("ENTITY_NAME").toString();
					
					mappingRow = dataObject.getRow("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entry.getValue(), QueryConstants.EQUAL));
					String mapEntityName = mappingRow.get("DOMAIN_NAME").toString() + "\\" + mappingRow.get("ENTITY_NAME").toString();
					
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.APPROVE_USER, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.uim_approve_user_success", entityName, mapEntityName);
				}
			
			}
			
			// Each requested pair that was not approved with the same directory entity is recorded
			// as a failed approval.
			for(int i=0; i<entityArray.length(); i++)
			{
				JSONObject inputObject = entityArray.getJSONObject(i);
				
				if(!entityIdsMap.containsKey(inputObject.getLong("ENTITY_ID")) || entityIdsMap.get(inputObject.getLong("ENTITY_ID")) != inputObject.getLong("AD_ENTITY_ID"))
				{
					JSONObject domainObject = EntitiesUtil.getEntityAndDomainName(inputObject.getLong("ENTITY_ID"));
					
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.APPROVE_USER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.uim_approve_user_failed", domainObject.getString("DOMAIN_NAME") + "\\" + domainObject.getString("ENTITY_NAME"));
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

}
