package com.jalvetix.balance.data

import android.os.Looper
import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/**
 * Opens the app's database as the program does, through Database.getInstance, after dropping the
 * instance a previous test left behind (the class stays loaded between tests).
 */
fun openDatabase(): Database {
    // Clears the private static field "instance"; renaming that field makes every test here fail
    // with NoSuchFieldException.
    Database::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return Database.getInstance(RuntimeEnvironment.getApplication())
}

/**
 * Room refuses queries on the main thread, so DAO calls run on a worker thread.
 */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    // runCatching carries an exception of the block back to the calling thread; join waits until
    // the result is written.
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}

/**
 * Observes until the query behind the LiveData has delivered a value.
 */
fun <T> LiveData<T>.await(): T {
    // A LiveData query only runs while it has an active observer.
    observeForever { }
    // Up to 3000 tries with 10 ms sleeps, about 30 seconds, before failing.
    repeat(3000) {
        // The value is set through posts to the main looper, which only run when it is idled.
        shadowOf(Looper.getMainLooper()).idle()
        value?.let { return it }
        Thread.sleep(10)
    }
    error("no value")
}
