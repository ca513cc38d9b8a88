/*
 * Opens profile.db through one lazily made helper and maps a Profile to a row. ProfileManager
 * reads rows back column by column under the same names.
 */
package com.github.shadowsocks.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.github.shadowsocks.App

class PrivateDatabase(context: Context) : SQLiteOpenHelper(context, "profile.db", null, 1) {
    companion object {
        /**
         * Built on the first getDb call from App.app, so App.onCreate must have run.
         */
        private val instance by lazy { PrivateDatabase(App.app) }
        fun getDb() = instance
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Runs only when the database file is first created, at schema version 1.
        db.execSQL("CREATE TABLE Profile (id INTEGER PRIMARY KEY, name TEXT, host TEXT, port INTEGER, method TEXT, " +
                "password TEXT, route TEXT, verifyCert INTEGER, udp INTEGER, ipv6 INTEGER, individual TEXT, " +
                "proxyApps INTEGER, bypass INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { }

    private fun values(p: Profile) = ContentValues().apply {
        // The id is written explicitly, so a profile keeps the id it was given, such as
        // DataStore.profileId, rather than one SQLite picks.
        put("id", p.id)
        put("name", p.name)
        put("host", p.host)
        put("port", p.port)
        put("method", p.method)
        put("password", p.password)
        put("route", p.route)
        // Booleans are stored as 1 or 0, which ProfileManager turns back with != 0.
        put("verifyCert", p.verifyCert)
        put("udp", p.udp)
        put("ipv6", p.ipv6)
        put("individual", p.individual)
        put("proxyApps", p.proxyApps)
        put("bypass", p.bypass)
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example when a row with that id
     * already exists.
     */
    fun createProfile(p: Profile) = writableDatabase.insert("Profile", null, values(p))

    // The number of rows changed: 0 when no profile has this id
    fun updateProfile(p: Profile) = writableDatabase.update("Profile", values(p), "id = ?", arrayOf(p.id.toString()))
}
