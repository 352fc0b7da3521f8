/*
 * Builds a column-name-to-Meta map for a result, taking the columns from the query of a
 * QueryResultCtx or from the JDBC ResultSet of a SQLResultCtx.
 */
package com.zoho.mickey.ds;

import com.zoho.mickey.ds.internal.MUtils;
import com.zoho.mickey.ds.internal.Utils;

import java.util.Map;

import lombok.NonNull;

/**
 * Utility class to build the column metadata of {@link Resultant} instances
 *
 * @see Resultant
 */
public final class Resultants {
    public static Map<String, Meta> constructColumnVsMeta(@NonNull QueryResultCtx context) {
        return MUtils.getColumnVsMeta(context.query());
    }

    public static Map<String, Meta> constructColumnVsMeta(@NonNull SQLResultCtx context) {
        return Utils.getColumnVsMeta(context.resultSet());
    }

    /**
     * Throws even when reached through reflection, so no instance can exist.
     */
    private Resultants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
