// The native proxy that would read PoleStar.conf and carry the traffic through the interface is
// the device's part and is not rebuilt here: this service starts no proxy process.
package com.github.shadowsocks.bg

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.UserManager
import com.github.shadowsocks.App
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.DirectBootReceiver
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import android.net.VpnService as BaseVpnService

/**
 * Runs the profile in use: writes the proxy config (PoleStar.conf) and builds the VPN interface.
 */
class VpnService : BaseVpnService() {
    companion object {
        /**
         * The action ServiceController binds with; onBind answers it with BaseService.binder.
         */
        const val ACTION_BIND = "com.github.shadowsocks.SERVICE"
    }

    private var conn: ParcelFileDescriptor? = null

    override fun onCreate() {
        super.onCreate()
        BaseService.service = this
    }

    /**
     * The system binds with SERVICE_INTERFACE and needs the platform's own binder. Every other
     * bind, such as the screens', gets BaseService.binder.
     */
    override fun onBind(intent: Intent): IBinder? =
            if (intent.action == SERVICE_INTERFACE) super.onBind(intent) else BaseService.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startRunner()
        // START_NOT_STICKY means a service killed by the system is not recreated, so a run starts
        // only through an explicit start.
        return START_NOT_STICKY
    }

    fun startRunner() {
        // CONNECTING is broadcast first. Every path below then ends in CONNECTED or, through
        // stopRunner, in IDLE.
        BaseService.changeState(BaseService.CONNECTING)
        try {
            val profile = loadProfile() ?: throw IllegalStateException("no profile")
            // The config is written to deviceStorage's no-backup folder before the interface
            // exists.
            File(App.app.deviceStorage.noBackupFilesDir, "PoleStar.conf").writeText(JSONObject()
                    .put("server", profile.host)
                    .put("server_port", profile.port)
                    .put("method", profile.method)
                    .put("password", profile.password).toString())
            val builder = Builder()
                    .setSession(profile.name ?: "")
                    .setMtu(1500)
                    .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            // With ipv6 set, an IPv6 address and the ::/0 route are added the same way.
            if (profile.ipv6) builder.addAddress(InetAddress.getByName("fdfe:dcba:9876::1"), 126)
                    .addRoute(InetAddress.getByName("::"), 0)
            // individual holds one package per line, and blank lines are dropped. bypass picks one
            // mode for the whole list: it either excludes the listed apps or lets only them
            // through, since one builder cannot mix the two.
            if (profile.proxyApps) for (pkg in profile.individual.split('\n').filter { it.isNotBlank() }) try {
                if (profile.bypass) builder.addDisallowedApplication(pkg) else builder.addAllowedApplication(pkg)
            } catch (_: PackageManager.NameNotFoundException) { }   // no longer installed
            // The previous interface is closed before a new one is made, so reloadService replaces
            // it rather than adding a second.
            conn?.close()
            // establish returns null when the app has no VPN consent, and this turns that into a
            // failed run.
            conn = builder.establish() ?: throw IllegalStateException("VPN permission not granted")
            BaseService.changeState(BaseService.CONNECTED, profile.name)
        } catch (e: Exception) {
            // Failures pass a message, so stopRunner skips STOPPING and the screens get IDLE with
            // the reason.
            stopRunner(e.message ?: e.toString())
        }
    }

    fun stopRunner(msg: String? = null) {
        // Only a stop without a message, such as App.stopService's or onRevoke's, reports STOPPING
        // first.
        if (msg == null) BaseService.changeState(BaseService.STOPPING)
        conn?.close()
        conn = null
        BaseService.changeState(BaseService.IDLE, null, msg)
        stopSelf()
    }

    // While user storage is locked only the profile saved to device storage can be read.
    private fun loadProfile(): Profile? =
            if (Build.VERSION.SDK_INT >= 24 && !getSystemService(UserManager::class.java).isUserUnlocked) {
                // In the locked branch the receiver is registered before its stored profile is
                // read. Otherwise the profile with id DataStore.profileId comes from the database
                // and is also passed to DirectBootReceiver.saveProfile on each read.
                DirectBootReceiver.register()
                DirectBootReceiver.loadProfile()
            } else ProfileManager.getProfile(DataStore.profileId)?.also { DirectBootReceiver.saveProfile(it) }

    override fun onRevoke() = stopRunner()

    override fun onDestroy() {
        // Cleared so App.stopService and reloadService find no instance once the service is gone.
        BaseService.service = null
        super.onDestroy()
    }
}
