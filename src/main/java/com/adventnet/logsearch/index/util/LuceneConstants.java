/*
 * Shared Lucene analyzers and search option enums used by searching code.
 */
package com.adventnet.logsearch.index.util;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cjk.CJKAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;

/**
 * Default Constants used for searching
 *
 */
public class LuceneConstants {
    /**
     * One static instance, which the wrapper below also reuses.
     */
    @Deprecated
    public static final Analyzer CJK_ANALYZER = new CJKAnalyzer();
    /**
     * With no per-field map given, the wrapper applies the CJK analyzer above to every field.
     */
    @Deprecated
    public static final Analyzer PER_FIELD_ANALYZER = new PerFieldAnalyzerWrapper(CJK_ANALYZER);

    @Deprecated
    public enum SearchCount { NO, EXACT, APPROX }
    public enum ResultFormat { LIST_OF_LIST, LIST_OF_MAP, @Deprecated LOGTYPE_MAP }
}
