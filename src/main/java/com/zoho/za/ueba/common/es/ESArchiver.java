/*
 * Serializes archive runs through one shared lock and archives Elasticsearch indices older than a
 * given number of days. executeArchive turns the day count into an MM-dd-yyyy cutoff date and asks
 * ESUtil for the indices to archive and for those already deleted. It updates the records for
 * deleted ones, then archives each remaining index into one DataObject that is persisted with a
 * single add. Callers call lockCheck first and lockRelease in a finally block, as ESArchiveTask
 * does.
 */
package com.zoho.za.ueba.common.es;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class ESArchiver
{
    private static ESArchiver instance = null;

    private final ReentrantLock lock = new ReentrantLock();

    public static ESArchiver getInstance()
    {
        if (instance == null)
        {
            synchronized (ESArchiver.class)
            {
                instance = new ESArchiver();
            }
        }
        return instance;
    }

    /**
     * Blocks until the lock is acquired and never returns false; each call needs a matching
     * lockRelease from the same thread.
     */
    public boolean lockCheck()
    {
        synchronized (ESArchiver.class)
        {
            lock.lock();
        }
        return true;
    }

    public void lockRelease()
    {
        lock.unlock();
    }

    public void executeArchive(String noOfDays)
    {
        // A null or non-numeric value throws NumberFormatException here, outside the try, so it
        // reaches the caller.
        int value = Integer.parseInt(noOfDays);
        try
        {
            DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
            Calendar calendar = Calendar.getInstance();
            // With a value of 30, the cutoff is 30 days before the current time, formatted as
            // MM-dd-yyyy.
            calendar.add(Calendar.DATE, -value);
            String checkIndexDate = dateFormat.format(calendar.getTime());
            JSONObject listObject = ESUtil.getIndexes(checkIndexDate);
            List indexList;
            if (listObject.has("indices"))
            {
                indexList = (List) listObject.get("indices");
            }
            else
            {
                indexList = new ArrayList();
            }
            LogWriter.ES.info("Archiving Indexes list -> " + indexList.toString());
            ListIterator indexListItr = indexList.listIterator();

            if (listObject.has("deletedIndices"))
            {
                List deletedList = (List) listObject.get("deletedIndices");
                ESUtil.updateEsArchiveValues(deletedList);
            }

            // One DataObject collects rows from every archiveIndex call and is written once after
            // the loop; when there are no indices, an empty object is still added.
            DataObject dobj = DataAccess.constructDataObject();
            while (indexListItr.hasNext())
            {
                String indexName = indexListItr.next().toString();
                ESUtil.archiveIndex(indexName, dobj);
            }
            CommonUtil.getPersistence().add(dobj);

        }
        catch (Exception ex)
        {
            LogWriter.ES.severe(LogWriter.getStackTrace(ex));
        }
    }
}
