/*
 * Keeps the running Application in a static so any code can reach it, and copies two package lists
 * from the assets at start. Screens start, stop and restart the VPN service through BaseService's
 * shared state.
 */
package com.github.shadowsocks

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.utils.DeviceProtectedContext
import java.io.File

class App : Application() {
    companion object {
        lateinit var app: App
    }

    val handler by lazy { Handler(Looper.getMainLooper()) }
    val deviceStorage: Context by lazy { if (Build.VERSION.SDK_INT < 24) this else DeviceProtectedContext(this) }

    override fun onCreate() {
        super.onCreate()
        // app is lateinit, so reading App.app before this line runs throws. It is therefore set
        // right after super.onCreate, before anything else.
        app = this
        // The package lists that InitActivity and EnterCodeActivity read from the files folder
        for (name in listOf("torrent_apps.txt", "clone_apps.txt")) {
            val file = File(deviceStorage.filesDir, name)
            // A list is copied only when it is missing, so a file already in deviceStorage's files
            // folder is kept as it is.
            if (!file.exists()) assets.open(name).use { input -> file.outputStream().use { input.copyTo(it) } }
        }
    }

    fun startService() {
        startService(Intent(this, VpnService::class.java))
    }

    fun stopService() {
        // Does nothing when BaseService holds no service instance, for example before the first
        // start or after onDestroy.
        BaseService.service?.stopRunner()
    }

    // A running service restarts with the profile now stored; an idle one stays idle.
    fun reloadService() {
        if (BaseService.state == BaseService.CONNECTED) BaseService.service?.startRunner()
    }
}
