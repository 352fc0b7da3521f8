package com.zoho.za.ueba.server.users;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler {

	/**
	 * This method is used to construct UIMDetails derived table
	 *
	 * @param criteria criteria applied to the unverified users sub query
	 * @return {@link DerivedTable}
	 */
	private static DerivedTable getUIMDetailsDerivedTable (Criteria criteria)
	{
		// Stays null if building the query throws, so callers must handle a null table.
		DerivedTable uimDetailsDerivedTable = null;

		try
		{
			Table uimDetailsTable = Table.getTable("UEBAUIMDetails", "uimDetailsTable");

			SelectQuery uimDetailsQuery = new SelectQueryImpl(uimDetailsTable);

			uimDetailsQuery.addSelectColumn(Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"));
			uimDetailsQuery.addSelectColumn(Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"));

			/* Select users matching the given criteria */

			SelectQuery unMappedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));

			unMappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
			unMappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));

			Column unVerifiedUsersColumn = Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID").count();
			unVerifiedUsersColumn.setColumnAlias("unverifiedusers");

			unMappedUsersQuery.addSelectColumn(unVerifiedUsersColumn);

			// The caller's criteria decides which mappings count as unverified. The same group
			// list is reused for the approved subquery so both derived tables have one row per
			// identifier and AD entity pair.
			unMappedUsersQuery.setCriteria(criteria);

			List<Column> groupList = new ArrayList<>();

			groupList.add(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
			groupList.add(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));

			unMappedUsersQuery.setGroupByClause(new GroupByClause(groupList));

			DerivedTable unMappedUsersDerivedTable = new DerivedTable("unMappedUsersDerivedTable", unMappedUsersQuery);

			uimDetailsQuery.addSelectColumn(Column.getColumn(unMappedUsersDerivedTable.getTableAlias(), "unverifiedusers"));

			/* Select Approved Users */

			SelectQuery mappedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));

			mappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
			mappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));

			Column verifiedUsersColumn = Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID").count();
			verifiedUsersColumn.setColumnAlias("verifiedusers");

			mappedUsersQuery.addSelectColumn(verifiedUsersColumn);

			// The verified count is not filtered by the caller's criteria. It counts every
			// approved mapping for the identifier and AD entity pair.
			mappedUsersQuery.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0));
			mappedUsersQuery.setGroupByClause(new GroupByClause(groupList));

			DerivedTable mappedUsersDerivedTable = new DerivedTable("mappedUsersDerivedTable", mappedUsersQuery);

			uimDetailsQuery.addSelectColumn(Column.getColumn(mappedUsersDerivedTable.getTableAlias(), "verifiedusers"));

			/* UEBAUniqueEntitiesTable as Fact Table */

			Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable", "uniqueEntitiesTable");

			uimDetailsQuery.setCriteria(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"), false, 0));

			// Inner join: details rows whose entity is missing from UEBAUniqueEntitiesTable, or
			// marked deleted, are dropped.
			Criteria uniqueEntityCriteria = new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), 0);

			uimDetailsQuery.addJoin(new Join(uimDetailsTable, uniqueEntitiesTable, uniqueEntityCriteria, 2));

			Criteria joinCriteria = new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(unMappedUsersDerivedTable.getTableAlias(), "IDENTIFIER_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(unMappedUsersDerivedTable.getTableAlias(), "AD_ENTITY_ID"), 0));

			// Both count tables are left-joined on identifier and on ENTITY_ID = AD_ENTITY_ID, so
			// a details row with no matching mappings still appears, with a null count.
			Join join = new Join(uimDetailsTable, unMappedUsersDerivedTable, joinCriteria, 1);

			uimDetailsQuery.addJoin(join);

			Criteria subJoinCriteria = new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(mappedUsersDerivedTable.getTableAlias(), "IDENTIFIER_ID"), 0);
			subJoinCriteria = subJoinCriteria.and(new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(mappedUsersDerivedTable.getTableAlias(), "AD_ENTITY_ID"), 0));

			Join subJoin = new Join(uimDetailsTable, mappedUsersDerivedTable, subJoinCriteria, 1);

			uimDetailsQuery.addJoin(subJoin);

			uimDetailsDerivedTable = new DerivedTable("uimDetailsDerivedTable", uimDetailsQuery);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return uimDetailsDerivedTable;
	}

	/**
	 * The method returns array of categories with mapping pending count
	 *
	 * @param rb
	 * @param entityId
	 * @return {@link JSONArray}
	 */
	public static JSONArray getCategoryWithPendingCount(ADSResourceBundle rb, long entityId)
	{
		// Always returns an array, never null. Any failure is logged and yields whatever
		// categories were added before it.
		JSONArray categoryDetailsArray = new JSONArray();

		try
		{
			/* CategoryTable as Fact Table */

			Table categoryTable = Table.getTable("CategoryTable", "categoryTable");

			SelectQuery query = new SelectQueryImpl(categoryTable);

			query.addSelectColumn(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"));

			String[] customCategoryArray = new String[] {"ueba.category.custom_reports"};
			String[] hostCategoryArray = new String[] {"ueba.category.firepower", "ueba.category.non_ml", "ueba.category.adap_reports"};
			int[] criteriaTypeArray = new int[] {0, 2};

			Table cvConfigTable = Table.getTable("UEBACVConfig", "cvConfigTable");

			Criteria customCriteria = new Criteria(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"), customCategoryArray, 8);
			customCriteria = customCriteria.and(new Criteria(Column.getColumn(cvConfigTable.getTableAlias(), "CRITERIA_TYPE"), criteriaTypeArray, 8));

			Criteria criteria = new Criteria(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"), hostCategoryArray, 9);

			// A category is kept if it is not one of the host categories, or if it is the
			// custom-reports category backed by a CV config whose CRITERIA_TYPE is 0 or 2.
			query.setCriteria(criteria.or(customCriteria));

			/* Pending Count Mapping Table Derived */

			Table entityMappingTable = Table.getTable("UEBAUniqueEntityADEntityMapping", "entityMappingTable");

			SelectQuery subQuery = new SelectQueryImpl(entityMappingTable);

			Column entityCount = Column.getColumn(entityMappingTable.getTableAlias(), "ENTITY_ID").count();
			entityCount.setColumnAlias("count");

			subQuery.addSelectColumn(entityCount);

			Table uimConfigurationTable = Table.getTable("UEBAUIMConfiguration", "uimConfigurationTable");

			subQuery.addSelectColumn(Column.getColumn(uimConfigurationTable.getTableAlias(), "TARGET_ACCOUNT_ID"));

			Criteria entityCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "AD_ENTITY_ID"), entityId, 0);
			entityCriteria = entityCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IS_APPROVED"), false, 0));
			entityCriteria = entityCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IS_REJECTED"), false, 0));

			// Counts only this entity's mappings that are still undecided (neither approved nor
			// rejected) and flagged as mapping users, grouped by the category each identifier
			// targets.
			subQuery.setCriteria(entityCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IS_MAPPING_USER"), true, 0)));

			Table uimDetailsTable = Table.getTable("UEBAUIMDetails", "uimDetailsTable");

			Criteria mainQueryJoinCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "AD_ENTITY_ID"), Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), 0);
			mainQueryJoinCriteria = mainQueryJoinCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), 0));

			// The inner join to UEBAUIMDetails counts a mapping only if a matching details row
			// exists for the same entity and identifier.
			Join mainQueryJoin = new Join(entityMappingTable, uimDetailsTable, mainQueryJoinCriteria, 2);

			subQuery.addJoin(mainQueryJoin);

			Criteria queryCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_ID"), 0);

			subQuery.addJoin(new Join(entityMappingTable, uimConfigurationTable, queryCriteria, 2));

			List<Column> groupList = new ArrayList<>();
			groupList.add(Column.getColumn(uimConfigurationTable.getTableAlias(), "TARGET_ACCOUNT_ID"));

			subQuery.setGroupByClause(new GroupByClause(groupList));

			DerivedTable entityMappingDerivedTable = new DerivedTable("entityMappingDerivedTable", subQuery);

			query.addSelectColumn(Column.getColumn(entityMappingDerivedTable.getTableAlias(), "count"));

			Table subCategoryGroup = Table.getTable("SubCategoryGroup", "subCategoryGroupTable");
			Table reportsTable = Table.getTable("UEBAReports", "reportsTable");

			groupList = new ArrayList<>();
			groupList.add(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"));
			groupList.add(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"));
			groupList.add(Column.getColumn(categoryTable.getTableAlias(), "MODULE_ID"));
			groupList.add(Column.getColumn(categoryTable.getTableAlias(), "PRIORITY"));
			// The derived count is grouped on as well because it is selected but not aggregated.
			// Grouping collapses the duplicate category rows produced by the inner joins to
			// reports and CV config.
			groupList.add(Column.getColumn(entityMappingDerivedTable.getTableAlias(), "count"));

			query.setGroupByClause(new GroupByClause(groupList));

			List<SortColumn> sortColumnsList = new ArrayList<>();

			sortColumnsList.add(new SortColumn(Column.getColumn(categoryTable.getTableAlias(), "MODULE_ID"), true));
			sortColumnsList.add(new SortColumn(Column.getColumn(categoryTable.getTableAlias(), "PRIORITY"), true));

			query.addSortColumns(sortColumnsList);

			Criteria mainQueryCriteria = new Criteria(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"), Column.getColumn(subCategoryGroup.getTableAlias(), "CATEGORY_ID"), 0);

			query.addJoin(new Join(categoryTable, subCategoryGroup, mainQueryCriteria, 2));

			mainQueryCriteria = new Criteria(Column.getColumn(subCategoryGroup.getTableAlias(), "GROUP_ID"), Column.getColumn(reportsTable.getTableAlias(), "REPORT_CATEGORY_ID"), 0);

			query.addJoin(new Join(subCategoryGroup, reportsTable, mainQueryCriteria, 2));

			mainQueryCriteria = new Criteria(Column.getColumn(reportsTable.getTableAlias(), "UEBA_REPORT_ID"), Column.getColumn(cvConfigTable.getTableAlias(), "UEBA_REPORT_ID"), 0);

			query.addJoin(new Join(reportsTable, cvConfigTable, mainQueryCriteria, 2));

			mainQueryCriteria = new Criteria(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"), Column.getColumn(entityMappingDerivedTable.getTableAlias(), "TARGET_ACCOUNT_ID"), 0);

			// Left join on CATEGORY_ID = TARGET_ACCOUNT_ID, so categories with no pending mappings
			// are still listed. The derived table is grouped by TARGET_ACCOUNT_ID, so each
			// category matches at most one count row.
			query.addJoin(new Join(categoryTable, entityMappingDerivedTable, mainQueryCriteria, 1));

			// Range(1, -1) starts at the first row with no upper limit, so all matching categories
			// are returned.
			query.setRange(new Range(1, -1));

			CVTableModel model = DBUtil.cvtModel(query);

			int rowCount = model.getRowCount();
			DecimalFormat formatter = new DecimalFormat("00");

			for(int row = 0; row < rowCount; row++)
			{
				JSONObject categoryObject = new JSONObject();

				categoryObject.put("CATEGORY_ID", model.getValueAt(row, 0));
				// The stored CATEGORY value is used as a resource-bundle key for the display
				// label.
				categoryObject.put("VALUE", rb.getString(model.getValueAt(row, 1).toString()));

				if(model.getValueAt(row, 2) != null)
				{
					// Counts are padded to at least two digits, so 7 becomes "07" and 123 stays
					// "123". Categories with no pending mapping get a null count from the left
					// join and get no pendingCount key at all.
					categoryObject.put("pendingCount", formatter.format(Integer.parseInt(model.getValueAt(row, 2).toString())));
				}

				// Only the first category in sort order is marked active and gets its identifier
				// list loaded, which costs one more query. The rest carry just their id, label and
				// count.
				if (categoryDetailsArray.isEmpty())
				{
					categoryObject.put("class", "active");
					categoryObject.put("identifierList", getCategoryIdentifierList(entityId, Long.parseLong(model.getValueAt(row, 0).toString())));
				}

				categoryDetailsArray.put(categoryObject);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return categoryDetailsArray;
	}

	/**
	 * This method is used to get category identifier list
	 *
	 * @param entityId
	 * @param categoryId
	 * @return {@link JSONArray}
	 */
	public static JSONArray getCategoryIdentifierList(long entityId, long categoryId)
	{
		// Always returns an array, never null. If a row fails, the rows built before it are kept
		// and the failure is logged.
		JSONArray identifierListArray = new JSONArray();

		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));

			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));

			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));

			// Limits the list to identifiers configured for this entity whose configuration
			// targets the given category id.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), entityId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), categoryId, 0));

			query.setCriteria(criteria);

			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] {"MAPPING_ID"}, new String[] {"IDENTIFIER_ID"}, 2));

			Criteria joinCriteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), 0));

			// Left join, so a configuration still comes back when no mapping row exists yet for
			// this entity and identifier; its counts then stay zero.
			query.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", joinCriteria, 1));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			Iterator iterator = dataObject.getRows("UEBAUIMConfiguration");

			while (iterator.hasNext())
			{
				Row mappingRow = (Row) iterator.next();

				JSONObject rowObject = new JSONObject();

				rowObject.put("MAPPING_NAME", mappingRow.get("MAPPING_NAME"));
				rowObject.put("MAPPING_ID", mappingRow.get("MAPPING_ID"));
				// SOURCE_ATTRIBUTE_KEY is stored as JSON array text. A null value or text that is
				// not an array throws here and ends the whole list through the catch below.
				rowObject.put("SOURCE_ATTRIBUTE_KEY", new JSONArray(mappingRow.get("SOURCE_ATTRIBUTE_KEY").toString()));

				if (Boolean.parseBoolean(mappingRow.get("IS_USER_SPECIFIED_IDENTIFIER").toString()))
				{
					rowObject.put("identifierType", "ueba.uim.identifier");
					rowObject.put("typeClassName", "ueba-inline-icon icn-link-black");
				}
				else
				{
					rowObject.put("identifierType", "ueba.uim.mapping_configuration");
					rowObject.put("typeClassName", "ueba-inline-icon icn-user2");
				}

				// Filters the rows already fetched into the data object in memory rather than
				// querying again. Only rows that survived the left join, for this entity and with
				// IS_MAPPING_USER set, are counted.
				Criteria mappingCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingRow.get("MAPPING_ID"), 0);
				mappingCriteria = mappingCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, 0));
				mappingCriteria = mappingCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0));

				Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", mappingCriteria);

				int totalSize = 0;
				int approvedIdentifierSize = 0;
				int rejectedIdentifierSize = 0;

				while (mappingIterator.hasNext())
				{
					Row adRow = (Row) mappingIterator.next();
					totalSize++;

					// Approval is checked first, so a row flagged both approved and rejected
					// counts once, as approved. This keeps approved plus rejected from exceeding
					// the total.
					if (Boolean.parseBoolean(adRow.get("IS_APPROVED").toString()))
					{
						approvedIdentifierSize++;
					}
					else if (Boolean.parseBoolean(adRow.get("IS_REJECTED").toString()))
					{
						rejectedIdentifierSize++;
					}
				}

				// Verified only when every user-mapping row for this identifier is settled
				// (approved or rejected) and at least one is approved. Example: 3 rows with 2
				// approved and 1 rejected gives verified, while 2 approved and 1 still open gives
				// partially verified.
				if (totalSize > 0 && (approvedIdentifierSize > 0) && totalSize == (approvedIdentifierSize + rejectedIdentifierSize))
				{
					rowObject.put("className", "icn-verified");
					rowObject.put("text", "ueba.uim.verified");
					rowObject.put("isEditable", false);
					rowObject.put("heading", "ueba.uim.verified_users");
				}
				else if (approvedIdentifierSize > 0)
				{
					rowObject.put("className", "icn-partial");
					rowObject.put("text", "ueba.uim.partially_verified");
					rowObject.put("isEditable", false);
					rowObject.put("heading", "ueba.uim.pending_verification");
				}
				else
				{
					rowObject.put("className", "icn-verified-grey");
					rowObject.put("text", "ueba.uim.not_verified");
					rowObject.put("isEditable", true);
					rowObject.put("heading", "ueba.uim.pending_verification");
				}

				identifierListArray.put(rowObject);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return identifierListArray;
	}
}
