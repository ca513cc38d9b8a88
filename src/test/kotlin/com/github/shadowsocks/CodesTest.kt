/*
 * Covers the invite code flow against the local API server. A friend's code adds points to this
 * account and counts for the friend, and refused codes show the server's reason in a snackbar.
 * Emulator and clone checks disable entry. The invite screen shows the code and reward counts,
 * copies the code on a long press and shares through a grid of targets.
 */
package com.github.shadowsocks

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import apiserver.ApiServer
import com.garentech.polestar.R
import com.github.shadowsocks.ui.EnterCodeActivity
import com.github.shadowsocks.ui.InviteActivity
import com.github.shadowsocks.utils.ServerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

class CodesTest : AppTest() {
    /**
     * Registers a second account on the server under its udid; the tests enter FRIEND1 as that
     * account's code.
     */
    private fun friend() = ApiServer.Account("FRIEND", "FRIEND1", 0).also { server.accounts[it.udid] = it }

    private fun enter(screen: EnterCodeActivity, code: String) {
        screen.findViewById<EditText>(R.id.inputCode)!!.setText(code)
        // The text is set and the button clicked, as a user would.
        screen.findViewById<Button>(R.id.submitButton)!!.performClick()
    }

    @Test
    fun friendsCodeAddsPoints() {
        launch()
        val friend = friend()
        val screen = Robolectric.buildActivity(EnterCodeActivity::class.java).setup().get()
        // A code of only a space brings the empty-code snackbar, and no dialog is made.
        enter(screen, " ")
        waitFor { snackbar(screen) == "Please enter an invite code" }
        assertNull(ShadowDialog.getLatestDialog())
        enter(screen, "FRIEND1")
        waitFor { dialogMessage() == "Code accepted, points added." }
        // The app's total equals ApiServer.INVITEE_REWARD, and the friend's rewardNum counts this
        // one entry.
        assertEquals(ApiServer.INVITEE_REWARD, ServerState.pointTotal)
        assertEquals(1, friend.rewardNum)
    }

    @Test
    fun refusedCodesShowTheirReason() {
        launch()
        friend()
        val screen = Robolectric.buildActivity(EnterCodeActivity::class.java).setup().get()
        // Order matters. The first FRIEND1 is accepted, and its null message makes the test wait
        // for any dialog. The second is refused because a code was already entered.
        for ((code, message) in listOf("NOSUCH" to "No such invite code.",
                ServerState.inviteCode to "You cannot enter your own code.",
                "FRIEND1" to null, "FRIEND1" to "You have already entered a code.")) {
            enter(screen, code)
            if (message == null) waitFor { dialogMessage() != null } else waitFor { snackbar(screen) == message }
        }
    }

    @Test
    fun emulatorAndCloneChecksDisableEntry() {
        launch()
        // A fingerprint starting with generic matches EmulatorDetector's fingerprint check.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys")
        val emulator = Robolectric.buildActivity(EnterCodeActivity::class.java).setup().get()
        waitFor { !emulator.findViewById<EditText>(R.id.inputCode)!!.isEnabled }
        // Build is reset so the second screen is seen as a device, and only the package list
        // differs.
        ShadowBuild.reset()
        ServerState.packageNames = listOf("com.parallel.space.lite")
        val clone = Robolectric.buildActivity(EnterCodeActivity::class.java).setup().get()
        waitFor { !clone.findViewById<Button>(R.id.submitButton)!!.isEnabled }
        // The clone case also shows this exact snackbar text.
        assertEquals("EnterCode is not work in Clone-App[2]!", snackbar(clone))
    }

    @Test
    fun inviteShowsCodeRewardsAndShares() {
        // Registered before launch because PrimaryActivity fills ServerState.appInfos from this
        // query in onCreate.
        val target = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.chat"; name = "org.example.chat.Share"; applicationInfo = android.content.pm.ApplicationInfo() }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), target)
        launch()
        // Set after launch; the screen shows the new counts once its request returns.
        account().apply { rewardNum = 2; rewardTotal = 2000 }
        val screen = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        assertEquals(ServerState.inviteCode, screen.findViewById<TextView>(R.id.inviteCode)!!.text)
        waitFor { screen.findViewById<TextView>(R.id.invite_text_num)!!.text == "2" }
        assertEquals("2000", screen.findViewById<TextView>(R.id.invite_text_total)!!.text)
        // performLongClick returns true only when a listener handled the press, and that handler
        // puts the code on the clipboard.
        assertTrue(screen.findViewById<LinearLayout>(R.id.invite_code_block)!!.performLongClick())
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(ServerState.inviteCode, clipboard.primaryClip!!.getItemAt(0).text)
        val grid = screen.findViewById<LinearLayout>(R.id.grid_container)!!.getChildAt(0) as GridView
        // One registered share target plus the chooser entry that PrimaryActivity appends.
        assertEquals(2, grid.adapter.count)
        // Position 0 is the registered target. The share goes straight to its component with a
        // text that contains the invite link.
        grid.performItemClick(grid, 0, 0)
        val share = shadowOf(screen).nextStartedActivity
        assertEquals(ComponentName("org.example.chat", "org.example.chat.Share"), share.component)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("${ServerState.webUrl}/i/${ServerState.inviteCode}"))
        grid.performItemClick(grid, 1, 1)
        // The last position opens the system chooser instead.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)
    }
}
