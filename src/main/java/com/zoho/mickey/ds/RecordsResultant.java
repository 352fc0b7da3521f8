package com.zoho.mickey.ds;

import java.util.stream.Stream;

/**
 * An internal implementation of {@link Resultant}
 * <p>
 * This holds
 * <ol>
 *     <li>{@link #meta} - of type {@link M}</li>
 *     <li>{@link #stream} ({@link Stream<Record>})</li>
 * </ol>
 *
 * @param <M> Type of the Meta associated with this {@link RecordsResultant}
 * @see Resultant
 * @see Resultants
 */
class RecordsResultant <M> implements Resultant<M> {
    /**
     * May be null when built through the constructor directly; only Resultant.of rejects null.
     */
    private final M meta;
    private final Stream<Record> stream;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void close() {
        // The stream is closed first; if the meta then fails to close, that checked failure is
        // rethrown unchecked.
        stream.close();
        // META is Closeable
        if (meta instanceof AutoCloseable) {
            try {
                ((AutoCloseable) meta).close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public M meta() {
        return meta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Stream<Record> stream() {
        return stream;
    }

    /**
     * Creates an instance of {@link RecordsResultant} with the given meta and stream
     * <p>
     * The META and the stream are used as is
     *
     * @param meta   META to be associated with this {@link RecordsResultant}
     * @param stream stream to read the Records from
     */
    public RecordsResultant(M meta, Stream<Record> stream) {
        // Both are kept as given; no copy is taken and nothing is read here.
        this.meta = meta;
        this.stream = stream;
    }
}
