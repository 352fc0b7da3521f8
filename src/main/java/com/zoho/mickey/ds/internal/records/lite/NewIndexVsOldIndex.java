/*
 * Maps a column position in a reordered view to its position in the underlying record.
 */
package com.zoho.mickey.ds.internal.records.lite;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import java.util.List;

@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
class NewIndexVsOldIndex {

    public final int currentIndex;
    public final int originalIndex;

    /**
     * Linear scan that returns the first matching pair's originalIndex, so later duplicates are
     * ignored; it returns -1 when nothing matches, including for an empty list.
     */
    public static int originalIndex(List<NewIndexVsOldIndex> indexes, int currentIndex) {
        for(NewIndexVsOldIndex index: indexes) {
            if(index.currentIndex == currentIndex) {
                return index.originalIndex;
            }
        }
        return -1;
    }

}
