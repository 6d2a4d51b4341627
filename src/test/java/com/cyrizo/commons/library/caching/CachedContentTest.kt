/*
 * Tests reading ids cached under the key "k". A CyrizoCacheLoader subclass fetches them as a list,
 * as a limited list or as a single item, and UI observers deliver them and later LiveData changes
 * until removed. cache() stores three "k" rows and one "other" row, so the results show both the
 * key filter and the insertion order.
 */
package com.cyrizo.commons.library.caching

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.cyrizo.internal.db.CommonsDatabase
import com.cyrizo.internal.db.models.CachingEntry
import com.cyrizo.testing.SdkTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import kotlin.concurrent.thread

class CachedContentTest : SdkTest() {

    /**
     * Inserts on a separate thread and joins it, so the rows exist before the test reads them.
     */
    private fun cache() = thread {
        CommonsDatabase.getDatabase(context).cachingEntryDAO()
            .insert(listOf(CachingEntry("k", "c3"), CachingEntry("other", "o"), CachingEntry("k", "c1"), CachingEntry("k", "c2")))
    }.join()

    private class Loader(activity: Activity) : CyrizoCacheLoader<String>(activity) {
        // Ids that don't start with "c" load as null, which is how "x" reaches onNotFound.
        override fun load(id: String?): String? = id?.takeIf { it.startsWith("c") }
        // Limits the list by taking the first ids, so a limit of 2 gives c3, c1.
        override fun load(ids: List<String>, limit: Int): List<String> = ids.take(limit)
        fun all(cb: CacheListLoader<String>) = getList("k", cb)
        fun first(limit: Int, cb: CacheListLoader<String>) = getList("k", limit, cb)
        fun one(id: String, cb: CacheObjectLoader<String>) = getItem(id, cb)
    }

    @Test
    fun loaderReadsTheIdsCachedUnderAKeyInTheirSequence() {
        cache()
        val loader = Loader(Robolectric.buildActivity(Activity::class.java).setup().get())
        var got: Any? = null
        loader.all { got = it }
        assertEquals(listOf("c3", "c1", "c2"), await { got })
        got = null
        loader.first(2) { got = it }
        assertEquals(listOf("c3", "c1"), await { got })
        val item = object : CyrizoCacheLoader.CacheObjectLoader<String> {
            override fun onLoad(item: String) { got = item }
            override fun onNotFound() { got = "not found" }
        }
        got = null
        loader.one("c1", item)
        assertEquals("c1", await { got })
        got = null
        loader.one("x", item)
        assertEquals("not found", await { got })
    }

    private class Lists(context: Context) : CyrizoUIListObserver<String>(context) {
        val live = MutableLiveData<List<String>>()
        /**
         * Hands its LiveData to setItems after posting the loaded ids, so values set on it later
         * also reach the callback.
         */
        override fun onLoad(ids: List<String>) { live.postValue(ids); setItems(live) }
        fun start(cb: DataChanged<String>) = add("k", cb)
    }

    private class One : CyrizoUIObjectObserver<String>() {
        var live = MutableLiveData<String>().also { setItem(it) }
        fun start(cb: DataChanged<String>) = add(cb)
        /** Observes a new LiveData; gives the one observed before. */
        fun swap() = live.also { live = MutableLiveData<String>().also { setItem(it) } }
    }

    @Test
    fun observersGetTheCachedIdsAndLiveDataChanges() {
        cache()
        val lists = Lists(context)
        var seen: Any? = null
        lists.start { seen = it }
        assertEquals(listOf("c3", "c1", "c2"), await { seen })
        lists.live.value = listOf("c1")
        // Setting the value on the test thread delivers it at once, so no wait is needed.
        assertEquals(listOf("c1"), seen)
        lists.remove()
        // After remove, the observer no longer receives changes.
        lists.live.value = listOf("c2")
        assertEquals(listOf("c1"), seen)

        val one = One()
        one.start { seen = it }
        one.live.value = "c9"
        assertEquals("c9", await { seen.takeIf { it == "c9" } })
        // swap moves observation to a new LiveData; values set on the stale one are ignored from
        // then on.
        val stale = one.swap()
        one.live.value = "c6"
        assertEquals("c6", await { seen.takeIf { it == "c6" } })
        stale.value = "c7"
        assertEquals("c6", seen)
        one.remove()
        one.live.value = "c8"
        assertEquals("c6", seen)
    }
}
