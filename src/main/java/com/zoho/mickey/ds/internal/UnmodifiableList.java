/*
 * Builds read-only List views over arrays, lists, position/value pairs or several sources laid end
 * to end, copying the backing data only in asNewList and copyAsList. Every view extends
 * AbstractUnmodifiableList, whose mutators all throw UnsupportedOperationException. Their list
 * iterators are IndexedListIterator instances, which walk a cursor over 0..size-1 and ask an
 * IntFunction for the element at each index. WrappedArray and WrappedList show one replacement
 * value at one position, FlatZippedList and FlatZippedArray turn a flat index into a segment and
 * an offset, and SparseList keeps only the non-null elements with their positions. The views keep
 * references to the caller's arrays and lists, so later changes to those sources show through.
 */
package com.zoho.mickey.ds.internal;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import lombok.NonNull;

import org.apache.commons.collections4.iterators.LazyIteratorChain;

/**
 * Implementation of List interface where the objects share their references internally
 */
public final class UnmodifiableList {

	/**
	 * Runtime class of the JDK wrapper that Collections.unmodifiableList gives a non-RandomAccess
	 * list; lists wrapped around a RandomAccess list get a different JDK class and do not match
	 * it.
	 */
	private static final Class<?> UNMODIFIABLE_LIST_CLASS = Collections.unmodifiableList(new LinkedList<>()).getClass();
	
	/**
	 * Copies the varargs array before wrapping, so later writes to the caller's array do not show
	 * in the returned list.
	 */
	@SafeVarargs
	public static <E> List<E> asNewList(E... values) {
		E[] newValues = Arrays.copyOf(values, values.length);
		return asList(newValues);
	}
	/**
	 * Allocates an array of the runtime type clazz with exactly collection.size() slots, so
	 * toArray can fill it in place and the view's toArray(T[]) keeps that element type.
	 */
	public static <E> List<E> copyAsList(Collection<? extends E> collection, Class<E> clazz) {
		@SuppressWarnings("unchecked")
		E[] array = (E[]) java.lang.reflect.Array.newInstance(clazz, collection.size());
		E[] values = collection.toArray(array);
		return asList(values);
	}
	/**
	 * True for this class's own views and for JDK unmodifiable wrappers of sequential lists such
	 * as a LinkedList.
	 */
	public static boolean isUnmodifiableList(Collection<?> collection) {
		return ( collection instanceof AbstractUnmodifiableList<?> || UNMODIFIABLE_LIST_CLASS.isInstance(collection) );
	}
	/**
	 * A collection already seen as read-only is returned as it is, still shared, with no copy; any
	 * other collection is copied into a fresh array view.
	 */
	public static <E> List<E> copyAsListIfNeeded(Collection<? extends E> collection, Class<E> clazz) {
		return (List<E>) ( isUnmodifiableList(collection) ? collection : copyAsList(collection,clazz) );
	}
	/**
	 * Wraps the given array without copying, so the list and the caller share the array.
	 */
	@SafeVarargs
	public static <E> List<E> asList(E... values) {
		return new UnmodifiableArray<E>(values);
	}
	/**
	 * View that reads like list except that index newPos yields value; list itself is not changed,
	 * and its size and other elements are read live.
	 */
	public static <E> List<E> wrappedList(List<E> list, int newPos, E value) {
		return new WrappedList<E>(list,newPos,value);
	}
	public static <E> List<E> wrappedArray(E[] array, int newPos, E value) {
		return new WrappedArray<E>(array,newPos,value);
	}

	/**
	 * Views the lists end to end, e.g. [a,b] and [c] read as [a,b,c]; the total size is summed
	 * once, when the view is built.
	 */
	@SafeVarargs
	public static <E> List<E> flatZipList(List<E>... lists) {
		return new FlatZippedList<>(lists);
	}
	@SafeVarargs
	public static <E> List<E> flatZipArray(E[]... values) {
		return new FlatZippedArray<>(values);
	}
	/**
	 * Calls function once for each index 0..size-1 right away and stores only the non-null
	 * results.
	 */
	public static <E> List<E> sparseList(int size, IntFunction<E> function) {
		return new SparseList<>(size,function);
	}
	/**
	 * columnIndexes becomes the key array as it is, and get binary-searches it, so it has to
	 * ascend and line up with values.
	 */
	public static <E> List<E> sparseList(int size, int[] columnIndexes, E[] values) {
		return new SparseList<>(size,columnIndexes,values);
	}

	/**
	 * Rejects only an index at or past size; callers pass the size of their own view.
	 */
	private static void rangeCheck(int index, int size) {
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
	}

	/**
	 * Raised by elementData when an index passes the bounds check but no segment holds it, which
	 * needs the segments to now sum to fewer elements than the size recorded at construction.
	 */
	private static IllegalStateException shouldNotBeReachable(final int columnIndex) {
		return new IllegalStateException("This location should not be reachable. Check for index ["+columnIndex+"]");
	}
	
	private static UnsupportedOperationException modificationNotSupported() {
		return new UnsupportedOperationException("Modification not supported for this list");
	}

	/**
	 * Array view with a single overlaid element; toArray writes at newPos, so it needs 0 <= newPos
	 * < array.length.
	 */
	private static class WrappedArray<E> extends AbstractUnmodifiableList<E> {
		final private E[] array;
		final private int newPos;
		final private E value;
		WrappedArray (E[] array, int newPos, E value) {
			this.array = array ;
			this.newPos = newPos ;
			this.value = value ;
		}

		@Override
		public int size() {
			return array.length;
		}
		@Override
		public boolean isEmpty() {
			return array.length == 0 ;
		}
		@Override
		public boolean contains(Object o) {
			return indexOf(o) >= 0;
		}
		@Override
		public Object[] toArray() {
			// Copying first keeps the shared array untouched while the copy gets the overlay.
			Object[] newArray = Arrays.copyOf(array, array.length);
			newArray[newPos] = value ;
			return newArray;
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			// Follows the Collection.toArray contract: a too-small a is replaced by a new array of
			// its runtime type, otherwise the elements are copied in and a null marks the end if
			// room remains; the overlay is then written in either case.
			if (a.length < array.length)
				a = (T[])Arrays.copyOf(array, array.length, a.getClass());
			else {
				System.arraycopy(array, 0, a, 0, array.length);
				if (a.length > array.length)
					a[array.length] = null;
			}
			a[newPos] = (T) value ;
			return a;
		}
		@Override
		public E get(int index) {
			// The real array element at newPos stays hidden, and an index past the end fails on
			// the array access.
			return index == newPos ? value : array[index] ;
		}
		@Override
		public int indexOf(Object o) {
			int size = array.length;
			if (o==null) {
				for (int i = 0; i < size; i++) {
					if ( i == newPos ) {
						if (value == null)
							return i;
					} else {
						if (array[i]==null)
							return i;
					}
				}
			} else {
				for (int i = 0; i < size; i++) {
					if ( i == newPos ) {
						if (o.equals(value))
							return i;
					} else {
						if (o.equals(array[i]))
							return i;
					}
				}
			}
			return -1;		
		}
		@Override
		public int lastIndexOf(Object o) {
			int size = array.length;
			if (o==null) {
				for (int i = size-1; i >= 0; i--) {
					if ( i == newPos ) {
						if (value == null)
							return i;
					} else {
						if (array[i]==null)
							return i;
					}
				}
			} else {
				for (int i = size-1; i >= 0; i--) {
					if ( i == newPos ) {
						if (o.equals(value))
							return i;
					} else {
						if (o.equals(array[i]))
							return i;
					}
				}
			}
			return -1;
		}
		@Override
		public Iterator<E> iterator() {
			return listIterator();
		}
		@Override
		public ListIterator<E> listIterator() {
			return listIterator(0);
		}
		@Override
		public ListIterator<E> listIterator(int index) {
			// The element function mirrors get, so iteration also sees value at newPos.
			return new IndexedListIterator<>( array.length , index , currentIndex -> currentIndex == newPos ? value : array[currentIndex] );
		}
	}

	/**
	 * List-backed twin of WrappedArray; size, isEmpty and every non-overlaid element are read from
	 * list on each call.
	 */
	private static class WrappedList<E> extends AbstractUnmodifiableList<E> {
		final private List<E> list;
		final private int newPos;
		final private E value;
		WrappedList (List<E> list, int newPos, E value) {
			this.list = list ;
			this.newPos = newPos ;
			this.value = value ;
		}

		@Override
		public int size() {
			return list.size();
		}
		@Override
		public boolean isEmpty() {
			return list.isEmpty() ;
		}
		@Override
		public boolean contains(Object o) {
			return indexOf(o) >= 0;
		}
		@Override
		public Object[] toArray() {
			// Collection.toArray() returns a fresh array, so writing the overlay into it leaves
			// list unchanged.
			Object[] array = list.toArray() ;
			array[newPos] = value ;
			return array;
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			// list.toArray(a) may fill and return a itself, and the overlay is then written into
			// that same array.
			T[] array = list.toArray(a);
			array[newPos] = (T) value ;
			return array;
		}
		@Override
		public E get(int index) {
			return index == newPos ? value : list.get(index) ;
		}
		@Override
		public int indexOf(Object o) {
			// Each probe calls list.get(i), so a search costs one get per index and, on a
			// sequential list, each get walks the list.
			int size = list.size() ;
			if (o==null) {
				for (int i = 0; i < size; i++) {
					if ( i == newPos ) {
						if (value == null)
							return i;
					} else {
						if (list.get(i)==null)
							return i;
					}
				}
			} else {
				for (int i = 0; i < size; i++) {
					if ( i == newPos ) {
						if (o.equals(value))
							return i;
					} else {
						if (o.equals(list.get(i)))
							return i;
					}
				}
			}
			return -1;		
		}
		@Override
		public int lastIndexOf(Object o) {
			int size = list.size() ;
			if (o==null) {
				for (int i = size-1; i >= 0; i--) {
					if ( i == newPos ) {
						if (value == null)
							return i;
					} else {
						if (list.get(i)==null)
							return i;
					}
				}
			} else {
				for (int i = size-1; i >= 0; i--) {
					if ( i == newPos ) {
						if (o.equals(value))
							return i;
					} else {
						if (o.equals(list.get(i)))
							return i;
					}
				}
			}
			return -1;
		}
		@Override
		public Iterator<E> iterator() {
			return listIterator();
		}
		@Override
		public ListIterator<E> listIterator() {
			return listIterator(0);
		}
		@Override
		public ListIterator<E> listIterator(int index) {
			// Iteration uses the same overlay rule as get, with the size read when the iterator is
			// created.
			return new IndexedListIterator<> ( list.size() , index , currentIndex -> currentIndex == newPos ? value : list.get(currentIndex) );
		}
	}

	/**
	 * Plain read-only view that holds the given array itself, not a copy.
	 */
	private static class UnmodifiableArray<E> extends AbstractUnmodifiableList<E> {

		private final E[] values;

		@Override
		public int size() {
			return values.length;
		}

		@Override
		public boolean contains(Object o) {
			// ArrayUtils.contains also matches null elements when o is null.
			return org.apache.commons.lang3.ArrayUtils.contains(values, o);
		}

		@Override
		public Object[] toArray() {
			return Arrays.copyOf(values, values.length);
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			// Same contract as Collection.toArray: a new array of a's runtime type when a is too
			// short, otherwise an in-place copy with a null terminator when a is longer.
			int size = values.length;
			if (a.length < size)
				return (T[]) Arrays.copyOf(values, size, a.getClass());
			System.arraycopy(values, 0, a, 0, size);
			if (a.length > size)
				a[size] = null;
			return a;
		}

		@Override
		public E get(int index) {
			rangeCheck(index, size());
			return values[index];
		}

		@Override
		public int indexOf(Object o) {
			return org.apache.commons.lang3.ArrayUtils.indexOf(values, o);
		}

		@Override
		public int lastIndexOf(Object o) {
			return org.apache.commons.lang3.ArrayUtils.lastIndexOf(values, o);
		}

		@Override
		public Iterator<E> iterator() {
			return listIterator();
		}

		@Override
		public ListIterator<E> listIterator() {
			return listIterator(0);
		}

		@Override
		public ListIterator<E> listIterator(int index) {
			return new IndexedListIterator<>(values.length, index, currentIndex -> values[currentIndex]);
		}

		@Override
		public List<E> subList(int fromIndex, int toIndex) {
			// Arrays.asList wraps the same array, so the sublist still reads values live and the
			// unmodifiable wrapper blocks writes through it.
			return Collections.unmodifiableList(Arrays.asList(values)).subList(fromIndex, toIndex);
		}

		@Override
		public Spliterator<E> spliterator() {
			// The spliterator reads the shared array directly.
			return Arrays.spliterator(values);
		}

		@Override
		public void forEach(@NonNull Consumer<? super E> action) {
			for (E value : values)
				action.accept(value);
		}

		UnmodifiableArray(E[] values) {
			this.values = values;
		}
	}

	/**
	 * Stores only non-null elements: the element at position keys[j] is values[j], and every other
	 * position below size reads as null.
	 */
	private static class SparseList<E> extends AbstractUnmodifiableList<E> {

		private final int size;
		// ascending positions of the non-null elements, parallel to values
		private final int[] keys;
		private final Object[] values;

		/**
		 * Collects into temporary lists, using half of size as the starting capacity.
		 */
		public SparseList(int size, IntFunction<E> function) {
			this(size,function,new ArrayList<>(size/2),new ArrayList<>(size/2));
		}

		/**
		 * Keys come out in ascending order because i only grows, which the binary search in get
		 * depends on; function is applied exactly once per index.
		 */
		public SparseList(int size, IntFunction<E> function, List<Integer> keys, List<E> values) {
			this.size = size;
			for (int i = 0; i < size; i++) {
				E value = function.apply(i);
				if ( value != null ) {
					keys.add(i);
					values.add(value);
				}
			}
			int n = keys.size();
			this.keys = new int[n];
			for (int i = 0; i < n; i++)
				this.keys[i]= keys.get(i);
			this.values = values.toArray();
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public boolean isEmpty() {
			return size == 0;
		}

		@Override
		public boolean contains(Object o) {
			// Fewer stored keys than positions means at least one position is null, e.g. size 5
			// with 3 keys, so null is contained.
			if (size != keys.length && o == null)
				return true;
			return org.apache.commons.lang3.ArrayUtils.contains(values, o);
		}

		@Override
		public Object[] toArray() {
			return _toArray(new Object[ size ]);
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			// A large enough a is filled in place; otherwise a new array of the same component
			// type and length size is made.
			if (a.length < size)
				a = (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
			return _toArray(a) ;
		}
		@SuppressWarnings("unchecked")
		private <T> T[] _toArray(T[] a) {
			int j = 0;
			for (int i = 0; i < size; i++)
				a[i] = ( j<keys.length && keys[j] == i ) ? (T) values[j++] : null ;
			return a;
		}

		@SuppressWarnings("unchecked")
		@Override
		public E get(int index) {
			rangeCheck(index, size);
			// binarySearch gives a negative result when index is not a stored key, and that
			// position reads as null.
			int i = Arrays.binarySearch(keys, index);
			return i < 0 ? null : (E) values[i];
		}

		@Override
		public int indexOf(Object o) {
			if (o==null) {
				for (int i = 0, j = 0; i < size; i++)
					if (j >= keys.length || keys[j] != i)
						return j;
					else
						j++ ;
			} else {
				// Positions and keys advance together and o is compared only at stored positions;
				// once the keys run out, the remaining positions are all null and cannot equal a
				// non-null o.
				for (int i = 0, j = 0; i < size; i++) {
					if (j >= keys.length)
						break;
					int key = keys[j];
					if (i == key) {
						Object value = values[j];
						if (o.equals(value))
							return key;
						else
							j++;
					}
				}
			}
			return -1;
		}
		@Override
		public int lastIndexOf(Object o) {
			if (o==null) {
				// From the end, the first position that does not match the current key is a null
				// slot, e.g. size 4, keys [1,3]: 3 matches key 3, then 2 differs from key 1, so
				// the result is 2.
				for (int i = size-1, j = keys.length -1; i >= 0; i--) {
					if (j < 0 || keys[j] != i)
						return i;
					j--;
				}
			} else {
				// A mismatch at the last key (j is 0) leaves no stored entry below it, so the
				// search ends with -1 at once.
				for (int i = size-1, j = keys.length -1; i >= 0; i--) {
					if (j < 0)
						break;
					int key = keys[j];
					if (i == key) {
						Object value = values[j];
						if (o.equals(value))
							return i;
						if (j == 0 )
							return -1;
						else
							j--;
					}
				}
			}
			return -1;
		}
		@Override
		public Iterator<E> iterator() {
			return listIterator();
		}
		@Override
		public ListIterator<E> listIterator() {
			return listIterator(0);
		}

		@Override
		public ListIterator<E> listIterator(int index) {
			// Each step goes through get, so it costs one binary search over keys.
			return new IndexedListIterator<>(size, index, this::get);
		}

		/**
		 * Uses both arrays as they are; keys has to ascend and have the same length as values.
		 */
		protected SparseList(int size, int[] keys, Object[] values) {
			this.size = size;
			this.keys = keys;
			this.values = values;
		}
	}

	/**
	 * Concatenation of lists; null segments are rejected at construction, and the total size is
	 * fixed at that time.
	 */
	private static class FlatZippedList<E> extends AbstractUnmodifiableList<E> {
		private final List<E>[] lists;
		private final int size;
		FlatZippedList(List<E>[] lists) {
			int size = 0 ;
			this.lists = lists ;
			for ( List<E> list : lists ) size += Objects.requireNonNull(list,"List cannot be null").size() ;
			this.size = size;
		}
		@Override
		public int size() {
			return size  ;
		}
		@Override
		public boolean isEmpty() {
			return size == 0 ;
		}
		@Override
		public boolean contains(Object o) {
			for ( List<E> list : lists ) if ( list.contains(o) ) return true ;
			return false;
		}
		@Override
		public Object[] toArray() {
			Object[] array = new Object[ size ];
			// j runs on across segments, so each list's elements follow those of the list before
			// it.
			for ( int i=0, j = 0; i < lists.length ; i++) 
				for (E e : lists[i]) 
					array[j++]= e ;
			return array;
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			// A large enough a is filled in place, starting at index 0.
			if (a.length < size) a = (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
			for ( int i=0, j = 0; i < lists.length ; i++) 
				for (E e : lists[i])  
					a[j++]= (T) e ;
			return a;
		}
		@Override
		public E get(int index) {
			rangeCheck(index, size);
			return elementData(index) ;
		}

		/**
		 * Subtracts each segment's size until the index falls inside one, e.g. sizes 2 and 3 with
		 * index 3: 3 exceeds 1, becomes 1, and the second list's get(1) is returned.
		 */
		private E elementData(int index) {

			int newIndex = index ;
			for ( List<E> list : lists ) {
				if ( newIndex <= list.size() - 1 ) 
					return list.get(newIndex) ;
				newIndex -= list.size() ;
			}
			throw shouldNotBeReachable(index);
		}
		@Override
		public int indexOf(Object o) {
			// accumulate holds the start offset of the current segment, so a hit becomes a flat
			// index.
			int accumulate = 0 ;
			for ( List<E> list : lists ) {
				int indexOf = list.indexOf(o) ;
				if ( indexOf >= 0 )
					return accumulate + indexOf ;
				accumulate += list.size() ;
			}
			return -1 ;
		}
		@Override
		public int lastIndexOf(Object o) {
			// Starting from size and subtracting before the search leaves accumulate at the
			// current segment's start offset.
			int accumulate = size ;
			for ( int i=lists.length - 1 ; i >= 0 ; i-- ) {
				List<E> list = lists[i];
				accumulate -= list.size() ;
				int indexOf = list.lastIndexOf(o) ;
				if ( indexOf >= 0 )
					return accumulate + indexOf ;
			}
			return -1 ;
		}
		@Override
		public Iterator<E> iterator() {
			// Segment iterators are created lazily, each one only when the previous segment is
			// used up.
			return new LazyIteratorChain<E>() {
				// count starts at 1
				@Override
				protected Iterator<? extends E> nextIterator( int count ) {
					// The chain counts from 1, so list count-1 is used. Returning null ends the
					// chain. Lists are wrapped unmodifiable, so remove() throws instead of
					// deleting from them.
					return count <= lists.length ? Collections.unmodifiableList(lists[count-1]).iterator() : null ;
				}
			};
		}
		@Override
		public ListIterator<E> listIterator() {
			return listIterator(0);
		}
		@Override
		public ListIterator<E> listIterator(int index) {
			// Random-access iteration goes through elementData, so each step rescans the segment
			// sizes from the first list.
			return new IndexedListIterator<>( size, index, this::elementData );
		}
		@Override
		public void forEach(@NonNull Consumer<? super E> action) {
			// Hands the action to each list's own forEach, in segment order.
			for ( List<E> list : lists )
				list.forEach(action);
		}
	}

	/**
	 * Array-segment twin of FlatZippedList; the outer array is kept as given and null segments are
	 * rejected when the view is built.
	 */
	private static class FlatZippedArray<E> extends AbstractUnmodifiableList<E> {
		private final E[][] values;
		private final int size;
		FlatZippedArray(E[][] values) {
			int size = 0 ;
			this.values = values ;
			for ( E[] list : values ) size += Objects.requireNonNull(list,"List cannot be null").length ;
			this.size = size;
		}
		@Override
		public int size() {
			return size  ;
		}
		@Override
		public boolean isEmpty() {
			return size == 0 ;
		}
		@Override
		public boolean contains(Object o) {
			for ( E[] list : values ) if ( org.apache.commons.lang3.ArrayUtils.contains(list, o) ) return true ;
			return false;
		}
		@Override
		public Object[] toArray() {
			Object[] a = new Object[ size ];
			for ( int i=0, j = 0; i < values.length ; i++) {
				E[] array = values[i];
				// Copies each segment whole at offset j, then moves j past it.
				System.arraycopy(array, 0, a, j, array.length) ;
				j+= array.length;
			}
			return a;
		}
		@SuppressWarnings("unchecked")
		@Override
		public <T> T[] toArray(T[] a) {
			// A large enough a is filled in place from index 0.
			if (a.length < size) a = (T[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), size);
			for ( int i=0, j = 0; i < values.length ; i++) {
				E[] array = values[i];
				System.arraycopy(array, 0, a, j, array.length) ;
				j += array.length;
			}
			return a;
		}
		@Override
		public E get(int index) {
			rangeCheck(index, size);
			return elementData(index) ;
		}

		/**
		 * Same segment walk as the list version, using array lengths.
		 */
		private E elementData(int index) {

			int newIndex = index ;
			for ( E[] list : values ) {
				if ( newIndex <= list.length - 1 ) 
					return list[newIndex] ;
				newIndex -= list.length ;
			}
			throw shouldNotBeReachable(index);
		}
		@Override
		public int indexOf(Object o) {
			int accumulate = 0 ;
			for ( E[] list : values ) {
				int indexOf = org.apache.commons.lang3.ArrayUtils.indexOf(list, o) ;
				if ( indexOf >= 0 )
					return accumulate + indexOf ;
				accumulate += list.length ;
			}
			return -1 ;
		}
		@Override
		public int lastIndexOf(Object o) {
			int accumulate = size ;
			for ( int i=values.length - 1 ; i >= 0 ; i-- ) {
				E[] list = values[i];
				accumulate -= list.length ;
				int indexOf = org.apache.commons.lang3.ArrayUtils.lastIndexOf(list, o) ;
				if ( indexOf >= 0 )
					return accumulate + indexOf ;
			}
			return -1 ;
		}
		@Override
		public Iterator<E> iterator() {
			return new LazyIteratorChain<E>() {
				// count starts at 1
				@Override
				protected Iterator<? extends E> nextIterator( int count ) {
					// The chain counts from 1, so segment count-1 is used, and returning null ends
					// the chain.
					if ( count <= values.length ) {
						E[] valuesSegment = values[count-1] ;
						// An IndexedListIterator over the segment keeps the array read-only, since
						// its remove throws.
						return new IndexedListIterator<>( valuesSegment.length, 0, idx -> valuesSegment[idx] );
					}
					return null ;
				}
			};
		}
		@Override
		public ListIterator<E> listIterator() {
			return listIterator(0);
		}
		@Override
		public ListIterator<E> listIterator(int index) {
			return new IndexedListIterator<>( size, index, this::elementData );
		}
	
		@Override
		public void forEach(@NonNull Consumer<? super E> action) {
			for ( E[] arr : values )
				for( E e : arr )
					action.accept(e);
		}
	}

	/**
	 * The constructor throws even when reached through reflection.
	 */
	private UnmodifiableList() {
		throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
	}
	
	/**
	 * Cursor iterator: position is the index that next will return, and elements are fetched live
	 * through elementFunction on each call.
	 */
	private static final class IndexedListIterator<E> implements ListIterator<E> {
		
		private final int size;
		private int position;
		private final IntFunction<E> elementFunction;

		IndexedListIterator( int size, int position, IntFunction<E> elementFunction) {
			// position == size is a valid start (end of list, or an empty list)
			if (position > size)
				throw new IndexOutOfBoundsException("Index: "+position+", Size: "+size);
			// size is fixed when the iterator is created, so later changes to the source size are
			// not seen by hasNext.
			this.size = size;
			this.position = position;
			this.elementFunction = elementFunction;
		}

		@Override
		public boolean hasNext() {
			return position < size;
		}

		@Override
		public E next() {
			if (!hasNext()) throw new NoSuchElementException();
			// Post-increment returns the element at the cursor and then moves the cursor past it.
			return elementFunction.apply(position++);
		}

		@Override
		public boolean hasPrevious() {
			return position > 0;
		}

		@Override
		public E previous() {
			if (!hasPrevious()) throw new NoSuchElementException();
			// Pre-decrement moves the cursor back first, so next followed by previous returns the
			// same element.
			return elementFunction.apply(--position);
		}

		@Override
		public int nextIndex() {
			return position;
		}

		@Override
		public int previousIndex() {
			return position - 1;
		}

		@Override
		public void remove() {
			throw modificationNotSupported();
		}

		@Override
		public void set(E e) {
			throw modificationNotSupported();
		}

		@Override
		public void add(E e) {
			throw modificationNotSupported();
		}
	}
	
	/**
	 * Base for every view: each mutator is final and throws, and the RandomAccess marker tells
	 * callers that indexed get is their preferred access.
	 */
	private static abstract class AbstractUnmodifiableList<E> extends AbstractList<E> implements RandomAccess {

		@Override
		public final boolean add(E e) {
			throw modificationNotSupported();
		}
		@Override
		public final boolean remove(Object o) {
			throw modificationNotSupported();
		}
		@Override
		public final boolean addAll(Collection<? extends E> c) {
			throw modificationNotSupported();
		}
		@Override
		public final boolean addAll(int index, Collection<? extends E> c) {
			throw modificationNotSupported();
		}
		@Override
		public final boolean removeAll(Collection<?> c) {
			throw modificationNotSupported();
		}
		@Override
		public final boolean removeIf(Predicate<? super E> filter) {
			throw modificationNotSupported();
		}
		@Override
		public final boolean retainAll(Collection<?> c) {
			throw modificationNotSupported();
		}
		@Override
		public final void replaceAll(UnaryOperator<E> operator) {
			throw modificationNotSupported();
		}
		@Override
		public final void sort(Comparator<? super E> c) {
			throw modificationNotSupported();
		}
		@Override
		public final void clear() {
			throw modificationNotSupported();
		}
		@Override
		public final E set(int index, E element) {
			throw modificationNotSupported();
		}
		@Override
		public final void add(int index, E element) {
			throw modificationNotSupported();
		}
		@Override
		public final E remove(int index) {
			throw modificationNotSupported();
		}
	}
}
