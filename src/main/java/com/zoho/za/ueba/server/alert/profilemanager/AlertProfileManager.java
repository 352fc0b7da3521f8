/*
 * Keeps an in-memory cache of enabled, non-deleted alert profiles, split into anomaly profiles and
 * card profiles, and builds it from one joined persistence query. A full reload runs under the
 * write lock, and a single-profile reload goes through the same builder,
 * CreateAlertProfileInstance. The builder turns each profile row into an AlertProfile from the
 * rows related to it. Cached anomaly objects are reused so their threshold tracking survives,
 * trimmed to the entities and subcategories the profile still covers. Anomaly profiles that no
 * longer qualify are evicted. getAlertProfile reads both maps under the read lock, checking the
 * anomaly map first.
 */
package com.zoho.za.ueba.server.alert.profilemanager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.TreeMultiset;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.bussiness.BusinessHourManager;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

public class AlertProfileManager {

	/**
	 * Created on first use. Construction loads nothing; profiles appear only after
	 * populateAlertProfileInstance or updateProfileMethod.
	 */
	private static volatile AlertProfileManager instance = null;

	public final Map<Long, AlertProfile> anomalyAlertProfiles = new ConcurrentHashMap<>();

	public Map<Long, AlertProfile> cardAlertProfiles = new ConcurrentHashMap<>();

	/**
	 * Static lock shared by every caller. It keeps getAlertProfile from reading while a full
	 * reload is in progress.
	 */
	private static final ReadWriteLock ALERT_PROFILES_LOCK = new ReentrantReadWriteLock();

	/**
	 * Method to get the AlertProfileInstance
	 */
	public static AlertProfileManager getInstance() {
		if (instance == null) {
			instance = new AlertProfileManager();
		}
		return instance;
	}

	/**
	 * Method to populate the AlertProfile instance
	 */
	public void populateAlertProfileInstance()  {
		LogWriter.ALERT.info("AlertProfileManager Alertprofile instance creation");
		ALERT_PROFILES_LOCK.writeLock().lock();
		try {
		// Card profiles are rebuilt from nothing. Anomaly profiles are not cleared, because the
		// builder reuses and evicts them itself.
		cardAlertProfiles.clear();
		CreateAlertProfileInstance(null);
		} finally {
		ALERT_PROFILES_LOCK.writeLock().unlock();
		}
		// Sizes are read after the lock is released, so they may already reflect later changes.
		LogWriter.ALERT.log(Level.INFO, "Alert Profiles created. AnomalyProfiles:{0}, CardProfiles:{1}", new Object[] { anomalyAlertProfiles.size(), cardAlertProfiles.size()});
	}

	/**
	 * Method for adding the new profile or updating the existing profile object.
	 * 
	 * @param alertProfileIds
	 *            List alert profile ids
	 */
	private void CreateAlertProfileInstance(List<Long> alertProfileIds) {
		// Any exception in the row loop goes to the catch below. It skips the remaining rows and
		// the eviction step, and leaves the maps partly updated.
		try {
			// One query brings every related table. The per-profile lookups below filter this
			// DataObject by profile id instead of querying again; the group-member lookup is the
			// only one that does.
			DataObject profileDobj =  CommonUtil.getPersistence().get(getAlertProfilesQuery(alertProfileIds));
			Iterator profileRows = profileDobj.getRows("UEBAAlertProfile");
			// Starts as every cached anomaly id, or only the requested ids when given. Each anomaly
			// profile reloaded below is taken out, and ids still listed at the end are evicted. Only
			// anomaly profiles returned by this query, with entities or entity types, stay cached.
			List<Object> profileIds = alertProfileIds == null ? new ArrayList<>(Arrays.asList(this.anomalyAlertProfiles.keySet().toArray())) : new ArrayList<>(alertProfileIds);
			// On a partial reload the card entry is dropped first. A card profile that is now
			// disabled, deleted or without entities is then not put back.
			if (alertProfileIds != null) {
				alertProfileIds.forEach(cardAlertProfiles.keySet()::remove);
			}
			while (profileRows.hasNext()) {
				Row profileRow = (Row) profileRows.next();
				Long profileId = (Long) profileRow.get("ALERT_PROFILE_ID");
				Integer profileType =(Integer) profileRow.get("ALERT_PROFILE_TYPE");
				// Reuses the cached anomaly object so its threshold state carries over. Card
				// profiles are looked up only here, so they are always fresh objects.
				AlertProfile profile = anomalyAlertProfiles.getOrDefault(profileId, new AlertProfile(profileId));

				Criteria entityMapCrit = new Criteria(Column.getColumn("UEBAAlertProfileEntityMap", "ALERT_PROFILE_ID"),
						profileId, QueryConstants.EQUAL);
				Criteria entityTypeMapCrit = new Criteria(
						Column.getColumn("UEBAAlertProfileEntityTypeMap", "ALERT_PROFILE_ID"), profileId,
						QueryConstants.EQUAL);
				Criteria thresholdCrit = new Criteria(
						Column.getColumn("UEBAAlertProfileThreshold", "ALERT_PROFILE_ID"), profileId,
						QueryConstants.EQUAL);

				// getRow gives the matching threshold row or null. Null falls back to disabled
				// defaults.
				setProfileThreshold(profile, profileDobj.getRow("UEBAAlertProfileThreshold", thresholdCrit));
				profile.setProfileName((String) profileRow.get("ALERT_PROFILE_NAME"));
				profile.setProfileDescription((String) profileRow.get("DESCRIPTION"));
				profile.setSeverity(AlertSeverity.getSeverity((Integer) profileRow.get("SEVERITY")));	
				Set<Long> entitiesSet = getProfileEntityList(profileDobj.getRows("UEBAAlertProfileEntityMap", entityMapCrit), profileDobj);
				// Group members join the same set, so they count toward the non-empty check below
				// and the threshold-key pruning.
				includeEntitiesOfADGroups(profileDobj,entitiesSet,profileId); // Including Entities of the AdGroups
				profile.setEntityList(entitiesSet);
				Set<Integer> entityGroups = getProfileEntityGroups(profileDobj.getRows("UEBAAlertProfileEntityTypeMap", entityTypeMapCrit));
				profile.setEntityGroups(entityGroups);
				profile.setAlertProfileType(AlertProfileTypeFactory.getAlertTypeInstance(profileRow));
				profile.setAlertMessage(profileRow.get("ALERT_MESSAGE").toString());
				profile.setBussinessHourConfigured((Integer) profileRow.get("BUSSINESSHOURS_CONF"));
				profile.setCustomProfile((Boolean) profileRow.get("IS_CUSTOM_PROFILE"));
				profile.setEnabled((Boolean) profileRow.get("IS_ENABLED"));
				profile.setUserId((Long) profileRow.get("USER_ID"));
				profile.setLocale((String) profileRow.get("LOCALE"));
				// Profiles with neither entities nor entity types are not stored. An anomaly
				// profile skipped here stays in profileIds and is evicted at the end.
				if (entityGroups.size() > 0 || entitiesSet.size() > 0) {
					// Only the CARD ordinal goes to the card map, and every other type value is
					// handled as an anomaly profile.
					if(profileType.equals(AlertProfileTypes.CARD.ordinal())){
						cardAlertProfiles.put(profileId, profile);
					}else{
						profileIds.remove(profileId);
						Map<String, TreeMultiset<Long>> thresholdTimeSet = profile.getThresholdTimeSet();
						Iterator<String> timeSetKeyIterator = thresholdTimeSet.keySet().iterator();
						List<Integer> subCategoryIds=getProfileSubcategoryIds(profileDobj, profileId);
						while(timeSetKeyIterator.hasNext()){
							String thresholdTimeSetKey = timeSetKeyIterator.next();
							String[] thresholdTimeSetKeyArr = thresholdTimeSetKey.split("_");
							// A threshold key is dropped only when its entity is no longer covered
							// and its subcategory is not covered either. Example: with entities
							// {10} and subcategories [7, 9], "42_7" stays, "10_8" stays and "42_8"
							// is removed. A key without "_" or with non-numeric parts throws,
							// which ends the loop.
							if(! entitiesSet.contains(Long.valueOf(thresholdTimeSetKeyArr[0])) && (subCategoryIds.isEmpty() || ! subCategoryIds.contains(Integer.valueOf(thresholdTimeSetKeyArr[1])))){
								timeSetKeyIterator.remove();
								// Keeps the anomaly-id map keyed the same way as the time map.
								profile.getThresholdAnomalyIdSet().remove(thresholdTimeSetKey);
							}
						}
						Map<Long, List<Long>> intervalStartTimeVsAnomalyId= profile.getIntervalStartTimeVsAnomalyId();
						long prevIntervalStartTime=profile.getPrevIntervalStartTime();
						// Drops interval buckets older than the profile's previous interval start,
						// for example start 1000 with keys {900, 1000, 1100} leaves {1000, 1100}.
						intervalStartTimeVsAnomalyId.keySet().removeIf(key -> key<prevIntervalStartTime);
						anomalyAlertProfiles.put(profileId, profile);
					}
					
				   
				}
				// Runs for every returned profile, including ones skipped above for having no
				// entities.
				BusinessHourManager.getInstance().configureBussinessHour(profile.getUserId());
			}
			// Evicts the anomaly ids that were cached or requested but not reloaded as qualifying
			// anomaly profiles.
			profileIds.forEach(anomalyAlertProfiles.keySet()::remove);

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Method to get the query for populating the AlertProfile instance.
	 * 
	 * @return SelectQuery
	 */
	private SelectQuery getAlertProfilesQuery(List<Long> alertProfileIds) {
		// Selects every column of the profile and its related tables so the builder can work from
		// one DataObject.
		SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
		query.addSelectColumn(new Column("UEBAAlertProfile", "*"));
		query.addSelectColumn(new Column("UEBAAlertProfileEntityMap", "*"));
		query.addSelectColumn(new Column("UEBAAlertProfileADGroupMap", "*"));
		query.addSelectColumn(new Column("UEBAAlertProfileEntityTypeMap", "*"));
		query.addSelectColumn(new Column("UEBAAlertProfileThreshold", "*"));
		query.addSelectColumn(new Column("UEBAUniqueEntityADEntityMapping", "*"));
		query.addSelectColumn(new Column("UEBAReportSubCategoryMapping", "*"));

		String[] profileId = { "ALERT_PROFILE_ID" };
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileEntityMap", profileId, profileId, 1));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileADGroupMap", profileId, profileId, 1));
		query.addJoin(
				new Join("UEBAAlertProfile", "UEBAAlertProfileEntityTypeMap", profileId, profileId, 1));
		query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileThreshold", profileId, profileId, 1));
		// Lets getProfileEntityList swap an entity id for its approved mapped id.
		query.addJoin(new Join("UEBAAlertProfileEntityMap", "UEBAUniqueEntityADEntityMapping", new String[] { "ENTITY_ID" },
				new String[] { "ENTITY_ID" }, 1));
        query.addJoin(new Join("UEBAAlertProfile", "UEBAAlertProfileReportMap", profileId, profileId, 1));
        query.addJoin(new Join("UEBAAlertProfileReportMap", "UEBAReportSubCategoryMapping", new String[] { "UEBA_REPORT_ID" },
        		new String[] { "UEBA_REPORT_ID" }, 1));
		Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "IS_ENABLED"), true, QueryConstants.EQUAL);
		criteria = criteria.and(
				new Criteria(Column.getColumn("UEBAAlertProfile", "IS_DELETED"), false, QueryConstants.EQUAL));
		// A null list means every enabled, non-deleted profile. When ids are given, a disabled or
		// deleted one returns no row and is therefore evicted.
		if (alertProfileIds != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"),
					alertProfileIds.toArray(), QueryConstants.IN));
		}
		query.setCriteria(criteria);

		return query;
	}

	/**
	 * Method to set the AlertProfile Threshold.
	 * 
	 * @param alertProfile
	 *            AlertProfile instance
	 * @param thresholdRow
	 *            db row values
	 */
	private void setProfileThreshold(AlertProfile alertProfile, Row thresholdRow) {

		// Matches AlertProfile's field defaults.
		if (thresholdRow == null) {
			alertProfile.configureThreshold(false, 0, 0, 1);
		} else {
			alertProfile.configureThreshold(true, (Integer) thresholdRow.get("THRESHOLD_TYPE"),
					(Integer) thresholdRow.get("TIME_INTERVAL"), (Integer) thresholdRow.get("THRESHOLD_COUNT"));
		}
	}

	/**
	 * Method for populating the the Profile Entity list.
	 * 
	 * @param entityMapRows
	 *            List of Entity rows
	 * @return Set
	 */
	private Set<Long> getProfileEntityList(Iterator entityMapRows, DataObject profileDataObject) {
		// For each mapped entity, an approved UEBAUniqueEntityADEntityMapping row replaces the id
		// with its AD_ENTITY_ID. Example: entity 5 with an approved mapping to 900 adds 900;
		// without one, 5 is added. An exception returns the ids gathered so far.
		Set<Long> entityList = new HashSet<>();
		try {
			while (entityMapRows.hasNext()) {
				Row entityRow = (Row) entityMapRows.next();
				Criteria criteria=new  Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), entityRow.get("ENTITY_ID"), QueryConstants.EQUAL);
				criteria=criteria.and(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, QueryConstants.EQUAL);
				Row adEntityRow=profileDataObject.getRow("UEBAUniqueEntityADEntityMapping", criteria);
				if(adEntityRow!=null){
					entityList.add((Long)adEntityRow.get("AD_ENTITY_ID"));
				}else{
					entityList.add((Long) entityRow.get("ENTITY_ID"));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return entityList;
	}
	
	/**
	 * Method to add the Entities under the AD Group to the AlertProfile entityList.
	 * 
	 * @param profileDobj
	 *            dataObject for UEBAAlertProfile with entry
	 * @param entitesSet
	 *            Set of entities
	 * @param profileId
	 *            Long profileId
	 */
	public static void includeEntitiesOfADGroups(DataObject profileDobj, Set<Long> entitesSet, Long profileId){
		// Reads this profile's group ids from the DataObject, then runs DomainHandler's query on
		// its own connection and adds column 1 of each result row to the given set. Errors are
		// logged and the set keeps whatever was added. The dataset and connection are closed in
		// finally.
		Connection connection = null;
		DataSet dataset = null;
		try {
			Criteria criteria= new Criteria(Column.getColumn("UEBAAlertProfileADGroupMap", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL);
			Iterator<?> iter = profileDobj.getRows("UEBAAlertProfileADGroupMap", criteria);
			List<Long> adGroupList=new ArrayList<>();
			while(iter.hasNext()){
				adGroupList.add((Long) ((Row) iter.next()).get("GROUP_ID"));
			}
			connection= RelationalAPI.getInstance().getConnection();
			dataset=RelationalAPI.getInstance().executeQuery(DomainHandler.adGroupsEntitiesQuery(adGroupList), connection);
			while(dataset.next()){
				entitesSet.add(dataset.getAsLong(1));
			}
		}catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
	}

	/**
	 * Method for populating the the Profile EntityGroup list.
	 * 
	 * @param entityTypeMapRows
	 *            List of EntityType rows
	 * @return Set
	 */
	private Set<Integer> getProfileEntityGroups(Iterator entityTypeMapRows) {
		// Collects the ENTITY_TYPE values of the given rows, and an empty iterator gives an empty
		// set.
		Set<Integer> entityGroups = new HashSet<>();
		while (entityTypeMapRows.hasNext()) {
			Row entityTypeRow = (Row) entityTypeMapRows.next();
			entityGroups.add((Integer) entityTypeRow.get("ENTITY_TYPE"));
		}
		return entityGroups;
	}


	/**
	 * Method to get the subcategory Ids of the profile
	 * @param profileDobj DataObject of AlertProfile
	 * @param profileId Long Profile id
	 * @return List<Integer>
	 */
	private List<Integer> getProfileSubcategoryIds(DataObject profileDobj,long profileId){
		// Only the first matching UEBAAlertProfileReportMap row is used, and the subcategories of
		// that report are returned. With no report row, or on an error, the list is empty and
		// pruning depends on entities alone.
		List<Integer> list= new ArrayList<>();
		try{
			Row row=profileDobj.getRow("UEBAAlertProfileReportMap", new Criteria(Column.getColumn("UEBAAlertProfileReportMap", "ALERT_PROFILE_ID"), profileId, QueryConstants.EQUAL));
			if(row!=null){
				Iterator rows= profileDobj.getRows("UEBAReportSubCategoryMapping", new Criteria(Column.getColumn("UEBAReportSubCategoryMapping", "UEBA_REPORT_ID"), row.get("UEBA_REPORT_ID"), QueryConstants.EQUAL));
				while(rows.hasNext()){
					row=(Row) rows.next();
					list.add(((Number) row.get("SUB_CATEGORY_ID")).intValue());
				}
			}
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return list;
	}

	/**
	 * Method for updating the profileObject with edited values
	 * 
	 * @param profileId
	 *            Long profileid
	 */
	public void updateProfileMethod(Long profileId) {
		// A one-element list makes the builder reload just this profile, including evicting it if
		// it no longer qualifies.
		List<Long> profileIds = new ArrayList<>();
		profileIds.add(profileId);
		CreateAlertProfileInstance(profileIds); // Method for updating the
												// profileObject with edited
												// values
	}

	/**
	 * Method to get all the defined AnomalyAlertProfile instances
	 */
	public Map<Long, AlertProfile> getAnomlayAlertProfiles() {
		// Returns the live concurrent map, read without the lock.
		return anomalyAlertProfiles;
	}

	/**
	 * Method to get all the defined CardAlertProfile instances
	 */
	public Map<Long, AlertProfile> getCardAlertProfiles() {
		return cardAlertProfiles;
	}

	/**
	 * Method to get the AnomalyAlertProfile object for specified profileId
	 */
	public AlertProfile getAnomlayAlertProfile(Long profileId) {
		return anomalyAlertProfiles.get(profileId);
	}

	/**
	 * Method to get the CardAlertProfile object for specified profileId
	 */
	public AlertProfile getCardAlertProfile(Long profileId) {
		return cardAlertProfiles.get(profileId);
	}

	/**
	 * Method to get AlertProfile object for specified profileId
	 */
	public AlertProfile getAlertProfile(Long profileId) {
		// Waits for any full reload holding the write lock. An id found in both maps resolves to
		// the anomaly profile.
		ALERT_PROFILES_LOCK.readLock().lock();
		AlertProfile profile = anomalyAlertProfiles.get(profileId);
		if (profile == null) {
			profile = cardAlertProfiles.get(profileId);
		}
		ALERT_PROFILES_LOCK.readLock().unlock();
		return profile;
	}

}
