/*
 * Maps each pair of a prefix's first underscore-delimited part and a day (or a month, for monthly
 * types) to an Elasticsearch index name, creating the index on first use. Callers pass an event
 * time to getIndexName. buildAndGet cuts that time back to local midnight (or to the first of the
 * month), builds the map key, and reads or fills the shared concurrent map. updateEpochMap seeds
 * that map from indices already in the cluster. A single scheduled thread checks index sizes every
 * ten minutes and maps overflowed keys to freshly created indices; shutdownAndAwaitTermination
 * stops that thread.
 */
package com.zoho.za.dae.ingest;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.get.GetIndexResponse;
import org.elasticsearch.action.admin.indices.stats.IndexStats;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.component.Lifecycle;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.index.store.StoreStats;

public class IndexNameProvider
{
	/**
	 * Used only to print the covered day and time in the creation log message.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd-MM-uuuu HH:mm");
	private static final String DELIMITER = "_";
	private static final long MILLI_SECONDS_PER_DAY = 1000L * 60 * 60 * 24;
	private static final Logger LOGGER = Logger.getLogger(IndexNameProvider.class.getName());
	/**
	 * These types get one index per calendar month instead of one per day.
	 */
	public static final Set<DAEUtils.IndexType> MONTHLY_INDEX_TYPES = new HashSet<>(Arrays.asList(DAEUtils.IndexType.INCIDENTINDEX, DAEUtils.IndexType.TECHAUDITINDEX, DAEUtils.IndexType.DARKWEBINDEX));
	/**
	 * Counts indices created by the non-forced path of buildAndGet; overflow replacements made
	 * with createNew are not counted.
	 */
	public final  AtomicInteger                                         count           = new AtomicInteger(0);
	/**
	 * Key is "<first prefix part>_<period start in seconds>" and the value is the index currently
	 * written for that period. buildAndGet, updateEpochMap and deleteIndex write it, and the
	 * overflow thread reads it.
	 */
	private final ConcurrentHashMap<String, String>                     epochToIndexMap = new ConcurrentHashMap<>();
	/**
	 * A single thread, so overflow checks never run in parallel with each other.
	 */
	private final ScheduledExecutorService                              indexService    = Executors.newScheduledThreadPool(1,
	                                                                                                                       new ThreadFactoryBuilder().setNameFormat("es-index-service-%d").build());
	private final Lifecycle                                             lifecycle       = new Lifecycle();
	private final Supplier<Client>                                      clientSupplier;
	private final ByteSizeValue                                         indexSizeOverflowThreshold;
	
	/**
	 * Scheduling starts here, but the map stays empty until updateEpochMap is called.
	 */
	public IndexNameProvider(Supplier<Client> clientSupplier, long overflowSize)
	{
		this.clientSupplier = clientSupplier;
		indexSizeOverflowThreshold = new ByteSizeValue(overflowSize, ByteSizeUnit.GB);
		LOGGER.log(Level.INFO, "Index overflow threshold set to : [{0}]", new Object[] {indexSizeOverflowThreshold});
		start();
	}
	
	private void start()
	{
		// A second call finds the lifecycle already started and schedules nothing.
		if(!lifecycle.moveToStarted())
		{
			return;
		}
		// The first check runs ten minutes after construction, then ten minutes after each run
		// ends.
		indexService.scheduleWithFixedDelay(this::updateMapIfOverflowed, 10L, 10L, TimeUnit.MINUTES);
	}
	
	public void updateEpochMap()
	{
		// putAll overwrites keys found in the cluster but keeps keys the cluster no longer has.
		epochToIndexMap.putAll(generateEpochMapUsingES());
	}
	
	public void shutdownAndAwaitTermination()
	{
		// Only the first call moves to stopped; later calls return at once.
		if(!lifecycle.moveToStopped())
		{
			return;
		}
		LOGGER.log(Level.INFO, "Shutting down Index name provider");
		indexService.shutdown();
		try
		{
			// Waits up to two seconds for a running check, then interrupts it and waits two more.
			if(!indexService.awaitTermination(2, TimeUnit.SECONDS))
			{
				indexService.shutdownNow();
				if(!indexService.awaitTermination(2, TimeUnit.SECONDS))
				{
					LOGGER.severe("Index name provider didn't terminate");
				}
			}
			else
			{
				LOGGER.info("Index name provider safely shut-down");
			}
		}
		catch(InterruptedException e)
		{
			// (Re-)Cancel if current thread also interrupted
			indexService.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}
	
	public String getIndexName(Long epochMillis)
	{
		// Uses the log index type, its default prefix, and no forced creation.
		return buildAndGet(epochMillis, DAEUtils.IndexType.LOGINDEX, null, false);
	}
	
	public String getIndexName(Long epochMillis, DAEUtils.IndexType type, String customPrefix)
	{
		return buildAndGet(epochMillis, type, customPrefix, false);
	}
	
	public String getIndexName(Long epochMillis, DAEUtils.IndexType type, String customPrefix, boolean createNew)
	{
		return buildAndGet(epochMillis, type, customPrefix, createNew);
	}
	
	private String buildAndGet(Long epochMillis, DAEUtils.IndexType type, String customPrefix, boolean createNew)
	{
		// epochMillis is unboxed here, before the try, so callers must not pass null.
		long epochZero = convertEpochToEpochZero(epochMillis);
		try
		{
			// For monthly types, any time in a month maps to the first of that month at 00:00 in
			// the system zone.
			if(MONTHLY_INDEX_TYPES.contains(type))
			{
				// Instant
				ZoneId zoneId = ZoneId.systemDefault();
				Instant instant = Instant.ofEpochMilli(epochMillis);
				ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, zoneId);
				//LocalDate
				LocalDate localDate = zonedDateTime.toLocalDate();
				long epochDay = localDate.toEpochDay();
				// First Day Of Month
				epochZero = LocalDate.ofEpochDay(epochDay).withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			}
			// Keys and index names hold seconds, not milliseconds.
			long epochZeroSeconds = epochZero / 1000;
			String indexPrefix = customPrefix == null ? type.defaultPrefix() : customPrefix;
			// Any prefix starting with "logs_" is swapped for the creation prefix, so all of them
			// share one key.
			if(indexPrefix.startsWith("logs_"))
			{
				indexPrefix = DAEUtils.DEFAULT_LOGINDEX_NAME_PREFIX_INDEX_CREATION;
			}
			final String finalIndexPrefix = indexPrefix;
			// Only the part before the first underscore is kept; prefixes "abc_" and "abc_x_" at
			// period start 1699920000 both use key "abc_1699920000".
			String typePrefix = indexPrefix.split(DELIMITER)[0];
			String combinedKey = typePrefix + DELIMITER + epochZeroSeconds;
			// compute locks the key while the index is created, so concurrent callers for the same
			// period create it once. A null result (after an exception) removes the mapping.
			return epochToIndexMap.compute(combinedKey, (k, v) -> {
				try
				{
					long epochOne = System.currentTimeMillis();
					long epochOneSeconds = epochOne / 1000;
					// Forced creation ignores the current value and stamps the new index with the
					// current second, so the replacement name differs from the old one.
					if(createNew)
					{
						return generateIndex(finalIndexPrefix, epochOneSeconds, epochZeroSeconds);
					}
					if(v != null)
					{
						return v;
					}
					count.incrementAndGet();
					// A normal creation is stamped with today's local midnight, not the current
					// second.
					long epochZeroToday = convertEpochToEpochZero(epochOne);
					long epochZeroTodaySeconds = epochZeroToday / 1000L;
					return generateIndex(finalIndexPrefix, epochZeroTodaySeconds, epochZeroSeconds);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return null;
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private String generateIndex(String prefix, long createdAtEpoch, long createdForEpoch)
	{
		// createdForEpoch is in seconds; it is converted back only for the log line.
		LocalDateTime localDateTime = Instant.ofEpochMilli(createdForEpoch * 1000L).atZone(ZoneId.systemDefault()).toLocalDateTime();
		LOGGER.log(Level.INFO, "Creating new index for " + FORMATTER.format(localDateTime) + " with epoch " + createdAtEpoch);
		// The format is prefix + createdAt + "_" + createdFor; prefix "abc_" with 1700006400 and
		// 1699920000 gives "abc_1700006400_1699920000". The overflow and map-building code read
		// the last two parts back by position.
		String indexName = String.format("%s%d_%d", prefix, createdAtEpoch, createdForEpoch);
		try
		{
			// If creation fails or is not acknowledged, this is logged and the name is still
			// returned and stored in the map.
			CreateIndexResponse createIndexResponse = clientSupplier.get().admin().indices().prepareCreate(indexName).get();
			if(createIndexResponse.isAcknowledged())
			{
				LOGGER.log(Level.INFO, "index [{0}] created successfully!", new Object[] {indexName});
				if(!createIndexResponse.isShardsAcked())
				{
					LOGGER.log(Level.SEVERE, "[{0}] index created, but the operation timed out while waiting for enough shards to be started.", new Object[] {indexName});
				}
			}
			else
			{
				LOGGER.log(Level.SEVERE, "ES didn't acknowledge index creation request for index: [{0}] ", new Object[] {indexName});
			}
		}
		catch(Exception failure)
		{
			LOGGER.log(Level.SEVERE, "Failed to create index [{0}, Exception: [{1}]]", new Object[] {indexName, failure});
			failure.printStackTrace();
		}
		return indexName;
	}
	
	private void updateMapIfOverflowed()
	{
		LOGGER.info("overflow thread : running...");
		// Fetches stats for all indices once per run. A failure here is logged and this run is
		// skipped, so later runs still happen.
		IndicesStatsResponse indexStatsMap;
		try
		{
			// Takes one snapshot of stats for every index, and each mapped index is looked up in
			// it.
			indexStatsMap = clientSupplier.get().admin().indices().prepareStats().clear().all().execute().actionGet();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Failed to fetch index stats: " + e.getMessage(), e);
			return;
		}
		AtomicBoolean overflowed = new AtomicBoolean(false);
		// buildAndGet writes to this same map during the loop, and ConcurrentHashMap iteration
		// allows this without throwing.
		epochToIndexMap.values().forEach(indexName ->
		                                 {
			                                 try
			                                 {
				                                 IndexStats indexStats = indexStatsMap.getIndex(indexName);
				                                 // Mapped indices that are missing from the stats
				                                 // snapshot are skipped.
				                                 if(indexStats != null && checkIfIndexOverflowed(indexStats))
				                                 {
					                                 LOGGER.info(indexName + " has overflowed, creating a new index for same");
					                                 overflowed.set(true);
					                                 String[] indexArrSplit = indexName.split(DELIMITER);
					                                 DAEUtils.IndexType type = DAEUtils.IndexType.getIndexType(indexArrSplit[0] + DELIMITER);
					                                 // Drops the last two numeric parts:
					                                 // "abc_x_1700006400_1699920000" gives the prefix
					                                 // "abc_x_".
					                                 String indexPrefixFromExistingIndex = Arrays.stream(indexArrSplit).limit(indexArrSplit.length - 2).collect(Collectors.joining(DELIMITER)) + DELIMITER;
					                                 long createdForEpoch = Long.parseLong(indexArrSplit[indexArrSplit.length - 1]);
					                                 // Converts the covered-period seconds to
					                                 // milliseconds and cuts them back to local midnight
					                                 // before passing them to buildAndGet.
					                                 long createdForEpochMillis = convertEpochToEpochZero(createdForEpoch * 1000L);
					                                 // Forced creation replaces the value under the same
					                                 // key, so new writes for that period go to the new
					                                 // index.
					                                 String newIndex = buildAndGet(createdForEpochMillis, type, indexPrefixFromExistingIndex, true);
					                                 LOGGER.info(newIndex + " will be used for indexing in-place of " + indexName);
				                                 }
			                                 }
			                                 catch(Exception e)
			                                 {
				                                 LOGGER.log(Level.SEVERE, "Failed to check for overflow: " + e.getMessage(), e);
			                                 }
		                                 });
		logStats();
		if(!overflowed.get())
		{
			LOGGER.info("overflow thread didn't find any overflowed index...");
		}
	}
	
	private Map<String, String> generateEpochMapUsingES()
	{
		// Builds a new map instead of writing into the shared one; the caller merges it.
		Map<String, String> map = new HashMap<>();
		try
		{
			// Waits for cluster recovery before listing indices, so the listing reflects existing
			// indices.
			ElasticUtils.waitForESRecovery();
			GetIndexResponse getIndexResponse = clientSupplier.get().admin().indices().prepareGetIndex().get();
			List<String> indices = Arrays.asList(getIndexResponse.getIndices());
			indices.stream().filter(index -> index.contains(DELIMITER)).forEach(indexName -> {
				try
				{
					// Keys use the part before the first underscore, matching the key typePrefix
					// builds in buildAndGet.
					String prefix = indexName.substring(0, indexName.indexOf(DELIMITER));
					String[] arr = indexName.split(DELIMITER);
					// An index whose last underscore part is not numeric throws here. It is logged
					// and skipped.
					long createdForEpoch = Long.parseLong(arr[arr.length - 1]);
					String key = prefix + DELIMITER + createdForEpoch;
					// keep the most recently created index for each key
					map.compute(key, (k, indexA) -> {
						if(indexA == null)
						{
							return indexName;
						}
						String[] indexNameInMapArr = indexA.split(DELIMITER);
						String[] indexNameArr = indexName.split(DELIMITER);
						long indexACreatedAt = parseCreatedAt(indexNameInMapArr);
						long indexBCreatedAt = parseCreatedAt(indexNameArr);
						if(indexACreatedAt > indexBCreatedAt)
						{
							return indexA;
						}
						return indexName;
					});
				}
				catch(Exception e)
				{
					LOGGER.log(Level.WARNING, "Skipping index [{0}] while building indices map", new Object[] {indexName});
				}
			});
		}
		catch(Exception failure)
		{
			LOGGER.log(Level.SEVERE, "Failed to update indices map, Exception: [{0}]]", new Object[] {failure});
		}
		return map;
	}
	
	/**
	 * Reads the second-to-last part, which generateIndex fills with the creation time. Malformed
	 * names give Long.MIN_VALUE, so any parsable rival wins.
	 */
	private static long parseCreatedAt(String[] parts)
	{
		if(parts.length < 2)
		{
			return Long.MIN_VALUE;
		}
		try
		{
			return Long.parseLong(parts[parts.length - 2]);
		}
		catch(NumberFormatException e)
		{
			return Long.MIN_VALUE;
		}
	}
	
	private boolean checkIfIndexOverflowed(IndexStats indexStats)
	{
		StoreStats store = indexStats.getTotal().store;
		// An index with no store stats never counts as overflowed.
		if(store == null)
		{
			return false;
		}
		ByteSizeValue indexCurrentSize = store.getSize();
		// Overflow needs a size strictly above the gigabyte threshold; equal does not count.
		return indexCurrentSize.compareTo(indexSizeOverflowThreshold) > 0;
	}
	
	public void logStats()
	{
		LOGGER.log(Level.INFO, "IndexMap: [{0}], Total indices created: [{1}],  Map Size: [{2}]", new Object[] {epochToIndexMap, count.get(), epochToIndexMap.size()});
	}
	
	public void deleteIndex(String indexName)
	{
		try
		{
			// Builds the key the same way generateEpochMapUsingES does, so a deleted index leaves
			// the map.
			String type = indexName.substring(0, indexName.indexOf(DELIMITER));
			String[] arr = indexName.split(DELIMITER);
			long createdForEpoch = Long.parseLong(arr[arr.length - 1]);
			String key = type + DELIMITER + createdForEpoch;
			epochToIndexMap.remove(key);
		}
		catch(Exception e)
		{
			// A name without a numeric last part is never mapped; the index is still deleted.
			LOGGER.log(Level.WARNING, "Index [{0}] is not in the indices map", new Object[] {indexName});
		}
		// Runs even when the key could not be built; delete failures propagate to the caller.
		clientSupplier.get().admin().indices().prepareDelete(indexName).get();
	}
	
	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance.
	 */
	final static ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	public long convertEpochToEpochZero(long epochMillis)
    {
        // Timestamp.toString renders local time as "yyyy-mm-dd hh:mm:ss…"; parsing its first ten
        // characters gives local midnight, so 14:30 maps to 00:00 the same day.
        String date = new Timestamp(epochMillis).toString().substring(0, 10);
        try
        {
            return SIMPLE_DATE_FORMAT.get().parse(date).getTime();
        }
        catch(ParseException e)
        {
        	LOGGER.log(Level.SEVERE, "Failed to parse epoch : "+epochMillis, e);
        }
        // Reached only when parsing fails; the result is then 0, the Unix epoch.
        return 0;
    }
}
