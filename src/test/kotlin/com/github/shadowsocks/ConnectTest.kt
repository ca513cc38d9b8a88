package com.github.shadowsocks

import android.widget.Button
import android.widget.TextView
import com.garentech.polestar.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.utils.ServerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectTest : AppTest() {
    @Test
    fun startLoadsTheAccount() {
        val primary = launch()
        assertEquals(3, ServerState.regions!!.length())
        assertEquals(4, ServerState.servers!!.length())
        assertEquals(account().inviteCode, ServerState.inviteCode)
        assertEquals(0, ServerState.pointTotal)
        assertEquals("0", primary.toolbarMenuTitle())
    }

    @Test
    fun connectAndDisconnect() {
        val primary = launch()
        val button = primary.view<Button>(R.id.connect_btn)
        button.performClick()
        waitFor { BaseService.state == 2 && button.text == "Disconnect" }
        val profile = ProfileManager.getProfile(10086)!!
        assertEquals("Tokyo", profile.name)
        assertTrue(ServerState.servers.toString().contains(profile.password))
        waitFor(5) { primary.view<TextView>(R.id.when_connected_status).text == "Port open" }
        button.performClick()
        waitFor { BaseService.state == 0 && button.text == "Connect" }
    }

    private fun com.github.shadowsocks.ui.PrimaryActivity.toolbarMenuTitle() =
            view<android.support.v7.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.connect_nav_point).title.toString()
}
