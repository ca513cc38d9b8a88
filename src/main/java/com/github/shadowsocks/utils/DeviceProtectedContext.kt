/*
 * Wraps a context so that all its storage goes to device-protected storage, and returns itself as
 * the application context so callers stay on that storage.
 */
package com.github.shadowsocks.utils

import android.annotation.TargetApi
import android.content.Context
import android.content.ContextWrapper
import android.os.Build

@TargetApi(Build.VERSION_CODES.N)
class DeviceProtectedContext(context: Context) : ContextWrapper(context.createDeviceProtectedStorageContext()) {
    override fun getApplicationContext(): Context {
        return this
    }
}
