// Stand-in for the host framework's persistence API (com.adventnet.persistence): Persistence over JDBC on PostgreSQL.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypes;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every statement this stub builds is PostgreSQL SQL (INSERT ... RETURNING *, GENERATED BY DEFAULT
 * AS IDENTITY, :: casts, DROP TABLE ... CASCADE), so it runs only on PostgreSQL. The framework's
 * own persistence layer instead goes through a database adapter for each database it supports.
 */
public class PersistenceImpl implements Persistence
{
	private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());

	public PersistenceImpl()
	{
	}

	private static Connection connection() throws SQLException
	{
		return RelationalAPI.getInstance().getConnection();
	}

	private static DataAccessException failure(String what, Exception e)
	{
		LOGGER.log(Level.FINE, what, e);
		return new DataAccessException(what + ": " + e.getMessage(), e);
	}

	// ------------------------------------------------------------------ reading

	@Override
	public DataObject get(SelectQuery query) throws DataAccessException
	{
		SelectQueryImpl q = (SelectQueryImpl) query;
		String sql = null;
		try
		{
			List<SQLBuilder.OutputColumn> out = new ArrayList<>(SQLBuilder.outputColumns(q));
			// table alias to the positions of its columns in the result
			LinkedHashMap<String, List<Integer>> byAlias = new LinkedHashMap<>();
			Map<String, String> aliasTable = new HashMap<>();
			for (int i = 0; i < out.size(); i++)
			{
				SQLBuilder.OutputColumn oc = out.get(i);
				if (oc.tableName != null && MetaDataUtil.lookup(oc.tableName) != null)
				{
					String a = oc.tableAlias.toLowerCase();
					byAlias.computeIfAbsent(a, x -> new ArrayList<>()).add(i);
					aliasTable.put(a, oc.tableName);
				}
			}
			// the primary keys of those tables are read too, so rows can be told apart and written back
			List<Column> extra = new ArrayList<>();
			GroupByClause g = q.getGroupByClause();
			boolean distinct = false;
			for (Column c : q.getSelectColumns())
			{
				distinct |= c.getKind() == Column.Kind.DISTINCT;
			}
			if ((g == null || g.getGroupByColumns().isEmpty()) && !distinct)
			{
				for (Map.Entry<String, List<Integer>> e : byAlias.entrySet())
				{
					TableDefinition td = MetaDataUtil.lookup(aliasTable.get(e.getKey()));
					PrimaryKeyDefinition pk = td.getPrimaryKey();
					if (pk == null)
					{
						continue;
					}
					for (String col : pk.getColumnList())
					{
						boolean present = false;
						for (int i : e.getValue())
						{
							// indices past the output columns are key columns added just before
							present |= i < out.size() ? out.get(i).columnName.equalsIgnoreCase(col) : extra.get(i - out.size()).getColumnName().equalsIgnoreCase(col);
						}
						if (!present)
						{
							String alias = out.get(e.getValue().get(0)).tableAlias;
							extra.add(Column.getColumn(alias, col));
							e.getValue().add(out.size() + extra.size() - 1);
						}
					}
				}
			}
			List<String> names = new ArrayList<>();
			for (SQLBuilder.OutputColumn oc : out)
			{
				names.add(oc.columnName);
			}
			for (Column c : extra)
			{
				names.add(c.getColumnName());
			}
			SQLBuilder b = SQLBuilder.withParams();
			sql = b.select(q, null, extra);
			WritableDataObject dobj = new WritableDataObject();
			Map<String, Set<List<Object>>> seen = new HashMap<>();
			try (Connection c = connection(); PreparedStatement ps = RelationalAPI.prepare(c, sql, b.getParams()); ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					for (Map.Entry<String, List<Integer>> e : byAlias.entrySet())
					{
						String tableName = aliasTable.get(e.getKey());
						Row row = new Row(tableName);
						boolean allNull = true;
						for (int i : e.getValue())
						{
							Object v = normalize(rs.getObject(i + 1));
							allNull &= v == null;
							row.load(names.get(i), v);
						}
						if (allNull)
						{
							continue;
						}
						List<Object> key = rowKey(row);
						if (seen.computeIfAbsent(tableName.toLowerCase(), x -> new HashSet<>()).add(key))
						{
							dobj.addStoredRow(row);
						}
					}
				}
			}
			return dobj;
		}
		catch (QueryConstructionException | SQLException e)
		{
			throw failure("Cannot read " + (sql == null ? q.getBaseTable() : sql), e);
		}
	}

	/** Key of a read row: its primary key values, or all its values when there is no key. */
	private static List<Object> rowKey(Row row)
	{
		TableDefinition td = MetaDataUtil.lookup(row.getTableName());
		PrimaryKeyDefinition pk = td == null ? null : td.getPrimaryKey();
		List<Object> key = new ArrayList<>();
		if (pk != null && !pk.getColumnList().isEmpty())
		{
			for (String col : pk.getColumnList())
			{
				if (!row.hasValue(col))
				{
					key.clear();
					break;
				}
				key.add(row.values().get(col.toUpperCase()));
			}
			if (!key.isEmpty())
			{
				return key;
			}
		}
		key.addAll(row.values().entrySet());
		return key;
	}

	static Object normalize(Object v)
	{
		if (v instanceof java.math.BigDecimal)
		{
			java.math.BigDecimal d = (java.math.BigDecimal) v;
			return d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0 ? (Object) Long.valueOf(d.longValue()) : (Object) Double.valueOf(d.doubleValue());
		}
		if (v instanceof Short)
		{
			return ((Short) v).intValue();
		}
		return v;
	}

	/** Reads the table's rows; other tables the criteria names are joined along their foreign keys. */
	@Override
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
		q.addSelectColumn(Column.getColumn(tableName, "*"));
		List<String> added = new ArrayList<>(Collections.singletonList(tableName));
		for (String t : tablesOf(criteria, new ArrayList<>()))
		{
			if (!containsIgnoreCase(added, t))
			{
				q.addJoin(joinFor(added, t, Join.INNER_JOIN));
				added.add(t);
			}
		}
		q.setCriteria(criteria);
		return get(q);
	}

	/** The tables a criteria's columns name. */
	private static List<String> tablesOf(Criteria c, List<String> tables)
	{
		if (c != null && c.getJunction() != null)
		{
			for (Criteria child : c.getChildren())
			{
				tablesOf(child, tables);
			}
		}
		else if (c != null && c.getColumn() != null && c.getColumn().getTableAlias() != null)
		{
			tables.add(c.getColumn().getTableAlias());
		}
		return tables;
	}

	@Override
	public DataObject get(List tableNames, Criteria criteria) throws DataAccessException
	{
		return get(tableNames, Collections.emptyList(), criteria);
	}

	/** Reads the tables joined along their foreign keys; tables in outerJoinTableNames are left-joined. */
	@Override
	public DataObject get(List tableNames, List outerJoinTableNames, Criteria criteria) throws DataAccessException
	{
		if (tableNames == null || tableNames.isEmpty())
		{
			throw new DataAccessException("No tables to read");
		}
		Set<String> outer = new HashSet<>();
		if (outerJoinTableNames != null)
		{
			for (Object o : outerJoinTableNames)
			{
				outer.add(o.toString().toLowerCase());
			}
		}
		List<String> added = new ArrayList<>();
		String base = tableNames.get(0).toString();
		SelectQuery q = new SelectQueryImpl(Table.getTable(base));
		q.addSelectColumn(Column.getColumn(base, "*"));
		added.add(base);
		for (int i = 1; i < tableNames.size(); i++)
		{
			String t = tableNames.get(i).toString();
			int type = outer.contains(t.toLowerCase()) ? Join.LEFT_JOIN : Join.INNER_JOIN;
			q.addJoin(joinFor(added, t, type));
			q.addSelectColumn(Column.getColumn(t, "*"));
			added.add(t);
		}
		q.setCriteria(criteria);
		return get(q);
	}

	/** A join of table t to one of the added tables along a foreign key, else along a shared primary-key column. */
	private static Join joinFor(List<String> added, String t, int type) throws DataAccessException
	{
		TableDefinition tdT = MetaDataUtil.lookup(t);
		if (tdT == null)
		{
			throw new DataAccessException("Unknown table " + t);
		}
		for (String a : added)
		{
			TableDefinition tdA = MetaDataUtil.lookup(a);
			if (tdA == null)
			{
				continue;
			}
			for (ForeignKeyDefinition fk : tdT.getForeignKeyList())
			{
				if (fk.getMasterTableName().equalsIgnoreCase(a))
				{
					return new Join(a, t, fk.getMasterColumns().toArray(new String[0]), fk.getSlaveColumns().toArray(new String[0]), type);
				}
			}
			for (ForeignKeyDefinition fk : tdA.getForeignKeyList())
			{
				if (fk.getMasterTableName().equalsIgnoreCase(t))
				{
					return new Join(a, t, fk.getSlaveColumns().toArray(new String[0]), fk.getMasterColumns().toArray(new String[0]), type);
				}
			}
		}
		for (String a : added)
		{
			TableDefinition tdA = MetaDataUtil.lookup(a);
			for (TableDefinition[] pair : new TableDefinition[][]{{tdA, tdT}, {tdT, tdA}})
			{
				PrimaryKeyDefinition pk = pair[0] == null ? null : pair[0].getPrimaryKey();
				if (pk != null && pk.getColumnList().size() == 1 && pair[1].getColumnDefinitionByName(pk.getColumnList().get(0)) != null)
				{
					String col = pk.getColumnList().get(0);
					return new Join(a, t, new String[]{col}, new String[]{col}, type);
				}
			}
		}
		throw new DataAccessException("No foreign key joins " + t + " to " + added);
	}

	@Override
	public DataObject constructDataObject() throws DataAccessException
	{
		return new WritableDataObject();
	}

	// ------------------------------------------------------------------ generated values

	/** The next value of a generated column. */
	static Object nextValue(ColumnDefinition cd) throws SQLException
	{
		String expr = cd.getUniqueValueGeneration().getNextValueExpression();
		if (expr == null)
		{
			throw new SQLException("No generator known for " + cd.getTableName() + "." + cd.getColumnName());
		}
		try (Connection c = connection(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT " + expr))
		{
			rs.next();
			return DataTypes.coerce(rs.getObject(1), cd.getSQLType());
		}
	}

	/** Fills the generated columns of a row not yet stored. */
	static void generateValues(Row row) throws DataAccessException
	{
		if (!row.isNew())
		{
			return;
		}
		TableDefinition td = MetaDataUtil.lookup(row.getTableName());
		if (td == null)
		{
			throw new DataAccessException("Unknown table " + row.getTableName());
		}
		for (ColumnDefinition cd : td.getColumnList())
		{
			if (cd.getUniqueValueGeneration() != null && row.values().get(cd.getColumnName().toUpperCase()) == null)
			{
				try
				{
					row.set(cd.getColumnName(), nextValue(cd));
				}
				catch (SQLException e)
				{
					throw failure("Cannot generate " + row.getTableName() + "." + cd.getColumnName(), e);
				}
			}
		}
	}

	// ------------------------------------------------------------------ writing rows

	@Override
	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		WritableDataObject d = (WritableDataObject) dataObject;
		// rows held without a recorded insert (e.g. read elsewhere and re-added) are inserted too
		for (String t : d.getTableNames())
		{
			java.util.Iterator it = d.getRows(t);
			while (it.hasNext())
			{
				Row r = (Row) it.next();
				if (r.isNew() && r.getOperationIndex() != Row.OPERATION_INSERT)
				{
					d.actions().add(new WritableDataObject.ActionInfo("insert", r));
				}
			}
		}
		return update(dataObject);
	}

	/** Writes every recorded insert, update and delete in one transaction, in the order recorded. */
	@Override
	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		WritableDataObject d = (WritableDataObject) dataObject;
		List<WritableDataObject.ActionInfo> actions = new ArrayList<>(d.actions());
		if (actions.isEmpty())
		{
			return dataObject;
		}
		try (Connection c = connection())
		{
			c.setAutoCommit(false);
			try
			{
				for (WritableDataObject.ActionInfo a : actions)
				{
					switch (a.getOperation())
					{
						case "insert":
							insert(c, a.getRow());
							break;
						case "update":
							updateRow(c, a.getRow());
							break;
						default:
							deleteRow(c, a.getRow());
					}
				}
				c.commit();
			}
			catch (SQLException | RuntimeException | DataAccessException e)
			{
				c.rollback();
				throw e;
			}
			finally
			{
				c.setAutoCommit(true);
			}
		}
		catch (SQLException e)
		{
			throw failure("Cannot write " + actions, e);
		}
		// the host's DB sync publishes the written rows of synced tables, with their original values
		List<Row> written = new ArrayList<>();
		for (WritableDataObject.ActionInfo a : actions)
		{
			written.add(a.getRow());
		}
		com.manageengine.ads.fw.dbsync.DBSynchronizer.publishWrittenRows(written);
		for (WritableDataObject.ActionInfo a : actions)
		{
			if (!a.getOperation().equals("delete"))
			{
				a.getRow().markStored();
			}
		}
		d.actions().removeAll(actions);
		return dataObject;
	}

	private static TableDefinition definition(String tableName) throws DataAccessException
	{
		TableDefinition td = MetaDataUtil.lookup(tableName);
		if (td == null)
		{
			throw new DataAccessException("Unknown table " + tableName);
		}
		return td;
	}

	private static Object typed(TableDefinition td, String column, Object value)
	{
		ColumnDefinition cd = td.getColumnDefinitionByName(column);
		return DataTypes.coerce(value, cd == null ? Types.OTHER : cd.getSQLType());
	}

	private static void insert(Connection c, Row row) throws SQLException, DataAccessException
	{
		TableDefinition td = definition(row.getTableName());
		List<String> cols = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(SQLBuilder.tableIdent(row.getTableName()));
		for (Map.Entry<String, Object> e : row.values().entrySet())
		{
			cols.add(SQLBuilder.columnIdent(row.getTableName(), e.getKey()));
			params.add(typed(td, e.getKey(), e.getValue()));
		}
		if (cols.isEmpty())
		{
			sb.append(" DEFAULT VALUES");
		}
		else
		{
			sb.append(" (").append(String.join(", ", cols)).append(") VALUES (");
			for (int i = 0; i < cols.size(); i++)
			{
				sb.append(i > 0 ? ", ?" : "?");
			}
			sb.append(")");
		}
		sb.append(" RETURNING *");
		try (PreparedStatement ps = RelationalAPI.prepare(c, sb.toString(), params); ResultSet rs = ps.executeQuery())
		{
			// values the database filled in (generated keys, defaults) go back into the row
			ResultSetMetaData md = rs.getMetaData();
			if (rs.next())
			{
				for (int i = 1; i <= md.getColumnCount(); i++)
				{
					ColumnDefinition cd = td.getColumnDefinitionByName(md.getColumnName(i));
					String name = cd == null ? md.getColumnName(i) : cd.getColumnName();
					if (!row.hasValue(name) || row.values().get(name.toUpperCase()) == null)
					{
						row.values().put(name.toUpperCase(), normalize(rs.getObject(i)));
					}
				}
			}
		}
		catch (SQLException e)
		{
			throw new SQLException(e.getMessage() + " [" + sb + " " + params + "]", e.getSQLState(), e);
		}
	}

	/** WHERE clause that finds the stored row: by primary key, else by all its stored values. */
	private static String rowWhere(TableDefinition td, Row row, List<Object> params) throws DataAccessException
	{
		Map<String, Object> ref = row.originalValues() != null ? row.originalValues() : row.values();
		List<String> keyCols = new ArrayList<>();
		PrimaryKeyDefinition pk = td.getPrimaryKey();
		if (pk != null && !pk.getColumnList().isEmpty())
		{
			keyCols.addAll(pk.getColumnList());
			for (String k : keyCols)
			{
				if (!ref.containsKey(k.toUpperCase()) && !row.hasValue(k))
				{
					throw new DataAccessException("Row of " + row.getTableName() + " has no value for key column " + k);
				}
			}
		}
		else
		{
			keyCols.addAll(ref.keySet());
		}
		StringBuilder sb = new StringBuilder(" WHERE ");
		for (int i = 0; i < keyCols.size(); i++)
		{
			String k = keyCols.get(i);
			Object v = ref.containsKey(k.toUpperCase()) ? ref.get(k.toUpperCase()) : row.get(k);
			sb.append(i > 0 ? " AND " : "").append(SQLBuilder.columnIdent(row.getTableName(), k));
			if (v == null)
			{
				sb.append(" IS NULL");
			}
			else
			{
				sb.append(" = ?");
				params.add(typed(td, k, v));
			}
		}
		return sb.toString();
	}

	private static void updateRow(Connection c, Row row) throws SQLException, DataAccessException
	{
		TableDefinition td = definition(row.getTableName());
		List<String> cols = new ArrayList<>();
		if (row.originalValues() == null)
		{
			// a row built by the caller: every set column other than the key is written
			PrimaryKeyDefinition pk = td.getPrimaryKey();
			for (String k : row.values().keySet())
			{
				if (pk == null || !containsIgnoreCase(pk.getColumnList(), k))
				{
					cols.add(k);
				}
			}
		}
		else
		{
			cols.addAll(row.changedColumns());
		}
		if (cols.isEmpty())
		{
			return;
		}
		List<Object> params = new ArrayList<>();
		StringBuilder sb = new StringBuilder("UPDATE ").append(SQLBuilder.tableIdent(row.getTableName())).append(" SET ");
		for (int i = 0; i < cols.size(); i++)
		{
			sb.append(i > 0 ? ", " : "").append(SQLBuilder.columnIdent(row.getTableName(), cols.get(i))).append(" = ?");
			params.add(typed(td, cols.get(i), row.values().get(cols.get(i))));
		}
		sb.append(rowWhere(td, row, params));
		execute(c, sb.toString(), params);
	}

	private static boolean containsIgnoreCase(List<String> list, String s)
	{
		for (String x : list)
		{
			if (x.equalsIgnoreCase(s))
			{
				return true;
			}
		}
		return false;
	}

	private static void deleteRow(Connection c, Row row) throws SQLException, DataAccessException
	{
		TableDefinition td = definition(row.getTableName());
		List<Object> params = new ArrayList<>();
		String sql = "DELETE FROM " + SQLBuilder.tableIdent(row.getTableName()) + rowWhere(td, row, params);
		execute(c, sql, params);
	}

	private static int execute(Connection c, String sql, List<Object> params) throws SQLException
	{
		try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params))
		{
			return ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new SQLException(e.getMessage() + " [" + sql + " " + params + "]", e.getSQLState(), e);
		}
	}

	private static int execute(String sql, List<Object> params) throws DataAccessException
	{
		try (Connection c = connection())
		{
			return execute(c, sql, params);
		}
		catch (SQLException e)
		{
			throw failure("Cannot run " + sql, e);
		}
	}

	// ------------------------------------------------------------------ queries

	@Override
	public int update(UpdateQuery query) throws DataAccessException
	{
		try
		{
			SQLBuilder b = SQLBuilder.withParams();
			String sql = b.update(query.getTableName(), query.getUpdateColumns(), query.getJoins(), query.getCriteria());
			return execute(sql, b.getParams());
		}
		catch (QueryConstructionException e)
		{
			throw failure("Cannot update " + query.getTableName(), e);
		}
	}

	/** Runs the updates one after another in one transaction. */
	int update(List<UpdateQuery> queries) throws DataAccessException
	{
		int n = 0;
		try (Connection c = connection())
		{
			c.setAutoCommit(false);
			try
			{
				for (UpdateQuery q : queries)
				{
					SQLBuilder b = SQLBuilder.withParams();
					n += execute(c, b.update(q.getTableName(), q.getUpdateColumns(), q.getJoins(), q.getCriteria()), b.getParams());
				}
				c.commit();
			}
			catch (SQLException | QueryConstructionException | RuntimeException e)
			{
				c.rollback();
				throw e;
			}
			finally
			{
				c.setAutoCommit(true);
			}
		}
		catch (SQLException | QueryConstructionException e)
		{
			throw failure("Cannot run updates", e);
		}
		return n;
	}

	@Override
	public int delete(DeleteQuery query) throws DataAccessException
	{
		return delete(query.getTableName(), query.getJoins(), query.getCriteria());
	}

	int delete(String tableName, List<Join> joins, Criteria criteria) throws DataAccessException
	{
		try
		{
			SQLBuilder b = SQLBuilder.withParams();
			String sql = b.delete(tableName, joins, criteria);
			return execute(sql, b.getParams());
		}
		catch (QueryConstructionException e)
		{
			throw failure("Cannot delete from " + tableName, e);
		}
	}

	/** Deletes from the table of the criteria's (first) column. */
	@Override
	public int delete(Criteria criteria) throws DataAccessException
	{
		Criteria leaf = criteria;
		while (leaf != null && leaf.getJunction() != null)
		{
			leaf = leaf.getChildren().get(0);
		}
		if (leaf == null || leaf.getColumn() == null || leaf.getColumn().getTableAlias() == null)
		{
			throw new DataAccessException("The criteria names no table: " + criteria);
		}
		return delete(leaf.getColumn().getTableAlias(), null, criteria);
	}

	// ------------------------------------------------------------------ schema

	private static String columnSQL(ColumnDefinition cd, boolean withIdentity)
	{
		StringBuilder sb = new StringBuilder(SQLBuilder.ident(cd.getColumnName())).append(" ").append(MetaDataUtil.pgType(cd));
		int t = cd.getSQLType();
		if (withIdentity && cd.getUniqueValueGeneration() != null && (t == Types.BIGINT || t == Types.INTEGER || t == Types.SMALLINT))
		{
			sb.append(" GENERATED BY DEFAULT AS IDENTITY");
		}
		else if (cd.getDefaultValue() != null)
		{
			sb.append(" DEFAULT ").append(defaultSQL(cd));
		}
		if (!cd.isNullable())
		{
			sb.append(" NOT NULL");
		}
		return sb.toString();
	}

	private static String defaultSQL(ColumnDefinition cd)
	{
		String d = cd.getDefaultValue();
		// a default read from the catalog is already an SQL expression (e.g. 'x'::character varying)
		if (d.contains("::") || d.endsWith(")"))
		{
			return d;
		}
		return SQLBuilder.literal(DataTypes.coerce(d, cd.getSQLType()));
	}

	private static List<String> idents(List<String> names)
	{
		List<String> out = new ArrayList<>();
		for (String n : names)
		{
			out.add(SQLBuilder.ident(n));
		}
		return out;
	}

	/** CREATE TABLE (and its indexes) from a definition. */
	static void createTable(TableDefinition td) throws DataAccessException
	{
		String table = SQLBuilder.ident(td.getTableName());
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		List<String> parts = new ArrayList<>();
		for (ColumnDefinition cd : td.getColumnList())
		{
			parts.add(columnSQL(cd, true));
		}
		PrimaryKeyDefinition pk = td.getPrimaryKey();
		if (pk != null && !pk.getColumnList().isEmpty())
		{
			parts.add((pk.getName() != null ? "CONSTRAINT " + SQLBuilder.ident(pk.getName()) + " " : "") + "PRIMARY KEY ("
					+ String.join(", ", idents(pk.getColumnList())) + ")");
		}
		for (ForeignKeyDefinition fk : td.getForeignKeyList())
		{
			parts.add((fk.getName() != null ? "CONSTRAINT " + SQLBuilder.ident(fk.getName()) + " " : "") + "FOREIGN KEY ("
					+ String.join(", ", idents(fk.getSlaveColumns())) + ") REFERENCES " + SQLBuilder.tableIdent(fk.getMasterTableName())
					+ " (" + String.join(", ", idents(fk.getMasterColumns())) + ") ON DELETE " + fk.getOnDelete());
		}
		sb.append(String.join(", ", parts)).append(")");
		List<String> statements = new ArrayList<>();
		statements.add(sb.toString());
		for (IndexDefinition idx : td.getIndexes())
		{
			statements.add("CREATE " + (idx.isUnique() ? "UNIQUE " : "") + "INDEX " + (idx.getName() != null ? SQLBuilder.ident(idx.getName()) : "")
					+ " ON " + table + " (" + String.join(", ", idents(idx.getColumns())) + ")");
		}
		runDDL(statements, td.getTableName());
	}

	private static void runDDL(List<String> statements, String... tables) throws DataAccessException
	{
		try (Connection c = connection())
		{
			c.setAutoCommit(false);
			try (Statement st = c.createStatement())
			{
				for (String s : statements)
				{
					LOGGER.log(Level.FINE, s);
					st.execute(s);
				}
				c.commit();
			}
			catch (SQLException e)
			{
				c.rollback();
				throw new SQLException(e.getMessage() + " " + statements, e.getSQLState(), e);
			}
			finally
			{
				c.setAutoCommit(true);
			}
		}
		catch (SQLException e)
		{
			throw failure("Cannot change the schema", e);
		}
		finally
		{
			for (String t : tables)
			{
				MetaDataUtil.invalidate(t);
			}
		}
	}

	@Override
	public void alterTable(AlterTableQuery query) throws DataAccessException
	{
		String tableName = query.getTableName();
		String table = SQLBuilder.tableIdent(tableName);
		List<String> statements = new ArrayList<>();
		List<String> touched = new ArrayList<>();
		touched.add(tableName);
		for (Object[] op : query.getOperations())
		{
			String kind = (String) op[0];
			switch (kind)
			{
				case "ADD":
					statements.add("ALTER TABLE " + table + " ADD COLUMN " + columnSQL((ColumnDefinition) op[1], true));
					break;
				case "DROP":
					statements.add("ALTER TABLE " + table + " DROP COLUMN IF EXISTS " + SQLBuilder.columnIdent(tableName, (String) op[1]));
					break;
				case "MODIFY":
				{
					String col = SQLBuilder.columnIdent(tableName, (String) op[1]);
					ColumnDefinition cd = (ColumnDefinition) op[2];
					if (cd.getDataType() != null)
					{
						String type = MetaDataUtil.pgType(cd);
						statements.add("ALTER TABLE " + table + " ALTER COLUMN " + col + " TYPE " + type + " USING " + col + "::" + type);
					}
					statements.add("ALTER TABLE " + table + " ALTER COLUMN " + col + (cd.isNullable() ? " DROP NOT NULL" : " SET NOT NULL"));
					if (cd.getDefaultValue() != null)
					{
						statements.add("ALTER TABLE " + table + " ALTER COLUMN " + col + " SET DEFAULT " + defaultSQL(cd));
					}
					if (cd.getColumnName() != null && !cd.getColumnName().equalsIgnoreCase((String) op[1]))
					{
						statements.add("ALTER TABLE " + table + " RENAME COLUMN " + col + " TO " + SQLBuilder.ident(cd.getColumnName()));
					}
					break;
				}
				case "RENAME":
					statements.add("ALTER TABLE " + table + " RENAME TO " + SQLBuilder.ident((String) op[1]));
					touched.add((String) op[1]);
					break;
				default:
					throw new DataAccessException("Unknown change " + kind);
			}
		}
		runDDL(statements, touched.toArray(new String[0]));
	}

	@Override
	public void dropTable(String tableName) throws DataAccessException
	{
		runDDL(Collections.singletonList("DROP TABLE IF EXISTS " + SQLBuilder.tableIdent(tableName) + " CASCADE"), tableName);
	}
}
