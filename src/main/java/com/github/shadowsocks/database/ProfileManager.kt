/*
 * Reads a profile back from PrivateDatabase by id and passes updates through to it.
 */
package com.github.shadowsocks.database

object ProfileManager {
    /**
     * Returns null when no row has the id, and use closes the cursor on that early return too.
     * Columns are found by name, so a missing column throws. The integer flags become true for any
     * nonzero value.
     */
    fun getProfile(id: Long): Profile? = PrivateDatabase.getDb().readableDatabase
            .query("Profile", null, "id = ?", arrayOf(id.toString()), null, null, null).use { c ->
                if (!c.moveToFirst()) return null
                fun str(col: String) = c.getString(c.getColumnIndexOrThrow(col))
                fun int(col: String) = c.getInt(c.getColumnIndexOrThrow(col))
                Profile().apply {
                    this.id = c.getLong(c.getColumnIndexOrThrow("id"))
                    name = str("name")
                    host = str("host")
                    port = int("port")
                    method = str("method")
                    password = str("password")
                    route = str("route")
                    verifyCert = int("verifyCert") != 0
                    udp = int("udp") != 0
                    ipv6 = int("ipv6") != 0
                    individual = str("individual")
                    proxyApps = int("proxyApps") != 0
                    bypass = int("bypass") != 0
                }
            }

    fun updateProfile(profile: Profile) = PrivateDatabase.getDb().updateProfile(profile)
}
