/*
 * Keeps an in-memory cache of index names starting with "ueba_anomalies_", fetched through
 * ESIndexer.getIndicesSet. It holds them both as a set and as a map from the MM-dd-yyyy date that
 * follows the prefix to every name for that date. Both are rebuilt together when empty or older
 * than five minutes. Callers then either filter the names by an inclusive day range, or take the
 * name with the largest trailing number for one date, creating and registering a new name when
 * that date has none. Every method that reads or changes the two collections holds the class
 * monitor.
 */
package com.zoho.za.ueba.common.es;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LogIndexer
{
    private LogIndexer()
    {

    }

    /**
     * All cached index names; cleared and refilled in place on each refresh, so its identity never
     * changes.
     */
    private static final HashSet<String> LOG_INDICES_SET = new HashSet<String>();
    /**
     * Date key (characters 15 to 24 of a name) to the names sharing that date; names that differ
     * only in a trailing "_number" suffix land in the same list.
     */
    private static final Map<String, ArrayList<String>> LOG_INDICES_MAP = new HashMap<String, ArrayList<String>>();
    /**
     * Wall-clock millis of the last completed refresh; -1 until the first one, though an empty set
     * forces a refresh anyway.
     */
    private static long logIndicesLastUpdateMills = -1L;

    private static synchronized Set<String> getLogIndicesSet()
    {
        // Refreshes when empty or older than 300000 ms (5 * 60 * 1000); if the fetch returns
        // nothing, the set stays empty and every call fetches again.
        if (LOG_INDICES_SET.isEmpty() || System.currentTimeMillis() - logIndicesLastUpdateMills > 5 * 60 * 1000L)
        {
            updateLogIndicesSetAndMap();
        }
        return LOG_INDICES_SET;
    }

    /**
     * Returns the live shared map, not a copy, so anything a caller puts in it is seen by every
     * other method here.
     */
    public static synchronized Map<String, ArrayList<String>> getLogIndicesMap()
    {
        if (LOG_INDICES_MAP.isEmpty() || System.currentTimeMillis() - logIndicesLastUpdateMills > 5 * 60 * 1000L)
        {
            updateLogIndicesSetAndMap();
        }
        return LOG_INDICES_MAP;
    }

    /**
     * Lock order is class monitor, then set, then map; the getters already hold the class monitor,
     * so the nested locks add no ordering conflict among these methods.
     */
    private static synchronized void updateLogIndicesSetAndMap()
    {
        synchronized (LOG_INDICES_SET)
        {
            synchronized (LOG_INDICES_MAP)
            {
                // Fetching before the two clear() calls means an exception from the fetch leaves
                // the previous contents and timestamp in place.
                Set<String> newLogIndicesSet = ESIndexer.getIndicesSet("ueba_anomalies_");
                LOG_INDICES_SET.clear();
                LOG_INDICES_MAP.clear();
                LOG_INDICES_SET.addAll(newLogIndicesSet);
                for (String logIndex: LOG_INDICES_SET)
                {
                    // the MM-dd-yyyy date follows the "ueba_anomalies_" prefix
                    String indexerDate = logIndex.substring(15, 25);
                    ArrayList<String> anomaliesList = LOG_INDICES_MAP.get(indexerDate);
                    if (anomaliesList == null)
                    {
                        anomaliesList = new ArrayList<>();
                    }
                    anomaliesList.add(logIndex);
                    LOG_INDICES_MAP.put(indexerDate, anomaliesList);
                }
                // Set only after the rebuild finishes, so a refresh that throws part way is
                // retried on the next call.
                logIndicesLastUpdateMills = System.currentTimeMillis();
            }
        }
    }

    /**
     * Returns every cached name whose embedded date lies between the two bounds inclusive; a null
     * bound leaves that side open, so (null, null) returns all names.
     */
    public static List<String> getIndicesInRange(Long startTIme, Long endTime)
    {
        ArrayList<String> selIndicesList = new ArrayList<String>();
        Set<String> allLogIndicesSet;
        // Copying under the class monitor gives a stable snapshot, because a concurrent refresh
        // clears and refills the live set while this loop runs unlocked.
        synchronized (LogIndexer.class)
        {
            allLogIndicesSet = new HashSet<String>(getLogIndicesSet());
        }
        LogWriter.GENERAL.info("filtering indices between " + startTIme + " and " + endTime + " in " + allLogIndicesSet);

        // A local formatter per call is needed because SimpleDateFormat keeps mutable parse state;
        // it parses to midnight of that day in the JVM default time zone.
        SimpleDateFormat dateformat = new SimpleDateFormat("MM-dd-yyyy");
        if (startTIme != null)
        {
            // Both bounds go through floorRoundOfDay so they compare against the day-start values
            // produced by parse below.
            startTIme = DateTimeOpertionsUtil.floorRoundOfDay(startTIme);
        }
        if (endTime != null)
        {
            endTime = DateTimeOpertionsUtil.floorRoundOfDay(endTime);
        }
        for (String logIndex: allLogIndicesSet)
        {
            try
            {
                // The MM-dd-yyyy date follows the "ueba_anomalies_" prefix; any suffix after it is
                // ignored.
                String dateStr = logIndex.substring(15, 25);
                // A name too short for the substring, or a date that fails to parse, is logged and
                // skipped while the other names are still checked.
                long curTime = dateformat.parse(dateStr).getTime();
                if ((startTIme == null || curTime >= startTIme) && (endTime == null || curTime <= endTime))
                {
                    selIndicesList.add(logIndex);
                }
            }
            catch (Exception e)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
        }

        // Order follows HashSet iteration, not date order.
        return selIndicesList;
    }

    public static String[] getIndicesInRangeStringArray(Long startTime, Long endTime)
    {
        List<String> selIndicesSet = getIndicesInRange(startTime, endTime);

        return selIndicesSet.toArray(new String[0]);
    }

    /**
     * Returns the cached name for the given MM-dd-yyyy date with the largest numeric suffix after
     * the last '_'. When the date has no names, it makes a new name from the prefix and the
     * current millis and records that name in the map.
     */
    public static synchronized String getAnomalyIndexName(String date, String anomalyIndexPrefix)
    {
        String indexName = "";
        try
        {
            // Called only for its refresh side effect; the field read next is the same map object
            // it returns.
            getLogIndicesMap();
            ArrayList<String> anomaliesList = LOG_INDICES_MAP.get(date);
            if (anomaliesList != null && !anomaliesList.isEmpty())
            {
                // pick the index with the latest trailing timestamp
                for (int anomalyIndex = 0; anomalyIndex < anomaliesList.size(); anomalyIndex++)
                {
                    if (anomalyIndex == 0)
                    {
                        indexName = anomaliesList.get(anomalyIndex);
                    }
                    else
                    {
                        String latestIndexName = anomaliesList.get(anomalyIndex);
                        long latestTimeStampValue = -1;
                        long oldTimeStampValue = -1;
                        // A length over 25 means a suffix follows the 25-character
                        // prefix-plus-date; a bare name scores -1, so "..._100" beats a bare name
                        // and "..._200" beats "..._100".
                        if (latestIndexName.length() > 25)
                        {
                            latestTimeStampValue = Long.parseLong(latestIndexName.substring(latestIndexName.lastIndexOf('_') + 1));
                        }
                        if (indexName.length() > 25)
                        {
                            oldTimeStampValue = Long.parseLong(indexName.substring(indexName.lastIndexOf('_') + 1));
                        }
                        if (latestTimeStampValue > oldTimeStampValue)
                        {
                            indexName = latestIndexName;
                        }
                    }
                }
            }
            else
            {
                // The new name goes only into the map, not the set, so getIndicesInRange won't
                // list it, and the next refresh keeps it only if the fetch reports it. Add and
                // remove key by characters 15 to 24, so they match this entry only when the prefix
                // is 15 characters long.
                indexName = anomalyIndexPrefix + date + "_" + System.currentTimeMillis();
                anomaliesList = new ArrayList<>();
                anomaliesList.add(indexName);
                LOG_INDICES_MAP.put(date, anomaliesList);
            }
        }
        catch (Exception e)
        {
            // A non-numeric suffix lands here and the method returns the name chosen so far, or ""
            // if none was chosen.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return indexName;
    }

    /**
     * Does nothing when the name is absent; a list emptied this way stays in the map, and
     * getAnomalyIndexName treats an empty list like a missing date and makes a new name.
     */
    public static synchronized void removeIndexInIndicesMap(String indexName)
    {
        try
        {
            String indexDate = indexName.substring(15, 25);
            ArrayList<String> anomaliesList = LOG_INDICES_MAP.get(indexDate);
            if (anomaliesList != null && anomaliesList.contains(indexName))
            {
                anomaliesList.remove(indexName);
                LOG_INDICES_MAP.put(indexDate, anomaliesList);
            }

        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Appends without checking for an existing entry, so adding the same name twice stores it
     * twice; a name shorter than 25 characters throws in substring and is only logged.
     */
    public static synchronized void addIndexNameInIndicesMap(String indexName)
    {
        try
        {
            String indexDate = indexName.substring(15, 25);
            ArrayList<String> anomaliesList = LOG_INDICES_MAP.get(indexDate);
            if (anomaliesList == null)
            {
                anomaliesList = new ArrayList<>();
            }
            anomaliesList.add(indexName);
            LOG_INDICES_MAP.put(indexDate, anomaliesList);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

}
