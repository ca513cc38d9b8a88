/*
 * Each access fetches the default preferences again and reads or writes under key.
 */
package com.github.shadowsocks.utils

import android.preference.PreferenceManager
import com.github.shadowsocks.App
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A String or Long kept in the app's preferences across launches.
 */
class PrefDelegate<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(App.app)

    /**
     * The default's runtime type picks the getter: a Long default reads with getLong, and any
     * other is read as a String.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (default) {
        is Long -> prefs.getLong(key, default) as T
        else -> prefs.getString(key, default as String) as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = prefs.edit()
        // The value's type picks the setter. apply writes in the background, while the new value
        // can be read at once.
        if (value is Long) editor.putLong(key, value) else editor.putString(key, value as String)
        editor.apply()
    }
}
