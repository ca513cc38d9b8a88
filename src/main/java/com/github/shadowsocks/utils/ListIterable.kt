package com.github.shadowsocks.utils

import android.support.v7.g.e

internal class ListIterable<T>(private val list: e<T>) : Iterable<T> {
    override fun iterator(): Iterator<T> = ListItemIterator(list)
}
