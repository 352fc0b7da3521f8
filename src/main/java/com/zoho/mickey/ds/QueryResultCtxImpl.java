/*
 * Pairs a Query with a ResultSetAdapter, both fixed at construction, and hands them back unchanged
 * through the QueryResultCtx accessors.
 */
package com.zoho.mickey.ds;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.ds.query.Query;

class QueryResultCtxImpl implements QueryResultCtx {
    private final Query query;
    private final ResultSetAdapter resultSetAdapter;

    /**
     * No null checks are made here, so either value may be null and is returned as such.
     */
    public QueryResultCtxImpl(Query query, ResultSetAdapter resultSetAdapter) {
        this.query = query;
        this.resultSetAdapter = resultSetAdapter;
    }

    @Override
    public Query query() {
        return query;
    }

    @Override
    public ResultSetAdapter resultSetAdapter() {
        return resultSetAdapter;
    }

    @Override
    public String toString() {
        // String concatenation prints a null query or adapter as "null" instead of throwing.
        return "QueryResultCtxImpl(query=" + this.query() + ", resultSetAdapter=" + this.resultSetAdapter() + ")";
    }
}
