/*
 * Scheduled task that matches the stored status of each search-engine node against the live
 * cluster, then raises or clears node-down, storage and shared-storage notifications and optional
 * mails. executeTask checks the connection, then loads every row of the node details table into a
 * map that holds each node's status and, under name plus "_HOSTNAME", its host name. Live nodes
 * are marked active and dropped from the map. The remaining entries are moved to inactive or
 * failure states, with a "#n" retry suffix counted across runs. Then setNotifications runs, using
 * diskStatus and the setESNotification overloads; enableDisableSchedule switches the schedule
 * itself on or off.
 */
package com.zoho.za.dae.escluster.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;
import com.zoho.za.dae.escluster.notifications.ESNodeDownNotification;
import com.zoho.za.dae.escluster.notifications.ESNodeStorageNotification;
import com.zoho.za.dae.escluster.notifications.ESSharedStorageNotification;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESHealthCheck   implements Task
{
    public static Logger logger = Logger.getLogger(ESHealthCheck.class.getName());
    /**
     * Used as NOTIFICATION_NAME for the node-down notification built in setESNotification.
     */
    private static String  statusNotificationName = "NODE_DOWN_NOTIFIER";
    /**
     * Used as NOTIFICATION_NAME for the storage notification built in setNodeStorageNotification.
     */
    private static String storageNotificationName = "NODE_STORAGE_NOTIFIER";

    public void executeTask(TaskContext tc) throws TaskExecutionException {
        try {
        	// Runs that reach this same instance at once take turns, so two runs cannot both read
        	// a status and then each bump its retry count.
        	synchronized (this) {
        		
        	
            logger.log(Level.FINER,"Executing ES Node Health Check");
            // check if elastic search is connected
            JSONObject response = ESClusterUtil.handleESConnection();

             // When the connection check fails, the task returns before any status or notification
             // is touched.
             if (response.getString("Status").equals("Failed"))
             {
                 logger.log(Level.FINER,"Exception in Health Check " + response.getString("Message"));
                 return;
             }
            // Each row adds two keys, the node name mapped to its status and name plus "_HOSTNAME"
            // mapped to its host.
            HashMap<String, String> nodesmap = new HashMap<String, String>();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dataObj = persistence.get(sq);
            Iterator itr = dataObj.getRows(ESConstants.getEsnodeDetailsTable());
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                nodesmap.put(row.get("NODE_NAME").toString(),row.get("STATUS").toString());
                nodesmap.put(row.get("NODE_NAME").toString() +"_HOSTNAME",row.get("HOST_NAME").toString());
            }
            // A live node whose stored status is active, active master, removing data or the
            // removing-data error is left alone. Any other status, such as inactive or waiting,
            // becomes active. The successful start is recorded and NOTIFIED_FOR_STATUS is reset to
            // false so that a later outage is reported again.
            JSONArray liveNodeDetails = ESNodeDetails.getLiveNodeDetails();  
            for(int i =0;i<liveNodeDetails.length();i++) {
                if (nodesmap.containsKey(liveNodeDetails.getJSONObject(i).getString("NODENAME"))) {
                    String currentStatusDB = nodesmap.get(liveNodeDetails.getJSONObject(i).getString("NODENAME"));
                    if (!currentStatusDB.equalsIgnoreCase("ads.admin.serchenginemgmt.display.active")&& !currentStatusDB.equals("ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode") && !currentStatusDB.equals(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA))&& !currentStatusDB.equalsIgnoreCase("ads.admin.serchenginemgmt.display.active.master")){
                    	NodeConfiguration.updateStatusByNodename(liveNodeDetails.getJSONObject(i).getString("NODENAME") , "ads.admin.serchenginemgmt.display.active");
                    	NodeConfiguration.updatesuccessfulStartStatus(liveNodeDetails.getJSONObject(i).getString("HOSTNAME_ATTR"), liveNodeDetails.getJSONObject(i).getString("NODENAME"));
                    	NodeConfiguration.updateColoumnByNodeName(liveNodeDetails.getJSONObject(i).getString("NODENAME"), "NOTIFIED_FOR_STATUS", "false");
                    }
                }
                // Every live node name is removed, known or not, so the next loop sees only stored
                // entries for nodes that are not live now.
                nodesmap.remove(liveNodeDetails.getJSONObject(i).getString("NODENAME"));
            }
            
            for(String node : nodesmap.keySet())
            {
            	String currentStatusDB = nodesmap.get(node);
            	// A node that was waiting to stop and is no longer live has finished stopping.
            	if(currentStatusDB.equalsIgnoreCase("ads.admin.serchenginemgmt.display.loading_waitingfornodetostop"))
            	{
            		NodeConfiguration.updateStatusByNodename(node , "ads.admin.serchenginemgmt.display.inactive");
                	logger.log(Level.INFO,"executing ESNodeHealthCheckup. Updating"+node+" status as inactive");
            	}
            	// A node stored as active but missing from the live list is treated as down.
            	if(currentStatusDB.equalsIgnoreCase("ads.admin.serchenginemgmt.display.active"))
            	{
            		NodeConfiguration.updateStatusByNodename(node , "ads.admin.serchenginemgmt.display.inactive");
                	logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating"+node+" status as inactive");
            	}
            	// contains is used rather than equals so that statuses carrying a "#" suffix, such
            	// as a retry count or a restart marker, still match.
            	if(currentStatusDB.contains("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive"))
            	{
                    // The retry count only advances when a task context is given, so a call with
                    // null leaves waiting nodes untouched.
                    if(tc != null) {
                        String[] status = currentStatusDB.split("#");
                        int count=1;
                        // The count is read from the last "#" segment and defaults to 1. For
                        // example "…tobelive#2" gives 2, and a status with no suffix gives 1.
                        if(status.length > 1 && NumberUtils.isNumber(status[status.length-1]))
                        {
                            count  = Integer.parseInt(status[status.length-1]);
                        }
                        // On the run that finds the count at 3, the node is given a final state
                        // and the retry suffix is not written again.
                        if (count==3)
                        {
                            String wasSuccessful = ESClusterUtil.getColoumnValueFromDB(ESConstants.getEsnodeDetailsTable(), "NODE_NAME", node, "IS_SUCCESSFUL", 0);
                            // IS_SUCCESSFUL false means the node has never started successfully,
                            // so the final state is the failed-to-connect error instead of
                            // inactive.
                            if (!Boolean.parseBoolean(wasSuccessful)) {
                                NodeConfiguration.updateStatusByNodename(node, ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.FAILED_TO_CONNECT));
                                logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating" + node + " status as Failed to connect");
                            }
                            else
                            {
                                // More than two segments means a marker sits before the count, as
                                // in "…tobelive#restart#3". Only a "restart" marker turns into
                                // restart_failed; any other marker leaves the status unchanged.
                                if (status.length > 2)
                                {
                                    if (status[status.length-2].equalsIgnoreCase("restart"))
                                    {
                                        NodeConfiguration.updateStatusByNodename(node, "ads.admin.serchenginemgmt.display.inactive.restart_failed");  
                                        logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating" + node + " status as restart failed");
                                    }
                                }
                                else {
                                    NodeConfiguration.updateStatusByNodename(node, "ads.admin.serchenginemgmt.display.inactive");
                                    logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating" + node + " status as inactive");
                                }
                            }
                        }
                        else
                        {
                            // Numeric segments are dropped and the others are kept with a trailing
                            // "#", and the next count is appended. For example "X#restart#2"
                            // becomes "X#restart#3", and a plain "X" becomes "X#2".
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < status.length; i++) {
                                if (!NumberUtils.isNumber(status[i])) {
                                    builder.append(status[i] + "#");
                                }
                            }

                            NodeConfiguration.updateStatusByNodename(node, builder.toString()+(++count));
                            logger.log(Level.INFO,"executing ESNodeHealthCheckupTask Updating"+node+" status as "+"ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive"+"#"+count);
                        }
                    }
            	}
            }
            // Notifications are set after the status updates so the inactive count they read
            // reflects this run.
            setNotifications();
        }
        }
        catch(Exception ex)
        {
        	// Any exception is logged and swallowed, so the scheduler does not see this run as
        	// failed.
        	logger.log(Level.SEVERE,"Exception executing ES HealthCheckup"+ex.getMessage(),ex);
        }
    }

    /**
     * Returns true whenever it completes. An exception propagates to executeTask, which logs it.
     */
    private static boolean setNotifications() throws Exception{
        JSONObject inactiveNodes  = ESClusterUtil.inactiveNodesCount();
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        String showAlert  =  ESClusterUtil.getSettingValue("alertForNodeStatus");
        // The inactive count is carried in "Message". getInt throws if that value is not numeric,
        // which ends this method before the storage and shared-location checks.
        int len = inactiveNodes.getInt("Message");
        if(len > 0)
        {
            setESNotification(inactiveNodes);
            // A mail failure is only printed, so the storage and shared-storage checks below still
            // run.
            try
            {
                if(Boolean.parseBoolean(showAlert)) {
                    JSONObject mailprops = new JSONObject();
                    mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.MAILNODEDOWNSUBJECT"));
                    mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.MAILNODEDOWNMESSAGE"));
                    MailAction.sendMail(mailprops);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
            ESNodeDownNotification.removeNotification();
        // diskStatus() reports "High" only for an active node above the threshold whose
        // NOTIFIED_FOR_STORAGE flag is still false. That flag is set only when mail is configured
        // and the storage alert is on, so without them the notification is posted again on every
        // run.
        if(diskStatus().equals("High"))
        {
            setNodeStorageNotification();

            try
            {
                String alertEnabled  =  ESClusterUtil.getSettingValue("alertForNodeStorage");
                if(Boolean.parseBoolean(alertEnabled)) {
                    JSONObject mailprops = new JSONObject();
                    mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.MAILSTORAGESUBJECT"));
                    mailprops.put("MESSAGE", rb.getString("ads.admin.serchenginemgmt.MAILSTORAGEMESSAGE"));
                    MailAction.sendMail(mailprops);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // Set shared storage notifications.
        ESSharedStorageNotification.checkSharedLocationAccess(Node.getDaeProperties().getProperty("node.repo.sharedlocation"));
        return true;
    }

    /**
     * Builds a fixed warning with notification id 0 that points to search engine management, and
     * always returns true.
     */
    public static boolean setNodeStorageNotification() throws Exception{
        boolean flag = false;
        JSONObject obj = new JSONObject();
        StringBuffer content = new StringBuffer();
        content.append("ads.notification_center.node_running_out_of_memory");
        obj.put("ICON", NotificationConstants.Icon.WARNING);
        obj.put("MESSAGE", content.toString());
        obj.put("ACTION_TEXT", "ads.notification_center.addnode");
        obj.put("ACTION", "redirectToSearchEngineMgmt");
        obj.put("NOTIFICATION_NAME", storageNotificationName);
        obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
        obj.put("IS_ENABLED", true);
        obj.put("IS_DISMISSABLE", true);
        flag = true;
        ESNodeStorageNotification.setNotification(obj);
        return flag;
    }
    /**
     * Uses checkNotified true, so a call can also set or clear NOTIFIED_FOR_STORAGE flags as a
     * side effect.
     */
    public static String diskStatus() throws JSONException
    {
        return diskStatus(true);
    }
    /**
     * Only nodes whose status equals plain "active", ignoring case, are measured, so a node stored
     * as "active.master" is skipped. Returns "High" or "Normal".
     */
    public static String diskStatus(Boolean checkNotified) throws JSONException
    {
        JSONArray allNodes = ESNodeDetails.getLiveNodeDetails();
        String status = "Normal";
        String alertEnabled  =  ESClusterUtil.getSettingValue("alertForNodeStorage");
        // The "%" is stripped so the setting can be parsed as an int below. A value with a decimal
        // part would make parseInt throw.
        String threshold     =  ESClusterUtil.getSettingValue("StorageValueForAlert").replace("%","");
        for(int i = 0 ; i < allNodes.length(); i++)
        {
            JSONObject nodeObj = allNodes.getJSONObject(i);
            if(nodeObj.getString("STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.active")) {
                double percentageUsed = 0;
                // Used share of the disk. For example TOTAL 200 and AVAILABLE 30 give 85.0, which
                // is above a threshold of "80%".
                percentageUsed = ((nodeObj.getDouble("TOTAL") - nodeObj.getDouble("AVAILABLE")) / nodeObj.getDouble("TOTAL")) * 100;
                String notified = ESClusterUtil.getColoumnValueFromDB(ESConstants.getEsnodeDetailsTable(), "NODE_NAME", nodeObj.get("NODENAME").toString(), "NOTIFIED_FOR_STORAGE", 0);
                if (Integer.parseInt(threshold) < percentageUsed) {
                    // With checkNotified true, only a node not yet flagged makes the result
                    // "High". With false, any node above the threshold does, and no flag is
                    // written.
                    if (!Boolean.parseBoolean(notified) && checkNotified) {
                        try {
                            if (MailHandler.isMailConfigured() && Boolean.parseBoolean(alertEnabled)) {
                                NodeConfiguration.updateColoumnByNodeName(nodeObj.get("NODENAME").toString(), "NOTIFIED_FOR_STORAGE", "true");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        status = "High";
                    }
                    else if(!checkNotified)
                        status = "High";
                } else if (Boolean.parseBoolean(notified) && (Integer.parseInt(threshold) >= percentageUsed)) {
                    NodeConfiguration.updateColoumnByNodeName(nodeObj.get("NODENAME").toString(), "NOTIFIED_FOR_STORAGE", "false");
                }
            }
        }
        return status;
    }

    /**
     * Node-down variant: the empty type reaches the default branch, which reads the count from
     * inactiveNodes.
     */
    public static boolean setESNotification(JSONObject inactiveNodes) throws Exception{
        return setESNotification("",inactiveNodes);
    }
    /**
     * Used for the connection and IP-change types. Any other type gets an empty object, whose
     * missing "Message" leaves the notification disabled unless the data folder is flagged
     * inaccessible.
     */
    public static boolean setESNotification(String notificationType) throws Exception{
        return setESNotification(notificationType,new JSONObject());
    }
    /**
     * Chooses the message key from the type, then enables or disables the single node-down
     * notification. Returns whether it was enabled.
     */
    public static boolean setESNotification(String notificationType,JSONObject inactiveNodes) throws Exception{
        boolean isEnabled = false;
        JSONObject obj = new JSONObject();
        StringBuffer content = new StringBuffer();
        int len = 0;
        switch(notificationType)
        {
            case "ES_NOT_CONNECTED" :
                content.append("ads.notification_center.elasticsearch_not_connected");
                isEnabled = true;
                break;
            case "ES_IP_CHANGED" :
                content.append("ads.notification_center.elasticsearch_ip_changed");
                isEnabled = true;
                break;
            default :
                try {
                    // An ALERTNOTSET message counts as zero down nodes. A missing or non-numeric
                    // value lands in the catch and disables the notification.
                    len = inactiveNodes.getString("Message").equalsIgnoreCase(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ALERTNOTSET)) ? 0 : inactiveNodes.getInt("Message");
                    if(len>0)
                        isEnabled = true;
                }
                catch (JSONException e)
                {
                    isEnabled = false;
                }
                // Check if Elasticsearch Data folder in Search Engine Management page is not accessible
                if(ElasticUtils.isEsDataFolderNonAccessible.get())
                {
                    content.append("ads.notification_center.elasticsearch_data_path_not_accessible");
                    isEnabled = true;
                    break;
                }
                // Exactly one down node uses the singular key; any other count uses the plural
                // one.
                content.append(len == 1 ? "ads.notification_center.node_is_down" : "ads.notification_center.nodes_are_down");
                break;
        }
        boolean flag = false;
        if(isEnabled) {
            obj.put("ICON", NotificationConstants.Icon.WARNING);
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", "ads.notification_center.click");
            obj.put("ACTION", "redirectToSearchEngineMgmt");
            obj.put("NOTIFICATION_NAME", statusNotificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt("0"));
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", true);
            flag = true;
        }
        else
        {
            // When disabled, an object holding only IS_ENABLED false is passed to the same setter.
            obj.put("IS_ENABLED",false);
        }
        ESNodeDownNotification.setNotification(obj);
        return flag;
    }
    public void stopTask() throws TaskExecutionException {
     }

    /**
     * Looks up the schedule id by the name "ESnodehealth Check" and passes 3 for enabled or 4 for
     * disabled as its admin status. A missing row makes parseLong throw, and that is caught and
     * only printed.
     */
    public static void enableDisableSchedule(boolean enabled) {
        try {
            SchedulerBean sb = new SchedulerBean();
            long scheduleId = Long.parseLong(ESClusterUtil.getColoumnValueFromDB("SCHEDULE", "SCHEDULE_NAME", "ESnodehealth Check", "SCHEDULE_ID", 0));
            int enabledInt;
            if (enabled) {
                enabledInt = 3;
            } else {
                enabledInt = 4;
            }
            sb.setScheduledTaskAdminStatus(scheduleId, scheduleId, enabledInt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
