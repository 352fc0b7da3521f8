/*
 * Caches dashboard results per session, so requests for the same time range read session
 * attributes instead of querying again. A static map holds one DashboardCache per session id.
 * populateDashboardData records the range and request and starts a background
 * DashboardCacheThread, which resets two session JSON objects and fills them field by field
 * through DashboardUtil. The public getters call preCheckCache, which restarts the run with an
 * emptied cache when the requested range differs from the stored one, then wait in get until their
 * field appears or the run ends. rePopulateDashboard and clearSessionData stop runs and reset the
 * cached objects from outside a request.
 */
package com.zoho.za.ueba.client.api.dashboard;

import com.adventnet.ds.query.Table;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.dashboard.entities.DashboardEntitiesHandler;
import com.zoho.za.ueba.client.api.dashboard.users.DashboardUsersHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardCache {

	/**
	 * One cache per session id; as a ConcurrentHashMap it lets rePopulateDashboard remove entries
	 * while iterating over it.
	 */
	private static volatile Map<String, DashboardCache> instanceMap = new ConcurrentHashMap<>();

	private static final String DASHBOARD_USERS = "DashboardUsers";
	private static final String DASHBOARD_ENTITIES = "DashboardEntities";

	/**
	 * Every session attribute this cache owns; each clear resets all of them together.
	 */
	private static final String[] DASHBOARD_CACHE_SESSION_KEYS = new String[] { DASHBOARD_USERS, DASHBOARD_ENTITIES };

	private String sessionId;

	/**
	 * Range of the data cached or being computed; preCheckCache compares new requests against it,
	 * and the background run reads these fields at each query rather than copying them when it
	 * starts.
	 */
	private long startTime, endTime;
	Map<String, Object> propertyMap;
	/**
	 * Request whose session holds the cached objects; the background run writes through it, and
	 * the static clear methods reset through it.
	 */
	ClientRequest cReq;

	/**
	 * Holds the runnable, not the Thread, and a run is stopped through its flag rather than
	 * Thread.interrupt. A non-null, non-interrupted value means a run exists for
	 * startTime/endTime.
	 */
	private volatile DashboardCacheThread thread;

	private DashboardCache(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Returns the one instance for a session id, creating it on first request; creation happens
	 * under the class lock, so concurrent callers with a new id share one instance.
	 */
	public static synchronized DashboardCache getInstance(String sessionId) {
		if (instanceMap.get(sessionId) == null) {
			synchronized (DashboardCache.class) {
				if (instanceMap.get(sessionId) == null) {
					instanceMap.put(sessionId, new DashboardCache(sessionId));
				}
			}
		}
		return instanceMap.get(sessionId);
	}

	/**
	 * A live run is kept or, if the range changed, replaced through preCheckCache; with no run or
	 * a flagged one, the arguments are stored and a new run starts, so an interrupted run never
	 * blocks a new one.
	 */
	public synchronized void populateDashboardData(long startTime, long endTime, Map<String, Object> propertyMap,
			ClientRequest cReq) {
		if (thread != null && !thread.isInterrupted()) {
			preCheckCache(startTime, endTime, propertyMap, cReq);
		} else {
			this.startTime = startTime;
			this.endTime = endTime;
			this.cReq = cReq;
			this.propertyMap = propertyMap;
			// The local Thread below shadows this field; the field keeps the runnable so its flags
			// can be read and set later.
			thread = new DashboardCacheThread(propertyMap);
			Thread thread = new Thread(this.thread);
			LogWriter.GENERAL.info(
					"DashboardCache created new Thread for DashboardCacheThread, thread Id : " + thread.getId());
			thread.start();
		}
	}

	/**
	 * Example: cached range 100 to 200 and a request for 100 to 300: the old run is flagged, both
	 * session objects are emptied, and the recursive populateDashboardData call sees the flag and
	 * starts a run for 100 to 300. With an equal range nothing happens and the new propertyMap is
	 * not applied.
	 */
	private synchronized void preCheckCache(long startTime, long endTime, Map<String, Object> propertyMap,
			ClientRequest cReq) {
		// Starts a first run when none exists; the stored range then equals the arguments, so the
		// check below does not fire.
		if (thread == null) {
			populateDashboardData(startTime, endTime, propertyMap, cReq);
		}

		if (this.startTime != startTime || this.endTime != endTime) {
			thread.interrupt();
			clearDashboardCacheData(DASHBOARD_CACHE_SESSION_KEYS, cReq);
			populateDashboardData(startTime, endTime, propertyMap, cReq);
		}
	}

	/**
	 * Used by the getters, which carry no property map; the map stored by the last started run is
	 * reused if a restart is needed.
	 */
	private synchronized void preCheckCache(long startTime, long endTime, ClientRequest cReq) {
		preCheckCache(startTime, endTime, propertyMap, cReq);
	}

	private Object getUsersDashboard(long startTime, long endTime, ClientRequest cReq, String field) {
		preCheckCache(startTime, endTime, cReq);
		return get(DASHBOARD_USERS, field, cReq);
	}

	private Object getEntitiesDashboard(long startTime, long endTime, ClientRequest cReq, String field) {
		preCheckCache(startTime, endTime, cReq);
		return get(DASHBOARD_ENTITIES, field, cReq);
	}

	/**
	 * Field keys are a prefix plus the card id; users and entities share prefixes but live in
	 * separate session objects, so they don't collide. The result is null if the run ends without
	 * storing the field.
	 */
	public Object getCardData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getUsersDashboard(startTime, endTime, cReq, "CardData_" + cardId);
	}

	public Object getUsersAnomalyTrendsData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getUsersDashboard(startTime, endTime, cReq, "AnomalyCountTrend_" + cardId);
	}

	public Object getUsersRiskScoreDistributionData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getUsersDashboard(startTime, endTime, cReq, "RiskScoreDistribution_" + cardId);
	}

	public Object getTop10UsersByRiskScoreGraphData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getUsersDashboard(startTime, endTime, cReq, "Top10EntitiesByRiskScore_" + cardId);
	}

	public Object getTop10UsersByGainGraphData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getUsersDashboard(startTime, endTime, cReq, "Top10EntitiesByGain_" + cardId);
	}

	public Object getEntitiesAnomalyTrendsData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getEntitiesDashboard(startTime, endTime, cReq, "AnomalyCountTrend_" + cardId);
	}

	public Object getEntitiesRiskScoreDistributionData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getEntitiesDashboard(startTime, endTime, cReq, "RiskScoreDistribution_" + cardId);
	}

	public Object getTop10EntitiesByRiskScoreGraphData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getEntitiesDashboard(startTime, endTime, cReq, "Top10EntitiesByRiskScore_" + cardId);
	}

	public Object getTop10EntitiesByGainGraphData(long cardId, long startTime, long endTime, ClientRequest cReq) {
		return getEntitiesDashboard(startTime, endTime, cReq, "Top10EntitiesByGain_" + cardId);
	}

	/**
	 * putOpt stores nothing for a null value, so a query returning null leaves the field absent
	 * and get keeps waiting until the run ends. Failures, such as a missing session object, are
	 * logged and the value is dropped.
	 */
	private void set(String key, String field, Object value, ClientRequest cReq) {
		try {
			((JSONObject) cReq.getSessionAttribute(key)).putOpt(field, value);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	// Waits for the cache thread to start, then polls until the field is filled or the thread stops.
	private Object get(String key, String field, ClientRequest cReq) {
		// Stays null, and is returned as null, if the run ends without writing this field.
		Object value = null;
		try {
			while (!thread.isStarted()) {
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		try {
			// The field is read from the current session object on each pass, so a reset by a new
			// run or a clear is seen at the next check.
			while ((value = ((JSONObject) cReq.getSessionAttribute(key)).opt(field)) == null && thread.isRunning()) {
				Thread.sleep(2000);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return value;
	}

	/**
	 * Returns false on any failure, and rePopulateDashboard then drops the instance. Failures from
	 * an already invalidated session are expected and are not logged.
	 */
	private boolean clearDashboardCacheData(String[] keys, ClientRequest cReq) {
		try {
			for (String key : keys) {
				cReq.setSessionAttribute(key, new JSONObject());
			}
			return true;
		} catch (Exception e) {
			if (!e.getMessage().contains("has already been invalidated")) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			return false;
		}
	}

	/**
	 * Runnable that fills the two session objects while callers poll its started and running
	 * flags; interrupt only sets a flag, which checkThreadInterrupt turns into an exception before
	 * the next write.
	 */
	class DashboardCacheThread implements Runnable {
		private boolean interrupted = false;
		private boolean isRunning = false;
		private boolean isStarted = false;
		Map<String, Object> propertyMap;

		/**
		 * A null map defaults to the Users tab with card -1, meaning no preferred card, so run
		 * never reads from a null map.
		 */
		public DashboardCacheThread(Map<String, Object> propertyMap) {
			if (propertyMap == null) {
				propertyMap = new HashMap<>();
				propertyMap.put("tab", "Users");
				propertyMap.put("cardId", -1L);
			}
			this.propertyMap = propertyMap;
		}

		@Override
		public void run() {
			try {
				// Both objects are reset before isStarted is set here, so unless the reset fails, get
				// never reads an attribute from before this run.
				cReq.setSessionAttribute(DASHBOARD_USERS, new JSONObject());
				cReq.setSessionAttribute(DASHBOARD_ENTITIES, new JSONObject());
				isRunning = true;
				isStarted = true;
				// The tab in use is filled first: on Users the chosen card leads, otherwise
				// entities come first and users run with -1, so no card is moved ahead.
				if ("Users".equalsIgnoreCase((String) propertyMap.get("tab"))) {
					populateUsersDashboard(cReq, (Long) propertyMap.get("cardId"));
					populateEntitiesDashboard(cReq);
				} else {
					populateEntitiesDashboard(cReq);
					populateUsersDashboard(cReq, -1L);
				}
				LogWriter.GENERAL.info("DashboardCacheThread populated DashboardData");
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe("Exception at DashboardCacheThread, Message: " + e.getMessage());
				LogWriter.EXCEPTION.info("Exception at DashboardCacheThread, trace : " + LogWriter.getStackTrace(e));
			} finally {
				// Runs on success, failure or interrupt, so pollers in get always leave their wait
				// loops.
				isRunning = false;
				isStarted = true;
			}
		}

		/**
		 * Stores each result in the users object right after computing it, so a waiting getter can
		 * return as soon as its own field exists.
		 */
		public void populateUsersDashboard(ClientRequest cReq, Long selectedCardId) {
			LogWriter.GENERAL.info("DashboardCacheThread populateUsersDashboard started");
			JSONArray cards = DashboardUsersHandler.getCards(cReq.getRb());
			
			// Builds an ordered list without duplicates, e.g. selected 7 with cards 3, 7, 5 gives
			// 7, 3, 5.
			List<Long> cardIds = new ArrayList<Long>();
			if (!selectedCardId.equals(-1L)) {
				cardIds.add(selectedCardId);
			}
			for (int i = 0; i < cards.length(); i++) {
				Long cardId = cards.getJSONObject(i).getLong("CARD_ID");
				if(!cardIds.contains(cardId)) {
					cardIds.add(cardId);
				}
			}

			// Counts for every card are stored in one pass before the heavier per-card data, so
			// CardData requests are answered early.
			Long count;
			LogWriter.GENERAL.info("DashboardCacheThread populating cardsCount");
			for (Long cardId : cardIds) {
				count = DashboardUtil.getAnomalyCountOfCard(cardId, new int[] { 0 }, "IN", startTime, endTime);
				checkThreadInterrupt();
				set(DASHBOARD_USERS, "CardData_" + cardId, count, cReq);
			}
			for (Long cardId : cardIds) {
				// The card's user count is passed to riskScoreDistribution as its entity count.
				int entitiesCount = DashboardUtil.getEntitiesCount(cardId).getInt("Users");
				LogWriter.GENERAL.info("DashboardCacheThread populating card Data : " + cardId);
				Object object = DashboardUtil.anomalyCountTrendsData(cardId, new int[] { 0 }, "IN", startTime, endTime);
				// Checked before each set: a flagged run throws here instead of writing, but a
				// query already underway still runs to completion.
				checkThreadInterrupt();
				set(DASHBOARD_USERS, "AnomalyCountTrend_" + cardId, object, cReq);

				object = DashboardUtil.riskScoreDistribution(cardId, new int[] { 0 }, 8, startTime, endTime,
						entitiesCount, 10);
				checkThreadInterrupt();
				set(DASHBOARD_USERS, "RiskScoreDistribution_" + cardId, object, cReq);

				// Orders by risk score descending, then by entity name ascending to break ties.
				String[] sortcolumn = { "RISK_SCORE", "ENTITY_NAME" };
				boolean[] isAsc = { false, true };
				JSONObject hostTableColumns = DashboardUsersHandler.hostTableandColumns();
				object = DashboardUtil.entityAndRiskScoreDetailJson((Table) hostTableColumns.get("table"),
						(List) hostTableColumns.get("columnsList"), cardId, -1L, new int[] { 0 }, 8, "ALL",
						startTime, endTime, null, sortcolumn, isAsc, null, 0, 10, false, cReq);
				checkThreadInterrupt();
				set(DASHBOARD_USERS, "Top10EntitiesByRiskScore_" + cardId, object, cReq);

				// Same ordering, but by risk score gain.
				sortcolumn = new String[] { "RISK_SCORE_GAIN", "ENTITY_NAME" };
				isAsc = new boolean[] { false, true };
				object = DashboardUtil.riskScoreGainDetail((Table) hostTableColumns.get("table"),
						(List) hostTableColumns.get("columnsList"), cardId, new int[] { 0 }, 8, startTime,
						endTime, sortcolumn, isAsc, 0, 10, cReq.getRoleName());
				checkThreadInterrupt();
				set(DASHBOARD_USERS, "Top10EntitiesByGain_" + cardId, object, cReq);
			}
			LogWriter.GENERAL.info("DashboardCacheThread populateUsersDashboard completed");
		}

		/**
		 * Computes the same four datasets as the users side, for the single card found by its
		 * catalog name and with no CardData count; the queries pass "NOT IN" instead of "IN", 9
		 * instead of 8, and the entities host table.
		 */
		public void populateEntitiesDashboard(ClientRequest cReq) {
			LogWriter.GENERAL.info("DashboardCacheThread populateEntitiesDashboard started");
			JSONObject cardDetail = DashboardUtil.cardCatalogDetail(-1L, "ueba.cards.cardnames.over_all_anomaly_card");
			// Going through toString parses CARD_ID whether the JSON holds it as a number or a
			// string.
			Long cardId = Long.parseLong(cardDetail.get("CARD_ID").toString());

			int entitiesCount = DashboardUtil.getEntitiesCount(cardId).getInt("Entities");
			Object object = DashboardUtil.anomalyCountTrendsData(cardId, new int[] { 0 }, "NOT IN", startTime, endTime);
			checkThreadInterrupt();
			set(DASHBOARD_ENTITIES, "AnomalyCountTrend_" + cardId, object, cReq);

			object = DashboardUtil.riskScoreDistribution(cardId, new int[] { 0 }, 9, startTime, endTime, entitiesCount,
					10);
			checkThreadInterrupt();
			set(DASHBOARD_ENTITIES, "RiskScoreDistribution_" + cardId, object, cReq);

			String[] sortcolumn = { "RISK_SCORE", "ENTITY_NAME" };
			boolean[] isAsc = { false, true };
			JSONObject hostTableColumns = DashboardEntitiesHandler.hostTableandColumns();
			object = DashboardUtil.entityAndRiskScoreDetailJson((Table) hostTableColumns.get("table"),
					(List) hostTableColumns.get("columnsList"), cardId, -1L, new int[] { 0 }, 9, "ALL",
					startTime, endTime, null, sortcolumn, isAsc, null, 0, 10, false, cReq);
			checkThreadInterrupt();
			set(DASHBOARD_ENTITIES, "Top10EntitiesByRiskScore_" + cardId, object, cReq);

			sortcolumn = new String[] { "RISK_SCORE_GAIN", "ENTITY_NAME" };
			isAsc = new boolean[] { false, true };
			object = DashboardUtil.riskScoreGainDetail((Table) hostTableColumns.get("table"),
					(List) hostTableColumns.get("columnsList"), cardId, new int[] { 0 }, 9, startTime, endTime,
					sortcolumn, isAsc, 0, 10, cReq.getRoleName());
			checkThreadInterrupt();
			set(DASHBOARD_ENTITIES, "Top10EntitiesByGain_" + cardId, object, cReq);
			LogWriter.GENERAL.info("DashboardCacheThread populateEntitiesDashboard completed");
		}

		/**
		 * The exception is caught in run, logged, and followed by the finally block that ends
		 * polling.
		 */
		private void checkThreadInterrupt() {
			LogWriter.GENERAL.fine("DashboardCacheThread checkThreadInterrupt...");
			if (interrupted) {
				throw new RuntimeException("Thread Interrupted.");
			}
		}

		/**
		 * Only flags the run: work stops when the running thread next reaches
		 * checkThreadInterrupt. The flag is never cleared, so populateDashboardData starts a new
		 * runnable rather than reusing this one.
		 */
		public void interrupt() {
			this.interrupted = true;
		}

		public boolean isInterrupted() {
			return interrupted;
		}

		public boolean isRunning() {
			return isRunning;
		}

		public boolean isStarted() {
			return isStarted;
		}
	}

	/**
	 * Flags every session's run and empties its cached objects without starting a new run; the
	 * next populateDashboardData for that session sees the flag and starts fresh. Sessions whose
	 * reset fails, for example because they were invalidated, are dropped from the map.
	 */
	public static void rePopulateDashboard() {
		LogWriter.GENERAL.fine("DashboardCache rePopulateDashboard()");
		for (Map.Entry<String, DashboardCache> entry : instanceMap.entrySet()) {
			DashboardCache object = entry.getValue();
			object.thread.interrupt();
			if (!object.clearDashboardCacheData(DASHBOARD_CACHE_SESSION_KEYS, object.cReq)) {
				instanceMap.remove(entry.getKey());
			}
		}
	}

	/**
	 * Stops and clears one session's cache and forgets its instance, so a later getInstance builds
	 * a new one; unknown ids are ignored.
	 */
	public static void clearSessionData(String sessionId) {
		LogWriter.GENERAL.fine("DashboardCache clearSessionData : " + sessionId);
		DashboardCache object = instanceMap.get(sessionId);
		if (object != null) {
			if (object.thread != null) {
				object.thread.interrupt();
			}
			object.clearDashboardCacheData(DASHBOARD_CACHE_SESSION_KEYS, object.cReq);
			instanceMap.remove(sessionId);
		}
	}
}
