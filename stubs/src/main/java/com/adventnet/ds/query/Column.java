// Stand-in for the host framework's query API (com.adventnet.ds.query): a column, aggregate, function or arithmetic expression.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.Arrays;
import java.util.Objects;

/**
 * Models a select-list item as one of several kinds: a plain table.column, or an aggregate,
 * DISTINCT, function or arithmetic operation. A non-plain column wraps an inner column (itself, or
 * its first Column argument or operand) and reports that column's table alias and name. Hashing
 * lowercases the table and column names. A plain column with no data type set looks its type up
 * through MetaDataUtil, using its table alias as the table name; any failure in that look-up gives
 * null.
 */
public class Column implements Cloneable
{
	/** What the column stands for. */
	public enum Kind
	{
		PLAIN, AGGREGATE, DISTINCT, FUNCTION, OPERATION, SUBQUERY
	}

	private Kind kind = Kind.PLAIN;
	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private int type = java.sql.Types.OTHER;
	private String dataType;
	/** aggregate (COUNT, MAX, MIN, SUM, AVG) or function name */
	private String function;
	private Column inner;
	private Object[] args;
	private Operation.operationType operation;
	private Object left;
	private Object right;

	protected Column()
	{
	}

	public Column(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = "*".equals(columnName) ? null : columnName;
	}

	public Column(String tableAlias, String columnName, String columnAlias)
	{
		this(tableAlias, columnName);
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias)
	{
		return new Column(tableAlias, columnName, columnAlias);
	}

	/**
	 * A database function over the given arguments (columns or values). Known names:
	 * FLOOR, FLOAT_CAST_INT_FLOOR (floor as an integer), ROW_NUMBER (partition by the first
	 * argument, order by the others), SUM_OF_3_COLUMNS (sum of three summed columns) and
	 * DECAY_TO_DECAY_CLIENT (stored decay factor back to the client percentage, given the minimum).
	 */
	public static Column createFunction(String functionName, Object... args)
	{
		Column c = new Column();
		c.kind = Kind.FUNCTION;
		c.function = functionName;
		c.args = args == null ? new Object[0] : args;
		for (Object a : c.args)
		{
			if (a instanceof Column && c.inner == null)
			{
				c.inner = (Column) a;
			}
		}
		return c;
	}

	public static Column createOperation(Operation.operationType operation, Object left, Object right)
	{
		Column c = new Column();
		c.kind = Kind.OPERATION;
		c.operation = operation;
		c.left = left;
		c.right = right;
		if (left instanceof Column)
		{
			c.inner = (Column) left;
		}
		else if (right instanceof Column)
		{
			c.inner = (Column) right;
		}
		return c;
	}

	private Column aggregate(String fn)
	{
		Column c = new Column();
		c.kind = Kind.AGGREGATE;
		c.function = fn;
		c.inner = this;
		return c;
	}

	public Column count()
	{
		return aggregate("COUNT");
	}

	public Column maximum()
	{
		return aggregate("MAX");
	}

	public Column minimum()
	{
		return aggregate("MIN");
	}

	public Column summation()
	{
		return aggregate("SUM");
	}

	public Column average()
	{
		return aggregate("AVG");
	}

	public Column distinct()
	{
		Column c = new Column();
		c.kind = Kind.DISTINCT;
		c.inner = this;
		c.columnAlias = columnAlias;
		return c;
	}

	public Kind getKind()
	{
		return kind;
	}

	public String getTableAlias()
	{
		return kind == Kind.PLAIN ? tableAlias : (inner != null ? inner.getTableAlias() : null);
	}

	public String getColumnName()
	{
		return kind == Kind.PLAIN ? columnName : (inner != null ? inner.getColumnName() : columnAlias);
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	/** The column an aggregate, function or operation works on; the column itself when plain. */
	public Column getColumn()
	{
		return inner != null ? inner : this;
	}

	public String getFunction()
	{
		return function;
	}

	public Object[] getArguments()
	{
		return args;
	}

	public Operation.operationType getOperation()
	{
		return operation;
	}

	public Object getLeftOperand()
	{
		return left;
	}

	public Object getRightOperand()
	{
		return right;
	}

	/** java.sql.Types value the result is read as (OTHER when not set). */
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public String getDataType()
	{
		if (dataType == null && kind == Kind.PLAIN)
		{
			ColumnDefinition cd = getDefinition();
			return cd == null ? null : cd.getDataType();
		}
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	/** Catalog definition when the table part names a database table. */
	public ColumnDefinition getDefinition()
	{
		if (kind != Kind.PLAIN || tableAlias == null || columnName == null)
		{
			return null;
		}
		try
		{
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
			return td == null ? null : td.getColumnDefinitionByName(columnName);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public Column clone()
	{
		try
		{
			return (Column) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof Column) || o.getClass() != getClass())
		{
			return false;
		}
		Column c = (Column) o;
		return kind == c.kind && Table.eq(tableAlias, c.tableAlias) && Table.eq(columnName, c.columnName)
				&& Objects.equals(columnAlias, c.columnAlias) && Objects.equals(function, c.function)
				&& Objects.equals(inner, c.inner) && Arrays.equals(args, c.args) && operation == c.operation
				&& Objects.equals(left, c.left) && Objects.equals(right, c.right);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(kind, tableAlias == null ? null : tableAlias.toLowerCase(),
				columnName == null ? null : columnName.toLowerCase(), columnAlias, function, inner);
	}

	@Override
	public String toString()
	{
		switch (kind)
		{
			case PLAIN:
				return (tableAlias == null ? "" : tableAlias + ".") + columnName;
			case AGGREGATE:
				return function + "(" + inner + ")";
			case DISTINCT:
				return "DISTINCT " + inner;
			case FUNCTION:
				return function + Arrays.toString(args);
			case OPERATION:
				return "(" + left + " " + operation.getSign() + " " + right + ")";
			default:
				return columnAlias;
		}
	}
}
