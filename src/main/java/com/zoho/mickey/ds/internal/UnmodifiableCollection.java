/*
 * Builds read-only views that join collections end to end without copying them. A null element or
 * an empty first collection needs no joining and gets Collections.unmodifiableCollection;
 * otherwise ZippedCollection walks the sources in order through a lazy iterator chain, and the
 * mutators inherited from AbstractCollection reject changes.
 */
package com.zoho.mickey.ds.internal;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.function.Consumer;

import org.apache.commons.collections4.iterators.LazyIteratorChain;

public final class UnmodifiableCollection {

    public static <T> Collection<T> asUnmodifiableCollection(final T element, final Collection<T> collection) {
        return element == null ?
                Collections.unmodifiableCollection(collection) :
                flatZip(Collections.singleton(element), collection);
    }

    public static <T> Collection<T> asUnmodifiableCollection(
            final Collection<T> collection1, final Collection<T> collection2) {
        return collection1.isEmpty() ?
                Collections.unmodifiableCollection(collection2) :
                flatZip(collection1, collection2);
    }

    @SafeVarargs
    public static <T> Collection<T> flatZip(final Collection<T>... collections) {
        return new ZippedCollection<>(collections);
    }

    private UnmodifiableCollection() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    private static class ZippedCollection<E> extends AbstractCollection<E> {

        private final Collection<E>[] collections;

        /**
         * Summed once in the constructor; size() reports this total rather than recounting the
         * sources.
         */
        private final int size;

        private ZippedCollection(final Collection<E>[] collections) {
            this.collections = collections;

            int size = 0;

            for (final Collection<E> collection : collections) {
                size += collection.size();
            }

            this.size = size;
        }

        @Override
        public Iterator<E> iterator() {
            // Each call builds a fresh chain, so separate iterations are independent.
            final LazyIteratorChain<E> iteratorChain = new LazyIteratorChain<E>() {
                @Override
                protected Iterator<? extends E> nextIterator(final int count) {
                    // LazyIteratorChain passes a count starting at 1; returning null ends the
                    // chain. Sources are wrapped unmodifiable, so remove() throws instead of
                    // deleting from them.
                    return count <= collections.length ? Collections.unmodifiableCollection(collections[count - 1]).iterator() : null;
                }
            };

            return iteratorChain;
        }

        @Override
        public void forEach(final Consumer<? super E> action) {
            for (final Collection<E> collection : collections) {
                collection.forEach(action);
            }
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }

            if (o instanceof Collection) {
                final Collection<?> other = ((Collection<?>) o);
                return other.size() == size && containsAll(other);
            }

            return false;
        }

        @Override
        public int hashCode() {
            int h = 0;

            for (final E obj : this) {
                if (obj != null) {
                    h += obj.hashCode();
                }
            }

            return h;
        }

    }

}
