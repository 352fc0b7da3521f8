// Stand-in for the host framework's query API (com.adventnet.ds.query): turns the query objects into PostgreSQL SQL.
// Values go out as PreparedStatement parameters (or as escaped literals for getSelectSQL text);
// table and column names stay unquoted, so PostgreSQL folds them to lower case; column aliases are quoted as written.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypes;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.lang.reflect.Array;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SQLBuilder
{
	private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("all", "analyse", "analyze", "and", "any",
			"array", "as", "asc", "asymmetric", "both", "case", "cast", "check", "collate", "column", "constraint",
			"create", "current_catalog", "current_date", "current_role", "current_time", "current_timestamp",
			"current_user", "default", "deferrable", "desc", "distinct", "do", "else", "end", "except", "false",
			"fetch", "for", "foreign", "from", "grant", "group", "having", "in", "initially", "intersect", "into",
			"lateral", "leading", "limit", "localtime", "localtimestamp", "not", "null", "offset", "on", "only", "or",
			"order", "placing", "primary", "references", "returning", "select", "session_user", "some", "symmetric",
			"table", "then", "to", "trailing", "true", "union", "unique", "user", "using", "variadic", "when", "where",
			"window", "with", "authorization", "binary", "collation", "concurrently", "cross", "current_schema",
			"freeze", "full", "ilike", "inner", "is", "isnull", "join", "left", "like", "natural", "notnull", "outer",
			"overlaps", "right", "similar", "tablesample", "verbose"));

	private final boolean inline;
	private final List<Object> params = new ArrayList<>();

	private SQLBuilder(boolean inline)
	{
		this.inline = inline;
	}

	/** Values become '?' placeholders collected in getParams(). */
	public static SQLBuilder withParams()
	{
		return new SQLBuilder(false);
	}

	/** Values are written into the SQL text as escaped literals. */
	public static SQLBuilder inline()
	{
		return new SQLBuilder(true);
	}

	public List<Object> getParams()
	{
		return params;
	}

	/** The tables visible to a query: alias (lower case) to Table, plus the enclosing query's. */
	public static final class Scope
	{
		final Map<String, Table> tables = new LinkedHashMap<>();
		final Scope parent;

		Scope(Scope parent)
		{
			this.parent = parent;
		}

		void add(Table t)
		{
			tables.put(t.getTableAlias().toLowerCase(), t);
		}

		boolean has(String alias)
		{
			return alias != null && tables.containsKey(alias.toLowerCase());
		}

		Table find(String alias)
		{
			if (alias == null)
			{
				return null;
			}
			Table t = tables.get(alias.toLowerCase());
			return t != null ? t : (parent != null ? parent.find(alias) : null);
		}
	}

	// ------------------------------------------------------------------ names

	static boolean isPlainIdentifier(String name)
	{
		return name.matches("[A-Za-z_][A-Za-z0-9_]*");
	}

	/** An alias or a name with no catalog entry: unquoted unless reserved or not a plain identifier. */
	public static String ident(String name)
	{
		if (isPlainIdentifier(name) && !RESERVED.contains(name.toLowerCase()))
		{
			return name;
		}
		String n = isPlainIdentifier(name) ? name.toLowerCase() : name;
		return "\"" + n.replace("\"", "\"\"") + "\"";
	}

	/** A column alias, quoted in its written case, as SQL written by the application refers to it (e.g. "RISK_SCORE"). */
	static String quoted(String alias)
	{
		return "\"" + alias.replace("\"", "\"\"") + "\"";
	}

	/** The alias a select column is written with: none when it only repeats the column's name. */
	private static String writtenAlias(Column c)
	{
		Column base = c.getKind() == Column.Kind.DISTINCT ? c.getColumn() : c;
		String alias = c.getColumnAlias();
		return alias != null && !(base.getKind() == Column.Kind.PLAIN && alias.equalsIgnoreCase(base.getColumnName())) ? alias : null;
	}

	/** How an output column of q is named: quoted when it is an alias (also one passed up through a derived table), else plain. */
	static String outputIdent(Query q, String name) throws QueryConstructionException
	{
		if (q instanceof UnionQueryImpl)
		{
			return outputIdent(((UnionQueryImpl) q).getLeftQuery(), name);
		}
		SelectQueryImpl sq = (SelectQueryImpl) q;
		Scope scope = scopeOf(sq, null);
		for (Column c : sq.getSelectColumns())
		{
			Column base = c.getKind() == Column.Kind.DISTINCT ? c.getColumn() : c;
			String alias = writtenAlias(c);
			if (alias != null || base.getKind() != Column.Kind.PLAIN)
			{
				if (alias != null && alias.equalsIgnoreCase(name))
				{
					return quoted(alias);
				}
				continue;
			}
			boolean star = "*".equals(base.getColumnName());
			for (Table t : star ? starTables(base, scope) : java.util.Collections.singletonList(scope.find(base.getTableAlias())))
			{
				String inner = t instanceof DerivedTable && (star || base.getColumnName().equalsIgnoreCase(name)) ? outputIdent(((DerivedTable) t).getSubQuery(), name) : null;
				if (inner != null && !inner.equals(ident(name)))
				{
					return inner;
				}
			}
		}
		return ident(name);
	}

	/** A database name as the catalog holds it: unquoted when it is lower case and not reserved. */
	private static String catalogIdent(String written, String catalogName)
	{
		if (catalogName == null)
		{
			return ident(written);
		}
		if (catalogName.equals(catalogName.toLowerCase()) && isPlainIdentifier(catalogName) && !RESERVED.contains(catalogName))
		{
			return written.equalsIgnoreCase(catalogName) ? written : catalogName;
		}
		return "\"" + catalogName.replace("\"", "\"\"") + "\"";
	}

	public static String tableIdent(String tableName)
	{
		TableDefinition td = MetaDataUtil.lookup(tableName);
		return catalogIdent(tableName, td == null ? null : MetaDataUtil.catalogName(td));
	}

	public static String columnIdent(String tableName, String columnName)
	{
		TableDefinition td = tableName == null ? null : MetaDataUtil.lookup(tableName);
		ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
		return catalogIdent(columnName, cd == null ? null : MetaDataUtil.catalogName(cd));
	}

	// ------------------------------------------------------------------ values

	private String value(Object v, int sqlType)
	{
		v = DataTypes.coerce(v, sqlType);
		if (!inline)
		{
			params.add(v);
			return "?";
		}
		return literal(v);
	}

	public static String literal(Object v)
	{
		if (v == null)
		{
			return "NULL";
		}
		if (v instanceof Boolean)
		{
			return ((Boolean) v) ? "TRUE" : "FALSE";
		}
		if (v instanceof Number)
		{
			return v.toString();
		}
		if (v instanceof java.sql.Timestamp)
		{
			return "TIMESTAMP '" + v + "'";
		}
		if (v instanceof java.sql.Date)
		{
			return "DATE '" + v + "'";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}

	/** java.sql.Types of a column when its table is a database table (OTHER otherwise). */
	private static int typeOf(Column c, Scope scope)
	{
		if (c == null)
		{
			return Types.OTHER;
		}
		if (c.getType() != Types.OTHER && c.getKind() != Column.Kind.PLAIN)
		{
			return c.getType();
		}
		if (c.getKind() != Column.Kind.PLAIN || c.getTableAlias() == null)
		{
			return Types.OTHER;
		}
		Table t = scope == null ? null : scope.find(c.getTableAlias());
		if (t instanceof DerivedTable)
		{
			return Types.OTHER;
		}
		String tableName = t == null ? c.getTableAlias() : t.getTableName();
		TableDefinition td = MetaDataUtil.lookup(tableName);
		ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(c.getColumnName());
		return cd == null ? Types.OTHER : cd.getSQLType();
	}

	private static String tableNameOf(String alias, Scope scope)
	{
		Table t = scope == null ? null : scope.find(alias);
		if (t instanceof DerivedTable)
		{
			return null;
		}
		return t == null ? alias : t.getTableName();
	}

	// ------------------------------------------------------------------ columns

	/** The SQL expression of a column. */
	public String column(Column c, Scope scope) throws QueryConstructionException
	{
		switch (c.getKind())
		{
			case PLAIN:
			{
				String alias = c.getTableAlias();
				if ("*".equals(c.getColumnName()))
				{
					return alias == null ? "*" : ident(alias) + ".*";
				}
				Table t = scope == null ? null : scope.find(alias);
				String col = t instanceof DerivedTable ? outputIdent(((DerivedTable) t).getSubQuery(), c.getColumnName()) : columnIdent(tableNameOf(alias, scope), c.getColumnName());
				return alias == null ? col : ident(alias) + "." + col;
			}
			case DISTINCT:
				return column(c.getColumn(), scope);
			case AGGREGATE:
			{
				Column in = c.getColumn();
				if (in.getKind() == Column.Kind.DISTINCT)
				{
					return c.getFunction() + "(DISTINCT " + column(in.getColumn(), scope) + ")";
				}
				if (in.getKind() == Column.Kind.PLAIN && "*".equals(in.getColumnName()))
				{
					return c.getFunction() + "(*)";
				}
				return c.getFunction() + "(" + column(in, scope) + ")";
			}
			case FUNCTION:
				return function(c, scope);
			case OPERATION:
				return "(" + operand(c.getLeftOperand(), scope) + " " + c.getOperation().getSign() + " "
						+ operand(c.getRightOperand(), scope) + ")";
			case SUBQUERY:
				return "(" + query(((DerivedColumn) c).getSubQuery(), scope) + ")";
			default:
				throw new QueryConstructionException("Unknown column " + c);
		}
	}

	private String operand(Object o, Scope scope) throws QueryConstructionException
	{
		if (o instanceof Column)
		{
			return column((Column) o, scope);
		}
		if (o == null)
		{
			return "NULL";
		}
		if (o instanceof Number)
		{
			// numbers are written as literals so that GROUP BY and ORDER BY see the same expression
			return o.toString();
		}
		return value(o, Types.OTHER);
	}

	private String function(Column c, Scope scope) throws QueryConstructionException
	{
		Object[] a = c.getArguments();
		String name = c.getFunction().toUpperCase();
		switch (name)
		{
			case "FLOAT_CAST_INT_FLOOR":
				return "CAST(FLOOR(CAST(" + operand(a[0], scope) + " AS DOUBLE PRECISION)) AS BIGINT)";
			case "ROW_NUMBER":
			{
				StringBuilder sb = new StringBuilder("ROW_NUMBER() OVER (");
				if (a.length > 0)
				{
					sb.append("PARTITION BY ").append(operand(a[0], scope));
				}
				for (int i = 1; i < a.length; i++)
				{
					sb.append(i == 1 ? " ORDER BY " : ", ").append(operand(a[i], scope));
				}
				return sb.append(")").toString();
			}
			case "SUM_OF_3_COLUMNS":
			{
				StringBuilder sb = new StringBuilder("(");
				for (int i = 0; i < a.length; i++)
				{
					sb.append(i > 0 ? " + " : "").append("COALESCE(SUM(").append(operand(a[i], scope)).append("), 0)");
				}
				return sb.append(")").toString();
			}
			case "DECAY_TO_DECAY_CLIENT":
			{
				// inverse of DECAY_FACTOR = min + (100 - client) * (1 - min) / 100
				String d = operand(a[0], scope);
				String m = operand(a[1], scope);
				return "(100 - ((" + d + ") - (" + m + ")) * 100 / NULLIF(1 - (" + m + "), 0))";
			}
			default:
			{
				StringBuilder sb = new StringBuilder(name).append("(");
				for (int i = 0; i < a.length; i++)
				{
					sb.append(i > 0 ? ", " : "").append(operand(a[i], scope));
				}
				return sb.append(")").toString();
			}
		}
	}

	/** Output column: the name a reader uses (alias or column name), and its table when it is a database column. */
	public static final class OutputColumn
	{
		public final String name;
		public final Column column;
		/** alias of the table the value belongs to, null for expressions */
		public final String tableAlias;
		/** database table of the value, null for expressions and derived tables */
		public final String tableName;
		public final String columnName;

		OutputColumn(String name, Column column, String tableAlias, String tableName, String columnName)
		{
			this.name = name;
			this.column = column;
			this.tableAlias = tableAlias;
			this.tableName = tableName;
			this.columnName = columnName;
		}
	}

	/** The columns a query returns, with "*" expanded from the catalog or the derived table. */
	public static List<OutputColumn> outputColumns(Query q) throws QueryConstructionException
	{
		if (q instanceof UnionQueryImpl)
		{
			return outputColumns(((UnionQueryImpl) q).getLeftQuery());
		}
		SelectQueryImpl sq = (SelectQueryImpl) q;
		Scope scope = scopeOf(sq, null);
		List<OutputColumn> out = new ArrayList<>();
		for (Column c : sq.getSelectColumns())
		{
			Column base = c.getKind() == Column.Kind.DISTINCT ? c.getColumn() : c;
			if (base.getKind() == Column.Kind.PLAIN && "*".equals(base.getColumnName()))
			{
				for (Table t : starTables(base, scope))
				{
					for (String col : columnsOf(t))
					{
						out.add(new OutputColumn(col, Column.getColumn(t.getTableAlias(), col), t.getTableAlias(),
								t instanceof DerivedTable ? null : t.getTableName(), col));
					}
				}
				continue;
			}
			String name = c.getColumnAlias();
			if (base.getKind() == Column.Kind.PLAIN)
			{
				if (name == null)
				{
					name = base.getColumnName();
				}
				Table t = scope.find(base.getTableAlias());
				String tableName = t == null ? base.getTableAlias() : (t instanceof DerivedTable ? null : t.getTableName());
				out.add(new OutputColumn(name, c, base.getTableAlias(), tableName, base.getColumnName()));
			}
			else
			{
				out.add(new OutputColumn(name, c, null, null, null));
			}
		}
		return out;
	}

	/** The tables a "*" column stands for: the one it names, or every table of the query. */
	private static List<Table> starTables(Column star, Scope scope)
	{
		List<Table> tables = new ArrayList<>();
		if (star.getTableAlias() == null)
		{
			tables.addAll(scope.tables.values());
		}
		else
		{
			Table t = scope.find(star.getTableAlias());
			tables.add(t != null ? t : Table.getTable(star.getTableAlias()));
		}
		return tables;
	}

	/** Column names of a table: from the catalog, or the output names of a derived table. */
	static List<String> columnsOf(Table t) throws QueryConstructionException
	{
		List<String> cols = new ArrayList<>();
		if (t instanceof DerivedTable)
		{
			for (OutputColumn oc : outputColumns(((DerivedTable) t).getSubQuery()))
			{
				cols.add(oc.name);
			}
			return cols;
		}
		TableDefinition td = MetaDataUtil.lookup(t.getTableName());
		if (td == null)
		{
			throw new QueryConstructionException("Unknown table " + t.getTableName());
		}
		return td.getColumnNames();
	}

	// ------------------------------------------------------------------ queries

	public String query(Query q, Scope parent) throws QueryConstructionException
	{
		if (q instanceof UnionQueryImpl)
		{
			return union((UnionQueryImpl) q, parent);
		}
		return select((SelectQueryImpl) q, parent);
	}

	public String select(SelectQuery q) throws QueryConstructionException
	{
		return select((SelectQueryImpl) q, null);
	}

	public String union(UnionQueryImpl u) throws QueryConstructionException
	{
		return union(u, null);
	}

	private String union(UnionQueryImpl u, Scope parent) throws QueryConstructionException
	{
		StringBuilder sb = new StringBuilder();
		sb.append("(").append(query(u.getLeftQuery(), parent)).append(")");
		sb.append(u.isRetainDuplicateRows() ? " UNION ALL " : " UNION ");
		sb.append("(").append(query(u.getRightQuery(), parent)).append(")");
		List<SortColumn> sorts = u.getSortColumns();
		for (int i = 0; i < sorts.size(); i++)
		{
			Column c = sorts.get(i).getColumn();
			// a union is sorted by its output columns, named without their table
			String name = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
			sb.append(i == 0 ? " ORDER BY " : ", ").append(outputIdent(u, name)).append(direction(sorts.get(i)));
		}
		range(sb, u.getRange());
		return sb.toString();
	}

	/** NULL sorts as the lowest value, as on the other databases the application supports (PostgreSQL puts it highest). */
	private static String direction(SortColumn sort)
	{
		return sort.isAscending() ? " ASC NULLS FIRST" : " DESC NULLS LAST";
	}

	private static void range(StringBuilder sb, Range r)
	{
		if (r == null)
		{
			return;
		}
		if (r.getNumberOfObjects() >= 0)
		{
			sb.append(" LIMIT ").append(r.getNumberOfObjects());
		}
		if (r.getStartIndex() > 1)
		{
			sb.append(" OFFSET ").append(r.getStartIndex() - 1);
		}
	}

	static Scope scopeOf(SelectQueryImpl q, Scope parent)
	{
		Scope s = new Scope(parent);
		s.add(q.getBaseTable());
		for (JoinStep step : plan(q.getBaseTable(), q.getJoins()))
		{
			s.add(step.table);
		}
		return s;
	}

	/** One table added to the FROM clause, with its join type and ON conditions. */
	static final class JoinStep
	{
		final Table table;
		final String type;
		final List<Criteria> conditions = new ArrayList<>();

		JoinStep(Table table, String type)
		{
			this.table = table;
			this.type = type;
		}
	}

	/**
	 * Orders the joins so that each one adds a table that is not yet present and refers only to
	 * tables already present. A join whose tables are both present adds its condition to the ON
	 * of the later one.
	 */
	static List<JoinStep> plan(Table base, List<Join> joins)
	{
		List<JoinStep> steps = new ArrayList<>();
		Map<String, JoinStep> byAlias = new LinkedHashMap<>();
		Set<String> present = new HashSet<>();
		present.add(base.getTableAlias().toLowerCase());
		List<Join> pending = new ArrayList<>(joins);
		while (!pending.isEmpty())
		{
			boolean progress = false;
			for (int i = 0; i < pending.size(); i++)
			{
				Join j = pending.get(i);
				String a = j.getBaseTable().getTableAlias().toLowerCase();
				String b = j.getReferencedTable().getTableAlias().toLowerCase();
				boolean hasA = present.contains(a);
				boolean hasB = present.contains(b);
				if (!hasA && !hasB)
				{
					continue;
				}
				pending.remove(i);
				progress = true;
				addStep(j, hasA, hasB, steps, byAlias, present);
				break;
			}
			if (!progress)
			{
				Join j = pending.remove(0);
				addStep(j, true, false, steps, byAlias, present);
			}
		}
		return steps;
	}

	private static void addStep(Join j, boolean hasA, boolean hasB, List<JoinStep> steps, Map<String, JoinStep> byAlias, Set<String> present)
	{
		boolean left = j.getJoinType() == Join.LEFT_JOIN;
		Criteria cond = j.getJoinCondition();
		if (hasA && hasB)
		{
			String a = j.getBaseTable().getTableAlias().toLowerCase();
			String b = j.getReferencedTable().getTableAlias().toLowerCase();
			JoinStep sb = byAlias.get(b);
			JoinStep sa = byAlias.get(a);
			JoinStep later = sb == null ? sa : (sa == null ? sb : (steps.indexOf(sa) > steps.indexOf(sb) ? sa : sb));
			if (later != null && cond != null)
			{
				later.conditions.add(cond);
			}
			return;
		}
		Table t = hasA ? j.getReferencedTable() : j.getBaseTable();
		String type = left ? (hasA ? "LEFT JOIN" : "RIGHT JOIN") : "INNER JOIN";
		JoinStep step = new JoinStep(t, type);
		if (cond != null)
		{
			step.conditions.add(cond);
		}
		steps.add(step);
		byAlias.put(t.getTableAlias().toLowerCase(), step);
		present.add(t.getTableAlias().toLowerCase());
	}

	private String tableRef(Table t, Scope scope) throws QueryConstructionException
	{
		if (t instanceof DerivedTable)
		{
			return "(" + query(((DerivedTable) t).getSubQuery(), scope) + ") " + ident(t.getTableAlias());
		}
		String name = tableIdent(t.getTableName());
		return t.getTableAlias().equalsIgnoreCase(t.getTableName()) ? name : name + " " + ident(t.getTableAlias());
	}

	/** FROM with joins, rendered in the given scope. */
	private String from(SelectQueryImpl q, Scope scope) throws QueryConstructionException
	{
		StringBuilder sb = new StringBuilder(" FROM ");
		sb.append(tableRef(q.getBaseTable(), scope.parent));
		for (JoinStep step : plan(q.getBaseTable(), q.getJoins()))
		{
			sb.append(" ").append(step.type).append(" ").append(tableRef(step.table, scope.parent));
			sb.append(" ON ");
			if (step.conditions.isEmpty())
			{
				sb.append("TRUE");
			}
			for (int i = 0; i < step.conditions.size(); i++)
			{
				sb.append(i > 0 ? " AND " : "").append("(").append(criteria(step.conditions.get(i), scope)).append(")");
			}
		}
		return sb.toString();
	}

	String select(SelectQueryImpl q, Scope parent) throws QueryConstructionException
	{
		return select(q, parent, null);
	}

	/**
	 * SELECT SQL. extraColumns (may be null) are appended to the select list (Persistence adds
	 * the primary keys of the tables it builds rows for).
	 */
	public String select(SelectQueryImpl q, Scope parent, List<Column> extraColumns) throws QueryConstructionException
	{
		Scope scope = scopeOf(q, parent);
		List<Column> cols = new ArrayList<>(q.getSelectColumns());
		if (extraColumns != null)
		{
			cols.addAll(extraColumns);
		}
		if (cols.isEmpty())
		{
			throw new QueryConstructionException("No select columns in query on " + q.getBaseTable());
		}
		boolean distinct = false;
		for (Column c : cols)
		{
			distinct |= c.getKind() == Column.Kind.DISTINCT;
		}
		StringBuilder sb = new StringBuilder(distinct ? "SELECT DISTINCT " : "SELECT ");
		boolean first = true;
		for (Column c : cols)
		{
			Column base = c.getKind() == Column.Kind.DISTINCT ? c.getColumn() : c;
			if (base.getKind() == Column.Kind.PLAIN && "*".equals(base.getColumnName()))
			{
				for (Table t : starTables(base, scope))
				{
					for (String col : columnsOf(t))
					{
						sb.append(first ? "" : ", ").append(column(Column.getColumn(t.getTableAlias(), col), scope));
						first = false;
					}
				}
				continue;
			}
			sb.append(first ? "" : ", ").append(column(base, scope));
			first = false;
			String alias = writtenAlias(c);
			if (alias != null)
			{
				sb.append(" AS ").append(quoted(alias));
			}
		}
		sb.append(from(q, scope));
		if (q.getCriteria() != null)
		{
			sb.append(" WHERE ").append(criteria(q.getCriteria(), scope));
		}
		GroupByClause g = q.getGroupByClause();
		if (g != null && !g.getGroupByColumns().isEmpty())
		{
			sb.append(" GROUP BY ");
			List<GroupByColumn> gcs = g.getGroupByColumns();
			for (int i = 0; i < gcs.size(); i++)
			{
				sb.append(i > 0 ? ", " : "").append(column(gcs.get(i).getColumn(), scope));
			}
		}
		List<SortColumn> sorts = q.getSortColumns();
		for (int i = 0; i < sorts.size(); i++)
		{
			Column c = sorts.get(i).getColumn();
			sb.append(i == 0 ? " ORDER BY " : ", ");
			if (c.getKind() != Column.Kind.PLAIN && writtenAlias(c) != null && cols.contains(c))
			{
				sb.append(quoted(writtenAlias(c)));
			}
			else if (c.getKind() == Column.Kind.PLAIN && selectAlias(cols, c) != null)
			{
				// the name of a computed (or renamed) select column
				sb.append(quoted(selectAlias(cols, c)));
			}
			else if (c.getKind() == Column.Kind.PLAIN && c.getTableAlias() != null && !scope.has(c.getTableAlias())
					&& scope.find(c.getTableAlias()) == null)
			{
				// a table that is not in the query: the output column of that name
				sb.append(outputIdent(q, c.getColumnName()));
			}
			else
			{
				sb.append(column(c, scope));
			}
			sb.append(direction(sorts.get(i)));
		}
		range(sb, q.getRange());
		return sb.toString();
	}

	/** The alias of a select column other than c itself that c names, or null. */
	private static String selectAlias(List<Column> cols, Column c)
	{
		for (Column sc : cols)
		{
			String alias = sc.getColumnAlias();
			if (alias == null || !alias.equalsIgnoreCase(c.getColumnName()))
			{
				continue;
			}
			Column base = sc.getKind() == Column.Kind.DISTINCT ? sc.getColumn() : sc;
			if (base.getKind() == Column.Kind.PLAIN && Table.eq(base.getTableAlias(), c.getTableAlias())
					&& Table.eq(base.getColumnName(), c.getColumnName()))
			{
				return null;
			}
			if (base.getKind() == Column.Kind.PLAIN && Table.eq(base.getColumnName(), alias))
			{
				// another table's column of the same name, not renamed: c is its own table's column
				continue;
			}
			return alias;
		}
		return null;
	}

	// ------------------------------------------------------------------ criteria

	public String criteria(Criteria c, Scope scope) throws QueryConstructionException
	{
		String sql;
		if (c.getJunction() != null)
		{
			StringBuilder sb = new StringBuilder("(");
			List<Criteria> ch = c.getChildren();
			for (int i = 0; i < ch.size(); i++)
			{
				sb.append(i > 0 ? " " + c.getJunction() + " " : "").append(criteria(ch.get(i), scope));
			}
			sql = sb.append(")").toString();
		}
		else
		{
			sql = comparison(c, scope);
		}
		return c.isNegated() ? "(NOT " + sql + ")" : sql;
	}

	private static List<Object> asList(Object v)
	{
		if (v == null)
		{
			return null;
		}
		if (v instanceof Collection)
		{
			return new ArrayList<>((Collection<?>) v);
		}
		if (v.getClass().isArray() && !(v instanceof byte[]))
		{
			List<Object> l = new ArrayList<>();
			int n = Array.getLength(v);
			for (int i = 0; i < n; i++)
			{
				l.add(Array.get(v, i));
			}
			return l;
		}
		return null;
	}

	private static String likeEscape(String s)
	{
		return s.replace("%", "\\%").replace("_", "\\_");
	}

	private String comparison(Criteria c, Scope scope) throws QueryConstructionException
	{
		Column col = c.getColumn();
		String lhs = column(col, scope);
		int type = typeOf(col, scope);
		Object v = c.getValue();
		int cmp = c.getComparator();
		boolean text = type == Types.VARCHAR || type == Types.OTHER;
		boolean ci = !c.isCaseSensitive();

		if (v instanceof DerivedColumn)
		{
			String sub = "(" + query(((DerivedColumn) v).getSubQuery(), scope) + ")";
			switch (cmp)
			{
				case QueryConstants.IN:
				case QueryConstants.EQUAL:
					return lhs + (cmp == QueryConstants.IN ? " IN " : " = ") + sub;
				case QueryConstants.NOT_IN:
				case QueryConstants.NOT_EQUAL:
					return lhs + (cmp == QueryConstants.NOT_IN ? " NOT IN " : " <> ") + sub;
				default:
					return lhs + " " + operator(cmp) + " " + sub;
			}
		}
		if (v instanceof Column)
		{
			String rhs = column((Column) v, scope);
			if (ci && cmp <= 1)
			{
				return "LOWER(CAST(" + lhs + " AS TEXT)) " + operator(cmp) + " LOWER(CAST(" + rhs + " AS TEXT))";
			}
			if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE || cmp >= QueryConstants.STARTS_WITH && cmp <= QueryConstants.NOT_CONTAINS)
			{
				String pattern = cmp == QueryConstants.STARTS_WITH ? rhs + " || '%'" : cmp == QueryConstants.ENDS_WITH ? "'%' || " + rhs
						: cmp == QueryConstants.CONTAINS || cmp == QueryConstants.NOT_CONTAINS ? "'%' || " + rhs + " || '%'" : rhs;
				boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
				return "CAST(" + lhs + " AS TEXT)" + (not ? " NOT" : "") + (ci ? " ILIKE " : " LIKE ") + pattern;
			}
			return lhs + " " + operator(cmp) + " " + rhs;
		}
		List<Object> list = asList(v);
		if (v == null)
		{
			return lhs + (cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN ? " IS NOT NULL" : " IS NULL");
		}
		switch (cmp)
		{
			case QueryConstants.EQUAL:
			case QueryConstants.NOT_EQUAL:
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
			{
				boolean negative = cmp == QueryConstants.NOT_EQUAL || cmp == QueryConstants.NOT_IN;
				if (list == null)
				{
					if (ci && v instanceof String && text)
					{
						return "LOWER(CAST(" + lhs + " AS TEXT)) " + (negative ? "<>" : "=") + " LOWER(" + value(v, Types.VARCHAR) + ")";
					}
					return lhs + (negative ? " <> " : " = ") + value(v, type);
				}
				boolean hasNull = false;
				List<Object> values = new ArrayList<>();
				for (Object o : list)
				{
					if (o == null)
					{
						hasNull = true;
					}
					else
					{
						values.add(o);
					}
				}
				StringBuilder sb = new StringBuilder();
				if (!values.isEmpty())
				{
					boolean lower = ci && text && values.get(0) instanceof String;
					sb.append(lower ? "LOWER(CAST(" + lhs + " AS TEXT))" : lhs).append(negative ? " NOT IN (" : " IN (");
					for (int i = 0; i < values.size(); i++)
					{
						sb.append(i > 0 ? ", " : "").append(lower ? "LOWER(" + value(values.get(i), Types.VARCHAR) + ")" : value(values.get(i), type));
					}
					sb.append(")");
				}
				if (negative)
				{
					String notNull = hasNull ? lhs + " IS NOT NULL" : null;
					if (sb.length() == 0)
					{
						return notNull == null ? "TRUE" : notNull;
					}
					// NOT IN excludes NULL columns in SQL; keep them unless null is in the list
					return "(" + (notNull == null ? sb + " OR " + lhs + " IS NULL" : sb + " AND " + notNull) + ")";
				}
				if (sb.length() == 0)
				{
					return hasNull ? lhs + " IS NULL" : "FALSE";
				}
				return hasNull ? "(" + sb + " OR " + lhs + " IS NULL)" : sb.toString();
			}
			case QueryConstants.BETWEEN:
			case QueryConstants.NOT_BETWEEN:
			{
				if (list == null || list.size() < 2)
				{
					throw new QueryConstructionException("BETWEEN needs two values: " + v);
				}
				return lhs + (cmp == QueryConstants.NOT_BETWEEN ? " NOT BETWEEN " : " BETWEEN ") + value(list.get(0), type) + " AND " + value(list.get(1), type);
			}
			case QueryConstants.LIKE:
			case QueryConstants.NOT_LIKE:
			case QueryConstants.STARTS_WITH:
			case QueryConstants.ENDS_WITH:
			case QueryConstants.CONTAINS:
			case QueryConstants.NOT_CONTAINS:
			{
				List<Object> values = list == null ? java.util.Collections.singletonList(v) : list;
				boolean not = cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
				StringBuilder sb = new StringBuilder("(");
				for (int i = 0; i < values.size(); i++)
				{
					String s = String.valueOf(values.get(i));
					String pattern;
					if (cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE)
					{
						pattern = likeEscape(s).replace('*', '%').replace('?', '_');
					}
					else if (cmp == QueryConstants.STARTS_WITH)
					{
						pattern = likeEscape(s) + "%";
					}
					else if (cmp == QueryConstants.ENDS_WITH)
					{
						pattern = "%" + likeEscape(s);
					}
					else
					{
						pattern = "%" + likeEscape(s) + "%";
					}
					sb.append(i > 0 ? (not ? " AND " : " OR ") : "").append("CAST(").append(lhs).append(" AS TEXT)")
							.append(not ? " NOT" : "").append(ci ? " ILIKE " : " LIKE ").append(value(pattern, Types.VARCHAR));
				}
				return sb.append(")").toString();
			}
			case QueryConstants.GREATER_EQUAL:
			case QueryConstants.GREATER_THAN:
			case QueryConstants.LESS_EQUAL:
			case QueryConstants.LESS_THAN:
				if (list != null)
				{
					v = list.isEmpty() ? null : list.get(0);
				}
				return lhs + " " + operator(cmp) + " " + value(v, type);
			default:
				throw new QueryConstructionException("Unknown comparator " + cmp);
		}
	}

	private static String operator(int cmp) throws QueryConstructionException
	{
		switch (cmp)
		{
			case QueryConstants.EQUAL:
				return "=";
			case QueryConstants.NOT_EQUAL:
				return "<>";
			case QueryConstants.GREATER_EQUAL:
				return ">=";
			case QueryConstants.GREATER_THAN:
				return ">";
			case QueryConstants.LESS_EQUAL:
				return "<=";
			case QueryConstants.LESS_THAN:
				return "<";
			case QueryConstants.IN:
				return "IN";
			case QueryConstants.NOT_IN:
				return "NOT IN";
			case QueryConstants.LIKE:
				return "LIKE";
			case QueryConstants.NOT_LIKE:
				return "NOT LIKE";
			default:
				throw new QueryConstructionException("Comparator " + cmp + " cannot compare two columns");
		}
	}

	// ------------------------------------------------------------------ update / delete

	/** WHERE part restricted to the rows of the table reached through the joins. */
	private String joinedWhere(String tableName, List<Join> joins, Criteria criteria) throws QueryConstructionException
	{
		if (joins == null || joins.isEmpty())
		{
			if (criteria == null)
			{
				return "";
			}
			Scope scope = new Scope(null);
			scope.add(Table.getTable(tableName));
			return " WHERE " + criteria(criteria, scope);
		}
		SelectQueryImpl sub = new SelectQueryImpl(Table.getTable(tableName));
		sub.addSelectColumn(Column.getColumn(tableName, "ctid"));
		for (Join j : joins)
		{
			sub.addJoin(j);
		}
		sub.setCriteria(criteria);
		return " WHERE " + tableIdent(tableName) + ".ctid IN (" + select(sub, null, null) + ")";
	}

	public String update(String tableName, Map<?, ?> columns, List<Join> joins, Criteria criteria) throws QueryConstructionException
	{
		if (columns.isEmpty())
		{
			throw new QueryConstructionException("No columns to update in " + tableName);
		}
		Scope scope = new Scope(null);
		scope.add(Table.getTable(tableName));
		TableDefinition td = MetaDataUtil.lookup(tableName);
		StringBuilder sb = new StringBuilder("UPDATE ").append(tableIdent(tableName)).append(" SET ");
		boolean first = true;
		for (Map.Entry<?, ?> e : columns.entrySet())
		{
			String name = e.getKey() instanceof Column ? ((Column) e.getKey()).getColumnName() : e.getKey().toString();
			ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(name);
			sb.append(first ? "" : ", ").append(columnIdent(tableName, name)).append(" = ");
			Object v = e.getValue();
			if (v instanceof Column)
			{
				String expr = column((Column) v, scope);
				sb.append(cd != null ? "CAST(" + expr + " AS " + MetaDataUtil.pgType(cd) + ")" : expr);
			}
			else
			{
				sb.append(value(v, cd == null ? Types.OTHER : cd.getSQLType()));
			}
			first = false;
		}
		sb.append(joinedWhere(tableName, joins, criteria));
		return sb.toString();
	}

	/**
	 * DELETE of the rows the criteria picks through the joins. A join from the whole primary key of a table whose rows
	 * go leads to rows that hold that key: they go too, in the same statement (e.g. an attribute, its groups, their members).
	 */
	public String delete(String tableName, List<Join> joins, Criteria criteria) throws QueryConstructionException
	{
		List<Table> deleted = new ArrayList<>(Arrays.asList(Table.getTable(tableName)));
		for (int n = 0; joins != null && n != deleted.size(); )
		{
			n = deleted.size();
			for (Join j : joins)
			{
				follow(deleted, j.getBaseTable(), j.getBaseTableColumns(), j.getReferencedTable());
				follow(deleted, j.getReferencedTable(), j.getReferencedTableColumns(), j.getBaseTable());
			}
		}
		if (deleted.size() == 1)
		{
			return "DELETE FROM " + tableIdent(tableName) + joinedWhere(tableName, joins, criteria);
		}
		SelectQueryImpl picked = new SelectQueryImpl(Table.getTable(tableName));
		for (int i = 0; i < deleted.size(); i++)
		{
			Column c = Column.getColumn(deleted.get(i).getTableAlias(), "ctid");
			c.setColumnAlias("c" + i);
			picked.addSelectColumn(c);
		}
		joins.forEach(picked::addJoin);
		picked.setCriteria(criteria);
		StringBuilder sb = new StringBuilder("WITH picked AS (").append(select(picked, null, null)).append(")");
		for (int i = 1; i < deleted.size(); i++)
		{
			sb.append(", d").append(i).append(" AS (DELETE FROM ").append(tableIdent(deleted.get(i).getTableName())).append(" WHERE ctid IN (SELECT c").append(i).append(" FROM picked))");
		}
		return sb.append(" DELETE FROM ").append(tableIdent(tableName)).append(" WHERE ctid IN (SELECT c0 FROM picked)").toString();
	}

	/** Adds the table a join leads to when it starts at the whole primary key of a table whose rows go. */
	private static void follow(List<Table> deleted, Table from, String[] columns, Table to)
	{
		if (columns == null || !deleted.contains(from) || deleted.contains(to) || to instanceof DerivedTable)
		{
			return;
		}
		TableDefinition td = MetaDataUtil.lookup(from.getTableName());
		List<String> key = td == null || td.getPrimaryKey() == null ? null : td.getPrimaryKey().getColumnList();
		if (key != null && key.size() == columns.length && Arrays.stream(columns).allMatch(c -> key.stream().anyMatch(c::equalsIgnoreCase)))
		{
			deleted.add(to);
		}
	}
}
