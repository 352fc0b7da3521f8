/*
 * Two independent halves with no shared state. escapeImportString writes the fields of a load
 * file. loadDataQuery builds a COPY ... FROM STDIN statement and streams that file through the
 * driver's CopyManager on a connection from RelationalAPI. getUpdateQuery only assembles SQL text
 * for the caller to run.
 */
package com.zoho.za.ueba.common.api.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyManager;

/**
 * PostgreSQL's bulk SQL: files in COPY's text format (tab-separated, backslash escapes, UTF-8)
 * streamed in through the JDBC driver's COPY support, and UPDATE ... FROM for temp tables.
 */
public class PostgresQueryGenerator implements QueryGenerator
{
	@Override
	public String getFieldDelimiter()
	{
		return "\t";
	}

	@Override
	public String getHexPrepender()
	{
		// bytea input in hex form; the backslash itself is escaped for COPY's text format
		return "\\\\x";
	}

	@Override
	public String getFileEncoding()
	{
		return "UTF-8";
	}

	@Override
	public String escapeImportString(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length() + 8);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			// Backslash is COPY's escape character, so it is doubled; tab, newline and carriage
			// return become escape sequences so they cannot end a field or a row.
			case '\\':
				escaped.append("\\\\");
				break;
			case '\t':
				escaped.append("\\t");
				break;
			case '\n':
				escaped.append("\\n");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	private static String quoteLiteral(String text)
	{
		// Inside an E'' string a backslash escapes, so it is doubled, and a quote is doubled; a
		// real tab delimiter passes through as the tab character itself.
		return "E'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	@Override
	public Boolean loadDataQuery(String tableName, String columnOrder, String filePath, String delimiter, String nullString, String encoding)
	{
		StringBuilder sql = new StringBuilder("COPY ").append(tableName);
		if (columnOrder != null && !columnOrder.trim().isEmpty())
		{
			sql.append(" (").append(columnOrder).append(")");
		}
		sql.append(" FROM STDIN WITH (FORMAT text, DELIMITER ").append(quoteLiteral(delimiter == null ? getFieldDelimiter() : delimiter));
		// Without a NULL option, COPY's text format reads \N as NULL.
		if (nullString != null)
		{
			sql.append(", NULL ").append(quoteLiteral(nullString));
		}
		sql.append(")");
		Connection connection = null;
		// The reader opens before a connection is taken, so a missing file fails without holding a
		// connection; a null encoding falls back to UTF-8.
		try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(filePath)), Charset.forName(encoding == null ? getFileEncoding() : encoding)))
		{
			connection = RelationalAPI.getInstance().getConnection();
			// Throws, and so yields false, when the connection is not a PostgreSQL driver
			// connection.
			CopyManager copyManager = connection.unwrap(PGConnection.class).getCopyAPI();
			long rows = copyManager.copyIn(sql.toString(), reader);
			LogWriter.ADSYNC.fine("PostgresQueryGenerator.loadDataQuery: " + rows + " rows into " + tableName);
			return true;
		}
		catch (Exception e)
		{
			LogWriter.ADSYNC.severe("PostgresQueryGenerator.loadDataQuery " + tableName + " from " + filePath + ": " + LogWriter.getStackTrace(e));
		}
		finally
		{
			// The try-with-resources covers only the reader, so the connection is closed here.
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			}
		}
		return false;
	}

	@Override
	public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String joinCondition, String extraCondition)
	{
		// Null instead of SQL with an empty SET, or with no WHERE that would update every row.
		if (columns == null || columns.isEmpty() || joinCondition == null || joinCondition.trim().isEmpty())
		{
			return null;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(targetTableName).append(" SET ");
		for (int i = 0; i < columns.size(); i++)
		{
			if (i > 0)
			{
				sql.append(", ");
			}
			// Columns [A, B] with temp table T give "A = T.A, B = T.B".
			sql.append(columns.get(i)).append(" = ").append(tempTableName).append(".").append(columns.get(i));
		}
		sql.append(" FROM ").append(tempTableName).append(" WHERE ").append(joinCondition);
		if (extraCondition != null && !extraCondition.trim().isEmpty())
		{
			// The parentheses keep an OR inside extraCondition from bypassing the join condition.
			sql.append(" AND (").append(extraCondition).append(")");
		}
		return sql.toString();
	}
}
