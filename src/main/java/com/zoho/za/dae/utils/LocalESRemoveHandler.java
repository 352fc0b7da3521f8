/*
 * Moves shards off the local Elasticsearch node onto a second Elasticsearch node started from a
 * product's own ES folder. The package-private constructor must run first, because it sets the
 * static productName and forcedelete that later steps read. startESFromProduct stores the new
 * node's database record in nodeProps and, only once the process is up, its configuration in
 * esconfig; moveDATA, killRemoteES and removeEntryNodesTable all read that shared static state.
 * moveComponentData drives the sequence: start the node, wait for it to join the cluster, require
 * index allocation on it, then stop it and delete its node record.
 */
package com.zoho.za.dae.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.agent.installation.CreateProcessHandler;
import com.manageengine.ads.fw.agent.installation.ProcessResponse;
import com.manageengine.ads.fw.agent.installation.WindowsHandler;
import com.zoho.za.dae.elastic.ESConfiguration;
import com.zoho.za.dae.elastic.Elasticsearch;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.elastic.security.ESCertificatesUtil;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.escluster.nodehandler.ESNodeDetails;
import com.zoho.za.dae.escluster.nodehandler.NodeConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.cluster.routing.RoutingNode;
import org.elasticsearch.cluster.routing.ShardRoutingState;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalESRemoveHandler {

  public static Logger logger = Logger.getLogger(LocalESRemoveHandler.class.getName());
  private static String productName;
  private static boolean forcedelete;
  private static ESConfiguration esconfig;
  private static NodeConfiguration nodeProps;

  /**
   * Stores the arguments in static fields, so a later construction replaces the values that every
   * static method uses.
   */
  LocalESRemoveHandler(String productName, boolean isForcedelete) {
    LocalESRemoveHandler.productName = productName;
    LocalESRemoveHandler.forcedelete = isForcedelete;
  }

  /**
   * The local node's shard count is taken before anything starts and is later compared with the
   * count after the move. If the move reports failure, index allocation is required on the local
   * node's name again for the same indices, pointing shards back to it. On every path after a
   * successful start, the remote node is stopped and its record removed before returning.
   */
  public static boolean moveComponentData() {
    logger.info("Starting remote es");
    // Maps the local node name to its cluster node id, which getShardCount needs.
    String nodeId = (String) ESNodeDetails.getNodeIdMap(Node.getClient())
        .get(Elasticsearch.getConfiguration().getNodeName());
    Integer totalShards = ESNodeDetails.getShardCount(Node.getClient(), nodeId);

    logger.info("Total Shards: " + totalShards);
    boolean startESStatus = startESFromProduct();
    if (!startESStatus) {
      removeEntryNodesTable();
      return startESStatus;

    }
    boolean status = checkProductESConnection();
    if (!status) {
      killRemoteES();
      removeEntryNodesTable();
      return status;

    }
    status = moveDATA(totalShards);
    logger.info("Movedata returned as " + status);
    if (!status) {

      UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire,
          Elasticsearch.getConfiguration().getNodeName(), ESClusterUtil.indicesRegex);
      ESClusterUtil.checkForUnassignedShards(Elasticsearch.getConfiguration().getNodeName());
    }
    killRemoteES();
    removeEntryNodesTable();
    return status;

  }

  /**
   * nodeProps stays null if startESFromProduct returned before creating the node record; in that
   * case nothing is deleted.
   */
  private static void removeEntryNodesTable() {
    logger.info("Removing entry from table");
    if (nodeProps != null) {
      nodeProps.deleteFromDatabase();
    }
  }

  /**
   * Relies on esconfig, which startESFromProduct sets only after the new process was confirmed
   * running.
   */
  private static void killRemoteES() {

    logger.info("Killing remote es with port " + esconfig.getTcpport());

    stopRemoteES(esconfig);
  }

  public static Boolean stopRemoteES(ESConfiguration configuration) {
    return Elasticsearch.stopES(configuration, false, true);
  }

  /**
   * Moves the indices matched by ESClusterUtil.indicesRegex.
   */
  private static boolean moveDATA(Integer totalShards) {
    return moveDATA(totalShards, ESClusterUtil.indicesRegex);
  }

  /**
   * Counts the shards this node owns (initializing or started, as numberOfOwningShards does) of the
   * indices of each pattern, with "*" stripped to act as a prefix.
   */
  private static boolean moveDATA(Integer totalShards, String... indicesRegex) {
    // Counts the local shards before allocation changes, so the expected remainder can be checked
    // afterwards.
    int shardsToMove = 0;
    String nodeId = (String) ESNodeDetails.getNodeIdMap(Node.getClient())
        .get(Elasticsearch.getConfiguration().getNodeName());
    // Reads a fresh cluster state to find this node's routing entry.
    RoutingNode localNode = Node.getClient().admin().cluster().state(new ClusterStateRequest())
        .actionGet().getState().getRoutingNodes().node(nodeId);
    for (String indexRegex : indicesRegex) {
      for (String index : ElasticUtils.getIndicesSet(Node.getClient(), indexRegex.replace("*", ""))) {
        shardsToMove += localNode
            .shardsWithState(index, ShardRoutingState.INITIALIZING, ShardRoutingState.STARTED).size();
      }
    }
    logger.info("Total Shards to move: " + shardsToMove);

    // Requiring allocation on the new node's name tells the cluster to relocate the matched
    // indices' shards there.
    UpdateDynamicSettings.updateSettings(UpdateDynamicSettings.indexRoutingAllocationRequire,
        esconfig.getNodeName(),
        indicesRegex);
    // When this check returns false, forcedelete alone decides the outcome: true with forcedelete,
    // false without.
    boolean status = ESClusterUtil.checkForUnassignedShards(esconfig.getNodeName());
    if (!status) {
      if (forcedelete) {
        return true;
      } else {

        return false;
      }
    }
    Integer currentShards = ESNodeDetails.getShardCount(Node.getClient(), nodeId);
    logger.info("Current Shards: " + currentShards);
    // Success needs the local node to hold exactly the shards it had minus those counted to move;
    // e.g. 20 total and 12 to move requires 8 remaining.
    if (totalShards - shardsToMove == currentShards) {
      logger.info("Returning true");
      return true;
    }
    logger.info("Returning false");

    return false;
  }

  /**
   * Polls the live node list until the new node's name appears or ELASTICSEARCH_SERVICE_WAITING
   * milliseconds pass; a null list just starts the next round.
   */
  private static boolean checkProductESConnection() {
    logger.info("Checking if remote machine es has connected ");
    long startTime = System.currentTimeMillis();
    while (System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
      JSONArray nodedetails = ESNodeDetails.getLiveNodeDetails();
      if (nodedetails == null) {
        continue;
      }
      HashSet<String> nodedetailsMap = ESClusterUtil.getLiveNodesMap(nodedetails);
      if (nodedetailsMap.contains(esconfig.getNodeName())) {
        logger.info("remote machine es has connected ");
        return true;
      }
    }
    logger.info("remote machine es has not connected ");
    return false;
  }

  /**
   * Records the new node as master under the product name. nodeProps is set before the insert, so
   * removeEntryNodesTable still acts even when the insert failed, and the status is updated only
   * after a successful insert.
   */
  private static boolean putNodesdetailsINDB(String hostName, String remoteNodeName,
      String productName) {
    logger.info("Putting nodedetails in db ");
    NodeConfiguration prop = new NodeConfiguration();
    prop.setNodeName(remoteNodeName);
    prop.setHostName(hostName);
    prop.setProductName(productName);
    prop.setIsMaster(true);
    nodeProps = prop;
    if (prop.addToDatabase()) {
      prop.updateStatus("ads.admin.serchenginemgmt.display.active.master");
      return true;
    }
    return false;
  }

  private static boolean startESFromProduct( ) {

    // The node gets an attribute named by the product's tag with value "true", and it joins the
    // cluster configured in the DAE properties.
    String productTag = ESClusterUtil.getTagName(productName);
    String productESLocation = getProductBasedESLocation(
        productName);
    ESConfiguration newESconfig = new ESConfiguration();
    JSONObject attributes = new JSONObject();
    try {
      attributes.put(productTag, "true");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    newESconfig.setAttributes(attributes);

    String clusterName = Node.getDaeProperties().getProperty("node.transport.clustername");
    newESconfig.setClusterName(clusterName);
    newESconfig.setStartSeparateProcess(false);
    newESconfig.setElasticsearchActionFile(
        productESLocation + File.separator + "bin" + File.separator + "elasticsearch.bat");
    newESconfig.setElasticsearchWrapperFile(
        productESLocation + File.separator + "bin" + File.separator + "wrapper.exe");
    newESconfig.setElasticsearchWrapperAnchorFile(
        productESLocation + File.separator + "temp" + File.separator + "eswrapper.anchor");
    newESconfig.setPidFileLocation(
        productESLocation + File.separator + "temp" + File.separator + "espid.txt");
    newESconfig.setNodeName(
        ESClusterUtil.getRemoteNodeName(productName, ESClusterUtil.getlocalHostName()));
    String hostName = ESClusterUtil.getlocalHostName();
    newESconfig.setHostIP(ElasticUtils.getLocalhostIP());
    final String communicationTcpPort1 = "9322";
    // The unicast host points the new node at the local IP on port 9322 for discovery.
    newESconfig.setUnicastHosts(ElasticUtils.getLocalhostIP() + ":" + communicationTcpPort1);
    newESconfig.setESPath(productESLocation);
    ArrayList<String> dataPath = new ArrayList<>();
    dataPath.add(productESLocation + File.separator + "data");
    newESconfig.setDataPath(dataPath);
    newESconfig.setSnapshotPath(productESLocation + File.separator + "repo");
    newESconfig.setUpdateConf(false);
    try {
      newESconfig.setNodeDN(ESCertificatesUtil.getNodeCertificateDN());
      newESconfig.setHostDN(ESCertificatesUtil.getHostCertificateDN());
    } catch (CertificateException c) {
      logger.severe(
          "CertificateException while getting DN from certificates " + c.getMessage());
    }

    // A null product ES location returns false before any record is stored or any process started.
    if (productESLocation == null) {

      return false;
    }
    boolean status = putNodesdetailsINDB(hostName,
        ESClusterUtil.getRemoteNodeName(productName, ESClusterUtil.getlocalHostName()),
        productName);
    if (!status) {
      logger.info("Putting nodedetails in db Failed");
      return false;
    }
    try {
      // Picks a free TCP port between 9300 and 9400 on this host; -1 means none was found.
      int tcpPort = Utils.getFreeTCPPortInRange(hostName, 9300, 9400);
      if (tcpPort == -1) {

        return false;
      }
      logger.info("Starting remote es on port num " + tcpPort);
      newESconfig.setTcpport(tcpPort);
      // A failed certificate copy is only logged, and the start goes ahead.
      boolean copy = copyParentESCertificates(newESconfig, productName);
      if (!copy) {
        logger.info("Failed to copy the certificates");

      }
      File tempfolder = new File(productESLocation + File.separator + "temp");
      if (!tempfolder.exists()) {
        tempfolder.mkdir();
      }
      status = startNewES(newESconfig, productName);
      if (!status) {

        return false;
      }
      logger.info("Started remote es on port num " + tcpPort);

      // esconfig is assigned only here, after the process is confirmed running; any exception in
      // this block falls through to return false.
      esconfig = newESconfig;
      return true;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  private static boolean copyParentESCertificates(ESConfiguration newESconfig, String productName) {
    String productESLocation = getProductBasedESLocation(
        productName);
    try {
      // Copies the DAE certificates folder into the product's ES config folder; a non-zero process
      // status counts as failure.
      ProcessResponse resp = WindowsHandler.copyDirectory(
          DAEUtils.daEfolderPath + File.separator + "config" + File.separator + "certificates",
          productESLocation + File.separator + "config" + File.separator + "certificates");
      if (resp.getProcessStatus() != 0) {
        return false;
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

  }

  /**
   * Looks up the product by PRODUCT_NAME in ADSProducts and builds <product
   * folder>/../<DISPLAY_NAME>/ES from the first row. If no row is found or the lookup throws, a
   * name containing the fixed product string below gets that fixed folder, and any other name gets
   * null.
   */
  public static String getProductBasedESLocation(String productName) {

    SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
    sq.addSelectColumn(Column.getColumn(null, "*"));
    sq.setCriteria(
        new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, 0));

    Persistence persistence = null;
    try {
      persistence = (Persistence) BeanUtil.lookup("Persistence");
      DataObject dataObj = persistence.get(sq);
      Iterator itr = dataObj.getRows("ADSProducts");
      if (itr.hasNext()) {
        Row row = (Row) itr.next();
        return DAEUtils.PRODUCT_FOLDER_PATH + File.separator + ".." + File.separator + row
            .get("DISPLAY_NAME") + File.separator + "ES";
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (productName.contains("EventLog Analyzer")) {
      return DAEUtils.PRODUCT_FOLDER_PATH + File.separator + ".." + File.separator +
          "EventLog Analyzer" + File.separator + "ES";
    }
    return null;
  }

  /**
   * Points elasticsearch.in.bat at the bundled jre, writes elasticsearch.yml from esconfig, and
   * launches a process only when running on Windows. It then checks isESRunnig every 5 seconds
   * until ELASTICSEARCH_SERVICE_WAITING milliseconds pass, returning whether the node came up.
   */
  private static boolean startNewES(ESConfiguration esconfig, String productName)
      throws IOException, InterruptedException {

    String productLocation = getProductBasedESLocation(
        productName);

    String filename =
        productLocation + File.separator + "bin" + File.separator + "elasticsearch.in.bat";
    ESClusterUtil.editScriptFileForJavaHome(
        DAEUtils.PRODUCT_FOLDER_PATH + File.separator + "jre", filename, "Windows");

    File esactionFile = new File(esconfig.getElasticsearchActionFile());
    // The canonical path resolves the ".." segment built into the product ES location.
    esconfig.setElasticsearchActionFile(esactionFile.getCanonicalPath());
    ArrayList<String> list = null;
    try {
      Elasticsearch.updateElasticConfig(esconfig, Paths.get(
          productLocation + File.separator + "config" + File.separator + "elasticsearch.yml"));
      if (DAEUtils.getIsWindows()) {
        File wrapper = new File(esconfig.getElasticsearchWrapperFile());
        // The wrapper file's existence is passed to getCommandsToStartES, which builds the command
        // line from it.
        list = Elasticsearch.getCommandsToStartES(esconfig, wrapper.exists());
        String[] cmd = new String[list.size()];
        list.toArray(cmd);

        new CreateProcessHandler(cmd, false, true).execute();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    long startTime = System.currentTimeMillis();
    boolean flag = false;
    while (System.currentTimeMillis() - startTime < DAEUtils.ELASTICSEARCH_SERVICE_WAITING) {
      logger.info("Checking if elasticearch is running or not from  " + productName + " " + (
          System.currentTimeMillis() - startTime));
      if (Elasticsearch.isESRunnig(esconfig)) {
        logger.info("Elasticsearch is up and running with the following paramaters\n" + list);
        flag = true;
        break;
      }
      Thread.sleep(5000);
    }

    if (!flag) {
      logger.info("Elasticsearch did'nt start with the following paramaters\n" + list);
    }

    return flag;
  }

  /**
   * Exposes the shared static node record so other code can read it or replace it before
   * removeEntryNodesTable runs.
   */
  public static NodeConfiguration getNodeProps() {
    return nodeProps;
  }

  public static void setNodeProps(NodeConfiguration nodeProps) {
    LocalESRemoveHandler.nodeProps = nodeProps;
  }
}
