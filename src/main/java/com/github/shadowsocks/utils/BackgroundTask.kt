/*
 * Both functions start the thread at once and return it without waiting for the block to finish.
 */
package com.github.shadowsocks.utils

// Runs the block on a new thread with the given name
fun thread(name: String, block: () -> Unit): Thread = kotlin.concurrent.thread(name = name, block = block)

object BackgroundTask {
    fun execute(name: String, handle: () -> Unit) = thread(name, handle)
}
