package com.zoho.mickey.ds;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * A resultant is essentially a table which has records and their column-metadata
 * <pre>
 * {@code
 *     Resultant<SomeMeta> resultant;
 *     try (Stream<Record> stream = resultant.stream()) {
 *         stream.forEach(record -> {
 *            // Do something with the record
 *         });
 *     }
 * }
 * </pre>
 *
 * @param <M> Type of the expected meta
 * @see RecordStore
 * @see IndexedStore
 */
public interface Resultant<M> extends AutoCloseable {
    /**
     * An expected associated data with the Stream of records
     *
     * @return information
     */
    M meta();

    /**
     * {@link Record}s are expected to be read only once
     * <pre>
     * {@code
     *     Resultant<SomeMeta> resultant;
     *     resultant.forEach(r -> {});
     *     resultant.forEach(r -> {}); // this may have unknown/undefined behaviour
     * }
     * </pre>
     *
     * @return a stream of records
     * @see Record
     */
    Stream<Record> stream();

    /**
     * Closes the underneath stream and if the {@link #meta()} is instance of {@link AutoCloseable},
     * then it also closes it
     *
     * @implSpec Invoke {@link #close()} on the meta only if it is an instance of {@link AutoCloseable}
     */
    @Override
    void close();

    /**
     * Maps the stream of {@link Record}s
     * <p>
     * Example: {@link java.util.stream.Collectors#groupingBy(Function)} needs to be applied on the stream
     * </p>
     *
     * @param function operation to be applied
     * @param <R>      type of the output
     * @return the output, maybe {@code null}
     */
    default <R> R forAllMap(@NonNull Function<Stream<Record>, R> function) {
        // The stream is closed after the function returns, so the result must not be a lazy view
        // that still reads the stream.
        try (Stream<Record> stream = stream()) {
            return function.apply(stream);
        }
    }

    /**
     * Provides the whole stream of {@link Record}s for a given operation
     * <p>
     * Example: {@link Stream#forEach(Consumer)} needs to be applied on the stream
     * </p>
     *
     * @param consumer operation to be applied
     */
    default void forAll(@NonNull Consumer<Stream<Record>> consumer) {
        // The stream is closed once the consumer returns, so the consumer must not keep it for
        // later use.
        try (Stream<Record> stream = stream()) {
            consumer.accept(stream);
        }
    }

    /**
     * Applies the consumer to every record, then closes the stream even if the consumer throws.
     */
    default void forEach(@NonNull Consumer<Record> consumer) {
        try (Stream<Record> stream = stream()) {
            stream.forEach(consumer);
        }
    }

    /**
     * Runs the collector and closes the stream, even when collecting fails.
     */
    default <R> R collect(@NonNull Collector<Record, ?, R> collector) {
        try (Stream<Record> stream = stream()) {
            return stream.collect(collector);
        }
    }

    /**
     * A convenience method to create {@link Resultant} from any stream
     *
     * @param meta   metadata associated with this Resultant, the Resultant's {@link #close()}
     *               will close this if it is {@link AutoCloseable}
     * @param stream a stream of records {@link Record}
     * @param <M>    type of metadata
     * @return the resultant
     */
    static <M> Resultant<M> of(@NonNull M meta, @NonNull Stream<Record> stream) {
        // Both arguments must be non-null; the returned resultant takes ownership of closing both.
        return new RecordsResultant<>(meta, stream);
    }
}
