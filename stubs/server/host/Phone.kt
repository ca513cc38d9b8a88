// Stand-in for the phone's system side under Robolectric: it creates the app's VPN service, answers
// the app's bindService with its binder and delivers the app's startService intents to it, as
// Android would (a bind is recorded as a start here, and is not one), and runs the main looper until a condition holds.
package host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.ui.InitActivity
import com.github.shadowsocks.ui.PrimaryActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

object Phone {
    private var service: ServiceController<VpnService>? = null
    private var startId = 0

    // The user has given the VPN consent before
    fun install(app: Application) {
        ShadowVpnService.setPrepareResult(null)
        val intent = Intent(app, VpnService::class.java).setAction(VpnService.ACTION_BIND)
        val created = Robolectric.buildService(VpnService::class.java, intent).create()
        service = created
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnService::class.java),
                created.get().onBind(intent))
    }

    fun runStartedServices(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Intents for other services, and intents with the bind action, are taken off the
            // queue and dropped, while Android would start the named service for each.
            if (intent.component?.className == VpnService::class.java.name && intent.action != VpnService.ACTION_BIND)
                service!!.withIntent(intent).startCommand(0, ++startId)
        }
    }

    // Opens the app from its launcher entry, then the screen that InitActivity moves on to
    fun launch(app: Application, seconds: Int = 10): ActivityController<PrimaryActivity> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, InitActivity::class.java)
        val init = Robolectric.buildActivity(InitActivity::class.java, launcher).setup().get()
        waitFor(app, seconds) { shadowOf(init).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(PrimaryActivity::class.java, shadowOf(init).nextStartedActivity).setup()
    }

    // Runs the main looper and the started services until the condition holds
    fun waitFor(app: Application, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices(app)
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(10)
        }
    }
}
