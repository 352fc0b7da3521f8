/*
 * Holds the connection and placement details of one cluster node (host, credentials, OS, install
 * directory, TCP port, product) and maps them to and from rows of the node-details table. The
 * static lookups build instances from rows matched on one column plus the ISMASTER flag. The
 * updateDB family routes every single-column change through DBManager, keyed by node name or
 * another column. Instance methods insert or delete the row for this host, compare an edited
 * configuration with a stored one, and check reachability and port availability before remote
 * work. Most database methods catch their exceptions, log them, and signal failure by returning
 * false, null or a Failed response instead of throwing.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.database.DBManager;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ESClusterUtil;
import com.zoho.za.dae.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeConfiguration 
{
    public static Logger logger = Logger.getLogger(NodeConfiguration.class.getName());

    private String clusterName ="";
    private String userName ="";
    private String password ="";
    private String domain ="";
    private String directory ="";
    private String hostName ="";
    private String os ="";
    /**
     * Stays false unless setIsMaster is called, because the main constructor never sets it.
     */
    private Boolean isMaster =false;
    /**
     * isData and isIngest have no setters, so every instance keeps these defaults.
     */
    private Boolean isData =true;
    private Boolean isIngest =false;
    private Boolean requireJre =false;
    private String tcpport ="";
    private String productName="";
    /**
     * Only the main constructor sets the two remote product fields, and instances loaded from the
     * database get empty strings for both.
     */
    private String remoteProductIP = "";
    private String remoteProductTcpPort = "";
    private String nodeName = "";
    private String component = "";
    private String heapSize = "";
    /**
     * When false, updateStatus(String) skips the STATUS write and still reports success.
     */
    private boolean updateStatus = true;
    /**
     * Set from the IS_SUCCESSFUL column when the instance is loaded from the database.
     */
    private boolean successfulStart = false;
    private boolean forcedelete = false;

    /**
     * os must be non-null because it is compared directly. On Linux the directory is moved under
     * /home/<user> unless it already contains "home" anywhere. For example, user "es" with
     * "/opt/node" becomes "/home/es/opt/node", while "/data/homework" is kept unchanged. The node
     * name is the product tag with commas turned into hyphens, then "-" and the host: tag "a,b" on
     * host "h1" gives "a-b-h1", while component keeps "a,b".
     */
    public NodeConfiguration(String hostName,String userName, String password,String os,String domain,String directory, String tcpport,String productName, String remoteProductIP, String remoteProductTcpPort,String heapSize) throws UnknownHostException {

        this.userName = userName;
        this.hostName = hostName;
        this.password = password;
        this.os = os;
        this.domain = domain;
        this.directory =directory;
        this.tcpport = tcpport;
        if(os.equalsIgnoreCase("Linux") && !this.directory.contains("home")){
            this.directory = "/home/" + userName + this.directory;
        }
        this.productName = productName;
        this.remoteProductIP = remoteProductIP;
        this.remoteProductTcpPort = remoteProductTcpPort;
        this.nodeName = ESClusterUtil.getTagName(productName).replace(",", "-") +"-"+hostName;
        this.component = ESClusterUtil.getTagName(productName);
        this.heapSize = heapSize;
    }
    /**
     * Leaves every field at its default, so nodeName and component stay empty until set.
     */
    public NodeConfiguration(){

    }
    /**
     * Sends one echo request through the system ping command, wrapped in "cmd /c" on Windows.
     * Returns 0 when the output mentions a TTL and 1 otherwise, including when anything throws.
     */
    public static int ping(String machine) throws  Exception
    {
        ArrayList<String> list = new ArrayList<String>();
        if(DAEUtils.getIsWindows())
        {
            list.add("cmd");
            list.add("/c");
            list.add("ping");
            list.add("-n");
            list.add("1");
            list.add(machine);
        }
        else
        {
            list.add("ping");
            list.add("-c");
            list.add("1");
            list.add(machine);
        }
        try
        {
            java.lang.Process p = Utils.executeCmd(list);
            // Waiting for the process to exit first means the output is complete before it is
            // read.
            p.waitFor();
            InputStream i = p.getInputStream();
            byte b[] = new byte[65535];
            // Only a single read of whatever is already buffered is made, up to 65535 bytes, so
            // any output beyond that chunk is never examined.
            if(i.available() > 0)
            {
                i.read(b);
            }
            // trim strips the zero bytes left in the unused part of the buffer, and lowercasing
            // lets "TTL" and "ttl" both match.
            String r = new String(b).toLowerCase().trim();
            if(r.indexOf("ttl") == -1){
                return 1;
            }else{
                return 0;
            }
        } catch(Exception e){
            return 1;
        }

    }

    /**
     * Matches on HOST_NAME among non-master rows only.
     */
    public static NodeConfiguration getNodeProperties(String hostName) {
        return getNodeProperties("HOST_NAME", hostName, false);
    }

    public static NodeConfiguration getNodePropertiesByNodeName(String nodeName, boolean isMaster) {
        return getNodeProperties("NODE_NAME", nodeName, isMaster);
    }

    /**
     * Returns an instance built from the first row where columnName equals columnValue and
     * ISMASTER equals isMaster. Further matching rows are ignored. Returns null when no row
     * matches or any step throws.
     */
    public static NodeConfiguration getNodeProperties(String columnName, String columnValue, boolean isMaster) {
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), columnName), columnValue, QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), (isMaster), QueryConstants.EQUAL));
            sq.setCriteria(c1);
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dO = persistence.get(sq);
            Iterator itr = dO.getRows(ESConstants.getEsnodeDetailsTable());
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                // HOST_NAME and PRODUCTNAME must be non-null, or toString throws and the method
                // returns null. Other nullable columns become empty strings, the remote product
                // fields are empty, and the heap size is always "700m".
                NodeConfiguration obj = new NodeConfiguration(row.get("HOST_NAME").toString(),
                                                            row.get("USER_NAME") != null ?  row.get("USER_NAME").toString() : "",
                                                            row.get("PASSWORD") != null ? row.get("PASSWORD").toString() : "",
                                                            row.get("OS") != null ? row.get("OS").toString() : "",
                                                            row.get("DOMAIN_NAME") != null ? row.get("DOMAIN_NAME").toString() : "",
                                                            row.get("DIRECTORY") != null ? row.get("DIRECTORY").toString() : "",
                                                            row.get("TCP_PORT") != null ? row.get("TCP_PORT").toString() : "",
                                                            row.get("PRODUCTNAME").toString(),
                                                            "", "", "700m"
                );
                // The stored NODE_NAME replaces the name the constructor built from tag and host.
                obj.setNodeName((String) row.get("NODE_NAME"));
                // IS_SUCCESSFUL must be non-null. Any value other than "true" (case-insensitive)
                // leaves successfulStart false.
                if (Boolean.parseBoolean(row.get("IS_SUCCESSFUL").toString())) {
                    obj.setSuccessfulStart(true);
                }
                return obj;
            }
            else
            {
                logger.log(Level.SEVERE, " No entry for  with "+ columnName + "="+ columnValue +" . Master eligible " + isMaster);
            }

        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Getting values from database. No entry for  with "+ columnName + "="+ columnValue +" . Master eligible " + isMaster );
        }
        return null;
    }

    /**
     * Uses the same row mapping as getNodeProperties but collects every matching non-master row.
     * If a row fails midway, the instances built so far are still returned, not an empty list.
     */
    public static ArrayList<NodeConfiguration> getRemoteNodesProperties(String columnName, String columnValue ) {

        ArrayList<NodeConfiguration> props = new ArrayList<>();
        try
        {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), columnName), columnValue, QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), (false), QueryConstants.EQUAL));
            sq.setCriteria(c1);
            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            DataObject dO = persistence.get(sq);
            Iterator itr = dO.getRows(ESConstants.getEsnodeDetailsTable());
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                NodeConfiguration prop = new NodeConfiguration(row.get("HOST_NAME").toString(),
                        row.get("USER_NAME") != null ?  row.get("USER_NAME").toString() : "",
                        row.get("PASSWORD") != null ? row.get("PASSWORD").toString() : "",
                        row.get("OS") != null ? row.get("OS").toString() : "",
                        row.get("DOMAIN_NAME") != null ? row.get("DOMAIN_NAME").toString() : "",
                        row.get("DIRECTORY") != null ? row.get("DIRECTORY").toString() : "",
                        row.get("TCP_PORT") != null ? row.get("TCP_PORT").toString() : "",
                        row.get("PRODUCTNAME").toString(),
                        "", "", "700m"
                );
                prop.setNodeName((String) row.get("NODE_NAME"));
                if (Boolean.parseBoolean(row.get("IS_SUCCESSFUL").toString())) {
                    prop.setSuccessfulStart(true);
                }
                props.add(prop);
            }

        } catch(Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Getting values from database. No entry for non-Wrapper Service" + e.getMessage());
        }
        return props;
    }

    /**
     * Keys the update on NODE_NAME in the node-details table.
     */
    public static Boolean updateDB(String nodeName, String column, String value) {
        return updateDB("NODE_NAME", nodeName, column, value);
    }

    public Boolean updateStatus(String status) {
        if (!updateStatus) {
            return true;
        }
        // Writes the given status text into the STATUS column of the row for this node's name.
        return updateDB(this.nodeName, "STATUS", status);
    }

    /**
     * Keyed by this instance's node name, so nodeName must match the stored row.
     */
    public Boolean updateDB(String coloumn, String value) {
        return updateDB(this.nodeName, coloumn, value);
    }

    private static Boolean updateDB(String columnName, String coloumnValue, String columnToUpdate, String valueToUpdate) {
        return updateDB(ESConstants.getEsnodeDetailsTable(), columnName, coloumnValue, columnToUpdate, valueToUpdate);
    }

    /**
     * Wraps the key as a one-element JSON condition array with column, value and condition 0, then
     * hands it to DBManager.executeUPDATEQuery. Returns true whenever that call does not throw,
     * whatever number of rows it touched; on an exception it logs and returns false.
     */
    public static Boolean updateDB(String tableName, String columnName, String coloumnValue, String columnToUpdate, String valueToUpdate) {

        try{

            JSONArray jsonArr = new JSONArray();
            JSONObject obj = new JSONObject();
            obj.put("column",columnName);
            obj.put("value",coloumnValue);
            obj.put("condition", 0);
            jsonArr.put(obj);
            DBManager.executeUPDATEQuery(tableName,jsonArr,columnToUpdate,valueToUpdate);

            return true;
        } catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exceptionn while updating the STATUS in database" + e.getMessage());

        }
        return false;
    }

    public static Boolean updateStatusByNodename(String nodeName, String status) {
        return updateDB("NODE_NAME", nodeName, "STATUS", status);
    }

    public static Boolean updateColoumnByNodeName(String nodeName, String coloumnName, String value) {
        return updateDB("NODE_NAME", nodeName, coloumnName, value);
    }

    /**
     * Tries InetAddress.isReachable with a 10-second timeout first and falls back to the system
     * ping only if that fails. Any exception, such as an unresolvable name, gives false.
     */
    public Boolean isHostReachable() {

        try {
            InetAddress inet = InetAddress.getByName(this.hostName);
            int status = inet.isReachable(10000) ? 0 : 1;
            if(status==1){
                status = ping(this.hostName);
            }
            return(status == 0);

        } catch (UnknownHostException ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(NodeConfiguration.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Inserts one new row for this node, always as non-master, with the notification and success
     * flags false. STATUS starts with a display message key, and IP is filled with the host name.
     * Returns false and logs if persistence throws.
     */
    public Boolean addToDatabase(){
        try {
            logger.info("Adding Node in EsnodeDetailsTable");
            DataObject obj = new WritableDataObject();
            Row newRow = new Row(ESConstants.getEsnodeDetailsTable());

            newRow.set("HOST_NAME", gethostName());
            newRow.set("DOMAIN_NAME", getDomain());
            newRow.set("USER_NAME", getUserName());
            newRow.set("PASSWORD", getPassword());
            newRow.set("OS", getOS());
            newRow.set("IP", gethostName());
            newRow.set("DIRECTORY", getDirectory());
            newRow.set("STATUS", "ads.admin.serchenginemgmt.display.loading_initiated");
            newRow.set("TCP_PORT", getTcpPort());
            newRow.set("NODE_NAME", getNodeName());
            newRow.set("PRODUCTNAME", getProductName());
            newRow.set("ISMASTER", false);
            newRow.set("NOTIFIED_FOR_STATUS", false);
            newRow.set("NOTIFIED_FOR_STORAGE", false);
            newRow.set("IS_SUCCESSFUL",false);
            obj.addRow(newRow);

            Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
            persistence.update(obj);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the values in database" + e.getMessage());
            return false;
        }
    }


    /**
     * Deletes every non-master row with this host name, so any other non-master row sharing the
     * host is removed as well. Returns true whenever the delete call does not throw.
     */
    public Boolean deleteFromDatabase() {
        try {
            logger.info("Deleting host:" + hostName + " from getEsnodeDetailsTable() ");
            DeleteQuery dQ = new DeleteQueryImpl(ESConstants.getEsnodeDetailsTable());
            Criteria c1 = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"), this.hostName, QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "ISMASTER"), false, QueryConstants.EQUAL));
            dQ.setCriteria(c1);

            CommonUtil.getPersistence().delete(dQ);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while Deleting host from database" + this.hostName + e.getMessage() );
        }
        return false;
    }

    /**
     * User name, password and TCP port are compared case-insensitively, so passwords "Abc" and
     * "abc" count as unchanged. The directory comparison is case-sensitive. All six values must be
     * non-null.
     */
    public JSONObject getChangedProperties(NodeConfiguration oldProp) throws JSONException {
        JSONObject changedProps = new JSONObject();
        changedProps.put("credentialsChanged", (!this.getUserName().toString().equalsIgnoreCase(oldProp.getUserName().toString()) || !this.getPassword().toString().equalsIgnoreCase(oldProp.getPassword().toString())));
        changedProps.put("tcpPortChanged", !this.getTcpPort().toString().equalsIgnoreCase(oldProp.getTcpPort().toString()));
        changedProps.put("destinationChanged", !this.getDirectory().toString().equals(oldProp.getDirectory().toString()));
        return changedProps;

    }

    /**
     * The criterion is only HOST_NAME, so every row for this host is updated, master rows
     * included. Failures are reported as a Failed response carrying the exception message.
     */
    public JSONObject updateCredentialsInDB() throws JSONException {
        try
        {
            Persistence persistence = CommonUtil.getPersistenceLite();
            UpdateQuery updateQuery = new UpdateQueryImpl(ESConstants.getEsnodeDetailsTable());
            Criteria crit = new Criteria(Column.getColumn(ESConstants.getEsnodeDetailsTable(), "HOST_NAME"), gethostName(), QueryConstants.EQUAL);
            updateQuery.setCriteria(crit);
            updateQuery.setUpdateColumn("PASSWORD",this.getPassword());
            updateQuery.setUpdateColumn("USER_NAME",this.getUserName());
            persistence.update(updateQuery);
            return ESClusterUtil.responseBuilder("Success");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception while updating the credentials in database" + e.getMessage());
            return ESClusterUtil.responseBuilder("Failed",e.getMessage());
        }
    }

    /**
     * A port of "default", in any case, is accepted without probing. Otherwise
     * ESClusterUtil.isRemotePortAvailable decides, and both success paths return the same
     * Status/Port object.
     */
    public JSONObject checkTCPport() throws JSONException {
        if(this.getTcpPort().equalsIgnoreCase("default")){

            JSONObject obj =new JSONObject();
            obj.put("Status", "Success");
            obj.put("Port", this.getTcpPort());
            return obj;
        }
        else if(ESClusterUtil.isRemotePortAvailable(this)){

            JSONObject obj =new JSONObject();
            obj.put("Status", "Success");
            obj.put("Port", this.getTcpPort());
            return obj;
        }
        return ESClusterUtil.responseBuilder("Failed",  ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.PORT_NOT_AVAILABLE));
    }

    public String getPassword(){
        return password;
    }

    public void setPassword(String value){
        this.password = value;
    }

    public Boolean getIsMaster(){
        return isMaster;
    }

    public String getDirectory(){
        return directory;
    }

    /**
     * Writes the directory as given, without the /home prefixing the constructor applies on Linux.
     */
    public void setDestination(String value){
        this.directory = value;
    }


    public Boolean getIsData(){
        return isData;
    }

    /**
     * Returns the same constant path for every instance.
     */
    public String getConfigFilePath(){
        return ESConstants.CONFIGFILEPATH;
    }




    public Boolean getIsIngest(){
        return isIngest;
    }

    public String getUserName(){
        return userName;
    }

    public void setUserName(String name){
        this.userName = name;
    }

    public String getTcpPort(){
        return tcpport;
    }

    public void setTcpPort(String value){
        this.tcpport = value;
    }

    public String getProductName(){
        return productName;
    }

    public String gethostName(){
        return hostName;
    }

    /**
     * Both copy-source getters return the same folder, whatever the node's OS.
     */
    public String getLinuxCopySource(){
        return DAEUtils.daEfolderPath;
    }

    public String getOS(){
        return os ;
    }

    public String getWinCopySource() {
        return DAEUtils.daEfolderPath;
    }

    public Boolean getRequireJre(){

        return requireJre;

    }

    public void setRequireJre(Boolean value) {
        this.requireJre = value ;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        this.domain = value;
    }

    public String getRemoteProductIP() {
        return remoteProductIP;
    }

    public String getRemoteProductTcpPort() {
        return remoteProductTcpPort;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getComponent() {
        return component;
    }

    public String getHeapSize() {
        return heapSize;
    }

    public void setHeapSize(String heapSize) {
        this.heapSize = heapSize;
    }

    public boolean getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(boolean updateStatus) {
        this.updateStatus = updateStatus;
    }

    public boolean isSuccessfulStart() {
        return successfulStart;
    }

    public void setSuccessfulStart(boolean successfulStart) {
        this.successfulStart = successfulStart;
    }

    /**
     * Loads the non-master node by host name and writes IS_SUCCESSFUL only if that row's flag is
     * still false. The check uses the host's row while the write targets the row for nodeName, so
     * the two should refer to the same node. Exceptions are printed and swallowed.
     */
    public static void updatesuccessfulStartStatus(String hostName, String nodeName) {
        try{
            NodeConfiguration prop = NodeConfiguration.getNodeProperties(hostName);
            if ((prop != null) && (!prop.isSuccessfulStart())) {
                NodeConfiguration.updateColoumnByNodeName(nodeName,"IS_SUCCESSFUL", "true");
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean isForcedelete() {
        return forcedelete;
    }

    public void setForcedelete(boolean forcedelete) {
        this.forcedelete = forcedelete;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setIsMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    /**
     * Returns null when the shared repository path cannot be obtained.
     */
    public String getSnapShotPath() {
        try {
            return DAEUtils.getSharedRepoPath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
