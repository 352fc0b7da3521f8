/*
 * Runs queued report exports. Ad hoc exports go to ExportReportUtil.exportReports and return
 * early. For scheduled exports, the exported report files are packed into size-capped zip parts
 * using the user's export password, and each part is mailed to every recipient set. SMS notices
 * follow, and the mail parts are deleted. All report files are then zipped into one archive that
 * is logged in export history, and a final schedule status is written. A static helper also
 * flattens the mail server settings into a string map.
 */
package com.zoho.za.ueba.client.api.export;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.fw.sms.SMSHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.export.util.Utils;
import com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesMacroGroups;
import com.zoho.za.ueba.client.api.settings.notificationtemplate.NotificationTemplatesModuleAndAlertTypes;
import com.zoho.za.ueba.client.api.settings.scheduledreports.ReportScheduleManager;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.constants.UebaConstants;
import com.zoho.za.ueba.common.notification.EMailDetails;
import com.zoho.za.ueba.common.notification.SMSDetails;
import com.zoho.za.ueba.common.scheduler.ReportSchedulerUtil;
import com.zoho.za.ueba.common.util.FileUtils;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Worker for CommonQueueProcessor. The handler runs several threads on one instance, and process
 * keeps all its working values in locals.
 */
public class ExportQueue extends CommonQueueProcessor<ExportDetails> {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(ExportQueue.class.getName());

    String dearText = "Dear";
    String resultOfText = "This mail is the result of";
    String generationEngineText = "Generation Engine.";
    String fileAttachedText = "file is attached with this mail.";
    String fileSavedText = "file is saved at location";
    String reportDetailsText = "Report details:";
    String reportNameText = "Report Name";
    String generatedTimeText = "Generated Time";
    String fromTimeText = "From";
    String toTimeText = "To";
    String timeRangeText = "Time Range";
    String reportCriteriaText = "Report Criteria";
    String reportsIncludedText = "Reports Included";
    String noDataReportsText = "No Data Available for the Following Reports";
    String thanksAndRegards = "Thanks & Regards,";
    String uebaTeam = "Thanks & Regards,";
    String note = "Note";
    /**
     * Byte cap on the summed raw sizes of the files placed in one mail zip part. Sizes are
     * measured before compression, and a single file bigger than this still gets a part of its
     * own.
     */
    int fileAttachmentSize = 10000000;

    public ExportQueue(final ConcurrentQueue<ExportDetails> queue) throws IllegalArgumentException {
        super(queue);
    }

    @Override
    public void process(ExportDetails eDetails) {
        // Any exception in the whole flow, including file size reads and zipping, lands in the
        // catch below and marks the schedule FAILED.
        try {
            LOGGER.info("Export Started for Schedule : " + eDetails.getReportScheduleName());
            // Fetched once and reused for every mail part and for the final archive.
            String pass = Utils.getExportPasswordForUser(eDetails.getUserID());
            Long exportStartTime = System.currentTimeMillis();
            // Non-scheduled exports stop here, so no mail, SMS, history row or schedule status is
            // written for them.
            if(!eDetails.isScheduledExport()) {
                ExportReportUtil.exportReports(eDetails);
                return;
            }
            List<List<ReportExportHandler>> reportExportHandlersList = ExportReportUtil.getReportExportHandlersList(eDetails);
            // The map is keyed by "DATA_FILES" and "NO_DATA_FILES", and both lists are read below
            // without null checks.
            Map<String, List<String>> exportedReports = ExportReportUtil.getExportedReports(eDetails, reportExportHandlersList);
            List<String> dataFiles = exportedReports.get("DATA_FILES");
            List<String> noDataFiles = exportedReports.get("NO_DATA_FILES");
            boolean isMailSent = false;
            boolean isSMSSent = false;
            // index counts files placed so far across both lists. dataFilesIndex and
            // noDataFilesIndex are cursors into each list, and fileCount numbers the parts from 1.
            int index =0, dataFilesIndex = 0, noDataFilesIndex=0, fileCount=1;
                List<String> mailFiles = new ArrayList<>();
                // When empty files are not to be attached, only data files count, so the no-data
                // list is never consumed.
                int totalNoOfFiles = eDetails.getIsDontAttachEmptyFiles() ? dataFiles.size() : dataFiles.size()+noDataFiles.size();
                // Split the report files into zip parts, each kept under the attachment size limit
                while(index<totalNoOfFiles) {
                    // Each pass builds one part. Its first file is always taken even if it alone
                    // exceeds the cap, so every pass advances and the loop ends. Example with the
                    // 10,000,000 cap: data files of 4, 5 and 12 MB give parts {4,5}, then {12},
                    // then the no-data files, because adding 12 to 9 tips over the cap and closes
                    // part one.
                    Long fileSize = 0L;
                    List<String> attachFiles = new ArrayList<>();
                    while (dataFilesIndex < dataFiles.size()) {
                        // fileSize also counts the file that caused a break, so after an overflow
                        // the total stays above the cap for the rest of this pass.
                        fileSize += Files.size(Paths.get(dataFiles.get(dataFilesIndex)));
                        if (fileSize > fileAttachmentSize && attachFiles.isEmpty()) {
                            attachFiles.add(dataFiles.get(dataFilesIndex++));
                            index++;
                            break;
                        } else if (fileSize > fileAttachmentSize) {
                            break;
                        } else {
                            attachFiles.add(dataFiles.get(dataFilesIndex++));
                            index++;
                        }
                    }
                    if(!eDetails.getIsDontAttachEmptyFiles()) {
                        while (noDataFilesIndex < noDataFiles.size()) {
                            // Continues the running total from the data files, so no-data files
                            // fill whatever room the data files left. After an overflow break this
                            // loop adds nothing unless the part is still empty.
                            fileSize += Files.size(Paths.get(noDataFiles.get(noDataFilesIndex)));
                            if (fileSize > fileAttachmentSize && attachFiles.isEmpty()) {
                                attachFiles.add(noDataFiles.get(noDataFilesIndex++));
                                index++;
                                break;
                            } else if (fileSize > fileAttachmentSize) {
                                break;
                            } else {
                                attachFiles.add(noDataFiles.get(noDataFilesIndex++));
                                index++;
                            }
                        }
                    }
                    // Part names carry fileCount; e.g. schedule Weekly and suffix S give
                    // Weekly_S_1.zip, Weekly_S_2.zip. The location is concatenated as is, so it
                    // must end with its own separator.
                    String targetFile = eDetails.getLocation()+eDetails.getReportScheduleName()+ "_" + eDetails.getreportSuffix() + "_" + fileCount + ".zip";
                    String[] reportFilesArray = attachFiles.stream().toArray(String[]::new);
                    LOGGER.info("Mail Zipping reports: "+ Arrays.toString(reportFilesArray));
                    FileUtils.compressFiles(reportFilesArray, FileUtils.CompressType.ZIP, targetFile, pass);
                    LOGGER.info("Mail Zip created: "+ targetFile);
                    mailFiles.add(targetFile);
                    fileCount++;
                }
            // Each mail detail gets every part in order. mailCount restarts at 1 per recipient
            // set, so only part 1 carries the template body. isMailSent is overwritten by each
            // call and ends up holding the last send's result.
            if (!eDetails.getEmailDetails().isEmpty()) {
                for (EMailDetails mailDet : eDetails.getEmailDetails()) {
                    int mailCount = 1;
                    if(mailFiles.size()>0) {
                        for(String mailFile: mailFiles) {
                            isMailSent = sendMail(eDetails, mailDet, mailFile, mailCount);
                            mailCount++;
                        }
                    } else {
                        // With no parts at all (no files, or only empty files that are not
                        // attached), one mail without an attachment is sent per recipient set.
                        isMailSent = sendMail(eDetails, mailDet, null, mailCount);
                    }
                }
            }
            if (eDetails.getSMSDetails() != null && !eDetails.getSMSDetails().isEmpty()) {
                isSMSSent = sendSMS(eDetails);
            }
            // Runs after mail and SMS because it deletes the mail parts before building the
            // archive kept for history.
            reportsLocalStorage(eDetails, pass, exportStartTime, dataFiles, noDataFiles, mailFiles);
            String reportSave = System.getProperty("EC_ReportSave", "mail");
            // A null SMS list is treated the same as an empty one, as in the earlier check.
            boolean hasSMS = eDetails.getSMSDetails() != null && !eDetails.getSMSDetails().isEmpty();
            // Status rules: mail only uses the mail result, SMS only uses the SMS result, both
            // require both, and neither (no recipients) counts as SUCCESS.
            if(!eDetails.getEmailDetails().isEmpty() && !hasSMS) {
                ReportScheduleManager.updateScheduleReportStatus(eDetails.getExportID(), isMailSent ? ReportScheduleManager.StatusEnum.SUCCESS.ordinal() : ReportScheduleManager.StatusEnum.FAILED.ordinal());
            } else if(hasSMS && eDetails.getEmailDetails().isEmpty()) {
                ReportScheduleManager.updateScheduleReportStatus(eDetails.getExportID(), isSMSSent ? ReportScheduleManager.StatusEnum.SUCCESS.ordinal() : ReportScheduleManager.StatusEnum.FAILED.ordinal());
            } else if(!eDetails.getEmailDetails().isEmpty() && hasSMS) {
                isMailSent &= isSMSSent;
                ReportScheduleManager.updateScheduleReportStatus(eDetails.getExportID(), isMailSent ? ReportScheduleManager.StatusEnum.SUCCESS.ordinal() : ReportScheduleManager.StatusEnum.FAILED.ordinal());
            } else {
                ReportScheduleManager.updateScheduleReportStatus(eDetails.getExportID(), ReportScheduleManager.StatusEnum.SUCCESS.ordinal());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            ReportScheduleManager.updateScheduleReportStatus(eDetails.getExportID(), ReportScheduleManager.StatusEnum.FAILED.ordinal());
        }
    }

    /**
     * Deletes the mail parts first. Unless empty files are excluded and there are no data files,
     * it then zips the report files into one archive with no part number, deletes the source files
     * and logs the archive path as one history row.
     */
    private void reportsLocalStorage(ExportDetails eDetails, String pass, Long exportStartTime, List<String> dataFiles, List<String> noDataFiles, List<String> mailFiles) throws DataAccessException {
        FileUtils.deleteFiles(mailFiles.toArray(new String[0]));
        // With empty files excluded and no data files there is nothing to archive, so no history
        // row is written.
        if(eDetails.getIsDontAttachEmptyFiles() && dataFiles.size()==0)
            return;
        List<String> attachFiles = new ArrayList<>();
        // Sized to match exactly the files copied below, so index ends at the array length.
        String files[] = new String[eDetails.getIsDontAttachEmptyFiles() ? dataFiles.size() : dataFiles.size()+noDataFiles.size()];
        int index = 0;
        for(String dataFile : dataFiles) {
            files[index++] = dataFile;
        }
        if(!eDetails.getIsDontAttachEmptyFiles()) {
            for (String noDataFile : noDataFiles) {
                files[index++] = noDataFile;
            }
        }
        // Same base name as the mail parts minus the _n counter, e.g. Weekly_S.zip.
        String targetFile = eDetails.getLocation()+eDetails.getReportScheduleName()+ "_" + eDetails.getreportSuffix() + ".zip";
        FileUtils.compressFiles(files, FileUtils.CompressType.ZIP, targetFile, pass);
        FileUtils.deleteFiles(files);
        attachFiles.add(targetFile);
        updateExportHistory(eDetails, attachFiles, exportStartTime);
    }

    /**
     * Adds one UEBAReportsScheduleOperations row per path in a single persistence add, and does
     * nothing for non-scheduled exports. EXPORT_END_TIME is taken per row as it is built.
     */
    private void updateExportHistory(ExportDetails ed, List<String> attachfiles, Long exportStartTime) throws DataAccessException {
        if(ed.isScheduledExport()) {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            for(int i=0;i<attachfiles.size();i++){
                Row row = new Row("UEBAReportsScheduleOperations");
                row.set("UEBA_REPORTS_SCHEDULE_ID",ed.getExportID());
                row.set("EXPORT_START_TIME",exportStartTime);
                row.set("EXPORT_END_TIME",System.currentTimeMillis());
                row.set("DOWNLOAD_PATH",attachfiles.get(i));
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
        }
    }

    /**
     * Returns false for a null detail, an unconfigured mail server or any exception. Returns true
     * once MailAction.sendMail comes back without throwing.
     */
    private boolean sendMail(ExportDetails ed, EMailDetails mailDet, String attachment, Integer mailCount) {
        LOGGER.info("inside sendMail()");
        if (mailDet == null) {
            return false;
        }
        ADSResourceBundle rb = null;
        try {
            // A bundle lookup failure is only logged; rb stays null and is still passed on to
            // macro replacement.
            rb = UEBAI18N.getInstance().getBundle(ed.getLocale());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        try {
            boolean isMailConfigured = ProductConstants.getInstance().isMailConfigured;
            if (!isMailConfigured) {
                LOGGER.log(Level.INFO, "Mailserver is not configured");
                return false;
            } else {
                String mailSubject = mailDet.getSubject();
                String mailContent = mailDet.getContent();
                // Subject and content use separate macro groups from report_macros. The subject
                // call passes false and the content call true for the flag after rb.
                List<String> macrosList = ReportSchedulerUtil.report_macros.get(NotificationTemplatesMacroGroups.getMailSubjectMacroGroup(NotificationTemplatesModuleAndAlertTypes.MODULE_REPORT).getId());
                String subject = ReportSchedulerUtil.replaceMacros(ed, mailSubject, macrosList, TimeZone.getTimeZone(UebaConstants.PRODUCT_ZONE_ID), rb, false, ed.getUserID());
                macrosList = ReportSchedulerUtil.report_macros.get(NotificationTemplatesMacroGroups.getMailContentMacroGroup(NotificationTemplatesModuleAndAlertTypes.MODULE_REPORT).getId());
                String content = ReportSchedulerUtil.replaceMacros(ed, mailContent, macrosList, TimeZone.getTimeZone(UebaConstants.PRODUCT_ZONE_ID), rb, true, ed.getUserID());
                JSONObject mail = new JSONObject();
                mail.put("TO_ADDRESSES", mailDet.getTo());
                if (mailDet.getCC() != null) {
                    mail.put("CC_ADDRESS", mailDet.getCC());
                }
                mail.put("SUBJECT", subject);
                // Parts after the first keep the resolved subject but replace the body with a
                // continuation note; e.g. mailCount 3 gives "Continuation mail. Part - 3".
                mail.put("MESSAGE", mailCount>1 ? "Continuation mail. Part - "+mailCount : content);
                mail.put("PRIORITY", mailDet.getPriority());

                if(attachment!=null) {
                    // Takes the text after the last backslash; with none, lastIndexOf gives -1 and
                    // the whole path is kept. ATTACHMENT_NAME then drops the extension, so
                    // Weekly_S_1.zip becomes Weekly_S_1.
                    String file = attachment.substring(attachment.lastIndexOf("\\")+1);
                    mail.put("FILE_NAME", file);
                    mail.put("ATTACHMENT_NAME", file.substring(0, file.lastIndexOf(".")));
                    mail.put("DIRECTORY_PATH", attachment);
                    mail.put("ATTACHMENT_TYPE", "ZIP");
                }
                MailAction.sendMail(mail);
            }
            return true;
        } catch (Exception er) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(er));
            return false;
        }
    }

    /**
     * Returns false when there are no SMS details, SMS is not configured, any send reports a
     * status other than the sent key, or an exception occurs. A failed number does not stop sends
     * to the remaining numbers.
     */
    private boolean sendSMS (ExportDetails ed) {
        LOGGER.info("inside sendSMS");
        List<SMSDetails> smsDetails = ed.getSMSDetails();
        if (smsDetails == null || smsDetails.isEmpty()) {
            return false;
        }
        if (!SMSHandler.isSMSConfigured()) {
            return false;
        }
        ADSResourceBundle rb = null;
        try {
            rb = UEBAI18N.getInstance().getBundle(ed.getLocale());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        try {
            boolean allSMSSent = true;
            for (SMSDetails smsDetail : smsDetails) {
                String[] sms_to = smsDetail.getSmsTo();
                String sms_content = smsDetail.getSmsContent();
                // SMS text is resolved with the mail content macro group, with the flag false as
                // for subjects.
                List<String> macrosList = ReportSchedulerUtil.report_macros.get(NotificationTemplatesMacroGroups.getMailContentMacroGroup(NotificationTemplatesModuleAndAlertTypes.MODULE_REPORT).getId());
                sms_content = ReportSchedulerUtil.replaceMacros(ed, sms_content, macrosList, TimeZone.getTimeZone(UebaConstants.PRODUCT_ZONE_ID), rb, false, ed.getUserID());
                for (String mobNo : sms_to) {
                    String statusMsg = SMSHandler.sendSMS(mobNo, sms_content);
                    if (!statusMsg.equals("ads.common.text.smssent")) {
                        allSMSSent = false;
                    }
                }
            }
            return allSMSSent;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * Returns null when the server or port is missing, or when reading the settings throws before
     * the map exists. An exception after that returns the partly filled map. opt yields null for
     * absent keys.
     */
    public static Map<String, String> getMailServerDetails() {
        Map<String, String> settings = null;
        try {
            JSONObject mailSettings = MailHandler.getMailSettings();
            settings = new HashMap<String, String>();
            String userName = (String) mailSettings.opt("USER_NAME");
            String server = (String) mailSettings.opt("SERVER_NAME");
            String port = (String) mailSettings.opt("PORT");
            String password = (String) mailSettings.opt("PASSWORD");
            if (server == null || port == null) {
                return null;
            }
            String tls;
            settings.put("SmtpServerPort", port);
            settings.put("SmtpServer", server);
            // Credentials are added only as a pair. authenticate is set whenever the user name is
            // non-blank, even without a password.
            if (userName != null && password != null) {
                settings.put("uName", userName);
                settings.put("pWord", password);
            }
            tls = (String) mailSettings.opt("CONNECTION_SECURITY");
            // Stored even when null, which HashMap allows.
            settings.put("tls", tls);
            if (userName != null && !"".equals(userName.trim())) {
                settings.put("authenticate", "Yes");
            }
            if (mailSettings.opt("FROM_MAIL_ID") != null) {
                settings.put("fromId", (String) mailSettings.opt("FROM_MAIL_ID"));
            }
            LOGGER.log(Level.FINER, "DEBUG: MailServer details : {0}:{1}", new Object[] {server, port});
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception caught : {0}", LogWriter.getStackTrace(e));
        }
        return settings;
    }
}
