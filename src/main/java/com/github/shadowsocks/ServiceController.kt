/*
 * Keeps one controller per callbacks object, made and reused by of(). start binds to VpnService
 * with its bind action. onServiceConnected then links to the binder's death, registers the
 * screen's callback and hands the service interface to the screen, and stop undoes those steps.
 * bound, binder and service carry that state between the calls.
 */
package com.github.shadowsocks

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.bg.VpnService
import java.util.WeakHashMap

/**
 * Binds a screen to the VPN service and passes the service's state changes to its callback.
 */
class ServiceController private constructor(private val callbacks: ServiceCallbacks) :
        ServiceConnection, IBinder.DeathRecipient {
    interface ServiceCallbacks {
        val serviceCallback: IShadowsocksServiceCallback.Stub
        val serviceController: ServiceController get() = of(this)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun binderDied() {}
    }

    companion object {
        /**
         * Guarded by synchronized in of(), so two calls for one callbacks object never make two
         * controllers.
         */
        private val controllers = WeakHashMap<ServiceCallbacks, ServiceController>()
        fun of(callbacks: ServiceCallbacks) = synchronized(controllers) {
            controllers.getOrPut(callbacks) { ServiceController(callbacks) }
        }
    }

    private var bound = false
    private var binder: IBinder? = null
    private var service: IShadowsocksService? = null

    fun start(context: Context) {
        // bound holds bindService's result, so a failed bind leaves it false and a later start
        // tries again.
        if (bound) return
        bound = context.bindService(Intent(context, VpnService::class.java).setAction(VpnService.ACTION_BIND),
                this, Context.BIND_AUTO_CREATE)
    }

    fun stop(context: Context) {
        // Runs first, while service is still set. A RemoteException from a dead process is
        // ignored, and service is cleared either way.
        unregisterCallback()
        if (bound) try {
            context.unbindService(this)
        } catch (_: IllegalArgumentException) { }   // already unbound
        bound = false
        binder?.unlinkToDeath(this, 0)
        binder = null
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
        this.binder = binder
        binder.linkToDeath(this, 0)
        val service = IShadowsocksService.Stub.asInterface(binder)
        // The callback is registered before the screen hears of the connection, so no state change
        // broadcast after onServiceConnected is missed.
        service.registerCallback(callbacks.serviceCallback)
        this.service = service
        callbacks.onServiceConnected(service)
    }

    /**
     * bound stays true: the binding remains, and the system calls onServiceConnected again if the
     * service comes back.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        unregisterCallback()
        callbacks.onServiceDisconnected()
        binder = null
    }

    override fun binderDied() {
        // Clearing service makes a later stop skip the call into the dead process.
        service = null
        callbacks.binderDied()
    }

    private fun unregisterCallback() {
        try {
            service?.unregisterCallback(callbacks.serviceCallback)
        } catch (_: RemoteException) { }
        service = null
    }
}
