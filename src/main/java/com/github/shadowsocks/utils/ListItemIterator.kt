package com.github.shadowsocks.utils

import android.support.v7.g.e

internal class ListItemIterator<T>(private val list: e<T>) : Iterator<T> {
    private var position: Int = 0

    override fun hasNext(): Boolean {
        return position < list.a()
    }

    override fun next(): T {
        if (!hasNext()) throw NoSuchElementException()
        return list.b(position++)
    }
}
