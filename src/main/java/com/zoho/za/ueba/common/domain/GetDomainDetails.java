package com.zoho.za.ueba.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Reads the configured Active Directory domains: the framework's domain table
 * (ADSDomainHandler.tableName) joined to its credential table on CREDENTIAL_ID, the domain
 * controllers the framework keeps, and the domains this product imports users from
 * (UEBAConfiguredDomains). Never instantiated.
 */
public class GetDomainDetails {

	private GetDomainDetails() {
	}

	private static final String UEBA_DOMAINS = "UEBAConfiguredDomains";

	private static SelectQuery getDomainQuery(Criteria criteria) {
		String domainTable = ADSDomainHandler.tableName;
		String credentialTable = ADSDomainHandler.credentialsTableName;
		SelectQuery query = new SelectQueryImpl(Table.getTable(domainTable));
		query.addSelectColumn(Column.getColumn(domainTable, "*"));
		query.addSelectColumn(Column.getColumn(credentialTable, "*"));
		// A LEFT join keeps a domain that has no credential row. Its settings then simply lack the
		// credential columns.
		query.addJoin(new Join(domainTable, credentialTable, new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" }, Join.LEFT_JOIN));
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * One domain's settings: every column of its domain row and of its credential row (USER_NAME,
	 * PASSWORD, ...; the domain row wins a shared name) as text, except ADMIN_STATUS, which stays an Integer, plus
	 * DOMAIN_CONTROLLER_LIST (a List of names).
	 */
	private static Properties toProperties(DataObject dataObject, Row domainRow) throws Exception {
		Properties properties = new Properties();
		addColumns(properties, domainRow);
		Object credentialId = domainRow.get("CREDENTIAL_ID");
		// With no match in the join, the credential table may be absent from the result, so both
		// checks are needed before reading a credential row.
		if (credentialId != null && dataObject.containsTable(ADSDomainHandler.credentialsTableName)) {
			Row credentialRow = dataObject.getRow(ADSDomainHandler.credentialsTableName,
					new Criteria(Column.getColumn(ADSDomainHandler.credentialsTableName, "CREDENTIAL_ID"), credentialId, 0));
			if (credentialRow != null) {
				addColumns(properties, credentialRow);
			}
		}
		String domainName = properties.getProperty("DOMAIN_NAME");
		List<String> dcList = domainName == null ? null : ADSDomainHandler.getDCList(domainName);
		// This key is always set: an empty list when the domain has no name or no controllers.
		// Callers such as getDc can then test it without a null check.
		properties.put("DOMAIN_CONTROLLER_LIST", dcList == null ? new ArrayList<String>() : dcList);
		return properties;
	}

	private static void addColumns(Properties properties, Row row) {
		for (Object column : row.getColumns()) {
			String name = column.toString();
			Object value = row.get(name);
			// Properties cannot hold null values, so null columns are skipped. The domain row is
			// added first, so its value wins for a shared column such as CREDENTIAL_ID.
			if (value == null || properties.containsKey(name)) {
				continue;
			}
			if ("ADMIN_STATUS".equals(name)) {
				// Text that is not a number throws here. The public callers catch it and log it,
				// then answer empty or null.
				properties.put(name, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString()));
			} else {
				properties.put(name, value.toString());
			}
		}
	}

	/**
	 * The settings of the domain with this id; empty when there is none.
	 */
	public static Properties getConfiguredValues(long domainId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(getDomainQuery(
					new Criteria(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"), domainId, 0)));
			if (dataObject != null && dataObject.containsTable(ADSDomainHandler.tableName)) {
				// If the query returns more than one row, only the first is used.
				return toProperties(dataObject, dataObject.getFirstRow(ADSDomainHandler.tableName));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return new Properties();
	}

	/**
	 * The settings of the domain whose name, DNS name or flat (NetBIOS) name is the given one,
	 * ignoring case; null when none is.
	 */
	public static Properties getDomainDetailsByName(String domainName) {
		if (domainName == null) {
			return null;
		}
		try {
			String domainTable = ADSDomainHandler.tableName;
			// The false argument makes each comparison ignore case. If several domains match, the
			// first row returned wins.
			Criteria criteria = new Criteria(Column.getColumn(domainTable, "DOMAIN_NAME"), domainName, 0, false)
					.or(new Criteria(Column.getColumn(domainTable, "DOMAIN_DNS_NAME"), domainName, 0, false))
					.or(new Criteria(Column.getColumn(domainTable, "DOMAIN_FLAT_NAME"), domainName, 0, false));
			DataObject dataObject = CommonUtil.getPersistence().get(getDomainQuery(criteria));
			if (dataObject != null && dataObject.containsTable(domainTable)) {
				return toProperties(dataObject, dataObject.getFirstRow(domainTable));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * getDomainDetailsByName as an object (values as text); empty when the domain is unknown.
	 */
	public static JSONObject getDomainDetailsObjByName(String domainName) {
		JSONObject details = new JSONObject();
		Properties properties = getDomainDetailsByName(domainName);
		if (properties != null) {
			// stringPropertyNames lists only String values. ADMIN_STATUS (an Integer) is therefore
			// put back below, and DOMAIN_CONTROLLER_LIST never reaches the object.
			for (String key : properties.stringPropertyNames()) {
				details.put(key, properties.getProperty(key));
			}
			if (properties.get("ADMIN_STATUS") != null) {
				details.put("ADMIN_STATUS", properties.get("ADMIN_STATUS"));
			}
		}
		return details;
	}

	public static boolean isDomainPresent(String domainName) {
		return getDomainDetailsByName(domainName) != null;
	}

	/**
	 * The settings of every domain this product imports users from (UEBAConfiguredDomains), in
	 * domain id order.
	 */
	public static ArrayList<Properties> getUEBADomainDetails() {
		ArrayList<Properties> domains = new ArrayList<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(UEBA_DOMAINS));
			query.addSelectColumn(Column.getColumn(UEBA_DOMAINS, "*"));
			query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn(UEBA_DOMAINS, "DOMAIN_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator rows = dataObject.getRows(UEBA_DOMAINS);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// getConfiguredValues logs its own failures and answers empty, so an id without a
				// domain row is skipped. A DOMAIN_ID that is not a number ends the loop, and the
				// domains read so far are returned.
				Properties properties = getConfiguredValues(Long.parseLong(row.get("DOMAIN_ID").toString()));
				if (!properties.isEmpty()) {
					domains.add(properties);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return domains;
	}

	/**
	 * The domain's controllers joined by ","; "-" when it has none.
	 */
	public static String getDc(long domainId) {
		Properties properties = getConfiguredValues(domainId);
		Object dcList = properties.get("DOMAIN_CONTROLLER_LIST");
		if (dcList instanceof List && !((List<?>) dcList).isEmpty()) {
			return StringUtil.listToString((List<?>) dcList);
		}
		return "-";
	}
}
