/*
 * Runs one Elasticsearch archiving pass as a scheduled task. It takes the ESArchiver lock, and
 * skips the work in demo mode or when the cluster health check fails. Otherwise it empties the
 * ./../repo folder and archives using the ES_ARCHIVE_DAYS system parameter. Exceptions are logged
 * rather than thrown, and the finally block releases the lock whether or not archiving succeeded.
 */
package com.zoho.za.ueba.common.es;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.File;

public class ESArchiveTask implements Task

{

    @Override
    public void executeTask(TaskContext taskContext)
    {
        ESArchiver esArchive = ESArchiver.getInstance();
        try
        {
            LogWriter.ES.info("ESArchiving Called");
            // lockCheck blocks until the lock is free and then returns true, so this branch runs
            // once the lock is held.
            if (esArchive.lockCheck())
            {
                if (!CommonUtil.isDemo())
                {
                    ESUtil.waitForElasticsearchToGetStarted();
                    if (ESUtil.checkClusterHealthStatus())
                    {
                        LogWriter.ES.info("ESArchiving Task Started");
                        // Same relative path that ESFileUtil writes as path.repo in a generated
                        // elasticsearch.yml.
                        File repoFolder = new File("./../repo");
                        if (repoFolder.exists())
                        {
                            FileUtils.cleanDirectory("./../repo");
                        }
                        String noOfDays = GeneralUtil.getSysParams("ES_ARCHIVE_DAYS");
                        esArchive.executeArchive(noOfDays);
                        LogWriter.ES.info("ESArchiving Task Ended");
                    }
                }
            }
            LogWriter.ES.info("ESArchiving Ended");
        }
        catch (Exception ex)
        {
            LogWriter.ES.severe(LogWriter.getStackTrace(ex));
        }
        finally
        {
            esArchive.lockRelease();
        }
    }

    @Override
    public void stopTask()
    {

    }
}
