// Stand-in for the device's VPN side of VpnService.Builder: Robolectric's phone has no tun
// interface and no package service behind the builder, so this records the apps that the app
// keeps outside the tunnel, and establish() hands the app a descriptor of a plain file in its
// cache in place of the interface; as on a device, it gives none while the app holds no VPN consent.
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.github.shadowsocks.App
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    companion object {
        // The apps outside the tunnel of the last interface established
        var disallowed = emptySet<String>()
    }

    @RealObject
    private lateinit var builder: VpnService.Builder
    private val apps = mutableSetOf<String>()

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        App.app.packageManager.getApplicationInfo(packageName, 0)   // throws when not installed
        apps += packageName
        return builder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(App.app) != null) return null
        disallowed = apps.toSet()
        // Addresses, routes and DNS servers set on the builder play no part here, while on a
        // device establish() builds the interface from them.
        return ParcelFileDescriptor.open(File(App.app.cacheDir, "tun"),
                ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
    }
}
