// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata.util): table definitions read from the PostgreSQL catalog, cached, names case-insensitive.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypes;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.extended.PiiValueHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds table definitions by querying the PostgreSQL catalogs (pg_class, pg_attribute,
 * pg_constraint, pg_index) over a connection from RelationalAPI, then caches each one by its
 * lower-cased name for up to a minute. When a table is not found, its cache entry is removed
 * rather than kept. Column names held all in lower case are shown in upper case. Referenced table
 * names take the spelling found in the bundled schema script's CREATE TABLE statements or in
 * earlier look-ups; that script is read once, before the first look-up or spelling call. A weak
 * map keeps the catalog's own spelling for each definition object. Sequence and identity columns
 * get a UniqueValueGeneration whose next-value expression calls nextval on their serial sequence.
 */
public final class MetaDataUtil
{
	private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
	/** a cached definition is read again after this long, so tables changed by plain SQL show up */
	private static final long TTL_MILLIS = 60_000L;
	private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();
	/** definition object to the name the catalog holds (e.g. lower case) */
	private static final Map<Object, String> CATALOG_NAMES = Collections.synchronizedMap(new WeakHashMap<>());
	private static final PiiValueHandler PII_VALUE_HANDLER = new PiiValueHandler();
	/** lower-case table name to the spelling the code uses (from the schema script and from look-ups) */
	private static final Map<String, String> SPELLINGS = new ConcurrentHashMap<>();
	private static volatile boolean schemaSpellingsRead;

	private MetaDataUtil()
	{
	}

	/** The table's definition from the catalog, or null when no such table exists. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException
	{
		if (tableName == null)
		{
			return null;
		}
		String key = tableName.toLowerCase();
		if (!schemaSpellingsRead)
		{
			readSchemaSpellings();
		}
		if (!tableName.equals(key))
		{
			SPELLINGS.putIfAbsent(key, tableName);
		}
		Object[] cached = CACHE.get(key);
		if (cached != null && System.currentTimeMillis() - (Long) cached[1] < TTL_MILLIS)
		{
			return (TableDefinition) cached[0];
		}
		try
		{
			TableDefinition td = load(tableName);
			if (td != null)
			{
				CACHE.put(key, new Object[]{td, System.currentTimeMillis()});
			}
			else
			{
				CACHE.remove(key);
			}
			return td;
		}
		catch (SQLException e)
		{
			throw new MetaDataException("Cannot read the definition of " + tableName + ": " + e.getMessage(), e);
		}
	}

	/** Like getTableDefinitionByName, but null also when the catalog cannot be read. */
	public static TableDefinition lookup(String tableName)
	{
		try
		{
			return getTableDefinitionByName(tableName);
		}
		catch (MetaDataException e)
		{
			LOGGER.log(Level.FINE, e.getMessage(), e);
			return null;
		}
	}

	/** Forgets a cached definition (after CREATE, ALTER or DROP); null forgets all. */
	public static void invalidate(String tableName)
	{
		if (tableName == null)
		{
			CACHE.clear();
		}
		else
		{
			CACHE.remove(tableName.toLowerCase());
		}
	}

	/** Name of a table or column definition as the catalog holds it, or null. */
	public static String catalogName(Object definition)
	{
		return CATALOG_NAMES.get(definition);
	}

	/** PostgreSQL type of a column definition. */
	public static String pgType(ColumnDefinition cd)
	{
		return DataTypes.pgTypeOf(cd.getDataType(), cd.getMaxLength());
	}

	public static PiiValueHandler getPiiValueHandler()
	{
		return PII_VALUE_HANDLER;
	}

	/** Converts a text value to the Java type of a java.sql.Types type. */
	public static Object convert(String value, int sqlType) throws MetaDataException
	{
		if (value == null)
		{
			return null;
		}
		Object o = DataTypes.coerce(value, sqlType);
		if (o == value && sqlType != java.sql.Types.VARCHAR && sqlType != java.sql.Types.CHAR && sqlType != java.sql.Types.OTHER
				&& sqlType != java.sql.Types.LONGVARCHAR)
		{
			throw new MetaDataException("Cannot convert '" + value + "' to type " + sqlType);
		}
		return o;
	}

	/** Converts a text value to the Java type of a framework type name (BIGINT, CHAR, ...). */
	public static Object convert(String value, String dataType) throws MetaDataException
	{
		return convert(value, DataTypes.sqlTypeOf(dataType));
	}

	private static TableDefinition load(String tableName) throws SQLException
	{
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			long oid;
			String relname;
			try (PreparedStatement ps = c.prepareStatement("SELECT c.oid, c.relname FROM pg_class c WHERE lower(c.relname) = lower(?)"
					+ " AND c.relkind IN ('r', 'p', 'v', 'm', 'f') AND pg_table_is_visible(c.oid) ORDER BY (c.relname = lower(?)) DESC LIMIT 1"))
			{
				ps.setString(1, tableName);
				ps.setString(2, tableName);
				try (ResultSet rs = ps.executeQuery())
				{
					if (!rs.next())
					{
						return null;
					}
					oid = rs.getLong(1);
					relname = rs.getString(2);
				}
			}
			TableDefinition td = new TableDefinition();
			td.setTableName(tableName);
			CATALOG_NAMES.put(td, relname);
			Map<Integer, String> attNames = new java.util.HashMap<>();
			try (PreparedStatement ps = c.prepareStatement("SELECT a.attnum, a.attname, t.typname, a.atttypmod, a.attnotnull,"
					+ " pg_get_expr(d.adbin, d.adrelid), a.attidentity, pg_get_serial_sequence(quote_ident(n.nspname) || '.' || quote_ident(?), a.attname),"
					+ " col_description(a.attrelid, a.attnum)"
					+ " FROM pg_attribute a JOIN pg_type t ON t.oid = a.atttypid JOIN pg_class cl ON cl.oid = a.attrelid"
					+ " JOIN pg_namespace n ON n.oid = cl.relnamespace"
					+ " LEFT JOIN pg_attrdef d ON d.adrelid = a.attrelid AND d.adnum = a.attnum"
					+ " WHERE a.attrelid = ? AND a.attnum > 0 AND NOT a.attisdropped ORDER BY a.attnum"))
			{
				ps.setString(1, relname);
				ps.setLong(2, oid);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						String att = rs.getString(2);
						attNames.put(rs.getInt(1), att);
						ColumnDefinition cd = new ColumnDefinition();
						cd.setTableName(tableName);
						cd.setColumnName(displayName(att));
						String typ = rs.getString(3);
						cd.setDataType(DataTypes.dataTypeOfPg(typ));
						int mod = rs.getInt(4);
						if (("varchar".equals(typ) || "bpchar".equals(typ)) && mod > 4)
						{
							cd.setMaxLength(mod - 4);
						}
						cd.setNullable(!rs.getBoolean(5));
						String def = rs.getString(6);
						String identity = rs.getString(7);
						String seq = rs.getString(8);
						cd.setDescription(rs.getString(9));
						boolean generated = (identity != null && !identity.isEmpty()) || (def != null && def.toLowerCase().startsWith("nextval("));
						if (generated)
						{
							UniqueValueGeneration uvg = new UniqueValueGeneration();
							uvg.setNameColumn(cd.getColumnName());
							if (seq != null)
							{
								uvg.setGeneratorName(seq.contains(".") ? seq.substring(seq.indexOf('.') + 1) : seq);
								uvg.setNextValueExpression("nextval('" + seq.replace("'", "''") + "')");
							}
							else
							{
								uvg.setGeneratorName(tableName + "." + cd.getColumnName());
								uvg.setNextValueExpression(def);
							}
							cd.setUniqueValueGeneration(uvg);
						}
						else if (def != null)
						{
							cd.setDefaultValue(def);
						}
						CATALOG_NAMES.put(cd, att);
						td.addColumnDefinition(cd);
					}
				}
			}
			try (PreparedStatement ps = c.prepareStatement("SELECT con.conname, con.contype, con.conkey, fc.relname, con.confkey, con.confdeltype, con.confrelid"
					+ " FROM pg_constraint con LEFT JOIN pg_class fc ON fc.oid = con.confrelid"
					+ " WHERE con.conrelid = ? AND con.contype IN ('p', 'f', 'u') ORDER BY con.conname"))
			{
				ps.setLong(1, oid);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						String name = rs.getString(1);
						String type = rs.getString(2);
						Integer[] keys = (Integer[]) toIntegers(rs.getArray(3));
						if ("p".equals(type))
						{
							PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
							pk.setName(name);
							pk.setTableName(tableName);
							for (Integer k : keys)
							{
								pk.addColumnName(displayName(attNames.get(k)));
							}
							td.setPrimaryKey(pk);
						}
						else if ("u".equals(type))
						{
							IndexDefinition idx = new IndexDefinition();
							idx.setName(name);
							idx.setUnique(true);
							for (Integer k : keys)
							{
								idx.addColumn(displayName(attNames.get(k)));
							}
							td.addIndex(idx);
						}
						else
						{
							ForeignKeyDefinition fk = new ForeignKeyDefinition();
							fk.setName(name);
							fk.setSlaveTableName(tableName);
							fk.setMasterTableName(spelling(rs.getString(4)));
							Integer[] fkeys = (Integer[]) toIntegers(rs.getArray(5));
							Map<Integer, String> masterAtts = attributeNames(c, rs.getLong(7));
							for (int i = 0; i < keys.length; i++)
							{
								fk.addColumnPair(displayName(attNames.get(keys[i])), displayName(masterAtts.get(fkeys[i])));
							}
							String del = rs.getString(6);
							fk.setOnDelete("c".equals(del) ? "CASCADE" : "n".equals(del) ? "SET NULL" : "r".equals(del) ? "RESTRICT" : "NO ACTION");
							td.addForeignKey(fk);
						}
					}
				}
			}
			// plain (non-unique-constraint, non-primary) indexes
			try (PreparedStatement ps = c.prepareStatement("SELECT ic.relname, i.indisunique, i.indkey::int2[] FROM pg_index i JOIN pg_class ic ON ic.oid = i.indexrelid"
					+ " WHERE i.indrelid = ? AND NOT i.indisprimary"
					+ " AND NOT EXISTS (SELECT 1 FROM pg_constraint con WHERE con.conindid = i.indexrelid AND con.contype IN ('p', 'u'))"
					+ " ORDER BY ic.relname"))
			{
				ps.setLong(1, oid);
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						IndexDefinition idx = new IndexDefinition();
						idx.setName(rs.getString(1));
						idx.setUnique(rs.getBoolean(2));
						for (Integer k : (Integer[]) toIntegers(rs.getArray(3)))
						{
							if (k != null && k > 0)
							{
								idx.addColumn(displayName(attNames.get(k)));
							}
						}
						td.addIndex(idx);
					}
				}
			}
			return td;
		}
	}

	private static Map<Integer, String> attributeNames(Connection c, long relOid) throws SQLException
	{
		Map<Integer, String> names = new java.util.HashMap<>();
		try (PreparedStatement ps = c.prepareStatement("SELECT attnum, attname FROM pg_attribute WHERE attrelid = ? AND attnum > 0"))
		{
			ps.setLong(1, relOid);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					names.put(rs.getInt(1), rs.getString(2));
				}
			}
		}
		return names;
	}

	private static Object toIntegers(java.sql.Array array) throws SQLException
	{
		Object a = array.getArray();
		if (a instanceof Integer[])
		{
			return a;
		}
		if (a instanceof Short[])
		{
			Short[] s = (Short[]) a;
			Integer[] r = new Integer[s.length];
			for (int i = 0; i < s.length; i++)
			{
				r[i] = s[i] == null ? null : s[i].intValue();
			}
			return r;
		}
		Object[] o = (Object[]) a;
		Integer[] r = new Integer[o.length];
		for (int i = 0; i < o.length; i++)
		{
			r[i] = o[i] == null ? null : ((Number) o[i]).intValue();
		}
		return r;
	}

	/** The table name as the code spells it (the catalog holds it in lower case). */
	public static String spelling(String catalogTableName)
	{
		if (!schemaSpellingsRead)
		{
			readSchemaSpellings();
		}
		String s = SPELLINGS.get(catalogTableName.toLowerCase());
		return s != null ? s : catalogTableName;
	}

	private static synchronized void readSchemaSpellings()
	{
		if (schemaSpellingsRead)
		{
			return;
		}
		schemaSpellingsRead = true;
		try (java.io.InputStream in = MetaDataUtil.class.getResourceAsStream("/db/ueba-schema.sql"))
		{
			if (in == null)
			{
				return;
			}
			String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?([A-Za-z_][A-Za-z0-9_]*)").matcher(text);
			while (m.find())
			{
				SPELLINGS.putIfAbsent(m.group(1).toLowerCase(), m.group(1));
			}
		}
		catch (java.io.IOException e)
		{
			LOGGER.log(Level.FINE, "schema script", e);
		}
	}

	/** Catalog names are folded to lower case; the code writes them in upper case. */
	private static String displayName(String catalogName)
	{
		if (catalogName == null)
		{
			return null;
		}
		return catalogName.equals(catalogName.toLowerCase()) ? catalogName.toUpperCase() : catalogName;
	}
}
