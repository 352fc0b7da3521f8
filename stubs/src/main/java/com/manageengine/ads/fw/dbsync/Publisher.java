// Stand-in for the host framework's DB-sync publisher: collects changed rows of synced tables into an
// event (rows of {MODULE_NAME, OPERATION, COLUMNS:[{NAME, VALUE, ORIGINAL_VALUE}]}) for the peer
// installations that subscribe to them.
package com.manageengine.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import java.util.List;

import org.json.JSONObject;

public interface Publisher
{
	void addRow(Row row) throws Exception;

	void addRow(Row row, List<String> columnList) throws Exception;

	/**
	 * The event built from the rows added so far, or null when there are none; the publisher starts
	 * a new event afterwards.
	 */
	JSONObject getEventToPublish();
}
