/*
 * Base for typed settings kept in SharedPreferences: subclasses supply readFromPrefs and
 * writeToPrefs, and every read alias goes through getValue to the stored value. setValue pushes
 * the new value to the LiveData, if it exists, and then writes it. The LiveData is created by the
 * first observe and seeded with the stored value, so writes that call writeToPrefs directly do not
 * reach observers. Each instance adds itself to the shared registry when it is constructed.
 */
package com.jalvetix.balance.ui

import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import timber.log.Timber

abstract class Preference<T: Any?>(val key: String, ) {

  companion object {
    // Every preference created registers itself here
    val registry = mutableListOf<Preference<*>>()

    /**
     * Each entry pairs a key with its current stored value, since toString reads prefs.
     */
    val entries: List<String>
      get() = registry.map { "${it.key}=$it" }

    // The keys of every preference created
    val Key: List<String>
      get() = registry.map { it.key }
  }

  init {
    @Suppress("LeakingThis")
    registry.add(this)
  }

  private var liveData: MutableLiveData<T>? = null

  fun getValue() = readFromPrefs()

  protected abstract fun readFromPrefs(): T

  fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
    if (liveData == null) {
      liveData = MutableLiveData(readFromPrefs())
    }
    liveData?.observe(owner, observer)
  }

  fun setValue(value: T) {
    liveData?.let {
      // On the main thread observers get the value at once; elsewhere postValue delivers it later
      // on the main thread.
      if (isMainThread()) {
        Timber.d("Preferences: liveData setValue %s = %s", key, value)
        it.value = value
      } else {
        Timber.d("Preferences: liveData postValue %s = %s", key, value)
        it.postValue(value)
      }
    }
    Timber.d("Preferences: setValueInPrefs %s = %s", key, value)
    writeToPrefs(value)
  }

  protected abstract fun writeToPrefs(value: T)

  override fun toString() = readFromPrefs().toString()

  // The forms callers use for the same reads and writes
  fun get() = getValue()

  fun set(value: T) = setValue(value)

  fun value() = getValue()

  var value: T
    @JvmName("readValue") get() = getValue()
    @JvmName("writeValue") set(value) = setValue(value)

  fun observeValue(owner: LifecycleOwner, observer: Observer<in T>) = observe(owner, observer)

  private fun isMainThread(): Boolean {
    return Looper.myLooper() == Looper.getMainLooper()
  }
}
