package com.zoho.za.ueba.server.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler {

	public static JSONObject preCheckMappingConfiguration(final JSONObject mappingDetails) {
		JSONObject returnObject = new JSONObject();
		// Starts as false, so any exception below leaves the result as a failure without an
		// errMsg.
		returnObject.put("status", false);
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));

			Join join = new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] { "MAPPING_ID" },
					new String[] { "IDENTIFIER_ID" }, 2);
			query.addJoin(join);

			Join domainJoin = new Join("UEBAUIMDetails", "ADSDomainConfiguration", new String[] { "DOMAIN_ID" },
					new String[] { "DOMAIN_ID" }, 2);
			query.addJoin(domainJoin);

			// Another mapping (other id) already using this name
			Criteria mapperNameCriteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"), mappingDetails.get("MAPPING_NAME"), 0, false);
			// A new mapping has no MAPPING_ID, so -1 is used. No existing mapping is then excluded
			// from the duplicate search.
			mapperNameCriteria = mapperNameCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingDetails.optLong("MAPPING_ID", -1), 1));

			// domainIds is required. A missing key throws, and the method returns with status
			// false.
			Long[] domainIdsArray = JSONUtil.toLongArray(mappingDetails.getJSONArray("domainIds"));

			// Another mapping with the same source, target and attribute on any of the selected domains
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ACCOUNT_ID"), mappingDetails.getInt("SOURCE_ACCOUNT_ID"), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), mappingDetails.getInt("TARGET_ACCOUNT_ID"), 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), mappingDetails.getLong("TARGET_ATTRIBUTE_COLUMN_ID"), 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingDetails.optLong("MAPPING_ID", -1), 1));
			// Mappings with a user-specified identifier are left out of the
			// source/target/attribute conflict test. They are still part of the name test.
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"), false, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainIdsArray, 8));

			query.setCriteria(mapperNameCriteria.or(criteria));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				// The combined query matched either the name condition or the
				// source/target/attribute condition. Rows are filtered again in memory to tell
				// which one hit. A duplicate name is reported before a domain conflict.
				Row row = dataObject.getRow("UEBAUIMConfiguration", mapperNameCriteria);
				if (row != null) {
					returnObject.put("errMsg", "ueba.uim.duplicate_mapping_name");
					returnObject.put("IS_AUDIT", true);
					returnObject.put("value", mappingDetails.get("MAPPING_NAME"));
					return returnObject;
				} else {
					// Only detail rows in the selected domains are collected, so every reported
					// domain is one the caller asked for.
					criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainIdsArray, 8);
					Iterator entityIterator = dataObject.getRows("UEBAUIMDetails", criteria);
					Set<Long> domainSet = new HashSet<>();
					StringBuilder domainNames = new StringBuilder();
					while (entityIterator.hasNext()) {
						row = (Row) entityIterator.next();
						Long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
						// domainSet removes repeats when several detail rows share a domain. Each
						// domain name then appears once in the comma-joined list, for example
						// "a,b".
						if (!domainSet.contains(domainId)) {
							Criteria domainCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainId, 0);
							if (domainSet.size() == 0) {
								domainNames = new StringBuilder(dataObject.getValue("ADSDomainConfiguration", "DOMAIN_NAME", domainCriteria).toString());
							} else {
								domainNames.append(",").append(dataObject.getValue("ADSDomainConfiguration", "DOMAIN_NAME", domainCriteria).toString());
							}
						}
						domainSet.add(domainId);
					}
					// If none of the fetched rows fall in the selected domains, the duplicate
					// checks pass and validation falls through to the name and user checks.
					if (domainSet.size() > 0) {
						returnObject.put("errMsg", "ueba.techAudit.details.uim.already_domain_mapping_with_target");
						returnObject.put("IS_AUDIT", true);
						returnObject.put("value", domainSet.toArray());
						returnObject.put("domainName", domainNames.toString());
						return returnObject;
					}
				}
			}
			// The name format is checked only after the duplicate lookups. A duplicate name with
			// special characters is therefore reported as a duplicate.
			if (GeneralUtil.containsSpecialCharacter(mappingDetails.getString("MAPPING_NAME"))) {
				returnObject.put("errMsg", "ueba.uim.mapping_configuration.no_special_char");
				returnObject.put("IS_AUDIT", true);
				return returnObject;
			}

			if (!checkDomainContainsUsers(domainIdsArray)) {
				returnObject.put("errMsg", "ueba.uim.domain_no_users");
				returnObject.put("IS_AUDIT", true);
				return returnObject;
			}

			// status becomes true only after every check has passed.
			returnObject.put("status", true);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;

	}

	private static boolean checkDomainContainsUsers(final Long[] domainIdsArray) {
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			Column entityColumn;
			Criteria domainCriteria = null;
			for (final Long domainId : domainIdsArray) {
				String adDomainTableName = "UEBAADUserDetails_" + domainId;
				if (DBUtil.isTableExists(adDomainTableName)) {
					// The count alias "count_<domainId>" must match the name read back in the loop
					// below. Domains whose UEBAADUserDetails_<id> table does not exist get no
					// column and no join.
					entityColumn = Column.getColumn(adDomainTableName, "ENTITY_ID").count();
					entityColumn.setColumnAlias("count_" + domainId);
					query.addSelectColumn(entityColumn);
					// The per-domain conditions are combined with OR. A row from any selected
					// domain's table that passes its IS_DELETED test is therefore enough to be
					// counted.
					domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria, new Criteria(Column.getColumn(adDomainTableName, "IS_DELETED"), false, 0));
					query.addJoin(new Join("UEBAUniqueEntitiesTable", adDomainTableName, new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, 1));
				}
			}
			if (domainCriteria != null) {
				query.setCriteria(domainCriteria);
			}
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			if (dataSet.next()) {
				for (final Long domainId : domainIdsArray) {
					// Any single selected domain with a count above zero makes the whole check
					// pass.
					if (dataSet.getAsLong("count_" + domainId) > 0) {
						return true;
					}
				}
				return false;
			}
		} catch (final Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// A failed count is treated as "domain has users", so a query error never blocks
			// saving the mapping. The error is still logged.
			return true;
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// This is reached only when the result set has no row at all, which is reported as "no
		// users".
		return false;
	}

	public static JSONObject getMappingConfigurationFormData(final ClientRequest cReq, final Object mappingId, final boolean isIdentifier, final Object categoryId) {
		JSONObject returnObject = new JSONObject();
		try {
			JSONObject mappingDetails;
			ADSResourceBundle rb = cReq.getRb();
			// With no mappingId the details are empty, and every optLong lookup below falls back
			// to -1.
			mappingDetails = mappingId != null ? getMappingDetailsFromMappingId(Long.parseLong(mappingId.toString())) : new JSONObject();
			if (!isIdentifier) {
				returnObject = getSourceTargetAccounts(rb, mappingDetails.optLong("TARGET_ACCOUNT_ID", -1));
				returnObject.put("domainIds", getDomainDetails(mappingDetails.optJSONArray("domainIds"), false, rb));
			} else {
				returnObject.put("selectedTargetAccountId", categoryId);
			}
			returnObject.put("sourceAttributes", getSourceAttributeColumns(true));
			// selectedTargetAccountId comes from getSourceTargetAccounts or from categoryId. If
			// neither set it, getLong throws, and the caller gets the object as built so far.
			returnObject.put("targetAttributes", getTargetAttributeColumns(returnObject.getLong("selectedTargetAccountId"), cReq.languageSuffix(), mappingDetails.optLong("TARGET_ATTRIBUTE_COLUMN_ID", -1)));

			// optJSONArray returns null when the key is absent, and putting null leaves
			// selectedSourceAttributeKey out of the result.
			returnObject.put("selectedSourceAttributeKey", mappingDetails.optJSONArray("SOURCE_ATTRIBUTE_KEY"));
			if (mappingDetails.has("MAPPING_NAME")) {
				returnObject.put("MAPPING_NAME", mappingDetails.getString("MAPPING_NAME"));
			}
			if (mappingDetails.has("IS_OLD_EVENTS_APPLIED")) {
				returnObject.put("IS_OLD_EVENTS_APPLIED", mappingDetails.getBoolean("IS_OLD_EVENTS_APPLIED"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}

	private static JSONObject getMappingDetailsFromMappingId(final long mappingId) {
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject mappingDetails = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));

			List<Column> groupByList = new ArrayList<>();
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ACCOUNT_ID"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
			groupByList.add(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			// Grouping by every selected column gives one row per mapping and domain, even when
			// duplicate detail rows exist.
			query.setGroupByClause(new GroupByClause(groupByList));

			query.setCriteria(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingId, 0));
			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] { "MAPPING_ID" }, new String[] { "IDENTIFIER_ID" }, 2));

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			JSONArray domainIds = new JSONArray();

			// One row per domain; the mapping's own columns are taken from the first row
			while (dataSet.next()) {
				// An empty object marks the first row. The mapping's own columns repeat on every
				// grouped row, so they are read once.
				if (mappingDetails.length() == 0) {
					mappingDetails.put("MAPPING_NAME", dataSet.getAsString("MAPPING_NAME"));
					mappingDetails.put("SOURCE_ACCOUNT_ID", dataSet.getValue("SOURCE_ACCOUNT_ID"));
					mappingDetails.put("TARGET_ATTRIBUTE_COLUMN_ID", dataSet.getAsLong("TARGET_ATTRIBUTE_COLUMN_ID"));
					mappingDetails.put("TARGET_ACCOUNT_ID", dataSet.getValue("TARGET_ACCOUNT_ID"));

					// SOURCE_ATTRIBUTE_KEY is stored as JSON array text and parsed here. Text that
					// is not an array throws, and only what was already collected is returned.
					mappingDetails.put("SOURCE_ATTRIBUTE_KEY", new JSONArray(dataSet.getAsString("SOURCE_ATTRIBUTE_KEY")));
					mappingDetails.put("IS_OLD_EVENTS_APPLIED", dataSet.getAsBoolean("IS_OLD_EVENTS_APPLIED"));
				}

				domainIds.put(dataSet.getAsLong("DOMAIN_ID"));
			}
			// With no matching rows the result holds only an empty domainIds array.
			mappingDetails.put("domainIds", domainIds);

		} catch (final Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return mappingDetails;
	}

	public static JSONObject getSourceTargetAccounts(final ADSResourceBundle rb, final long selectedTargetAccount) {
		JSONObject sourceTargetAccount = new JSONObject();
		DataSet dataset = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
			String customCategoryArray[] = { "ueba.category.custom_reports" };
			String hostCategoryArray[] = { "ueba.category.firepower", "ueba.category.non_ml" };
			int criteriaTypeArray[] = { 0, 2 };

			// Custom-report categories are included only when joined report configs have one of
			// the listed criteria types. The host categories are handled by the separate condition
			// combined with OR below.
			Criteria customCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), customCategoryArray, 8);
			customCriteria = customCriteria.and(new Criteria(Column.getColumn("UEBACVConfig", "CRITERIA_TYPE"), criteriaTypeArray, 8));

			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), hostCategoryArray, 9);

			query.setCriteria(criteria.or(customCriteria));

			List<SortColumn> sortColumnsList = new ArrayList<>();
			sortColumnsList.add(new SortColumn(Column.getColumn("CategoryTable", "MODULE_ID"), true));
			sortColumnsList.add(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"), true));
			query.addSortColumns(sortColumnsList);

			List<Column> groupByList = new ArrayList<>();
			groupByList.add(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			groupByList.add(Column.getColumn("CategoryTable", "CATEGORY"));
			groupByList.add(Column.getColumn("CategoryTable", "MODULE_ID"));
			groupByList.add(Column.getColumn("CategoryTable", "PRIORITY"));
			// Grouping by the category columns collapses the rows produced by joining reports and
			// configs into one row per category.
			query.setGroupByClause(new GroupByClause(groupByList));

			query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 2));
			query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[] { "GROUP_ID" }, new String[] { "REPORT_CATEGORY_ID" }, 2));
			query.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));

			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);

			JSONArray sourceAccountArray = new JSONArray();
			JSONArray targetAccountArray = new JSONArray();

			Object selectedCategoryId = null;

			JSONObject sourceTargetDetails;

			while (dataset.next()) {
				final String value = dataset.getAsString("CATEGORY");
				// The adap_reports category is the only source account, and every other category
				// becomes a target. If it appears more than once, the last row's id is the
				// selected source.
				if (value.equalsIgnoreCase("ueba.category.adap_reports")) {
					sourceTargetDetails = new JSONObject();
					sourceTargetDetails.put("id", dataset.getValue("CATEGORY_ID"));
					sourceTargetDetails.put("value", rb.getString(value));
					sourceAccountArray.put(sourceTargetDetails);
					sourceTargetAccount.put("selectedSourceAccountId", dataset.getValue("CATEGORY_ID"));
					sourceTargetAccount.put("sourceAccounts", sourceAccountArray);
					 continue;
				}
				sourceTargetDetails = new JSONObject();
				// The first target in MODULE_ID then PRIORITY order is the default target when no
				// target was passed in.
				selectedCategoryId = selectedCategoryId == null ? dataset.getValue("CATEGORY_ID") : selectedCategoryId;
				sourceTargetDetails.put("id", dataset.getValue("CATEGORY_ID"));
				sourceTargetDetails.put("value", rb.getString(value));
				targetAccountArray.put(sourceTargetDetails);

			}
			sourceTargetAccount.put("targetAccounts", targetAccountArray);
			// -1 means the caller has no saved target, so the default target is used instead. If
			// there are no targets, this is null.
			sourceTargetAccount.put("selectedTargetAccountId", selectedTargetAccount != -1 ? selectedTargetAccount : selectedCategoryId);
		} catch (final Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return sourceTargetAccount;
	}

	public static JSONObject getDomainDetails(final JSONArray selectedDomainIds, final boolean isAllDomainAdded, final ADSResourceBundle rb) {
		JSONObject domainDetailsObject = new JSONObject();
		JSONArray domainDetailsArray = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
			JSONObject domainObject;
			Connection connection = null;
			DataSet dataset = null;
			List<Object> selectedDomains;
			boolean isFirstDomain;
			Object domainId;
			// Without a selection, only the first domain is checked
			if (selectedDomainIds != null) {
				selectedDomains = selectedDomainIds.toList();
				isFirstDomain = false;
			} else {
				selectedDomains = new ArrayList<>();
				isFirstDomain = true;
			}
			// A query failure is logged here. An object with whatever domains were read, possibly
			// an empty array, is still returned.
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				while (dataset.next()) {
					domainObject = new JSONObject();
					domainId = dataset.getValue("DOMAIN_ID");
					domainObject.put("id", domainId);
					domainObject.put("value", dataset.getAsString("DOMAIN_NAME"));
					// After the first checked row clears isFirstDomain, later rows are checked
					// only if their id is in the selection.
					if (selectedDomains.contains(domainId) || isFirstDomain) {
						domainObject.put("isChecked", true);
						isFirstDomain = false;
					}
					domainDetailsArray.put(domainObject);
				}
				// The "all domains" entry uses id -1 and is always placed after the real domains.
				if (isAllDomainAdded) {
					domainObject = new JSONObject();
					domainObject.put("id", -1);
					domainObject.put("value", rb.getString("ueba.common.all_domains"));
					domainDetailsArray.put(domainObject);
				}
			} catch (final Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
			domainDetailsObject.put("domainDetailsArray", domainDetailsArray);
		} catch (final Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return domainDetailsObject;
	}
}
