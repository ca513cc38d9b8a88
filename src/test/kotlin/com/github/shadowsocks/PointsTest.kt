/*
 * Exercises the points screen against the in-memory server. Each test opens it from the drawer
 * (item 2), presses a reward button, and checks the dialog, the account's points on the server,
 * ServerState's total and the button's countdown text. The asserted ranges come from the server's
 * random rewards. The timing checks follow the server's 90-second tap cooldown and 24-hour
 * check-in.
 */
package com.github.shadowsocks

import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.LinearLayout
import com.garentech.polestar.R
import com.github.shadowsocks.ui.EnterCodeActivity
import com.github.shadowsocks.ui.InviteActivity
import com.github.shadowsocks.ui.PointFragment
import com.github.shadowsocks.ui.PrimaryActivity
import com.github.shadowsocks.utils.ServerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PointsTest : AppTest() {
    private fun openPoints(): PrimaryActivity {
        val main = launch()
        main.drawer.setSelection(2L, true)
        waitFor { main.fragment() is PointFragment }
        return main
    }

    private fun PrimaryActivity.total() = view<Toolbar>(R.id.toolbar).menu.findItem(R.id.point_total).title.toString()

    @Test
    fun tapGetAddsTheServersPointsAndCoolsDown() {
        val main = openPoints()
        val button = main.view<Button>(R.id.tapGetButton)
        waitFor { button.isEnabled }
        button.performClick()
        waitFor { dialogMessage()?.startsWith("You got") == true }
        // The server adds 100 plus a random 0 to 890, so one tap from zero lands in 100..990.
        assertTrue(account().points in 100..990)
        assertEquals(account().points, ServerState.pointTotal)
        // Right after a tap the 90 s cooldown reads 1m 30s, or 1m 29s once a second has passed.
        waitFor { !button.isEnabled && button.text.matches(Regex("1m (29|30)s")) }
        assertEquals("Points: ${account().points}", main.total())
        // Another tap within 90 s is refused by the server
        main.view<LinearLayout>(R.id.point_block_tap_get).performClick()
        // Enabling the button by hand lets a second tap reach the server, which refuses it with
        // code 103 because less than 90 s have passed.
        button.isEnabled = true
        button.performClick()
        waitFor { snackbar(main) == "Too frequent, please wait a moment." }
    }

    @Test
    fun dailyCheckInAddsPointsAndCountsDown() {
        val main = openPoints()
        val button = main.view<Button>(R.id.checkinButton)
        button.performClick()
        waitFor { dialogMessage()?.startsWith("Checked in") == true }
        // Check-in adds 200 plus a random 0 to 600.
        assertTrue(account().points in 200..800)
        assertEquals(account().points, ServerState.pointTotal)
        // The countdown runs to the refresh time 24 h ahead, so it reads 23:xx:xx, or 24:00:00 in
        // the first second.
        waitFor { !button.isEnabled && button.text.matches(Regex("2[34]:\\d\\d:\\d\\d")) }
    }

    @Test
    fun leavingBeforeTheRepliesKeepsThePoints() {
        val main = openPoints()
        synchronized(server) {   // the server answers once the screen is gone
            main.view<Button>(R.id.tapGetButton).performClick()
            main.view<Button>(R.id.checkinButton).performClick()
            // The connect screen is opened while the server holds its lock, so both replies arrive
            // after the points fragment is gone.
            main.open(1L)
        }
        // The account shows that both requests were served. The total must still update, and no
        // dialog may be left showing for the gone screen.
        waitForReplies { account().lastTap > 0 && account().nextCheckIn > 0 }
        assertTrue(ServerState.pointTotal > 0)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun videoButtonFollowsTheAd() {
        val main = openPoints()
        val button = main.view<Button>(R.id.videoGetButton)
        waitFor { button.isEnabled && button.text == "+500" }
        button.performClick()
        // Showing the ad uses up the loaded unit, so the button waits in Preparing… until a new
        // load.
        assertFalse(main.isRewardedVideoLoaded())
        waitFor { !button.isEnabled && button.text == "Preparing…" }
        // After the activity pauses and resumes, the button must become usable again.
        primary.pause().resume()
        waitFor { button.isEnabled }
    }

    @Test
    fun inviteAndEnterCodeRowsOpenTheirScreens() {
        val main = openPoints()
        main.view<LinearLayout>(R.id.point_block_invite).performClick()
        next(main, InviteActivity::class.java)
        main.view<Button>(R.id.enterCodeButton).performClick()
        next(main, EnterCodeActivity::class.java)
    }
}
