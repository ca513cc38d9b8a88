/*
 * Checks drawer navigation and the feedback form against the in-memory server. Drawer ids 1, 2, 4
 * and 5 swap fragments in the primary activity and set the toolbar title. Id 3 starts
 * RegionsActivity and leaves the selected item as it was. submit() fills both fields and presses
 * send. The feedback tests then read the server's stored feedback, its 60-second limit and the
 * email the app remembers in prefs.
 */
package com.github.shadowsocks

import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.EditText
import com.garentech.polestar.R
import com.github.shadowsocks.ui.ConnectFragment
import com.github.shadowsocks.ui.FaqFragment
import com.github.shadowsocks.ui.FeedbackFragment
import com.github.shadowsocks.ui.PointFragment
import com.github.shadowsocks.ui.PrimaryActivity
import com.github.shadowsocks.ui.RegionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class ScreensTest : AppTest() {
    private fun PrimaryActivity.title() = view<Toolbar>(R.id.toolbar).title.toString()

    @Test
    fun drawerItemsOpenTheirScreens() {
        val main = launch()
        assertTrue(main.fragment() is ConnectFragment)
        for ((id, type, title) in listOf(Triple(2L, PointFragment::class.java, "Points"),
                Triple(4L, FeedbackFragment::class.java, "Feedback"), Triple(5L, FaqFragment::class.java, "FAQ"))) {
            main.open(id)
            assertEquals(type, main.fragment()!!.javaClass)
            assertEquals(title, main.title())
        }
        main.open(3L)
        val regions = next(main, RegionsActivity::class.java)
        assertEquals("Regions", regions.findViewById<Toolbar>(R.id.toolbar)!!.title)
        // Opening regions is not a fragment switch, so the current item stays at 5, the FAQ opened
        // last.
        assertEquals(5L, main.currentItemId)
        main.open(1L)
        assertTrue(main.fragment() is ConnectFragment)
    }

    private fun submit(main: PrimaryActivity, cont: String, email: String) {
        main.view<EditText>(R.id.inputCont).setText(cont)
        main.view<EditText>(R.id.inputEmail).setText(email)
        main.view<Button>(R.id.buttonSubmit).performClick()
    }

    @Test
    fun feedbackIsStoredAndTheEmailRemembered() {
        val main = launch()
        main.open(4L)
        submit(main, "The VPN works well", "user@example.org")
        waitFor { dialogMessage() == "Your feedback has been received." }
        // The server keeps each feedback as a (text, email) pair in arrival order.
        assertEquals(listOf("The VPN works well" to "user@example.org"), account().feedback)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the dialog saves the email to prefs and empties the text box.
        waitFor { prefs.getString("_lastSubmitEmail", "") == "user@example.org" }
        assertEquals("", main.view<EditText>(R.id.inputCont).text.toString())
        submit(main, "Once more please", "user@example.org")
        // A second send within the server's 60 s interval gets code -10, shown as this message.
        waitFor { snackbar(main) == "You submit too often, please wait." }
        // Leaving the feedback screen and coming back must refill the email from prefs.
        main.open(5L)
        main.open(4L)
        assertEquals("user@example.org", main.view<EditText>(R.id.inputEmail).text.toString())
    }

    @Test
    fun leavingFeedbackBeforeTheReply() {
        val main = launch()
        main.open(4L)
        synchronized(server) {   // the server answers once the screen is gone
            submit(main, "The VPN works well", "user@example.org")
            // FAQ is opened while the server holds its lock, so the reply comes after the feedback
            // fragment is gone and must not switch the screen back.
            main.open(5L)
        }
        waitForReplies { account().feedback.isNotEmpty() }
        assertTrue(main.fragment() is FaqFragment)
    }

    @Test
    fun invalidFeedbackIsRefused() {
        val main = launch()
        main.open(4L)
        // Each case is refused before a request is sent, so the server's feedback list stays
        // empty. For example, "abc" has 3 characters, one under the minimum of 4.
        for ((cont, email, message) in listOf(Triple("  ", "a@b.co", "Please enter your feedback."),
                Triple("abc", "a@b.co", "Feedback must be 4 to 255 characters."),
                Triple("Fine text", " ", "Please enter your email."),
                Triple("Fine text", "not-an-email", "The email is not valid."))) {
            submit(main, cont, email)
            waitFor { snackbar(main) == message }
        }
        assertTrue(account().feedback.isEmpty())
    }
}
