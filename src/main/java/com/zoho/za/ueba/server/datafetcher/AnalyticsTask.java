/*
 * Runs one analytics pass, either "Analyze" or "Training", across every integrated product,
 * through a single shared instance. A caller first takes the lock with lockCheck and then calls
 * executeTask, which always releases that lock in its finally block. executeTask runs the status
 * and pre checks, then calls performProductBasedSchedule for each integrated product. That method
 * calls execute once for Training, or repeatedly for Analyze while analysis lags behind the
 * current time. execute loads the product's query mappings and runs one ScheduledAnalytics per
 * query on a five-thread pool. The static map of those tasks lets isScheduleAnalyticsRunning
 * report per-query progress.
 */
package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.ProductUtil;
import com.zoho.za.ueba.common.util.ProductsManager;
import com.zoho.za.ueba.server.analytics.AnalyticsInfo;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;
import com.zoho.za.ueba.server.analytics.MLUtil;
import com.zoho.za.ueba.server.analytics.RealTimeADManager;
import com.zoho.za.ueba.server.analytics.ScheduledAnalytics;
import com.zoho.za.ueba.server.analytics.Status;
import com.zoho.za.ueba.server.analytics.ml.MLThreadPool;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.analytics.peergroups.ClusterTrainer;
import com.zoho.za.ueba.server.analytics.peergroups.EntityClusterDumper;
import com.zoho.za.ueba.server.risk.riskhandler.RiskCustomization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class AnalyticsTask {

	/**
	 * volatile is what makes the double-checked creation in getInstance correct, because other
	 * threads can only see the reference after the constructor has finished.
	 */
	private static volatile AnalyticsTask instance = null;
	/**
	 * Per-run state shared with the submitted tasks: the query list is replaced at the start of
	 * each executeTask, and the events and anomaly counters are reset there and in execute.
	 */
	private AnalyticsInfo analyticsInfo; 
	/**
	 * Keyed by query id and holding the latest task submitted for that query; the code here
	 * replaces entries but never removes them, so a finished query keeps its last task.
	 */
	private static final  Map<Long, ScheduledAnalytics> SCHEDULED_ANALYTICS_MAP = new ConcurrentHashMap<>();
	/**
	 * Held across a whole run: taken in lockCheck and released in executeTask's finally, so both
	 * calls must be made on the same thread or unlock throws IllegalMonitorStateException.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private String operation;
	/**
	 * A new pool is created on each execute call, so this field only refers to the most recent
	 * product pass.
	 */
	private MLThreadPool mlThreadPool;//parallel execution for analyze or training in queryMapping
	
	public static AnalyticsTask getInstance() {
		if(instance == null) {
			synchronized(AnalyticsTask.class) {
				if(instance == null) {
					instance = new AnalyticsTask();
				}
			}
		}
		return instance;
	}
	
	private AnalyticsTask(){
		this.analyticsInfo = new AnalyticsInfo();
	}
	
	//	lock after taking the control 
	public boolean lockCheck(){
		LogWriter.ML.severe("Inside AnalyticsTask LockCheck in");
			synchronized (AnalyticsTask.class) {
				LogWriter.ML.severe("Inside AnalyticsTask LockCheck before Lock");
				lock.lock();
				LogWriter.ML.severe("Inside AnalyticsTask LockCheck after Lock");
			}
			LogWriter.ML.severe("Outside AnalyticsTask LockCheck out");
		return true;
	}
	
	/**
	 * Lowers the hold count by one; a thread that called lockCheck twice must release twice before
	 * isLocked turns false.
	 */
	private void lockRelease() {
		LogWriter.ML.severe("AnalyticsTask lock going to release");
		lock.unlock();
		LogWriter.ML.severe("AnalyticsTask lock released");
	}
	
	/**
	 * True while any thread holds the lock, not only the calling thread.
	 */
	public boolean isLocked() {
		return lock.isLocked();
	}
	
	public String getOperation() {
		return operation;
	}
	
	public AnalyticsInfo getAnalyticsInfo() {
		return analyticsInfo;
	}
	
	/**
	 * Each early return and each exception still reaches the finally block, so the lock taken by
	 * lockCheck is released on every path.
	 */
	public void executeTask(String operation, boolean isSchedule) {
		this.operation = operation;
		this.analyticsInfo.setQueryList(new ArrayList<>());
		try {
			Status.getInstance().forceUpdateStatus();
			if(!MLPreProcessor.getInstance().statusCheck(new ArrayList<>())){
				LogWriter.ML.info("Real time anomaly detection statusChecks failed.");
				return;
			}
			
			if(!MLPreProcessor.getInstance().preCheck()){
				LogWriter.ML.info("Real time anomaly detection pre checks failed.");
				return;
			}
			
			
			// The timed-out product list starts empty on every run, and its ids are saved to the
			// RESTAPI_TIMED_OUT_PRODUCTS system parameter at the end.
			ProductsManager.setTimedOutProducts(new ArrayList<>());
			analyticsInfo.setEventsCount(0L);
			long startTime = System.currentTimeMillis();
			LogWriter.ML.fine("Schedule Start time : " + GeneralUtil.millisToTime(startTime, Locale.ENGLISH));
					
			// The three products below run only when the umbrella product is integrated; the
			// product checked next runs whatever this flag says.
			if(Product.LOG360.isIntegrated()){
				Product product = Product.EVENT_LOG_ANALYZER;
				if(product.isIntegrated()){
					LogWriter.ML.fine(" running ELA reporting schedule ");
					product.setProductDown(false);
					performProductBasedSchedule(isSchedule, product, ProductConstants.PRODUCT_ID_ME_ELA);
				}
				else{
					LogWriter.GENERAL.info("Skipping operation since ELA not integrated: "+this.operation);
				}

				product = Product.AD_AUDIT_PLUS;
				if(product.isIntegrated()){
					LogWriter.ML.fine(" running ADAP reporting schedule ");
					product.setProductDown(false);
					// Both domain lists are reloaded first, and the product is skipped only when
					// both of them are empty.
					AnalyticsUtil.loadADAPProductDetails();// reload the domain details before checking them
					if(AnalyticsUtil.adsDomains.isEmpty() && AnalyticsUtil.adCloudDomains.isEmpty()){
						LogWriter.GENERAL.info("Skipping operation since no domain available: "+this.operation);
					}
					else{					
						performProductBasedSchedule(isSchedule, product, ProductConstants.PRODUCT_ID_ME_ADAP);
					}
				}
				else{
					LogWriter.GENERAL.info("Skipping operation since ADAP not integrated: "+this.operation);
				}

				product = Product.CSP;
				if(product.isIntegrated()){
					LogWriter.ML.fine(" running CSP reporting schedule ");
					product.setProductDown(false);
					performProductBasedSchedule(isSchedule, product, ProductConstants.PRODUCT_ID_ME_CSP);
				}
				else{
					LogWriter.GENERAL.info("Skipping operation since CSP not integrated: "+this.operation);
				}
			}
			else{
				LogWriter.GENERAL.info("Skipping operation since LOG360 not integrated: "+this.operation);
			}
			
			Product product = Product.PAM360;
			if(product.isIntegrated()){
				LogWriter.ML.fine(" running PAM360 reporting schedule ");
				performProductBasedSchedule(isSchedule, product, ProductConstants.PRODUCT_ID_ME_PAM360);
			}
			else{
				LogWriter.GENERAL.info("Skipping operation since PAM360 not integrated: "+this.operation);
			}

			try {
				// Cleanup failures in this step are logged and do not stop the run.
				if(operation.equalsIgnoreCase("Training")){
					LogWriter.ML.info("delete raw index in ES");
					ESIndexer.deleteIndexAsync("ueba_retraindata_*");
					EntityClusterDumper.deleteOutdatedClustersFile();
				}
			}
			catch (Exception exc) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exc));
			}
			
			// Together with performProductBasedSchedule, this walks LAST_TRAINING_COUNT forward: a
			// stored -1 becomes 0 during a product pass, and Analyze then raises 0 to 1.
			if(this.operation.equalsIgnoreCase("Analyze")){//parse_trainingcount
				String queryId = GeneralUtil.getSysParams("LAST_TRAINING_COUNT");
				if(queryId.equals("0")){
					queryId = "1";
					GeneralUtil.updateSystemParams("LAST_TRAINING_COUNT",queryId);
					LogWriter.ML.info("Update LAST_TRAINING_COUNT to: "+queryId+". For Operation: "+"Analyze");
				}
			}
			else if(this.operation.equalsIgnoreCase("Training")){
				String queryId = GeneralUtil.getSysParams("CHECK_CASES");
				// The counter is reset to 1 and CHECK_CASES cleared only when that parameter reads
				// "true" (in any letter case) and the fetch status is also true; otherwise the
				// counter is incremented, for example "3" becomes "4".
				if(!queryId.isEmpty() && Boolean.parseBoolean(queryId) && ProductUtil.getELAFetchStatus()){
					queryId = "1";
					GeneralUtil.updateSystemParams("LAST_TRAINING_COUNT",queryId);
					LogWriter.ML.info("Update LAST_TRAINING_COUNT to: "+queryId+". For Operation: "+"Training with events");
					GeneralUtil.updateSystemParams("CHECK_CASES","false");
					LogWriter.GENERAL.info("In AnalyticsTask, Upadating system params: CHECK_CASES");
				}
				else{
					// A non-numeric value makes parseInt throw, and the outer catch then skips
					// every remaining step of the run.
					int count = Integer.parseInt(GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
					count++;
					GeneralUtil.updateSystemParams("LAST_TRAINING_COUNT",Integer.toString(count));
					LogWriter.ML.info("Update LAST_TRAINING_COUNT to: "+count+". For Operation: "+"Training");
				}
			}
			if(this.operation.equalsIgnoreCase("Training")){
				//mark the risk tables as being updated while the risk score module is refreshed
				AnalyticsInfo.setRiskTablesUpdate(true);
				RiskCustomization.updateRiskScoreModule(true);
				AnalyticsInfo.setRiskTablesUpdate(false);
			}
			
			MLUtil.checkExistingInES();
			
			long endTime = System.currentTimeMillis();
			GeneralUtil.updateSystemParams("RESTAPI_TIMED_OUT_PRODUCTS", ProductsManager.getTimedOutProductIds().toString());
			LogWriter.ML.info("Schedule End time : " + GeneralUtil.millisToTime(endTime, Locale.ENGLISH));
			LogWriter.ML.info("Total time taken : " + (endTime - startTime) + " ms");
			LogWriter.ML.info("Events count of schedule : " + analyticsInfo.getEventsCount());
			// Events per second is the total count times 1000 divided by the elapsed milliseconds;
			// for example, 12000 events over 4000 ms gives 3000.
			LogWriter.ML.info("EPS " + analyticsInfo.getEventsCount() * 1000L / (endTime - startTime));
		}
		catch(Exception e){
			LogWriter.ML.info("Exception in AnalyticsTask, lockStatus -> "+isLocked());
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}finally {
			LogWriter.ML.info("Finally block - AnalyticsTask before release, lockStatus -> "+isLocked());
			lockRelease();
			LogWriter.ML.info("Finally block - AnalyticsTask after release, lockStatus -> "+isLocked());
		}
	}

	//when we perform the Analyze, it loops to execute for the given product
	private void performProductBasedSchedule(boolean isSchedule, Product product, int productID) throws Exception {

		product.setTimedOutCount(0); //every time the count set to zero
		
		// A product that is not running is skipped and a down-time mail is sent for it; a running
		// product on an older build is skipped with only a log line.
		if(product.isRunning()){
			if(product.getUpgradeStatus()) {
				LogWriter.ML.info("Going to start : "+operation);
				// The -1 value is normalised to 0 before the first execute call of this product.
				int lastTrainingQueryId = Integer.parseInt(GeneralUtil.getSysParams("LAST_TRAINING_COUNT"));
				LogWriter.ML.fine("LAST_TRAINING_COUNTin executeTask is: "+lastTrainingQueryId);
				if(lastTrainingQueryId == -1){
					GeneralUtil.updateSystemParams("LAST_TRAINING_COUNT", "0");
					LogWriter.ML.info("Update LAST_TRAINING_COUNT to: 0 in Analytics task for operation: "+operation);
				}

				//cyclic fetch and analytics logic, to execute the analytics and fetch in the subsequent hours without much(neglected) time loss
				do {
					LogWriter.ML.info("Calling execute for " + operation);
					execute(isSchedule, product);
					
					//Training runs only once per product
					if (operation.equalsIgnoreCase("Training")){
						return;
					}
					
					// When execute flagged the product as down, its status is refreshed, and the
					// loop ends with a mail only if the product has actually stopped.
					if(product.isProductDown()){
						ProductsManager.updateProductsStatus(product);
						if(!product.isRunning()){
							LogWriter.ML.info("Exiting operation since "+product.getProductName()+" not running: "+operation);
							ProductUtil.getInstance().sendProductDownTimeMail(product.getProductName());
							break;
						}
					}
					if(product.isTimedOut()){
						LogWriter.ML.info("Analyze is stopped because Read Timed out exception happened");
						break;
					}
					//repeat while the next analyze window has already passed
					Long lastAnalyzeTime = AnalyticsUtil.getLastAnalyzetime(productID, this.analyticsInfo.getQueryList());
					LogWriter.ML.info("Checking wheather analyze completed till current time. LastAnalyzeTime:" + GeneralUtil.millisToTime(lastAnalyzeTime, Locale.ENGLISH) + " currentTime:" + GeneralUtil.millisToTime(System.currentTimeMillis(), Locale.ENGLISH));
					int noOfHours = Integer.parseInt(GeneralUtil.getSysParams("ANALYZE_HOURS"));


					// With ANALYZE_HOURS = 1, a last analyze at 10:00 and the time now at 11:30,
					// 10:00 plus 1 h is 11:00, which is ≤ 11:30, so another pass runs; a value of
					// -1 ends the loop. The L suffix keeps the product in long arithmetic.
					if(lastAnalyzeTime!=-1 && lastAnalyzeTime+(noOfHours*3600000L) <= System.currentTimeMillis()){
						// In a do-while, continue jumps to the always-true condition, so execute
						// runs again for the next window.
						continue;
					}
					else{
						LogWriter.ML.info("Future time for analyze : "+GeneralUtil.millisToTime(lastAnalyzeTime, Locale.ENGLISH));
						break;
					}


				}while(true);
			}
			else {
				LogWriter.ML.info(product.getProductName()+" has older build number. Hence skipping operation: "+this.operation);
			}
		}
		else{
			LogWriter.ML.info("Skipping operation since "+product.getProductName()+" not running: "+operation);
			ProductUtil.getInstance().sendProductDownTimeMail(product.getProductName());
		}
		
	}

	/**
	 * Runs one pass over all query mappings of a product. prevEventsCount lets the closing log
	 * report only the events added during this pass, not the total for the run.
	 */
	public void execute(boolean isSchedule, Product product) {
		long startTime = 0;
		long prevEventsCount = analyticsInfo.getEventsCount();
		analyticsInfo.setAnomaliesCount(0L);
		try {
			startTime = System.currentTimeMillis();
			LogWriter.ML.info("Schedule execute Start time : " + GeneralUtil.millisToTime(startTime, Locale.ENGLISH)+" for productID:"+product.getProductId());
			Map<String, Object> productAnalyticsConf = AnalyticsUtil.getAnalyticsConfigurations(product.getProductId());
			// The flag is true only when the operation is exactly "Analyze"; this check is
			// case-sensitive, unlike the other operation checks.
			SelectQuery query = AnalyticsUtil.getQueryMappingsQuery(product.getProductId(),  this.operation.equals("Analyze"));
			DataObject dobj = CommonUtil.getPersistence(new boolean[0]).get(query);
			// An empty result means no mapping is due for this product, so no pool, ML
			// initialisation or cluster training is started.
			if (!dobj.isEmpty()) {
				Iterator<?> iter = dobj.getRows("QueryMapping");
				mlThreadPool = new MLThreadPool(5); // at most 5 queries processed in parallel
				// Failing here returns straight away, so the finishing ML steps and the closing
				// time and EPS logs are skipped for this pass.
				if(!MLPreProcessor.getInstance().init()){
					LogWriter.ML.info("AnalyticsTask MLPreProcessor init failed.");
					return;
				}
				// Paired with ClusterTrainer.finish below, which runs after every submitted task
				// has ended.
				ClusterTrainer.initialize();
					try {
						while (iter.hasNext()) {
							Row queryMapRow = (Row) iter.next();
							Long queryId = Long.parseLong(queryMapRow.get("QUERY_ID").toString());
							// A timeout only stops new submissions; tasks already in the pool are
							// still waited for below.
							if (product.isTimedOut()) {
								LogWriter.ML.info("Skipping analyse due to read timeout");
								break;
							}
							// Queries already in the shared query list are not run again in this
							// pass.
							if(this.analyticsInfo.getQueryList().size()>0 && this.analyticsInfo.getQueryList().contains(queryId)) {
								LogWriter.ML.info("Skipping execution since fetch not completed in the component for query: "+queryId);
								continue;
							}
		
								QueryMapping queryMapping = new QueryMapping(queryMapRow);
								// Every mapping reached here is stored by id, so a later pass
								// replaces the earlier entry for the same query.
								AnalyticsUtil.QUERY_MAPPING_MAP.put(queryMapping.getQueryId(), queryMapping);//lets put all queries in the map

								LogWriter.ML.fine(queryMapping.toString());
								if (operation.equalsIgnoreCase("Analyze")) {
									// The boolean false marks an analyze task, and the Training
									// branch below passes true; setInProgress runs before the map
									// insert, so isScheduleAnalyticsRunning reports true as soon
									// as the task is registered.
									ScheduledAnalytics scheduledAnalyticsObject = new ScheduledAnalytics(
											queryMapping, productAnalyticsConf,
											AnalyticsUtil.getFields(dobj, queryMapRow), false, isSchedule);
		
									scheduledAnalyticsObject.setInProgress();
									SCHEDULED_ANALYTICS_MAP.put(queryMapping.getQueryId(), scheduledAnalyticsObject);
									mlThreadPool.runTask(scheduledAnalyticsObject);
		
								} 
								else if (operation.equalsIgnoreCase("Training")) {
									ScheduledAnalytics scheduledAnalyticsObject = new ScheduledAnalytics(
											queryMapping, productAnalyticsConf,
											AnalyticsUtil.getFields(dobj, queryMapRow), true, isSchedule);
		
									scheduledAnalyticsObject.setInProgress();
									SCHEDULED_ANALYTICS_MAP.put(queryMapping.getQueryId(), scheduledAnalyticsObject);
									mlThreadPool.runTask(scheduledAnalyticsObject);
								}
						}
		
						// No new tasks are accepted after shutDown, and the pool is polled every 3
						// s until it terminates; an interrupt is only logged and the polling goes
						// on.
						mlThreadPool.shutDown();
						LogWriter.ML.info("Waiting for mlThreadPool started");
						while(!mlThreadPool.isTerminated()){
							try {
								Thread.sleep(3000);
								LogWriter.ML.info("Waiting for mlThreadPool - "+mlThreadPool.getQueueInfo().toString());
							} catch (InterruptedException e) {
								LogWriter.ML.info("mlThreadPool InterruptedException");
							}
						}
						LogWriter.ML.info("Waiting for mlThreadPool completed and DBServerUtil.dataObject reset");
					} 
					catch (Exception e) {
						LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
					}
					
				
				MLPreProcessor.getInstance().pauseAndUpdateML();
				RealTimeADManager.getInstance().update();
				ClusterTrainer.finish();
			}
			else{
				LogWriter.ML.info("Future analyze time for all reports");
			}
		} 
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// The added millisecond keeps the divisor in the EPS line at 1 or more when start and end
		// fall in the same millisecond.
		long endTime = System.currentTimeMillis()+1;
		LogWriter.ML.info("Schedule execute End time : " + GeneralUtil.millisToTime(endTime, Locale.ENGLISH));
		LogWriter.ML.info("Schedule execute Total time taken : " + (endTime - startTime) + " ms");
		LogWriter.ML.info("Schedule execute Events count of schedule : " + (analyticsInfo.getEventsCount() - prevEventsCount));
		LogWriter.ML.info("Schedule EPS " + (analyticsInfo.getEventsCount() - prevEventsCount) * 1000L / (endTime - startTime));
		LogWriter.ML.info("Schedule execute Anomalies count : " + analyticsInfo.getAnomaliesCount().get());
	}
	
	/**
	 * False for a query id that was never submitted; otherwise it reports the in-progress flag of
	 * the last task stored for that id.
	 */
	public boolean isScheduleAnalyticsRunning(Long queryId) {
		return SCHEDULED_ANALYTICS_MAP.get(queryId) != null && SCHEDULED_ANALYTICS_MAP.get(queryId).isInProgress();
	}

}
