/*
 * Presents another Record under a different column order: every getter translates the index or
 * name it is given into a position of the wrapped record, then makes the same typed call on that
 * record with the translated position. Translation uses the newIndexVsOldIndexes list, searched
 * linearly on every call, and names are resolved by this view's own getColumnIndex rather than by
 * the wrapped record. Values, type conversions and any exceptions come from the wrapped record;
 * this class only remaps positions. The constructor is package-private, so views are built from
 * within this package.
 */
package com.zoho.mickey.ds.internal.records.lite;

import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.Record;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

public final class TranspositionedLiteRecord extends AbstractLiteRecord {

    /**
     * The record that actually holds the data; every getter in this class ends in a call on it.
     */
    private final Record record;
    /**
     * Pairs of this view's position and the wrapped record's position; both index helpers search
     * it, so its entries decide which wrapped columns this view can reach.
     */
    protected final List<NewIndexVsOldIndex> newIndexVsOldIndexes;

    // package-private
    TranspositionedLiteRecord(List<Meta> metas, Record record, List<String> columnNames,  List<NewIndexVsOldIndex> newIndexVsOldIndexes) {
        // The metas and column names go to the superclass, from which this view inherits the
        // getColumnIndex used by index(String).
        super(metas, columnNames);
        this.record = record;
        this.newIndexVsOldIndexes = newIndexVsOldIndexes;
    }

    /**
     * checkRange from the superclass runs on the requested position before the lookup, and then
     * the pair list gives the wrapped record's position. With pairs (1→3) and (2→1), getInt(1)
     * reads column 3 of the wrapped record and getInt(2) reads column 1; a position with no pair
     * yields -1, which is passed on as is.
     */
    private int index(int columnIndex) {
        checkRange(columnIndex);
        return NewIndexVsOldIndex.originalIndex(this.newIndexVsOldIndexes, columnIndex);
    }

    /**
     * A name goes through this view's own getColumnIndex and then through newIndexVsOldIndexes, so
     * the name and index getters read the same column of the wrapped record.
     */
    private int index(String columnName) {
        return NewIndexVsOldIndex.originalIndex(this.newIndexVsOldIndexes, getColumnIndex(columnName));
    }

    /**
     * Each getter below follows the same two steps, translate and then delegate, and the index and
     * name overloads of a getter land on the same wrapped column.
     */
    @Override
    public Object getObject(int columnIndex) {
        return this.record.getObject(index(columnIndex));
    }

    @Override
    public Object getObject(String columnName) {
        return this.record.getObject(index(columnName));
    }

    /**
     * Primitive getters return whatever the wrapped record returns for its column, including its
     * result for a SQL null.
     */
    @Override
    public short getShort(int columnIndex) {
        return this.record.getShort(index(columnIndex));
    }

    @Override
    public short getShort(String columnName) {
        return this.record.getShort(index(columnName));
    }

    @Override
    public boolean getBoolean(int columnIndex) {
        return this.record.getBoolean(index(columnIndex));
    }

    @Override
    public boolean getBoolean(String columnName) {
        return this.record.getBoolean(index(columnName));
    }

    @Override
    public int getInt(int columnIndex) {
        return this.record.getInt(index(columnIndex));
    }

    @Override
    public int getInt(String columnName) {
        return this.record.getInt(index(columnName));
    }

    @Override
    public long getLong(int columnIndex) {
        return this.record.getLong(index(columnIndex));
    }

    @Override
    public long getLong(String columnName) {
        return this.record.getLong(index(columnName));
    }

    @Override
    public float getFloat(int columnIndex) {
        return this.record.getFloat(index(columnIndex));
    }

    @Override
    public float getFloat(String columnName) {
        return this.record.getFloat(index(columnName));
    }

    @Override
    public double getDouble(int columnIndex) {
        return this.record.getDouble(index(columnIndex));
    }

    @Override
    public double getDouble(String columnName) {
        return this.record.getDouble(index(columnName));
    }


    /**
     * The boxed getAs variants are forwarded the same way, so whether a null value comes back as
     * null depends on the wrapped record.
     */
    @Override
    public Boolean getAsBoolean(int columnIndex) {
        return this.record.getAsBoolean(index(columnIndex));
    }

    @Override
    public Boolean getAsBoolean(String columnName) {
        return this.record.getAsBoolean(index(columnName));
    }

    @Override
    public Short getAsShort(int columnIndex) {
        return this.record.getAsShort(index(columnIndex));
    }

    @Override
    public Short getAsShort(String columnName) {
        return this.record.getAsShort(index(columnName));
    }

    @Override
    public Integer getAsInt(int columnIndex) {
        return this.record.getAsInt(index(columnIndex));
    }

    @Override
    public Integer getAsInt(String columnName) {
        return this.record.getAsInt(index(columnName));
    }

    @Override
    public Long getAsLong(int columnIndex) {
        return this.record.getAsLong(index(columnIndex));
    }

    @Override
    public Long getAsLong(String columnName) {
        return this.record.getAsLong(index(columnName));
    }

    @Override
    public Float getAsFloat(int columnIndex) {
        return this.record.getAsFloat(index(columnIndex));
    }

    @Override
    public Float getAsFloat(String columnName) {
        return this.record.getAsFloat(index(columnName));
    }

    @Override
    public Double getAsDouble(int columnIndex) {
        return this.record.getAsDouble(index(columnIndex));
    }

    @Override
    public Double getAsDouble(String columnName) {
        return this.record.getAsDouble(index(columnName));
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) {
        return this.record.getBigDecimal(index(columnIndex));
    }

    @Override
    public BigDecimal getBigDecimal(String columnName) {
        return this.record.getBigDecimal(index(columnName));
    }

    @Override
    public String getString(int columnIndex) {
        return this.record.getString(index(columnIndex));
    }

    @Override
    public String getString(String columnName) {
        return this.record.getString(index(columnName));
    }

    /**
     * The java.sql date and time types are not converted here; the wrapped record's getDate,
     * getTime and getTimestamp produce them.
     */
    @Override
    public Date getDate(int columnIndex) {
        return this.record.getDate(index(columnIndex));
    }

    @Override
    public Date getDate(String columnName) {
        return this.record.getDate(index(columnName));
    }

    @Override
    public Time getTime(int columnIndex) {
        return this.record.getTime(index(columnIndex));
    }

    @Override
    public Time getTime(String columnName) {
        return this.record.getTime(index(columnName));
    }

    @Override
    public Timestamp getTimestamp(int columnIndex) {
        return this.record.getTimestamp(index(columnIndex));
    }

    @Override
    public Timestamp getTimestamp(String columnName) {
        return this.record.getTimestamp(index(columnName));
    }


    @Override
    public LocalTime getLocalTime(int columnIndex) {
        return this.record.getLocalTime(index(columnIndex));
    }

    @Override
    public LocalTime getLocalTime(String columnName) {
        return this.record.getLocalTime(index(columnName));
    }

    @Override
    public LocalDate getLocalDate(int columnIndex) {
        return this.record.getLocalDate(index(columnIndex));
    }

    @Override
    public LocalDate getLocalDate(String columnName) {
        return this.record.getLocalDate(index(columnName));
    }

    @Override
    public LocalDateTime getLocalDateTime(int columnIndex) {
        return this.record.getLocalDateTime(index(columnIndex));
    }

    @Override
    public LocalDateTime getLocalDateTime(String columnName) {
        return this.record.getLocalDateTime(index(columnName));
    }



    /**
     * The returned stream is the one the wrapped record hands back for the translated column; this
     * view neither copies nor wraps it.
     */
    @Override
    public InputStream getBlob(int columnIndex) {
        return this.record.getBlob(index(columnIndex));
    }

    @Override
    public InputStream getBlob(String columnName) {
        return this.record.getBlob(index(columnName));
    }

    /**
     * The requested type is forwarded unchanged; only the column position is remapped.
     */
    @Override
    public <T> T getObject(int columnIndex, Class<T> type) {
        return this.record.getObject(index(columnIndex), type);
    }

    @Override
    public <T> T getObject(String columnName, Class<T> type) {
        return this.record.getObject(index(columnName), type);
    }

}
