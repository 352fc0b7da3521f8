package com.zoho.za.ueba.server.datafetcher;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

/**
 * Scheduled job of the AnalyzeSchedule and TrainingSchedule rows: the schedule that fired picks the
 * operation, and AnalyticsTask runs it under its lock. stopTask does nothing.
 */
public class AnalyticsScheduleTask implements Task {

  public void executeTask(TaskContext taskContext) {
      Long trainScheduleId = DataObjectUtil.getUVHValues("Schedule", "Schedule:schedule_id:TrainingSchedule");
      // Any schedule id other than the training one runs Analyze. This includes a null or unset
      // TrainingSchedule value, because the equals then fails.
      String operation = taskContext.getScheduleID().equals(trainScheduleId) ? "Training" : "Analyze";
      LogWriter.ML.info("Analytics Schedule started: " + operation);
      AnalyticsTask analyticsTask = AnalyticsTask.getInstance();
      // When the lock check fails, the run is skipped, yet "completed" is still logged below.
      if(analyticsTask.lockCheck()) {
          analyticsTask.executeTask(operation, true);
      }
      LogWriter.ML.info("Analytics Schedule completed: " + operation);
  }

  public void stopTask() {

  }

}
