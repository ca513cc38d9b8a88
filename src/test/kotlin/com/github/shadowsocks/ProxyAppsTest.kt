/*
 * Checks the bypass screen. Apps moved out of the proxied grid are saved to prefs, written to the
 * profile on leaving and sent to the server, and the connect screen counts them after a restart.
 * It also checks that removing one package does not remove another whose name contains it.
 */
package com.github.shadowsocks

import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.garentech.polestar.R
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.ui.ProxyAppsActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class ProxyAppsTest : AppTest() {
    @Test
    fun bypassedAppsAreSavedAndSent() {
        installApp("org.example.bank")
        installApp("org.example.game")
        installApp("org.example.gamepad")
        val main = launch()
        main.view<LinearLayout>(R.id.connect_proxy_setting).performClick()
        val proxy = next(main, ProxyAppsActivity::class.java)
        val proxied = proxy.findViewById<GridView>(R.id.proxied_grid)!!
        val unproxied = proxy.findViewById<GridView>(R.id.unproxied_grid)!!
        waitFor { proxied.adapter?.count == 3 }
        assertEquals(0, unproxied.adapter.count)
        proxied.performItemClick(proxied, 0, 0)
        assertEquals("1 apps", proxy.findViewById<TextView>(R.id.unproxied_app_count)!!.text)
        // The switch action swaps the two lists, so the two apps still proxied become the bypassed
        // ones and the one clicked goes back.
        proxy.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.proxy_button_switch, 0)
        assertEquals(2, unproxied.adapter.count)
        // game goes back through the VPN; gamepad, whose name holds game's, stays out
        unproxied.performItemClick(unproxied, 0, 0)
        assertEquals(1, unproxied.adapter.count)
        assertEquals("org.example.gamepad", prefs.getString("_unProxiedApps", ""))
        proxy.onBackPressed()
        assertEquals("org.example.gamepad", ProfileManager.getProfile(DataStore.profileId)!!.individual)
        waitFor { account().unProxiedApps == "org.example.gamepad" }
        // Cycling the activity through stop and restart makes the connect screen read the saved
        // list again.
        primary.pause().stop().restart().start().resume()
        assertEquals("1 apps bypass the VPN", primary.get().view<TextView>(R.id.connect_proxy_details).text)
    }
}
