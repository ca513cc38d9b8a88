/*
 * Runs every check instead of stopping at the first hit, and logs each finding as a name=value
 * line or a file path. It reports an emulator when at least one check matched.
 */
package com.github.shadowsocks.emulator

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Tells an emulator from a device by its build properties and the files that emulators ship.
 */
object EmulatorDetector {
    /**
     * Paths of device sockets, pipes and binaries; each one that exists counts as a separate
     * finding.
     */
    private val qemuFiles = listOf("/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace", "/system/bin/qemu-props", "/dev/socket/genyd", "/dev/socket/baseband_genyd")

    fun detect(context: Context, log: (String) -> Unit): Boolean {
        val findings = mutableListOf<String>()
        if (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown"))
            findings += "FINGERPRINT=${Build.FINGERPRINT}"
        if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for"))
            findings += "MODEL=${Build.MODEL}"
        if (Build.MANUFACTURER.contains("Genymotion")) findings += "MANUFACTURER=${Build.MANUFACTURER}"
        // Brand and device must both start with generic; either one alone is not enough.
        if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            findings += "BRAND/DEVICE=${Build.BRAND}/${Build.DEVICE}"
        if (Build.HARDWARE in listOf("goldfish", "ranchu", "vbox86")) findings += "HARDWARE=${Build.HARDWARE}"
        if (Build.PRODUCT in listOf("sdk", "google_sdk", "sdk_x86", "sdk_gphone_x86", "vbox86p"))
            findings += "PRODUCT=${Build.PRODUCT}"
        qemuFiles.filter { File(it).exists() }.forEach { findings += "file $it" }
        // Every finding reaches log before the result is returned, so one device can produce
        // several lines.
        findings.forEach(log)
        return findings.isNotEmpty()
    }
}
