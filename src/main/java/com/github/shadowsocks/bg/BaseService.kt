/*
 * Holds the service state and the running VpnService instance in one process-wide object.
 * VpnService reports every transition through changeState, which stores the state and tells every
 * registered screen.
 */
package com.github.shadowsocks.bg

import android.os.RemoteCallbackList
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback

/**
 * The service's state, shared with the screens bound to it.
 */
object BaseService {
    const val IDLE = 0
    const val CONNECTING = 1
    const val CONNECTED = 2
    const val STOPPING = 3

    /**
     * Written only by changeState and reset. It is volatile, so a read on any thread, such as a
     * binder getState call, sees the last write.
     */
    @Volatile var state = IDLE
        private set
    @Volatile internal var service: VpnService? = null
    private val callbacks = RemoteCallbackList<IShadowsocksServiceCallback>()

    val binder = object : IShadowsocksService.Stub() {
        override fun getState() = this@BaseService.state
        override fun registerCallback(cb: IShadowsocksServiceCallback) { callbacks.register(cb) }
        override fun unregisterCallback(cb: IShadowsocksServiceCallback) { callbacks.unregister(cb) }
    }

    /**
     * Synchronized because a RemoteCallbackList allows only one broadcast at a time. The state is
     * stored before broadcasting, so getState called from inside a callback already returns s.
     */
    fun changeState(s: Int, profileName: String? = null, msg: String? = null) = synchronized(callbacks) {
        state = s
        val n = callbacks.beginBroadcast()
        for (i in 0 until n) try {
            callbacks.getBroadcastItem(i).stateChanged(s, profileName, msg)
        } catch (_: Exception) { }   // a dead callback is dropped by the list
        callbacks.finishBroadcast()
    }

    // The service process is gone: nothing runs any more.
    fun reset() {
        state = IDLE
    }
}
