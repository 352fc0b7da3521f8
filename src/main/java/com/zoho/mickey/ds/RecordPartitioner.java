package com.zoho.mickey.ds;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

import lombok.NonNull;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This is a functional interface whose functional method is
 * {@link #get(Record, int, String, Meta)}.
 *
 * @see Record
 * @see Meta
 */
@FunctionalInterface
public interface RecordPartitioner {
    /**
     * Identifies the container to which a single column in a {@link Record} belongs to
     * during a SQL Query.
     *
     * @param record      The instance of {@link Record} for which the partition is being done.
     *                    <p></p>
     *                    This can be used (Ex. get a not-nullable column value), to decide the partition of a nullable-column.
     * @param columnIndex The index of the column whose partition is being done
     * @param columnLabel The label of the column whose partition is being done
     * @param columnMeta  The metadata of the column whose partition is being done
     * @return the name of the container
     */
    String get(Record record, int columnIndex, String columnLabel, Meta columnMeta);

    /**
     * Routes on the column label alone; the record, index and meta are ignored, so equal labels
     * always land in the same container.
     */
    static RecordPartitioner fromName(@NonNull Function<String, String> columnBasedRecordPartitioner) {
        return (r, ci, cl, cm) -> columnBasedRecordPartitioner.apply(cl);
    }

    /**
     * Routes on the column index alone; the record, label and meta are ignored.
     */
    static RecordPartitioner fromIndex(@NonNull IntFunction<String> columnBasedRecordPartitioner) {
        return (r, ci, cl, cm) -> columnBasedRecordPartitioner.apply(ci);
    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * Collects label and index mappings and turns them into a single partitioner; mapping the same
     * label or index again replaces the earlier container.
     */
    class Builder {
        private final Map<String, String> columnNameVsContainer = new HashMap<>();

        public Builder withColumnNames(@NonNull String containerName, @NonNull String... columnNames) {
            return withColumnNames(containerName, Arrays.asList(columnNames));
        }

        public Builder withColumnNames(@NonNull String containerName, @NonNull List<String> columnNames) {
            columnNames.forEach(n -> columnNameVsContainer.put(n, containerName));
            return this;
        }

        /**
         * Keyed by column index, with the container name as the value.
         */
        private final Map<Integer, String> containerVsColumnIndex = new HashMap<>();

        public Builder withColumnIndexes(@NonNull String containerName, int... columnIndexes) {
            return withColumnIndexes(containerName, Arrays.asList(ArrayUtils.toObject(columnIndexes)));
        }

        public Builder withColumnIndexes(@NonNull String containerName, @NonNull List<Integer> columnIndexes) {
            columnIndexes.forEach(n -> containerVsColumnIndex.put(n, containerName));
            return this;
        }

        /**
         * The returned partitioner reads the builder's maps directly, so mappings added after
         * build still take effect.
         */
        public RecordPartitioner build() {
            return (record, columnIndex, columnLabel, columnMeta) -> {
                // A label mapping wins over an index mapping when both match the same column.
                String name = columnNameVsContainer.get(columnLabel);
                if (name != null) {
                    return name;
                }
                name = containerVsColumnIndex.get(columnIndex);
                if (name != null) {
                    return name;
                }
                // A column with neither a label nor an index mapping fails the whole partition
                // instead of falling back to a default container.
                throw new IllegalStateException("No Container Name was given for Column " + columnLabel + " at Index " + columnIndex);
            };
        }
    }
}
