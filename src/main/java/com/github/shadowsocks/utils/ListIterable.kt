/*
 * Lets a SortedList serve in for loops, with a new iterator per call.
 */
package com.github.shadowsocks.utils

import android.support.v7.util.SortedList

internal class ListIterable<T>(private val list: SortedList<T>) : Iterable<T> {
    override fun iterator(): Iterator<T> = ListItemIterator(list)
}
