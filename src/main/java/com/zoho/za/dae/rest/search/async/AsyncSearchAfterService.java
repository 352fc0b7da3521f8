/*
 * Runs a search as a chain of search_after pages sorted by _uid in ascending order. Each page goes
 * to the consumer, and the last hit's sort value is saved as a cursor. When the status already
 * holds a cursor, the task continues after it with the page and hit counts restored. The stage
 * ends as SUCCESS, CANCELLED or FAILED, and the finally block clears the future, sets the end time
 * and flushes in every case. The incremental variant is not supported here.
 */
package com.zoho.za.dae.rest.search.async;

import com.zoho.za.dae.rest.commons.CommonUtils;

import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class AsyncSearchAfterService extends AbstractAsyncSearchService
{
    /**
     * search_after needs a sort; the sort value of each page's last hit becomes the cursor for the
     * next request.
     */
    private static final String UID = "_uid";
    private static final Logger LOGGER = Logger.getLogger( AsyncSearchAfterService.class.getName() );

    public AsyncSearchAfterService(Path path)
    {
        super(path);
    }

    @Override
    protected void searchTask(QueryBuilder query, String[] indices, AsyncRequestStatus requestStatus, BiConsumer<Long, SearchHits> hitsConsumer)
    {
        LOGGER.info("Search Task ["+requestStatus.requestID()+"] has started");
        requestStatus.stage(AsyncRequestStatus.Stage.RUNNING);
        try
        {
            // Page size comes from the QUERY_SIZE setting.
            SearchRequest searchRequest = new SearchRequest( indices ).source( new SearchSourceBuilder().query( query ).size( CommonUtils.getRestApiConfigAsInt( "QUERY_SIZE" ) ) );
            searchRequest.source().sort( UID, SortOrder.ASC );
            long pageNo = 0,  hitsDone = 0;
            // Resuming: the request continues after the stored cursor, and the counters continue
            // from the stored totals instead of zero.
            if ( ! requestStatus.lastDocID().isEmpty() )
            {
                searchRequest.source().searchAfter( new Object[]{ requestStatus.lastDocID() } );
                pageNo = requestStatus.totalPages();
                hitsDone = requestStatus.hitsDone();
            }
            SearchResponse response = executeRequest( searchRequest );
            SearchHits hits = response.getHits();
            requestStatus.totalHits( hits.getTotalHits() );
            while ( true )
            {
                if ( hits == null || hits.getHits().length <= 0 )
                {
                    break;
                }
                // Pre-increment numbers pages from 1; a request resumed with 4 stored pages hands
                // its next page over as page 5.
                requestStatus.totalPages( ( pageNo += 1 ) );
                hitsConsumer.accept( pageNo, hits );
                int hitsSize = hits.getHits().length;
                hitsDone += hitsSize;
                requestStatus.hitsDone( hitsDone );
                SearchHit last = hits.getHits()[ hitsSize - 1 ];
                Object[] lastSortValues = last.getSortValues();
                // The cursor is stored as a String, so the first sort value of a hit must be a
                // string.
                requestStatus.lastDocID( (String) lastSortValues[0] );
                // Flushing after the consumer has run stores the cursor of a page already
                // delivered. A stop between consuming and flushing makes a resume deliver that
                // page again.
                requestStatus.flush();
                searchRequest.source().searchAfter( lastSortValues );
                response = executeRequest( searchRequest );
                hits = response.getHits();
                requestStatus.totalHits( hits.getTotalHits() );
                // Interruption is checked only after the next page is fetched; that page is
                // dropped without reaching the consumer.
                if ( Thread.currentThread().isInterrupted() )
                {
                    LOGGER.warning("Search Task ["+requestStatus.requestID()+"] was cancelled");
                    requestStatus.stage(AsyncRequestStatus.Stage.CANCELLED);
                    requestStatus.endTime( System.currentTimeMillis() );
                    requestStatus.flush();
                    return;
                }
            }
            requestStatus.stage(AsyncRequestStatus.Stage.SUCCESS);
            LOGGER.warning("Search Task ["+requestStatus.requestID()+"] finished successfully");
        }
        catch( Exception exception )
        {
            Throwable ex = CommonUtils.getRootCause( exception );
            String message = "SearchAfter Task ["+requestStatus.requestID() +"] failed, ["+ex+"]";
            LOGGER.log( Level.SEVERE, message, exception);
            requestStatus.error( message , exception);
            // The task still ends with the finally block, so the FAILED stage and error are
            // flushed before the exception reaches the caller.
            throw new RuntimeException( message, exception );
        }
        finally
        {
            // Runs on success, cancellation and failure alike; a cancelled task gets its end time
            // overwritten and is flushed a second time here.
            clearFuture( requestStatus.requestID() );
            requestStatus.endTime( System.currentTimeMillis() );
            requestStatus.flush();
        }
    }

    @Override
    protected void incrementalSearchTask(QueryBuilder query, AsyncRequestStatus requestStatus, BiConsumer<Long, SearchHits> hitsConsumer, Enumeration<String> sortedIndices)
    {
        // Callers of the incremental path get an UnsupportedOperationException from this service.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Logger getLogger()
    {
        return LOGGER;
    }
}
