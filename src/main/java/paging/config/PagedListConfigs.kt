/*
 * Builds a Paging PagedList.Config where only the page size is required and the other settings
 * derive from it.
 */
package paging.config

import androidx.paging.PagedList

/**
 * For pageSize 20, the defaults give prefetch 20, initial load 60, placeholders on and no size
 * limit.
 */
fun create(
    pageSize: Int,
    prefetchDistance: Int = pageSize,
    enablePlaceholders: Boolean = true,
    initialLoadSizeHint: Int = pageSize * 3,
    maxSize: Int = Integer.MAX_VALUE
): PagedList.Config {
    return PagedList.Config.Builder()
        .setPageSize(pageSize)
        .setPrefetchDistance(prefetchDistance)
        .setEnablePlaceholders(enablePlaceholders)
        .setInitialLoadSizeHint(initialLoadSizeHint)
        .setMaxSize(maxSize)
        .build()
}
