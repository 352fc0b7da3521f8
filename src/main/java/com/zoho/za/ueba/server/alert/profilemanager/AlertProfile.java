/*
 * Holds one alert profile's settings as loaded from the database, plus the changing state used to
 * count alerts against a threshold. AlertProfileManager fills the fields through the setters and
 * configureThreshold on every reload. Cached anomaly profiles are reused across reloads, so the
 * threshold maps built in the constructor keep their entries over time. These maps have no
 * setters, and callers change them through the live references the getters return.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.google.common.collect.TreeMultiset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlertProfile {

	private Long profileId;

	private String profileName;

	private String profileDescription;

	private AlertSeverity severity;

	private AlertProfileType alertProfileType; // Anomaly/Card Alerts

	/**
	 * Entity ids this profile covers. The manager replaces the whole set on reload with mapped ids
	 * plus the members of the profile's groups.
	 */
	private Set<Long> entityList = new HashSet<>();

	/**
	 * Entity types from UEBAAlertProfileEntityTypeMap. A profile with neither these nor entities
	 * is not cached by the manager.
	 */
	private Set<Integer> entityGroups = new HashSet<>();

	private String alertMessage;

	/**
	 * These four defaults are the same values the manager applies when a profile has no threshold
	 * row: disabled, type 0, interval 0, count 1.
	 */
	private boolean isThresholdEnabled = false;

	private int thresholdInterval = 0;

	private int thresholdCount = 1;

	private int thresholdType = 0;
	
	/**
	 * Raw integer from the BUSSINESSHOURS_CONF column, stored without being interpreted here.
	 */
	private int bussinessHourConfigured = 0;

	private boolean isCustomProfile = false;

	private boolean isEnabled = false;

	private Long userId;

	private String locale;

	// <"entityId_Category">, TreeMultiset<timeInMillis>> Map for Threshold Treeset will be in sorted order
	private Map<String, TreeMultiset<Long>> thresholdTimeSet;

	//<"entityId_Category">, TreeMultiset<anomalyId>> alertedAnomaliesId 
	private Map<String, TreeMultiset<Long>> thresholdAnomalyIdSet;
	
	/**
	 * Anomaly ids keyed by an interval start time. On each reload the manager drops every key
	 * below prevIntervalStartTime.
	 */
	private Map<Long, List<Long>> intervalStartTimeVsAnomalyId = new HashMap<Long, List<Long>>();
	/**
	 * Stays 0 until set. Pruning against 0 removes only negative keys, so nothing is dropped
	 * before the first set.
	 */
	private long prevIntervalStartTime=0L;
	
	
	/**
	 * Only the id and the two threshold maps are set here; every other field keeps its default
	 * until the manager's setters run. Both maps are plain HashMaps with no locking of their own.
	 */
	public AlertProfile(Long profileId){
		this.profileId = profileId;
		this.thresholdTimeSet = new HashMap<>();
		this.thresholdAnomalyIdSet = new HashMap<>();
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getProfileDescription() {
		return profileDescription;
	}

	public void setProfileDescription(String profileDescription) {
		this.profileDescription = profileDescription;
	}

	public AlertSeverity getSeverity() {
		return severity;
	}

	public void setSeverity(AlertSeverity severity) {
		this.severity = severity;
	}

	public AlertProfileType getAlertProfileType() {
		return alertProfileType;
	}

	public void setAlertProfileType(AlertProfileType alertProfileType) {
		this.alertProfileType = alertProfileType;
	}

	public Set<Long> getEntityList() {
		return entityList;
	}

	public void setEntityList(Set<Long> entityList) {
		this.entityList = entityList;
	}

	public Set<Integer> getEntityGroups() {
		return entityGroups;
	}

	public void setEntityGroups(Set<Integer> entityGroups) {
		this.entityGroups = entityGroups;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}

	/**
	 * Sets all four threshold values together, so a reload that loses its threshold row cannot
	 * leave an old interval or count behind.
	 */
	public void configureThreshold(boolean thresholdEnabled, int thresholdType, int thresholdInterval, int thresholdCount) {
		this.isThresholdEnabled = thresholdEnabled;
		this.thresholdInterval = thresholdInterval;
		this.thresholdCount = thresholdCount;
		this.thresholdType = thresholdType;
	}

	public boolean isThresholdEnabled() {
		return isThresholdEnabled;
	}

	public void setThresholdEnabled(boolean thresholdEnabled) {
		isThresholdEnabled = thresholdEnabled;
	}

	public int getThresholdInterval() {
		return thresholdInterval;
	}

	public void setThresholdInterval(int thresholdInterval) {
		this.thresholdInterval = thresholdInterval;
	}

	public int getThresholdCount() {
		return thresholdCount;
	}

	public void setThresholdCount(int thresholdCount) {
		this.thresholdCount = thresholdCount;
	}

	public int getBussinessHourConfigured() {
		return bussinessHourConfigured;
	}
	
	public void setBussinessHourConfigured(int bussinessHourConfigured) {
		this.bussinessHourConfigured = bussinessHourConfigured;
	}
	
	public boolean isCustomProfile() {
		return isCustomProfile;
	}

	public void setCustomProfile(boolean customProfile) {
		isCustomProfile = customProfile;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long loginId) {
		this.userId = loginId;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Live map, shared by reference. It lasts as long as this object, which a reload of an anomaly
	 * profile reuses.
	 */
	public Map<String, TreeMultiset<Long>> getThresholdTimeSet() {
		return thresholdTimeSet;
	}

	public Map<String, TreeMultiset<Long>> getThresholdAnomalyIdSet() {
		return thresholdAnomalyIdSet;
	}

	public int getThresholdType() {
		return thresholdType;
	}
	
	/**
	 * Live map. The manager prunes it in place by key during reload.
	 */
	public Map<Long, List<Long>> getIntervalStartTimeVsAnomalyId() {
		return intervalStartTimeVsAnomalyId;
	}
	
	
	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Long getPrevIntervalStartTime() {
		return prevIntervalStartTime;
	}

	public void setPrevIntervalStartTime(long prevIntervalStartTime) {
		this.prevIntervalStartTime = prevIntervalStartTime;
	}

}
