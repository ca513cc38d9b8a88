/*
 * Keeps a serialized copy of the current profile in device-protected storage so it can be read
 * before the user unlocks, and syncs it back once booting completes. saveProfile writes the copy
 * or deletes it, loadProfile reads it, and migrateProfile, run from onReceive, first stores a
 * dirty copy in the database and then rewrites the copy from the database. register and onReceive
 * share the registered flag, so the receiver is registered at most once at a time.
 */
package com.github.shadowsocks.utils

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.github.shadowsocks.App
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

@TargetApi(Build.VERSION_CODES.N)
object DirectBootReceiver : BroadcastReceiver() {
    private val profileFile = File(App.app.deviceStorage.noBackupFilesDir, "directBootProfile")

    @Suppress("UNCHECKED_CAST")
    fun loadProfile() = try {
        ObjectInputStream(profileFile.inputStream()).use { it.readObject() as Profile }
    } catch (_: IOException) { null }

    // Removes the stored profile together with the config file
    fun deleteProfile() {
        profileFile.delete()
        File(App.app.deviceStorage.noBackupFilesDir, "PoleStar.conf").delete()
    }

    fun saveProfile(profile: Profile? = ProfileManager.getProfile(DataStore.profileId)) {
        if (profile == null) deleteProfile() else ObjectOutputStream(profileFile.outputStream()).use { it.writeObject(profile) }
    }

    fun migrateProfile() {
        val profile = loadProfile()
        if (profile != null && profile.dirty) ProfileManager.updateProfile(profile)
        // The dirty copy is written first, so this default-argument call reads the freshly updated
        // record back from the database.
        saveProfile()
    }

    private var registered = false
    fun register() {
        if (registered) return
        App.app.registerReceiver(this, IntentFilter(Intent.ACTION_BOOT_COMPLETED))
        registered = true
    }

    override fun onReceive(context: Context, intent: Intent) {
        migrateProfile()
        App.app.unregisterReceiver(this)
        registered = false
    }
}
