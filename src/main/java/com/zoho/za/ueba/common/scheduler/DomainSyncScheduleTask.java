package com.zoho.za.ueba.common.scheduler;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.DomainHandler;
import com.zoho.za.ueba.server.adsync.SyncInitiator;

import org.json.JSONObject;

/**
 * Scheduled directory sync of one domain: the domain is the one whose
 * UEBAConfiguredDomains.SYNC_SCHEDULE_ID is the schedule that fell due. The sync runs on its own
 * thread (SyncInitiator), so stopTask does nothing.
 */
public class DomainSyncScheduleTask implements Task {

	@Override
	public void executeTask(TaskContext taskContext) {
		try {
			Long scheduleId = taskContext.getScheduleID();
			long domainId = DomainHandler.getDomainIdFromScheduleId(scheduleId);
			// 0 or less means no configured domain owns this schedule id; the run is only logged
			// and ends.
			if (domainId <= 0) {
				LogWriter.ADSYNC.info("DomainSyncScheduleTask: no domain has schedule " + scheduleId);
				return;
			}
			LogWriter.ADSYNC.info("DomainSyncScheduleTask: scheduled sync of domain " + domainId);
			// The "scheduler" initiator keeps the sync out of the technician audit.
			JSONObject initiatorInfo = new JSONObject();
			initiatorInfo.put("initiator", "scheduler");
			SyncInitiator.startSync(domainId, initiatorInfo, false, new String[] {});
		} catch (Exception e) {
			// Every failure is only logged; nothing is thrown back to the task engine.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	@Override
	public void stopTask() {

	}
}
