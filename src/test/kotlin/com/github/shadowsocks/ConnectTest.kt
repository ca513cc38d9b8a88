/*
 * Drives the connect screen end to end under Robolectric against the in-memory API server. Each
 * test launches the primary activity, gives the account points, taps the connect button and waits
 * on the shared BaseService state and on the views. The assertions then check what flowed back
 * from the server into ServerState, the saved profile, the VPN builder's disallowed apps and the
 * proxy config. The order launch, points, click matters: the click spends points on time before it
 * connects, and an account with too few points gets a dialog instead.
 */
package com.github.shadowsocks

import android.content.Intent
import android.os.Looper
import android.os.UserManager
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import com.garentech.polestar.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.ui.ConnectFragment
import com.github.shadowsocks.ui.PointFragment
import com.github.shadowsocks.utils.DirectBootReceiver
import com.github.shadowsocks.utils.ServerState
import host.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

class ConnectTest : AppTest() {
    @Test
    fun startLoadsTheAccount() {
        val primary = launch()
        // The server lists three regions but four servers, because the first region, Tokyo, is
        // served twice.
        assertEquals(3, ServerState.regions!!.length())
        assertEquals(4, ServerState.servers!!.length())
        assertEquals(account().inviteCode, ServerState.inviteCode)
        // A fresh account has no points, so the toolbar's point item reads 0.
        assertEquals(0, ServerState.pointTotal)
        assertEquals("0", primary.view<Toolbar>(R.id.toolbar).menu.findItem(R.id.connect_nav_point).title)
    }

    @Test
    fun connectAndDisconnect() {
        installApp("org.example.bank")
        // The bypass list is written before launch, so the connect screen shows one bypassed app
        // from the start.
        prefs.edit().putString("_unProxiedApps", "org.example.bank").commit()
        val primary = launch()
        waitFor { primary.view<TextView>(R.id.connect_proxy_details).text == "1 apps bypass the VPN" }
        // 2500 is above the 2000 that one exchange costs, so the click buys a day and leaves 500,
        // as asserted below.
        earnPoints(2500)
        val button = primary.view<Button>(R.id.connect_btn)
        button.performClick()
        waitFor { BaseService.state == BaseService.CONNECTED && button.text == "Disconnect" }
        assertEquals(500, account().points)
        // ServerState keeps the expiry as the server's seconds string, so it must equal the
        // account's expTime exactly.
        assertEquals(account().expTime.toString(), ServerState.expTime)
        assertEquals("500", primary.view<Toolbar>(R.id.toolbar).menu.findItem(R.id.connect_nav_point).title)
        val profile = ProfileManager.getProfile(DataStore.profileId)!!
        assertEquals("Tokyo", profile.name)
        assertEquals("org.example.bank", profile.individual)
        // The bypass list reaches the VPN builder as its disallowed set, which ShadowVpnBuilder
        // records.
        assertEquals(setOf("org.example.bank"), ShadowVpnBuilder.disallowed)
        // regionOf maps the password back to its server's region code; with no region chosen the
        // profile is Tokyo's.
        assertEquals("JP_Tokyo", regionOf(profile.password))
        assertEquals(profile.password, conf.getString("password"))
        // The served port accepts a connection and closes it, which is enough for the status to
        // read Port open.
        waitFor(5) { primary.view<TextView>(R.id.when_connected_status).text == "Port open" }
        // One exchange adds 24 hours to a time that had run out, so the remaining time is just
        // under 24:00:00, or exactly that if read in the same second.
        assertTrue(primary.view<TextView>(R.id.when_connected_time).text.matches(Regex("23:59:\\d\\d|24:00:00")))
        button.performClick()
        waitFor { BaseService.state == BaseService.IDLE && button.text == "Connect" }
    }

    @Test
    fun expiredTimeWithFewPointsOffersThePointsScreen() {
        val primary = launch()
        earnPoints(1999)
        primary.view<Button>(R.id.connect_btn).performClick()
        // 1999 is one short of the exchange cost, so the app offers the points screen instead of
        // connecting.
        waitFor { dialogMessage() == app.getString(R.string.connect_alert_get_point_msg) }
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(-1).performClick()
        // Accepting the dialog moves both the shown item and the drawer selection to id 2, the
        // points screen, and the service never starts.
        waitFor { primary.fragment() is PointFragment }
        assertEquals(2L, primary.currentItemId)
        assertEquals(2L, primary.drawer.currentSelection)
        assertEquals(BaseService.IDLE, BaseService.state)
    }

    @Test
    fun aVpnErrorAfterVisitingPointsShowsItsMessage() {
        val primary = launch()
        // Visiting the points screen and coming back recreates the connect fragment, so the error
        // below must reach the new fragment's snackbar.
        primary.drawer.setSelection(2L, true)
        waitFor { primary.fragment() is PointFragment }
        primary.drawer.setSelection(1L, true)
        waitFor { primary.fragment() is ConnectFragment }
        earnPoints()
        primary.view<Button>(R.id.connect_btn).performClick()
        // Once the app has asked for the service, the system withdraws the consent before it starts
        repeat(1000) { if (shadowOf(app).peekNextStartedService() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        // A non-null prepare intent means the system asks for consent again, so the service fails
        // with the permission message.
        ShadowVpnService.setPrepareResult(Intent())
        waitFor { snackbar(primary) == "VPN error: VPN permission not granted" }
        assertEquals(BaseService.IDLE, BaseService.state)
    }

    @Test
    fun directBootRunsTheSavedProfileAndMigratesIt() {
        val primary = launch()
        earnPoints()
        val button = primary.view<Button>(R.id.connect_btn)
        button.performClick()
        waitFor { BaseService.state == BaseService.CONNECTED }
        button.performClick()
        waitFor { BaseService.state == BaseService.IDLE }
        // The service saved the profile in use to device storage; it is changed while locked
        val saved = DirectBootReceiver.loadProfile()!!
        assertEquals(ProfileManager.getProfile(DataStore.profileId)!!.password, saved.password)
        saved.password = "changed while locked"
        saved.dirty = true
        DirectBootReceiver.saveProfile(saved)
        // With the user locked, the started service has only the device-storage copy, so the
        // config must carry the changed password.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        app.startService()
        waitFor { BaseService.state == BaseService.CONNECTED }
        assertEquals("changed while locked", conf.getString("password"))
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(true)
        // After unlock, BOOT_COMPLETED must carry the dirty copy back into the profile database.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { ProfileManager.getProfile(DataStore.profileId)!!.password == "changed while locked" }
    }
}
