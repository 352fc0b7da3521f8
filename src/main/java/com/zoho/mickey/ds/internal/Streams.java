/*
 * Small helpers that build, join and take apart streams, skipping the concat when one side is
 * empty or null and choosing a sized or unsized spliterator for iterators.
 */
package com.zoho.mickey.ds.internal;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class Streams {

    public static <T> Stream<T> merge(final Collection<T> collection, final Stream<T> stream) {
        return collection.isEmpty() ? stream : Stream.concat(collection.stream(), stream);
    }

    public static <T> Stream<T> merge(final Collection<T> collection1, final Collection<T> collection2) {
        return collection1.isEmpty() ? collection2.stream() : Stream.concat(collection1.stream(), collection2.stream());
    }

    /**
     * A null element is left out rather than streamed as null.
     */
    public static <T> Stream<T> merge(final T element, final Collection<T> collection) {
        return element == null ? collection.stream() : Stream.concat(Stream.of(element), collection.stream());
    }

    public static <T> Stream<T> stream(final T value) {
        return value == null ? Stream.empty() : Stream.of(value);
    }

    /**
     * A Collection uses its own stream, which knows its size; other iterables fall back to their
     * spliterator.
     */
    public static <T> Stream<T> stream(final Iterable<T> iterable) {
        return iterable instanceof Collection ?
                ((Collection<T>) iterable).stream() :
                StreamSupport.stream(iterable.spliterator(), false);
    }

    public static <T> Stream<T> stream(final Iterator<T> iterator) {
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(iterator, Spliterator.IMMUTABLE | Spliterator.NONNULL), false);
    }

    /**
     * A positive count gives a sized spliterator; zero or a negative count falls back to the
     * unsized one, so the iterator is streamed either way.
     */
    public static <T> Stream<T> stream(final Iterator<T> iterator, final long count) {
        if (count > 0) {
            return StreamSupport.stream(
                    Spliterators.spliterator(iterator, count, Spliterator.IMMUTABLE | Spliterator.NONNULL), false);
        }

        return stream(iterator);
    }

    /**
     * The reduction keeps the right operand each time, so the last element survives; an empty
     * stream gives an empty Optional.
     */
    public static <T> Optional<T> findLast(final Stream<T> stream) {
        return stream.reduce((a, b) -> b);
    }

    public static <T> Stream<T> nestedStream(final Iterable<? extends Collection<T>> iterable) {
        return stream(iterable).flatMap(Collection::stream);
    }

    /**
     * Consumes the stream through its iterator, so the original must not be reused. The processor
     * sees the first element untransformed, and the returned stream starts with the transformer's
     * result, then lazily continues the iterator. Example: for 1, 2, 3 with processor x -> x * 10
     * and transformer x -> x + 1, the pair holds a stream of 2, 2, 3 and the value 10.
     */
    public static <T, R> ImmutablePair<Stream<T>, R> peekFirst(
            Stream<T> stream, final Function<T, R> elementProcessor, final Function<T, T> transformer) {
        final Iterator<T> iterator = stream.iterator();

        if (iterator.hasNext()) {
            T first = iterator.next();
            final R element = elementProcessor.apply(first);
            first = transformer.apply(first);
            stream = Stream.concat(Stream.of(first), stream(iterator));
            return ImmutablePair.of(stream, element);
        }

        // An empty stream still calls the processor, with null, so the processor must accept null.
        return ImmutablePair.of(Stream.empty(), elementProcessor.apply(null));
    }

    private Streams() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
