/*
 * Lists dashboard module kinds, currently one, and resolves each to a database module id and a
 * unique key while the enum class initializes. The lookups chain: the module name gives MODULE_ID
 * in ADSLayoutModules, that id gives a PATTERN in UVHValues, and the pattern gives UNIQUE_NAME in
 * ADSKeyMapper. The static helpers translate between module names and these keys.
 */
package com.zoho.za.ueba.client.api.integ.dashboard;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public enum DashboardModules {
	GRAPH("graph");
	/**
	 * Set before any lookup, so it is present even when the database steps fail.
	 */
	String moduleName;
	/**
	 * Stays null, with uniqueName, if a lookup throws first; uniqueName also stays null when
	 * ADSKeyMapper has no match.
	 */
	Long moduleId;
	String uniqueName;

	public String getModuleName() {
		return moduleName;
	}

	public Long getModuleId() {
		return moduleId;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	/**
	 * Runs once per constant at class load, so persistence must be ready by then; failures are
	 * logged, not rethrown.
	 */
	DashboardModules(String moduleName) {
		try {
			this.moduleName = moduleName;

			// getting module id based on the module name
			Criteria criteria = new Criteria(Column.getColumn("ADSLayoutModules", "NAME"), moduleName,
					0);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSLayoutModules", criteria);
			Row moduleRow = dataObject.getFirstRow("ADSLayoutModules");
			moduleId = (Long) moduleRow.get("MODULE_ID");

			// get pattern based on genericvalue(module id)
			Criteria uvhCriteria = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), moduleId,
					0);
			uvhCriteria = uvhCriteria.and(
					new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), "ADSLayoutModules", 0));
			DataObject uvhDataObject = CommonUtil.getPersistence().get("UVHValues", uvhCriteria);
			Row uvhRow = uvhDataObject.getFirstRow("UVHValues");
			String uvhPattern = (String) uvhRow.get("PATTERN");

			// get unique name
			Criteria uniqueNameCriteria = new Criteria(Column.getColumn("ADSKeyMapper", "CRITERIA_VALUE"), uvhPattern,
					0);
			DataObject uniqueNameObject = CommonUtil.getPersistence().get("ADSKeyMapper", uniqueNameCriteria);
			if (!uniqueNameObject.isEmpty()) {
				Row uniqueNameRow = uniqueNameObject.getFirstRow("ADSKeyMapper");
				String uniqueName = (String) uniqueNameRow.get("UNIQUE_NAME");
				this.uniqueName = uniqueName;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public static String getModuleNameForModuleKey(String moduleKey) {
		for (DashboardModules module : DashboardModules.values()) {
			// Constants whose unique name was not resolved never match.
			if (module.uniqueName != null && module.uniqueName.equals(moduleKey)) {
				return module.getModuleName();
			}
		}
		return null;
	}

	public static String getUniqueNameForModule(String moduleName) {
		for (DashboardModules module : DashboardModules.values()) {
			if (module.moduleName.equals(moduleName)) {
				return module.getUniqueName();
			}
		}
		return null;
	}

	/**
	 * Unknown keys are dropped and duplicates kept: ["k","k","x"] with k mapping to "graph" gives
	 * ["graph","graph"]. A read failure returns the names collected so far.
	 */
	public static List<String> getEquivalentModuleNames(JSONArray allowedModuleKeys) {
		List<String> allowedModules = new ArrayList<String>();
		try {
			for (int x = 0; x < allowedModuleKeys.length(); x++) {
				String moduleName = getModuleNameForModuleKey(allowedModuleKeys.getString(x));
				if (moduleName != null)
					allowedModules.add(moduleName);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return allowedModules;
	}
}
