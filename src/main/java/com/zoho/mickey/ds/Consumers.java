package com.zoho.mickey.ds;

import com.adventnet.ds.query.BulkLoad;
import com.zoho.mickey.ds.internal.TextTable;
import com.zoho.mickey.ds.internal.Utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.NonNull;

/**
 * Factory class for {@link RecordConsumer}
 */
public final class Consumers {
	/**
	 * Validates the fields of all records against the first record
	 * 
	 * @return a RecordConsumer that will validate the meta of all records against the first record
	 */
	public static RecordConsumer validateStructure() {
		// The first record seen becomes the reference for every later record; validation compares
		// each new record with that one, since prevRecord is never reassigned after being set.
		class StreamStructureValidator implements RecordConsumer {
			private Record prevRecord;

			@Override
			public void accept(Record record) {
				if (prevRecord == null) {
					prevRecord = record;
				} else {
					// An IllegalArgumentException from the structure check is logged at SEVERE and
					// rethrown, so the stream stops at the first record whose structure differs.
					try {
						Utils.validateStructure(prevRecord, record);
					} catch (IllegalArgumentException e) {
						Logger.getLogger(Consumers.class.getName()).log(Level.SEVERE, "Records present in meta doesnt match with the previous record present in the stream");
						throw e;
					}
				}
			}
		}
		return new StreamStructureValidator();
	}

	/**
	 * Appends the string representation of the records in table to the Appendable
	 * 
	 * @param appendable the appendable where the output will be written
	 * @param header the table header
	 * @param width the maximum width for a column
	 * @return a RecordConsumer that writes the record to the Appendable
	 * @throws NullPointerException if appendable is null String header is null
	 */
	public static RecordConsumer writeAsTextTable(@NonNull Appendable appendable, @NonNull String header, int width) {
		return new TableConsumer(appendable, header, null, width, null);
	}

	/**
	 * Writes the records to the Appendable as a text table
	 * 
	 * @param appendable the appendable where the output will be written
	 * @param header the table header
	 * @param width the maximum width for all columns
	 * @return a RecordConsumer that writes the record to the Appendable
	 * @throws NullPointerException if appendable is null String header is null int[] width is null
	 */
	public static RecordConsumer writeAsTextTable(@NonNull Appendable appendable, @NonNull String header, @NonNull int[] width) {
		return new TableConsumer(appendable, header, null, -1, width);
	}

	/**
	 * Writes the records to the Appendable as a text table
	 * 
	 * @param appendable the appendable where the output will be written
	 * @param header the table header
	 * @param valueTransformer a function that will be used to transform the values before writing to the Appendable
	 * @param width the maximum width for all columns
	 * @return a RecordConsumer that writes the record to the Appendable
	 * @throws NullPointerException if appendable is null String header is null valueTransformer is null
	 */
	public static <T, R> RecordConsumer writeAsTextTable(@NonNull Appendable appendable, @NonNull String header, @NonNull ValueTransformer<T, R> valueTransformer, int width) {
		return new TableConsumer(appendable, header, valueTransformer, width, null);
	}

	/**
	 * Writes the records to the Appendable as a text table
	 * 
	 * @param appendable the appendable where the output will be written
	 * @param header the table header
	 * @param width the maximum width for a column
	 * @param valueTransformer a function that will be used to transform the values before writing to the Appendable
	 * @return a RecordConsumer that writes the record to the Appendable
	 * @throws NullPointerException if appendable is null String header is null valueTransformer is null int[] width is null
	 */
	public static <T, R> RecordConsumer writeAsTextTable(@NonNull Appendable appendable, @NonNull String header, @NonNull ValueTransformer<T, R> valueTransformer, @NonNull int[] width) {
		return new TableConsumer(appendable, header, valueTransformer, -1, width);

	}

	/**
	 * Builds its TextTable lazily from the first record's column names, so the header columns are
	 * fixed by whichever record arrives first.
	 */
	private static class TableConsumer implements RecordConsumer {
		private final Appendable appendable;
		private final String header;
		private final ValueTransformer<Object, Object> valueTransformer;
		/**
		 * Used only when width is null; the per-column width array takes precedence, and the
		 * factories pass -1 here when they supply an array.
		 */
		private final int singleWidth;
		private final int[] width;

		private TextTable textTable;
		private List<String> values;

		@SuppressWarnings("unchecked")
		private TableConsumer(Appendable appendable, String header, ValueTransformer<?, ?> valueTransformer, int singleWidth, int[] width) {
			this.appendable = appendable;
			// A null transformer falls back to identity, so values are printed untransformed.
			this.valueTransformer = valueTransformer == null ? ValueTransformer.identity() : (ValueTransformer<Object, Object>) valueTransformer;
			this.header = header;
			this.singleWidth = singleWidth;
			this.width = width;
		}

		/**
		 * Synchronized because textTable and the shared values buffer are mutated on every call;
		 * concurrent records would otherwise interleave their cells.
		 */
		@Override
		public synchronized void accept(Record record) {
			try {
				if (textTable == null) {
					if (width == null) {
						textTable = TextTable.from(appendable, header, record.getColumnNames(), singleWidth);
					} else {
						textTable = TextTable.from(appendable, header, record.getColumnNames(), width);
					}
					// Sized by the first record's column count and reused for every row to avoid
					// allocating a list per record.
					values = new ArrayList<>(record.getColumnCount());
				}
				
				record.forEach((columnIndex, columnName, meta, value) -> {
					Object newValue = valueTransformer.transform(record, columnIndex, columnName, meta, value);
					values.add(Utils.toPrintableString(newValue, null));
				});
				textTable.push(values).newLine();
				// The buffer must be cleared after each push, or the next row would carry over the
				// previous row's cells.
				values.clear();
			} catch (IOException e) {
				// IOException from the Appendable is wrapped because accept cannot throw checked
				// exceptions.
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Adds the records to the bulk load using column index
	 * 
	 * @param bulkLoad the bulk load the records are written to
	 * @return a RecordConsumer
	 * @throws NullPointerException if bulkLoad is null
	 */
	public static RecordConsumer writeUsingColumnIndex(@NonNull BulkLoad bulkLoad) {
		return new RecordConsumer() {
			@Override
			public synchronized void accept(Record record) {
				// Checked exceptions from setObject are wrapped so they can escape the lambda; the
				// first failing column aborts the record before flush.
				record.forEachColumnIndex((columnIndex, value) -> {
					try {
						bulkLoad.setObject(columnIndex, value);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});

				try {
					// Flushes once per record, after all columns are set.
					bulkLoad.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/**
	 * Adds the records to the bulk load using column name
	 * 
	 * @param bulkLoad the bulk load the records are written to
	 * @return a RecordConsumer
	 * @throws NullPointerException if bulkLoad is null
	 */
	public static RecordConsumer writeUsingColumnName(@NonNull BulkLoad bulkLoad) {
		return new RecordConsumer() {
			@Override
			public synchronized void accept(Record record) {
				// Same flow as the column-index variant, but columns are matched by name.
				record.forEachColumnName((columnName, value) -> {
					try {
						bulkLoad.setObject(columnName, value);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});

				try {
					bulkLoad.flush();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}
	
	private Consumers() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
}
