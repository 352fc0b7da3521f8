package com.zoho.za.ueba.common.scheduler;

/**
 * The task an export schedule runs when its request names no task class: it exports the
 * schedule's reports (UEBAReportsSchedule and its mapped reports) as ReportScheduleTask does.
 */
public class TableBaseExportSchedule extends ReportScheduleTask
{
}
