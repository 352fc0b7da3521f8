package com.zoho.mickey.ds;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zoho.mickey.ds.internal.Hacks;
import com.zoho.mickey.ds.internal.MUtils;
import com.zoho.mickey.ds.internal.QueryRegister;
import com.zoho.mickey.ds.internal.SqlRegister;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Strings;
import com.zoho.mickey.ds.internal.UnmodifiableList;
import com.zoho.mickey.ds.internal.Utils;
import com.zoho.mickey.ds.internal.functions.RecordCreateFunction;
import com.zoho.mickey.ds.internal.functions.RecordValueSupplier;
import com.zoho.mickey.ds.internal.records.lite.LiteInMemoryRecord;
import com.zoho.mickey.ds.internal.records.lite.LiteResultSetAdapterRecord;
import com.zoho.mickey.ds.internal.records.lite.LiteResultSetRecord;
import com.zoho.mickey.ds.internal.records.lite.SingleSourceLiteRecord;
import com.zoho.mickey.ds.internal.records.memory.ArrayedInMemoryRecord;
import com.zoho.mickey.ds.internal.records.memory.InMemoryRecord;
import com.zoho.mickey.exception.UncheckedSQLException;
import com.zoho.mickey.util.function.ConnectionSupplier;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collector;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.collections4.iterators.ObjectArrayIterator;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class for obtaining {@link Stream} of {@link Record} from {@link Query}, {@link ResultSetAdapter},
 * {@link ResultSet}, and records decoded from {@link Reader} with JSON or CSV format content.
 * <br>
 * The essential usage of all elements of class {@link Stream} requires the understanding of
 * {@link Stream#onClose(Runnable)} & {@link Stream#close()} and they should be closed after usage.
 */
public final class Records {
    
    /** The Constant DEFAULT_PRIORITY. */
    private static final int DEFAULT_PRIORITY = 100;
    
    /** The SQL value suppliers. */
    private static final Map<String, TreeSet<SqlRegister>> SQL_VALUE_SUPPLIERS = new HashMap<>();
    
    /** The query value suppliers. */
    private static final TreeSet<QueryRegister> QUERY_VALUE_SUPPLIERS = queryRegisterCollection();
    
    // register PostgreSQL citext data type value supplier
    static {
        // Registers at class load a supplier that turns citext columns, seen as VARCHAR, into
        // their string form. It applies only where the database type resolves to "postgres".
        registerForSQL("postgres", Meta.of("citext", Types.VARCHAR), ValueSupplier.from(Strings::toStringOrNull));
    }
    
    /**
     * Returns a stream of {@link Record} from the given {@link DataSet}.
     *
     * @param ds the ds
     * @param type the type
     * @param useConfiguredValueSupplier the use configured value supplier
     * @return the {@link Stream} of {@link Record}
     * @throws SQLException When access error occurs or this method is called on a closed result set
     * @see #stream(ResultSetAdapter, Record.Type, boolean)
     */
    public static Stream<Record> stream(@NonNull DataSet ds, @NonNull Record.Type type, boolean useConfiguredValueSupplier) throws SQLException {
        Query query = ds.getSelectQuery();
        ResultSetAdapter rs = ds.getResultSetAdapter();

        ResultSetIterator iterator;
        // A DataSet without a select query is treated as plain SQL. It uses the per-database SQL
        // suppliers and reads values from the result set. With a query, column metadata comes from
        // the query's select columns.
        if (query == null) {

            TreeSet<SqlRegister> valueSuppliers = newSet(useConfiguredValueSupplier, SQL_VALUE_SUPPLIERS.get(MUtils.getDBType(rs)), null);
            iterator = iterator(rs, type, Utils.noop(), valueSuppliers, null);
        }
        else {

            TreeSet<QueryRegister> valueSuppliers = newSet(useConfiguredValueSupplier, QUERY_VALUE_SUPPLIERS, null);
            iterator = iterator(query, rs, type, Utils.noop(), valueSuppliers);
        }

        // These public variants do not add onClose(iterator::close). Only exhausting the stream
        // closes the iterator, and the task passed in is a no-op, so the caller still owns and
        // closes the result set.
        return Streams.stream(iterator);
    }
    
    /**
     * Returns a stream of {@link Record} from the given {@link ResultSetAdapter} with configured value suppliers. The type of the records in the stream is given by
     * {@link Record.Type} argument.
     *
     * <p>Configured value suppliers are the {@link ValueSupplier} and {@link QueryValueSupplier} registered in this factory.</p>
     *
     * <p>The {@link ResultSetAdapter} can be transformed into a stream of {@link Record} by providing an iterator to the {@link Streams#stream(Iterator)} method.
     * In the given {@link ResultSetAdapter} instance, the iteration methods {@link ResultSetAdapter#next()} and {@link ResultSetAdapter#previous()} must not be used
     * to avoid unexpected behaviour.</p>
     *
     * <p>When the given result set is already closed, it throws an {@link SQLException}. </p>
     *
     * @param rs A ResultSetAdapter.
     * @param type NestedLite - No caching, useful when processing a huge amount of data.</li>
     *             InMemory/None - Values are cached in the respective Record, so the representation of data can be maintained over a long time period.</li>
     * @param useConfiguredValueSupplier the use configured value supplier
     * @return Returns a finite sequential Stream of Record.
     * @throws SQLException when access error occurs or this method is called on a closed result set.
     */
    public static Stream<Record> stream(@NonNull ResultSetAdapter rs, @NonNull Record.Type type, boolean useConfiguredValueSupplier) throws SQLException {

        // The supplier set depends on the database type the adapter reports. An unknown type with
        // no registrations yields null, which means no conversion.
        TreeSet<SqlRegister> valueSuppliers = newSet(useConfiguredValueSupplier, SQL_VALUE_SUPPLIERS.get(MUtils.getDBType(rs)), null);
        ResultSetIterator iterator = iterator(rs, type, Utils.noop(), valueSuppliers, null);
        return Streams.stream(iterator);
    }
    
    /**
     * Returns a stream of {@link Record} from the given {@link ResultSet} with configured value suppliers. The type of the records in the stream is given by
     * {@link Record.Type} argument.
     *
     * <p>Configured value suppliers are the {@link ValueSupplier} and {@link QueryValueSupplier} registered in this factory.</p>
     *
     * <p>The {@link ResultSet} can be transformed into a stream of {@link Record} by providing an iterator to the {@link Streams#stream(Iterator)} method.
     * In the given {@link ResultSet} instance, the iteration methods {@link ResultSet#next()} and {@link ResultSet#previous()} must not be used
     * to avoid unexpected behaviour.</p>
     *
     * <p>When the given result set is already closed, it throws an {@link SQLException}. </p>
     *
     * @param resultSet the result set
     * @param type the type
     * @param useConfiguredValueSupplier the use configured value supplier
     * @return Returns a finite sequential Stream of {@link Record}.
     * @throws SQLException when access error occurs or this method is called on a closed result set.
     */
    public static Stream<Record> plainStream(@NonNull ResultSet resultSet, @NonNull Record.Type type, boolean useConfiguredValueSupplier) throws SQLException {

        // A plain ResultSet has no database type, so only suppliers registered under a null or
        // empty type apply.
        TreeSet<SqlRegister> valueSuppliers = newSet(useConfiguredValueSupplier, SQL_VALUE_SUPPLIERS.get(""), null);
        ResultSetIterator iterator = resultSetIterator(resultSet, type, Utils.noop(), valueSuppliers, null);
        return Streams.stream(iterator);
    }
    
    /**
     * Returns the {@link QueryBuilder} instance with given {@link Query} input.
     *
     * @param query the {@link Query} instance, not null.
     * @return Returns the {@link QueryBuilder} instance, non null.
     */
    public static QueryBuilder query(@NonNull Query query) {

        return new QueryBuilder(query);
    }
    
    /**
     * Returns the {@link SqlBuilder} instance with given SQL statement.
     *
     * <pre>
     * Records.query("SELECT * FROM Crops")
     *        .type(Type.LITE)              // Defaults to Record.Type.LITE
     *        .dataSource(dataSource)       // Use either connection(Connection) OR connectionSupplier(ConnectionSupplier) OR dataSource(DataSource)
     *        .registerForSQL(ValueSupplier)       // To manage the unknown data types.
     *        .registerForQuery(QueryValueSupplier)       // To process column values.
     *        .stream()                     // Consumes Stream&ltRecord&gt.
     *        .forEach(System.out::println);
     * </pre>
     *
     * @param sql A valid SQL statement, not null.
     * @return Return {@link SqlBuilder} instance with given SQL statement.
     */
    public static SqlBuilder query(@NonNull String sql) {

        return new SqlBuilder(sql, null);
    }
    
    /**
     * Returns the {@link SqlBuilder} instance; {@link SqlBuilder#args} are replaced in place of ? in the given SQL statement.
     *
     * <pre>
     * Records.query("SELECT * FROM Crops WHERE category=? AND name=?", "Pulses", "Pigeonpeas")
     *        .type(Type.LITE)              // Defaults to Record.Type.LITE
     *        .dataSource(dataSource)       // Use either connection(Connection) OR connectionSupplier(ConnectionSupplier) OR dataSource(DataSource)
     *        .registerForSQL(ValueSupplier)       // To manage the unknown data types.
     *        .registerForQuery(QueryValueSupplier)       // To process column values.
     *        .stream()                     // Consumes Stream&ltRecord&gt.
     *        .forEach(System.out::println);
     * </pre>
     *
     * @param sql A valid SQL statement, not null.
     * @param args replaceable arguments
     * @return Return {@link SqlBuilder} instance with given SQL statement.
     */
    public static SqlBuilder query(@NonNull String sql, Object... args) {

        return new SqlBuilder(sql, args);
    }
    
    /**
     * Returns the {@link SqlBuilder} instance with given SQL statement.
     *
     * <pre>
     * Records.sql("SELECT * FROM Crops")
     *        .type(Type.LITE)              // Defaults to Record.Type.LITE
     *        .dataSource(dataSource)       // Use either connection(Connection) OR connectionSupplier(ConnectionSupplier) OR dataSource(DataSource)
     *        .registerForSQL(ValueSupplier)       // To manage the unknown data types.
     *        .registerForQuery(QueryValueSupplier)       // To process column values.
     *        .stream()                     // Consumes Stream&ltRecord&gt.
     *        .forEach(System.out::println);
     * </pre>
     *
     * @param sql A valid SQL statement, not null.
     * @return Return {@link SqlBuilder} instance with given SQL statement.
     */
    public static SqlBuilder sql(@NonNull String sql) {

        return new SqlBuilder(sql, null);
    }
    
    /**
     * Returns the {@link SqlBuilder} instance; {@link SqlBuilder#args} are replaced in place of ? in the given SQL statement.
     *
     * <pre>
     * Records.sql("SELECT * FROM Crops WHERE category=? AND name=?", "Pulses", "Pigeonpeas")
     *        .type(Type.LITE)              // Defaults to Record.Type.LITE
     *        .dataSource(dataSource)       // Use either connection(Connection) OR connectionSupplier(ConnectionSupplier) OR dataSource(DataSource)
     *        .registerForSQL(ValueSupplier)       // To manage the unknown data types.
     *        .registerForQuery(QueryValueSupplier)       // To process column values.
     *        .stream()                     // Consumes Stream&ltRecord&gt.
     *        .forEach(System.out::println);
     * </pre>
     *
     * @param sql A valid SQL statement, not null.
     * @param args replaceable arguments
     * @return Return {@link SqlBuilder} instance with given SQL statement.
     */
    public static SqlBuilder sql(@NonNull String sql, Object... args) {

        return new SqlBuilder(sql, args);
    }
    
    /**
     * Creates the on close.
     *
     * @param beforeClose the before close
     * @param rs the rs
     * @param stmt the stmt
     * @param conn the conn
     * @param needConnection the need connection
     * @return the runnable
     */
    // quiet closing
    private static Runnable createOnClose(Runnable beforeClose, ResultSet rs, Statement stmt, Connection conn, boolean needConnection) {

        return () -> {
            try {
                // The close task can run more than once: on exhaustion in hasNext(), and again
                // from each onClose handler on the stream. This guard turns the later runs into
                // no-ops. A failing isClosed() check is logged and closing still goes ahead.
                if (rs.isClosed()) {
                    return;
                }
            } catch (SQLException e) {
                logger().log(Level.WARNING, e.getMessage(), e);
            }
            // Runs before the resources close, so the auto-commit restore happens while the
            // connection is still open.
            beforeClose.run();
            // Closes the connection only when this builder obtained it. A connection passed in by
            // the caller stays open and is left to the caller.
            Utils.close(rs, stmt, needConnection ? conn : null);
        };
    }
    
    /**
     * Returns a task that turns auto commit back on for the given connection.
     *
     * @param conn the conn
     * @return the runnable
     */
    // quiet closing
    private static Runnable disableAutoCommit(Connection conn) {

        // Despite its name, this returns the task that sets auto-commit back to true. It is the
        // undo for the switch made in generateStream. Failures are only logged so that closing
        // carries on.
        return () -> {
            try {
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                logger().log(Level.WARNING, e.getMessage(), e);
            }
        };
    }
    
    /**
     * Iterator.
     *
     * @param query the query
     * @param rs the rs
     * @param type the type
     * @param close the close
     * @param valueSuppliers the value suppliers
     * @return the result set iterator
     * @throws SQLException the SQL exception
     */
    private static ResultSetIterator iterator(Query query, ResultSetAdapter rs, Record.Type type, Runnable close, Set<QueryRegister> valueSuppliers)
            throws SQLException {

        switch (type) {

            case LITE: {

                // f.q. entire data set
                RecordValueSupplier<Object> rvs = valueSuppliers == null ?

                                                  (columnIndex, columnName, meta, clazz) -> {
                                                     
                                                     Object value = MUtils.getValue(query, rs, columnIndex, columnName, meta.dataType());
                                                     Object result = Utils.getValueAs(value, clazz);
                                                     return result;
                                                  }
                                                  :

                                                  (columnIndex, columnName, meta, clazz) -> {
                                                     
                                                     Object value = MUtils.getValue(query, rs, columnIndex, columnName, meta.dataType());
                                                     // TODO : should we check the value supplier first, no just get the SQL value, but no Meta() flexibility
                                                     Object result = MUtils.getValueAs(query, value, meta, columnIndex, columnName, valueSuppliers); // f.q. value supplier for column or type
                                                     result = Utils.getValueAs(result, clazz);
                                                     return result;
                                                  };

                // The record function runs once in the constructor and yields the single reused
                // record.
                return new LiteQueryResultSetAdapterIterator(query, rs, close, (count, metas, columnNames) -> new SingleSourceLiteRecord(metas, columnNames, rvs));
            }

            case IN_MEMORY: {

                RecordCreateFunction recordFunction = valueSuppliers == null ?

                                                      (count, metas, columnNames) -> {
                                                         
                                                         List<Object> values = MUtils.getValues(count, query, rs, columnNames, metas);
                                                         InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                                                         return record;
                                                      }
                                                      :
                                                      // TODO : should we check the value supplier first, no just get the SQL value, but no Meta() flexibility
                                                      (count, metas, columnNames) -> {
                                                         
                                                         // Values for all count columns are read eagerly
                                                         // here, one list per row.
                                                         List<Object> values = MUtils.getValues(count, query, rs, columnNames, metas, valueSuppliers); // f.q. value supplier for column or
                                                                                                                                                       // type
                                                         InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                                                         return record;
                                                      };

                return new InMemoryQueryResultSetAdapterIterator(query, rs, close, recordFunction);
            }

            default:
                // Only LITE and IN_MEMORY are handled. Any other Record.Type fails fast with
                // IllegalStateException.
                throw noImplementationProvided(type);
        }
    }
    
    /**
     * Iterator.
     *
     * @param rs the rs
     * @param type the type
     * @param close the close
     * @param valueSuppliers the value suppliers
     * @param resultSetValueSupplier the result set value supplier
     * @return the result set iterator
     * @throws SQLException the SQL exception
     */
    //
    // ResultSetIterator
    //
    private static ResultSetIterator resultSetIterator(ResultSet rs, Record.Type type, Runnable close, Set<SqlRegister> valueSuppliers, ResultSetValueSupplier<?> resultSetValueSupplier) throws SQLException {

        switch (type) {

            case LITE: {

                if (valueSuppliers == null && resultSetValueSupplier == null) {
                    // With no suppliers of either kind, values are read straight from the result
                    // set by the record itself. No conversion step runs.
                    return new LiteSqlResultSetIterator(rs, close, (count, metas, columnNames) -> new LiteResultSetRecord(metas, columnNames, rs));
                }

                RecordValueSupplier<Object> rvs;
                // Three combinations follow. Only a result-set supplier: it reads the value, then
                // it is cast to the requested class. Only registered suppliers: getObject, then
                // the suppliers by meta. Both: the result-set supplier reads and the registered
                // suppliers convert its output.
                if (valueSuppliers == null) {

                    rvs = (columnIndex, columnName, meta, clazz) -> {
                        
                        try {
                            Object value;
                            value = resultSetValueSupplier.get(columnIndex, columnName, meta, rs);
                            return Utils.getValueAs(value, clazz);
                        } catch (SQLException e) {
                           
                            // The record interface cannot throw checked exceptions, so SQL errors
                            // surface as UncheckedSQLException when a value is read.
                            throw new UncheckedSQLException(e);
                        }
                    };
                }
                else if (resultSetValueSupplier == null) {

                    rvs = (columnIndex, columnName, meta, clazz) -> {
                        
                        try {
                                Object value;
                                value = rs.getObject(columnIndex);
                                return Utils.getValueAs(value, meta, columnIndex, columnName, valueSuppliers, clazz);
                            } catch (SQLException e) {
                           
                                throw new UncheckedSQLException(e);
                            }
                     };
                }
                else {

                    rvs = (columnIndex, columnName, meta, clazz) -> {
                        
                        try {
                             Object value;
                             
                                value = resultSetValueSupplier.get(columnIndex, columnName, meta, rs);
                                return Utils.getValueAs(value, meta, columnIndex, columnName, valueSuppliers, clazz);
                             } catch (SQLException e) {
                           
                            throw new UncheckedSQLException(e);
                            }
        
                    };
                }

                return new LiteSqlResultSetIterator(rs, close, (count, metas, columnNames) -> new SingleSourceLiteRecord(metas, columnNames, rvs));
            }

            case IN_MEMORY: {

                RecordCreateFunction recordFunction;
                if (valueSuppliers == null) {

                    // IN_MEMORY copies every column value of the current row into a new record, so
                    // records stay valid after the cursor moves or the result set closes.
                    recordFunction = resultSetValueSupplier == null ? (count, metas, columnNames) -> {
                    
                        List<Object> values = Utils.getValues(count, rs);
                        InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                        return record;
                    }
                    :
                    (count, metas, columnNames) -> {
                       
                        List<Object> values = Utils.getValues(count, rs, metas, columnNames, resultSetValueSupplier); // f.q. result set supplier
                        InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                        return record;
                    };
                }
                else {

                    recordFunction = resultSetValueSupplier == null ? (count, metas, columnNames) -> {
                        List<Object> values = Utils.getValues(count, rs, metas, columnNames, valueSuppliers); // f.q. value supplier for column or type
                        InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                        return record;
                    }
                    :
                    (count, metas, columnNames) -> {
                        List<Object> values = Utils.getValues(count, rs, metas, columnNames, valueSuppliers, resultSetValueSupplier);
                        InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                        return record;
                    };
                }

                return new InMemorySqlResultSetIterator(rs, close, recordFunction);
            }
            
            default:
                throw noImplementationProvided(type);
        }
    }
    
    /**
     * Iterator.
     *
     * @param rs the rs
     * @param type the type
     * @param close the close
     * @param valueSuppliers the value suppliers
     * @param resultSetValueSupplier the result set value supplier
     * @return the result set iterator
     * @throws SQLException the SQL exception
     */
    private static ResultSetIterator iterator(ResultSetAdapter rs, Record.Type type, Runnable close, Set<SqlRegister> valueSuppliers,
            ResultSetValueSupplier<?> resultSetValueSupplier) throws SQLException {

        switch (type) {

            case LITE: {

                // Same structure as resultSetIterator, but over a ResultSetAdapter. The
                // no-supplier LITE record reads through the adapter.
                if (valueSuppliers == null && resultSetValueSupplier == null) {
                    return new LiteSqlResultSetAdapterIterator(rs, close, (count, metas, columnNames) -> new LiteResultSetAdapterRecord(metas, columnNames, rs));
                }

                RecordValueSupplier<Object> rvs;
                if (valueSuppliers == null) {

                    rvs = (columnIndex, columnName, meta, clazz) -> {
                        
                        try {
                            Object value;
                            
                                value = resultSetValueSupplier.get(columnIndex, columnName, meta, rs);
                                return Utils.getValueAs(value, clazz);
                            } catch (SQLException e) {
                                throw new UncheckedSQLException(e);
                            }
                    };
                }
                else if (resultSetValueSupplier == null) {

                    rvs = (columnIndex, columnName, meta, clazz) -> {
                        
                        try {
                            Object value;
                            value = rs.getObject(columnIndex);
                            return Utils.getValueAs(value, meta, columnIndex, columnName, valueSuppliers, clazz);
                        } catch (SQLException e) {
                           
                            throw new UncheckedSQLException(e);
                        }
                    };
                }
                else {

                    rvs = (columnIndex, columnName, meta, clazz) -> {
                        
                        try {
                            Object value;
                            value = resultSetValueSupplier.get(columnIndex, columnName, meta, rs);
                            return Utils.getValueAs(value, meta, columnIndex, columnName, valueSuppliers, clazz);
                        } catch (SQLException e) {
                           
                            throw new UncheckedSQLException(e);
                        }
                    };
                }

                return new LiteSqlResultSetAdapterIterator(rs, close, (count, metas, columnNames) -> new SingleSourceLiteRecord(metas, columnNames, rvs));
            }

            case IN_MEMORY: {

                RecordCreateFunction recordFunction;
                if (valueSuppliers == null) {

                    recordFunction = resultSetValueSupplier == null ? (count, metas, columnNames) -> {
                      
                        List<Object> values = Utils.getValues(count, rs);
                        InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                        return record;
                    }
                    :
                    (count, metas, columnNames) -> {
                     
                        List<Object> values = Utils.getValues(count, rs, metas, columnNames, resultSetValueSupplier); // f.q. result set supplier
                        InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                        return record;
                    };
                }
                else {

                    recordFunction = resultSetValueSupplier == null ? (count, metas, columnNames) -> {
                       
                        List<Object> values = Utils.getValues(count, rs, metas, columnNames, valueSuppliers); // f.q. value supplier for column or type
                        InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                        return record;
                    }
                    :
                    (count, metas, columnNames) -> {
                    
                        List<Object> values = Utils.getValues(count, rs, metas, columnNames, valueSuppliers, resultSetValueSupplier);
                        InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
                        return record;
                    };
                }

                return new InMemorySqlResultSetAdapterIterator(rs, close, recordFunction);
            }
            
            default:
                throw noImplementationProvided(type);
        }
    }
    
    /**
     * Stream.
     *
     * @param iterator the iterator
     * @return the stream
     */
    private static Stream<Record> stream(RecordIterator iterator) {

        // Adds the iterator's close to the stream's close. It pairs with the extra hook in
        // generateStream, and the close guard handles the repeat.
        return Streams.stream(iterator).onClose(iterator::close);
    }
    
    /**
     * JSON reader from {@link Reader} with JSON properties.
     *
     * <p>
     * Either one of these two are required for the stream to properly function.<br>
     * JSON properties : <br>
     * meta : {<br>
     * format : [],<br>
     * datatype : [],<br>
     * type : []<br>
     * },<br>
     * keys : [],<br>
     * values : []
     * </p>
     *
     * @param reader The reader instance which provides the JSON data stream.
     * @return Returns the {@link JsonSourceBuilder} instance with JSON reader.
     * @see JsonSourceBuilder
     */
    public static JsonSourceBuilder jsonReader(@NonNull Reader reader) {

        return new JsonSourceBuilder(reader);
    }
    
    /**
     * JSON object from given {@link JSONObject} with its JSON properties.
     *
     * <p>
     * Mandatory JSON properties are : <br>
     * meta : {<br>
     * format : [],<br>
     * datatype : [],<br>
     * type : []<br>
     * },<br>
     * keys : [],<br>
     * values : []<br>
     * </p>
     *
     * @param jsonObject {@link JSONObject}
     * @return Returns the {@link JsonSourceBuilder} instance with JSON object.
     * @see JsonSourceBuilder
     */
    public static JsonSourceBuilder jsonReader(@NonNull JSONObject jsonObject) {

        return new JsonSourceBuilder(jsonObject);
    }
    
    /**
     * Consumes & transforms JSON object into {@link Stream} of {@link Record}. Refer {@link #jsonReader(JSONObject)} for JSON object properties.
     *
     * @param jsonObject {@link JSONObject} instance, not null.
     * @param type NestedLite - No caching, useful when processing a huge amount of data.</li>
     *             InMemory/None - Values are cached in the respective Record, so the representation of data can be maintained over a long time period.</li>
     * @param valueSupplier In order to get the values of the column in appropriate data type.
     * @return Returns the {@link Stream} of {@link Record}.
     */
    private static <R> Stream<Record> stream(JSONObject jsonObject, Record.Type type, ValueSupplier<String, R> valueSupplier) {

        JsonObjectIterator<R> iterator = iterator(jsonObject, type, valueSupplier);
        // No resources are held, so no close hook is needed.
        return Streams.stream(iterator);
    }
    
    /**
     * Consumes & transforms JSON array from {@link Reader} into {@link Stream} of {@link Record}. Refer {@link #jsonReader(Reader)} for JSON array properties.
     *
     * @param reader {@link Reader} with JSON array stream, cannot be null.
     * @param type NestedLite - No caching, useful when processing a huge amount of data.
     *             InMemory/None - Values are cached in the respective Record, so the representation of data can be maintained over a long time period.
     * @param valueSupplier To get the value of each column in appropriate data type.
     * @return Returns the {@link Stream} of {@link Record}.
     */
    private static <R> Stream<Record> stream(Reader reader, Record.Type type, ValueSupplier<String, R> valueSupplier) {

        // TODO : it should be a stream of record iterator
        JsonArrayReaderIterator<R> iterator = iterator(reader, type, valueSupplier);
        // No onClose is attached here, so the reader is neither closed by this stream nor after
        // the last row.
        return Streams.stream(iterator);
    }
    
    /**
     * Iterator.
     *
     * @param jsonObject the json object
     * @param type the type
     * @param valueSupplier the value supplier
     * @return the json object iterator
     */
    //
    // JsonObjectIterator
    //
    private static <R> JsonObjectIterator<R> iterator(JSONObject jsonObject, Record.Type type, ValueSupplier<String, R> valueSupplier) {

        switch (type) {

            case LITE: {
                return new LiteJsonObjectIterator<>(jsonObject, valueSupplier);
            }

            case IN_MEMORY: {
                return new InMemoryJsonObjectIterator<>(jsonObject, valueSupplier);
            }

            default:
                throw noImplementationProvided(type);
        }
    }
    
    /**
     * Iterator.
     *
     * @param reader the reader
     * @param type the type
     * @param valueSupplier the value supplier
     * @return the json array reader iterator
     */
    private static <R> JsonArrayReaderIterator<R> iterator(Reader reader, Record.Type type, ValueSupplier<String, R> valueSupplier) {

        switch (type) {

            case LITE: {
                return new LiteJsonArrayReaderIterator<>(reader, valueSupplier);
            }

            case IN_MEMORY: {
                return new InMemoryJsonArrayReaderIterator<>(reader, valueSupplier);
            }

            default:
                throw noImplementationProvided(type);
        }
    }
    
    /**
     * <p>
     * CSV reader from given {@link Reader} with corresponding {@link CSVFormat}.
     * </p>
     * 
     * <p>
     * Refer {@link CSVSourceBuilder} for more details & information.
     * </p>
     *
     * @param reader the reader from which CSV records are being parsed.
     * @param csvFormat the csv format which specifies the format of the CSV file.
     * @return Returns the {@link CSVSourceBuilder} instance with given {@link Reader}
     * @see CSVSourceBuilder
     */
    public static CSVSourceBuilder csvReader(@NonNull Reader reader, @NonNull CSVFormat csvFormat) {

        return new CSVSourceBuilder(reader, csvFormat);
    }
    
    /**
     * Returns {@code true} if the data in both records is equal, as if by {@link Objects#equals(Object)}. Otherwise {@code false}.
     * <p>The comparison is made by checking the following, <b>in order</b>:</p>
     * <ul>
     *  <li>Check if both are same reference (or is <i>both</i> {@code null}).</li>
     *  <li>Check if the {@code columnCount} in both records are equal as returned by {@link Record#getColumnCount()}.</li>
     *  <li>Check if the {@code metas} in both records are equal as returned by {@link Record#getMeta()}.</li>
     *  <li>Check if the {@code columnNames} in both records are equal as returned by {@link Record#getColumnNames()}.</li>
     *  <li>Check if the {@code values} in both records are equal as returned by {@link Record#getValues()} (but in the same order).</li>
     * <ul>
     *
     * @param record1 an object reference to compare, which is this record instance generally.
     * @param record2 the object reference with which to compare for equality.
     * @return {@code true} when equal.
     */
    public static boolean equals(Record record1, Record record2) {

        // Same reference, including both null, is equal.
        if (record1 == record2) { // NOSONAR
            return true;
        }
        if (record1 == null || record2 == null) {
            return false;
        }

        // The checks run in order and stop early: column count, metas, names, then values.
        boolean equal = record1.getColumnCount() == record2.getColumnCount();
        equal = equal && record1.getMeta().equals(record2.getMeta());
        equal = equal && record1.getColumnNames().equals(record2.getColumnNames());
        // Values go through Utils.valueEquals, not List.equals.
        equal = equal && Utils.valueEquals(record1.getValues(), record2.getValues());

        return equal;
    }
    
    /**
     * Returns {@code true} if the elements in both stream are equal, as if by {@link Records#equals(Record, Record)}. Otherwise {@code false}. The comparison is made
     * by checking the following, <b>in order</b>:
     * <ul>
     *  <li>Check if both are same reference (or is <i>both</i> {@code null}).</li>
     *  <li>Check if both streams contains at least one element, and the elements are <i>equal in order</i>.</li>
     *  <li>Check if both streams doesn't have any further elements (both iterators has no next element)</li>
     * <ul>
     *
     * @param stream1 an object reference to compare, which is this record instance generally.
     * @param stream2 the object reference with which to compare for equality.
     * @return {@code true} when equal.
     */
    public static boolean equals(Stream<Record> stream1, Stream<Record> stream2) {

        if (stream1 == stream2) { // NOSONAR
            return true;
        }
        if (stream1 == null || stream2 == null) {
            return false;
        }

        Iterator<Record> iterator1 = stream1.iterator();
        Iterator<Record> iterator2 = stream2.iterator();

        // Walks both streams in step and stops at the first mismatch. Both streams are consumed by
        // this, and neither is closed.
        while (iterator1.hasNext() && iterator2.hasNext()) {
            if (!equals(iterator1.next(), iterator2.next())) {
                return false;
            }
        }

        // Equal only if both ran out together, so a stream that is a prefix of the other is not
        // equal.
        return !iterator1.hasNext() && !iterator2.hasNext();
    }
    
    /**
     * Returns true if an element of the given {@link Iterable} is equal to the given record, as if by {@link Records#equals(Record, Record)}.
     *
     * @param records the collection of records to search.
     * @param record the record to look for.
     * @return boolean
     */
    public static boolean contains(@NonNull Iterable<Record> records, Record record) {

        return indexOf(records, record) >= 0;
    }
    
    /**
     * Returns the index of the first element of the {@link Iterable} equal to the given record, or -1 when no such record is found in that iterable.
     *
     * @param records the collection of records. Cannot be null.
     * @param record the record to look for.
     * @return the index.
     */
    public static int indexOf(@NonNull Iterable<Record> records, Record record) {

        // Linear search using record equality. Returns -1 when nothing matches.
        return Utils.indexOfPredicate(records, r -> equals(r, record));
    }
    
    /**
     * Sql register collection.
     *
     * @return the tree set
     */
    private static TreeSet<SqlRegister> sqlRegisterCollection() {

        // Reversed, so the highest priority comes first. Equal priorities are kept in registration
        // order, so every register is kept and a later one runs after an earlier one.
        return new TreeSet<>(Comparator.comparingInt(SqlRegister::priority).reversed().thenComparingLong(SqlRegister::order));
    }
    
    /**
     * Query register collection.
     *
     * @return the tree set
     */
    private static TreeSet<QueryRegister> queryRegisterCollection() {

        // Same ordering rule for query registers: highest first, then registration order.
        return new TreeSet<>(Comparator.comparingInt(QueryRegister::priority).reversed().thenComparingLong(QueryRegister::order));
    }
    
    /**
     * Register for SQL.
     *
     * @param <T> the generic type
     * @param <R> the generic type
     * @param dbType the db type
     * @param meta the sql meta
     * @param valueSupplier the value supplier
     */
    public static <T, R> void registerForSQL(String dbType, @NonNull Meta meta, @NonNull ValueSupplier<T, R> valueSupplier) {

        // Equality match on the whole Meta at the default priority of 100. The citext supplier
        // registered at startup also uses this priority; a later postgres registration at 100 runs
        // after it.
        registerForSQL(dbType, Predicate.isEqual(meta), DEFAULT_PRIORITY, valueSupplier);
    }
    
    /**
     * Register for SQL.
     *
     * @param <R> the generic type
     * @param <T> the generic type
     * @param dbType the db type
     * @param matcher the matcher
     * @param priority the priority
     * @param valueSupplier the value supplier
     */
    public static synchronized <R, T> void registerForSQL(String dbType, @NonNull Predicate<Meta> matcher, int priority, @NonNull ValueSupplier<T, R> valueSupplier) {

        // A null database type is stored under the empty key. That is the bucket plainStream and
        // plain JDBC execution look up.
        dbType = dbType == null ? "" : dbType;
        // One ordered set per database type is created on first registration. Registration is
        // synchronized, but reads in stream building are not.
        TreeSet<SqlRegister> set = SQL_VALUE_SUPPLIERS.computeIfAbsent(dbType, db -> sqlRegisterCollection());
        set.add(new SqlRegister(matcher, priority, valueSupplier));
    }
    
    /**
     * Register for query.
     *
     * @param <T> the generic type
     * @param <R> the generic type
     * @param meta the query meta
     * @param valueSupplier the value supplier
     */
    public static <T, R> void registerForQuery(@NonNull Meta meta, @NonNull QueryValueSupplier<T, R> valueSupplier) {

        registerForQuery(Predicate.isEqual(meta), DEFAULT_PRIORITY, valueSupplier);
    }
    
    /**
     * Register for query.
     *
     * @param <T> the generic type
     * @param <R> the generic type
     * @param matcher the matcher
     * @param priority the priority
     * @param valueSupplier the value supplier
     */
    public static synchronized <T, R> void registerForQuery(@NonNull Predicate<Meta> matcher, int priority, @NonNull QueryValueSupplier<T, R> valueSupplier) {

        // Global query suppliers are consulted only by QueryBuilder and by stream(DataSet) when
        // the data set has a select query, and only while useConfiguredValueSupplier is true.
        QUERY_VALUE_SUPPLIERS.add(new QueryRegister(matcher, priority, valueSupplier));
    }
    
    /**
     * No implementation provided.
     *
     * @param type the type
     * @return the illegal state exception
     */
    private static IllegalStateException noImplementationProvided(Record.Type type) {

        return new IllegalStateException("No implementation provided for " + type);
    }
    
    /**
     * Json parsing exception.
     *
     * @param expected the expected
     * @param given the given
     * @return the illegal state exception
     */
    // should the exception type be same for both cases?
    private static IllegalStateException jsonParsingException(String expected, String given) {

        return new IllegalStateException("Error when parsing JSON Stream : expected [" + expected + "] but was [" + given + "].");
    }
    
    /**
     * Json parsing exception.
     *
     * @param given the given
     * @return the illegal state exception
     */
    private static IllegalStateException jsonParsingException(String given) {

        return new IllegalStateException("Error when parsing JSON Object : expected [" + given + "] but was not found.");
    }
    
    /**
     * Returns the new set using first found non empty set. Merge the set if both present.
     *
     * @param <T> the generic type
     * @param includeFirst This includes the set1 in first preference.
     * @param set1 the set 1
     * @param set2 the set 2
     * @return the tree set
     */
    private static <T> TreeSet<T> newSet(boolean includeFirst, TreeSet<T> set1, TreeSet<T> set2) {

        TreeSet<T> newSet = null;
        // Merge rule. set1 counts only when includeFirst is true and it is non-empty, and set2 may
        // be null. Examples: (true, {a}, null) returns {a} itself. (false, {a}, {b}) returns {b}.
        // (true, {a}, {b}) adds a into set2 and returns set2, now {a, b}.
        if (includeFirst && CollectionUtils.isNotEmpty(set1)) {
            // The shared global set itself is returned, not a copy. Callers must not add to the
            // result when set2 is null.
            newSet = set1;
        }

        if (newSet == null) {
            newSet = set2;
        }
        else if (set2 != null) {
            // Merging mutates set2, which is the builder's own register set. After one stream()
            // call it also holds the global registers. Entries of equal priority run in
            // registration order, so a builder entry registered after a global one runs after it
            // and its result stands.
            set2.addAll(newSet);
            newSet = set2;
        }

        return newSet;
    }
    
    /**
     * Returns a logger instance.
     *
     * @return A Logger instance
     */
    private static Logger logger() {

        return Logger.getLogger(Records.class.getName());
    }
    
    // prevent instantiation and inheritance
    private Records() { // NOSONAR

        // Throws even when reached by reflection, so no instance can exist.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    
    /**
     * Builds a fresh record with its own unmodifiable list for each JSON row.
     */
    private static class InMemoryJsonArrayReaderIterator<R> extends JsonArrayReaderIterator<R> {

        /**
         * Instantiates a new in memory json array reader iterator.
         *
         * @param reader the reader
         * @param valueSupplier the value supplier
         */
        InMemoryJsonArrayReaderIterator(Reader reader, ValueSupplier<String, R> valueSupplier) {

            super(reader, valueSupplier);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            try {

                jsonReader.beginArray();
                
                List<Object> values = new ArrayList<>(count);
                fillValues(values);
                jsonReader.endArray();
                
                // Each record owns an unmodifiable copy of its row.
                InMemoryRecord record = new InMemoryRecord(metas, columnNames, Collections.unmodifiableList(values));
                return record;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
    
    /**
     * Builds a fresh record per row of the parsed values array.
     */
    private static class InMemoryJsonObjectIterator<R> extends JsonObjectIterator<R> {

        /**
         * Instantiates a new in memory json object iterator.
         *
         * @param jsonObject the json object
         * @param valueSupplier the value supplier
         */
        InMemoryJsonObjectIterator(JSONObject jsonObject, ValueSupplier<String, R> valueSupplier) {

            super(jsonObject, valueSupplier);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            List<Object> values = new ArrayList<>(count);
            // Every row gets a fresh, unmodifiable list, so records stay independent of each
            // other.
            fillValues(valueJsonArray.getJSONArray(currentRecord++), values);
            values = Collections.unmodifiableList(values);

            InMemoryRecord record = new InMemoryRecord(metas, columnNames, values);
            return record;
        }
    }
    
    /**
     * Builds a fresh record per row from the query result.
     */
    private static class InMemoryQueryResultSetAdapterIterator extends QueryResultSetAdapterIterator {

        /** The record function. */
        private final RecordCreateFunction recordFunction;

        /**
         * Instantiates a new in memory query result set adapter iterator.
         *
         * @param query the query
         * @param rs the rs
         * @param close the close
         * @param recordFunction the record function
         */
        InMemoryQueryResultSetAdapterIterator(Query query, ResultSetAdapter rs, Runnable close, RecordCreateFunction recordFunction) {

            super(query, rs, close);
            this.recordFunction = recordFunction;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            return recordFunction.formRecord(count, metas, columnNames);
        }
    }
    
    /**
     * Builds a fresh record per row from a ResultSetAdapter.
     */
    private static class InMemorySqlResultSetAdapterIterator extends SqlResultSetIterator {

        /** The record function. */
        private final RecordCreateFunction recordFunction;

        /**
         * Instantiates a new in memory sql result set adapter iterator.
         *
         * @param rs the rs
         * @param close the close
         * @param recordFunction the record function
         * @throws SQLException the SQL exception
         */
        InMemorySqlResultSetAdapterIterator(ResultSetAdapter rs, Runnable close, RecordCreateFunction recordFunction) throws SQLException {

            super(rs, close);
            this.recordFunction = recordFunction;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            return recordFunction.formRecord(count, metas, columnNames);
        }
    }
    
    /**
     * Builds a fresh record per row from a plain ResultSet.
     */
    private static class InMemorySqlResultSetIterator extends SqlResultSetIterator {

        /** The record function. */
        private final RecordCreateFunction recordFunction;

        /**
         * Instantiates a new in memory sql result set iterator.
         *
         * @param rs the rs
         * @param close the close
         * @param recordFunction the record function
         * @throws SQLException the SQL exception
         */
        InMemorySqlResultSetIterator(ResultSet rs, Runnable close, RecordCreateFunction recordFunction) throws SQLException {

            super(rs, close);
            this.recordFunction = recordFunction;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            return recordFunction.formRecord(count, metas, columnNames);
        }
    }
    
    /**
     * A streaming JSON parser over one document. The header is read lazily, and each next()
     * consumes exactly one row array.
     */
    private abstract static class JsonArrayReaderIterator<R> implements Iterator<Record> {

        /** The json reader. */
        final JsonReader jsonReader;
        
        /** The value supplier. */
        final ValueSupplier<String, R> valueSupplier;
        
        /** The count. */
        int count;
        
        /** The metas. */
        List<Meta> metas;
        
        /** The column names. */
        List<String> columnNames;
        
        /**
         * Instantiates a new json array reader iterator.
         *
         * @param reader the reader
         * @param valueSupplier the value supplier
         */
        JsonArrayReaderIterator(Reader reader, ValueSupplier<String, R> valueSupplier) {

            this.jsonReader = new JsonReader(reader);
            this.valueSupplier = valueSupplier;
        }

        // should not be called when record having an empty value array
        private boolean first = true;

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {

            try {
                // The header is parsed lazily on the first hasNext(). It must be called before
                // next(), or the metas, names and count are still unset.
                if (first) {

                    first = false;

                    try {
                        // No content at all, or input that fails on the first look, means an empty
                        // stream instead of an error.
                        if (!jsonReader.hasNext()) {
                            return false;
                        }
                    } catch (IOException e) {
                        return false; // When the json content has only space characters
                    }

                    jsonReader.beginObject();
                    // An empty root object means no records.
                    if (jsonReader.peek() == JsonToken.END_OBJECT) {
                        return false;
                    }

                    // The order of keys is fixed: meta, then keys, then values. Inside meta it is
                    // datatype, type, format. A different order fails in nextHeaderMatches.
                    nextHeaderMatches("meta");
                    metas = getMetas();
                    // The column count comes from the datatype array. The keys and every value row
                    // are read for exactly this many entries.
                    count = metas.size();
                    jsonReader.endObject();

                    nextHeaderMatches("keys");
                    jsonReader.beginArray();
                    // Exactly count names are read. A shorter keys array fails, and a longer one
                    // fails at endArray.
                    columnNames = getColumnNames();
                    jsonReader.endArray();
                    nextHeaderMatches("values");

                    // The values array stays open, and each next() reads one inner row array from
                    // it.
                    jsonReader.beginArray(); // values array
                }

                boolean hasNext = jsonReader.hasNext();
                JsonToken token = jsonReader.peek();
                // The document end also counts as no more rows, besides the end of the values
                // array.
                hasNext = hasNext && token != JsonToken.END_DOCUMENT;

                if (!hasNext) {
                    // End the array, then end the object root, then reach the end of json.
                    if (token != JsonToken.END_DOCUMENT && token != JsonToken.END_OBJECT) {
                        // The values array and the root object are closed exactly once, at the
                        // first false result. Later calls see END_DOCUMENT and skip this.
                        jsonReader.endArray();
                        jsonReader.endObject();
                    }
                }

                return hasNext;
            } catch (IOException e) {
                // Reading after the reader was closed ends the stream quietly with a warning. Any
                // other I/O error is rethrown unchecked.
                if ("JsonReader is closed".equalsIgnoreCase(e.getMessage())) {

                    Logger logger = logger();
                    logger.log(Level.WARNING, "Error Message :: JsonReader is closed");
                    logger.log(Level.FINE, e.getMessage(), e);
                    return false;
                }

                throw new UncheckedIOException(e);
            }
        }
        
        /**
         * Gets the column names.
         *
         * @return the column names
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private List<String> getColumnNames() throws IOException {

            List<String> columnNames = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                columnNames.add(nextStringOrNull());
            }

            return Collections.unmodifiableList(columnNames);
        }
        
        /**
         * Gets the metas.
         *
         * @return the metas
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private List<Meta> getMetas() throws IOException {

            List<String> dataTypes = new ArrayList<>();

            jsonReader.beginObject();
            nextHeaderMatches("datatype");

            jsonReader.beginArray();
            // Any number of data types is accepted. The type and format arrays are then read for
            // exactly that many entries.
            while (jsonReader.peek() != JsonToken.END_ARRAY) {
                dataTypes.add(nextStringOrNull());
            }

            jsonReader.endArray();
            nextHeaderMatches("type");

            int count = dataTypes.size();
            List<Meta.Builder> metaBuilder = new ArrayList<>(count);
            jsonReader.beginArray();
            for (String dataType : dataTypes) {
                // Each type entry must be a JSON number, since nextInt() fails on anything else.
                metaBuilder.add(Meta.builder().dataType(dataType).type(jsonReader.nextInt()));
            }

            jsonReader.endArray();
            nextHeaderMatches("format");

            List<Meta> metas = new ArrayList<>(count);
            jsonReader.beginArray();
            for (Meta.Builder builder : metaBuilder) {
                String format = nextStringOrNull();
                metas.add(builder.format(format).build());
            }

            jsonReader.endArray();

            return Collections.unmodifiableList(metas);
        }
        
        /**
         * Next header matches.
         *
         * @param header the header
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private void nextHeaderMatches(String header) throws IOException {

            String currentHeader = jsonReader.nextName();
            // The first name that differs from the expected header aborts parsing with the
            // expected and the actual names.
            if (!currentHeader.equals(header)) {
                throw jsonParsingException(header, currentHeader);
            }
        }
        
        // Should not call jsonReader.endArray(); at last element. This method will not handle the endings of json, beginning of json is already handled.
        
        /**
         * Fill values.
         *
         * @param values the values
         * @throws IOException Signals that an I/O exception has occurred.
         */
        void fillValues(List<Object> values) throws IOException {

            int i = 0;
            // Each row must hold exactly count entries. Extra entries make the caller's endArray()
            // fail.
            while (i < count) {
                
                String value = nextStringOrNull();
                String columnName = columnNames.get(i);
                Meta meta = metas.get(i);
                
                // Column lookups use the 0-based i, and the supplier gets the 1-based index. For i
                // = 0 it reads columnNames[0] and metas[0], and the supplier sees index 1.
                values.add(valueSupplier.get(++i, columnName, meta, value));
            }
        }
        
        /**
         * Next string or null.
         *
         * @return the string
         * @throws IOException Signals that an I/O exception has occurred.
         */
        private String nextStringOrNull() throws IOException {

            JsonToken peek = jsonReader.peek();
            // A JSON null reaches the supplier as a Java null.
            if (peek == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }

            // Booleans are turned into "true" or "false", and numbers are read as strings, so the
            // supplier always receives text or null.
            if (peek == JsonToken.BOOLEAN) {
                return String.valueOf(jsonReader.nextBoolean());
            }

            return jsonReader.nextString();
        }

    }
    
    /**
     * Works on an already parsed JSONObject. The header is read eagerly in the constructor, and
     * missing keys fail there.
     */
    private abstract static class JsonObjectIterator<R> implements Iterator<Record> {

        /** The value supplier. */
        final ValueSupplier<String, R> valueSupplier;
        
        /** The count. */
        final int count;
        
        /** The metas. */
        List<Meta> metas;
        
        /** The column names. */
        List<String> columnNames;
        
        /** The value json array. */
        final JSONArray valueJsonArray;
        
        /** The current record. */
        int currentRecord;

        /**
         * Instantiates a new json object iterator.
         *
         * @param jsonObject the json object
         * @param valueSupplier the value supplier
         */
        JsonObjectIterator(JSONObject jsonObject, ValueSupplier<String, R> valueSupplier) {

            this.valueSupplier = valueSupplier;

            JSONObject metaJsonObject = getChildObject(jsonObject, "meta");

            JSONArray dataTypeJsonObject = getChildArray(metaJsonObject, "datatype");
            JSONArray typeJsonObject = getChildArray(metaJsonObject, "type");
            JSONArray formatJsonObject = getChildArray(metaJsonObject, "format");
            JSONArray columnNamesJsonObject = getChildArray(jsonObject, "keys");
            // The count comes from the datatype array. The type, format and keys arrays must have
            // at least this many entries, or the index lookups fail.
            count = dataTypeJsonObject.length();

            metas = new ArrayList<>(count);
            columnNames = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {

                String dataType = stringOrNull(dataTypeJsonObject, i);

                String format = stringOrNull(formatJsonObject, i);
                String columnName = stringOrNull(columnNamesJsonObject, i);

                // The type entry must be readable as an int.
                metas.add(new RecordMeta(dataType, typeJsonObject.getInt(i), format));
                columnNames.add(columnName);
            }

            metas = Collections.unmodifiableList(metas);
            columnNames = Collections.unmodifiableList(columnNames);

            valueJsonArray = getChildArray(jsonObject, "values");
        }
        
        /**
         * String or null.
         *
         * @param jsonArray the json array
         * @param i the i
         * @return the string
         */
        private String stringOrNull(JSONArray jsonArray, int i) {

            // Non-string entries are converted with toString, so numbers and nested JSON reach the
            // suppliers as text.
            return jsonArray.isNull(i) ? null : jsonArray.get(i).toString();
        }
        
        /**
         * Gets the child object.
         *
         * @param jsonObject the json object
         * @param header the header
         * @return the child object
         */
        private JSONObject getChildObject(JSONObject jsonObject, String header) {

            if (jsonObject.has(header)) {
                return jsonObject.getJSONObject(header);
            }

            throw jsonParsingException(header);
        }
        
        /**
         * Gets the child array.
         *
         * @param jsonObject the json object
         * @param header the header
         * @return the child array
         */
        private JSONArray getChildArray(JSONObject jsonObject, String header) {

            if (jsonObject.has(header)) {
                return jsonObject.getJSONArray(header);
            }

            throw jsonParsingException(header);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext() {

            // Rows are indexed by currentRecord, which next() increments, so next() without
            // hasNext() past the end throws from JSONArray.
            return currentRecord < valueJsonArray.length();
        }
        
        /**
         * Fill values.
         *
         * @param valueArray the value array
         * @param values the values
         */
        void fillValues(JSONArray valueArray, List<Object> values) {

            for (int i = 0; i < count; i++) {

                // Each row must hold at least count entries. A nested array or object is passed as
                // its JSON text.
                String value = valueArray.isNull(i) ? null : valueArray.get(i).toString(); // TODO : recursive

                // The supplier gets a 1-based column index: i + 1.
                R result = valueSupplier.get(i + 1, columnNames.get(i), metas.get(i), value);
                values.add(result);
            }
        }
    }
    
    /**
     * The Class JsonSourceBuilder.
     */
    public static class JsonSourceBuilder extends AbstractBuilder {

        /** The reader. */
        private Reader reader;
        
        /** The json object. */
        private JSONObject jsonObject;
        
        /** The type. */
        private Record.Type type = Record.Type.LITE;
        
        /** The value supplier. */
        private ValueSupplier<String, ?> valueSupplier = Hacks.relationalAPIInPath() ? Transformers.metaBasedValueSupplier() : Transformers.sqlMetaBasedValueSupplier();

        /**
         * Instantiates a new json source builder.
         *
         * @param reader the reader
         */
        private JsonSourceBuilder(Reader reader) {

            this.reader = reader;
        }

        /**
         * Instantiates a new json source builder.
         *
         * @param jsonObject the json object
         */
        private JsonSourceBuilder(JSONObject jsonObject) {

            this.jsonObject = jsonObject;
        }
        
        /**
         * Specifies the type of the records in the final Stream.
         *
         * @param type a type cannot be null.
         * @return this instance.
         */
        public JsonSourceBuilder type(@NonNull Record.Type type) {

            this.type = type;
            return this;
        }
        
        /**
         * Specifies the value supplier. It should contain the set of ValueSupplier sorted in order with highest priority for a {@link ValueSupplier#meta()}. (f.q.
         * {@link Transformers#metaBasedValueSupplier()}). Available by default {@link Transformers#metaBasedValueSupplier()}, other JSON or CSV related value
         * suppliers available in {@link Transformers}.
         *
         * @param <R> the generic type
         * @param valueSupplier the value supplier
         * @return this instance.
         */
        public <R> JsonSourceBuilder valueSupplier(@NonNull ValueSupplier<String, R> valueSupplier) {

            this.valueSupplier = valueSupplier;
            return this;
        }
        
        /**
         * Forces to end this Stream for making function calls & reuse this builer instance.
         *
         * @param <R> the generic type
         * @param function the function which transforms the Stream.
         * @return Returns the transformed data via given function.
         */
        public <R> R forAllMap(@NonNull Function<Stream<Record>, R> function) {

            return super.forAllMap(function);
        }
        
        /**
         * Forces to end this Stream for calling methods & reuse this builer instance.
         *
         * @param consumer the consumer which consumes this Stream.
         */
        public void forAll(@NonNull Consumer<Stream<Record>> consumer) {

            super.forAll(consumer);
        }
        
        /**
         * Executes the given consumer on each of the elements present in the Stream.
         *
         * @param consumer the consumer which consumes each element.
         */
        public void forEach(@NonNull Consumer<Record> consumer) {

            super.forEach(consumer);
        }
        
        /**
         * Collects all the elements present in the Stream in to a container.
         *
         * @param <R> the generic type
         * @param collector the collector, which consumes each element and each element can be processed by this Stream.
         * @return A container which contains results computed by collector.
         */
        public <R> R collect(@NonNull Collector<Record, ?, R> collector) {

            return super.collect(collector);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Stream<Record> stream() {

            // The reader path is taken only when no JSONObject was given. The two constructors are
            // mutually exclusive.
            if (jsonObject == null) {
                return Records.stream(reader, type, valueSupplier);
            }
            else if (jsonObject.length() == 0) {
                return Stream.empty();
            }

            return Records.stream(jsonObject, type, valueSupplier);
        }
    }
    
    /**
     * Reuses one LiteInMemoryRecord across all rows.
     */
    private static class LiteJsonArrayReaderIterator<R> extends JsonArrayReaderIterator<R> {

        /** The record. */
        private Record record;
        
        /** The values. */
        private List<Object> values; // for reuse of single record

        /**
         * Instantiates a new lite json array reader iterator.
         *
         * @param reader the reader
         * @param valueSupplier the value supplier
         */
        LiteJsonArrayReaderIterator(Reader reader, ValueSupplier<String, R> valueSupplier) {

            super(reader, valueSupplier);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            try {

                if (record == null) {

                    // The shared list and record are built on the first next(), because metas and
                    // columnNames are only known after the header has been read in hasNext().
                    values = new ArrayList<>(count);
                    record = new LiteInMemoryRecord(metas, columnNames, values);
                }
                else {
                    // LITE mode reuses one record and one values list for every element. Clearing
                    // and refilling means a record kept from an earlier step shows the current
                    // row's values. Collect IN_MEMORY records if they must outlive the step.
                    values.clear();
                }

                jsonReader.beginArray();
                fillValues(values);
                jsonReader.endArray();

                return record;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
    
    private static class LiteJsonObjectIterator<R> extends JsonObjectIterator<R> {

        /** The record. */
        private Record record;
        
        /** The values. */
        private List<Object> values;

        /**
         * Instantiates a new lite json object iterator.
         *
         * @param jsonObject the json object
         * @param valueSupplier the value supplier
         */
        LiteJsonObjectIterator(JSONObject jsonObject, ValueSupplier<String, R> valueSupplier) {

            super(jsonObject, valueSupplier);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            if (record == null) {

                values = new ArrayList<>(count);
                record = new LiteInMemoryRecord(metas, columnNames, values);
            }
            else {
                // Same reuse as the reader variant: one record, values overwritten each step.
                values.clear();
            }

            fillValues(valueJsonArray.getJSONArray(currentRecord++), values);
            return record;
        }
    }
    
    /**
     * Over a query: one record for the whole stream, with its values read from the current row.
     */
    private static class LiteQueryResultSetAdapterIterator extends QueryResultSetAdapterIterator {

        /** The record. */
        private final Record record; // for reuse of single record

        /**
         * Instantiates a new lite query result set adapter iterator.
         *
         * @param query the query
         * @param rs the rs
         * @param close the close
         * @param recordFunction the record function
         */
        LiteQueryResultSetAdapterIterator(Query query, ResultSetAdapter rs, Runnable close, RecordCreateFunction recordFunction) {

            super(query, rs, close);
            // LITE result-set iterators build a single record at construction and return it from
            // every next(). Its values are read from the result set's current row on access, so
            // they change as the cursor moves.
            record = recordFunction.formRecord(count, metas, columnNames);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            // Returns the shared record. Its values come from the row hasNext() moved to.
            return record;
        }
    }
    
    /**
     * Over a ResultSetAdapter: one shared record.
     */
    private static class LiteSqlResultSetAdapterIterator extends SqlResultSetIterator {

        /** The record. */
        private final Record record; // for reuse of single record

        /**
         * Instantiates a new lite sql result set adapter iterator.
         *
         * @param rs the rs
         * @param close the close
         * @param recordFunction the record function
         * @throws SQLException the SQL exception
         */
        LiteSqlResultSetAdapterIterator(ResultSetAdapter rs, Runnable close, RecordCreateFunction recordFunction) throws SQLException {

            super(rs, close);
            record = recordFunction.formRecord(count, metas, columnNames);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            return record;
        }
    }
    
    /**
     * Over a plain JDBC ResultSet: one shared record.
     */
    private static class LiteSqlResultSetIterator extends SqlResultSetIterator {

        /** The record. */
        private final Record record; // for reuse of single record

        /**
         * Instantiates a new lite sql result set iterator.
         *
         * @param rs the rs
         * @param close the close
         * @param recordFunction the record function
         * @throws SQLException the SQL exception
         */
        LiteSqlResultSetIterator(ResultSet rs, Runnable close, RecordCreateFunction recordFunction) throws SQLException {

            super(rs, close);
            record = recordFunction.formRecord(count, metas, columnNames);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Record next() {

            return record;
        }
    }
    
    /**
     * The Class QueryBuilder.
     */
    public static class QueryBuilder extends Builder {

        /** The query. */
        private Query query;
        
        /** The query registers. */
        private TreeSet<QueryRegister> queryRegisters;

        /**
         * Instantiates a new query builder.
         *
         * @param query the query
         */
        protected QueryBuilder(Query query) {

            this.query = query;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QueryBuilder connection(Connection conn) {

            super.connection(conn);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QueryBuilder connectionSupplier(@NonNull ConnectionSupplier connectionSupplier) {

            super.connectionSupplier(connectionSupplier);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QueryBuilder dataSource(@NonNull DataSource dataSource) {

            super.dataSource(dataSource);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QueryBuilder type(@NonNull Record.Type type) {

            super.type(type);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QueryBuilder fetchSize(int fetchSize) {

            super.fetchSize(fetchSize);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QueryBuilder expectedNoOfRecords(long count) {

            super.expectedNoOfRecords(count);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public QueryBuilder useConfiguredValueSupplier(boolean useConfiguredValueSupplier) {

            super.useConfiguredValueSupplier(useConfiguredValueSupplier);
            return this;
        }

        /**
         * This method will be ignored in case of {@link QueryBuilder}
         *
         * @param <T> the generic type
         * @param <R> the generic type
         * @param matcher the matcher
         * @param priority the priority
         * @param valueSupplier the value supplier
         * @return the query builder
         */
        @Override
        @Deprecated
        public <T, R> QueryBuilder registerForSQL(@NonNull Predicate<Meta> matcher, int priority, @NonNull ValueSupplier<T, R> valueSupplier) {

            // Intentionally a no-op. SQL-level suppliers do not apply to Query execution.
            return this;
        }

        /**
         * Register for query.
         *
         * @param <T> the generic type
         * @param <R> the generic type
         * @param matcher the matcher
         * @param priority the priority
         * @param queryValueSupplier the query value supplier
         * @return the query builder
         */
        @Override
        public <T, R> QueryBuilder registerForQuery(@NonNull Predicate<Meta> matcher, int priority, @NonNull QueryValueSupplier<T, R> queryValueSupplier) {

            // Registers are per builder and ordered highest priority first, then by registration
            // order.
            if (queryRegisters == null) {
                queryRegisters = queryRegisterCollection();
            }

            queryRegisters.add(new QueryRegister(matcher, priority, queryValueSupplier));
            return this;
        }

        /**
         * Forces to end this Stream for making function calls & reuse this builer instance.
         *
         * @param <R> the generic type
         * @param function the function which transforms the Stream.
         * @return Returns the transformed data via given function.
         */
        @Override
        public <R> R forAllMap(@NonNull Function<Stream<Record>, R> function) {

            return super.forAllMap(function);
        }

        /**
         * Forces to end this Stream for calling methods & reuse this builer instance.
         *
         * @param consumer the consumer which consumes this Stream.
         */
        @Override
        public void forAll(@NonNull Consumer<Stream<Record>> consumer) {

            super.forAll(consumer);
        }

        /**
         * Executes the given consumer on each of the elements present in the Stream.
         *
         * @param consumer the consumer which consumes each element.
         */
        @Override
        public void forEach(@NonNull Consumer<Record> consumer) {

            super.forEach(consumer);
        }

        /**
         * Collects all the elements present in the Stream in to a container.
         *
         * @param <R> the generic type
         * @param collector the collector, which consumes each element and each element can be processed by this Stream.
         * @return A container which contains results computed by collector.
         */
        @Override
        public <R> R collect(@NonNull Collector<Record, ?, R> collector) {

            return super.collect(collector);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Stream<Record> stream() {

            return interceptStream(Function.identity()).stream();
        }
        
        /**
         * Returns a stream of record with the given SQLResult Native Interception.
         *
         * @param <M> the generic type
         * @param function for interception.
         * @return the resultant.
         */
        public <M> Resultant<M> interceptStream(@NonNull Function<QueryResultCtx, M> function) {

            AtomicReference<ResultSetAdapter> resultSetReference = new AtomicReference<>();

            // generate runs right away inside generateStream, before this method continues, so the
            // result set reference is filled by the time function is applied below.
            Stream<Record> recordStream = generateStream((beforeClose, conn, needConnection) -> {

                DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
                // The builder's query field is replaced with the processed query. The processed
                // form is what the context passed to function sees.
                query = MUtils.processedQuery(query);

                Statement stmt = fetchSize == null ? dbAdapter.createStatement(conn) : dbAdapter.createStatement(conn, fetchSize);

                ResultSetAdapter rs = MUtils.executeQuery(stmt, query);
                resultSetReference.set(rs);
                Runnable onClose = createOnClose(beforeClose, rs, stmt, conn, needConnection);

                // The builder's own registers are merged with the global ones, which adds the
                // globals into queryRegisters itself.
                TreeSet<QueryRegister> valueSuppliers = newSet(useConfiguredValueSupplier, QUERY_VALUE_SUPPLIERS, queryRegisters);
                return iterator(query, rs, type, onClose, valueSuppliers);
            });

            // The interception function runs once, eagerly, before any record is consumed. It
            // receives the live result set, and moving its cursor would shift the stream.
            M meta = function.apply(new QueryResultCtxImpl(query, resultSetReference.get()));
            return Resultant.of(meta, recordStream);
        }
    }
    
    /**
     * The Class QueryResultSetAdapterIterator.
     */
    private abstract static class QueryResultSetAdapterIterator extends ResultSetIterator {

        /**
         * Instantiates a new query result set adapter iterator.
         *
         * @param query the query
         * @param rs the rs
         * @param close the close
         */
        QueryResultSetAdapterIterator(Query query, ResultSetAdapter rs, Runnable close) {

            super(rs, close);

            // Column count, metas and names come from the query's select columns, not from the
            // result set's metadata. They must line up with the result columns.
            List<Column> selectColumns = query.getSelectColumns();
            count = selectColumns.size();
            metas = MUtils.getMetas(selectColumns);
            columnNames = MUtils.getColumnNames(selectColumns);
        }
    }
    
    /**
     * close() is narrowed to throw nothing, so it can be used directly as a stream onClose
     * handler.
     */
    private interface RecordIterator extends Iterator<Record>, AutoCloseable {

        /**
         * {@inheritDoc}
         */
        @Override
        public void close();
    }
    
    /**
     * Builds the iterator once the connection is settled. It may throw anything, and
     * generateStream then cleans up.
     */
    @FunctionalInterface
    private interface ResultSetFunction {

        /**
         * Generate.
         *
         * @param beforeClose the before close
         * @param conn the conn
         * @param needConnection the need connection
         * @return the record iterator
         * @throws Exception the exception
         */
        RecordIterator generate(Runnable beforeClose, Connection conn, boolean needConnection) throws Exception;
    }
    
    /**
     * Base for the result-set iterators. The cursor moves only in hasNext(), and close() is
     * idempotent toward the caller.
     */
    private abstract static class ResultSetIterator implements RecordIterator {

        /** The is closed. */
        private boolean isClosed = false;
        
        /** The rs. */
        final ResultSet rs;
        
        /** The close. */
        final Runnable close;
        
        /** The count. */
        int count;
        
        /** The metas. */
        List<Meta> metas;
        
        /** The column names. */
        List<String> columnNames;

        /**
         * Instantiates a new result set iterator.
         *
         * @param rs the rs
         * @param close the close
         */
        ResultSetIterator(ResultSet rs, Runnable close) {

            this.rs = rs;
            this.close = close;
        }
        
        /**
         * Checks for next.
         *
         * @return true, if successful
         */
        @Override
        public final boolean hasNext() {

            // Once closed, this reports no more rows without touching the result set again, so it
            // is safe to call after close().
            if (isClosed) {
                return false;
            }

            try {
                // Advances the cursor, so every call moves one row forward and next() never does.
                // Call hasNext() exactly once before each next(); a second call in a row silently
                // skips a row.
                boolean hasMore = rs.next();
                if (!hasMore) {
                    // Closes as soon as the rows run out, so a stream that is fully consumed
                    // releases its result set, statement and owned connection even if the caller
                    // never closes the stream.
                    close();
                }

                return hasMore;
            } catch (SQLException e) {
                throw new UncheckedSQLException(e);
            }
        }
        
        /**
         * Close.
         */
        @Override
        public final void close() {

            // The flag is set before the close task runs, so hasNext() stays false even if that
            // task throws.
            isClosed = true;
            close.run();
        }
    }
    
    /**
     * The Class SqlBuilder.
     */
    public static class SqlBuilder extends Builder {

        /** The sql. */
        private final String sql;
        
        /** The args. */
        private final Object[] args;

        /**
         * Instantiates a new sql builder.
         *
         * @param sql the sql
         * @param args the args
         */
        protected SqlBuilder(String sql, Object[] args) {

            this.sql = sql;
            this.args = args;
        }
        private boolean forcePlainExecution = false;

        /** The result set value supplier. */
        private ResultSetValueSupplier<?> resultSetValueSupplier;
        
        /** The sql registers. */
        private TreeSet<SqlRegister> sqlRegisters;

        /**
         * {@inheritDoc}
         */
        @Override
        public SqlBuilder connection(Connection conn) {

            super.connection(conn);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SqlBuilder connectionSupplier(@NonNull ConnectionSupplier connectionSupplier) {

            super.connectionSupplier(connectionSupplier);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SqlBuilder dataSource(@NonNull DataSource dataSource) {

            super.dataSource(dataSource);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SqlBuilder type(@NonNull Record.Type type) {

            super.type(type);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SqlBuilder fetchSize(int fetchSize) {

            super.fetchSize(fetchSize);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SqlBuilder expectedNoOfRecords(long count) {

            super.expectedNoOfRecords(count);
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SqlBuilder useConfiguredValueSupplier(boolean useConfiguredValueSupplier) {

            super.useConfiguredValueSupplier(useConfiguredValueSupplier);
            return this;
        }
        
        /**
         * Register for SQL.
         *
         * @param resultSetValueSupplier the result set value supplier
         * @return the SQL builder
         */
        public SqlBuilder registerForSQL(@NonNull ResultSetValueSupplier<?> resultSetValueSupplier) {

            // Only one result-set supplier is kept, and a later call replaces it. It takes part in
            // value reads alongside the matcher-based registers.
            this.resultSetValueSupplier = resultSetValueSupplier;
            return this;
        }

        /**
         * Register for SQL.
         *
         * @param <T> the generic type
         * @param <R> the generic type
         * @param matcher the matcher
         * @param priority the priority
         * @param valueSupplier the value supplier
         * @return the SQL builder
         */
        @Override
        public <T, R> SqlBuilder registerForSQL(@NonNull Predicate<Meta> matcher, int priority, @NonNull ValueSupplier<T, R> valueSupplier) {

            // The register set is created lazily. It stays null when nothing is registered, so
            // newSet may return the global set as is.
            if (sqlRegisters == null) {
                sqlRegisters = sqlRegisterCollection();
            }

            sqlRegisters.add(new SqlRegister(matcher, priority, valueSupplier));
            return this;
        }

        /**
         * This method will be ignored in case of {@link SqlBuilder}.
         *
         * @param <T> the generic type
         * @param <R> the generic type
         * @param matcher the matcher
         * @param priority the priority
         * @param queryValueSupplier the query value supplier
         * @return the SQL builder
         */
        @Override
        @Deprecated
        public <T, R> SqlBuilder registerForQuery(@NonNull Predicate<Meta> matcher, int priority, @NonNull QueryValueSupplier<T, R> queryValueSupplier) {

            // Intentionally a no-op. Query suppliers do not apply to raw SQL execution.
            return this;
        }
        
        /**
         * Forces plain JDBC execution instead of the {@link DBAdapter} based execution.
         *
         * @param forcePlainExecution the force plain execution
         * @return the SQL builder
         */
        public SqlBuilder forcePlainExecution(boolean forcePlainExecution) {

            this.forcePlainExecution = forcePlainExecution;
            return this;
        }
        
        /**
         * Forces to end this Stream for making function calls & reuse this builer instance.
         *
         * @param <R> the generic type
         * @param function the function which transforms the Stream.
         * @return Returns the transformed data via given function.
         */
        @Override
        public <R> R forAllMap(@NonNull Function<Stream<Record>, R> function) {

            return super.forAllMap(function);
        }
        
        /**
         * Forces to end this Stream for calling methods & reuse this builer instance.
         *
         * @param consumer the consumer which consumes this Stream.
         */
        @Override
        public void forAll(@NonNull Consumer<Stream<Record>> consumer) {

            super.forAll(consumer);
        }
        
        /**
         * Executes the given consumer on each of the elements present in the Stream.
         *
         * @param consumer the consumer which consumes each element.
         */
        @Override
        public void forEach(@NonNull Consumer<Record> consumer) {

            super.forEach(consumer);
        }
        
        /**
         * Collects all the elements present in the Stream in to a container.
         *
         * @param <R> the generic type
         * @param collector the collector, which consumes each element and each element can be processed by this Stream.
         * @return A container which contains results computed by collector.
         */
        @Override
        public <R> R collect(@NonNull Collector<Record, ?, R> collector) {

            return super.collect(collector);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Stream<Record> stream() {

            return interceptStream(Function.identity()).stream();
        }
        
        /**
         * Returns a stream of record with the given SQLResult Native Interception.
         *
         * @param <M> the generic type
         * @param function for interception.
         * @return the resultant.
         */
        public <M> Resultant<M> interceptStream(@NonNull Function<SQLResultCtx, M> function) {

            // Plain JDBC is used when the fallback is on or it was forced. Otherwise execution
            // goes through RelationalAPI's DBAdapter.
            boolean usePlainExecution = Hacks.plainExecutionFallBack() || forcePlainExecution; // plain execution fallback is enabled OR forced via forcePlainExecution(boolean).

            return usePlainExecution ? resultSetStream(function) : resultSetAdapterStream(function);
        }
        
        /**
         * Result set adapter stream.
         *
         * @param <M> the generic type
         * @param function the function
         * @return the resultant
         */
        private <M> Resultant<M> resultSetAdapterStream(Function<SQLResultCtx, M> function) {

            AtomicReference<ResultSet> resultSetReference = new AtomicReference<>();

            Stream<Record> recordStream = generateStream((beforeClose, conn, needConnection) -> {

                DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();

                ResultSetAdapter rs;
                Statement stmt;
                // With no args the SQL runs as a plain statement. Any args bind to the ?
                // placeholders of a prepared statement.
                if (args == null) {

                    stmt = fetchSize == null ? dbAdapter.createStatement(conn) : dbAdapter.createStatement(conn, fetchSize);
                    rs = dbAdapter.executeQuery(stmt, sql);
                }
                else {

                    PreparedStatement ps = fetchSize == null ? dbAdapter.createPreparedStatement(conn, sql, args)
                            : dbAdapter.createPreparedStatement(conn, fetchSize, sql, args);

                    stmt = ps;
                    rs = dbAdapter.executeQuery(ps);
                }

                resultSetReference.set(rs);
                Runnable onClose = createOnClose(beforeClose, rs, stmt, conn, needConnection);
                // The supplier bucket is chosen by the database type the result set reports.
                // Builder registers merge into it when configured suppliers are enabled.
                TreeSet<SqlRegister> valueSuppliers = newSet(useConfiguredValueSupplier, SQL_VALUE_SUPPLIERS.get(MUtils.getDBType(rs)), sqlRegisters);
                return iterator(rs, type, onClose, valueSuppliers, resultSetValueSupplier);
            });

            // With no args the context gets an empty list rather than null.
            M meta = function.apply(new SQLResultContextImpl(sql, args == null ? Collections.emptyList() : UnmodifiableList.asList(args), resultSetReference.get()));
            return Resultant.of(meta, recordStream);
        }
        
        /**
         * Result set stream.
         *
         * @param <M> the generic type
         * @param function the function
         * @return the resultant
         */
        private <M> Resultant<M> resultSetStream(Function<SQLResultCtx, M> function) {

            // Plain execution cannot fall back to RelationalAPI for a connection, so a connection,
            // supplier or data source is required up front.
            if (conn == null && connectionSupplier == null) {
                throw new IllegalStateException("Connection or ConnectionSupplier or DataSource should be provided for standalone execution");
            }

            AtomicReference<ResultSet> resultSetReference = new AtomicReference<>();

            Stream<Record> recordStream = generateStream((beforeClose, conn, needConnection) -> {

                Statement stmt;
                ResultSet rs;

                if (args == null) {

                    if (fetchSize == null) {
                        stmt = conn.createStatement();
                    }
                    else {
                        // When a fetch size is set, the statement is created forward-only and
                        // read-only, the cursor form in which a fetch size is typically honoured.
                        stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        stmt.setFetchSize(fetchSize);
                    }

                    rs = stmt.executeQuery(sql);
                }
                else {

                    PreparedStatement ps;
                    if (fetchSize == null) {
                        ps = conn.prepareStatement(sql);
                    }
                    else {

                        ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                        ps.setFetchSize(fetchSize);
                    }

                    stmt = ps;
                    // Args are bound in order to the placeholders before executing.
                    rs = Utils.setPreparedStatement(ps, args).executeQuery();
                }

                resultSetReference.set(rs);
                Runnable onClose = createOnClose(beforeClose, rs, stmt, conn, needConnection);
                // Plain execution has no database type, so the registry under the empty key is
                // used.
                TreeSet<SqlRegister> valueSuppliers = newSet(useConfiguredValueSupplier, SQL_VALUE_SUPPLIERS.get(""), sqlRegisters);
                return resultSetIterator(rs, type, onClose, valueSuppliers, resultSetValueSupplier);
            });

            M meta = function.apply(new SQLResultContextImpl(sql, args == null ? Collections.emptyList() : UnmodifiableList.asList(args), resultSetReference.get()));
            return Resultant.of(meta, recordStream);
        }
    }
    
    /**
     * Takes its metadata from the result set itself, for SQL without a Query.
     */
    private abstract static class SqlResultSetIterator extends ResultSetIterator {

        /**
         * Instantiates a new sql result set iterator.
         *
         * @param rs the rs
         * @param close the close
         * @throws SQLException the SQL exception
         */
        SqlResultSetIterator(ResultSet rs, Runnable close) throws SQLException {

            super(rs, close);

            // Column count, metas and names are read once from the result set metadata at
            // construction. The result set must be open at that point.
            ResultSetMetaData rsmd = rs.getMetaData();
            count = rsmd.getColumnCount();
            metas = Utils.getMetas(rsmd);
            columnNames = Utils.getColumnNames(count, rs);
        }
    }
    
    /**
     * The Class CSVSourceBuilder.
     */
    public static class CSVSourceBuilder extends AbstractBuilder {

        /** The reader. */
        private final Reader reader;
        
        /** The csv format. */
        private final CSVFormat csvFormat;

        /** The type. */
        private Record.Type type = Record.Type.LITE;
        
        /** The column names in first record. */
        private boolean columnNamesInFirstRecord = true;
        
        /** The ignore inconsistency. */
        private boolean ignoreInconsistency = false; // Have flexibility towards the records, in terms of count & order of columns values.

        /** The value supplier. */
        private ValueSupplier<String, ?> valueSupplier = (columnIndex, columnName, meta, value) -> value;

        /**
         * Instantiates a new CSV source builder.
         *
         * @param reader the reader
         * @param csvFormat the csv format
         */
        private CSVSourceBuilder(Reader reader, CSVFormat csvFormat) {

            this.reader = reader;
            this.csvFormat = csvFormat;
        }

        /**
         * Type.
         *
         * @param type the type
         * @return the CSV source builder
         */
        public CSVSourceBuilder type(@NonNull Record.Type type) {

            this.type = type;
            return this;
        }

        /**
         * If the provided {@link CSVFormat} doesn't have any column names then this method determines whether the column names are supplied in the first record or not.
         * If set to {@code true}(which is default) then the first {@code non comments} record is used for the column names, and that record will not be the
         * part of resulting {@link Stream} &lt;{@link Record}&gt;. Otherwise the first record stays part of the data and the column names are left {@code null}.
         *
         * @param columnNamesInFirstRecord the column names in first record
         * @return the CSV source builder
         */
        public CSVSourceBuilder columnNamesInFirstRecord(boolean columnNamesInFirstRecord) {

            this.columnNamesInFirstRecord = columnNamesInFirstRecord;
            return this;
        }

        /**
         * By default the incosistent records would not be consumed, to achieve that this should be set by explicitly setting to {@code true}. Consistency checks the
         * count of columns in record is same as the given in header.
         *
         * @param ignoreInconsistency the ignore inconsistency
         * @return the CSV source builder
         */
        public CSVSourceBuilder ignoreInconsistency(boolean ignoreInconsistency) {

            this.ignoreInconsistency = ignoreInconsistency;
            return this;
        }

        /**
         * Value supplier.
         *
         * @param <R> the generic type
         * @param valueSupplier the value supplier
         * @return the CSV source builder
         */
        public <R> CSVSourceBuilder valueSupplier(@NonNull ValueSupplier<String, R> valueSupplier) {

            this.valueSupplier = valueSupplier;
            return this;
        }

        /**
         * Forces to end this Stream for making function calls & reuse this builer instance.
         *
         * @param <R> the generic type
         * @param function the function which transforms the Stream.
         * @return Returns the transformed data via given function.
         */
        @Override
        public <R> R forAllMap(@NonNull Function<Stream<Record>, R> function) {

            return super.forAllMap(function);
        }

        /**
         * Forces to end this Stream for calling methods & reuse this builer instance.
         *
         * @param consumer the consumer which consumes this Stream.
         */
        @Override
        public void forAll(@NonNull Consumer<Stream<Record>> consumer) {

            super.forAll(consumer);
        }

        /**
         * Executes the given consumer on each of the elements present in the Stream.
         *
         * @param consumer the consumer which consumes each element.
         */
        @Override
        public void forEach(@NonNull Consumer<Record> consumer) {

            super.forEach(consumer);
        }

        /**
         * Collects all the elements present in the Stream in to a container.
         *
         * @param <R> the generic type
         * @param collector the collector, which consumes each element and each element can be processed by this Stream.
         * @return A container which contains results computed by collector.
         */
        @Override
        public <R> R collect(@NonNull Collector<Record, ?, R> collector) {

            return super.collect(collector);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Stream<Record> stream() {

            CSVParser csvParser;
            try {
                // Parsing starts only when stream() is called, and the reader is consumed once, so
                // a second call on the same builder reads from where the first left off.
                csvParser = CSVParser.parse(reader, csvFormat);
            } catch (IOException e) {

                throw new UncheckedIOException(e);
            }

            List<String> columnNames = csvParser.getHeaderNames();
            Iterator<CSVRecord> iterator = csvParser.iterator();

            int count = columnNames.size();
            // No header in the format, so names come from the first record that is not a comment,
            // or are left as nulls.
            if (count == 0) {

                // lazily getting the first record, which initiates the CSVParser.getRecords()
               
                CSVRecord firstRecord = IteratorUtils.find(iterator, this::isProperCSVRecord);
                // Input with no data record at all, or only comments, gives an empty stream.
                if (firstRecord == null) {
                    return Stream.empty();
                }

                if (columnNamesInFirstRecord) {

                    // The first record's width fixes the column count for all later records.
                    count = firstRecord.size();
                    columnNames = UnmodifiableList.asList(fillValues(new String[count], firstRecord)); // could use Arrays.asList, since this collection will be stored in
                                                                                                        // Record's instances, and read only.
                }
                else {

                    count = firstRecord.size();
                    // With no names, every column name is null and the count still follows the
                    // first record.
                    columnNames = Collections.nCopies(count, null);

                    // Adding the first record to the head of the actual iterator, so that the data loss is prevented.
                    iterator = IteratorUtils.chainedIterator(new ObjectArrayIterator<CSVRecord>(firstRecord), iterator);
                }
            }

            // CSV carries no types, so every column gets Meta.UNKNOWN.
            List<Meta> meta = Collections.nCopies(count, Meta.UNKNOWN);
            // When ignoreInconsistency is true, inconsistent records are silently skipped.
            // Otherwise the first one throws IllegalArgumentException and the stream ends mid-way.
            Predicate<CSVRecord> csvPredicate = ignoreInconsistency ? CSVRecord::isConsistent : this::validateConsistent;

            return Streams.stream(iterator).filter(this::isProperCSVRecord).filter(csvPredicate).map(toRecord(meta, columnNames));
        }
        
        /**
         * Checks if is proper CSV record.
         *
         * @param csvRecord the csv record
         * @return true, if is proper CSV record
         */
        private boolean isProperCSVRecord(CSVRecord csvRecord) {

            // Records with a comment are dropped both when finding the first record and when
            // streaming.
            return !csvRecord.hasComment();
        }
        
        /**
         * To record.
         *
         * @param meta the meta
         * @param columnNames the column names
         * @return the function
         */
        private Function<CSVRecord, Record> toRecord(List<Meta> meta, List<String> columnNames) {

            int count = meta.size();
            switch (type) {

                case LITE: {

                    // LITE shares one array and one record across all rows, and each row
                    // overwrites the array.
                    Object[] values = new Object[count];
                    ArrayedInMemoryRecord record = new ArrayedInMemoryRecord(meta, columnNames, values); // reusing for lite
                    return csvRecord -> {
                        
                        fillValues(values, columnNames, csvRecord);
                        return record;
                    };
                }

                case IN_MEMORY: {
                    return csvRecord -> {
                        
                         // IN_MEMORY fills a new array for each row.
                         Object[] values = fillValues(new Object[count], columnNames, csvRecord);
                         return new ArrayedInMemoryRecord(meta, columnNames, values);
                    };
                }

                default:
                    throw noImplementationProvided(type);
            }
        }
        
        /**
         * Fill values.
         *
         * @param values the values
         * @param csvRecord the csv record
         * @return the string[]
         */
        private String[] fillValues(String[] values, CSVRecord csvRecord) {

            // Copies each field by index. The array length sets how many are taken.
            Arrays.setAll(values, csvRecord::get);
            return values;
        }
        
        /**
         * Fill values.
         *
         * @param values the values
         * @param columnNames the column names
         * @param csvRecord the csv record
         * @return the object[]
         */
        private Object[] fillValues(Object[] values, List<String> columnNames, CSVRecord csvRecord) {

            // Exactly count values are read. A record shorter than the header throws on get, which
            // can only happen when consistency checks are off.
            for (int i = 0; i < values.length; i++) {

                String value = csvRecord.get(i);
                String columnName = columnNames.get(i);
                // The supplier gets a 1-based column index and UNKNOWN meta. The default supplier
                // passes the raw string through.
                values[i] = valueSupplier.get(i + 1, columnName, Meta.UNKNOWN, value);
            }

            return values;
        }
        
        /**
         * Returns true if is consistent.
         *
         * @param csvRecord the csv record
         * @return true, if successful
         */
        private boolean validateConsistent(CSVRecord csvRecord) {

            if (csvRecord.isConsistent()) {
                return true;
            }

            throw new IllegalArgumentException("Provided record is not consistent with the header");
        }
    }
    /**
     * Builder class used to build the records in the stream.
     * <br/>
     */
    public abstract static class Builder extends AbstractBuilder {

        /**
         * {@link Connection} for executing the queries.
         */
        Connection conn;

        /**
         * {@link ConnectionSupplier} is preferred over {@link DataSource}
         */
        ConnectionSupplier connectionSupplier;

        /**
         * Type of stream. Defaults to {@link Record.Type#LITE}
         */
        Record.Type type = Record.Type.LITE;

        /**
         * <p>
         * Fetch size for SQL Statements. For further to know more about Fetch-Size, refer to below mentioned URLs.</br>
         * 1. <a href=https://docs.oracle.com/javase/7/docs/api/java/sql/Statement.html#setFetchSize(int)>Statement-FetchSize</a> </br>
         * 2. <a href=https://docs.oracle.com/javase/7/docs/api/java/sql/ResultSet.html#setFetchSize(int)>ResultSet-FetchSize</a>
         * </p>
         *
         */
        Integer fetchSize;

        /**
         * Expected number of records given from the stream, so in order to traverse a stream the FNS internally uses a container with at least same of this amount
         * of space. Used when a record provides in-memory (array backed) storage, the record accesses the values by {@code columnIndex - 1}. If not supplied then the
         * FNS recomputes the size of the container with the current index, which might cost {@code log2(n)} where {@code n} is the current index.
         */
        long count = -1;

        // TODO : MickeyConfig. For querying.

        /**
         * Flag which describes whether the current Stream's record should be affected by the configured value suppliers or not. Which is by default {@code true}.
         * Configured via {@link Builder#useConfiguredValueSupplier(boolean)}.
         */
        boolean useConfiguredValueSupplier = true; // Configuration for Query

        /**
         * Default no-arg constructor.
         */
        public Builder() {

        }

        /**
         * Specifies the Connection.
         *
         * @param conn a {@link Connection} instance for close the {@link ResultSet} once the stream is closed. User enforces the connection. Connection has to be
         *            passed only, if it needs more control over its reusability or pre configured {@code ResultSet} is passed.
         * @return this instance.
         * @see #dataSource(DataSource)
         * @see #connectionSupplier(ConnectionSupplier)
         */
        public Builder connection(Connection conn) {

            // A connection set here is used as is and is never closed by the stream. A set
            // connection takes precedence over a supplier.
            this.conn = conn;
            return this;
        }

        /**
         * Specifies the connection supplier.
         *
         * @param connectionSupplier connection supplier.
         * @return Return {@link Builder} instance with given connection supplier.
         * @see #dataSource(DataSource)
         * @see #connection(Connection)
         */
        protected Builder connectionSupplier(ConnectionSupplier connectionSupplier) {

            this.connectionSupplier = connectionSupplier;
            return this;
        }

        /**
         * Specifies the datasource if present.
         *
         * @param dataSource the data source
         * @return this instace.
         * @see #connectionSupplier(ConnectionSupplier)
         * @see #connection(Connection)
         */
        protected Builder dataSource(DataSource dataSource) {

            // A data source is stored as a connection supplier, so the two setters overwrite each
            // other and the last call wins.
            return connectionSupplier(dataSource::getConnection);
        }

        /**
         * Specifies the type of the records in the final Stream.
         *
         * @param type a type cannot be null.
         * @return this instance.
         */
        public Builder type(Record.Type type) {

            this.type = type;
            return this;
        }

        /**
         * Specifies the fetch size for a Statement.
         *
         * @param fetchSize the JDBC fetchSize.
         * @return this instance.
         */
        public Builder fetchSize(int fetchSize) {

            // Boxed, so null means no fetch size was requested. Both the cursor setup and the
            // auto-commit checks depend on it being non-null.
            this.fetchSize = fetchSize;
            return this;
        }

        /**
         * This is needed at most sensitive place of code, for improving the speed of FNS.
         *
         * @param count the number expected
         * @return this instance.
         */
        public Builder expectedNoOfRecords(long count) {

            this.count = count;
            return this;
        }

        /**
         * Flag which describes whether the current Stream's record should be affected by the configured value suppliers or not. Which is by default {@code true}.
         * Configured via {@link Builder#useConfiguredValueSupplier(boolean)}.
         *
         * @param useConfiguredValueSupplier whether this stream should be predefined value supplier.
         * @return this instance.
         */
        public Builder useConfiguredValueSupplier(boolean useConfiguredValueSupplier) {

            this.useConfiguredValueSupplier = useConfiguredValueSupplier;
            return this;
        }
        
        /**
         * Register for SQL.
         *
         * @param <T> the generic type
         * @param <R> the generic type
         * @param matcher the matcher
         * @param priority the priority
         * @param valueSupplier the value supplier
         * @return the builder
         */
        public abstract <T, R> Builder registerForSQL(@NonNull Predicate<Meta> matcher, int priority, @NonNull ValueSupplier<T, R> valueSupplier);

        /**
         * Register for query.
         *
         * @param <T> the generic type
         * @param <R> the generic type
         * @param matcher the matcher
         * @param priority the priority
         * @param queryValueSupplier the query value supplier
         * @return the builder
         */
        public abstract <T, R> Builder registerForQuery(@NonNull Predicate<Meta> matcher, int priority, @NonNull QueryValueSupplier<T, R> queryValueSupplier);

        /**
         * Returns a stream.
         *
         * @return the stream
         */
        @Override
        public abstract Stream<Record> stream();

        // Generates the stream for a single ResultSet

        /**
         * Generate stream.
         *
         * @param function the function
         * @return the stream
         */
        Stream<Record> generateStream(ResultSetFunction function) {

            // With no connection set, the builder obtains its own connection and owns it. That
            // connection is closed with the stream.
            Connection conn = this.conn;
            boolean needConnection = conn == null;
            Runnable beforeClose = Utils.noop();

            if (needConnection) {

                try {
                    // Without a supplier, the connection comes from RelationalAPI.
                    // dataSource(DataSource) is stored as a supplier, so it takes the other
                    // branch.
                    if (connectionSupplier == null) {
                        conn = RelationalAPI.getInstance().getConnection();
                    }
                    else { // dataSource
                        conn = connectionSupplier.get();
                    }

                    // A fetch size needs a cursor, which needs auto-commit off. Auto-commit is
                    // switched off only on an owned connection that had it on, and the beforeClose
                    // task switches it back on.
                    if (fetchSize != null && conn.getAutoCommit() == true) {
                        conn.setAutoCommit(false); // Setting up cursor
                        beforeClose = disableAutoCommit(conn);
                    }
                } catch (SQLException e) {

                    // The connection was obtained here, so it is closed on failure so it does not
                    // leak. The caller never sees it.
                    Utils.close(conn);
                    throw new UncheckedSQLException(e);
                }
            }
            else if (fetchSize != null) {

                try {
                    // A caller-supplied connection is never changed here. When a fetch size is
                    // requested with auto-commit on, the call is rejected instead, and the caller
                    // must start a transaction first.
                    if (conn.getAutoCommit() == true) { // Either cursor not available if autoCommit is true or the transactions are not started explicitly.
                        throw new IllegalArgumentException("Please start a transaction before executing the query");
                    }
                } catch (SQLException e) {
                    throw new UncheckedSQLException(e);
                }
            }

            try {
                RecordIterator iterator = function.generate(beforeClose, conn, needConnection);
                // Two close hooks are registered here, one in Records.stream(RecordIterator) and
                // one on top of it. Both reach the same iterator close, and the guard in
                // createOnClose absorbs the repeat.
                return Records.stream(iterator).onClose(iterator::close);
            } catch (Exception e) {

                // If building the iterator fails, no stream exists, so its onClose handlers can
                // never run. An owned connection is therefore restored and closed here before
                // rethrowing.
                if (needConnection) {
                    beforeClose.run();
                    Utils.close(conn);
                }

                // For the onClose() won't work here, and this error is not related with the following stream, so the above code.
                throw (e instanceof SQLException) ? new UncheckedSQLException((SQLException) e) : new RuntimeException(e);
            }
        }

    }

    /**
     * The Class AbstractBuilder.
     */
    private abstract static class AbstractBuilder {

        /**
         * Stream.
         *
         * @return the stream
         */
        public abstract Stream<Record> stream();

        /**
         * For all map.
         *
         * @param <R> the generic type
         * @param function the function
         * @return the r
         */
        public <R> R forAllMap(Function<Stream<Record>, R> function) {

            // The stream is closed on every exit, including an exception thrown by the function.
            // That releases an owned connection and restores auto-commit.
            try (Stream<Record> stream = stream()) {
                return function.apply(stream);
            }
        }

        /**
         * For all.
         *
         * @param consumer the consumer
         */
        public void forAll(Consumer<Stream<Record>> consumer) {

            try (Stream<Record> stream = stream()) {
                consumer.accept(stream);
            }
        }

        /**
         * For each.
         *
         * @param consumer the consumer
         */
        public void forEach(Consumer<Record> consumer) {

            // Consumes all records and then closes. With LITE, the consumer must not keep record
            // references.
            try (Stream<Record> stream = stream()) {
                stream.forEach(consumer);
            }
        }

        /**
         * Collect.
         *
         * @param <R> the generic type
         * @param collector the collector
         * @return the r
         */
        public <R> R collect(Collector<Record, ?, R> collector) {

            // Collecting LITE records keeps many references to the same mutable record. Use
            // IN_MEMORY when collecting.
            try (Stream<Record> stream = stream()) {
                return stream.collect(collector);
            }
        }
    }
}
