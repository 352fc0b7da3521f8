/*
 * Tracks the progress of one asynchronous search request and mirrors it into the
 * ESAsyncRequestStatus table through the persistence layer. The protected constructor inserts a
 * row holding the request ID, stage and submission time. Setters then change fields only in
 * memory, and flush writes every tracked column back in one update on the request ID and stamps
 * the sync time. getAllFromDB rebuilds each stored row into an object without inserting again, so
 * statuses survive a restart. Insert, update, load and delete failures are logged and swallowed,
 * so the in-memory object can be ahead of its row.
 */
package com.zoho.za.dae.rest.search.async;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.dae.rest.commons.CommonUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.WrapperQueryBuilder;
import org.json.JSONObject;

public class AsyncRequestStatus
{
    private static final Logger LOGGER = Logger.getLogger(AsyncRequestStatus.class.getName());
    /**
     * Final key that ties this object to its row; flush and removeFromDB select the row with it.
     */
    private final String requestID;
    /**
     * Public and mutable, so callers can change the stage directly without going through
     * stage(...).
     */
    public Stage stage;
    private JSONObject error;
    private long totalHits;
    private long hitsDone;
    private long submittedTime;
    private long startedTime;
    /**
     * -1 marks a request that has not stopped; asJSON uses it to choose how running time is
     * computed and whether stopped_at is emitted.
     */
    private long endTime = -1;
    private long lastSyncedTime;
    private long totalPages = 0;
    private long fromTimestamp;
    private long toTimestamp;
    /**
     * Holds the raw JSON source of a wrapper query, so it can be stored in a text column and
     * rebuilt by query().
     */
    private String query = "";
    /**
     * An empty string means no search_after cursor yet; the search-after task resumes only when
     * this is non-empty.
     */
    private String lastDocID = "";

    /**
     * The flag lets fromRow build an object for a row that already exists without inserting a
     * second one. Stage and submission time set here are defaults that fromRow overwrites.
     */
    private AsyncRequestStatus( String requestID, boolean addInDB )
    {
        this.requestID = requestID;
        this.stage = Stage.PENDING;
        this.submittedTime = System.currentTimeMillis();
        if ( addInDB )
            addInDB( requestID );
    }

    /**
     * Used for new requests, so it always inserts the initial row.
     */
    protected AsyncRequestStatus( String requestID )
    {
        this( requestID, true );
    }

    /**
     * Stage.valueOf throws on a null or unknown stage name; inside getAllFromDB that exception
     * ends the load, and rows read before it stay in the map.
     */
    private static AsyncRequestStatus fromRow( Row row )
    {
        String error = (String) row.get( "ERROR" );
        String stageStr = (String) row.get( "STAGE" );
        String requestID = (String) row.get( "REQUEST_ID" );
        // A NULL numeric column (a row not yet flushed) takes the same default as a new status.
        long endTime = longValue( row, "STOPPED_AT", -1 );
        long hitsDone = longValue( row, "HITS_DONE", 0 );
        long startedTime = longValue( row, "STARTED_AT", 0 );
        long totalHits = longValue( row, "TOTAL_HITS", 0 );
        long submittedAt = longValue( row, "SUBMITTED_AT", 0 );
        long lastSyncedTime = longValue( row, "LAST_SYNCED_TIME", 0 );
        long totalPages = longValue( row, "TOTAL_PAGES", 0 );
        String lastDocID = (String) row.get( "LAST_DOC_ID" );
        String query = (String) row.get( "QUERY" );
        long fromTimestamp = longValue( row, "FROM_TIMESTAMP", 0 );
        long toTimestamp = longValue( row, "TO_TIMESTAMP", 0 );

        AsyncRequestStatus status = new AsyncRequestStatus( requestID, false );
        Stage stage = Stage.valueOf( stageStr );
        status.stage( stage );
        status.totalHits( totalHits );
        status.hitsDone( hitsDone );
        status.startedTime( startedTime );
        status.submittedTime( submittedAt );
        status.lastSyncedTime( lastSyncedTime );
        status.endTime( endTime );
        status.totalPages( totalPages );
        status.lastDocID( lastDocID );
        status.query( query );
        status.storeTimestamps( fromTimestamp, toTimestamp );
        // The error is restored only for FAILED rows with non-empty text. Other rows keep a null
        // error, so asJSON leaves the error key out.
        if ( stage == Stage.FAILED && error != null && ! error.isEmpty() )
            status.error = new JSONObject( error );
        return status;
    }

    /**
     * The cast unboxes through Long, so the column value must be a Long; any other numeric type
     * throws ClassCastException.
     */
    private static long longValue( Row row, String column, long defaultValue )
    {
        Object value = row.get( column );
        return value == null ? defaultValue : (long) value;
    }

    /**
     * Selects every column of every row and keys the map by request ID, so a repeated ID keeps the
     * last row read. On any failure the map is returned as filled so far, which may be empty.
     */
    public static ConcurrentHashMap<String, AsyncRequestStatus> getAllFromDB()
    {
        ConcurrentHashMap<String, AsyncRequestStatus> map = new ConcurrentHashMap<>();
        try
        {
            Persistence persistence = getPersistence();
            SelectQuery selectQuery = new SelectQueryImpl( Table.getTable( StatusTable.TABLE_NAME ) );
            selectQuery.addSelectColumn( new Column( StatusTable.TABLE_NAME, "*" ) );
            DataObject dataObject = persistence.get( selectQuery );
            Iterator<?> statusIT = dataObject.getRows( StatusTable.TABLE_NAME );
            while ( statusIT.hasNext() )
            {
                Row row = (Row) statusIT.next();
                AsyncRequestStatus status = fromRow( row );
                map.put( status.requestID, status );
            }
        }
        catch ( Exception e )
        {
            LOGGER.info("Failed to fetch requests from DB:: "+e.getMessage());
        }
        return map;
    }

    private static Persistence getPersistence()
    {
        return CommonUtil.getPersistenceLite();
    }

    protected void totalPages( long totalPages )
     {
         this.totalPages = totalPages;
     }

    public long totalPages()
    {
        return this.totalPages;
    }

    public void stage( Stage status )
    {
        this.stage = status;
    }

    public void startedTime( long startedTime )
    {
        this.startedTime = startedTime;
    }

    public void endTime( long endTime )
    {
        this.endTime = endTime;
    }

    public long endTime()
    {
        return this.endTime;
    }

    /**
     * Moves the stage to FAILED together with the error JSON, so one call records both; flush
     * persists them.
     */
    public void error( String message, Exception exception )
    {
        this.stage = Stage.FAILED;
        this.error = CommonUtils.convertErrorToJSON( exception,  message );
    }

    public void hitsDone( long hitsDone )
    {
        this.hitsDone = hitsDone;
    }

    public void totalHits( long total )
    {
        this.totalHits = total;
    }

    public void storeTimestamps( long fromTimestamp, long toTimestamp )
    {
        this.fromTimestamp = fromTimestamp;
        this.toTimestamp = toTimestamp;
    }

    /**
     * Only a WrapperQueryBuilder is accepted; any other query type throws ClassCastException. Its
     * source bytes are decoded with the platform default charset.
     */
    public void query(QueryBuilder query)
    {
        this.query = new String( ((WrapperQueryBuilder) query).source() );
    }

    public void query(String query)
    {
        this.query = query;
    }

    public void lastDocID(String lastDocID)
    {
        this.lastDocID = lastDocID;
    }

    public String requestID()
    {
        return this.requestID;
    }

    public long hitsDone()
    {
        return this.hitsDone;
    }

    public long fromTimestamp()
    {
        return this.fromTimestamp;
    }

    public long toTimestamp()
    {
        return this.toTimestamp;
    }

    /**
     * Builds a new wrapper around the stored source on each call, so a query loaded from the
     * database round-trips as raw JSON.
     */
    public QueryBuilder query()
    { return new WrapperQueryBuilder( this.query); }

    public String lastDocID()
    {
        return this.lastDocID;
    }

    /**
     * Running time is endTime minus startedTime once stopped, otherwise now minus startedTime. For
     * example, started at 1000 and stopped at 4500 gives 3500 ms.
     */
    public JSONObject asJSON()
    {
        JSONObject json = new JSONObject();
        json.put( "request_id", requestID );
        json.put( "stage", stage );
        json.put( "total_hits",  totalHits );
        json.put( "hits_done",  hitsDone );
        json.put( "submitted_at",  submittedTime );
        json.put( "started_at",  startedTime );
        json.put( "total_pages",  totalPages );
        long runningTime;
        if ( endTime != -1 )
            runningTime = endTime-startedTime;
        else
            runningTime = System.currentTimeMillis() - startedTime;

        // A PENDING request has not started, so no running time is reported for it.
        if ( stage != Stage.PENDING )
        {
            TimeValue runningTimeVal = TimeValue.timeValueMillis( runningTime );
            json.put("running_time_millis", runningTimeVal.millis());
            json.put("running_time", runningTimeVal);
        }
        json.put( "last_synced_time", lastSyncedTime );

        if ( endTime != -1 )
        {
            json.put( "stopped_at",  endTime );
        }
        if ( error != null )
            json.put( "error", error );
        return json;
    }

    @Override
    public String toString( )
    {
        return asJSON().toString();
    }

    public boolean isSuccess()
    {
        return this.stage.equals( Stage.SUCCESS );
    }

    /**
     * Only updates; it never inserts, so it relies on the row created by addInDB when the object
     * was constructed.
     */
    public void flush()
    {
        try {
            Persistence persistence = getPersistence();
            UpdateQuery updateQuery = new UpdateQueryImpl(StatusTable.TABLE_NAME);
            updateQuery.setCriteria(new Criteria(new Column(StatusTable.TABLE_NAME, "REQUEST_ID"), requestID, 0));
            updateQuery.setUpdateColumn( "STAGE", stage.name() );
            updateQuery.setUpdateColumn( "TOTAL_HITS", totalHits );
            updateQuery.setUpdateColumn( "HITS_DONE", hitsDone );
            updateQuery.setUpdateColumn( "STARTED_AT", startedTime );
            updateQuery.setUpdateColumn( "SUBMITTED_AT", submittedTime );
            // The sync time is set in memory before the update runs, so it moves forward even when
            // the update fails.
            lastSyncedTime = System.currentTimeMillis();
            updateQuery.setUpdateColumn( "LAST_SYNCED_TIME", lastSyncedTime );
            updateQuery.setUpdateColumn( "STOPPED_AT", endTime );
            updateQuery.setUpdateColumn( "TOTAL_PAGES", totalPages );
            updateQuery.setUpdateColumn( "FROM_TIMESTAMP", fromTimestamp );
            updateQuery.setUpdateColumn( "TO_TIMESTAMP", toTimestamp );
            updateQuery.setUpdateColumn( "QUERY", query );
            updateQuery.setUpdateColumn( "LAST_DOC_ID", lastDocID );
            // ERROR is written only when an error exists, so a flush never clears an error already
            // stored.
            if ( error != null )
                updateQuery.setUpdateColumn( "ERROR", error.toString() );
            persistence.update( updateQuery );
        }
        catch ( Exception e )
        {
            LOGGER.info( "Failed to update status to DB:: "+e.getMessage() );
        }
    }

    /**
     * Inserts only the key, stage and submission time. The remaining columns stay unset until the
     * first flush, which is why fromRow falls back to defaults.
     */
    private void addInDB( String requestID )
    {
        try
        {
            Persistence persistence = getPersistence();
            Row row = new Row( StatusTable.TABLE_NAME );
            row.set( "REQUEST_ID", requestID );
            row.set( "STAGE", stage.name() );
            row.set( "SUBMITTED_AT", this.submittedTime );
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow( row );
            persistence.add( dataObject );
        }
        catch ( Exception e )
        {
            LOGGER.info( "Failed to add status to DB:: "+e.getMessage() );
        }
    }

    private void lastSyncedTime( long lastSyncedTime )
    {
        this.lastSyncedTime = lastSyncedTime;
    }

    private void submittedTime( long submittedTime )
    {
        this.submittedTime = submittedTime;
    }

    /**
     * Deletes the stored row only; this object and any map holding it are unchanged.
     */
    public void removeFromDB()
    {
        try
        {
            Persistence persistence = getPersistence();
            persistence.delete( new Criteria(new Column(StatusTable.TABLE_NAME, "REQUEST_ID"), requestID, 0 ) );
        }
        catch ( Exception e )
        {
            LOGGER.info("Failed to delete from DB:: "+e.getMessage());
        }
    }

    /**
     * Table name shared by every insert, select, update and delete in this class.
     */
    public static class StatusTable {
        public static final String TABLE_NAME = "ESAsyncRequestStatus";
    }

    /**
     * Stages are written with name() and read back with valueOf, so renaming a constant makes
     * existing rows with the old name unreadable.
     */
    public enum Stage { PENDING, RUNNING, SUCCESS, FAILED, CANCELLED, RESTORING_OLD_INDICES }
}
