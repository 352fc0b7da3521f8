package com.zoho.za.ueba.server.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler {

	/**
	 * Returns the pivot columns of the category as {id, value, isSelected}. isSelected is true
	 * only for columnId. The time and message columns are left out. Grouping by all three selected
	 * columns removes rows that repeat through the joins. On any error, what has been collected so
	 * far is returned.
	 */
	public static JSONArray getTargetAttributeColumns(long accountId, String i18Key, long columnId) {
		JSONArray columns = new JSONArray();
		Connection con = null;
		DataSet ds = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
			// i18Key is a suffix added to the display-name column, so it must name an existing
			// column, or the query fails.
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME" + i18Key));
			String[] systemColumn = { "ueba.column_disply_name.time", "ueba.column_disply_name.message" };
			// join type 2 is an inner join
			query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[] { "CATEGORY_ID" },
					new String[] { "CATEGORY_ID" }, 2));
			query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[] { "GROUP_ID" },
					new String[] { "REPORT_CATEGORY_ID" }, 2));
			query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] { "UEBA_REPORT_ID" },
					new String[] { "UEBA_REPORT_ID" }, 2));
			query.addJoin(new Join("UEBAReportSubCategoryMapping", "SubCategory", new String[] { "SUB_CATEGORY_ID" },
					new String[] { "SUB_CATEGORY_ID" }, 2));
			query.addJoin(new Join("SubCategory", "UEBAPivotColumns", new String[] { "SUB_CATEGORY_ID" },
					new String[] { "SUB_CATEGORY_ID" }, 2));
			query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns", new String[] { "COLUMN_ID" },
					new String[] { "COLUMN_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), Long.valueOf(accountId), 0);
			// comparator 9 excludes the listed system columns
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"), systemColumn,
					9));
			query.setCriteria(criteria);
			List<Column> groupByList = new ArrayList<>();
			groupByList.add(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			groupByList.add(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
			groupByList.add(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME" + i18Key));
			query.setGroupByClause(new GroupByClause(groupByList));
			con = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, con);
			while (ds.next()) {
				JSONObject json = new JSONObject();
				Object colId = ds.getValue("COLUMN_ID");
				json.put("id", colId);
				json.put("value", (Object) ds.getValue("COLUMN_DISPLAY_NAME" + i18Key));
				// Throws if COLUMN_ID is null. The error is logged and the partial list is
				// returned.
				json.put("isSelected", Long.parseLong(colId.toString()) == columnId);
				columns.put(json);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return columns;
	}

	/**
	 * <strong>This method returns the source attribute columns</strong>
	 * 
	 * @param isIdNeeded {@link boolean}
	 * 
	 * @return columns {@link JSONArray}
	 */
	public static JSONArray getSourceAttributeColumns(boolean isIdNeeded) {
		JSONArray columns = new JSONArray();
		try {
			Persistence per = CommonUtil.getPersistence();
			DataObject dob = per.get("UEBAUsersLogTableColumnsMap", (Criteria) null);
			// Only the first row is used. Its value is a comma-separated list, and getFirstValue
			// on an empty table makes the method return an empty array.
			String tableColumnName = dob.getFirstValue("UEBAUsersLogTableColumnsMap", "TABLE_COLUMN_NAME").toString();
			String[] columnValues = tableColumnName.split(",");
			if (!isIdNeeded) {
				columns = JSONUtil.listToJSONArray(Arrays.asList(columnValues));
			} else {
				// The ids are positions starting at 1, so reordering the stored list changes the
				// ids.
				int colId = 0;
				for (String col : columnValues) {
					JSONObject json = new JSONObject();
					colId++;
					json.put("id", colId);
					json.put("value", col);
					columns.put(json);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columns;
	}

	/**
	 * <strong>This method is used to save mapping configuration details</strong>
	 * 
	 * @param configObj    {@link JSONObject}
	 * @param resultEntity {@link JSONObject}
	 * @return resultEntity {@link JSONObject}
	 */
	public static JSONObject saveMappingConfiguration(JSONObject configObj, JSONObject resultEntity) {
		resultEntity.put("status", false);
		try {
			LogWriter.GENERAL.info("saveMappingConfiguration method calls and inputParams->" + configObj.toString());
			// The UIM table is updated before the new row is built, and the configuration is
			// reloaded in finally, even when the save fails.
			UIMProcessor.getInstance().updateUIMTable();
			DataObject dob = new WritableDataObject();
			long targetAttributeId = configObj.getLong("TARGET_ATTRIBUTE_COLUMN_ID");
			int targetAccountId = configObj.getInt("TARGET_ACCOUNT_ID");
			String sourceAttributeKey = configObj.getString("SOURCE_ATTRIBUTE_KEY");
			boolean appliedToOldEvents = configObj.getBoolean("IS_OLD_EVENTS_APPLIED");
			Row row = new Row("UEBAUIMConfiguration");
			// Generates values for the new row, which makes MAPPING_ID available before
			// DataAccess.add; it is read a few lines below as the IDENTIFIER_ID of the detail
			// rows.
			DataAccess.generateValues(row);
			setUIMConfigurationTableValues(row, targetAccountId, targetAttributeId, appliedToOldEvents,
					sourceAttributeKey, configObj.getString("MAPPING_NAME"), configObj.getInt("SOURCE_ACCOUNT_ID"), false);
			dob.addRow(row);
			List<Long> domainIdsList = JSONUtil.arrayToListOfLong(configObj.getJSONArray("domainIds"));
			Map<String, List<Object>> entityIdentifierMap = new HashMap<>();
			// Entities already mapped by a user-specified configuration with the same key, account
			// and attribute are left out of the new mapping.
			Set<Object> existingEntityIds = getIdentifierExistingEntityList(sourceAttributeKey, targetAccountId,
					targetAttributeId);
			Object uimConfigId = row.get("MAPPING_ID");
			createIdentifierDomainUsersMapping(dob, domainIdsList, uimConfigId, entityIdentifierMap, appliedToOldEvents,
					sourceAttributeKey, existingEntityIds, null);
			// The rows are stored first, so the background count then updates rows that already
			// exist.
			DataAccess.add(dob);
			if (appliedToOldEvents) {
				fetchAnomalyIdsFromESAndUpdateCount(entityIdentifierMap, targetAttributeId, targetAccountId, dob,
						uimConfigId);
			}
			resultEntity.put("status", true);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		} finally {
			try {
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		return resultEntity;
	}

	private static void setUIMConfigurationTableValues(Row row, int targetAccountId, long targetAttributeId,
			boolean appliedToOldEvents, String sourceAttributeKey, String mappingName, int sourceAccountId,
			boolean isUserSpecified) {
		try {
			row.set("MAPPING_NAME", mappingName);
			row.set("TARGET_ACCOUNT_ID", Integer.valueOf(targetAccountId));
			row.set("SOURCE_ACCOUNT_ID", Integer.valueOf(sourceAccountId));
			row.set("TARGET_ATTRIBUTE_COLUMN_ID", Long.valueOf(targetAttributeId));
			row.set("IS_OLD_EVENTS_APPLIED", Boolean.valueOf(appliedToOldEvents));
			row.set("SOURCE_ATTRIBUTE_KEY", sourceAttributeKey);
			// The creation time is set when the row is filled, not when it is added.
			row.set("MAPPING_CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
			row.set("IS_USER_SPECIFIED_IDENTIFIER", Boolean.valueOf(isUserSpecified));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Adds one UEBAUIMDetails row for each domain user that is not in existingEntityIds. When
	 * identifierDobInput is null, the users are loaded from getDomainUsers. Users are read from
	 * the per-domain table UEBAADUserDetails_<domainId>. An exception stops the loop, and the rows
	 * added so far stay in dob.
	 */
	private static void createIdentifierDomainUsersMapping(DataObject dob, List<Long> domainIdsList,
			Object uimConfigId, Map<String, List<Object>> entityIdentifierMap, boolean appliedToOldEvents,
			String sourceAttributeKey, Set<Object> existingEntityIds, DataObject identifierDobInput) {
		try {
			DataObject identifierDob = identifierDobInput;
			if (identifierDobInput == null) {
				identifierDob = getDomainUsers(domainIdsList);
			}
			for (Long domainId : domainIdsList) {
				String tableName = "UEBAADUserDetails_" + domainId;
				Iterator rowIterator = identifierDob.getRows(tableName);
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					Object entityId = row.get("ENTITY_ID");
					if (!existingEntityIds.contains(entityId)) {
						Row identifierRow = new Row("UEBAUIMDetails");
						identifierRow.set("ENTITY_ID", entityId);
						identifierRow.set("IDENTIFIER_ID", uimConfigId);
						identifierRow.set("DOMAIN_ID", domainId);
						String sourceIdentifierKeyValue = getIdentifierValue(sourceAttributeKey, row);
						identifierRow.set("IDENTIFIER_VALUE", sourceIdentifierKeyValue);
						dob.addRow(identifierRow);
						if (appliedToOldEvents) {
							loadEntityIdentifierDetails(entityIdentifierMap, sourceIdentifierKeyValue,
									row.get("ENTITY_ID"));
						}
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	private static Set<Object> getIdentifierExistingEntityList(String sourceAttributeKey, int targetAccountId,
			long targetAttributeId) {
		Set<Object> entityIds = new HashSet<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] { "MAPPING_ID" },
					new String[] { "IDENTIFIER_ID" }, 2));
			// Only user-specified configurations count as existing. The key comparison is not case
			// sensitive.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"),
					Boolean.valueOf(true), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"),
					sourceAttributeKey, 0, false));
			criteria = criteria
					.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), Integer.valueOf(targetAccountId), 0));
			criteria = criteria.and(
					new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), Long.valueOf(targetAttributeId), 0));
			query.setCriteria(criteria);
			DataObject dob = CommonUtil.getPersistence().get(query);
			if (!dob.isEmpty()) {
				Iterator rowIterator = dob.getRows("UEBAUIMDetails");
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					entityIds.add(row.get("ENTITY_ID"));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityIds;
	}

	/**
	 * The query requires all of these: the identifier matches any subcategory column; the category
	 * equals targetAccountId or the subcategory is in the list; and UEBA_ENTITY_TYPE is 0. Results
	 * are newest first. For the custom-report category, only the subcategory filter applies.
	 */
	private static ESRetriever esQueryBuilder(List<String> identifierValuesList, int targetAccountId,
			List<Long> subCategoryList, Set<String> subCategoryColumns) {
		ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
		try {
			BoolQueryBuilder boolFilterQueryBuilderWrapper = new BoolQueryBuilder();
			BoolQueryBuilder boolFilterQueryBuilder = new BoolQueryBuilder();
			for (String columnName : subCategoryColumns) {
				boolFilterQueryBuilder = boolFilterQueryBuilder
						.should(ESQueryUtil.getTermsQueryBuilder(columnName, identifierValuesList));
			}
			boolFilterQueryBuilderWrapper.must(boolFilterQueryBuilder);
			BoolQueryBuilder boolFilterQueryBuilderInner = new BoolQueryBuilder();
			// With an empty subCategoryList and the custom-report category, this inner should
			// clause holds only an empty terms filter.
			if (targetAccountId != UVHConstants.get("CATEGORY_CUSTOM_REPORT").intValue()) {
				boolFilterQueryBuilderInner.should(ESQueryUtil.getTermQueryBuilder("UEBA_CATEGORY_ID", targetAccountId));
			}
			boolFilterQueryBuilderInner.should(ESQueryUtil.getTermsQueryBuilder("UEBA_SUB_CATEGORY_ID", subCategoryList));
			boolFilterQueryBuilderWrapper.must(boolFilterQueryBuilderInner);
			boolFilterQueryBuilderWrapper.must(ESQueryUtil.getTermQueryBuilder("UEBA_ENTITY_TYPE", 0));
			esRetriever.setQuery(boolFilterQueryBuilderWrapper);
			esRetriever.addSortField("TIME", false);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return esRetriever;
	}

	/**
	 * Entry point for one entity. The identifier is lowercased so that it matches the lowercased
	 * values from the search hits. isThreadNeeded runs the work on a new thread, which always
	 * passes isMappingUser as true; otherwise isMappingUser is used and the work runs in the
	 * calling thread.
	 */
	public static void fetchAnomalyIdsFromESAndUpdateCount(String identifierValue, long entityId,
			long targetAttributeId, int targetAccountId, DataObject dob, Long uimConfigId, boolean isThreadNeeded,
			boolean isMappingUser) {
		try {
			Map<String, List<Object>> entityIdentifierMap = new HashMap<>();
			List<Object> entityIds = new ArrayList<>();
			entityIds.add(Long.valueOf(entityId));
			entityIdentifierMap.put(identifierValue.toLowerCase(), entityIds);
			if (isThreadNeeded) {
				fetchAnomalyIdsFromESAndUpdateCount(entityIdentifierMap, targetAttributeId, targetAccountId, dob, uimConfigId);
			} else {
				fetchAnomalyIdsAndUpdateCount(entityIdentifierMap, targetAttributeId, targetAccountId, dob, uimConfigId,
						isMappingUser);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * This method is synchronized, but it only guards the thread start, not the work. It returns
	 * as soon as the thread is started, so two mappings saved back to back can run their updates
	 * at the same time. The map and dob passed in are handed to the new thread, so the caller must
	 * not change them after this call.
	 */
	private static synchronized void fetchAnomalyIdsFromESAndUpdateCount(Map<String, List<Object>> entityIdentifierMap,
			long targetAttributeId, int accountId, DataObject dob, Object uimConfigId) {
		try {
			Thread currentThread = new Thread(() -> {
				LogWriter.GENERAL.info("Fetch events for mapping configuration mappingId->" + uimConfigId);
				try {
					fetchAnomalyIdsAndUpdateCount(entityIdentifierMap, targetAttributeId, accountId, dob, uimConfigId,
							true);
				} catch (Exception e) {
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				LogWriter.GENERAL.info("Fetch events completed for mapping configuration mappingId->" + uimConfigId);
			});
			currentThread.start();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Counts anomalies per entity and identifier value and stores them through dob. An empty map
	 * does nothing: there is no index restore, no search and no update. Map keys must be lower
	 * case, because hit values are lowercased before they are looked up.
	 */
	private static void fetchAnomalyIdsAndUpdateCount(Map<String, List<Object>> entityIdentifierMap,
			long targetAttributeId, int accountId, DataObject dob, Object uimConfigId, boolean isMappingUser) {
		try {
			if (!entityIdentifierMap.isEmpty()) {
				// Restores the index for the range from 0 to now before searching, so old events
				// can be matched too.
				ESUtil.restoreIndex(0L, System.currentTimeMillis());
				List<Long> subCategoryList = new ArrayList<>();
				Set<String> subCategoryColumns = ReportUtil.getColumnNamesFromId(Long.valueOf(targetAttributeId), accountId,
						subCategoryList);
				List<String> identifierValuesList = new ArrayList<>(entityIdentifierMap.keySet());
				ESRetriever esRetriever = esQueryBuilder(identifierValuesList, accountId, subCategoryList,
						subCategoryColumns);
				List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
				Set<String> adDomainNames = getAllADDomainNames();
				Map<String, JSONObject> entityAnomalyCount = new HashMap<>();
				boolean isContinue = false;
				String domainValue = "";
				String colValue = "";
				UIMProcessor uimProcessor = UIMProcessor.getInstance();
				// Hits already in UIMProcessor.anomaliesList are skipped, so an anomaly counted by
				// an earlier run is not counted twice. When that list is null or empty, every hit
				// is counted.
				for (SearchHit hit : searchHits) {
					isContinue = false;
					Map<String, Object> docSource = hit.getSourceAsMap();
					if (uimProcessor.anomaliesList != null && !uimProcessor.anomaliesList.isEmpty()
							&& uimProcessor.anomaliesList.contains(Long.parseLong(String.valueOf(hit.docId())))) {
						continue;
					}
					// skip events whose domain belongs to a configured AD domain
					for (String domainColumn : EventUserMapping.DOMAIN_ALIASES) {
						Object userDomainValue = docSource.getOrDefault(domainColumn, null);
						if (userDomainValue != null && !userDomainValue.toString().isEmpty()
								&& !userDomainValue.equals("null")
								&& adDomainNames.contains(userDomainValue.toString().toLowerCase())) {
							isContinue = true;
							break;
						}
					}
					// An event is counted only if no domain alias column names a known AD domain
					// and the part of UEBA_ENTITY_NAME before the first backslash is not one
					// either. For example, "Corp\\jdoe" gives "corp".
					if (!isContinue) {
						// domainValue is not reset for each hit, so a hit without UEBA_ENTITY_NAME
						// is checked against the value left by the previous hit. For the first hit
						// that value is the empty string.
						if (docSource.containsKey("UEBA_ENTITY_NAME")) {
							domainValue = docSource.get("UEBA_ENTITY_NAME").toString().toLowerCase();
							domainValue = domainValue.contains("\\")
									? domainValue.substring(0, domainValue.indexOf("\\"))
									: domainValue;
						}
						if (!adDomainNames.contains(domainValue)) {
							// Throws if UEBA_ENTITY_ID is missing or is not numeric. The exception
							// leaves the loop, and the outer catch then skips the update for the
							// whole batch.
							long entityId = Long.parseLong(docSource.get("UEBA_ENTITY_ID").toString());
							for (String colName : subCategoryColumns) {
								if (docSource.containsKey(colName)) {
									colValue = docSource.get(colName).toString().toLowerCase();
									// The key is entityId + "_" + lowercased column value. For
									// example, entity 42 with value "jdoe" gives "42_jdoe". A hit
									// that matches in several columns adds one to each matching
									// key.
									JSONObject json = entityAnomalyCount
											.getOrDefault(entityId + "_" + colValue, new JSONObject());
									json.put("ANOMALY_COUNT", json.optLong("ANOMALY_COUNT", 0L) + 1L);
									// ADUserIds is set only once, from the first hit, and it can
									// be null when the column value is not a key of
									// entityIdentifierMap.
									if (!json.has("ADUserIds")) {
										json.put("ADUserIds", entityIdentifierMap.get(colValue));
									}
									entityAnomalyCount.put(entityId + "_" + colValue, json);
								}
							}
						}
					}
				}
				addMappingForADAndUniqueEntity(dob, entityAnomalyCount, uimConfigId, isMappingUser);
				DataAccess.update(dob);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the ids of entities whose unique-entity mapping is approved.
	 */
	private static List<Long> getVerifiedUniqueEntities() {
		List<Long> verifiedUniqueEntities = new ArrayList<>();
		DataSet ds = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"),
					Boolean.valueOf(true), 0));
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, connection);
			while (ds.next()) {
				verifiedUniqueEntities.add(ds.getAsLong("ENTITY_ID"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(ds, connection);
		}
		return verifiedUniqueEntities;
	}

	/**
	 * Names are lowercased so they can be compared with event values that are lowercased before
	 * lookup. A null name column throws, and only the names read so far are returned.
	 */
	private static Set<String> getAllADDomainNames() {
		Set<String> adDomainNames = new HashSet<>();
		DataSet ds = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"));
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, connection);
			while (ds.next()) {
				adDomainNames.add(ds.getAsString("DOMAIN_NAME").toLowerCase());
				adDomainNames.add(ds.getAsString("DOMAIN_DNS_NAME").toLowerCase());
				adDomainNames.add(ds.getAsString("DOMAIN_FLAT_NAME").toLowerCase());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(ds, connection);
		}
		return adDomainNames;
	}
}
