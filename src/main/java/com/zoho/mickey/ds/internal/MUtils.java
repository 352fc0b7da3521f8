/*
 * Turns queries and result sets into Java values. executeQuery produces SQL from a Query through
 * the database adapter, and getValues walks the result columns by 1-based index, calling getValue
 * for each. One getValues overload also passes each value through registered value suppliers.
 * Other helpers build Meta descriptors from table definitions or select columns, convert string or
 * Base64 input into typed values, and wrap checked metadata and SQL exceptions in unchecked ones.
 * The class holds no state of its own and relies on the RelationalAPI singleton and MetaDataUtil
 * lookups.
 */
package com.zoho.mickey.ds.internal;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.DTTransformationUtil;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.mickey.api.DataTypeUtil;
import com.zoho.mickey.ds.Meta;
import com.zoho.mickey.ds.QueryValueSupplier;
import com.zoho.mickey.ds.ValueSupplier;
import com.zoho.mickey.exception.UncheckedMetaDataException;
import com.zoho.mickey.exception.UncheckedSQLException;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class MUtils {

	public static ResultSetAdapter executeQuery(Statement stmt, Query query) throws QueryConstructionException, SQLException {
		// The select SQL comes from the current adapter's SQL generator and is executed through
		// that same adapter on the given statement.
		RelationalAPI relApi = RelationalAPI.getInstance();
		DBAdapter dbAdapter = relApi.getDBAdapter();
		String selectSQL = dbAdapter.getSQLGenerator().getSQLForSelect(query);
		return dbAdapter.executeQuery(stmt,selectSQL);
	}
	
	/**
	 * Data types are set on the argument, getModifiedQuery rewrites the clone, and types are set
	 * again on the rewritten query before it is returned; a QueryConstructionException becomes an
	 * IllegalStateException.
	 */
	public static Query processedQuery(Query query) {
		try {
			RelationalAPI relApi = RelationalAPI.getInstance();
			relApi.setDataType(query);
			query = relApi.getModifiedQuery((Query) query.clone());
			relApi.setDataType(query);
			return query;
		}catch (QueryConstructionException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * columnIndex is 1-based, as in JDBC, and a null dataType skips typed reading and returns
	 * getObject. A SQLException from any path, including the transformation failure below, reaches
	 * the caller as an UncheckedSQLException.
	 */
	public static Object getValue(Query query, ResultSetAdapter rs, int columnIndex, String columnName, String dataType) {
		try {
			if (dataType == null) {
				return rs.getObject(columnIndex);
			}
			Object value;
			switch (dataType) {
			case "BOOLEAN": {
				boolean boolVal = rs.getBoolean(columnIndex);
				// Primitive getters return false or 0 for SQL NULL, so wasNull is checked right
				// after each read to give null instead.
				value = rs.wasNull() ? null : boolVal;
			} break;
			case "TINYINT":
			case "INTEGER": {
				int intVal = rs.getInt(columnIndex);
				value = rs.wasNull() ? null : intVal;
			} break;
			case "BIGINT": {
				long longVal = rs.getLong(columnIndex);
				value = rs.wasNull() ? null : longVal;
			} break;
			case "FLOAT": {
				float floatVal = rs.getFloat(columnIndex);
				value = rs.wasNull() ? null : floatVal;
			} break;
			case "DOUBLE": {
				double doubleVal = rs.getDouble(columnIndex);
				value = rs.wasNull() ? null : doubleVal;
			} break;
			case "DECIMAL": {
				value = rs.getBigDecimal(columnIndex);
			} break;
			case "DATETIME": 
			case "TIMESTAMP": {
				value = rs.getTimestamp(columnIndex);
			}break;
			case "TIME": {
				value = rs.getTime(columnIndex);
			}break;
			case "DATE": {
				value = rs.getDate(columnIndex);
			} break;
			case "CHAR":
			case "NCHAR":
			case "SCHAR": {
				value = rs.getString(columnIndex);
			} break;
			case "BLOB": 
			case "SBLOB": {
				value = rs.getBlobAsInputStream(columnIndex);
			}break;
			default:
				// extended data types are read as their base type
				if(Hacks.isEDTSupported() && DataTypeUtil.isEDT(dataType)) {
					// The recursive call reads the column as its base type and returns that result
					// directly, skipping the value assignment below.
					String baseType = DataTypeManager.getDataTypeDefinition(dataType).getBaseType();
					return getValue(query, rs, columnIndex, columnName, baseType);
				}else if(DataTypeUtil.isUDT(dataType)){
					// User-defined types are read through their own adapter, then untransformed
					// using the select column's table, the column name and the database type.
					value = rs.getDTResultSetAdapter(dataType).getValue(rs, columnIndex, dataType);
					try {
						String tableName = tableName(query, columnIndex);
						String database = rs.getDBType();
						value = DTTransformationUtil.unTransform(tableName, columnName, value, dataType, database);		
					}catch(Exception e) {
						throw new SQLException("Exception during transforming data.",e);
					}
				}else {
					throw new SQLException("Unknown type [" + dataType + " - " + DataTypeUtil.getJavaSQLType(dataType) + "] received for column [" + rs.getColumnName(columnIndex) + "] columnIndex [index " + columnIndex + "]");
				}
			}
			return value;
		}catch (SQLException e) {
			throw new UncheckedSQLException(e);
		}
	}
	
	public static String tableName(Query query, int columnIndex) {
		// Select columns are 0-based while columnIndex is 1-based, so index 1 maps to the first
		// select column; a column without a definition gives a null table name.
		Column selectCol = query.getSelectColumn(columnIndex - 1);
		ColumnDefinition cd = selectCol.getDefinition();
		return cd == null ? null : cd.getTableName();
	}
	
	public static String getDBType(ResultSetAdapter rs) {
		// A null database type becomes the empty string.
		return Objects.toString(rs.getDBType(), "");
	}
	
	public static Object getValueAs(Object value, Meta meta, int columnIndex, String columnName, Set<SqlRegister> valueSuppliers) {
		// Each matching register is applied in the set's iteration order, and its output feeds the
		// next, so several matches chain; with no match the value comes back unchanged.
		for(SqlRegister register : valueSuppliers) {
			if(register.matcher().test(meta)) {
				ValueSupplier<Object, Object> valueSupplier = (ValueSupplier<Object, Object>) register.valueSupplier();
				value = valueSupplier.get(columnIndex, columnName, meta, value);
			}
		}
		return value;
	}
	
	public static List<Object> getValues(int count, Query query, ResultSetAdapter rs, List<String> columnNames, List<Meta> metas) {
		List<Object> values = new ArrayList<>(count);
		// columnNames and metas must hold at least count entries, and the returned list is
		// read-only.
		for(int i=0;i<count;i++) {
			String columnName = columnNames.get(i);
			String dataType = metas.get(i).dataType();
			values.add(MUtils.getValue(query, rs, i+1, columnName, dataType));
		}
		return Collections.unmodifiableList(values);
	}
	
	public static List<Object> getValues(int count, Query query, ResultSetAdapter rs, List<String> columnNames, List<Meta> metas, Set<QueryRegister> valueSuppliers) {
		List<Object> values = new ArrayList<>(count);
		for(int i=0;i<count;i++) {
			String columnName = columnNames.get(i);
			Meta meta = metas.get(i);
			String dataType = meta.dataType();
			Object value = MUtils.getValue(query, rs, i+1, columnName, dataType);
			// This uses the same chaining as the other getValueAs, but each supplier also receives
			// the query.
			value = MUtils.getValueAs(query, value, meta, i+1, columnName, valueSuppliers);
			values.add(value);
		}
		return Collections.unmodifiableList(values);
	}
	
	public static Object getValueAs(Query query, Object value, Meta meta, int columnIndex, String columnName, Set<QueryRegister> valueSuppliers) {
		for(QueryRegister register : valueSuppliers) {
			if(register.matcher().test(meta)) {
				QueryValueSupplier<Object, Object> valueSupplier = (QueryValueSupplier<Object, Object>) register.valueSupplier();
				value = valueSupplier.get(query, columnIndex, columnName, meta, value);
			}
		}
		return value;
	}	
	
	public static List<String> getColumnNames(List<Column> selectColumns) {
		List<String> columnNames = new ArrayList<String>(selectColumns.size());
		for(Column column:selectColumns) {
			// Aliases are collected, not raw column names.
			columnNames.add(column.getColumnAlias());
		}
		return Collections.unmodifiableList(columnNames);
	}
	
	public static List<Meta> getMetas(String tableName) {
		return getMetasFromColumnDefinition(getTableDefinitionByName(tableName).getColumnList());
	}
	
	public static Meta getMeta(TableDefinition td, int columnIndex) {
		// Converts the 1-based index to 0-based and checks only the upper bound: for a
		// three-column table, index 4 becomes 3, which is not below 3, so it throws.
		--columnIndex;
		if(columnIndex >= td.getColumnList().size()) {
			throw new IllegalArgumentException("Number of columns in the table [" + td.getTableName() + "] is less than the number of columns in record");
		}
		ColumnDefinition cd = (ColumnDefinition) td.getColumnList().get(columnIndex);
		Meta meta = Meta.of(cd.getDataType(),cd.getSQLType());
		return meta;
	}
	
	public static Meta getMeta(TableDefinition td, String columnName) {
		final ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
		if(cd == null) {
			// An unknown column name throws instead of returning a null Meta.
			throw providedColumnNotExistsInTable(columnName, td.getTableName());
		}
		return getMeta(cd);
	}
	
	public static IllegalArgumentException providedColumnNotExistsInTable(String columnName, String tableName) {
		return new IllegalArgumentException("Provided column ["+columnName+"] is not present in provided table ["+tableName+"]");
	}
	
	public static Meta getMeta(ColumnDefinition cd) {
		return Meta.of(cd.getDataType(),cd.getSQLType());
	}
	
	public static List<Meta> getMetasFromColumnDefinition(List<ColumnDefinition> columnDefinitions) {
		final List<Meta> metas = new ArrayList<Meta>(columnDefinitions.size());
		for(ColumnDefinition cd:columnDefinitions) {
			metas.add(Meta.of(cd.getDataType(), cd.getSQLType()));
		}
		return Collections.unmodifiableList(metas);
	}
	
	public static List<Meta> getMetas(Query query) {
		return getMetas(query.getSelectColumns());
	}
	
	public static List<Meta> getMetas(List<Column> selectColumns) {
		final List<Meta> metas = new ArrayList<Meta>(selectColumns.size());
		selectColumns.forEach(column -> metas.add(getMeta(column)));
		return Collections.unmodifiableList(metas);
	}
	
	public static Meta getMeta(Column column) {
		return Meta.of(column.getDataType(), column.getType());
	}
	
	public static Object valueFromMickeyDateType(final String dataType, final String value) {
		try {
			if(StringUtils.isEmpty(dataType)) {
				// A null or empty data type returns the string unconverted.
				return value;
			}
			if(dataType.equals("BLOB") || dataType.equals("SBLOB")) {
				// BLOB values arrive as Base64 text and are decoded into an in-memory stream; a
				// null stays null, and malformed Base64 makes the decoder throw
				// IllegalArgumentException.
				return value == null ? null : new ByteArrayInputStream(Base64.getDecoder().decode(value));
			}else {
				return MetaDataUtil.convert(value, dataType);
			}
		}catch (MetaDataException e) {
			throw new UncheckedMetaDataException(e);
		}
	}
	
	public static Object validateValue(Object value, String columnName, TableDefinition td) {
		try {
			final ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
			// The value is returned unchanged when validation passes, so the call can be used
			// inline.
			MetaDataUtil.validate(value, cd.getDataType());
			return value;
		}catch (MetaDataException e) {
			throw new UncheckedMetaDataException(e);
		}
	}
	
	public static  TableDefinition getTableDefinitionByName(String tableName) {
		try {
			// An unknown table throws NullPointerException; the message supplier builds its text
			// only when that happens.
			return Objects.requireNonNull(MetaDataUtil.getTableDefinitionByName(tableName), ()->"Specified table [" + tableName + "] should be present in MetaData"); 
		}catch (MetaDataException e) {
			throw new UncheckedMetaDataException(e);
		}
	}
	
	public static RuntimeException createRuntimeException(Exception e) {
		// This never returns normally, because both paths throw; the return type lets a caller
		// write throw createRuntimeException(e) to end a branch.
		if(e instanceof MetaDataException) {
			throw new UncheckedMetaDataException((MetaDataException)e);
		}
		throw new RuntimeException(e);
	}
	
	public static Map<String, Meta> getColumnVsMeta(Query query) {
		// LinkedHashMap keeps the select order; a repeated alias overwrites the earlier Meta but
		// keeps its first position.
		final Map<String, Meta> columnVsMeta = new LinkedHashMap<>();
		query.getSelectColumns().forEach(column -> {
			final Meta meta = columnVsMeta.put(column.getColumnAlias(), getMeta(column));
		});
		return Collections.unmodifiableMap(columnVsMeta);
	}
	
	private MUtils() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

}
