/*
 * Reads the saved UUID string from the device_id preferences file. When none is saved, it creates
 * one and stores it with apply, so later instances return the same value.
 */
package com.github.shadowsocks.utils

import android.content.Context
import java.util.UUID

/**
 * A random UUID made on first use and kept for this install.
 */
class DeviceUuidFactory(context: Context) {
    val deviceUuid: UUID

    init {
        val prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        val saved = prefs.getString("device_id", null)
        deviceUuid = if (saved != null) UUID.fromString(saved) else UUID.randomUUID().also {
            prefs.edit().putString("device_id", it.toString()).apply()
        }
    }
}
