/*
 * Task-engine job whose run hands straight to DiskSpaceHandler.executeDiskSpaceTask(); it keeps no
 * state, and stopTask has no body.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.diskspace.DiskSpaceHandler;

public class DiskFreeSpaceCheckTask implements Task {
    public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
        DiskSpaceHandler.executeDiskSpaceTask();
    }

    public void stopTask() {
    }
}
