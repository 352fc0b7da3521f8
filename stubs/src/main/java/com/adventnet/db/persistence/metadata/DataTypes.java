// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata): maps between framework type names, java.sql.Types, PostgreSQL types and Java values.
package com.adventnet.db.persistence.metadata;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public final class DataTypes
{
	private DataTypes()
	{
	}

	public static int sqlTypeOf(String dataType)
	{
		if (dataType == null)
		{
			return Types.OTHER;
		}
		switch (dataType.toUpperCase())
		{
			case "BIGINT":
				return Types.BIGINT;
			case "INTEGER":
			case "INT":
				return Types.INTEGER;
			case "TINYINT":
			case "SMALLINT":
				return Types.SMALLINT;
			case "BOOLEAN":
				return Types.BOOLEAN;
			case "CHAR":
			case "NCHAR":
			case "SCHAR":
			case "VARCHAR":
			case "TEXT":
				return Types.VARCHAR;
			case "DOUBLE":
				return Types.DOUBLE;
			case "FLOAT":
				return Types.REAL;
			case "DECIMAL":
				return Types.DECIMAL;
			case "TIMESTAMP":
			case "DATETIME":
				return Types.TIMESTAMP;
			case "DATE":
				return Types.DATE;
			case "TIME":
				return Types.TIME;
			case "BLOB":
				return Types.BINARY;
			default:
				return Types.OTHER;
		}
	}

	/** Framework type name of a PostgreSQL catalog type (udt name such as int8, varchar). */
	public static String dataTypeOfPg(String udtName)
	{
		switch (udtName.toLowerCase())
		{
			case "int8":
				return "BIGINT";
			case "int4":
				return "INTEGER";
			case "int2":
				return "TINYINT";
			case "bool":
				return "BOOLEAN";
			case "varchar":
			case "bpchar":
			case "text":
			case "name":
			case "citext":
				return "CHAR";
			case "float8":
				return "DOUBLE";
			case "float4":
				return "FLOAT";
			case "numeric":
				return "DECIMAL";
			case "timestamp":
			case "timestamptz":
				return "TIMESTAMP";
			case "date":
				return "DATE";
			case "time":
			case "timetz":
				return "TIME";
			case "bytea":
				return "BLOB";
			default:
				return udtName.toUpperCase();
		}
	}

	/** PostgreSQL column type for a framework type name and length. */
	public static String pgTypeOf(String dataType, int maxLength)
	{
		String t = dataType == null ? "CHAR" : dataType.toUpperCase();
		switch (t)
		{
			case "BIGINT":
				return "BIGINT";
			case "INTEGER":
			case "INT":
				return "INTEGER";
			case "TINYINT":
			case "SMALLINT":
				return "SMALLINT";
			case "BOOLEAN":
				return "BOOLEAN";
			case "CHAR":
			case "NCHAR":
			case "SCHAR":
			case "VARCHAR":
				return maxLength > 0 ? "VARCHAR(" + maxLength + ")" : "TEXT";
			case "TEXT":
				return "TEXT";
			case "DOUBLE":
				return "DOUBLE PRECISION";
			case "FLOAT":
				return "REAL";
			case "DECIMAL":
				return "NUMERIC";
			case "TIMESTAMP":
			case "DATETIME":
				return "TIMESTAMP";
			case "DATE":
				return "DATE";
			case "TIME":
				return "TIME";
			case "BLOB":
				return "BYTEA";
			default:
				return t;
		}
	}

	/**
	 * Converts a value to the Java type of a column of the given java.sql.Types type, so that
	 * PostgreSQL compares and stores it without a type error (e.g. "12" for a BIGINT column,
	 * 1 for a BOOLEAN column). Values that cannot be converted are returned unchanged.
	 */
	public static Object coerce(Object value, int sqlType)
	{
		if (value == null)
		{
			return null;
		}
		try
		{
			switch (sqlType)
			{
				case Types.BIGINT:
					return toLong(value);
				case Types.INTEGER:
				case Types.SMALLINT:
				case Types.TINYINT:
				{
					Object l = toLong(value);
					return l instanceof Long ? Integer.valueOf(((Long) l).intValue()) : l;
				}
				case Types.BOOLEAN:
				case Types.BIT:
					if (value instanceof Boolean)
					{
						return value;
					}
					if (value instanceof Number)
					{
						return ((Number) value).intValue() != 0;
					}
					String s = value.toString().trim();
					if (s.equalsIgnoreCase("true") || s.equals("1"))
					{
						return Boolean.TRUE;
					}
					if (s.equalsIgnoreCase("false") || s.equals("0"))
					{
						return Boolean.FALSE;
					}
					return value;
				case Types.VARCHAR:
				case Types.CHAR:
				case Types.LONGVARCHAR:
				case Types.NVARCHAR:
				case Types.NCHAR:
					return value instanceof String ? value : (value instanceof byte[] ? value : value.toString());
				case Types.DOUBLE:
				case Types.FLOAT:
					return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString().trim());
				case Types.REAL:
					return value instanceof Number ? Float.valueOf(((Number) value).floatValue()) : Float.valueOf(value.toString().trim());
				case Types.DECIMAL:
				case Types.NUMERIC:
					return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
				case Types.TIMESTAMP:
					if (value instanceof Number)
					{
						return new Timestamp(((Number) value).longValue());
					}
					if (value instanceof java.util.Date && !(value instanceof Timestamp))
					{
						return new Timestamp(((java.util.Date) value).getTime());
					}
					if (value instanceof String)
					{
						return Timestamp.valueOf(((String) value).trim());
					}
					return value;
				case Types.DATE:
					if (value instanceof Number)
					{
						return new Date(((Number) value).longValue());
					}
					if (value instanceof String)
					{
						return Date.valueOf(((String) value).trim());
					}
					return value;
				case Types.TIME:
					if (value instanceof String)
					{
						return Time.valueOf(((String) value).trim());
					}
					return value;
				default:
					return value;
			}
		}
		catch (RuntimeException e)
		{
			return value;
		}
	}

	private static Object toLong(Object value)
	{
		if (value instanceof Long)
		{
			return value;
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		if (value instanceof Boolean)
		{
			return ((Boolean) value) ? 1L : 0L;
		}
		if (value instanceof java.util.Date)
		{
			return ((java.util.Date) value).getTime();
		}
		String s = value.toString().trim();
		if (s.contains(".") || s.contains("E") || s.contains("e"))
		{
			return (long) Double.parseDouble(s);
		}
		return Long.valueOf(s);
	}
}
