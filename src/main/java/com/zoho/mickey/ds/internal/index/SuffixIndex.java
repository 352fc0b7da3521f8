/*
 * Indexes one string column in a concurrent suffix tree, so ends-with and contains filters are
 * answered from the tree instead of by scanning records. Each tree key is an indexed string, and
 * its value is the list of records sharing that string; the protected get, put and remove hooks
 * let the trie base class maintain those lists. canFilter and the findFirst, findLast and findAll
 * dispatchers accept the same filter types, chosen by the caseSensitive flag, and pass any other
 * filter to the base class. In case-insensitive mode the search text is lowercased before lookup.
 */
package com.zoho.mickey.ds.internal.index;

import com.googlecode.concurrenttrees.common.KeyValuePair;
import com.googlecode.concurrenttrees.radix.node.concrete.SmartArrayBasedNodeFactory;
import com.googlecode.concurrenttrees.suffix.ConcurrentSuffixTree;
import com.googlecode.concurrenttrees.suffix.SuffixTree;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.internal.Streams;
import com.zoho.mickey.ds.internal.Utils;
import com.zoho.mickey.ds.internal.filters.ContainsIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.ContainsIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.ContainsIndex;
import com.zoho.mickey.ds.internal.filters.ContainsName;
import com.zoho.mickey.ds.internal.filters.EndsWithIgnoreCaseIndex;
import com.zoho.mickey.ds.internal.filters.EndsWithIgnoreCaseName;
import com.zoho.mickey.ds.internal.filters.EndsWithIndex;
import com.zoho.mickey.ds.internal.filters.EndsWithName;

import java.util.ArrayList;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * An index backed by {@link SuffixTree}
 */
public final class SuffixIndex extends AbstractTrieIndex {

    /**
     * Builds a single-column index; caseSensitive decides which family of filters it answers, as
     * laid out in canFilter.
     */
    public static SuffixIndex withColumn(int columnIndex, boolean caseSensitive) {
        IndexComputer computer = IndexComputer.withColumn(new int[]{columnIndex});
        return new SuffixIndex(computer, caseSensitive);
    }

    public static SuffixIndex withColumn(String columnName, boolean caseSensitive) {
        IndexComputer computer = IndexComputer.withColumn(new String[]{columnName});
        return new SuffixIndex(computer, caseSensitive);
    }

    /**
     * Maps each indexed string to the records holding it. Unlike a prefix trie, the suffix tree
     * finds keys by any substring or suffix.
     */
    private final SuffixTree<ArrayList<Record>> indexedRecords = new ConcurrentSuffixTree<>(new SmartArrayBasedNodeFactory());

    private SuffixIndex(IndexComputer indexComputer, boolean caseSensitive) {
        super(indexComputer, caseSensitive);
    }

    @Override
    protected ArrayList<Record> getValueForExactKey(String key) {
        return indexedRecords.getValueForExactKey(key);
    }

    @Override
    protected void put(String key, ArrayList<Record> recordList) {
        indexedRecords.put(key, recordList);
    }

    @Override
    protected Iterable<KeyValuePair<ArrayList<Record>>> getAllKeyValuePairs() {
        // Every key contains the empty string, so this returns all key/value pairs in the tree.
        return indexedRecords.getKeyValuePairsForKeysContaining("");
    }

    @Override
    protected void remove(CharSequence key) {
        indexedRecords.remove(key);
    }

    @Override
    public boolean canFilter(Filter filter) {
        // Each mode accepts only one family of filters: a case-sensitive index rejects the
        // ignore-case filters, and a case-insensitive index rejects the plain ones, because its
        // lookups lowercase the search text before matching.
        if (caseSensitive) {
            if (filter instanceof EndsWithIndex) {
                return isIndexed(((EndsWithIndex) filter).columnIndex());
            }
            if (filter instanceof EndsWithName) {
                return isIndexed(((EndsWithName) filter).columnName());
            }
            if (filter instanceof ContainsIndex) {
                return isIndexed(((ContainsIndex) filter).columnIndex());
            }
            if (filter instanceof ContainsName) {
                return isIndexed(((ContainsName) filter).columnName());
            }
        } else {
            // if insensitive then lowercased column value is indexed, therefore we provide filter only for respective case-insensitive lowercased filter
            if (filter instanceof EndsWithIgnoreCaseIndex) {
                return isIndexed(((EndsWithIgnoreCaseIndex) filter).columnIndex());
            }
            if (filter instanceof EndsWithIgnoreCaseName) {
                return isIndexed(((EndsWithIgnoreCaseName) filter).columnName());
            }
            if (filter instanceof ContainsIgnoreCaseIndex) {
                return isIndexed(((ContainsIgnoreCaseIndex) filter).columnIndex());
            }
            if (filter instanceof ContainsIgnoreCaseName) {
                return isIndexed(((ContainsIgnoreCaseName) filter).columnName());
            }}

        // Reached only for filter types not listed above; a listed type on an unindexed column has
        // already returned false without consulting the base class.
        return super.canFilter(filter);
    }

    @Override
    public Optional<Record> findFirst(Filter filter) {
        // These branches mirror canFilter, so every filter accepted there is served from the tree,
        // and anything else goes to the base class.
        if (caseSensitive) {
            {
                if (filter instanceof EndsWithIndex) {
                    return findFirstEndsWith(((EndsWithIndex) filter).endsWith());
                }
                if (filter instanceof EndsWithName) {
                    return findFirstEndsWith(((EndsWithName) filter).endsWith());
                }
                if (filter instanceof ContainsIndex) {
                    return findFirstContains(((ContainsIndex) filter).contains());
                }
                if (filter instanceof ContainsName) {
                    return findFirstContains(((ContainsName) filter).contains());
                }
            }
        } else {
            if (filter instanceof EndsWithIgnoreCaseIndex) {
                return findFirstIgnoreCaseEndsWith(((EndsWithIgnoreCaseIndex) filter).endsWith());
            }
            if (filter instanceof EndsWithIgnoreCaseName) {
                return findFirstIgnoreCaseEndsWith(((EndsWithIgnoreCaseName) filter).endsWith());
            }
            if (filter instanceof ContainsIgnoreCaseIndex) {
                return findFirstIgnoreCaseContains(((ContainsIgnoreCaseIndex) filter).contains());
            }
            if (filter instanceof ContainsIgnoreCaseName) {
                return findFirstIgnoreCaseContains(((ContainsIgnoreCaseName) filter).contains());
            }
        }
        return super.findFirst(filter);
    }

    private Optional<Record> findFirstIgnoreCaseContains(String contains) {
        // Example: a filter text "ELL" becomes "ell", which matches keys such as "hello" and
        // "yellow" when those are the indexed lowercase values.
        return findFirstContains(contains.toLowerCase());
    }

    /**
     * The public entry uses the text unchanged, so on a case-insensitive index the caller must
     * pass lowercase text, or its uppercase characters will not match the keys.
     */
    public Optional<Record> findFirstContains(String contains) {
        // Yields the record lists of every key that has the text as a substring; an empty text
        // matches every key.
        Iterable<ArrayList<Record>> records = indexedRecords.getValuesForKeysContaining(contains);
        // Takes the first record out of the nested lists, or returns an empty Optional when no key
        // matches.
        return Utils.findNestedFirst(records);

    }

    private Optional<Record> findFirstIgnoreCaseEndsWith(String endsWith) {
        return findFirstEndsWith(endsWith.toLowerCase());
    }

    public Optional<Record> findFirstEndsWith(String endsWith) {
        // Suffix match: "lo" selects the key "hello" but not "yellow", whereas a contains search
        // for "ll" selects both.
        Iterable<ArrayList<Record>> records = indexedRecords.getValuesForKeysEndingWith(endsWith);
        return Utils.findNestedFirst(records);
    }

    @Override
    public Optional<Record> findLast(Filter filter) {
        {
            // Uses the same dispatch as findFirst, but each result comes from the end of the
            // matching record lists.
            if (caseSensitive) {
                if (filter instanceof EndsWithIndex) {
                    return findLastEndsWith(((EndsWithIndex) filter).endsWith());
                }
                if (filter instanceof EndsWithName) {
                    return findLastEndsWith(((EndsWithName) filter).endsWith());
                }
                if (filter instanceof ContainsIndex) {
                    return findLastContains(((ContainsIndex) filter).contains());
                }
                if (filter instanceof ContainsName) {
                    return findLastContains(((ContainsName) filter).contains());
                }
            } else {
                if (filter instanceof EndsWithIgnoreCaseIndex) {
                    return findLastIgnoreCaseEndsWith(((EndsWithIgnoreCaseIndex) filter).endsWith());
                }
                if (filter instanceof EndsWithIgnoreCaseName) {
                    return findLastIgnoreCaseEndsWith(((EndsWithIgnoreCaseName) filter).endsWith());
                }
                if (filter instanceof ContainsIgnoreCaseIndex) {
                    return findLastIgnoreCaseContains(((ContainsIgnoreCaseIndex) filter).contains());
                }
                if (filter instanceof ContainsIgnoreCaseName) {
                    return findLastIgnoreCaseContains(((ContainsIgnoreCaseName) filter).contains());
                }
            }
            return super.findLast(filter);
        }
    }

    private Optional<Record> findLastIgnoreCaseEndsWith(String endsWith) {
        return findLastEndsWith(endsWith.toLowerCase());
    }

    public Optional<Record> findLastEndsWith(String endsWith) {
        Iterable<ArrayList<Record>> iterable = indexedRecords.getValuesForKeysEndingWith(endsWith);
        // Returns an empty Optional when no key ends with the text; otherwise returns the last
        // record found across the matching lists.
        return Utils.findNestedLast(iterable);
    }

    private Optional<Record> findLastIgnoreCaseContains(String contains) {
        return findLastContains(contains.toLowerCase());
    }

    public Optional<Record> findLastContains(String contains) {
        Iterable<ArrayList<Record>> iterable = indexedRecords.getValuesForKeysContaining(contains);
        return Utils.findNestedLast(iterable);
    }

    @Override
    public Stream<Record> findAll(Filter filter) {
        {
            // Mirrors findFirst, but streams every record of every matching key instead of
            // returning one.
            if (caseSensitive) {
                if (filter instanceof EndsWithIndex) {
                    return findAllEndsWith(((EndsWithIndex) filter).endsWith());
                }
                if (filter instanceof EndsWithName) {
                    return findAllEndsWith(((EndsWithName) filter).endsWith());
                }
                if (filter instanceof ContainsIndex) {
                    return findAllContains(((ContainsIndex) filter).contains());
                }
                if (filter instanceof ContainsName) {
                    return findAllContains(((ContainsName) filter).contains());
                }
            } else {
                if (filter instanceof EndsWithIgnoreCaseIndex) {
                    return findAllIgnoreCaseEndsWith(((EndsWithIgnoreCaseIndex) filter).endsWith());
                }
                if (filter instanceof EndsWithIgnoreCaseName) {
                    return findAllIgnoreCaseEndsWith(((EndsWithIgnoreCaseName) filter).endsWith());
                }
                if (filter instanceof ContainsIgnoreCaseIndex) {
                    return findAllIgnoreCaseContains(((ContainsIgnoreCaseIndex) filter).contains());
                }
                if (filter instanceof ContainsIgnoreCaseName) {
                    return findAllIgnoreCaseContains(((ContainsIgnoreCaseName) filter).contains());
                }
            }
            return super.findAll(filter);
        }
    }

    private Stream<Record> findAllIgnoreCaseEndsWith(String endsWith) {
        return findAllEndsWith(endsWith.toLowerCase());
    }

    public Stream<Record> findAllEndsWith(String endsWith) {
        Iterable<ArrayList<Record>> iterable = indexedRecords.getValuesForKeysEndingWith(endsWith);
        // Flattens the per-key lists into one stream, so a key shared by three records contributes
        // all three.
        return Streams.nestedStream(iterable);
    }

    private Stream<Record> findAllIgnoreCaseContains(String contains) {
        return findAllContains(contains.toLowerCase());
    }

    public Stream<Record> findAllContains(String contains) {
        Iterable<ArrayList<Record>> iterable = indexedRecords.getValuesForKeysContaining(contains);
        // Applies the same flattening to substring matches; with an empty text this streams every
        // indexed record.
        return Streams.nestedStream(iterable);
    }

    @Override
    protected int sizeOfIndexedRecords() {
        // Counts keys in the tree, one per distinct indexed string; a single key can hold several
        // records.
        return indexedRecords.size();
    }

    @Override
    protected Iterable<ArrayList<Record>> allValues() {
        // The empty string is contained in every key, so this yields the record list of each key.
        return indexedRecords.getValuesForKeysContaining("");
    }
}
