/*
 * Slices the filtered rows into one page at offset. Every navigation value comes from offset,
 * pageSize and the filtered count, not from total.
 */
package com.quameren.dashboard.sdk

class CollectionResult(
    val filtered: List<CollectionRow>,
    val offset: Int,
    val pageSize: Int,
    val total: Int,
) {
    val filteredCount: Int get() = filtered.size
    val page: List<CollectionRow> get() = filtered.drop(offset).take(pageSize)
    val hasPrevious: Boolean get() = offset > 0
    val hasNext: Boolean get() = offset + pageSize < filteredCount
    val previousOffset: Int get() = (offset - pageSize).coerceAtLeast(0)
    val nextOffset: Int get() = offset + pageSize
    /**
     * For example, offset 100, pageSize 50 and 120 filtered rows give indexes 101–120, and no next
     * page.
     */
    val firstIndex: Int get() = if (filteredCount == 0) 0 else offset + 1
    val lastIndex: Int get() = (offset + pageSize).coerceAtMost(filteredCount)
}
