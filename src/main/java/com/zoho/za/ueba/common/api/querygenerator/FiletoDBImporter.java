/*
 * Turns JSON records into delimiter-separated rows and feeds them to per-table NoSqlWriterObject
 * writers, whose data is then loaded into the database. For each table family an init method
 * creates the writer and reads the table's column order from its metadata. The write methods
 * format each record in that order, and the threshold methods report when a writer holds 5000 or
 * more records. The import methods then call dumpDataBase. Writers and column lists live in
 * instance fields, so an init must run before the matching write, count or import call on the same
 * instance.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiletoDBImporter implements Cloneable {
	/**
	 * Record count at which filetoDBDump and the dump...DataToDB checks return true: 4999 gives
	 * false and 5000 gives true.
	 */
	private static final int MAX_BATCH_DUMP_COUNT = 5000;
	
	/**
	 * The constructor reads the field delimiter from this generator; writeAttrInfo puts that
	 * delimiter between the fields of every row.
	 */
	private final QueryGenerator queryGenerator = QueryGeneratorFactory.getInstance().getQueryGenerator();
	
	/**
	 * tableWriterInit creates the user, group and group-member writers, and clone copies them. The
	 * risk, model, cluster and static-group writers have their own init methods and stay shared
	 * after clone.
	 */
	private NoSqlWriterObject userTableDumper, uniqueUserTableDumper, userTempTableDumper, uniqueUserTempTableDumper;
	
	private final String delimiter;
	private final String hexPrepender;
	
	/**
	 * Passed to every writeData call; tableWriterInit sets it to false, the only value assigned to
	 * it in this class.
	 */
	private boolean isBatchEnabled;
	/**
	 * The constructor sets it to empty, and clone() reads it to pick which writers to deep-copy.
	 */
	public String objectType;
	
	private NoSqlWriterObject groupTableDumper, groupTempTableDumper, groupMemberTableDumper, groupMemberTempTableDumper;
	
	private NoSqlWriterObject generalRiskDumper;
	private JSONArray generalRiskCols;
	
	private NoSqlWriterObject modelEntityDumper;
	private JSONArray modelEntityCols;
	
	private NoSqlWriterObject entityClusterDumper;
	private JSONArray entityClusterCols;

	private NoSqlWriterObject staticGroupsDumper, staticGroupsTempDumper, staticGroupMembersDumper;
	private JSONArray staticGroupCols, staticGroupTempCols, staticGroupMemberCols;
	
	/**
	 * Each array holds column names at their table column index, as built by
	 * getTableColumnsByIndex. A null array means the table definition was missing or could not be
	 * read.
	 */
	private JSONArray userCols, uniqueUserCols;
	private JSONArray userTempCols, uniqueUserTempCols;
	private JSONArray groupCols, groupTempCols, groupMemberCols, groupMemberTempCols;
	
	public FiletoDBImporter()
	{
		delimiter = queryGenerator.getFieldDelimiter();
		hexPrepender = queryGenerator.getHexPrepender();
		objectType = "";
	}
	
	/**
	 * Deep-copies only the writers that belong to this instance's objectType; the others and
	 * all column arrays stay shared with the source. If a needed writer was never set up, the
	 * resulting exception is logged and null is returned.
	 */
	@Override
	public FiletoDBImporter clone()
	{
		try
		{
			// super.clone copies every field by reference, so without the copies below the clone
			// would write through the same writers as the source.
			FiletoDBImporter filetoDBImporter = (FiletoDBImporter) super.clone();
			LogWriter.ADSYNC.info("FiletoDBImporter.clone(): " + objectType);
			// Type names are matched case-insensitively, the same way as in tableWriterInit and
			// fillColumns; any other objectType copies no writers.
			if (objectType.equalsIgnoreCase("user") || objectType.equalsIgnoreCase("custom_user"))
			{
				filetoDBImporter.userTableDumper = (NoSqlWriterObject) userTableDumper.clone();
				filetoDBImporter.uniqueUserTableDumper = (NoSqlWriterObject) uniqueUserTableDumper.clone();
				filetoDBImporter.userTempTableDumper = (NoSqlWriterObject) userTempTableDumper.clone();
				filetoDBImporter.uniqueUserTempTableDumper = (NoSqlWriterObject) uniqueUserTempTableDumper.clone();
			}
			else if (objectType.equalsIgnoreCase("group"))
			{
				filetoDBImporter.groupTableDumper = (NoSqlWriterObject) groupTableDumper.clone();
				filetoDBImporter.groupTempTableDumper = (NoSqlWriterObject) groupTempTableDumper.clone();
			}
			else if (objectType.equalsIgnoreCase("groupMember") || objectType.equalsIgnoreCase("primaryGroupAttr"))
			{
				filetoDBImporter.groupMemberTableDumper = (NoSqlWriterObject) groupMemberTableDumper.clone();
				filetoDBImporter.groupMemberTempTableDumper = (NoSqlWriterObject) groupMemberTempTableDumper.clone();
			}
			return filetoDBImporter;
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return null;
	}
	
	/**
	 * This objectType parameter hides the field and does not update it. Each call makes new
	 * writers for the type and leaves the other types' writers as they are.
	 */
	public void tableWriterInit(long domainId, String objectType)
	{
		// Reset on every init, so rows written after this call reach writeData with batching off.
		isBatchEnabled = false;
		if (objectType.equalsIgnoreCase("user") || objectType.equalsIgnoreCase("custom_user"))
		{
			// Per-domain tables carry the domain id in their names, while the main unique-entities
			// table has none. For domain 7 this gives UEBAADUserDetails_7 and
			// UEBAUniqueEntitiesTable_7_temp.
			userTableDumper = new NoSqlWriterObject("UEBAADUserDetails_" + domainId);
			uniqueUserTableDumper = new NoSqlWriterObject("UEBAUniqueEntitiesTable");
			
			userTempTableDumper = new NoSqlWriterObject("UEBAADUserDetails_" + domainId + "_temp");
			uniqueUserTempTableDumper = new NoSqlWriterObject("UEBAUniqueEntitiesTable_" + domainId + "_temp");
		}
		else if (objectType.equalsIgnoreCase("group"))
		{
			groupTableDumper = new NoSqlWriterObject("UEBADomainGroupDetails");
			groupTempTableDumper = new NoSqlWriterObject("UEBADomainGroupDetails_" + domainId + "_temp");
		}
		else if (objectType.equalsIgnoreCase("groupMember") || objectType.equalsIgnoreCase("primaryGroupAttr"))
		{
			groupMemberTableDumper = new NoSqlWriterObject("UEBADomainGroupMemberDetails");
			groupMemberTempTableDumper = new NoSqlWriterObject("UEBADomainGroupMemberDetails_" + domainId + "_temp");
		}
		
		// Column lists are loaded for the same type name that chose the writers above.
		fillColumns(domainId, objectType);
	}
	
	private void fillColumns(Long domainId, String objectType)
	{
		// Each list is fetched only while its field is still null. Once loaded it stays fixed for
		// this instance and its clones, whatever domainId later calls pass.
		if (objectType.equalsIgnoreCase("user") || objectType.equalsIgnoreCase("custom_user"))
		{
			if(userCols == null)
				userCols = getTableColumnsByIndex("UEBAADUserDetails_" + domainId);
			
			if(uniqueUserCols == null)
				uniqueUserCols = getTableColumnsByIndex("UEBAUniqueEntitiesTable");
			
			if(userTempCols == null)
				userTempCols = getTableColumnsByIndex("UEBAADUserDetails_" + domainId + "_temp");
			
			if(uniqueUserTempCols == null)
				uniqueUserTempCols = getTableColumnsByIndex("UEBAUniqueEntitiesTable_" + domainId + "_temp");	
		}
		else if(objectType.equalsIgnoreCase("group"))
		{
			if(groupCols == null)
				groupCols = getTableColumnsByIndex("UEBADomainGroupDetails");
			
			if(groupTempCols == null)
				groupTempCols = getTableColumnsByIndex("UEBADomainGroupDetails_" + domainId + "_temp");
		}
		else if(objectType.equalsIgnoreCase("groupMember") || objectType.equalsIgnoreCase("primaryGroupAttr"))
		{
			if(groupMemberCols == null)
				groupMemberCols = getTableColumnsByIndex("UEBADomainGroupMemberDetails");
			
			if(groupMemberTempCols == null)
				groupMemberTempCols = getTableColumnsByIndex("UEBADomainGroupMemberDetails_" + domainId + "_temp");
		}
	}
	
	/**
	 * These single-table inits replace any earlier writer and reload the column list on every
	 * call, unlike fillColumns.
	 */
	public void generalRiskDumperInit(String tableName) 
	{
		generalRiskDumper = new NoSqlWriterObject(tableName);	
		generalRiskCols = getTableColumnsByIndex(tableName);	
	}
	
	public void modelEntityDumperInit() 
	{
		modelEntityDumper = new NoSqlWriterObject("UEBAClusterModelEntityMapping");	
		modelEntityCols = getTableColumnsByIndex("UEBAClusterModelEntityMapping");	
	}

	public void entityClusterDumperInit() 
	{
		entityClusterDumper = new NoSqlWriterObject("UEBAEntityClusterIndexMapping");	
		entityClusterCols = getTableColumnsByIndex("UEBAEntityClusterIndexMapping");	
	}
	
	public void staticGroupsDumperInit(String tableName) 
	{
		staticGroupsDumper = new NoSqlWriterObject(tableName);
		staticGroupCols = getTableColumnsByIndex(tableName);
	}
	
	public void staticGroupsTempDumperInit(String tableName) 
	{
		staticGroupsTempDumper = new NoSqlWriterObject(tableName);
		staticGroupTempCols = getTableColumnsByIndex(tableName);
	}
	
	public void staticGroupMembersDumperInit(String tableName) 
	{
		staticGroupMembersDumper = new NoSqlWriterObject(tableName);
		staticGroupMemberCols = getTableColumnsByIndex(tableName);
	}
	
	public JSONArray getTableColumnsByIndex(String tableName) 
	{
		try 
		{
		  // Reads the table's metadata; an unknown table name yields null here rather than an
		  // exception.
		  TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName); 
		  if (td == null) 
		  { 
		   return null; 
		  } 
		  JSONArray columns = new JSONArray();
		  List<String> cols = td.getColumnNames();
		  for(String col : cols) 
		  { 
		   // Each name goes to its column index, not to its list position. If indexes skip a
		   // position, org.json pads the gap with JSONObject.NULL: indexes 1 and 2 give [null,
		   // "A", "B"].
		   columns.put(td.getColumnIndex(col), col);
		  }
		  return columns;
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		// Reached after a metadata failure has been logged, so callers cannot tell it apart from a
		// missing table.
		return null;
	}
	
	/**
	 * Returns false after logging when columns is null, when colsData lacks one of the column
	 * names, or when the writer is null or its write throws.
	 */
	private Boolean writeAttrInfo(NoSqlWriterObject writerObject, JSONArray columns, JSONObject colsData) 
	{
		try 
		{
			StringBuilder data = new StringBuilder();
			int noOfCols = columns.length();
			// The loop starts at position 1, so the entry at position 0 is never read. The
			// remaining fields are joined with no trailing delimiter: length 4 gives v1,
			// delimiter, v2, delimiter, v3.
			for (int i = 1; i < noOfCols; i++) 
			{
				// Values are appended in their string form, so a JSON null value is written as the
				// text null.
				data.append(colsData.get(columns.get(i).toString()));
				if ((i + 1) < noOfCols) 
				{
					data.append(delimiter);
				}
			}
			writerObject.writeData(data.toString(), isBatchEnabled);
			return true;
		} 
		catch (Exception ex) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			LogWriter.ADSYNC.severe("BackupUpdater.writeAttrInfo Error while writing to file " + ex);
		}
		return false;
	}
	
	/**
	 * For user types this is true when either the main user writer or the unique-entities writer
	 * has reached the limit. Every type other than user, custom_user or group checks the
	 * group-member writer.
	 */
	public Boolean filetoDBDump(String objectType)
	{
		if(objectType.equalsIgnoreCase("user") || objectType.equalsIgnoreCase("custom_user"))
			return (userTableDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT || uniqueUserTableDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT) ? true : false;
		else if(objectType.equalsIgnoreCase("group"))
			return (groupTableDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT) ? true : false;
		else
			return (groupMemberTableDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT) ? true : false;
	}
	
	/**
	 * Each commit method pairs one writer with the column list loaded for the same table. It
	 * returns writeAttrInfo's result, which is false after any logged failure.
	 */
	public Boolean commitADUserInfo(JSONObject userData)
	{
		try {
			return writeAttrInfo(userTableDumper, userCols, userData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject" + ex);
		}
		return false;
	}

	public Boolean commitUniqueUsersInfo(JSONObject userData)
	{
		try {
			return writeAttrInfo(uniqueUserTableDumper, uniqueUserCols, userData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject" + ex);
		}
		return false;
	}

	public Boolean commitUsersTempInfo(JSONObject userData)
	{
		try {
			return writeAttrInfo(userTempTableDumper, userTempCols, userData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public Boolean commitUniqueUsersTempInfo(JSONObject userData)
	{
		try {
			return writeAttrInfo(uniqueUserTempTableDumper, uniqueUserTempCols, userData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("BackupUpdater.commitObjectVersion Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public Boolean commitDomainGroupInfo(JSONObject userData)
	{
		try {
			return writeAttrInfo(groupTableDumper, groupCols, userData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("FileToDBImporter.commitDomainGroupInfo Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public Boolean commitDomainGroupTempInfo(JSONObject userData)
	{
		try {
			return writeAttrInfo(groupTempTableDumper, groupTempCols, userData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("FileToDBImporter.commitDomainGroupTempInfo Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public Boolean commitDomainGroupMemberInfo(JSONObject userData)
	{
		try {
			return writeAttrInfo(groupMemberTableDumper, groupMemberCols, userData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("FileToDBImporter.commitDomainGroupMemberInfo Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public Boolean commitDomainGroupMemberTempInfo(JSONObject userData)
	{
		try {
			return writeAttrInfo(groupMemberTempTableDumper, groupMemberTempCols, userData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("FileToDBImporter.commitDomainGroupMemberTempInfo Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	/**
	 * Only the two main user writers are written to file here; no method in this class does the
	 * same for the temp or group writers.
	 */
	public void writeBackupDataToFile()
	{
		userTableDumper.writeToFile();
		uniqueUserTableDumper.writeToFile();
	}
	
	public void importBackupDataToDB()
	{
		// The unique-entities data is loaded before the per-domain user data, while
		// importTempUsersDataToDB loads the per-domain temp table first.
		uniqueUserTableDumper.dumpDataBase();
		userTableDumper.dumpDataBase();
	}
	
	public void importTempUsersDataToDB()
	{
		userTempTableDumper.dumpDataBase();
		uniqueUserTempTableDumper.dumpDataBase();
	}
	
	/**
	 * The import calls have no catch, so if the matching init never ran, the null writer surfaces
	 * as an uncaught NullPointerException.
	 */
	public void importGroupDataToDB()
	{
		groupTableDumper.dumpDataBase();
	}
	
	public void importTempGroupsDataToDB()
	{
		groupTempTableDumper.dumpDataBase();
	}
	
	public void importGroupMemberDataToDB()
	{
		groupMemberTableDumper.dumpDataBase();
	}
	
	public void importTempGroupMembersDataToDB()
	{
		groupMemberTempTableDumper.dumpDataBase();
	}
	
	/**
	 * Writes one row to whichever table generalRiskDumperInit named. Before that init the columns
	 * are null, so the call logs and returns false.
	 */
	public Boolean generalRiskWriteInfo(JSONObject riskData)
	{
		try 
		{
			return writeAttrInfo(generalRiskDumper,generalRiskCols,riskData);
		}
		catch (Exception ex) 
		{
			LogWriter.ADSYNC.severe("Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public void generalRiskDataToDB()
	{
		generalRiskDumper.dumpDataBase();
	}

	/**
	 * Returns the live writer, not a copy, so the caller shares its record count and state with
	 * this importer.
	 */
	public NoSqlWriterObject getGeneralRiskDumper()
	{
		return generalRiskDumper;
	}
	
	public Boolean modelEntityWriteInfo(JSONObject entityData)
	{
		try 
		{
			return writeAttrInfo(modelEntityDumper,modelEntityCols,entityData);
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe("Error in FiletoDBImporter.modelEntityWriteInfo()" + ex);
		}
		return false;
	}
	public void modelEntityDataToDB()
	{
		modelEntityDumper.dumpDataBase();
	}
	public NoSqlWriterObject modelEntityDumper()
	{
		return modelEntityDumper;
	}
	
	/**
	 * Only reads the writer's count; reaching 5000 does not reset it.
	 */
	public Boolean dumpModelEntityDataToDB()
	{
		return modelEntityDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT ? true : false;
	}
	/**
	 * Throws NullPointerException if modelEntityDumperInit has not run, because the writer field
	 * is still null.
	 */
	public int getModelEntityCount()
	{
		return modelEntityDumper.noOfRecords;
	}
	
	public Boolean entityClusterWriteInfo(JSONObject entityData)
	{
		try 
		{
			return writeAttrInfo(entityClusterDumper,entityClusterCols,entityData);
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe("Error in FiletoDBImporter.clusterModelEntityWriteInfo()" + ex);
		}
		return false;
	}
	public void entityClusterDataToDB()
	{
		entityClusterDumper.dumpDataBase();
	}
	public NoSqlWriterObject entityClusterDumper()
	{
		return entityClusterDumper;
	}
	
	public Boolean dumpEntityClusterDataToDB()
	{
		return entityClusterDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT ? true : false;
	}
	
	public int getEntityClusterCount()
	{
		return entityClusterDumper.noOfRecords;
	}
	
	public Boolean commitStaticGroupInfo(JSONObject staticGroupData)
	{
		try {
			return writeAttrInfo(staticGroupsDumper, staticGroupCols, staticGroupData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("FiletoDBImporter.commitStaticGroupInfo Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public Boolean commitStaticGroupInfoTemp(JSONObject staticGroupData)
	{
		try {
			return writeAttrInfo(staticGroupsTempDumper, staticGroupTempCols, staticGroupData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("FiletoDBImporter.commitStaticGroupInfoTemp Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public Boolean commitStaticGroupMemberInfo(JSONObject staticGroupMemberData)
	{
		try {
			return writeAttrInfo(staticGroupMembersDumper, staticGroupMemberCols, staticGroupMemberData);
		}
		catch (Exception ex)
		{
			LogWriter.ADSYNC.severe("FiletoDBImporter.commitStaticGroupMemberInfo Error while forming JSONObject" + ex);
		}
		return false;
	}
	
	public NoSqlWriterObject getStaticGroupsDumper()
	{
		return staticGroupsDumper;
	}
	
	public NoSqlWriterObject getStaticGroupsTempDumper()
	{
		return staticGroupsTempDumper;
	}
	
	public NoSqlWriterObject getStaticGroupMembersDumper()
	{
		return staticGroupMembersDumper;
	}
	
	/**
	 * The count getters read noOfRecords directly, so the matching static-group init must have run
	 * first.
	 */
	public int getStaticGroupsCount()
	{
		return staticGroupsDumper.noOfRecords;
	}
	
	public int getStaticGroupsTempCount()
	{
		return staticGroupsTempDumper.noOfRecords;
	}
	
	public int getStaticGroupMembersCount()
	{
		return staticGroupMembersDumper.noOfRecords;
	}

	/**
	 * Uses the same 5000-record threshold as the other checks, each applied to a single
	 * static-group writer.
	 */
	public Boolean dumpStaticGroupsDataToDB()
	{
		return staticGroupsDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT ? true : false;
	}

	public Boolean dumpStaticGroupsTempDataToDB()
	{
		return staticGroupsTempDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT ? true : false;
	}
	
	public Boolean dumpStaticGroupMembersDataToDB()
	{
		return staticGroupMembersDumper.noOfRecords >= MAX_BATCH_DUMP_COUNT ? true : false;
	}
}
