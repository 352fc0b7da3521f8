/*
 * Static helpers that read and update entity rows in UEBAUniqueEntitiesTable and the AD group
 * tables linked to them, and keep watchlist flags and audit records in step. Queries run either
 * through RelationalAPI, with a connection and DataSet that are closed in finally by DBUtil, or
 * through the CommonUtil persistence DataObject API. Most methods catch every exception, log it
 * and return a default such as an empty JSON, "-", -1L, an empty list or the caller's default
 * value, so callers cannot tell a failure from an absent row. Removing entities from the watchlist
 * also clears the flag on their watchlisted AD groups, and getEntityIdWithNameAndDomain resolves
 * its result through getUIMEntityId.
 */
package com.zoho.za.ueba.common.entities;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.redis.JedisPoolHandler;
import com.zoho.za.ueba.common.redis.RedisUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class EntitiesUtil
{
	private EntitiesUtil() {
		//utility class
	}
	
	/**
	 * Builds a map from ENTITY_ID (as a string) to the entity name passed through DataMaskUtil for
	 * the given role, so the caller gets masked names. entityType and comparator are passed to the
	 * Criteria together, so the comparator decides how the type array is matched. Deleted and
	 * hidden entities are skipped. If an exception occurs partway through the rows, the entries
	 * added so far are still returned.
	 */
	public static JSONObject getEntitiesList(int[] entityType,int comparator, String roleName) {
		JSONObject entityList = new JSONObject();
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable")); 
		query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
		query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
		query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"));
		// Because the map is keyed by ENTITY_ID, a repeated id keeps only the name from its last
		// row.
		Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), entityType, comparator);
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), false, Criteria.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_HIDDEN"), false, Criteria.EQUAL));
		query.setCriteria(criteria);
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query,connection);
			while(dataset.next()) {
					// The field name used for masking comes from the row's own ENTITY_TYPE, so
					// entities of different types in one result may be masked differently.
					entityList.put(dataset.getAsString("ENTITY_ID"), DataMaskUtil.getHashValue(dataset.getAsString("ENTITY_NAME"),DataMaskUtil.getFieldName(dataset.getInt("ENTITY_TYPE")), roleName));
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return entityList;
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataset,connection);
		}
		return entityList;
	}
	
	/**
	 * Synchronized on the class, so concurrent calls are serialized. Returns "-" when no row
	 * matches or the query fails. If more rows matched, the loop would keep the model id of the
	 * last one.
	 */
	public static synchronized String getModelId(long entityId) {
		String modelId = "-";
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "TOP_ENTITIES_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, Criteria.EQUAL);
			query.setCriteria(crit);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
			while(dataSet != null && dataSet.next()) {
				modelId = dataSet.getAsString("TOP_ENTITIES_MODEL_ID");
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return modelId;
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return modelId;
	}
	
	/**
	 * Shorthand for updateEntitiesWatchlistDetails without the IS_HIDDEN filter, keeping only the
	 * isSuccess flag.
	 */
	public static boolean updateEntitiesWatchlist(List<Object> entityIds, boolean isWatchlisted, HttpServletRequest request)
	{
		return updateEntitiesWatchlistDetails(entityIds, isWatchlisted, false, request).getBoolean("isSuccess");
	}
	
	/**
	 * Sets IS_WATCHLISTED for the given ids and then writes one technician audit per id. The
	 * returned JSON always holds isSuccess, and it also holds ENTITY_NAME when exactly one id was
	 * passed. entityIds should not be empty: the entity type used for the audit messages is read
	 * from the first row of the matched set.
	 */
	public static JSONObject updateEntitiesWatchlistDetails(List<Object> entityIds, boolean isWatchlisted, boolean isHiddenCriteriaNeeded, HttpServletRequest request)
	{
		JSONObject returnObject = new JSONObject();
		returnObject.put("isSuccess", false);
		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("UEBAUniqueEntitiesTable");
			// On removal, the watchlisted groups containing these entities are found first. The
			// groups are then unflagged and all of their members are set to true. The main update
			// below runs after this, so the requested ids still end up false even when they belong
			// to those groups.
			if(!isWatchlisted) 
			{
				List<Object> adGroups = getWatchlistedADGroups(entityIds);
				updateADGroupsWatchListStatus(adGroups, false);
				updateADGroupUsersWatchListStatus(adGroups, true);
			}
			// The same criteria is reused for the follow-up select, so the type lookup sees
			// exactly the rows that were updated, including the IS_HIDDEN filter when it is set.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityIds.toArray() , Criteria.IN);
			
			if(isHiddenCriteriaNeeded)
			{
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_HIDDEN"), false, 0));
			}
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("IS_WATCHLISTED", isWatchlisted);
			CommonUtil.getPersistence().update(updateQuery);
			// isSuccess becomes true as soon as the update returns. A later exception in the
			// select or the audit loop leaves it true while the catch block still records failure
			// audits.
			returnObject.put("isSuccess", true);
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			// One type is read from the first matched row and applied to every id. For example, if
			// that row has type 1, every audit uses the "entity" message keys; any other type uses
			// the "user" keys.
			Row row = dataObject.getFirstRow("UEBAUniqueEntitiesTable");
			Long entityType = (Long)row.get("ENTITY_TYPE");
			for(Object entityId : entityIds){
				String auditMsgKey;
				TechinicianAuditActions auditEvent;
				if(!isWatchlisted)
				{
					auditEvent = TechinicianAuditActions.REMOVE_FROM_WATCHLIST;
					if(entityType == 1L)
					{
						auditMsgKey = "ueba.techAudit.details.remove_entity_from_watchlist";
					}else{
						auditMsgKey = "ueba.techAudit.details.remove_user_from_watchlist";
					}
				}
				else
				{
					auditEvent = TechinicianAuditActions.ADD_TO_WATCHLIST;
					if(entityType == 1L)
					{
						auditMsgKey = "ueba.techAudit.details.add_entity_to_watchlist";
					}else{
						auditMsgKey = "ueba.techAudit.details.add_user_to_watchlist";
					}
				}
				// Looks the name up again for each id, with "" as the fallback. This costs one
				// query per id.
				String entityName = EntitiesUtil.getEntityName(Long.parseLong(String.valueOf(entityId)),"");
				if(entityIds.size() == 1){
					returnObject.put("ENTITY_NAME",entityName);
				}
				TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.GNRL_SETTINGS, auditEvent, TechinicianAuditStatus.SUCCESS, auditMsgKey,entityName);
			}
		}
		catch(Exception e) {
			// Any exception in the block above leads here. One audit is recorded per id, using the
			// *_failed message key that matches the add or remove direction.
			for(Object entityId : entityIds){
		        if (isWatchlisted) {
		            TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.ADD_TO_WATCHLIST, TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.add_user_or_entity_to_watchlist_failed", getEntityName(Long.parseLong(String.valueOf(entityId)),""));
		        }
		        else {
		            TechnicianAudit.recordTechnicianAudit(request, TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.REMOVE_FROM_WATCHLIST, TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.remove_user_or_entity_from_watchlist_failed", getEntityName(Long.parseLong(String.valueOf(entityId)),""));
		        }
		    }
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return returnObject;
	}

	/**
	 * Returns defaultvalue both when no row has the id and when the lookup throws. Otherwise it
	 * returns the ENTITY_NAME of the first matching row as a string.
	 */
	public static String getEntityName(Long entityId, String defaultvalue) {
		try {
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, Criteria.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", crit);
			if(dobj.isEmpty()) {
				return defaultvalue;
			}
			return dobj.getFirstValue("UEBAUniqueEntitiesTable", "ENTITY_NAME").toString();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return defaultvalue;
	}
	
	/**
	 * Returns an empty JSON when the entity is absent or the lookup fails. Otherwise ENTITY_NAME
	 * and DOMAIN_NAME are both put as strings; a failure on either is caught and logged, and
	 * whatever was already put is returned.
	 */
	public static JSONObject getEntityAndDomainName(Long entityId) {
		JSONObject entityDetails = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, Criteria.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("UEBAUniqueEntitiesTable");
				entityDetails.put("ENTITY_NAME", row.get("ENTITY_NAME").toString());
				entityDetails.put("DOMAIN_NAME", row.get("DOMAIN_NAME").toString());
			}
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityDetails;
		
	}
	/**
	 * Finds the groups that are watchlisted and have at least one of the given entities as a
	 * member, joining the group and member tables on GROUP_ID. Because of the inner join, a group
	 * with two of the ids as members yields two rows, so its GROUP_ID appears twice in the list.
	 * The outer catch only covers building the query; the inner catch covers execution.
	 */
	public static List<Object> getWatchlistedADGroups(List<Object> entityIds)
	{
		List<Object> adWatchlistedGroupsList = new ArrayList<>();

		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBADomainGroupDetails"));
			selectQuery.addSelectColumn(Column.getColumn("UEBADomainGroupDetails", "GROUP_ID"));

			selectQuery.addJoin(new Join("UEBADomainGroupDetails", "UEBADomainGroupMemberDetails", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.INNER_JOIN));

			Criteria criteria = new Criteria(Column.getColumn("UEBADomainGroupMemberDetails", "ENTITY_ID"), entityIds.toArray(), Criteria.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBADomainGroupDetails", "IS_WATCHLISTED"), true, 0));
			
			selectQuery.setCriteria(criteria);
			Connection connection = null;
			DataSet dataset = null;
			try
			{
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				while (dataset != null && dataset.next())
				{
					adWatchlistedGroupsList.add(dataset.getValue("GROUP_ID"));
				}
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));

		}

		return adWatchlistedGroupsList;
	}
	
	/**
	 * Sets IS_WATCHLISTED on every entity that is a member of any listed group. It joins entity to
	 * membership on ENTITY_ID and membership to group on GROUP_ID, then filters by group id.
	 * Errors are logged and not reported to the caller.
	 */
	public static void updateADGroupUsersWatchListStatus(List adGroupIds ,boolean isWatchlisted)
	{
		try 
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("UEBAUniqueEntitiesTable");
			updateQuery.addJoin(new Join("UEBAUniqueEntitiesTable", "UEBADomainGroupMemberDetails", new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, Join.INNER_JOIN));
			updateQuery.addJoin(new Join("UEBADomainGroupMemberDetails", "UEBADomainGroupDetails", new String[] { "GROUP_ID" }, new String[] { "GROUP_ID" }, Join.INNER_JOIN));
			updateQuery.setCriteria(new Criteria(Column.getColumn("UEBADomainGroupDetails", "GROUP_ID"), adGroupIds.toArray(), Criteria.IN));
			updateQuery.setUpdateColumn("IS_WATCHLISTED", isWatchlisted);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Sets IS_WATCHLISTED on the group rows themselves, not on their members.
	 */
	public static void updateADGroupsWatchListStatus(List adGroupIds ,boolean isWatchlisted)
	{
		try
		{
			UpdateQuery update = new UpdateQueryImpl("UEBADomainGroupDetails");
			update.setCriteria(new Criteria(Column.getColumn("UEBADomainGroupDetails", "GROUP_ID"), adGroupIds.toArray(), Criteria.IN));
			update.setUpdateColumn("IS_WATCHLISTED", isWatchlisted);
			CommonUtil.getPersistence().update(update);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * entityDetails must carry ENTITY_ID, ENTITY_NAME and TOP_ENTITIES_MODEL_ID. Nothing is
	 * written unless a table row exists for the id. In that case the whole JSON is cached in the
	 * Redis hash under the entity name, and the model id is then stored in the database row.
	 */
	public static void updateModelId(JSONObject entityDetails) {
		Jedis jedis = null;
		try {
			jedis = RedisUtil.getJedisConnection();
			Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityDetails.getLong("ENTITY_ID"), Criteria.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", crit);
			if(!dObj.isEmpty()) {
				if(jedis != null) {
					try{
						jedis.hset("UEBAUniqueEntitiesTable",entityDetails.getString("ENTITY_NAME"),entityDetails.toString());
					}
					catch(Exception e){
						// A Redis failure is logged at info level only, so the database update
						// below still runs.
						LogWriter.GENERAL.info("Exception while setting entityDetails to redis hash: "+e.getMessage());
					}
				}
				Row row = dObj.getFirstRow("UEBAUniqueEntitiesTable");
				row.set("TOP_ENTITIES_MODEL_ID", entityDetails.getString("TOP_ENTITIES_MODEL_ID"));
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally {
			try {
				// The Jedis connection is returned to the pool even when it is null or when an
				// earlier step threw.
				JedisPoolHandler.returnRedis(jedis);
			}
			catch(Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}
	
	/**
	 * Matches on name and domain. If no row is found, it asks DashboardUtil for the id, passing
	 * domainName for two arguments and 0 for the last. A found id is then replaced by its approved
	 * AD mapping when one exists. Returns -1L when nothing is found or an error occurs.
	 */
	public static Long getEntityIdWithNameAndDomain(String entityName, String domainName) {
		Long entityId = -1L;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable")); 
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"), entityName, Criteria.EQUAL , false);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"), domainName, Criteria.EQUAL , false));
			query.setCriteria(criteria);
			Connection connection = null;
			DataSet dataset = null;
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(query,connection);
				if(dataset != null && dataset.next()){
					entityId = dataset.getAsLong("ENTITY_ID");
				}
				else {	
					// Only reached when the local query returns no row. An exception from this
					// call leaves entityId at -1L.
					entityId = DashboardUtil.getEntityDetailsFromEntityName(entityName,domainName,domainName,0);
				}
			}
			catch(Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			finally
			{
				DBUtil.closeDataSetAndConnection(dataset,connection);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return (entityId != -1L) ? getUIMEntityId(entityId) : entityId;
	}

	/**
	 * Returns the ids of non-deleted entities whose type is in the list. IS_DELETED is compared
	 * with 0 here, while getEntitiesList compares it with false. On a query error, the ids
	 * collected so far are returned.
	 */
	public static List<Long> getEntityIdsForEntityType(List<Integer> entityTypeList) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable")); 
		query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
		Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_TYPE"), entityTypeList.toArray(), Criteria.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"), 0, Criteria.EQUAL));
		query.setCriteria(criteria);
		List<Long> entityIds = new ArrayList<>();
		Connection connection = null;
		DataSet dataset = null;
		try {
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query,connection);
			while(dataset.next()) {
				entityIds.add(dataset.getAsLong("ENTITY_ID"));
			}
		}
		catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return entityIds;
		}
		finally
		{
			DBUtil.closeDataSetAndConnection(dataset,connection);
		}
		return entityIds;
	}
	
	/**
	 * Looks for approved mappings that are flagged as mapping users for this entity and returns
	 * the AD_ENTITY_ID. If several rows match, the last one read wins. With no match or on an
	 * error, the original entityId is returned unchanged. For example, entity 42 with no approved
	 * mapping returns 42.
	 */
	public static Long getUIMEntityId(Long entityId) {
		Long UIMEntityId = -1L;
		try {
			SelectQuery mappedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			mappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping","AD_ENTITY_ID"));
			mappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping","MAP_ID"));

			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping","IS_APPROVED"),true, Criteria.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping","ENTITY_ID"),entityId, Criteria.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping","IS_MAPPING_USER"),true, Criteria.EQUAL));
			mappedUsersQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(mappedUsersQuery);
			Iterator iterator=dataObject.getRows("UEBAUniqueEntityADEntityMapping");
			while(iterator.hasNext())
			{
				Row row = (Row)iterator.next();
				UIMEntityId = Long.valueOf(String.valueOf(row.get("AD_ENTITY_ID")));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe("Exception while fetching UIM Mapping Users in UEBA RestClientAPI : " + LogWriter.getStackTrace(e));
		}
		return (UIMEntityId != -1L) ? UIMEntityId : entityId;
	}
}
