/*
 * Walks a SortedList by index from zero, rechecking its current size at each step and throwing
 * NoSuchElementException past the end.
 */
package com.github.shadowsocks.utils

import android.support.v7.util.SortedList

internal class ListItemIterator<T>(private val list: SortedList<T>) : Iterator<T> {
    private var position: Int = 0

    override fun hasNext(): Boolean {
        return position < list.size()
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        return list.get(position++)
    }
}
