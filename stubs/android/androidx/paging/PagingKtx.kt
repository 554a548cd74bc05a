// Stand-in for the paging 2 -ktx artifacts' Config(...) and toLiveData (no registry serves them):
// own code that hands on to the served PagedList.Config.Builder and LivePagedListBuilder.
package androidx.paging

import androidx.lifecycle.LiveData

fun Config(pageSize: Int, prefetchDistance: Int, enablePlaceholders: Boolean, maxSize: Int): PagedList.Config =
    PagedList.Config.Builder()
        .setPageSize(pageSize)
        .setPrefetchDistance(prefetchDistance)
        .setEnablePlaceholders(enablePlaceholders)
        .setMaxSize(maxSize)
        .build()

fun <Key, Value> DataSource.Factory<Key, Value>.toLiveData(config: PagedList.Config): LiveData<PagedList<Value>> =
    LivePagedListBuilder(this, config).build()
