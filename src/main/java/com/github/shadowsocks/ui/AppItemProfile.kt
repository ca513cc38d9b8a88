/*
 * Immutable value pairing an app's icon and title with package and app names.
 */
package com.github.shadowsocks.ui

import android.graphics.drawable.Drawable

data class AppItemProfile(
    val appIcon: Drawable,
    val appTitle: String,
    val packageName: String,
    val appName: String
)
