// The start: this machine has no phone, so Robolectric hosts the app. It starts the API stand-in,
// points the app's API setting (`_l2API`) at it, launches InitActivity as the launcher would, lets
// it reach PrimaryActivity and prints what the Connect screen shows.
package host

import android.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.TextView
import apiserver.ApiServer
import com.garentech.polestar.R
import com.github.shadowsocks.App
import com.github.shadowsocks.utils.ServerState
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class Start {
    @Test
    fun run() {
        val app = App.app
        val server = ApiServer(ServerState.buildCode(app))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("_l2API", server.start()).commit()
        Phone.install(app)
        val primary = Phone.launch(app, 20).get()
        Phone.waitFor(app) { primary.findViewById<TextView>(R.id.toolbar_title) != null }
        val points = primary.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.connect_nav_point).title
        println("Account:  " + ServerState.accountId)
        println("Screen:   " + primary.findViewById<TextView>(R.id.toolbar_title).text)
        println("Points:   $points")
        println("Region:   " + primary.findViewById<TextView>(R.id.connect_region_name).text)
        println("Status:   " + primary.findViewById<Button>(R.id.connect_btn).text)
        println("Apps:     " + primary.findViewById<TextView>(R.id.connect_proxy_details).text)
        server.stop()
    }
}

fun main() {
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit status is 0 only when the run test passed, and 1 otherwise, after every failure's
    // stack trace has been printed.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
