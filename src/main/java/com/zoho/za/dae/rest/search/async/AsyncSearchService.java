/*
 * Runs searches through the scroll API in pages of 1000 hits. searchTask scrolls over all given
 * indices at once, flushing the status after each page and always finishing through a finally
 * block that clears the future, sets the end time and flushes. incrementalSearchTask walks an
 * enumeration of indices one at a time, scrolling each in turn. Its page numbers and hit counts
 * carry on across indices, and it never flushes. Both mark the status CANCELLED on thread
 * interruption, and both record FAILED and rethrow as RuntimeException on an exception.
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
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class AsyncSearchService extends AbstractAsyncSearchService
{
    private static final Logger LOGGER = Logger.getLogger( AsyncSearchService.class.getName() );
    public AsyncSearchService(Path path)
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
            SearchRequest searchRequest = new SearchRequest( indices ).source( new SearchSourceBuilder().query( query ).size( 1000 ) );
            // The scroll keeps the search context open for SCROLL_TIME so later pages can be
            // fetched by scroll ID.
            searchRequest.scroll( SCROLL_TIME );
            SearchResponse response = executeRequest( searchRequest );
            String scrollId = response.getScrollId();
            SearchHits hits = response.getHits();
            requestStatus.totalHits( hits.getTotalHits() );
            long pageNo = 0,  hitsDone = 0;
            while ( true )
            {
                if ( hits == null || hits.getHits().length <= 0 )
                {
                    break;
                }
                // Pre-increment numbers pages from 1 in this task.
                requestStatus.totalPages( ( pageNo += 1 ) );
                hitsConsumer.accept( pageNo, hits );
                hitsDone += hits.getHits().length;
                requestStatus.hitsDone( hitsDone );
                // The stored counts are brought up to date after each page, so a status read from
                // the database trails the consumer by at most one page.
                requestStatus.flush();
                SearchScrollRequest scrollRequest = new SearchScrollRequest( scrollId );
                response = executeRequest( scrollRequest );
                // Each response can carry a new scroll ID, so the latest one is kept for the next
                // request and for clearing.
                scrollId = response.getScrollId();
                hits = response.getHits();
                // Checked after the next page is fetched; that page is dropped, and the scroll is
                // cleared before returning.
                if ( Thread.currentThread().isInterrupted() )
                {
                    LOGGER.warning("Search Task ["+requestStatus.requestID()+"] was cancelled");
                    requestStatus.stage(AsyncRequestStatus.Stage.CANCELLED);
                    requestStatus.endTime( System.currentTimeMillis() );
                    requestStatus.flush();
                    clearScroll(scrollId);
                    return;
                }
            }
            // A failure while clearing the scroll is ignored, so cleanup cannot turn a finished
            // search into a failed one.
            try
            {
                clearScroll(scrollId);
                LOGGER.info("SCROLL ["+scrollId+"] cleared");
            }
            catch ( Exception e ){}
            requestStatus.stage(AsyncRequestStatus.Stage.SUCCESS);
            LOGGER.warning("Search Task ["+requestStatus.requestID()+"] finished successfully");
        }
        catch( Exception exception )
        {
            Throwable ex = CommonUtils.getRootCause( exception );
            String message = "Search Task ["+requestStatus.requestID() +"] failed, ["+ex+"]";
            requestStatus.error( message , exception);
            LOGGER.log( Level.SEVERE, message, ex );
            throw new RuntimeException( message, exception );
        }
        finally
        {
            // Runs for every outcome, so SUCCESS, CANCELLED or FAILED reaches the database
            // together with an end time.
            clearFuture( requestStatus.requestID() );
            requestStatus.endTime( System.currentTimeMillis() );
            requestStatus.flush();
        }
    }

    @Override
    protected void incrementalSearchTask(QueryBuilder query, AsyncRequestStatus requestStatus, BiConsumer<Long, SearchHits> hitsConsumer, Enumeration<String> sortedIndices)
    {
        // The counters live outside the index loop and carry on across indices. Post-increment
        // numbers pages from 0 here; if the first index yields 3 pages (0, 1, 2), the next index
        // starts at 3.
        long pageNo = 0,  hitsDone = 0;
        while (sortedIndices.hasMoreElements())
        {
            try
            {
                String index = sortedIndices.nextElement();
                // The stage is set to RUNNING again for each index.
                requestStatus.stage(AsyncRequestStatus.Stage.RUNNING);
                SearchRequest searchRequest = new SearchRequest( index ).source( new SearchSourceBuilder().query( query ).size( 1000 ) );
                searchRequest.scroll( SCROLL_TIME );
                SearchResponse response = executeRequest( searchRequest );
                String scrollId = response.getScrollId();
                SearchHits hits = response.getHits();
                // Overwritten per index, so totalHits reports only the current index's count.
                requestStatus.totalHits( hits.getTotalHits() );
                while ( true )
                {
                    // Checked before each page, including an index's first. This path sets only
                    // the stage: the end time and the stored row are left as they were.
                    if ( Thread.currentThread().isInterrupted() )
                    {
                        LOGGER.warning("Incremental Search Task ["+requestStatus.requestID()+"] was cancelled");
                        requestStatus.stage(AsyncRequestStatus.Stage.CANCELLED);
                        clearScroll(scrollId);
                        return;
                    }
                    if ( hits == null || hits.getHits().length <= 0 )
                    {
                        break;
                    }
                    // Counts delivered pages and hits across all indices walked so far.
                    hitsConsumer.accept( pageNo++, hits );
                    hitsDone += hits.getHits().length;
                    requestStatus.hitsDone( hitsDone );
                    SearchScrollRequest scrollRequest = new SearchScrollRequest( scrollId );
                    scrollRequest.scroll( SCROLL_TIME );
                    response = executeRequest( scrollRequest );
                    scrollId = response.getScrollId();
                    hits = response.getHits();
                }
                try
                {
                    // Clearing errors are ignored so the walk goes on to the next index.
                    clearScroll(scrollId);
                }
                catch ( Exception e ){}
            }
            catch ( Exception exception )
            {
                // An exception on one index ends the whole walk; the remaining indices are not
                // searched.
                Throwable ex = CommonUtils.getRootCause( exception );
                String message = "Incremental Search Task ["+requestStatus.requestID()+"] failed, ["+ex+"]";
                LOGGER.log( Level.SEVERE, message, exception );
                requestStatus.error( message, exception );
                throw new RuntimeException( message, exception );
            }
        }
        // SUCCESS is set only in memory; this method does not flush it.
        requestStatus.stage( AsyncRequestStatus.Stage.SUCCESS );
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
