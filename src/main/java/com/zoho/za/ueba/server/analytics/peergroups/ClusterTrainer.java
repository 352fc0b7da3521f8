/*
 * Trains the peer-group cluster models of one subcategory from fetched events and uses their
 * results to lower anomaly scores. trainAndUpdate resolves each event to an entity id, keeps the
 * events each model can use, and either trains, updates or queries the model directly, or, for
 * aggregation models, writes one search document per event that clusterFinalUpdate later
 * aggregates per entity and trains from. Entity-to-cluster assignments and deleted clusters are
 * handed to one EntityClusterHandler per peer-group model. reviseScore picks the best-matching
 * cluster across the eligible models and subtracts a share weighted by cluster size, entity share
 * and similarity. Static group lookups are cached in a static map, while dumped-document counts
 * and cached cluster details live per instance. initialize and finish bracket a run by opening and
 * closing the shared dumper and clearing the caches.
 */
package com.zoho.za.ueba.server.analytics.peergroups;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.util.concurrent.AtomicDouble;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zlabs.ml.clustering.constream.ClusterDetails;
import com.zoho.za.ano.ml.model.Event;
import com.zoho.za.ano.ml.model.Model;
import com.zoho.za.ano.ml.model.Model.EncodingScheme;
import com.zoho.za.ano.ml.model.Model.MLAlgorithm;
import com.zoho.za.ano.ml.model.Model.Priority;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.reports.converters.SysLogSeverityConverter;
import com.zoho.za.ueba.client.api.reports.converters.WindowsSeverityConverter;
import com.zoho.za.ueba.client.api.settings.peergroups.PeerGroupsHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.analytics.AnalyticsReport;
import com.zoho.za.ueba.server.analytics.MLUtil;
import com.zoho.za.ueba.server.analytics.ml.ClusterModelObject;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.analytics.ml.StringPool;
import com.zoho.za.ueba.server.analytics.ml.SubCategory;
import com.zoho.za.ueba.server.analytics.ml.UEBAModelObject;
import com.zoho.za.ueba.server.anomalydumper.Dumper;
import com.zoho.za.ueba.server.anomalydumper.EsIndices;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;
import com.zoho.za.ueba.server.users.EventUserMapping;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.cardinality.Cardinality;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHits;
import org.json.JSONObject;

public class ClusterTrainer
{
	/**
	 * Opens the shared EntityClusterDumper that dumpOutdatedClustersToFile writes through;
	 * finish() closes the same instance.
	 */
	public static void initialize()
	{
		EntityClusterDumper.getInstance().initialize();
	}
	/**
	 * Closes the dumper, drops the cached handlers and replaces the static membership cache, so
	 * the next run reads static group memberships from the database again.
	 */
	public static void finish()
	{
		EntityClusterDumper.getInstance().closeDumper();
		EntityClusterHandler.clearCache();
		ClusterTrainer.staticPGUserClusterMap=new ConcurrentHashMap<>();
	}
	/**
	 * Cache from entity id to the cluster indices of the static groups it belongs to, shared by
	 * every instance. Only non-null results are stored, so an entity with no groups is queried
	 * again on each lookup.
	 */
	private static Map<Long,List<Long>> staticPGUserClusterMap=new ConcurrentHashMap<>();
	private int subCategoryId;
	private int productId;
	/**
	 * Running total of fetched days trained, read from storage in the batch constructor and
	 * written back in trainAndUpdate; reviseScore compares the stored value with
	 * CLUSTER_TRAIN_UPTO.
	 */
	private int clusterTrainingCount;
	private boolean isPGEnabledForReport;
	private boolean isDynamicPGEnabled;
	private boolean isStaticPGEnabled;
	private long scheduleStartTime;
	private boolean isRealTimeProcess;
	private boolean catchUpProcess;
	private Map<String,String> mlFieldsMapping=null;
	private Map<Long, EntityClusterHandler> entityClusterHandlerMap=null;
	/**
	 * Number of aggregation documents this instance has written per peer-group model in the
	 * current run; waitForPGClusterAggIndexing compares it with the indexed count, and
	 * clusterFinalUpdate removes the entry afterwards.
	 */
	private Map<Long, Long> pgClusterAggEventsDumped = new ConcurrentHashMap<>();
	/**
	 * Peer-group model id to EVENT_INDEX to the cluster details found for that event, filled when
	 * trainAndUpdate runs without ML training and read by reviseScore; cleared only by
	 * clearClusterDetailsCache.
	 */
	private Map<Long, Map<String, List<ClusterDetails>>> pgModelVsDetails = new ConcurrentHashMap<>();
	private final Logger logger;
	/**
	 * Batch constructor. Reads the three peer-group switches, then loads the handlers, field
	 * mapping, product id and training count only when training is configured; otherwise those
	 * fields stay null or zero and the methods that need them return before using them.
	 */
	public ClusterTrainer(int subCategoryId,AnalyticsReport analyticsReport,Logger logger)
	{
		this.subCategoryId = subCategoryId;
		this.isPGEnabledForReport = ReportUtil.isPGEnabled(subCategoryId);
		this.isDynamicPGEnabled = PeerGroupsHandler.getPGStatus("IS_DYNAMIC_PG_ENABLED");
		this.isStaticPGEnabled = PeerGroupsHandler.getPGStatus("IS_STATIC_PG_ENABLED");
		if(isPGTrainingConfigured())
		{
			entityClusterHandlerMap=EntityClusterHandler.getEntityClusterMappings(subCategoryId);
			productId=analyticsReport.queryMappingReport.getProductId();
			clusterTrainingCount=AnalyticsUtil.getClusterTrainingCount(subCategoryId);
			mlFieldsMapping =  analyticsReport.fields;
			// Every aggregation document written in this run carries this stamp, and
			// getPGClusterAggItemsCountAfterRefresh counts documents by it.
			scheduleStartTime = System.currentTimeMillis();
		}
		this.logger=logger;
	}
	/**
	 * Real-time constructor. The peer-group switches keep their default false, so
	 * isPGTrainingConfigured() is false and entityClusterHandlerMap stays null: trainAndUpdate
	 * returns at once, reviseScore only copies the raw score, and clusterFinalUpdate skips every
	 * model.
	 */
	public ClusterTrainer(int subCategoryId,Logger logger,Long rtaScheduleStartTime)
	{
		this.subCategoryId = subCategoryId;
		this.logger=logger;
		this.scheduleStartTime=rtaScheduleStartTime;
		isRealTimeProcess=true;
	}
	/**
	 * Training needs the report-level switch and at least one of the dynamic or static switches.
	 */
	private boolean isPGTrainingConfigured()
	{
		return isPGEnabledForReport && (isDynamicPGEnabled || isStaticPGEnabled);
	}
	private boolean isDynamicPGEnabled()
	{
		return isDynamicPGEnabled;
	}
	private boolean isStaticPGEnabled()
	{
		return isStaticPGEnabled;
	}
	/**
	 * Resets the run stamp; documents written before a reset no longer match the term counted in
	 * getPGClusterAggItemsCountAfterRefresh.
	 */
	public void setScheduleStartTime()
	{
		scheduleStartTime=System.currentTimeMillis();
	}
	public void setRealTimeProcess(boolean realTimeProcess)
	{
		this.isRealTimeProcess=realTimeProcess;
	}
	public void setCatchUpProcess(boolean catchUpProcess)
	{
		this.catchUpProcess=catchUpProcess;
	}
	/**
	 * For each enabled cluster model, builds the training events and a parallel list of entity
	 * ids, splits static-model events into batches, and per batch either dumps aggregation
	 * documents or calls the model: update when isMLTraining is true and a model file exists,
	 * findPeerGroups (caching details for reviseScore) when it is false, or train when no file
	 * exists yet. Any exception is logged and ends the remaining models for this call.
	 */
	public void trainAndUpdate(List<Event> eventList, int eventFetchedDays, boolean isMLTraining)
	{
		try
		{
			if(!isPGTrainingConfigured())
			{
				return;
			}
			long totalStartTime=System.currentTimeMillis();
			SubCategory subCategory = CollectionManager.getInstance().getSubcategory(subCategoryId);
			Map<Long,ClusterModelObject>  clusterModelMap = subCategory.getClusterModelMap();
			logger.info("Going to train cluster for subCategoryId: "+subCategory.getSubCategoryID()+" events count: "+eventList.size());
			for(Entry<Long,ClusterModelObject> mapEntry : clusterModelMap.entrySet())
			{
				long startTime=System.currentTimeMillis();
				ClusterModelObject clusterModelObject = mapEntry.getValue();
				boolean isDynamicPGModel=clusterModelObject.isDynamicPGModel();
				// A static model is skipped when static groups are switched off, a dynamic one
				// when dynamic groups are off.
				if((isDynamicPGModel && !isDynamicPGEnabled())||(!isDynamicPGModel && !isStaticPGEnabled()))
				{
					continue;
				}
				int subCategoryId=clusterModelObject.getSubCategoryID();
				long pgModelId=clusterModelObject.getPGModelId();
				String modelFileName = DBServerUtil.getClusterModelFileName(pgModelId);
				EntityClusterHandler entityClusterHandler = entityClusterHandlerMap.get(pgModelId);
				entityClusterHandler.setRealTimeProcess(isRealTimeProcess);
				String pivotField = clusterModelObject.getPivotField();
				// EVENT_INDEX is the position in the full eventList, counted also for skipped
				// events, so the same event gets the same index for every model and reviseScore
				// can find its cached details.
				Integer eventIndex = 0;
				List<Event> trainingEvents = new ArrayList<>();
				List<Long> entityIds = new ArrayList<>();
				Map<String,List<Long>> userClusterMap=new HashMap<>();
				Map<Long,Set<Long>> entityIdVsClusterIndices=new HashMap<>();
				StringPool stringPool=new StringPool();
				JSONObject uniqueEntityInfo=new JSONObject();
				
				// Maps both the DNS name and the plain domain name to the flat name, so the DOMAIN
				// field of every event is normalised to one form. The table is read again for each
				// cluster model; if reading fails, events keep their original DOMAIN.
				HashMap<String,String> domainXNameVsDomainFlatName = new HashMap<String,String>();
				try
				{
					DataObject dObj = CommonUtil.getPersistence().get("ADSDomainConfiguration",(Criteria) null);
					Iterator<?> itr = dObj.getRows("ADSDomainConfiguration");				
					while(itr.hasNext())
					{
						Row row = (Row)itr.next();
						String domainName = row.get("DOMAIN_NAME").toString();
						String domainDnsName = row.get("DOMAIN_DNS_NAME").toString();
						String domainFlatName = row.get("DOMAIN_FLAT_NAME").toString();
						domainXNameVsDomainFlatName.put(domainDnsName, domainFlatName);
						domainXNameVsDomainFlatName.put(domainName, domainFlatName);
					}
				}
				catch (Exception e) 
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				
				for(Event event : eventList)
				{
					// The Event objects are shared by all models in the loop, so these writes
					// repeat for each model with the same values.
					event.put("EVENT_INDEX", eventIndex.toString());
					if(event.containsKey("DOMAIN") && domainXNameVsDomainFlatName.containsKey(event.get("DOMAIN")))
					{
						event.put("DOMAIN", domainXNameVsDomainFlatName.get(event.get("DOMAIN")));
					}
					boolean skipEvent =false;
					String field=(String)event.get(pivotField);
					// Events with no pivot value, or whose value ends with "$", are left out of
					// training but still advance eventIndex.
					if(field==null)
					{
						skipEvent=true;
						logger.fine("Skipping Event in Cluster Training with fieldName null. PivotField:"+pivotField+", Event:"+event);
					}
					else if(field.endsWith("$"))
					{
						skipEvent=true;
						logger.fine("Skipping Event in Cluster Training with fieldName ends with $. PivotField:"+pivotField+", Event:"+event);
					}
					else
					{
						JSONObject idInfo;
						// Copies the event into JSON with every value turned into a string, the
						// form getIDInfo reads.
						JSONObject eventJSON=new JSONObject();
						Iterator it = event.entrySet().iterator();
						while (it.hasNext())
						{
							Map.Entry pairs = (Map.Entry)it.next();
							eventJSON.put(pairs.getKey().toString(), pairs.getValue().toString());
						}
						String uniqueEntityName = EventUserMapping.getEntityName(event,subCategoryId,pivotField,mlFieldsMapping.get("UserField"),mlFieldsMapping.get("HostField"));
						// The lookup key is the lowercased entity name, so names differing only in
						// case share one getIDInfo result, cached in uniqueEntityInfo for this
						// model.
						String stringPoolId = stringPool.get(uniqueEntityName.toLowerCase()).toString();
						if(uniqueEntityInfo.has(stringPoolId))
						{
							idInfo=uniqueEntityInfo.getJSONObject(stringPoolId);
						}
						else
						{
							idInfo=DBServerUtil.getIDInfo(eventJSON,pivotField,mlFieldsMapping.get("UserField"),mlFieldsMapping.get("HostField"),subCategoryId,productId);
							// When the entity is mapped to an approved directory entity, that
							// entity and its domain replace the resolved ids.
							JSONObject approvedEntityDetails = UserIdentityMappingHandler.getADEntityDetailsFromEntityId(idInfo.getLong("ENTITY_ID"));
							if(!approvedEntityDetails.isEmpty())
							{
								idInfo.put("ENTITY_ID",approvedEntityDetails.getLong("AD_ENTITY_ID")) ;
								idInfo.put("DOMAIN_ID",approvedEntityDetails.getLong("DOMAIN_ID")) ;
							}
							uniqueEntityInfo.put(stringPoolId, idInfo);
						}
						Long entityId=idInfo.getLong("ENTITY_ID");
						String userValue=entityId+"";
						// Three cases: a static model with a known domain needs the entity's
						// static groups; a dynamic model keeps every resolved event; a static
						// model without a domain skips the event. entityIds gets exactly one entry
						// per kept event, so trainingEvents and entityIds stay index-aligned.
						if(isDynamicPGModel==false && idInfo.has("DOMAIN_ID"))
						{
							if(!userClusterMap.containsKey(userValue))
							{
								Long domainId=idInfo.getLong("DOMAIN_ID");
								// An entity with no static groups has its event skipped and is not
								// put in userClusterMap, so its later events query again.
								List<Long> groupIds=getStaticPGUserClusterMap(entityId,domainId);
								if(groupIds!=null)
								{
									userClusterMap.put(userValue, groupIds);
									entityIdVsClusterIndices.put(entityId, groupIds.stream().collect(Collectors.toSet()));
									entityIds.add(entityId);
									// The entity id is written into the event under
									// STATIC_PG_EXCLUDE_FIELD; aggregated documents carry it and
									// processAggregatedEventsForClustering reads it back as the
									// user key.
									event.put("STATIC_PG_EXCLUDE_FIELD", userValue);
								}
								else
								{
									skipEvent=true;
								}
							}
							else
							{
								entityIds.add(entityId);
								event.put("STATIC_PG_EXCLUDE_FIELD", userValue);
							}
						}
						else if(isDynamicPGModel==true)
						{
							entityIds.add(entityId);
						}
						else
						{
							skipEvent=true;
						}
					}
					if(!skipEvent)
					{
						trainingEvents.add(event);
					}
					eventIndex++;
				}
				logger.info("Test log Processing events done for subCategoryId: "+subCategoryId+", pivot field: "+pivotField+", isDynamicPGModel: "+isDynamicPGModel+", isAggregationModel: "+clusterModelObject.isAggregationModel()+", Events trained: "+trainingEvents.size()+". Time taken: "+(System.currentTimeMillis()-startTime)+" ms");
				startTime=System.currentTimeMillis();
				List<List<Event>> eventsBatches;
				// userClusterMap is never null here, so the test reduces to static models; dynamic
				// models train as one batch.
				if((!isDynamicPGModel)&& (userClusterMap!=null))
				{
					eventsBatches=splitUpEvents(trainingEvents, entityIds, userClusterMap);
				}
				else 
				{
					eventsBatches=new ArrayList<>();
					eventsBatches.add(trainingEvents);
				}
				int batchOffset=0;
				for(List<Event> eventsToTrain:eventsBatches)
				{
					// Each batch is a consecutive run of trainingEvents, so the same offset range
					// of entityIds holds its entities.
					List<Long> batchEntityIds=entityIds.subList(batchOffset, batchOffset+eventsToTrain.size());
					batchOffset+=eventsToTrain.size();
					if(clusterModelObject.isAggregationModel() && eventsToTrain.size()>0)
					{
						// Each batch is paired with the entity ids at the same positions in
						// entityIds.
						dumpEventsForClusterAggregation(eventsToTrain,batchEntityIds,clusterModelObject,userClusterMap);
					}
					else if(eventsToTrain.size()>0)
					{
						// Registers all distinct entities of this model, not only those of the
						// current batch.
						entityClusterHandler.addEntities(entityIds.stream().distinct().collect(Collectors.toList()));

						List<List<Long>> clusterIndices=new ArrayList<>();
						List<Long> deletedClusterIndices =new ArrayList<>();
						// With an existing model file the model is updated or queried; without
						// one, train creates the model and the new file name is stored for later
						// runs.
						if(modelFileName != null && !modelFileName.isEmpty())
						{
							if(isMLTraining)
							{
								Map<String,List<List<Long>>> clusterResponse=clusterModelObject.update(eventsToTrain, modelFileName,userClusterMap);
								clusterIndices=clusterResponse.get(modelFileName);
								if(clusterResponse.containsKey("DELETED_CLUSTER_IDS"))
								{
									// The deleted ids come as a single list at position 0 under
									// DELETED_CLUSTER_IDS.
									deletedClusterIndices=clusterResponse.get("DELETED_CLUSTER_IDS").get(0);
								}
								logger.info("Cluster update completed for subCategoryId: "+subCategoryId+", pivot field: "+pivotField+", isDynamicPGModel: "+isDynamicPGModel+", isAggregationModel: false, Events trained: "+eventsToTrain.size()+". Time taken: "+(System.currentTimeMillis()-startTime)+" ms");
								
							}
							else
							{
								Entry<Set<Long>, List<List<ClusterDetails>>> clusterResponse =clusterModelObject.findPeerGroups(eventsToTrain, modelFileName, userClusterMap);
								deletedClusterIndices=clusterResponse.getKey().stream().collect(Collectors.toList());
								List<List<ClusterDetails>> clusterDetailsResponse = clusterResponse.getValue();
								// Response position i belongs to eventsToTrain position i, so each
								// event's details are cached under its own EVENT_INDEX.
								for(int i=0; i<clusterDetailsResponse.size();i++)
								{
									List<ClusterDetails> clusterDetailsList = clusterDetailsResponse.get(i);
									clusterIndices.add(clusterDetailsList.stream().map(clusterDetails -> clusterDetails.getClusterId()).collect(Collectors.toList()));
									Event event = eventsToTrain.get(i);
									if(pgModelVsDetails.containsKey(pgModelId))
									{
										pgModelVsDetails.get(pgModelId).put(event.get("EVENT_INDEX"),clusterDetailsList);
									}
									else 
									{
										Map<String, List<ClusterDetails>> eventClusterMap = new HashMap<>();
										eventClusterMap.put(event.get("EVENT_INDEX"), clusterDetailsList);
										pgModelVsDetails.put(pgModelId, eventClusterMap);
									}
								}
								logger.info("Cluster update completed for subCategoryId: "+subCategoryId+", pivot field: "+pivotField+", isDynamicPGModel: "+isDynamicPGModel+", isAggregationModel: false, Events trained: "+eventsToTrain.size()+". Time taken: "+(System.currentTimeMillis()-startTime)+" ms");
							}
						}
						else
						{
							// The train response holds DELETED_CLUSTER_IDS plus one other key, the
							// name of the new model file, mapped to the per-event cluster indices.
							Map<String, List<List<Long>>> clusterResponse=clusterModelObject.train(eventsToTrain,userClusterMap);
							for (Map.Entry<String, List<List<Long>>> response : clusterResponse.entrySet()) 
							{
								if(response.getKey().equalsIgnoreCase("DELETED_CLUSTER_IDS"))
								{
									deletedClusterIndices=response.getValue().get(0);
								}
								else 
								{
									modelFileName=response.getKey();
									clusterIndices=response.getValue();
								}
							}
							DBServerUtil.addClusterModelFileName(pgModelId,modelFileName);
							logger.info("Cluster training completed for subCategoryId: "+subCategoryId+", pivot field: "+pivotField+", isDynamicPGModel: "+isDynamicPGModel+", isAggregationModel: false, Events trained: "+eventsToTrain.size()+". Time taken: "+(System.currentTimeMillis()-startTime)+" ms");
						}
						// Dynamic models take each event's cluster from the model response; static
						// models keep the group indices collected while filtering. Dynamic models
						// run as a single batch, so the full entityIds matches clusterIndices.
						if(isDynamicPGModel)
						{
							entityIdVsClusterIndices=mapClusterIndices(entityIds,clusterIndices);
						}
						entityClusterHandler.addClusterIndices(entityIdVsClusterIndices);
						entityClusterHandler.deleteClusterIndices(deletedClusterIndices);
						entityClusterHandler.dumpOutdatedClustersToFile(deletedClusterIndices);
					}
					else
					{
						logger.info("Cluster training/update skipped for subCategoryId: "+subCategoryId+", pivot field: "+pivotField+", isDynamicPGModel: "+isDynamicPGModel+", isAggregationModel: false, Events trained: 0");
					}
				}
				// Added once per cluster model processed, and saved after each model.
				clusterTrainingCount +=eventFetchedDays;
				AnalyticsUtil.updateClusterTrainingCount(subCategoryId, clusterTrainingCount);
			}
			logger.info("Test log Events count: "+eventList.size()+", Total time taken: "+(System.currentTimeMillis()-totalStartTime)+" ms");
		}
		catch(Exception ex)
		{
			logger.severe("Exception in ClusterTrainer.trainAndUpdate(): "+LogWriter.getStackTrace(ex));
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	/**
	 * Cuts events into consecutive batches whose summed static-group counts reach at least 100000,
	 * the event that crosses the limit closing its batch. Example: three events with 40000 groups
	 * each give 40000, 80000, then 120000, so events 0 to 2 form one batch and counting restarts.
	 * Leftover events form a last batch, empty input gives an empty list, and batches are subList
	 * views of events. Every entity must already be a key of userClusterMap, which trainAndUpdate
	 * ensures for the events it keeps.
	 */
	public List<List<Event>> splitUpEvents(List<Event> events,List<Long> entityIds, Map<String, List<Long>> userClusterMap)
	{
		List<List<Event>> partitionedEvents=new ArrayList<>();
		int groupCount=0,clusterLimit=100000,startIndex=0;
		for(int eventIndex=0; eventIndex<events.size();eventIndex++)
		{
			groupCount+=userClusterMap.get(entityIds.get(eventIndex)+"").size();
			if(groupCount>=clusterLimit)
			{
				List<Event> part=(events.subList(startIndex, eventIndex+1));
				partitionedEvents.add(part);
				startIndex=eventIndex+1;
				groupCount=0;
			}
		}
		if(startIndex<events.size())
		{
			List<Event> part=(events.subList(startIndex, events.size()));
			partitionedEvents.add(part);
		}
		return partitionedEvents;
	}
	/**
	 * Ends a run. For aggregation models it makes the dumped documents searchable and, in batch or
	 * catch-up runs, waits for them and trains from their aggregation; in real-time runs it writes
	 * and drops the real-time dumpers; then every handled model updates its deleted-cluster map.
	 */
	public void clusterFinalUpdate()
	{
		SubCategory subCategory = CollectionManager.getInstance().getSubcategory(subCategoryId);
		Map<Long,ClusterModelObject>  clusterModelMap = subCategory.getClusterModelMap();
		logger.info("Cluster Final Update for subCategoryId: "+subCategory.getSubCategoryID());
		for(Entry<Long,ClusterModelObject> clusterModel : clusterModelMap.entrySet()) 
		{
			ClusterModelObject clusterModelObject= clusterModel.getValue();
			long pgModelId=clusterModelObject.getPGModelId();
			if(entityClusterHandlerMap!=null && entityClusterHandlerMap.containsKey(pgModelId))
			{
				String modelFileName=DBServerUtil.getClusterModelFileName(pgModelId);
				EntityClusterHandler entityClusterHandler=entityClusterHandlerMap.get(pgModelId);
				if(clusterModelObject.isAggregationModel())
				{
					// Flush sends buffered documents and refresh makes them searchable, both
					// needed before the count in waitForPGClusterAggIndexing can match.
					Dumper.flushPGClusterAggIndexer();
					Dumper.refreshPGClusterAggIndex();
					if(!isRealTimeProcess || catchUpProcess)
					{
						// The wait result is not checked; training goes ahead after the 60 second
						// limit with whatever is searchable by then.
						waitForPGClusterAggIndexing(pgModelId);
						trainAggregatedEvents(clusterModelObject,modelFileName,entityClusterHandler);
					}
					pgClusterAggEventsDumped.remove(pgModelId);
				}
				if(isRealTimeProcess)
				{
					try
					{
						entityClusterHandler.dumpRealTimeClusterData();
						entityClusterHandler.deleteRealTimeDumpers();
					}
					catch (Exception e)
					{
						LogWriter.EXCEPTION.severe("Exception in clusterfinalupdate : "+LogWriter.getStackTrace(e));
					}
				}
				entityClusterHandler.updateDeletedClustersMap();
			}
		}
	}
	@SuppressWarnings("unused")
	private List<Long> getStaticPGUserClusterMap(Long entityId,Long domainId)
	{	
		try						
		{
			String columnName="GROUP_ID";
			if(staticPGUserClusterMap.containsKey(entityId))
			{
				return staticPGUserClusterMap.get(entityId);
			}
			String MEMBERS_TABLE="UEBAStaticGroupMemberDetails_"+domainId;
			String STATIC_GROUPS_TABLE="UEBAStaticGroups_"+domainId;
			String STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE="UEBAStaticGroupClusterIndexMapping_"+domainId;
			SelectQuery query=new SelectQueryImpl(Table.getTable(MEMBERS_TABLE));
			//generateQuery
			Criteria joinCrit=new Criteria(Column.getColumn(MEMBERS_TABLE,columnName), Column.getColumn(STATIC_GROUPS_TABLE,columnName),0);
			query.addJoin(new Join(Table.getTable(MEMBERS_TABLE),Table.getTable(STATIC_GROUPS_TABLE),joinCrit,2));
			String attribute="ATTRIBUTE_ID";
			joinCrit=new Criteria(Column.getColumn(STATIC_GROUPS_TABLE,attribute), Column.getColumn("UEBAStaticGroupByAttributes",attribute),0);
			query.addJoin(new Join(Table.getTable(STATIC_GROUPS_TABLE),Table.getTable("UEBAStaticGroupByAttributes"),joinCrit,2));
			joinCrit=new Criteria(Column.getColumn(STATIC_GROUPS_TABLE,columnName), Column.getColumn(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE,columnName),0);
			query.addJoin(new Join(Table.getTable(STATIC_GROUPS_TABLE),Table.getTable(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE),joinCrit,1));
			query.addSelectColumn(Column.getColumn(MEMBERS_TABLE,"MEMBER_ID"));
			query.addSelectColumn(Column.getColumn(MEMBERS_TABLE,columnName));
			query.addSelectColumn(Column.getColumn(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE,"CLUSTER_INDEX"));
			query.addSortColumn(new SortColumn(Column.getColumn(MEMBERS_TABLE,"MEMBER_ID"),true));
			// Only groups whose grouping attribute is enabled count, and only rows of this entity
			// are read.
			Criteria criteria=new Criteria(Column.getColumn("UEBAStaticGroupByAttributes","IS_ENABLED"),true,0);
			criteria=criteria.and(new Criteria(Column.getColumn(MEMBERS_TABLE,"ENTITY_ID"),entityId,0));
			query.setCriteria(criteria);
			query.setRange(new Range(1,-1));
			DataObject dObj = CommonUtil.getPersistence().get(query);
			if(dObj.isEmpty())
			{
				return null;
			}
			Iterator groups=dObj.getRows(MEMBERS_TABLE);
			List<Long> groupIds=new ArrayList<>();
			while(groups.hasNext())
			{
				Row group=(Row)groups.next();
				Long groupId=((Long)group.get(columnName));
				Long clusterIndex=0L;
				Row clusterRow=null;
				// -1 means no stored index for the group, so a new one is formed and saved.
				clusterIndex=isExistingCluster(groupId,domainId);
				if(clusterIndex==-1L)
				{
					clusterIndex=formUniqueClusterIndex(domainId,groupId);
					DataObject dObj1 = new WritableDataObject();
					Row row = new Row(STATIC_GROUP_CLUSTER_INDEX_MAPPING_TABLE);
					row.set("GROUP_ID", groupId);
					row.set("CLUSTER_INDEX", clusterIndex);
					dObj1. addRow(row);
					DataAccess.add(dObj1);
				}
				groupIds.add(clusterIndex);
			}
			staticPGUserClusterMap.put(entityId, groupIds);
			return groupIds;
		}
		catch(Exception ex)
		{
			logger.severe("Exception in ClusterTrainer.getStaticPGUserClusterMap(): "+LogWriter.getStackTrace(ex));
		}
		return null;
	}
	/**
	 * Reads the stored cluster index of a static group in the given domain; no row or a failed
	 * query both return -1.
	 */
	private long isExistingCluster(long groupId,long domainId)
	{
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAStaticGroupClusterIndexMapping_"+domainId));
		selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAStaticGroupClusterIndexMapping_"+domainId, "GROUP_ID"), groupId, 0));
		selectQuery.addSelectColumn(Column.getColumn("UEBAStaticGroupClusterIndexMapping_"+domainId, "CLUSTER_INDEX"));
		selectQuery.addSelectColumn(Column.getColumn("UEBAStaticGroupClusterIndexMapping_"+domainId, "GROUP_ID"));
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if(dataObject.isEmpty()){
				return -1;
			}
			Row row = dataObject.getFirstRow("UEBAStaticGroupClusterIndexMapping_"+domainId);
			return Long.parseLong(row.get("CLUSTER_INDEX").toString());
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return -1;
		}
	}
	/**
	 * Cantor pairing of group and domain: (g+d)(g+d+1)/2 + d. Example: group 3, domain 2 gives
	 * 5*6/2+2 = 17, while group 4, domain 1 gives 16, so distinct pairs map to distinct indices
	 * while the product stays within long range. The product of consecutive numbers is even, so
	 * the division is exact.
	 */
	private Long formUniqueClusterIndex(Long domainId, Long groupId){
		Long clusterIndex=(long) (Long)(groupId + domainId) * (long) (groupId + domainId + 1)/2 + domainId ;
		return clusterIndex;
	}
	/**
	 * Builds entity id to cluster set from two parallel lists, taking the first cluster of each
	 * event. Example: entities [7, 7, 9] with clusters [[1], [4], [1]] give {7: {1, 4}, 9: {1}}.
	 * clusterIndicesList must be at least as long as entityIds.
	 */
	private Map<Long,Set<Long>> mapClusterIndices(List<Long> entityIds,List<List<Long>> clusterIndicesList)
	{
		Map<Long,Set<Long>> entityIdVsClusterIndices=new HashMap<>();
		for(int entityIndex=0 ; entityIndex<entityIds.size(); entityIndex++)
		{
			Long entityId=entityIds.get(entityIndex);
			Long clusterIndex=(Long)clusterIndicesList.get(entityIndex).get(0);
			if(entityIdVsClusterIndices.containsKey(entityId))
			{
				entityIdVsClusterIndices.get(entityId).add(clusterIndex);
			}
			else
			{
				Set<Long> clusterIndicesSet=new HashSet<>();
				clusterIndicesSet.add(clusterIndex);
				entityIdVsClusterIndices.put(entityId, clusterIndicesSet);
			}
		}
		return entityIdVsClusterIndices;
	}

	/**
	 * Returns processedEventStore with UEBA_SCORE set to the raw or revised score. Revision
	 * applies only to predefined models when peer groups are configured and the training count has
	 * reached CLUSTER_TRAIN_UPTO. Candidate cluster models are those whose pivot is the model's
	 * first field and whose aggregation kind matches, plus, for pattern anomalies (type 3),
	 * non-aggregation models pivoted on the break point.
	 */
	public JSONObject reviseScore(UEBAModelObject uebaModelObject, int anomalyType, Long entityID, int entityType, Event event, int iterationIndex, String patternEntityBreakPoint, Score score, JSONObject processedEventStore, ClusterPower clusterPowerProcessor)
	{
		try
		{
			double anomalyScore=score.getScore();
			if(!isPGTrainingConfigured() || !uebaModelObject.isPredefinedModel())
			{
				processedEventStore.put("UEBA_SCORE",anomalyScore);
				return processedEventStore;
			}

			int clusterTrainingCount=AnalyticsUtil.getClusterTrainingCount(subCategoryId);
			int clusterTrainUpto = Integer.parseInt(GeneralUtil.getSysParams("CLUSTER_TRAIN_UPTO"));

			SubCategory subCatObject = CollectionManager.getInstance().getSubcategory(subCategoryId);
			Map<Long,ClusterModelObject>  clusterModelObjectsMap = subCatObject.getClusterModelMap();
			JSONObject clusterTemplate=null;
			List<ClusterModelObject> clusterModelObjects=new ArrayList<>();
			List<String> modelFileNames=new ArrayList<>();
			List<EntityClusterHandler> entityClusterHandlers=new ArrayList<>();
			if(uebaModelObject.getMLAlgorithm() != Model.MLAlgorithm.MARKOV_CHAIN)
			{
				String fieldName = (String) uebaModelObject.getFieldList().get(0);
				for(Entry<Long,ClusterModelObject> clusterModelObject : clusterModelObjectsMap.entrySet())
				{
					String pivotField=clusterModelObject.getValue().getPivotField();
					// The UEBA model counts as aggregated when it uses EMA or TIME_EVENT encoding,
					// and it may only pair with cluster models of the same kind.
					boolean isAggregationModel=(uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.EMA || uebaModelObject.getEncodingScheme() == EncodingScheme.TIME_EVENT);
					if(pivotField.equals(fieldName))
					{
						ClusterModelObject clusterModelObject1 = clusterModelObject.getValue();
						if(((!clusterModelObject1.isDynamicPGModel() && isStaticPGEnabled())
								||(clusterModelObject1.isDynamicPGModel() && isDynamicPGEnabled()))
								&&((!isAggregationModel && !clusterModelObject1.isAggregationModel())
										||(isAggregationModel && clusterModelObject1.isAggregationModel())))
						{

							clusterModelObjects.add(clusterModelObject1);
							modelFileNames.add(DBServerUtil.getClusterModelFileName(clusterModelObject1.getPGModelId()));
							entityClusterHandlers.add(entityClusterHandlerMap.get(clusterModelObject1.getPGModelId()));
						}
					}
				}
			}
			// With break point "-" no extra models are added.
			if(anomalyType==3 && !patternEntityBreakPoint.equals("-"))
			{
				for(Entry<Long,ClusterModelObject> clusterModelObject : clusterModelObjectsMap.entrySet())
				{
					String pivotField=clusterModelObject.getValue().getPivotField();
					
					if(((!clusterModelObject.getValue().isDynamicPGModel() && isStaticPGEnabled())
							||(clusterModelObject.getValue().isDynamicPGModel() && isDynamicPGEnabled())) && !clusterModelObject.getValue().isAggregationModel() && pivotField.equals(patternEntityBreakPoint))
					{
						ClusterModelObject clusterModelObject1 = clusterModelObject.getValue();
						clusterModelObjects.add(clusterModelObject1);
						modelFileNames.add(DBServerUtil.getClusterModelFileName(clusterModelObject1.getPGModelId()));
						entityClusterHandlers.add(entityClusterHandlerMap.get(clusterModelObject1.getPGModelId()));
					}
				}
			}
			try
			{
				// Example: with CLUSTER_TRAIN_UPTO 30 and a stored count of 28, nothing is
				// revised; at 30 or more the candidates are queried.
				if(clusterTrainingCount >= clusterTrainUpto)
				{
					// Positions of candidates that gave no details; they are removed later so the
					// candidate and handler lists line up again with clusterDetailsList.
					List<Integer> notTrainedModels = new ArrayList<>();
					if(clusterModelObjects.size()>0 && modelFileNames.size()>0)
					{
						List<List<ClusterDetails>> clusterDetailsList =  new ArrayList<>();
						String eventDomainName = null;
						for(int i=0;i<clusterModelObjects.size();i++)
						{
							// Aggregated UEBA models query the cluster model live for this single
							// event; the others use details cached by trainAndUpdate under the
							// event's index.
							if(uebaModelObject.getEncodingScheme() == EncodingScheme.TIME_EVENT || uebaModelObject.getMLAlgorithm() == Model.MLAlgorithm.EMA)
							{
								ClusterModelObject clusterModelObject = clusterModelObjects.get(i);
								Map<String,List<Long>> userClusterMap=new HashMap<>();
								if(!clusterModelObject.isDynamicPGModel())
								{
									JSONObject idInfo;
									JSONObject eventJSON=new JSONObject();
									Iterator it = event.entrySet().iterator();
									while (it.hasNext())
									{
										Map.Entry pairs = (Map.Entry)it.next();
										eventJSON.put(pairs.getKey().toString(), pairs.getValue().toString());
									}
									idInfo = DBServerUtil.getIDInfo(eventJSON, clusterModelObject.getPivotField(), mlFieldsMapping.get("UserField"), mlFieldsMapping.get("HostField"), subCategoryId, productId);
									JSONObject approvedEntityDetails = UserIdentityMappingHandler.getADEntityDetailsFromEntityId(idInfo.getLong("ENTITY_ID"));
									if(!approvedEntityDetails.isEmpty())
									{
										idInfo.put("ENTITY_ID",approvedEntityDetails.getLong("AD_ENTITY_ID")) ;
										idInfo.put("DOMAIN_ID",approvedEntityDetails.getLong("DOMAIN_ID")) ;
									}
									Long entityId=idInfo.getLong("ENTITY_ID");
									String userValue=entityId+"";
									if(!idInfo.has("DOMAIN_ID"))
									{
										notTrainedModels.add(i);
										continue;
									}
									Long domainId=idInfo.getLong("DOMAIN_ID");
									// Kept from the last static candidate resolved, and reused
									// below to avoid a second lookup.
									eventDomainName = idInfo.optString("DOMAIN_NAME", null);
									List<Long> groupIds=getStaticPGUserClusterMap(entityId,domainId);
									if(groupIds==null)
									{
										notTrainedModels.add(i);
										continue;
									}
									userClusterMap.put(userValue, groupIds);
								}
								// The aggregated training documents carry a discretized count, so
								// the single event gets one from the score's actual value before
								// it is matched.
								event.put("UEBA_DISCRETIZED_COUNT", MLUtil.getDiscretizedCount((long)score.getActualValue()));
								Entry<Set<Long>, List<List<ClusterDetails>>> clusterResponse =clusterModelObject.findPeerGroups(event, modelFileNames.get(i), userClusterMap);
								List<Long> deletedClusterIds=clusterResponse.getKey().stream().collect(Collectors.toList());
								List<List<ClusterDetails>> clusterDetailsResponse = clusterResponse.getValue();
								if(clusterDetailsResponse!=null && clusterDetailsResponse.size()>0)
								{
									Set<Long> clusterIndices=new HashSet<>();
									// A single event was queried, so only the first response entry
									// applies.
									List<ClusterDetails> clusterDetailsList1 = clusterDetailsResponse.get(0);
									clusterDetailsList.add(clusterDetailsList1);
									clusterIndices.addAll(clusterDetailsList1.stream().map(clusterDetails -> clusterDetails.getClusterId()).collect(Collectors.toList()));
									EntityClusterHandler entityClusterHandler=entityClusterHandlers.get(i);
									// Registers the entity id passed in by the caller, not the id
									// resolved from idInfo.
									entityClusterHandler.addEntity(entityID);
									entityClusterHandler.addClusterIndices(entityID, clusterIndices);
									entityClusterHandler.deleteClusterIndices(deletedClusterIds);
									entityClusterHandler.dumpOutdatedClustersToFile(deletedClusterIds);
								}
								else 
								{
									notTrainedModels.add(i);
								}
							}
							else if( pgModelVsDetails.containsKey(clusterModelObjects.get(i).getPGModelId())) 
							{
								Map<String, List<ClusterDetails>> eventClusterMap = pgModelVsDetails.get(clusterModelObjects.get(i).getPGModelId());
								String eventIndex = event.get("EVENT_INDEX");
								// Pattern anomalies look up the cache by iterationIndex first,
								// then fall back to the event's own EVENT_INDEX.
								if(anomalyType==3 && eventClusterMap.containsKey(String.valueOf(iterationIndex)))
								{
									clusterDetailsList.add(eventClusterMap.get(String.valueOf(iterationIndex)));
								}
								else if(eventClusterMap.containsKey(eventIndex))
								{
									clusterDetailsList.add(eventClusterMap.get(eventIndex));
								}
								else 
								{
									notTrainedModels.add(i);
								}
							}
							else 
							{
								notTrainedModels.add(i);
							}
						}
						if(clusterDetailsList.size() > 0)
						{
							// remove from the back so the remaining indices stay valid
							for(int k=notTrainedModels.size()-1;k>=0;k--)
							{
								int index=notTrainedModels.get(k);
								clusterModelObjects.remove(index);
								entityClusterHandlers.remove(index);
							}
							// Returns the data of the best-matching candidate, including the
							// revised score and cluster identifiers.
							JSONObject revisedData = scoreRevision(event, anomalyScore, uebaModelObject , clusterModelObjects, clusterDetailsList, entityClusterHandlers, clusterPowerProcessor);
							anomalyScore = revisedData.getDouble("UEBA_SCORE");
							if(revisedData.has("PG_CLUSTER_TEMPLATE"))
							{
								clusterTemplate = revisedData.getJSONObject("PG_CLUSTER_TEMPLATE");
								// The template gets a fresh document id that the event store
								// points to through UEBA_PG_CLUSTER_TEMPLATE_DOC_ID.
								long clusterTemplateDocId = EsIndices.PG_CLUSTER_TEMPLATES_INDEX.generateUniqueId();
								clusterTemplate.put("UEBA_INDEX_DOC_ID", clusterTemplateDocId);
								clusterTemplate.put("UEBA_SUB_CATEGORY_ID", subCategoryId);
								clusterTemplate.put("UEBA_PG_MODEL_ID", revisedData.get("UEBA_PG_MODEL_ID"));
								clusterTemplate.put("EVENT_TIME", event.get("TIME"));
								processedEventStore.put("UEBA_PG_CLUSTER_TEMPLATE_DOC_ID", clusterTemplateDocId);
							}
							processedEventStore.put("UEBA_PG_PIVOT_FIELD", revisedData.get("UEBA_PG_PIVOT_FIELD"));
							processedEventStore.put("UEBA_PG_CLUSTER_MODEL_ID", revisedData.get("UEBA_PG_CLUSTER_MODEL_ID"));
							processedEventStore.put("UEBA_PG_MODEL_ID", revisedData.get("UEBA_PG_MODEL_ID"));
							processedEventStore.put("UEBA_PG_IS_DYNAMIC", revisedData.get("UEBA_PG_IS_DYNAMIC"));
							processedEventStore.put("UEBA_PG_CLUSTER_INDEX", revisedData.get("UEBA_PG_CLUSTER_INDEX"));
							processedEventStore.put("UEBA_PG_MESSAGE", revisedData.getString("UEBA_PG_MESSAGE"));
							// For static groups the domain name is added, taken from the earlier
							// lookup when one was made, otherwise resolved again from the winning
							// pivot field.
							if(!revisedData.getBoolean("UEBA_PG_IS_DYNAMIC"))
							{
								if(eventDomainName == null)
								{
									JSONObject idInfo;
									JSONObject eventJSON=new JSONObject();
									Iterator it = event.entrySet().iterator();
									while (it.hasNext())
									{
										Map.Entry pairs = (Map.Entry)it.next();
										eventJSON.put(pairs.getKey().toString(), pairs.getValue().toString());
									}
									idInfo=DBServerUtil.getIDInfo(eventJSON,revisedData.getString("UEBA_PG_PIVOT_FIELD"),mlFieldsMapping.get("UserField"),mlFieldsMapping.get("HostField"),subCategoryId,productId);
									if(idInfo.has("DOMAIN_NAME"))
									{
										eventDomainName = idInfo.getString("DOMAIN_NAME");
										processedEventStore.put("UEBA_PG_DOMAIN_NAME", eventDomainName);
									}
								}
								else
								{
									processedEventStore.put("UEBA_PG_DOMAIN_NAME", eventDomainName);
								}
							}
						}
						else 
						{
							logger.fine("Skipped find peer groups since ClusterDetails is null.");
						}
					}
					else if(clusterModelObjects.size()>0 &&  entityType != 1)
					{
						logger.fine("Skipped find peer groups since Cluster model ID is either empty or null. ClusterModelId:"+modelFileNames);
					}
					else if(entityType != 1)
					{
						logger.fine("Skipped find peer groups since Cluster model Object is null.");
					}
				}
				// A template exists only when scoreRevision produced one, which it does not for
				// unmatched clusters.
				if(clusterTemplate!=null)
				{
					DBServerUtil.dumpPGClusterTemplates(clusterTemplate);
				}
			}
			catch(Exception e)
			{
				logger.severe("Exception in score revision : "+LogWriter.getStackTrace(e));
			}
			processedEventStore.put("UEBA_SCORE",anomalyScore);

		}catch(Exception e){
			logger.severe("Exception in ClusterTrainer.reviseScore(): "+LogWriter.getStackTrace(e));
		}
		return processedEventStore;
	}

	/**
	 * Drops the cached per-event cluster details so the next query pass starts empty.
	 */
	public void clearClusterDetailsCache()
	{
		pgModelVsDetails = new ConcurrentHashMap<>();
	}
	/**
	 * Writes one search document per event for later aggregation, holding the model ids, entity,
	 * pivot, run stamp and the value of each model field ("-" when missing). TIME is stored both
	 * raw and as DECODED_TIME; UEBA_DISCRETIZED_COUNT is left out because it is rebuilt from hit
	 * counts during aggregation. eventList and entityIds must be index-aligned.
	 */
	private void dumpEventsForClusterAggregation(List<Event> eventList, List<Long> entityIds, ClusterModelObject clusterModelObject, Map<String,List<Long>> userClusterMap) throws Exception
	{
		String pivotField = clusterModelObject.getPivotField();
		int subCategoryId= clusterModelObject.getSubCategoryID();
		long pgModelId=clusterModelObject.getPGModelId();
		boolean isDynamicPGModel=clusterModelObject.isDynamicPGModel();
		// The lambda needs effectively final holders. The count continues from earlier batches of
		// the same model, so 120 documents already written plus a batch of 30 store 150.
		AtomicReference<Long> dumpedDocs=new AtomicReference<>(pgClusterAggEventsDumped.getOrDefault(pgModelId, 0l));
		AtomicInteger index=new AtomicInteger();
		eventList.forEach(event -> {
			Long entityId= entityIds.get(index.get());
			JSONObject processedEvent = new JSONObject();
			processedEvent.put("UEBA_PG_MODEL_ID", pgModelId);
			processedEvent.put("UEBA_SUB_CATEGORY_ID", subCategoryId);
			processedEvent.put("UEBA_ENTITY_ID", entityId);
			processedEvent.put("UEBA_PG_PIVOT_FIELD", pivotField);
			processedEvent.put("SCHEDULE_START_TIME", scheduleStartTime);
			for(String aggregationField : clusterModelObject.getFieldList())
			{
				if(aggregationField.equals("TIME"))
				{
					if(event.containsKey(aggregationField))
					{
						processedEvent.put("DECODED_TIME", MLUtil.decodeMarkovTime(event.get(aggregationField)));
						processedEvent.put(aggregationField, event.get(aggregationField));
					}
					else 
					{
						processedEvent.put("DECODED_TIME", 0);
						processedEvent.put(aggregationField,"-");
					}
				}
				else if(!aggregationField.equals("UEBA_DISCRETIZED_COUNT"))
				{
					processedEvent.put(aggregationField, event.containsKey(aggregationField) ? event.get(aggregationField) : "-");
				}
			}
			// Static documents carry the entity key and its group indices so
			// processAggregatedEventsForClustering can rebuild userClusterMap.
			if(!isDynamicPGModel)
			{
				processedEvent.put("STATIC_PG_EXCLUDE_FIELD", entityId.toString());
				processedEvent.put("UEBA_PG_GROUP_IDS", userClusterMap.get(entityId.toString()));
			}
			DBServerUtil.dumpAggDataToESForPGClusterTraining(processedEvent);
			dumpedDocs.set(dumpedDocs.get()+1);
			index.incrementAndGet();
		});
		pgClusterAggEventsDumped.put(pgModelId, dumpedDocs.get());
	}
	/**
	 * Aggregates the documents written since the last aggregated training of this model and trains
	 * from them. An entity-cardinality estimate sets the number of partitions; each partition runs
	 * a terms aggregation on UEBA_ENTITY_ID with nested terms on the model fields, and each leaf
	 * combination becomes one training event. The last-train time is set to now even when nothing
	 * matched; an exception skips that update.
	 */
	public void trainAggregatedEvents(ClusterModelObject clusterModelObject, String modelFileName, EntityClusterHandler entityClusterHandler)
	{
		try
		{
			Long pgModelId = clusterModelObject.getPGModelId();
			Long lastAggrClusterTrainTime = AnalyticsUtil.getLastAggregatedClusterTrainTime(pgModelId);
			Long currTime = System.currentTimeMillis();
			ESRetriever retriever = new ESRetriever("ueba_pgclusteraggregationdata_*");
			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(ESQueryUtil.getTermQueryBuilder("UEBA_SUB_CATEGORY_ID", subCategoryId));
			query.must(ESQueryUtil.getTermQueryBuilder("UEBA_PG_MODEL_ID", pgModelId));
			query.must(ESQueryUtil.getTermQueryBuilder("UEBA_PG_PIVOT_FIELD", clusterModelObject.getPivotField()));
			query.must(ESQueryUtil.getRangeQueryBuilder("SCHEDULE_START_TIME",lastAggrClusterTrainTime, currTime));
			retriever.setQuery(query);
			retriever.setSize(0); //No I18N
			retriever.setAggregation(ESQueryUtil.getCardinalityAggregationBuilder("CARDINALITY", "UEBA_ENTITY_ID"));
			retriever.executeWithRetry();
			if(retriever.getTotalHits() > 0)
			{
				Aggregations aggregations = retriever.getAggregations();
				if(aggregations == null)
				{
					return;
				}
				// Pads the cardinality estimate by half plus one and splits it into slices of
				// 10000. Example: cardinality 20000 gives 30001 items and ceil(3.0001) = 4
				// partitions.
				long approximateItems = (long) Math.ceil(((Cardinality) aggregations.get("CARDINALITY")).getValue() * 1.5) + 1; //No I18N
				int numberOfPartitions = (int) Math.ceil(approximateItems / 10000.0);
				if(numberOfPartitions == 0)
				{
					numberOfPartitions = 1;
				}
				List<String> aggregationFields = clusterModelObject.getFieldList();
				// Sized on the rule that the field list holds UEBA_DISCRETIZED_COUNT exactly once.
				String[] fields = new String[aggregationFields.size() -1];// UEBA_DISCRETIZED_COUNT is not aggregated
				String[] missingFieldDataTypes = new String[aggregationFields.size()-1];
				int index = 0;
				for(String aggregationField : aggregationFields)
				{
					if(aggregationField.equals("TIME"))
					{
						// TIME is aggregated on its decoded form as an integer; other fields as
						// strings, with the types paired by position with fields.
						fields[index] = "DECODED_TIME";
						missingFieldDataTypes[index] = "Integer";
						index++;
					}
					else if(!aggregationField.equals("UEBA_DISCRETIZED_COUNT"))
					{
						fields[index] = aggregationField;
						missingFieldDataTypes[index] = "String";
						index++;
					}
				}
				AggregationBuilder subAggregation = ESQueryUtil.getNestedTermsAggregationBuilder(fields,missingFieldDataTypes,true);
				for(int i = 0 ; i < numberOfPartitions ; i++)
				{
					retriever = new ESRetriever("ueba_pgclusteraggregationdata_*");
					retriever.setQuery(query);
					retriever.setSize(0);
					// Aggregates the i-th of numberOfPartitions slices of entities, with the
					// nested field aggregation under each entity bucket.
					retriever.setAggregation(ESQueryUtil.getTermsAggregationBuilder("TERMS", "UEBA_ENTITY_ID", approximateItems, i, numberOfPartitions).subAggregation(subAggregation));
					retriever.executeWithRetry();
					aggregations = retriever.getAggregations();
					Terms terms = aggregations.get("TERMS");
					List termsList =  terms.getBuckets();
					List<Event> eventsTemp = new ArrayList<>();
					List<Long> entityIdsTemp = new ArrayList<>();
					// Shared by all buckets of this partition, so static group data gathered from
					// any bucket reaches every training call in the partition.
					Map<String,List<Long>> userClusterMap=new HashMap<>();
					Map<Long,Set<Long>> entityIdVsClusterIndices=new HashMap<>();
					for(int j = 0; j <  termsList.size(); j++)
					{
						List<Event> events = new ArrayList<>();
						Terms.Bucket bucket = (Terms.Bucket) termsList.get(j);
						processAggregatedEventsForClustering(events,bucket.getAggregations(),fields,0,userClusterMap,entityIdVsClusterIndices,clusterModelObject.getPivotField());
						Long entityId=(Long)bucket.getKey();
						// One copy of the bucket's entity id per leaf event keeps events and
						// entity ids index-aligned.
						List<Long> entityIds=new ArrayList<>(Collections.nCopies(events.size(), entityId));
						entityClusterHandler.addEntity((Long)bucket.getKey());
						// Events left from earlier buckets go in front. Only one chunk of 5000 is
						// cut per bucket, so the carry can stay above 5000. Example: 3000 carried
						// plus 2500 new trains 5000 and carries 500.
						events.addAll(0, eventsTemp);
						entityIds.addAll(0, entityIdsTemp);
						if(events.size() > 5000)
						{
							modelFileName=trainAggregatedEvents(events.subList(0, 5000),entityIds.subList(0, 5000),clusterModelObject,modelFileName,entityClusterHandler,userClusterMap,entityIdVsClusterIndices,currTime);
							eventsTemp = events.subList(5000, events.size());
							entityIdsTemp = entityIds.subList(5000, entityIds.size());
						}
						else 
						{
							eventsTemp = events;
							entityIdsTemp = entityIds;
						}
					}
					// Trains what remains after the last bucket of the partition, using the model
					// file name returned by earlier calls.
					modelFileName=trainAggregatedEvents(eventsTemp,entityIdsTemp,clusterModelObject,modelFileName,entityClusterHandler,userClusterMap,entityIdVsClusterIndices,currTime);
				}
			}
			// The next run reads documents stamped from this time onward.
			AnalyticsUtil.setLastAggregatedClusterTrainTime(clusterModelObject.getPGModelId(), currTime);
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe("Exception in ClusterTrainer.trainAggregateEvents(): "+LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Updates the model when a file name is known, otherwise trains a new one and stores its name,
	 * then hands cluster indices and deletions to the handler. Returns the file name so later
	 * chunks update the model just created; on an exception the name held so far is returned.
	 */
	private String trainAggregatedEvents(List<Event> events, List<Long> entityIds, ClusterModelObject clusterModelObject, String modelFileName, EntityClusterHandler entityClusterHandler, Map<String,List<Long>> userClusterMap, Map<Long,Set<Long>> entityIdVsClusterIndices, Long currTime)
	{
		try
		{
			long startTime=System.currentTimeMillis();
			List<List<Long>> clusterIndices=new ArrayList<>();
			List<Long> deletedClusterIndices =new ArrayList<>();
			if(modelFileName != null && !modelFileName.isEmpty())
			{
				Map<String,List<List<Long>>> clusterResponse=clusterModelObject.update(events, modelFileName,userClusterMap);
				clusterIndices=clusterResponse.get(modelFileName);
				if(clusterResponse.containsKey("DELETED_CLUSTER_IDS"))
				{
					deletedClusterIndices=clusterResponse.get("DELETED_CLUSTER_IDS").get(0);
				}
				logger.info("Cluster update completed for subCategoryId: "+subCategoryId+", pivot field: "+clusterModelObject.getPivotField()+", isDynamicPGModel: "+clusterModelObject.isDynamicPGModel()+", isAggregationModel: true, Events trained: "+events.size()+". Time taken: "+(System.currentTimeMillis()-startTime)+" ms");
			}
			else
			{
				Map<String, List<List<Long>>> clusterResponse=clusterModelObject.train(events,userClusterMap);
				for (Map.Entry<String, List<List<Long>>> response : clusterResponse.entrySet()) 
				{
					if(response.getKey().equalsIgnoreCase("DELETED_CLUSTER_IDS"))
					{
						deletedClusterIndices=response.getValue().get(0);
					}
					else 
					{
						modelFileName=response.getKey();
						clusterIndices=response.getValue();
					}						
				}
				DBServerUtil.addClusterModelFileName(clusterModelObject.getPGModelId(),modelFileName);
				logger.info("Cluster training completed for subCategoryId: "+subCategoryId+", pivot field: "+clusterModelObject.getPivotField()+", isDynamicPGModel: "+clusterModelObject.isDynamicPGModel()+", isAggregationModel: true, Events trained: "+events.size()+". Time taken: "+(System.currentTimeMillis()-startTime)+" ms");
			}
			if(clusterModelObject.isDynamicPGModel())
			{
				// Static models use the groups collected from the aggregated documents instead of
				// the model response.
				entityIdVsClusterIndices=mapClusterIndices(entityIds,clusterIndices);
			}
			entityClusterHandler.addClusterIndices(entityIdVsClusterIndices);
			entityClusterHandler.deleteClusterIndices(deletedClusterIndices);
			entityClusterHandler.dumpOutdatedClustersToFile(deletedClusterIndices);
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe("Exception in ClusterTrainer.trainAggregatedEvents1(): "+LogWriter.getStackTrace(ex));
		}
		return modelFileName;

	}
	/**
	 * Walks the nested terms aggregations in the order of fields; each bucket at the last level is
	 * one distinct combination of values and becomes one event built from its first top hit.
	 * Example: fields [DECODED_TIME, HOST] with hours 9 over hosts a and b and hour 14 over host a
	 * give three events. The event count is the discretized number of hits in that leaf.
	 */
	private void processAggregatedEventsForClustering(List<Event> aggregatedEvents,Aggregations aggregations, String[] fields, int index,Map<String,List<Long>> userClusterMap,Map<Long,Set<Long>> entityIdVsClusterIndices,String pivotField)
	{
		String field = fields[index];
		Terms termsAgg = aggregations.get(field);
		for(Terms.Bucket bucket : termsAgg.getBuckets())
		{
			if(index + 1 == fields.length)
			{
				Event event = new Event();
				TopHits hit = bucket.getAggregations().get("TOP_HITS");
				Map<String,Object> topHitEvent=hit.getHits().getHits()[0].getSourceAsMap();
				String userValue=null;
				Long entityId = null;
				List<Long> groupIds = new ArrayList<Long>();
				for(Entry eventMap : topHitEvent.entrySet())
				{
					String key=eventMap.getKey().toString();
					if(key.equalsIgnoreCase("UEBA_ENTITY_ID"))
					{
						entityId=Long.parseLong(eventMap.getValue().toString());
					}
					else if(key.equalsIgnoreCase("UEBA_PG_GROUP_IDS"))
					{
						// Group ids come back from the search as Integers or Longs and are
						// converted to Long here.
						List<?> groupIdValues =  (List<?>) eventMap.getValue();
						for(Object grpId : groupIdValues)
						{
							groupIds.add(((Number)grpId).longValue());
						}
					}
					else 
					{
						if(key.equalsIgnoreCase("STATIC_PG_EXCLUDE_FIELD"))
						{
							userValue= eventMap.getValue().toString();
						}
						event.put(key, eventMap.getValue().toString());
					}
				}
				// groupIds is never null here, so the test is that the document names a user and
				// that user is not yet mapped; the first document seen for a user sets its groups.
				if(userValue!=null && groupIds != null && !userClusterMap.containsKey(userValue))
				{
					userClusterMap.put(userValue, groupIds);
					entityIdVsClusterIndices.put(entityId, groupIds.stream().collect(Collectors.toSet()));
				}
				// Total hits of the leaf, the number of documents sharing this combination,
				// replace the per-event count left out when dumping.
				event.put("UEBA_DISCRETIZED_COUNT",MLUtil.getDiscretizedCount(hit.getHits().getTotalHits()));
				aggregatedEvents.add(event);
			}
			else 
			{
				processAggregatedEventsForClustering(aggregatedEvents,bucket.getAggregations(),fields,index+1,userClusterMap,entityIdVsClusterIndices,pivotField);
			}
		}
	}
	/**
	 * Polls every 5 seconds for up to 60 seconds until the searchable count equals the number
	 * written in this run. Returns true at once when nothing was written, false on timeout or
	 * error.
	 */
	private boolean waitForPGClusterAggIndexing(long pgModelId)
	{	
		try
		{
			long startTime = System.currentTimeMillis();
			Long dumpedDocs = pgClusterAggEventsDumped.getOrDefault(pgModelId, 0l);
			if(dumpedDocs == 0)
			{
				return true;
			}
			while(System.currentTimeMillis() - startTime < 60000) //No I18N
			{
				if(dumpedDocs == getPGClusterAggItemsCountAfterRefresh(pgModelId))
				{
					return true;
				}
				Thread.sleep(5000); //No I18N
			}
			return false;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe("Exception in ClusterTrainer.waitForPGClusterAggIndexing(): "+LogWriter.getStackTrace(e));
		}
		return false;
	}
	/**
	 * Counts the documents with this run's stamp and model id using a zero-size search that reads
	 * only the total hits.
	 */
	private long getPGClusterAggItemsCountAfterRefresh(long pgModelId)
	{
		ESRetriever retriever = new ESRetriever("ueba_pgclusteraggregationdata_*");
		BoolQueryBuilder query = new BoolQueryBuilder();
		query.must(ESQueryUtil.getTermQueryBuilder("SCHEDULE_START_TIME", scheduleStartTime));
		query.must(ESQueryUtil.getTermQueryBuilder("UEBA_PG_MODEL_ID", pgModelId));
		retriever.setQuery(query);
		retriever.setSize(0);
		retriever.executeWithRetry();
		return retriever.getTotalHits();
	}

	/**
	 * Chooses the cluster with the highest similarity across all candidates, the first one winning
	 * on ties. When both entity counts exceed 1, the score drops by (cluster records / total
	 * records) * (cluster entities / all entities) * similarity. Example: 0.8 with 40 of 100
	 * records, 5 of 20 entities and similarity 0.9 becomes 0.8 - 0.4*0.25*0.9 = 0.71. A
	 * single-record cluster sets the score to 1.0.
	 */
	private JSONObject scoreRevision(Event event , double anomalyScore, UEBAModelObject uebaModelObject , List<ClusterModelObject> clusterModelObjects , List<List<ClusterDetails>> clusterDetailsList, List<EntityClusterHandler> entityClusterHandlers, ClusterPower clusterPowerProcessor)
	{
		// 0.2 is the line between anomalous and normal, checked again after revision.
		boolean isAnomalyBeforeRevision = (anomalyScore > 0.2); //No I18N
		AtomicInteger index =new AtomicInteger(0);
		AtomicInteger maxIndex = new AtomicInteger(0);
		AtomicInteger maxInnerIndex =new AtomicInteger(0);
		// Starting below any similarity the model gives makes the first cluster the initial
		// choice.
		AtomicDouble maxSimilarity = new AtomicDouble(-1.0);
		clusterDetailsList.forEach(clusterDetails1 -> {
			AtomicInteger innerIndex =new AtomicInteger(0);
			clusterDetails1.forEach(clusterDetails -> {
				if(clusterDetails.getSimilarity() > maxSimilarity.get())
				{
					maxIndex.set(index.get());
					maxInnerIndex.set(innerIndex.get());
					maxSimilarity.set(clusterDetails.getSimilarity());
				}
				innerIndex.incrementAndGet();
			});
			index.incrementAndGet();
		});
		ClusterDetails clusterDetails=clusterDetailsList.get(maxIndex.get()).get(maxInnerIndex.get());

		EntityClusterHandler entityClusterHandler = entityClusterHandlers.get(maxIndex.get());
		ClusterModelObject clusterModelObject = clusterModelObjects.get(maxIndex.get());
		JSONObject revisedData=new JSONObject();
		long noOfRecords=clusterDetails.getNoOfRecords();
		long totalRecords=clusterDetails.getTotalRecords();
		double similarity=clusterDetails.getSimilarity();
		int totalEntities=entityClusterHandler.getEntitiesCount();
		long modelEntities =entityClusterHandler.getEntitiesCount(clusterDetails.getClusterId());
		double anomalyScoreBeforeRevision=anomalyScore;
		// Template keys are positions in the cluster model's field list; values may carry a
		// "position-" prefix that is stripped before comparing or displaying, so TIME at position
		// 2 stored as "2-v" is read as "v".
		Map<Integer, Set<String>> template = clusterDetails.getClusterTemplate();
		boolean dumpTemplate = true;
		String pgMessage = "ueba.dashboard.pg_match_found_for_obtained_value"; //No I18N
		boolean isWindows = false;

		try
		{
			ADSResourceBundle rb = UEBAI18N.getInstance().getBundle();
			SubCategory subCategory = CollectionManager.getInstance().getSubcategory(clusterModelObject.getSubCategoryID());
			String categoryName = rb.getString(subCategory.getSubcategoryGroup().getCategory().getCategoryName());
			if(categoryName.equalsIgnoreCase("Windows"))
			{
				isWindows = true;
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		// A cluster holding only this record is no match, so the score goes to 1.0 and no template
		// is written.
		if(noOfRecords==1)
		{
			anomalyScore=1.0;
			dumpTemplate = false;
			pgMessage = "ueba.dashboard.pg_no_match_for_obtained_value"; //No I18N
		}
		else if(uebaModelObject.getMLAlgorithm() == MLAlgorithm.RPCA && uebaModelObject.getEncodingScheme() == Model.EncodingScheme.TIME)
		{
			Object weekend = GeneralUtil.getSysParams("WEEKENDS");
			List<DayOfWeek> holidays = null;
			if(weekend != null)
			{
				holidays = new ArrayList<DayOfWeek>();
				String[] hols = weekend.toString().split(",");
				for(int i = 0; i < hols.length; i++)
				{
					holidays.add(DayOfWeek.valueOf(hols[i]));
				}
			}
			// For RPCA time models the event's decoded hour must appear in the cluster's TIME
			// values; otherwise it is treated as no match with score 1.0.
			int timeIndex = clusterModelObject.getFieldList().indexOf("TIME");
			String decodedTime = String.valueOf(MLUtil.decodeMarkovTime(event.get("TIME")));
			String timePrefix = timeIndex+"-";
			if(template.get(timeIndex).stream().anyMatch(value -> (value.indexOf(timePrefix) == 0 ? value.replaceFirst(timePrefix, "") : value).equals(decodedTime)))
			{
				if(modelEntities>1 && totalEntities>1)
				{
					anomalyScore -= (noOfRecords/(double)totalRecords * (modelEntities/(double)totalEntities) * similarity);
				}
			}
			else
			{
				anomalyScore=1.0;
				dumpTemplate = false;
				pgMessage = "ueba.dashboard.pg_no_match_for_obtained_value";
			}
		}
		else if(modelEntities>1 && totalEntities>1)
		{
			anomalyScore -= (noOfRecords/(double)totalRecords * (modelEntities/(double)totalEntities) * similarity);
		}

		// Negative results clamp to 0, while results above 1.0 are logged and the original score
		// is restored.
		if(anomalyScore<0.0)
		{
			anomalyScore=0;
		}
		else if(anomalyScore > 1.0)
		{
			LogWriter.GENERAL.severe("Debug Score Revision : Anomaly Score = "+anomalyScore+" No of Records :"+noOfRecords+" Total Records :"+totalRecords+" Model Entities :"+modelEntities+" Total Entities :"+totalEntities+" Similarity :"+similarity);
			anomalyScore = anomalyScoreBeforeRevision;
		}

		try
		{
			if(dumpTemplate)
			{
				List<String> fieldNames = clusterModelObject.getFieldList();
				JSONObject clusterTemplateJson = new JSONObject();
				boolean finalIsWindows = isWindows;
				JSONObject conversionFields = new JSONObject();
				for(Entry<Integer, Set<String>> fieldValues : template.entrySet())
				{
					String key = fieldNames.get(fieldValues.getKey());
					String valuePrefix = fieldValues.getKey()+"-";
					// Strips the position prefix; TIME is decoded, reduced to the hour of day and
					// rendered as text, and SEVERITY is converted with the Windows or syslog
					// converter chosen by the subcategory's category name.
					Set<String> modifiedValue = fieldValues.getValue().stream().map(value -> {
						value = value.indexOf(valuePrefix) == 0 ? value.replaceFirst(valuePrefix, "") : value;
						if(key.equals("TIME"))
						{
							// A decoded value of -1 stays -1 after % 24, which valueToString
							// renders as the weekend text.
							value = valueToString(MLUtil.decodeMarkovTime(Double.parseDouble(value)) % 24, 3, Priority.LOW);
							conversionFields.put(key, "timeConversion");
						}
						else if(key.equals("SEVERITY"))
						{
							Integer severity = Integer.parseInt(value);
							value = finalIsWindows ? WindowsSeverityConverter.convertForDisplay(severity).toString() : SysLogSeverityConverter.convertForDisplay(severity).toString();
						}
						return value;
					}).collect(Collectors.toSet());
					// Drops null entries and the string "null"; a field with nothing left is shown
					// as "-".
					modifiedValue.removeAll(Collections.singleton("null")); //No I18N
					modifiedValue.removeAll(Collections.singleton(null));
					if(modifiedValue.size() == 0)
					{
						modifiedValue.add("-");
					}
					clusterTemplateJson.put(key, modifiedValue.toString());
				}
				clusterTemplateJson.put("UEBA_PG_MODEL_TOTAL_RECORDS", totalRecords);
				clusterTemplateJson.put("UEBA_PG_CLUSTER_TOTAL_RECORDS", noOfRecords);
				clusterTemplateJson.put("UEBA_PG_CLUSTER_INDEX", clusterDetails.getClusterId());
				clusterTemplateJson.put("UEBA_ML_TIME_ZONE_ID",DateTimeUtil.getTimeZoneId());
				clusterTemplateJson.put("UEBA_CONVERSION_FIELDS",conversionFields);
				revisedData.put("PG_CLUSTER_TEMPLATE",clusterTemplateJson);
			}
			boolean isAnomalyAfterRevision = (anomalyScore > 0.2);
			// When a static group turns an anomaly into a normal score, the matched cluster's
			// power is raised.
			if(isAnomalyBeforeRevision && !isAnomalyAfterRevision && !clusterModelObject.isDynamicPGModel())
			{
				clusterPowerProcessor.shootUpClusterPower(clusterModelObject.getPGModelId() ,clusterDetails.getClusterId());
			}
			revisedData.put("UEBA_PG_MESSAGE", pgMessage);
			revisedData.put("UEBA_SCORE", anomalyScore);
			revisedData.put("UEBA_PG_CLUSTER_MODEL_ID", clusterModelObject.getClusterModelId());
			revisedData.put("UEBA_PG_MODEL_ID", clusterModelObject.getPGModelId());
			revisedData.put("UEBA_PG_PIVOT_FIELD", clusterModelObject.getPivotField());
			revisedData.put("UEBA_PG_IS_DYNAMIC", clusterModelObject.isDynamicPGModel());
			revisedData.put("UEBA_PG_CLUSTER_INDEX", clusterDetails.getClusterId());
			logger.fine("Score revision : "+noOfRecords+"="+totalRecords+"="+similarity+"="+modelEntities+"="+totalEntities+"="+anomalyScoreBeforeRevision+"="+anomalyScore);
		}
		catch(Exception e)
		{
			logger.severe("Exception in ClusterTrainer.scoreRevision(): "+LogWriter.getStackTrace(e));
		}
		return revisedData;
	}
	/**
	 * Type 2 gives the rounded number; any other type turns -1 into the weekend text key and other
	 * values into hour-duration text. Inside this file it is called only with type 3.
	 */
	private String valueToString(double actualValue, int anomalyType, Priority priority)
	{
		String valueString = null;
		if(anomalyType == 2)
		{
			valueString = String.valueOf(Math.round(actualValue));
		}
		else 
		{
			int obtainedHour = (int)actualValue; 
			if(actualValue == -1)
			{
				valueString = "{ueba.dashboard.weekend_anomaly_txt}"; //No I18N
				logger.fine("Anomaly detected on weekend");
			}
			else
			{
				valueString = DateTimeUtil.getTimeDuration(obtainedHour, priority);
			}
		}
		return valueString;
	}
}
