/*
 * Reads and writes the ML model tables for anomaly analytics and turns their rows into model
 * objects. Base models come from ModelTable joined with the subcategory's pivot columns. The
 * public buildBaseModel overloads turn a database Row or a JSONObject into arguments for one
 * shared private builder, which picks the model class from the algorithm ID and maps encoding and
 * priority IDs to enums. Inner model IDs and cluster model file names are read from a Redis hash
 * first, with the database as fallback and the hash refilled on a database hit. splitBasemodels
 * breaks a Markov base model into adjacent feature pairs, creating or reusing child base models
 * and recording parent-child mappings; most methods log their own exceptions and return a default
 * value instead of throwing.
 */
package com.zoho.za.ueba.server.analytics.ml;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zoho.za.ano.ml.executor.AnomalyAnalyser;
import com.zoho.za.ano.ml.model.Model.EncodingScheme;
import com.zoho.za.ano.ml.model.Model.Priority;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.constants.UEBAColumnType;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.redis.JedisPoolHandler;
import com.zoho.za.ueba.common.redis.RedisUtil;
import com.zoho.za.ueba.server.analytics.nonml.NonMLObject;
import com.zoho.za.ueba.server.anomalydumper.Dumper;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import redis.clients.jedis.Jedis;

import static com.zoho.za.ueba.common.api.log.LogWriter.EXCEPTION;
import static com.zoho.za.ueba.common.api.log.LogWriter.GENERAL;
import static com.zoho.za.ueba.common.api.log.LogWriter.ML;

/**
 * Handles adding to and getting data from DB
 * 
 *
 */
public class DBServerUtil {

	private DBServerUtil() {
		// Restrict creating instance for this class
	}


	/**
	 * Returns the ID of a live base model matching the JSON's subcategory, algorithm, encoding
	 * scheme, feature list and priority, creating one if none exists. ENTITY_MAPPING is stored on
	 * insert but is not part of the match, so two requests that differ only in it share one row.
	 * Returns 0 when a required key is missing or persistence fails, since the exception is logged
	 * and swallowed.
	 */
	public static int addNewBaseModel(JSONObject baseModelObject) {

	
		int baseModelID = 0;

		try {

			int subCategoryID=baseModelObject.getInt("SUB_CATEGORY_ID");

			int algorithmID=baseModelObject.getInt("ALGORITHM_ID");

			int encodingSchemeID=baseModelObject.getInt("ENCODING_SCHEME_ID");

			// FEATURE_LIST is the only optional key; when it is absent, both the lookup and the
			// new row use null for it.
			String featureList=baseModelObject.optString("FEATURE_LIST",null);
                   
			int priorityID = baseModelObject.getInt("PRIORITY_ID");

			String entityMapping = baseModelObject.getString("ENTITY_MAPPING");

			Criteria subCategoryCriteria = new Criteria(Column.getColumn("ModelTable","SUB_CATEGORY_ID"),subCategoryID,0);
			Criteria algorithmCriteria = new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"),algorithmID,0);
			Criteria encodingCriteria = new Criteria(Column.getColumn("ModelTable", "ENCODING_SCHEME_ID"),encodingSchemeID,0);
			Criteria featureListCriteria = new Criteria(Column.getColumn("ModelTable", "FEATURE_LIST"),featureList,0);
			Criteria priorityCriteria = new Criteria(Column.getColumn("ModelTable", "PRIORITY_ID"),priorityID,0);
			Criteria deleteCriteria = new Criteria(Column.getColumn("ModelTable", "IS_DELETED"),false,0);

			// All six conditions must hold, so only a non-deleted row with identical attributes
			// counts as an existing match.
			Criteria rowCriteria = subCategoryCriteria.and(algorithmCriteria).and(encodingCriteria).and(featureListCriteria).and(priorityCriteria).and(deleteCriteria);
			 
			DataObject dataObject = CommonUtil.getPersistence().get("ModelTable", rowCriteria);
			// A match is reused: its ID is returned and the row is written back with IS_DELETED
			// set to false.
			if(!dataObject.isEmpty()) {
				// If several rows match, the first row returned by the persistence layer supplies
				// the ID.
				Row row = dataObject.getFirstRow("ModelTable");
				baseModelID = (int) row.get("BASE_MODEL_ID");
				row.set("IS_DELETED", false);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
			else{
			// No match, so a fresh row is built; IS_PREDEFINED_MODEL is always false here, and
			// IS_DELETED and IS_ENABLED are not set by this code.
			dataObject = CommonUtil.getPersistence().constructDataObject();
			Row row = new Row("ModelTable");
			row.set("SUB_CATEGORY_ID", subCategoryID);
			row.set("ALGORITHM_ID", algorithmID);
			row.set("ENCODING_SCHEME_ID", encodingSchemeID);
			row.set("FEATURE_LIST", featureList);
			row.set("PRIORITY_ID", priorityID);
			row.set("IS_PREDEFINED_MODEL", false);
			row.set("ENTITY_MAPPING", entityMapping);
			
			dataObject.addRow(row);

			CommonUtil.getPersistence().add(dataObject);

			// The new ID is read from the row's first column only after the add call has run,
			// which is why this read comes last.
			baseModelID = (int) row.get(1);
			}
		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}
		return baseModelID;
	}

	
	/**
	 * Convenience overload: -1 turns off the BASE_MODEL_ID filter, so every enabled, non-deleted
	 * model of the subcategory is built.
	 */
	public static List<UEBAModelObject> buildBaseModels(int subCategoryID) {
		   return buildBaseModels(subCategoryID, -1);
	}
	/**
	 * Builds model objects for a subcategory's enabled, non-deleted base models, optionally
	 * narrowed to one base model. One query fetches the models together with the subcategory's
	 * pivot columns, and the loop then finds the TIME pivot column name in memory and passes it as
	 * each model's time field. Returns an empty list when nothing matches, and a partial list if
	 * an exception stops the loop partway.
	 */
	public static List<UEBAModelObject> buildBaseModels(int subCategoryID, int baseModelId) {

		List<UEBAModelObject> uebaModelObjects = new ArrayList<UEBAModelObject>();

		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));

			query.addSelectColumn(Column.getColumn("ModelTable", "*"));
			// Pivot and column rows are selected so the in-memory lookups below can read them from
			// the same DataObject without another query.
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "*"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAColumns","COLUMN_TYPE"));
			query.addJoin(new Join("ModelTable","UEBAPivotColumns",new String[]{"SUB_CATEGORY_ID"},new String[]{"SUB_CATEGORY_ID"},1));
			query.addJoin(new Join("UEBAPivotColumns","UEBAColumns",new String[]{"COLUMN_ID"},new String[]{"COLUMN_ID"},1));
			
			Criteria crit = new Criteria(Column.getColumn("ModelTable", "SUB_CATEGORY_ID"),subCategoryID, 0);
			if(baseModelId != -1) {
			    crit = crit.and(new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"),baseModelId, 0));
			}
			crit = crit.and( new Criteria(Column.getColumn("ModelTable", "IS_DELETED"),false, 0));
			crit = crit.and(new Criteria(Column.getColumn("ModelTable", "IS_ENABLED"),true, 0));
			// Restricts the joined column rows to the TIME type or null, so the pivot columns left
			// to inspect are the candidates for the time field.
			Criteria columnCrit = new Criteria(Column.getColumn("UEBAColumns", "COLUMN_TYPE"), new Integer[]{UEBAColumnType.TIME.getType(),null}, 8);
			
			query.setCriteria(crit.and(columnCrit));
			
			DataObject dobj = CommonUtil.getPersistence().get(query);
		
			if(!dobj.isEmpty()) {
				
			
					// One pass per base model row; a model whose subcategory has no TIME pivot
					// column keeps the literal default "TIME".
					Iterator<?> iter = dobj.getRows("ModelTable");
					while(iter.hasNext()) {
						Row baseModelRow = (Row) iter.next();
						String timeField = "TIME";
						crit = new Criteria(Column.getColumn("UEBAPivotColumns","SUB_CATEGORY_ID"),baseModelRow.get("SUB_CATEGORY_ID"), 0);
						// crit is reused here as an in-memory filter over the fetched rows; the
						// database criteria were already applied by the query.
						Iterator<?> itr = dobj.getRows("UEBAPivotColumns", crit);
						while(itr.hasNext()) {
							Row pivotColumnRow = (Row) itr.next();
							crit = new Criteria(Column.getColumn("UEBAColumns","COLUMN_ID"),pivotColumnRow.get("COLUMN_ID"), 0);
							Integer columnType = ((Integer)dobj.getRow("UEBAColumns",crit).get("COLUMN_TYPE"));
							
							// If more than one pivot column has TIME type, the last one iterated
							// wins.
							if(columnType.equals(UEBAColumnType.TIME.getType())) {
								timeField = (String) pivotColumnRow.get("COLUMN_NAME");
							}
						}
						
						// subCategoryID comes from the argument, not the row; they are equal
						// because the query filtered on it.
						UEBAModelObject uebaModelObject = buildBaseModel(subCategoryID, baseModelRow, timeField);
						uebaModelObjects.add(uebaModelObject);
					}
				
			}

		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}
		return uebaModelObjects;
	}

	/**
	 * Fetches the ModelTable row for an ID whatever its deleted or enabled flags are; returns null
	 * when the row is absent or on error.
	 */
	public static Row getBaseModelRow(long baseModelID) {

		Row baseModelRow = null;

		try {
			Criteria cri = new Criteria(Column.getColumn("ModelTable", "BASE_MODEL_ID"),baseModelID,0);
			DataObject dataObject = CommonUtil.getPersistence().get("ModelTable", cri);
			if(!dataObject.isEmpty()) {
				baseModelRow = dataObject.getFirstRow("ModelTable");
			}

		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}

		return baseModelRow;

	}

	/**
	 * Unpacks a ModelTable row into the shared builder. A null numeric column or a null
	 * FEATURE_LIST makes the unboxing cast or toString throw, which is logged and leads to a null
	 * return.
	 */
	public static UEBAModelObject buildBaseModel(int subCategoryID, Row row,String timeField) {

		UEBAModelObject uebaModelObject= null;

		try {

			int algorithmID = (int) row.get("ALGORITHM_ID");
			int baseModelID = (int) row.get("BASE_MODEL_ID");
			int encodingSchemeID= (int) row.get("ENCODING_SCHEME_ID");
			int priorityID= (int) row.get("PRIORITY_ID");
			boolean  isPredefinedModel= (boolean) row.get("IS_PREDEFINED_MODEL");
			String featureString=row.get("FEATURE_LIST").toString();
			
			uebaModelObject = buildBaseModel(subCategoryID, algorithmID, baseModelID, encodingSchemeID, priorityID, featureString, (String)row.get("ENTITY_MAPPING"), timeField, isPredefinedModel);

		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}

		return uebaModelObject;
	}
	
	/**
	 * JSON counterpart of the Row overload; every key, including TimeField, is required, so any
	 * missing one makes its get call throw and the method return null.
	 */
	public static UEBAModelObject buildBaseModel(int subCategoryID, JSONObject baseModelObject) {

		UEBAModelObject uebaModelObject= null;

		try {
			int algorithmID = baseModelObject.getInt("ALGORITHM_ID");
			int baseModelID = baseModelObject.getInt("BASE_MODEL_ID");
			int encodingSchemeID= baseModelObject.getInt("ENCODING_SCHEME_ID");
			int priorityID= baseModelObject.getInt("PRIORITY_ID");
			boolean  isPredefinedModel= baseModelObject.getBoolean("IS_PREDEFINED_MODEL");
			String featureString=baseModelObject.getString("FEATURE_LIST");
			
			uebaModelObject = buildBaseModel(subCategoryID, algorithmID, baseModelID, encodingSchemeID, priorityID, featureString, baseModelObject.getString("ENTITY_MAPPING"), baseModelObject.getString("TimeField"), isPredefinedModel);

		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}

		return uebaModelObject;
	}

	/**
	 * Shared builder. algorithmID selects the class: 1 gives RPCAObject, 2 MarkovObject, 0
	 * NonMLObject (which also receives the encoding ID) and 3 EMAObject. Any other ID leaves the
	 * object null, so the first setter call throws, the error is logged and null is returned.
	 */
	private static UEBAModelObject buildBaseModel(int subCategoryID, int algorithmID, int baseModelID, int encodingSchemeID, int priorityID, String featureString, String entityMapField, String timeField, boolean isPredefinedModel) {

		UEBAModelObject uebaModelObject= null;

		try {

			if (algorithmID == 1) {
				uebaModelObject = new RPCAObject();
			} else if (algorithmID == 2) {
				uebaModelObject = new MarkovObject();
			}else if (algorithmID == 0){
				uebaModelObject = new NonMLObject(encodingSchemeID);
			} else if (algorithmID == 3) {
				uebaModelObject = new EMAObject();
			}
			ML.fine("Base model ID - "+baseModelID);
			uebaModelObject.setBaseModelID(baseModelID);
			
			uebaModelObject.setEntityField(entityMapField);

			uebaModelObject.setAnalyticsID(subCategoryID);
			
			uebaModelObject.setIsPredefinedModel(isPredefinedModel);

			// Encoding IDs 0 to 3 map to NULL, TIME, TIME_PROCESS and TIME_EVENT; any other value
			// leaves the scheme unset without error.
			switch(encodingSchemeID) {

			case 0 : uebaModelObject.setEncodingScheme(EncodingScheme.NULL);
			break;

			case 1 : uebaModelObject.setEncodingScheme(EncodingScheme.TIME);
			break;

			case 2 : uebaModelObject.setEncodingScheme(EncodingScheme.TIME_PROCESS);
			break;

			case 3 : uebaModelObject.setEncodingScheme(EncodingScheme.TIME_EVENT);
			break;

			}

			// Priority IDs 0 and 4 both map to VERY_LOW, 1 to HIGH, 2 to MEDIUM and 3 to LOW;
			// other values leave the priority unset.
			switch(priorityID) {

			case 0 : uebaModelObject.setPriority(Priority.VERY_LOW);
			break;

			case 1 : uebaModelObject.setPriority(Priority.HIGH);
			break;

			case 2 : uebaModelObject.setPriority(Priority.MEDIUM);
			break;

			case 3 : uebaModelObject.setPriority(Priority.LOW);
			break;

			case 4 : uebaModelObject.setPriority(Priority.VERY_LOW);
			break;

			}

			// Features are split on commas without trimming, so "a,b" adds a and b, while "a, b"
			// adds "a" and " b" with its leading space.
			String[] featureList = featureString.split(",");

			for(String feature: featureList) {

				uebaModelObject.addField(feature);

			}

			uebaModelObject.setTimeField(timeField);

		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}

		return uebaModelObject;

	}

	/**
	 * Looks up the inner model ID for a base model and entity, trying the Redis hash
	 * InnerModelTable before the database. The Redis key combines only the base model and entity
	 * IDs, while the database query also filters on entityType. Returns an empty string when no
	 * row exists or on error.
	 */
	public static String getInnerModelID(long baseModelID, long entityID, int entityType) {

		String innerModelID = "";
                Jedis jedis = null;

		try {
                    jedis = RedisUtil.getJedisConnection();
                    String jedisValue = null;
                    if (jedis != null) {
                        // A Redis failure is logged at info level and treated as a miss, so the
                        // database lookup still runs.
                        try {
                        jedisValue = jedis.hget("InnerModelTable", RedisUtil.getHashCaseString(String.valueOf(baseModelID), String.valueOf(entityID)));
                        GENERAL.fine("getInnerModelID() from jedis:  baseModelID - "+baseModelID+", entityID - "+entityID+", jedisValue - " + jedisValue);
                        } catch(Exception e) {
                            GENERAL.info("Exception while getting innerModelID from redis: "+e.getMessage());
                        }
                    } 
                    if (jedisValue != null) {
                        innerModelID = jedisValue;
                    } else {
                        Criteria baseModelCri = new Criteria(Column.getColumn("InnerModelTable", "BASE_MODEL_ID"),baseModelID,0);
                        Criteria entityIDCri = new Criteria(Column.getColumn("InnerModelTable", "ENTITY_ID"),entityID,0);
                        Criteria entityTypeCri = new Criteria(Column.getColumn("InnerModelTable", "ENTITY_TYPE"),entityType,0);
                        DataObject dataObject = CommonUtil.getPersistence().get("InnerModelTable", (baseModelCri.and(entityIDCri)).and(entityTypeCri));
                        if(!dataObject.isEmpty()) {
                            // On a database hit the value is written back to Redis so the next
                            // call can skip the query; a database miss caches nothing, so later
                            // calls query again.
                            innerModelID = dataObject.getFirstValue("InnerModelTable", "MODEL_ID").toString();
                            if (jedis != null) {
                                try {
                                    jedis.hset("InnerModelTable", 
                                        RedisUtil.getHashCaseString(String.valueOf(baseModelID), String.valueOf(entityID)), innerModelID);
                                    GENERAL.fine("In getInnerModelID(): Dump inner models: baseModelID - "+baseModelID+", entityID - "+entityID+", innerModelID - "+innerModelID);
                                } catch(Exception e) {
                                    GENERAL.info("Exception while setting innerModelID to redis hash: "+e.getMessage());
                                }
                            }
                        }
                    }
		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		} finally {
                  // The connection is handed back to the pool in finally on every path, including
                  // when jedis is still null because no connection was obtained.
                  try {
                      JedisPoolHandler.returnRedis(jedis);
                  }catch (Exception e) {
                      EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }

		return innerModelID;
	}

	/**
	 * Stores an inner model ID in the database and then writes it to the Redis hash under the same
	 * key that getInnerModelID reads. The Redis write comes only after the database add returns,
	 * so a failed add skips it.
	 */
	public static void addInnerModelID(long baseModelID, long entityID, int entityType, String innerModelID) {

                Jedis jedis = null;
		try {
                    jedis = RedisUtil.getJedisConnection();
                    DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                    Row row = new Row("InnerModelTable");
                    row.set("BASE_MODEL_ID", baseModelID);
                    row.set("ENTITY_ID", entityID);
                    row.set("ENTITY_TYPE", entityType);
                    row.set("MODEL_ID", innerModelID);
                    dataObject.addRow(row);
                    CommonUtil.getPersistence().add(dataObject);
                    if (jedis != null) {
                        try {
                            jedis.hset("InnerModelTable", 
                                RedisUtil.getHashCaseString(String.valueOf(baseModelID), String.valueOf(entityID)), innerModelID);
                            GENERAL.fine("In addInnerModelID(): Dump inner models: baseModelID - "+baseModelID+", entityID - "+entityID+", innerModelID - "+innerModelID);
                        } catch(Exception e) {
                            GENERAL.info("Exception while setting innerModelID to redis hash: "+e.getMessage());
                        }
                    }
		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		} finally {
                  try {
                      JedisPoolHandler.returnRedis(jedis);
                  }catch (Exception e) {
                      EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }

	}
	
	/**
	 * Delegates entity resolution to EventUserMapping.getEntityDetails; on error the empty
	 * JSONObject created first is returned instead.
	 */
	public static JSONObject getIDInfo(JSONObject event, String entityField, String userField, String hostField, int  subCategoryID, int productID) {

		JSONObject  idInfo = new JSONObject();

		try {

			idInfo = EventUserMapping.getEntityDetails(event,subCategoryID,entityField,userField,hostField,productID);
			ML.fine("In getIDInfo() idInfo : "+idInfo);
		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}

		return idInfo;
	}
	
	/**
	 * Loads every cluster model of a subcategory with a joined query and turns each result row
	 * into a ClusterModelObject. The select columns are added in the exact order in which
	 * buildClusterModel reads them by position, so inserting or reordering a column here changes
	 * what each index means.
	 */
	public static List<ClusterModelObject> buildClusterModels(int subCategoryID) {

		List<ClusterModelObject> clusterModelObjects = new ArrayList<ClusterModelObject>();

		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("ClusterModelTable"));
			Join join = new Join("ClusterModelTable", "ClusterInnerModelTable", new String[] { "BASE_MODEL_ID" },
					new String[] { "BASE_MODEL_ID" }, 2);
			query.addJoin(join);
			join = new Join("ClusterInnerModelTable", "UEBAPGModelTable", new String[] { "UNIQUE_ID" },
					new String[] { "CLUSTER_MODEL_ID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ClusterModelTable", "BASE_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("ClusterModelTable", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "PIVOT_FIELD"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "FEATURE_LIST"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "FEATURE_WEIGHTS"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "IS_AGGREGATION_MODEL"));
			query.addSelectColumn(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAPGModelTable", "IS_DYNAMIC_PG_MODEL"));
			query.addSelectColumn(Column.getColumn("UEBAPGModelTable", "MODEL_FILE_NAME"));
			// Rows are sorted on PIVOT_FIELD with the flag set to false, and that row order
			// becomes the order of the returned list.
			query.addSortColumn(new SortColumn(Column.getColumn("ClusterInnerModelTable", "PIVOT_FIELD"), false));

			query.setCriteria(new Criteria(Column.getColumn("ClusterModelTable", "SUB_CATEGORY_ID"),subCategoryID, 0));

			Connection connection = null;
			DataSet dataset = null;

			// The inner try owns the connection and data set and closes them in finally; the outer
			// catch only covers building the query.
			try {
				connection = RelationalAPI.getInstance().getConnection();

				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				while (dataset.next()) {
					ClusterModelObject clusterModelObject = buildClusterModel(dataset);
					clusterModelObjects.add(clusterModelObject);
				}
			} catch (Exception ex) {
				ML.severe(LogWriter.getStackTrace(ex));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}
		return clusterModelObjects;
	}
	
	
	/**
	 * Runs the same joined query as buildClusterModels, filtered to one PG model ID. Every
	 * matching row is built but only the last is kept, so null means there was no match or a
	 * failure before any row was read.
	 */
	public static ClusterModelObject getClusterModelObject(Long pgModelId) {
		ClusterModelObject clusterModelObject = null;

		try {

			SelectQuery query = new SelectQueryImpl(Table.getTable("ClusterInnerModelTable"));
			Join join = new Join("ClusterInnerModelTable", "ClusterModelTable", new String[] { "BASE_MODEL_ID" },
					new String[] { "BASE_MODEL_ID" }, 2);
			query.addJoin(join);
			join = new Join("ClusterInnerModelTable", "UEBAPGModelTable", new String[] { "UNIQUE_ID" },
					new String[] { "CLUSTER_MODEL_ID" }, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("ClusterModelTable", "BASE_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("ClusterModelTable", "SUB_CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "PIVOT_FIELD"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "FEATURE_LIST"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "FEATURE_WEIGHTS"));
			query.addSelectColumn(Column.getColumn("ClusterInnerModelTable", "IS_AGGREGATION_MODEL"));
			query.addSelectColumn(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"));
			query.addSelectColumn(Column.getColumn("UEBAPGModelTable", "IS_DYNAMIC_PG_MODEL"));
			query.addSelectColumn(Column.getColumn("UEBAPGModelTable", "MODEL_FILE_NAME"));
			query.addSortColumn(new SortColumn(Column.getColumn("ClusterInnerModelTable", "PIVOT_FIELD"), false));

			query.setCriteria(new Criteria(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"),pgModelId, 0));

			Connection connection = null;
			DataSet dataset = null;

			try {
				connection = RelationalAPI.getInstance().getConnection();

				dataset = RelationalAPI.getInstance().executeQuery(query, connection);
				while (dataset.next()) {
					clusterModelObject = buildClusterModel(dataset);
				}
			} catch (Exception ex) {
				ML.severe(LogWriter.getStackTrace(ex));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		}
		return clusterModelObject;
	}
	

/**
 * Reads one result row by column position: 1 base model, 2 subcategory, 3 cluster model ID, 4
 * pivot field, 5 features, 6 weights, 7 aggregation flag, 8 PG model ID, 9 dynamic flag, 10
 * optional file name. An exception partway is logged and the partly filled object is still
 * returned, never null.
 */
public static ClusterModelObject buildClusterModel(DataSet dataSet) {

	ClusterModelObject clusterModelObject = new ClusterModelObject();

	try {
	
		int baseModelId = Integer.parseInt(dataSet.getAsString(1));
		clusterModelObject.setBaseModelID(baseModelId);

		int subCategoryId  = Integer.parseInt(dataSet.getAsString(2));
		clusterModelObject.setSubCategoryID(subCategoryId);
		
		long clusterModelId = Long.parseLong(dataSet.getAsString(3));
		clusterModelObject.setClusterModelId(clusterModelId);

		String pivotField = dataSet.getAsString(4);
		clusterModelObject.setPivotField(pivotField);
		
		String featureString = dataSet.getAsString(5);

		String[] featureList = featureString.split(",");

		for(String feature: featureList) {
			clusterModelObject.addField(feature);
		}
		
		String weightString = dataSet.getAsString(6);

		// Weights are comma-separated integers parsed in order, so "3,1,2" adds priorities 3, 1
		// and 2, lining up by index with the feature list; a non-numeric entry stops the filling
		// at that point.
		String[] weightList = weightString.split(",");

		for(String weight: weightList) {
			clusterModelObject.addPriority(Integer.parseInt(weight));
		}
		
		boolean aggregationModel = dataSet.getAsBoolean(7);
		clusterModelObject.setAggregationModel(aggregationModel);
		
		long pgModelId = Long.parseLong(dataSet.getAsString(8));
		clusterModelObject.setPGModelId(pgModelId);
		
		boolean isDynamicPGModel = dataSet.getAsBoolean(9);
		clusterModelObject.setIsDynamicPGModel(isDynamicPGModel);
		// The file name is read only when the result has exactly ten columns, as both queries in
		// this class have.
		if(dataSet.getColumnCount() == 10) {
			String modelId = dataSet.getAsString(10);
			clusterModelObject.setModelFileName(modelId);
		}
		
	} catch (Exception ex) {
		ML.severe(LogWriter.getStackTrace(ex));
	}

	return clusterModelObject;

}

/**
 * Returns the model file name for a PG model, trying the Redis hash UEBAPGModelTable keyed by the
 * PG model ID before the database. An empty string means there is no row, the file name is null,
 * or an error occurred; a null file name is not cached, so such IDs hit the database each time.
 */
public static String getClusterModelFileName(long pgModelId) {
    String modelFileName = "";
    Jedis jedis = null;
    try {
        jedis = RedisUtil.getJedisConnection();
        String jedisValue = null; 
        if (jedis != null) {
            try {
                jedisValue = jedis.hget("UEBAPGModelTable", String.valueOf(pgModelId));
                GENERAL.fine("getClusterInnerModelID() from jedis:  pgModelId - "+pgModelId+", jedisValue - " + jedisValue);
            } catch(Exception e) {
                GENERAL.info("Exception while getting clusterModelFileName from redis: "+e.getMessage());
            }
        }
        if (jedisValue != null) {
            modelFileName = jedisValue;
        } else {
            Criteria criteria = new Criteria(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"), pgModelId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAPGModelTable",criteria);
            if(!dataObject.isEmpty()) {
                Object pgModelFileName = dataObject.getFirstValue("UEBAPGModelTable", "MODEL_FILE_NAME");
                if (pgModelFileName != null) {
                    modelFileName = pgModelFileName.toString();
                    if (jedis != null) {
                        try {
                            jedis.hset("UEBAPGModelTable", String.valueOf(pgModelId), modelFileName);
                            GENERAL.fine("In getClusterModelID(): Dump inner models: pgModelId - "+pgModelId+", modelFileName - "+modelFileName);
                        } catch(Exception e) {
                            GENERAL.info("Exception while setting modelFileName to redis hash: "+e.getMessage());
                        }
                    }
                }
            }
        }
    } catch (Exception ex) {
        ML.severe(LogWriter.getStackTrace(ex));
    } finally {
        try {
            JedisPoolHandler.returnRedis(jedis);
        } catch (Exception e) {
            EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    return modelFileName;
}

/**
 * Updates the file name on an existing UEBAPGModelTable row and then refreshes the Redis entry. No
 * row is inserted for an unknown ID; that case is only logged and Redis is left untouched.
 */
public static void addClusterModelFileName(long pgModelId, String modelFileName) {
    Jedis jedis = null;
    try {
        jedis = RedisUtil.getJedisConnection();
        Criteria criteria = new Criteria(Column.getColumn("UEBAPGModelTable", "PG_MODEL_ID"), pgModelId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("UEBAPGModelTable",criteria);
        if(!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("UEBAPGModelTable");
                row.set("MODEL_FILE_NAME", modelFileName);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
                if (jedis != null) {
                    try {
                        jedis.hset("UEBAPGModelTable", String.valueOf(pgModelId), modelFileName);
                        GENERAL.fine("In addClusterModelID(): Dump inner models: pgModelId - "+pgModelId+", clusterInnerModelID - "+modelFileName);
                    } catch(Exception e) {
                        GENERAL.info("Exception while setting modelFileName to redis hash: "+e.getMessage());
                    }
                }
        } else {
            GENERAL.info("No Cluster Inner model row found for pgModelId: "+pgModelId);
        }
    } catch (Exception ex) {
        ML.severe(LogWriter.getStackTrace(ex));
    } finally {
        try {
            JedisPoolHandler.returnRedis(jedis);
        } catch (Exception e) {
            EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
    
/**
 * Splits a Markov base model into child models over adjacent feature pairs. For fields a, b, c it
 * forms a,b and b,c, and for each pair it plans a new base model, reuses a base model that has no
 * inner model, or, when both exist, only maps the CVs to it. Planned pairs go to
 * AnomalyAnalyser.splitMarkovModel, each returned inner model is stored against its child, and the
 * parent is then linked to its children and deleted and unregistered.
 */
public static void splitBasemodels(List<String> fieldList, String modelId, Long baseModelId, Integer subCategoryID) {
        try{
            
            ML.info("Inside splitBasemodels() : "+fieldList+", subcategory: "+subCategoryID);
            // timeIndex becomes the position of the subcategory's time pivot field in fieldList,
            // or -1 when fieldList does not contain it.
            String timeFIeld = ReportUtil.getPivotField(subCategoryID, UEBAColumnType.TIME.getType());
            int timeIndex = -1;
            if(timeFIeld != "-")
                timeIndex = fieldList.indexOf(timeFIeld);
            Criteria baseModelCriteria = new Criteria(Column.getColumn("UEBACVBaseModelMapping", "BASE_MODEL_ID"), baseModelId, 0);
            // The CVs mapped to the parent are collected once and later mapped to every child,
            // whether new or reused.
            List<Long> cvArray = ReportUtil.getCVs(baseModelCriteria);
            int fieldLen = fieldList.size();
            if(fieldLen > 2){
                List<List<Integer>> splitFieldGroups = new ArrayList<>();
                List<HashMap> baseModelList = new ArrayList<>();
                HashMap<Integer, Boolean> childModelMap = new HashMap<>();
                JSONObject baseModelObject = new JSONObject();
                // Template for the child lookups and inserts: algorithm 2 makes buildBaseModel
                // create a MarkovObject, with encoding 0 and priority 0; only FEATURE_LIST changes
                // per pair.
                baseModelObject.put("SUB_CATEGORY_ID",subCategoryID);
                baseModelObject.put("ALGORITHM_ID",2);
                baseModelObject.put("ENCODING_SCHEME_ID",0);
                baseModelObject.put("PRIORITY_ID",0);
                baseModelObject.put("ENTITY_MAPPING",getBaseModelData(baseModelId).optString("ENTITY_MAPPING",""));
                // Pair i covers fields i-1 and i; a position equal to timeIndex becomes -1 in the
                // index group, while the feature string keeps the field name. With timeIndex 1 and
                // fields a, b, c, the groups are [0,-1] and [-1,2] and the features are a,b and
                // b,c.
                for(int i=1; i<fieldLen;i++){
                    List<Integer> fieldGroup = new ArrayList<>();
                    int f1 = (i-1 == timeIndex) ? -1 : (i-1);
                    int f2 = i == timeIndex ? -1 : i;
                    fieldGroup.add(f1);
                    fieldGroup.add(f2);
                    StringBuilder feature = new StringBuilder();
                    HashMap<String, Object> baseModelMap = new HashMap<>();
                    feature.append(fieldList.get(i-1)).append(",").append(fieldList.get(i));
                    baseModelObject.put("FEATURE_LIST",feature.toString());
                    HashMap<String, Object> modelInfo = isBaseModelAndInnerModelPresent(baseModelObject);
                    Integer existingBaseModelId = (Integer) modelInfo.get("BASE_MODEL_ID");
                    // -1 means no live base model has this exact feature pair yet, so one is
                    // created after the split.
                    if(existingBaseModelId.equals(-1)){
                        baseModelMap.put("feature",feature);
                        baseModelMap.put("createNewBaseModel",true);
                        baseModelList.add(baseModelMap);
                        splitFieldGroups.add(fieldGroup);
                    } else if(!Boolean.parseBoolean(modelInfo.get("IS_INNER_MODEL_PRESENT").toString())){
                        // splitFieldGroups and baseModelList grow together only in the first two
                        // branches, so index i in both lists refers to the same pair.
                        splitFieldGroups.add(fieldGroup);
                        baseModelMap.put("feature",feature);
                        baseModelMap.put("createNewBaseModel",false);
                        baseModelMap.put("baseModelId",existingBaseModelId);
                        baseModelList.add(baseModelMap);
                        childModelMap.put(existingBaseModelId, true);
                    } else {
                        // Both the model and its inner model already exist: no split is needed, so
                        // it is only linked to the CVs and recorded as not split.
                        ReportUtil.createCVBaseModelMapping(existingBaseModelId, cvArray);
                        childModelMap.put(existingBaseModelId, false);
                    }
                }
                int splitSize = baseModelList.size();
                if(splitSize > 0){
                    ML.fine("splitMarkovModel() parameters: "+modelId+", splitFieldGroups: "+splitFieldGroups);
                    List<String> models = AnomalyAnalyser.splitMarkovModel(modelId,splitFieldGroups);
                    // Each returned model at index i is paired by position with baseModelList
                    // entry i; when the list comes back empty, no children are created or given
                    // inner models here.
                    if(models.size() > 0){
                        for(int i=0; i<splitSize; i++){
                            int childModelId;
                            if((boolean) baseModelList.get(i).get("createNewBaseModel")){
                                baseModelObject.put("FEATURE_LIST",baseModelList.get(i).get("feature"));
                                // The new child ID is added to the subcategory held by
                                // CollectionManager and recorded as split for the parent mapping.
                                childModelId = addNewBaseModel(baseModelObject);
                                CollectionManager.getInstance().getSubcategory(subCategoryID).addBaseModel(childModelId);
                                childModelMap.put(childModelId,true);
                            } else {
                                childModelId = (Integer) baseModelList.get(i).get("baseModelId");
                            }
                            ReportUtil.createCVBaseModelMapping(childModelId, cvArray);
                            // Inner models of split children are stored with entity ID and entity
                            // type -1, so getInnerModelID finds them only with those values.
                            addInnerModelID(childModelId, -1,-1,models.get(i));
                        }
                    }
                }
                // These steps run whenever there are more than two fields, even if no pair was
                // split, so the parent is always mapped and then deleted.
                List<Object> list = new ArrayList<>();
                list.add(baseModelId);
                mapSplitBaseModels(baseModelId, childModelMap);
                ReportUtil.deleteAndUnregister(list);
            } else {
                ML.info("Cannot split the chain further since length < 2");
            }
        } catch(Exception e) {
            ML.severe(LogWriter.getStackTrace(e));
        }
}

/**
 * Records parent-to-child links in UEBASplitModelMapping. It first fetches the existing rows for
 * this parent and these children, then adds rows only for children not yet linked, all in a single
 * add call. Existing links keep their old IS_MODEL_SPLIT value.
 */
private static void mapSplitBaseModels(Long parentModelId, HashMap<Integer, Boolean> childModels) {
        try {
            DataObject newDataObj = CommonUtil.getPersistence().constructDataObject();
            Criteria parentModelCriteria = new Criteria(Column.getColumn("UEBASplitModelMapping", "PARENT_MODEL_ID"),parentModelId, 0);
            Criteria childModelCriteria = new Criteria(Column.getColumn("UEBASplitModelMapping", "CHILD_MODEL_ID"), childModels.keySet().toArray(), 8);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBASplitModelMapping", childModelCriteria.and(parentModelCriteria));
            for (Map.Entry<Integer, Boolean> entry : childModels.entrySet()) {
                childModelCriteria = new Criteria(Column.getColumn("UEBASplitModelMapping", "CHILD_MODEL_ID"), entry.getKey(), 0);
                Row row = dataObject.getRow("UEBASplitModelMapping", childModelCriteria);
                if(row == null){
                    Row symParamRow = new Row("UEBASplitModelMapping");
                    symParamRow.set("PARENT_MODEL_ID", parentModelId);
                    symParamRow.set("CHILD_MODEL_ID", entry.getKey());
                    symParamRow.set("IS_MODEL_SPLIT", entry.getValue());
                    newDataObj.addRow(symParamRow);
                }
            }
            CommonUtil.getPersistence().add(newDataObj);
        } catch(Exception e) {
            EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
}

/**
 * Checks whether a live base model with these Markov attributes exists and whether it has an inner
 * model, using the same match as addNewBaseModel minus ENTITY_MAPPING. The loop keeps only the
 * last result row, so with several inner models the reported one comes from the row sorted last.
 * Returns BASE_MODEL_ID -1 and false when nothing matches or the query fails.
 */
private static HashMap isBaseModelAndInnerModelPresent(JSONObject baseModelObject) {
    HashMap<String, Object> modelInfo = new HashMap<>();
    Integer baseModelId = -1;
    Object innerModelId = null;
    try{
                SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
                Join join = new Join("ModelTable", "InnerModelTable", new String[] { "BASE_MODEL_ID" },new String[] { "BASE_MODEL_ID" }, 1);
                query.addJoin(join);
                query.addSelectColumn(Column.getColumn("ModelTable", "BASE_MODEL_ID"));
                query.addSelectColumn(Column.getColumn("InnerModelTable", "MODEL_ID"));
                query.addSortColumn(new SortColumn(Column.getColumn("InnerModelTable", "BASE_MODEL_ID"), false));
                
                int subCategoryID=baseModelObject.getInt("SUB_CATEGORY_ID");
                int algorithmID=baseModelObject.getInt("ALGORITHM_ID");
                int encodingSchemeID=baseModelObject.getInt("ENCODING_SCHEME_ID");
                String featureList=baseModelObject.optString("FEATURE_LIST",null);
                int priorityID = baseModelObject.getInt("PRIORITY_ID");
		Criteria subCategoryCriteria = new Criteria(Column.getColumn("ModelTable","SUB_CATEGORY_ID"),subCategoryID,0);
    		Criteria algorithmCriteria = new Criteria(Column.getColumn("ModelTable", "ALGORITHM_ID"),algorithmID,0);
    		Criteria encodingCriteria = new Criteria(Column.getColumn("ModelTable", "ENCODING_SCHEME_ID"),encodingSchemeID,0);
    		Criteria featureListCriteria = new Criteria(Column.getColumn("ModelTable", "FEATURE_LIST"),featureList,0);
    		Criteria priorityCriteria = new Criteria(Column.getColumn("ModelTable", "PRIORITY_ID"),priorityID,0);
    		Criteria isDeleteCriteria = new Criteria(Column.getColumn("ModelTable", "IS_DELETED"),false,0);
    		Criteria rowCriteria = subCategoryCriteria.and(algorithmCriteria).and(encodingCriteria).and(featureListCriteria).and(priorityCriteria).and(isDeleteCriteria);
    		query.setCriteria(rowCriteria);

		Connection connection = null;
		DataSet dataset = null;

		try {
			connection = RelationalAPI.getInstance().getConnection();

			dataset = RelationalAPI.getInstance().executeQuery(query, connection);
			while (dataset.next()) {
                            baseModelId = (Integer) dataset.getValue(1);
                            innerModelId = dataset.getValue(2);
			}
		} catch (Exception ex) {
			ML.severe(LogWriter.getStackTrace(ex));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}

    } catch(Exception e) {
        ML.severe(LogWriter.getStackTrace(e)); 
    }
    modelInfo.put("BASE_MODEL_ID", baseModelId);
    // Presence is judged only by a non-null MODEL_ID in the last row read.
    modelInfo.put("IS_INNER_MODEL_PRESENT",innerModelId != null ? true : false );
    return modelInfo;
}

/**
 * Queues an anomaly with the Dumper; the JSON is also logged in full at fine level.
 */
public static void dumpAnomalyData(JSONObject processedEvent){
    
    Dumper.addToAnomaliesQueue(processedEvent);
    ML.fine("Need to dump this data to ES : " + processedEvent.toString());
    
}

/**
 * Queues an event on the Dumper's retrain queue; unlike dumpAnomalyData, the event itself is not
 * logged.
 */
public static void dumpDataToESForTraining(JSONObject processedEvent){
    
    Dumper.addToRetrainQueue(processedEvent);
    ML.fine("Need to dump this data to ES for Training: ");

}

/**
 * Hands a count-based event to the Dumper cache and returns whatever that call reports.
 */
public static boolean dumpCountAnomalies(String innerMdlId, JSONObject processedEvent, long aggStartTime){
    ML.fine("Need to dump this data to ES for Count based handling: " + processedEvent.toString());
    return Dumper.addToCntBasedCache(innerMdlId, processedEvent, aggStartTime);
}

/**
 * frequency is only logged; the Dumper receives the inner model ID, the anomaly and the period.
 */
public static boolean dumpSeasonalAnomalies(String innerMdlId, JSONObject anomaly, EMAParameters.Period period, long frequency) {
    
    ML.fine("Need to dumpSeasonalAnomalies data to ES for InnerModels: " + innerMdlId + ":" + frequency);
    return Dumper.addToSeasonalityCache(innerMdlId, anomaly, period);
}

/**
 * Queues aggregated data on the Dumper's PG cluster aggregation queue.
 */
public static void dumpAggDataToESForPGClusterTraining(JSONObject processedEvent){
    
    Dumper.addToPGClusterAggQueue(processedEvent);
    ML.fine("Need to dump this data to ES for Cluster Training: ");

}

/**
 * Queues a cluster template on the Dumper's template queue.
 */
public static void dumpPGClusterTemplates(JSONObject template){
    
    Dumper.addToPGClusterTemplateQueue(template);
    ML.fine("Need to dump this data to ES to track Cluster templates at different times: ");

}

/**
 * Reads selected columns of one base model into a JSON object, which stays empty when the ID is
 * unknown or the query fails. ENCODING_SCHEME_ID is not selected, and a null column leaves its key
 * absent because org.json removes a key that is put with null.
 */
public static JSONObject getBaseModelData(Long baseModelId) {
    
    JSONObject data = new JSONObject();
    
    try {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ModelTable"));
        query.addSelectColumn(Column.getColumn("ModelTable","FEATURE_LIST"));
        query.addSelectColumn(Column.getColumn("ModelTable","ALGORITHM_ID"));
        query.addSelectColumn(Column.getColumn("ModelTable","PRIORITY_ID"));
        query.addSelectColumn(Column.getColumn("ModelTable","IS_PREDEFINED_MODEL"));
        query.addSelectColumn(Column.getColumn("ModelTable","ENTITY_MAPPING"));
        Criteria crit = new Criteria(Column.getColumn("ModelTable","BASE_MODEL_ID"), baseModelId, 0);
        query.setCriteria(crit);
        Connection connection = null;
        DataSet dataset = null;

        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(query, connection);
            // Only the first result row is read, and the null check guards against a missing data
            // set before next is called.
            if (dataset != null && dataset.next()) {
                data.put("FEATURE_LIST", dataset.getValue(1));
                data.put("ALGORITHM_ID", dataset.getValue(2));
                data.put("PRIORITY_ID", dataset.getValue(3));
                data.put("IS_PREDEFINED_MODEL", dataset.getValue(4));
                data.put("ENTITY_MAPPING", dataset.getValue(5));
            }
        } catch(Exception e) {
            EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataset, connection);
	}
	
    }catch(Exception e) {
        EXCEPTION.severe(LogWriter.getStackTrace(e));
    }
    return data;
}

}
