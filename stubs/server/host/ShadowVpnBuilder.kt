// Stand-in for the device's tun interface: Robolectric's phone has none, so establish() hands the
// app a descriptor of a plain file in its cache in place of the interface.
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.github.shadowsocks.App
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(File(App.app.cacheDir, "tun"),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
}
