/*
 * Gives a lite record built on a ResultSetAdapter its blob and java.time getters by calling the
 * adapter's own methods for them, while the other getters come from LiteResultSetRecord. Every
 * method here catches a checked SQLException and rethrows it wrapped in UncheckedSQLException, so
 * callers need not handle checked exceptions.
 */
package com.zoho.mickey.ds.internal.records.lite;

import com.adventnet.db.adapter.ResultSetAdapter;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.internal.Utils;
import com.zoho.mickey.exception.UncheckedSQLException;

import java.io.InputStream;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

public final class LiteResultSetAdapterRecord extends LiteResultSetRecord {

    /**
     * The same adapter that is handed to the superclass, kept here under the ResultSetAdapter type
     * so that getBlobAsInputStream and the java.time getters can be called on it.
     */
    protected final ResultSetAdapter rs;

    public LiteResultSetAdapterRecord(List<Meta> metas, List<String> columnNames, ResultSetAdapter rs) {
        super(metas, columnNames, rs);
        this.rs = rs;
    }

    @Override
    public InputStream getBlob(int columnIndex) {
        try {
            // The adapter's stream goes through Utils.resetAndGet, and that method's result, not
            // the raw stream, is what callers receive.
            return Utils.resetAndGet(rs.getBlobAsInputStream(columnIndex));
        } catch (SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }

    @Override
    public InputStream getBlob(String columnName) {
        try {
            // Lookup by name goes straight to the adapter's name-based getter; this class does no
            // name-to-index translation.
            return Utils.resetAndGet(rs.getBlobAsInputStream(columnName));
        } catch (SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }

    @Override
    public LocalTime getLocalTime(int columnIndex) {
        try {
            return rs.getLocalTime(columnIndex);
        } catch (SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }

    @Override
    public LocalTime getLocalTime(String columnName) {
        try {
            return rs.getLocalTime(columnName);
        } catch (SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }

    @Override
    public LocalDate getLocalDate(int columnIndex) {
        try {
            return rs.getLocalDate(columnIndex);
        } catch (SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }

    @Override
    public LocalDate getLocalDate(String columnName) {
        try {
            return rs.getLocalDate(columnName);
        } catch (SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }

    @Override
    public LocalDateTime getLocalDateTime(int columnIndex) {
        try {
            return rs.getLocalDateTime(columnIndex);
        } catch (SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }

    @Override
    public LocalDateTime getLocalDateTime(String columnName) {
        try {
            return rs.getLocalDateTime(columnName);
        } catch (SQLException e) {
            throw new UncheckedSQLException(e);
        }
    }
}
