/*
 * Builds the report form of an alert profile by reading its criteria pattern and locale from the
 * profile row, then loading its base model ids, sub category ids and localized filter details
 * through AlertProfileUtil.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.persistence.Row;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class ReportBased implements AlertProfileType 
{
	private Long profileId;
	private final AlertProfileTypes type = AlertProfileTypes.REPORT;
	private Set<Long> baseModelIds;
	private List<Long> subCategoryIds;
	private String filterPattern;
	
	private LinkedHashMap<Integer,HashMap<String,Object>> filterDetails;
	
	public ReportBased(Row profileRow) 
	{
		profileId = (Long) profileRow.get("ALERT_PROFILE_ID");
		filterPattern = (String) profileRow.get("CRITERIA_PATTERN");
		baseModelIds = AlertProfileUtil.getBaseModelIds(profileId);
		// Sub category ids must be loaded before the filter map, because getfilterMap limits
		// filters to them and returns an empty map when the list is empty.
		subCategoryIds = AlertProfileUtil.getSubCategoryIds(profileId);
		// The suffix is an underscore followed by the row's locale, so a LOCALE of en gives _en.
		String languageSuffix = "_" + profileRow.get("LOCALE");
		filterDetails = AlertProfileUtil.getfilterMap(profileId,subCategoryIds,languageSuffix);
		
		LogWriter.ALERT.log(Level.FINE, "ReportBased AlertProfileType Created for alert profile {0}, BaseModelIds:{1}", new Object[]{profileId, this.baseModelIds.toString()});
	}

	@Override
	public AlertProfileTypes type() 
	{
		return this.type;
	}
	
	/**
	 * Returns the same value as type().
	 */
	public AlertProfileTypes getType() 
	{
		return type;
	}

	public Set<Long> getBaseModelIds() 
	{
		return baseModelIds;
	}

	public String getFilterPattern() 
	{
		return filterPattern;
	}

	public void setFilterPattern(String filterPattern) 
	{
		this.filterPattern = filterPattern;
	}

	public LinkedHashMap<Integer, HashMap<String, Object>> getFilterDetails() 
	{
		return filterDetails;
	}

	public void setFilterDetails(LinkedHashMap<Integer, HashMap<String, Object>> filterDetails) 
	{
		this.filterDetails = filterDetails;
	}
	
	public Long getProfileId() 
	{
		return profileId;
	}
}
