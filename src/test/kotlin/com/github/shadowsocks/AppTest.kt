/*
 * Serves as the base of the app's UI tests. Setup resets ServerState and BaseService, process-wide
 * objects that keep their values from test to test, and teardown closes any launched screen before
 * stopping the server. The helpers wait on background work, follow started activities, and read
 * snackbars, dialogs, the proxy config the service wrote and the server's record of the account.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import android.preference.PreferenceManager
import android.view.View
import apiserver.ApiServer
import com.garentech.polestar.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.ui.PrimaryActivity
import com.github.shadowsocks.utils.ServerState
import host.Phone
import host.ShadowVpnBuilder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Each test starts the API stand-in, points the app's API setting at it and launches the app from
 * InitActivity, as the launcher does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
abstract class AppTest {
    lateinit var server: ApiServer
    val app get() = App.app
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun startServer() {
        ServerState.apply {
            // Every field the app fills is reset. appInfos is cleared, so the first
            // PrimaryActivity queries share targets again.
            servers = null; regions = null; expTime = ""; pointTotal = -1; mode = BaseService.IDLE
            appList = emptyList(); packageNames = emptyList(); selectedPackages = emptyList(); appInfos.clear()
        }
        // Without this, a state left by an earlier test, such as CONNECTED, would carry over.
        BaseService.reset()
        server = ApiServer(ServerState.buildCode(app))
        // commit rather than apply, so the value is on disk when this returns.
        prefs.edit().putString("_l2API", server.start()).commit()
        Phone.install(app)
    }

    @After
    fun stopServer() {
        // The screen closes before the server stops.
        closePrimary()
        server.stop()
    }

    fun waitFor(seconds: Int = 10, condition: () -> Boolean) = Phone.waitFor(app, seconds, condition)

    // Once the server has served, waits for the app's calls to end (OkHttp names a thread after the
    // call it runs), then runs what their callbacks posted
    fun waitForReplies(served: () -> Boolean) {
        // served alone is not enough, because a reply may still be in flight. idle then runs every
        // task queued on the main looper, in order.
        waitFor { served() && Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    lateinit var primary: ActivityController<PrimaryActivity>

    // The screen goes, so that its fragments leave the service's callbacks, which outlive a test
    private fun closePrimary() {
        // Tests that never launched have no controller. pause, stop and destroy follow the
        // lifecycle order.
        if (::primary.isInitialized) primary.pause().stop().destroy()
    }

    fun launch(): PrimaryActivity {
        // Any earlier screen is closed first, so only one PrimaryActivity is alive.
        closePrimary()
        primary = Phone.launch(app)
        return primary.get()
    }

    // Opens the activity that the screen started, as the system would
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        // nextStartedActivity takes the oldest started intent off the queue, so two calls see two
        // different starts. A different class fails the assertion before setup builds the activity
        // through create, start and resume.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Adds the package, with the INTERNET permission, to the shadow package manager.
     */
    fun installApp(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        requestedPermissions = arrayOf("android.permission.INTERNET")
        applicationInfo = ApplicationInfo().apply { packageName = pkg; name = pkg }
    })

    /**
     * Reads the support library's snackbar text view; null when no snackbar is showing.
     */
    fun snackbar(activity: Activity) = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

    /**
     * Null when no dialog was shown or it has no message view.
     */
    fun dialogMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    // The proxy config that the service wrote, and the region of the served server it names
    val conf get() = JSONObject(File(app.deviceStorage.noBackupFilesDir, "PoleStar.conf").readText())

    /**
     * Finds the one server entry whose ss_password matches, as in
     * regionOf(conf.getString("password")). single throws when none or several match.
     */
    fun regionOf(password: String) = (0 until ServerState.servers!!.length()).map { ServerState.servers!!.getJSONObject(it) }
            .single { it.getString("ss_password") == password }.getString("region_code")

    /**
     * getValue throws when the server has no account under ServerState.accountId.
     */
    fun account() = server.accounts.getValue(ServerState.accountId)

    // A new account's time is up: the account earns the points that the Connect tap exchanges
    fun earnPoints(points: Int = 2000) {
        // Both the server's account and the app's cached total are set, so they agree without a
        // refresh.
        account().points = points
        ServerState.pointTotal = points
    }

    fun <T : View> PrimaryActivity.view(id: Int): T = findViewById<T>(id)!!

    // Opens a drawer item as the user would, and shows its screen at once
    fun PrimaryActivity.open(id: Long) {
        // true makes the drawer fire its click listener as a tap would. The replace is committed
        // asynchronously, so pending transactions are run here at once.
        drawer.setSelection(id, true)
        supportFragmentManager.executePendingTransactions()
    }

    fun PrimaryActivity.fragment() = supportFragmentManager.findFragmentById(R.id.fragment_holder)
}
