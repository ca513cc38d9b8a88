/*
 * Delegates to a new ConnectFragment that is never attached to an activity.
 */
package com.github.shadowsocks.ui

import android.content.Context

/**
 * Rebuilds the profile in use after the region has changed.
 */
class ConfigUpdater {
    fun update(context: Context) = ConnectFragment().saveRandomServerProfile(context)
}
