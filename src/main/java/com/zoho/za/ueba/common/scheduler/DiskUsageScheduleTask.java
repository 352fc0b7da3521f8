/*
 * Task-engine job that writes server diagnostics and then refreshes the stored disk usage, logging
 * at start and end; it keeps no state, and stopTask has no body.
 */
package com.zoho.za.ueba.common.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.zoho.za.ueba.client.api.settings.diskspaceanalysis.DiskSpaceAnalysisUtil;
import com.zoho.za.ueba.client.api.settings.serverdiagnostics.ServerDiagnosticsUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

public class DiskUsageScheduleTask implements Task {

  public void executeTask(TaskContext taskContext) {
      LogWriter.GENERAL.info("Disk Usage Schedule started");
      // If this step throws, the disk usage update and the completion log are never reached.
      ServerDiagnosticsUtil.getInstance().writeServerDiagnosticsDetails();
      DiskSpaceAnalysisUtil.updateDiskUsageDb();
      LogWriter.GENERAL.info("Disk Usage Schedule completed");
  }

  public void stopTask() {

  }
  
}
