/*
 * Builds stream collectors that turn Record streams into read-only lists, JSON arrays and
 * partitioned maps, or write them into a BulkLoad, an InsertQueryImpl, a CSV Appendable or a JSON
 * Writer. The list and partition collectors first pass each record through
 * Transformers.toInMemory. The writer-based collectors keep their state in the target object or in
 * builder fields, and their combiner throws, so they need a sequential stream. The CSV and JSON
 * builders record in a field that the header has been written, so later collectors built from the
 * same builder instance skip the header.
 */
package com.zoho.mickey.ds;

import com.adventnet.ds.query.BulkLoad;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.google.gson.JsonElement;
import com.google.gson.stream.JsonWriter;
import com.zoho.mickey.ds.internal.MUtils;
import com.zoho.mickey.ds.internal.UnmodifiableList;
import com.zoho.mickey.ds.internal.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Allows to collect Records to collections like Records, Arrays, JSONArray, etc,
 *  writes to Files in different formats like json, csv, InsertQuery, BulkLoad, etc.
 */

public final class RecordCollectors
{
	/**
	 * Collects all the Records from a stream into an unmodifiable list
	 */

	public static Collector<Record, ?, List<Record>> toReadOnlyList()
	{
		// Each record goes through Transformers.toInMemory first and is then gathered by
		// Utils.toUnmodifiableList.
		return Collectors.mapping(Transformers.toInMemory(), Utils.toUnmodifiableList());
	}

	/**
	 * Writes the stream as a JSON object.
	 * Adds {@link Meta} data and the column names before the values of the records.
	 * <code>
	 *   {
		 *     "meta": {
		 *         "datatype": [
		 *             "int",
		 *             "varchar",
		 *             "double"
		 *         ],
		 *         "type": [
		 *             1,
		 *             12,
		 *             8
		 *         ],
		 *         "format": [
		 *             "Number",
		 *             "Text",
		 *             "Number"
		 *         ]
		 *     },
		 *     "keys": [
		 *         "col1",
		 *         "col2",
		 *         "col3"
		 *     ],
		 *     "values": [
		 *         [
		 *             2,
		 *             "20",
		 *             30.0
		 *         ],
		 *         [
		 *             3,
		 *             "40",
		 *             4.0
		 *         ]
		 *     ]
	 *   }
	 *  </code>
	 * 
	 * @param writer The writer to write to
	 * @return A collector to collect records to write to the writer
	 */
	public static <W extends Writer> Collector<Record, ?, W> jsonStream(@NonNull W writer)
	{
		// Uses the builder defaults: identity value transformer, no indent, the meta/keys/values
		// object layout and no periodic flushing.
		return new JsonStreamBuilder<W>(writer).build();
	}

	/**
	 * Used to fine tune the collector to collect to JSON stream. The {@link JsonStreamBuilder} object returned from this method allows to customise various attributes.
	 * @return The builder to tune the output
	 */
	private static <W extends Writer> JsonStreamBuilder<W> jsonStreamBuilder(@NonNull W writer)
	{
		return new JsonStreamBuilder<W>(writer);
	}

	/**
	 * Collects all records to a JSONArray.
	 * @return The JSONArray object after collecting all the records.
	 */

	public static Collector<Record, ?, JSONArray> toJSONArray()
	{
		// One transformer instance is created here and shared by every accumulation of this
		// collector.
		final var transformer = Transformers.toJSONObject();
		BiConsumer<JSONArray, Record> accumulator = ((jsonArray, record) -> jsonArray.put(transformer.apply(record)));
		// Appends the right array's elements to the left one in order, so unlike the writer-based
		// collectors this one can merge partial results from a parallel stream.
		final BinaryOperator<JSONArray> combiner = (left, right) ->
		{
			right.forEach(left::put);
			return left;
		};
		return Collector.of(JSONArray::new,
			accumulator,
			combiner
		);
	}

	/**
	 * Collects Records to a BulkLoad object.
	 * @param bulkLoad
	 * @return BulkLoad object with records are added into it.
	 */

	public static Collector<Record, ?, BulkLoad> writeTo(@NonNull BulkLoad bulkLoad)
	{
		final var consumer = Consumers.writeUsingColumnName(bulkLoad);
		// The supplier hands back the same BulkLoad every time, so the collected result is the
		// object passed in, and merging partial results throws.
		return Collector.of(() -> bulkLoad, (bl, record) -> consumer.accept(record), unsupportedCombiner());
	}

	/**
	 * Collects Records to a CSV stream, using the given format.
	 * @param appendable
	 * @param csvFormat
	 * @return The Appendable given.
	 */

	public static <A extends Appendable> Collector<Record, ?, A> csvStream(@NonNull A appendable, @NonNull CSVFormat csvFormat)
	{
		// Same defaults as csvStreamBuilder with nothing changed: header row written, no periodic
		// flushing, identity transformer.
		return new CSVStreamBuilder<A>(appendable, csvFormat).build();
	}

	public static <A extends Appendable> CSVStreamBuilder<A> csvStreamBuilder(@NonNull A appendable, @NonNull CSVFormat csvFormat)
	{
		return new CSVStreamBuilder<A>(appendable, csvFormat);
	}

	private static <T> BinaryOperator<T> unsupportedCombiner()
	{
		// Collectors that write into one shared target cannot merge two containers, so any combine
		// request fails; a parallel stream can trigger this.
		return (t1, t2) -> {throw new UnsupportedOperationException("Reduce/Combine operation is not supported when using this collector. May occur when using parallel Stream also.");};
	}

	public static Collector<Record, ?, Map<String, List<Record>>> partitioningBy(@NonNull RecordPartitioner recordPartitioner)
	{
		// Each partition is gathered into an ArrayList and wrapped unmodifiable when collection
		// finishes.
		return partitioningBy(recordPartitioner, ArrayList::new, Collections::unmodifiableList);
	}

	public static <A extends Collection<Record>, C> Collector<Record, ?, Map<String, C>> partitioningBy(@NonNull RecordPartitioner recordPartitioner, @NonNull Supplier<A> collectionSupplier,
		@NonNull Function<A, C> collectionFinalizer)
	{
		// The first record fixes the layout: the partitioner names a container for each column,
		// and the columns are grouped into one Record per container. Later records skip the
		// partitioner and are split by the column names of each container's first record. Example:
		// for columns a, b and c, where a and b map to "x" and c to "y", the first record gives x
		// holding {a,b} and y holding {c}.
		BiConsumer<Map<String, A>, Record> accumulator = (map, record) ->
		{
			// An empty map marks the first record; if that record has no columns the map stays
			// empty, and the next record is treated as the first.
			if (map.isEmpty())
			{
				final Map<String, Record.Builder> builderMap = new HashMap<>();
				record.forEach((columnIndex, columnName, meta, value) ->
				{
					final var container = recordPartitioner.get(record, columnIndex, columnName, meta);
					Utils.validateContainer(container);
					// Within one container, columns keep the order in which forEach visited them.
					final var builder = builderMap.computeIfAbsent(container, s -> Record.builder());
					builder.add(meta, columnName, value);
				});
				builderMap.forEach((container, builder) ->
				{
					final var records = collectionSupplier.get();
					records.add(builder.build());
					map.put(container, records);
				});
			}
			else
			{
				map.forEach((container, records) ->
				{
					// The partition's first record is the template, so its column names and meta
					// decide what later rows contain.
					final var prevRecord = Utils.getFirstOrThrow(records);
					final List<String> columnNames = prevRecord.getColumnNames();
					final int count = columnNames.size();
					final Object[] values = new Object[count];
					for (int i = 0; i < count; i++)
					{
						// Values are looked up by name, so each later record must have the
						// template's column names; its other columns are dropped.
						values[i] = record.getObject(columnNames.get(i));
					}
					records.add(prevRecord.with(UnmodifiableList.asList(values)));
				});
			}
		};
		final BinaryOperator<Map<String, A>> combiner = (map1, map2) ->
		{
			// Merge calls the function as (map2's list, map1's list), so for a shared key map1's
			// records are appended after map2's, and the merged result lives in map2.
			map1.forEach((key, records) -> map2.merge(key, records, (records1, records2) ->
			{
				records1.addAll(records2);
				return records1;
			}));
			return map2;
		};
		// Applies collectionFinalizer to every partition and returns an unmodifiable map of the
		// results.
		final Function<Map<String, A>, Map<String, C>> finisher = map ->
		{
			final Map<String, C> result = new HashMap<>();
			map.forEach((s, records) -> result.put(s, collectionFinalizer.apply(records)));
			return Collections.unmodifiableMap(result);
		};
		final Collector<Record, ?, Map<String, C>> collector = Collector.of(HashMap::new, accumulator, combiner, finisher);
		return Collectors.mapping(Transformers.toInMemory(), collector);
	}

	/**
	 * For inserting the records after building into the given InsertQuery
	 * @param insertQuery records to be inserted using the InsertQuery object.
	 * @return null, after inserting the records to the given InsertQuery.
	 */

	public static Collector<Record, ?, Void> insertUsing(@NonNull InsertQueryImpl insertQuery)
	{
		// Rows per batch equal the capacity of the row-value array divided by the column count;
		// for example, 300 value slots and 3 columns give 100 rows.
		final int maxNoOfRows = insertQuery.getRowValues().length / insertQuery.getColumns().length;

		// clearValues after DataAccess.add resets the row count, so the next batch starts empty;
		// checked exceptions are rethrown through MUtils.createRuntimeException.
		final var insert = (Runnable) () ->
		{
			try
			{
				DataAccess.add(insertQuery);
				insertQuery.clearValues();
			}
			catch (Exception e)
			{
				throw MUtils.createRuntimeException(e);
			}
		};
		// There is no per-stream container; all state lives in insertQuery, which is why combining
		// is unsupported.
		final var supplier = (Supplier<Void>) () -> null;
		final var accumulator = (BiConsumer<Void, Record>) (unused, record) ->
		{
			// Values are added in the record's column order, so that order must match the query's
			// columns.
			insertQuery.addValues(record.getValuesAsArray());
			if (insertQuery.getNumberOfRowsAdded() == maxNoOfRows)
			{
				insert.run();
			}
		};
		final var finisher = (Function<Void, Void>) unused ->
		{
			// Inserts the final partial batch; with a capacity of 100, 250 records give two
			// inserts in the accumulator and one of 50 rows here, and an empty stream inserts
			// nothing.
			if (insertQuery.getNumberOfRowsAdded() != 0)
			{
				insert.run();
			}
			return null;
		};
		return Collector.of(supplier, accumulator, unsupportedCombiner(), finisher);
	}

	private RecordCollectors()
	{
		super();
		// Throwing here stops instantiation even through reflection.
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}

	/**
	 * Builder class to tune the collection of Records to a CSV stream. Instance is obtained by calling {@link RecordCollectors#csvStreamBuilder(Appendable, CSVFormat)}
	 */

	public static class CSVStreamBuilder<A extends Appendable>
	{
		private final A appendable;
		private final CSVFormat csvFormat;
		/**
		 * Set to false after the first record is printed, which also affects later collectors
		 * built from this builder.
		 */
		private boolean writeColumnNames = true;
		/**
		 * Zero or a negative value means no flushing between rows; the only flush then happens in
		 * the finisher.
		 */
		private int batch = 0;
		private int countInBatch = 0;
		private ValueTransformer<Object, Object> valueTransformer = ValueTransformer.identity();

		private CSVStreamBuilder(A appendable, CSVFormat csvFormat)
		{
			this.appendable = appendable;
			this.csvFormat = csvFormat;
		}

		/**
		 * Checked when build runs to decide whether flushing is attached, so it must be set before
		 * build.
		 */
		public CSVStreamBuilder<A> batch(int batch)
		{
			this.batch = batch;
			return this;
		}

		public CSVStreamBuilder<A> writeColumnNames(boolean writeColumnNames)
		{
			this.writeColumnNames = writeColumnNames;
			return this;
		}

		/**
		 * Used to set function that can be used to transform the values of the Records
		 *
		 * @param valueTransformer
		 * @return This {@link CSVStreamBuilder} instance.
		 */
		@SuppressWarnings("unchecked")
		public CSVStreamBuilder<A> valueTransformer(@NonNull ValueTransformer<?, ?> valueTransformer)
		{
			// The unchecked cast means the transformer will be handed any column value, whatever
			// its declared type parameters.
			this.valueTransformer = (ValueTransformer<Object, Object>) valueTransformer;
			return this;
		}

		public Collector<Record, ?, A> build()
		{
			// A CSVPrinter whose format declares a header prints that header when it is
			// constructed, which is why the accumulator only prints column names when the format
			// has none.
			Supplier<CSVPrinter> supplier = () ->
			{
				try
				{
					return new CSVPrinter(appendable, csvFormat);
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			};
			BiConsumer<CSVPrinter, Record> accumulator = (csvPrinter, record) ->
			{
				try
				{
					if (this.writeColumnNames)
					{
						// Skipped when the format has its own header, so the output never gets two
						// header rows.
						if (ArrayUtils.isEmpty(csvFormat.getHeader()))
						{
							csvPrinter.printRecord(record.getColumnNames());
						}
						this.writeColumnNames = false;
					}
					// Column indexes are 1-based here.
					for (int i = 1; i <= record.getColumnCount(); i++)
					{
						Object value = record.getObject(i);
						/* Transform the value */
						value = valueTransformer.transform(record, i, record.getColumnName(i), record.getMeta(i), value);
						// Binary values become Base64 text; streams are read fully into memory by
						// IOUtils.toByteArray before encoding.
						if (value instanceof byte[])
						{
							value = Base64.getEncoder().encodeToString(((byte[]) value));
						}
						else if (value instanceof InputStream)
						{
							final byte[] bytes = IOUtils.toByteArray((InputStream) value);
							value = Base64.getEncoder().encodeToString(bytes);
						}
						csvPrinter.print(value);
					}
					csvPrinter.println();
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
			};
			if (batch > 0)
			{
				// Runs after the row is printed; with batch 3 the printer flushes after the 3rd,
				// 6th and later multiples, and the counter is kept on the builder.
				accumulator = accumulator.andThen((csvPrinter, record) ->
				{
					try
					{
						countInBatch++;
						if (countInBatch == this.batch)
						{
							csvPrinter.flush();
							countInBatch = 0;
						}
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
				});
			}
			// Flushes whatever rows remain and returns the original appendable; the printer is not
			// closed, so the appendable stays open for the caller.
			Function<CSVPrinter, A> finisher = csvPrinter ->
			{
				try
				{
					csvPrinter.flush();
				}
				catch (IOException e)
				{
					throw new UncheckedIOException(e);
				}
				return this.appendable;
			};
			return Collector.of(supplier, accumulator, unsupportedCombiner(), finisher);
		}
	}

	/**
	 * Builder class to tune the collection of Records to a JSON stream. Instance is obtained by calling {@link RecordCollectors#jsonStreamBuilder(Writer)}
	 */

	private static class JsonStreamBuilder<W extends Writer>
	{
		private final W writer;
		private ValueTransformer<Object, Object> valueTransformer;
		private boolean indent;
		/**
		 * Decides whether a non-primitive value is written as raw JSON text rather than a quoted
		 * string.
		 */
		private BiPredicate<Meta, Object> isJson;
		private List<String> jsonDataTypes = Arrays.asList("json", "jsonb", "jsonstring");
		private int batch = 0;
		/**
		 * True gives one object with meta, keys and values; false gives an array of objects keyed
		 * by column name.
		 */
		private boolean asJsonObject = true;

		private JsonStreamBuilder(W writer)
		{
			this.valueTransformer = ValueTransformer.identity();
			this.indent = false;
			// org.json and Gson values always count as JSON. Otherwise the lowercased dataType
			// must be in jsonDataTypes, or the format must be exactly "json". That format check is
			// only reached when dataType is non-empty, so a dataType of "JSONB" gives true, but a
			// null dataType with format "json" gives false.
			this.isJson = (meta, result) ->
			{
				if (result instanceof JSONObject)
				{
					return true;
				}
				if (result instanceof JSONArray)
				{
					return true;
				}
				if (result instanceof JsonElement)
				{
					return true;
				}
				String dataType = meta.dataType();
				if (StringUtils.isEmpty(dataType))
				{
					return false;
				}
				dataType = dataType.toLowerCase();
				return "json".equals(meta.format()) || this.jsonDataTypes.contains(dataType);
			};
			this.writer = writer;
		}

		/**
		 * Use to set a function that can transform the values in the Records into JSON compatible values.
		 * @param valueTransformer
		 * @return This {@link JsonStreamBuilder} instance.
		 */
		@SuppressWarnings("unchecked")
		public JsonStreamBuilder<W> transformer(@NonNull ValueTransformer<?, ?> valueTransformer)
		{
			this.valueTransformer = (ValueTransformer<Object, Object>) valueTransformer;
			return this;
		}

		/**
		 * Use to set the predicate that decides whether a value is written as raw JSON.
		 */

		public JsonStreamBuilder<W> isJson(@NonNull BiPredicate<Meta, Object> isJson)
		{
			// Replaces the default predicate entirely, including its checks for org.json and Gson
			// types.
			this.isJson = isJson;
			return this;
		}

		/**
		 * Use to indent json records.
		 */
		public JsonStreamBuilder<W> indent()
		{
			return indent(true);
		}

		public JsonStreamBuilder<W> indent(boolean indent)
		{
			this.indent = indent;
			return this;
		}

		public JsonStreamBuilder<W> batch(int batch)
		{
			this.batch = batch;
			return this;
		}

		public JsonStreamBuilder<W> jsonObject(boolean asJsonObject)
		{
			this.asJsonObject = asJsonObject;
			return this;
		}

		/**
		 * Shared with writeMetaAndHeaders and the finisher, which uses it to know whether the
		 * values array was opened.
		 */
		private boolean needToWriteColumns = true;
		private int countInBatch = 0;

		public Collector<Record, ?, W> build()
		{
			Supplier<JsonWriter> supplier;
			BiConsumer<JsonWriter, Record> accumulator;
			Function<JsonWriter, W> finisher;
			if (this.asJsonObject)
			{
				supplier = () ->
				{
					final JsonWriter jsonWriter = new JsonWriter(this.writer);
					if (indent)
					{
						// Indents with a single space.
						jsonWriter.setIndent(" ");
					}
					try
					{
						// With null serialization on, null column values are written as null
						// instead of dropping the name.
						jsonWriter.setSerializeNulls(true);
						// The outer object is opened here and closed in the finisher.
						jsonWriter.beginObject();
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
					return jsonWriter;
				};
				accumulator = (jsonWriter, record) ->
				{
					try
					{
						// The meta and keys come from the first record only; later records are
						// written as positional arrays under those keys.
						if (this.needToWriteColumns)
						{
							writeMetaAndHeaders(jsonWriter, record);
							this.needToWriteColumns = false;
						}
						jsonWriter.beginArray();
						record.forEach((columnIndex, columnName, meta, value) -> writeAsValue(jsonWriter, record, columnIndex, columnName, meta, value));
						jsonWriter.endArray();
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
				};
				finisher = jsonWriter ->
				{
					try
					{
						// The values array is only opened once a record arrives, so an empty
						// stream produces {}.
						if (!this.needToWriteColumns)
						{
							jsonWriter.endArray();
						}
						jsonWriter.endObject();
						// The writer is flushed but not closed; it is returned to the caller still
						// open.
						jsonWriter.flush();
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
					return this.writer;
				};
			}
			else
			{
				supplier = () ->
				{
					final JsonWriter jsonWriter = new JsonWriter(this.writer);
					if (indent)
					{
						jsonWriter.setIndent(" ");
					}
					try
					{
						jsonWriter.setSerializeNulls(true);
						// In array mode an empty stream produces [].
						jsonWriter.beginArray();
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
					return jsonWriter;
				};
				accumulator = (jsonWriter, record) ->
				{
					try
					{
						jsonWriter.beginObject();
						record.forEach((columnIndex, columnName, meta, value) -> writeAsKeyValue(jsonWriter, record, columnIndex, columnName, meta, value));
						jsonWriter.endObject();
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
				};
				finisher = jsonWriter ->
				{
					try
					{
						jsonWriter.endArray();
						jsonWriter.flush();
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
					return this.writer;
				};
			}

			if (batch > 0)
			{
				// Flushes after every batch-th record, as in the CSV builder; the counter is a
				// builder field.
				accumulator = accumulator.andThen((jsonWriter, record) ->
				{
					try
					{
						countInBatch++;
						if (countInBatch == this.batch)
						{
							jsonWriter.flush();
							countInBatch = 0;
						}
					}
					catch (IOException e)
					{
						throw new UncheckedIOException(e);
					}
				});
			}
			return Collector.of(supplier, accumulator, unsupportedCombiner(), finisher);
		}

		/**
		 * Writes metadata of the columns in the Record and opens the values array as given below
		 * <code>
		 *  "meta":
		 *  {
		 *    "datatype":["int", "varchar","double"],
		 *    "type": [1, 12, 8],
		 *    "format": ["Number", "Text", "Number"]
		 *   },
		 *   "keys": ["col1", "col2", "col3"],
		 *   "values": [
		 * </code>
		 *
		 * @param jsonWriter
		 * @param record
		 * @throws IOException
		 */
		private void writeMetaAndHeaders(JsonWriter jsonWriter, Record record) throws IOException
		{
			// Writes three parallel arrays, in which position i describes column i, taken from the
			// first record's metadata.
			jsonWriter.name("meta");
			jsonWriter.beginObject();
			@SuppressWarnings("All") List<Meta> metas = record.getMeta();
			jsonWriter.name("datatype");
			jsonWriter.beginArray();
			for (final Meta meta : metas)
			{
				jsonWriter.value(meta.dataType());
			}
			jsonWriter.endArray();
			jsonWriter.name("type");
			jsonWriter.beginArray();
			for (final Meta meta : metas)
			{
				jsonWriter.value(meta.type());
			}
			jsonWriter.endArray();
			jsonWriter.name("format");
			jsonWriter.beginArray();
			for (final Meta meta : metas)
			{
				jsonWriter.value(meta.format());
			}
			jsonWriter.endArray();
			jsonWriter.endObject();
			jsonWriter.name("keys");
			final List<String> columnNames = record.getColumnNames();
			jsonWriter.beginArray();
			for (final String columnName : columnNames)
			{
				jsonWriter.value(columnName);
			}
			jsonWriter.endArray();
			// Flushing here pushes the header to the writer before any row values are written.
			jsonWriter.flush();
			jsonWriter.name("values");
			jsonWriter.beginArray();
			this.needToWriteColumns = false;
		}

		private void writeAsKeyValue(JsonWriter jsonWriter, Record record, int columnIndex, String columnName, Meta meta, Object value)
		{
			try
			{
				jsonWriter.name(columnName);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			// Uses the same type handling as array mode, after the column name has been written.
			writeAsValue(jsonWriter, record, columnIndex, columnName, meta, value);
		}

		private void writeAsValue(JsonWriter jsonWriter, Record record, int columnIndex, String columnName, Meta meta, Object value)
		{
			/* Transform the value */
			Object result = this.valueTransformer.transform(record, columnIndex, columnName, meta, value);
			try
			{
				if (result == null)
				{
					jsonWriter.nullValue();
				}
				else if (result instanceof Number)
				{
					jsonWriter.value(((Number) result));
				}
				else if (result instanceof Boolean)
				{
					jsonWriter.value((Boolean) result);
				}
				else if (result instanceof byte[])
				{
					final String val = Base64.getEncoder().encodeToString(((byte[]) result));
					jsonWriter.value(val);
				}
				else if (result instanceof InputStream)
				{
					final byte[] bytes = IOUtils.toByteArray((InputStream) result);
					final String val = Base64.getEncoder().encodeToString(bytes);
					jsonWriter.value(val);
				}
				else if (isJson.test(meta, result))
				{
					jsonWriter.jsonValue(result.toString());
				}
				else
				{
					jsonWriter.value(result.toString());
				}
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
	}
}
