package com.zoho.za.ueba.client.constants;

import com.adventnet.ds.query.QueryConstants;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * The operators offered by the filter forms, each as {"id", "value" (the localised label)}.
 * Relational operators are grouped by column data type (1 text, 2 number).
 * Alert profile filters are stored in UEBAFilterDetails with numeric codes and evaluated by
 * ReportFilter: relational 0 equals, 2 not equals, 10 starts with, 11 ends with, 12 contains,
 * 13 not contains; logical 101 and, 102 or. Custom report filters are stored as JSON and turned
 * into index queries by ReportsDisplayUtil, so their operators are named: equals, notEquals,
 * contains, notContains, startsWith, endsWith; and, or.
 */
public class ActionConstants
{
	/**
	 * These codes are stored with alert profile filters, so changing a value changes the meaning
	 * of filters already saved.
	 */
	public static final int EQUALS = 0;
	public static final int NOT_EQUALS = 2;
	public static final int STARTS_WITH = 10;
	public static final int ENDS_WITH = 11;
	public static final int CONTAINS = 12;
	public static final int NOT_CONTAINS = 13;

	public static final int AND = 101;
	public static final int OR = 102;

	/**
	 * Keys of the operator maps below.
	 */
	public static final int DATA_TYPE_TEXT = 1;
	public static final int DATA_TYPE_NUMBER = 2;

	private static final String SEARCH_TYPE_KEY = "ueba.advsearch.searchtypes.";
	private static final String OPERATOR_KEY = "ueba.advsearch.operator.";

	private ActionConstants()
	{
	}

	/**
	 * The Criteria comparator (QueryConstants) of a relational operator code; an unknown code
	 * compares for equality.
	 */
	public static int getQueryConstants(int relationalOp)
	{
		// An unknown code, including a logical code, compares for equality rather than failing.
		switch (relationalOp)
		{
			case NOT_EQUALS:
				return QueryConstants.NOT_EQUAL;
			case STARTS_WITH:
				return QueryConstants.STARTS_WITH;
			case ENDS_WITH:
				return QueryConstants.ENDS_WITH;
			case CONTAINS:
				return QueryConstants.CONTAINS;
			case NOT_CONTAINS:
				return QueryConstants.NOT_CONTAINS;
			case EQUALS:
			default:
				return QueryConstants.EQUAL;
		}
	}

	/**
	 * Alert profile filters: the relational operator codes per data type.
	 */
	public static Map<Integer, List<HashMap<String, Object>>> getRelationalOperations(ADSResourceBundle rb)
	{
		// A LinkedHashMap, so the form lists text operators before number operators.
		Map<Integer, List<HashMap<String, Object>>> operations = new LinkedHashMap<Integer, List<HashMap<String, Object>>>();
		List<HashMap<String, Object>> textOperations = new ArrayList<HashMap<String, Object>>();
		textOperations.add(option(EQUALS, SEARCH_TYPE_KEY + "equals", rb));
		textOperations.add(option(NOT_EQUALS, SEARCH_TYPE_KEY + "notEquals", rb));
		// List order is display order, not code order: contains (12) is offered before starts with
		// (10).
		textOperations.add(option(CONTAINS, SEARCH_TYPE_KEY + "contains", rb));
		textOperations.add(option(NOT_CONTAINS, SEARCH_TYPE_KEY + "notContains", rb));
		textOperations.add(option(STARTS_WITH, SEARCH_TYPE_KEY + "startsWith", rb));
		textOperations.add(option(ENDS_WITH, SEARCH_TYPE_KEY + "endsWith", rb));
		operations.put(DATA_TYPE_TEXT, textOperations);
		List<HashMap<String, Object>> numberOperations = new ArrayList<HashMap<String, Object>>();
		numberOperations.add(option(EQUALS, SEARCH_TYPE_KEY + "equals", rb));
		numberOperations.add(option(NOT_EQUALS, SEARCH_TYPE_KEY + "notEquals", rb));
		operations.put(DATA_TYPE_NUMBER, numberOperations);
		return operations;
	}

	/**
	 * Alert profile filters: the logical operator codes, "and" first.
	 */
	public static List<HashMap<String, Object>> getLogicalOperaions(ADSResourceBundle rb)
	{
		List<HashMap<String, Object>> operations = new ArrayList<HashMap<String, Object>>();
		operations.add(option(AND, OPERATOR_KEY + "and", rb));
		operations.add(option(OR, OPERATOR_KEY + "or", rb));
		return operations;
	}

	/**
	 * Custom report filters: the named relational operators per data type; the first of a type
	 * is the default of a new filter.
	 */
	public static Map<Integer, List<HashMap<String, Object>>> getEmberRelationalOperations(ADSResourceBundle rb)
	{
		Map<Integer, List<HashMap<String, Object>>> operations = new LinkedHashMap<Integer, List<HashMap<String, Object>>>();
		List<HashMap<String, Object>> textOperations = new ArrayList<HashMap<String, Object>>();
		// Each name is both the stored operator and the suffix of its label key, so renaming one
		// changes the other.
		for (String searchType : new String[] { "equals", "notEquals", "contains", "notContains", "startsWith", "endsWith" })
		{
			textOperations.add(option(searchType, SEARCH_TYPE_KEY + searchType, rb));
		}
		operations.put(DATA_TYPE_TEXT, textOperations);
		List<HashMap<String, Object>> numberOperations = new ArrayList<HashMap<String, Object>>();
		for (String searchType : new String[] { "equals", "notEquals" })
		{
			numberOperations.add(option(searchType, SEARCH_TYPE_KEY + searchType, rb));
		}
		operations.put(DATA_TYPE_NUMBER, numberOperations);
		return operations;
	}

	/**
	 * Custom report filters: the named logical operators, "and" first.
	 */
	public static List<HashMap<String, Object>> getEmberLogicalOperaions(ADSResourceBundle rb)
	{
		List<HashMap<String, Object>> operations = new ArrayList<HashMap<String, Object>>();
		operations.add(option("and", OPERATOR_KEY + "and", rb));
		operations.add(option("or", OPERATOR_KEY + "or", rb));
		return operations;
	}

	private static HashMap<String, Object> option(Object id, String labelKey, ADSResourceBundle rb)
	{
		HashMap<String, Object> option = new HashMap<String, Object>();
		option.put("id", id);
		option.put("value", label(labelKey, rb));
		return option;
	}

	private static String label(String key, ADSResourceBundle rb)
	{
		// With no bundle or a missing key, the form shows the key itself rather than failing.
		if (rb == null)
		{
			return key;
		}
		try
		{
			return rb.getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
}
