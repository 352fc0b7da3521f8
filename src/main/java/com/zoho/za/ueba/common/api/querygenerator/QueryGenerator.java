package com.zoho.za.ueba.common.api.querygenerator;

import java.util.List;

/**
 * The database-specific SQL for bulk work: loading a delimited text file into a table and
 * updating a table from its temporary copy, and the text conventions the files are written in.
 */
public interface QueryGenerator
{
	/**
	 * Separator written between the fields of a row.
	 */
	String getFieldDelimiter();

	/**
	 * Prefix that marks a field as hexadecimal binary data.
	 */
	String getHexPrepender();

	/**
	 * Charset the load files are written and read in.
	 */
	String getFileEncoding();

	/**
	 * The value escaped so that it loads back unchanged: the delimiter, line breaks and the
	 * escape character itself cannot end a field or a row.
	 */
	String escapeImportString(String value);

	/**
	 * Loads the file's rows into the table. columnOrder lists the file's columns ("A,B,C"); null
	 * means all columns in table order. nullString is the text that stands for NULL (null: the
	 * database's default); encoding is the file's charset (null: getFileEncoding()). True when
	 * the rows were loaded.
	 */
	Boolean loadDataQuery(String tableName, String columnOrder, String filePath, String delimiter, String nullString, String encoding);

	/**
	 * SQL that copies the columns from the temporary table into the target table for the rows
	 * matched by the join condition, optionally narrowed by extraCondition (null for none).
	 */
	String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String joinCondition, String extraCondition);
}
