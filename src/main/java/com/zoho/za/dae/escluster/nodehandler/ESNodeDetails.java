/*
 * Reads Elasticsearch node statistics through the client and merges them with the rows of the
 * node-details table read through Persistence, returning JSON arrays and maps for display.
 * getLiveNodeDetails sends one nodes-stats request and builds a JSON object for each answering
 * node. getNodesDetails and getNodesStatus read every table row into maps keyed by node name and
 * then lay the live results over them, so a node found in both is treated as live. getNodesDetails
 * also writes back: a row stored as active that is not live is set to inactive. The static
 * node-down flag and inactive-node list are only set and read through their accessors.
 */
package com.zoho.za.dae.escluster.nodehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.zoho.za.dae.elastic.Node;
import com.zoho.za.dae.escluster.ESConstants;
import com.zoho.za.dae.escluster.dynamicsettings.UpdateDynamicSettings;
import com.zoho.za.dae.utils.DAEUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.admin.cluster.node.stats.NodeStats;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsRequest;
import org.elasticsearch.action.admin.cluster.node.stats.NodesStatsResponse;
import org.elasticsearch.action.admin.cluster.state.ClusterStateRequest;
import org.elasticsearch.action.admin.cluster.state.ClusterStateResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.monitor.fs.FsInfo;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeDetails {

	public static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(ESNodeDetails.class.getName());

	private static boolean isNodeDown = false;
	/**
	 * The getter returns this same list and the setter replaces the reference, so a change made
	 * through one caller's list is seen by every later caller.
	 */
	private static ArrayList<String> inactiveNodes = new ArrayList<>();

	public static void setNodeDown(boolean isNodeDown) {
		ESNodeDetails.isNodeDown = isNodeDown;

	}

	public static boolean isNodeDown() {
		return isNodeDown;

	}

	public static ArrayList<String> getInactiveNodes() throws Exception {

		return inactiveNodes;
		
	}
	public static void setInactiveNodes(ArrayList<String> inactiveNodes) {
		ESNodeDetails.inactiveNodes=inactiveNodes;
	}

	/**
	 * Builds one JSON object per node that answered the stats request. Every node that answers is
	 * marked active. Any failure, including one bad node, returns null, so callers do not take it
	 * for "no nodes".
	 */
	public static JSONArray getLiveNodeDetails() {
		try {
			Client client = Node.getClient();
			// Because all() is set, the JVM, indices and filesystem stats read below are present
			// in the response; actionGet blocks until every node has answered or the call fails.
			NodesStatsResponse resp = client.admin().cluster().nodesStats(new NodesStatsRequest().all()).actionGet();
			JSONArray nodedetails = new JSONArray();
			for (NodeStats node : resp.getNodes()) {
				JSONObject jObj = new JSONObject();
				jObj.put("NODENAME", node.getNode().getName());
				jObj.put("HOSTNAME", node.getHostname());
				jObj.put("DISPLAYNAME", resolveHostname((String) node.getNode().getAttributes().get("hostname")));
				jObj.put("HOSTNAME_ATTR", node.getNode().getAttributes().get("hostname"));
				String uptime = node.getJvm().getUptime().format();
				// Keeps only the text before the first "and", so the seconds part of the formatted
				// uptime is dropped. If the formatted text has no "and", it is kept whole.
				int andIndex = uptime.indexOf("and");
				if (andIndex >= 0) {
					uptime = uptime.substring(0, andIndex);
				}
				// For example, if the formatted text were "2 days, 3 hours and 4 seconds", UPTIME
				// becomes "2 days, 3 hours " with the trailing space kept.
				jObj.put("UPTIME", uptime);
				// getMb gives whole megabytes, while DOCUMENTSSIZE below uses getMbFrac and keeps
				// the fraction.
				jObj.put("TOTALHEAP", node.getJvm().getMem().getHeapMax().getMb());
				jObj.put("USEDHEAP", node.getJvm().getMem().getHeapUsed().getMb());
				jObj.put("DOCUMENTCOUNT", node.getIndices().getDocs().getCount());
				jObj.put("DOCUMENTSSIZE", node.getIndices().getStore().getSize().getMbFrac());
				// TOTAL and AVAILABLE are the filesystem totals summed over all of the node's data
				// paths, in fractional gigabytes.
				jObj.put("TOTAL", node.getFs().getTotal().getTotal().getGbFrac());
				jObj.put("AVAILABLE", node.getFs().getTotal().getFree().getGbFrac());
				// Every answering node starts as active; getNodesDetails may replace this with a
				// status stored in the table.
				jObj.put("STATUS", "ads.admin.serchenginemgmt.display.active");
				jObj.put("IP", resolveToIp(node.getHostname()));
				// An empty PATH is the signal getNodesDetails uses to fill the path from the
				// table's DIRECTORY column instead.
				jObj.put("PATH", node.getNode().getAttributes().containsKey("location") ? node.getNode().getAttributes().get("location") : "");
				jObj.put("DATAPATH", getDataPath(node.getFs()));
				// These placeholders stay only for nodes that getNodesDetails does not find in the
				// table.
				jObj.put("COMPONENT", "Unknown");
				jObj.put("PRODUCTNAME", "Unknown");
				nodedetails.put(jObj);
			}

			return nodedetails;
		} catch (Exception e) {
			logger.severe("Exception While getting node details " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Returns the address text for the name, or the input unchanged if the lookup throws for any
	 * reason.
	 */
	private static String resolveToIp(String hostname) {
		try {
			return InetAddress.getByName(hostname).getHostAddress().toString();
		} catch(Exception e) {
			return hostname;
		}
	}

	/**
	 * Does a lookup and keeps the first label of a resolved dotted name: a name whose first label
	 * is db1 comes back as db1, while a name with no dot is returned as it is. An unresolved IPv4
	 * address comes back as its own dotted text with a numeric first label, so the input is
	 * returned. UnknownHostException also returns the input.
	 */
	public static String resolveHostname(String hostIP) {
		try {
			InetAddress host = InetAddress.getByName(hostIP);
			String hostname = host.getHostName();
			if (hostname.contains(".")) {
				// A numeric first label means the name did not resolve, so the original value is kept
				try {
					Integer.parseInt(hostname.substring(0, hostname.indexOf(".")));
				} catch (Exception e) {
					hostname = hostname.substring(0, hostname.indexOf("."));
					return hostname;
				}

				return hostIP;
			}
			return hostname;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return hostIP;
		}

	}

	/**
	 * Produces one entry per live node, enriched from the table, followed by one entry per table
	 * node that is not live.
	 */
	@Deprecated
	public static JSONArray getNodesDetails() {
		try {
			// Runs before the merge, and the loop below can add unknown live nodes back through
			// addNodeTobeExcluded.
			UpdateDynamicSettings.removeUnknownExcludeNodes();
			// Flat map keyed by node name plus a suffix, such as n1_STATUS or n1_PORT. nodeNamemap
			// is used as the set of table nodes not yet matched to a live node.
			HashMap<String, String> nodesDetailsmap = new HashMap<String, String>();
			HashMap<String, String> nodeNamemap = new HashMap<String, String>();
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject dataObj = persistence.get(sq);
			String destination = null;

			Iterator<Row> itr = dataObj.getRows(ESConstants.getEsnodeDetailsTable());
			while (itr.hasNext()) {
				Row row = itr.next();
				try {
					// A null DIRECTORY makes toString throw, and the path is stored as an empty
					// string.
					destination = row.get("DIRECTORY").toString();
				} catch (Exception e) {
					destination = "";
				}
				// If two rows share a node name, the later row's values overwrite the earlier
				// ones.
				nodeNamemap.put(row.get("NODE_NAME").toString(), destination);
				nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_PATH", destination);
				// A null in any of these columns makes toString throw outside the inner try, which
				// ends in the outer catch and a null result for the whole call.
				nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_STATUS", row.get("STATUS").toString());
				nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_USERNAME", row.get("USER_NAME").toString());
				nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_PORT", row.get("TCP_PORT").toString());
				// Strips a fixed text from PRODUCTNAME before it is stored as the component.
				nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_COMPONENT", row.get("PRODUCTNAME").toString().replace("ManageEngine ", ""));
				nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_HOSTNAME", row.get("HOST_NAME").toString());
				nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_SUCCESSFULLSTART", row.get("IS_SUCCESSFUL").toString());
				try {
					nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_OS", row.get("OS").toString());

				} catch (Exception e) {// Rows without OS details
					nodesDetailsmap.put(row.get("NODE_NAME").toString() + "_OS", "");

				}
			}
			// If this returns null, liveNodes.length() throws and the method logs and returns
			// null.
			JSONArray liveNodes = getLiveNodeDetails();
			for (int i = 0; i < liveNodes.length(); i++) {
				// A live node with no table row is shown with the unknown-node error. In the
				// parent product it is also excluded from allocation, and the setting is applied
				// once per such node.
				if (!nodeNamemap.containsKey(liveNodes.getJSONObject(i).getString("NODENAME"))) {
					liveNodes.getJSONObject(i).put("STATUS", ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.UNKNOWN_NODE));
					if (DAEUtils.isParentProduct()) {
						UpdateDynamicSettings.addNodeTobeExcluded(liveNodes.getJSONObject(i).getString("NODENAME"), true);
						UpdateDynamicSettings.applyRoutingAllocationExcludeSetting();
					}
				} else {
					// Never null here, since every table row stored a _STATUS entry.
					String status = nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_STATUS");
					// Only these three stored statuses override the live active status; any other
					// stored status is ignored for a live node.
					if (status.equals("ads.admin.serchenginemgmt.display.loading_removingdatafromselectednode") || status.equals(ESConstants.ErrorCodes.getErrorMessage(ESConstants.ErrorCodes.ERROR_REMOVING_DATA)) || status.equals("ads.admin.serchenginemgmt.display.active.master")) {
						liveNodes.getJSONObject(i).put("STATUS", status);

					}
					if (liveNodes.getJSONObject(i).get("PATH").toString().equals("")) {
						liveNodes.getJSONObject(i).put("PATH", nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_PATH"));
					}
					liveNodes.getJSONObject(i).put("USERNAME", nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_USERNAME"));
					liveNodes.getJSONObject(i).put("PORT", nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_PORT"));
					liveNodes.getJSONObject(i).put("COMPONENT", nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_COMPONENT"));
					// PRODUCTNAME and COMPONENT both take the same stored component value.
					liveNodes.getJSONObject(i).put("PRODUCTNAME", nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_COMPONENT"));
					liveNodes.getJSONObject(i).put("HOSTNAME", nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_HOSTNAME"));
					liveNodes.getJSONObject(i).put("SUCCESSFULLSTART", nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_SUCCESSFULLSTART"));
					liveNodes.getJSONObject(i).put("OS", nodesDetailsmap.get(liveNodes.getJSONObject(i).getString("NODENAME") + "_OS"));

					// Removing matched names leaves only the table nodes that are not live for the
					// loop below.
					nodeNamemap.remove(liveNodes.getJSONObject(i).getString("NODENAME"));

				}
			}
			// Nodes left in the map are known in the table but not live
			for (String nodeName : nodeNamemap.keySet()) {
				JSONObject jsonObject = new JSONObject();
				// NAME is set only on these entries, not on the live-node entries.
				jsonObject.put("NAME", nodeName);
				jsonObject.put("NODENAME", nodeName);
				jsonObject.put("HOSTNAME", nodesDetailsmap.get(nodeName + "_HOSTNAME"));
				jsonObject.put("PRODUCTNAME", nodesDetailsmap.get(nodeName + "_COMPONENT"));
				jsonObject.put("COMPONENT", nodesDetailsmap.get(nodeName + "_COMPONENT"));

				jsonObject.put("DISPLAYNAME", resolveHostname(nodesDetailsmap.get(nodeName + "_HOSTNAME")));
				jsonObject.put("PATH", nodesDetailsmap.get(nodeName + "_PATH"));
				jsonObject.put("SUCCESSFULLSTART", nodesDetailsmap.get(nodeName + "_SUCCESSFULLSTART"));
				jsonObject.put("OS", nodesDetailsmap.get(nodeName + "_OS"));

				// A row still stored as active is written back as inactive because the node did
				// not answer. Any status containing the waiting-for-live key is reduced to exactly
				// that key, and any other status is passed through unchanged.
				if (nodesDetailsmap.get(nodeName + "_STATUS").equalsIgnoreCase("ads.admin.serchenginemgmt.display.active")) {
					NodeConfiguration.updateStatusByNodename(nodeName, "ads.admin.serchenginemgmt.display.inactive");
					jsonObject.put("STATUS", "ads.admin.serchenginemgmt.display.inactive");
				} else if (nodesDetailsmap.get(nodeName + "_STATUS").contains("ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive")) {
					jsonObject.put("STATUS", "ads.admin.serchenginemgmt.display.loading_waitingfornodetobelive");

				} else {
					jsonObject.put("STATUS", nodesDetailsmap.get(nodeName + "_STATUS"));
				}
				jsonObject.put("USERNAME", nodesDetailsmap.get(nodeName + "_USERNAME"));
				jsonObject.put("PORT", nodesDetailsmap.get(nodeName + "_PORT"));

				liveNodes.put(jsonObject);
			}
			return liveNodes;

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception While getting node Status" + ex.getMessage(), ex);
		}
		return null;
	}

	/**
	 * Maps each table node name to a status key: inactive when IS_SUCCESSFUL is "true", else its
	 * stored status, then active for any table node that is live. Live nodes with no table row are
	 * left out. An empty table, or any failure, including a null live-node array, returns null.
	 */
	public static HashMap<String, String> getNodesStatus() {
		try {
			HashMap<String, String> statusmap = new HashMap<String, String>();
			SelectQuery sq = new SelectQueryImpl(Table.getTable(ESConstants.getEsnodeDetailsTable()));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");
			DataObject dataObj = persistence.get(sq);
			Iterator<Row> itr = dataObj.getRows(ESConstants.getEsnodeDetailsTable());
			while (itr.hasNext()) {
				Row row = itr.next();
				statusmap.put(row.get("NODE_NAME").toString(),
						(row.get("IS_SUCCESSFUL").toString().equalsIgnoreCase("true")) ? "ads.admin.serchenginemgmt.display.inactive" : row.get("STATUS").toString());

			}
			// With no table rows the cluster is not queried at all.
			if (statusmap.size() != 0) {
				JSONArray liveNodes = getLiveNodeDetails();
				for (int i = 0; i < liveNodes.length(); i++) {
					JSONObject jsonobj = liveNodes.getJSONObject(i);
					if (statusmap.containsKey(jsonobj.get("NODENAME").toString())) {
						statusmap.put(jsonobj.get("NODENAME").toString(), "ads.admin.serchenginemgmt.display.active");
					}
				}
				return statusmap;

			} else {
				logger.log(Level.SEVERE, "There is no entries in the EsNodesDetails Table");
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception While getting node Status", e);
		}
		return null;

	}

	/**
	 * The map's keys are node names and its values are node ids. Nodes sharing a name keep the
	 * last id seen, and any failure returns null.
	 */
	public static HashMap<String, String> getNodeIdMap(Client client) {
		try {
			HashMap<String, String> nodeidandNodeNamemap = new HashMap<String, String>();
			NodesStatsResponse resp = client.admin().cluster().nodesStats(new NodesStatsRequest().all()).actionGet();
			for (NodeStats node : resp.getNodes()) {
				nodeidandNodeNamemap.put(node.getNode().getName(), node.getNode().getId());

			}
			return nodeidandNodeNamemap;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getNodeIdMap" + e.getMessage(), e);
		}
		return null;

	}

	/**
	 * Fetches the full cluster state and counts the shards the routing table assigns to that node.
	 * An id that is not among the routing nodes makes node() yield null, the call throws, and the
	 * method returns null.
	 */
	public static Integer getShardCount(Client client, String nodeId) {
		try {
			ClusterStateResponse resp = client.admin().cluster().state(new ClusterStateRequest()).actionGet();
			return resp.getState().getRoutingNodes().node(nodeId).numberOfOwningShards();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getShardCount" + e.getMessage(), e);
			return null;

		}

		
	}
	/**
	 * Joins the node's data path strings in list form, for example [p1, p2], or [] when there are
	 * none.
	 */
	private static String getDataPath(FsInfo info) {
		ArrayList<String> locationList = new ArrayList<>();
		for (FsInfo.Path path : info) {
			locationList.add(path.getPath());
		}
		return locationList.toString();
	}
}
