/*
 * Immutable value holding an app's icon, display name and package name.
 */
package com.github.shadowsocks.ui

import android.graphics.drawable.Drawable

data class AppItem(
    val icon: Drawable,
    val name: String,
    val packageName: String
)
