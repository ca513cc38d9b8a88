/*
 * Holds one proxy profile with a field for each column of the Profile table, plus dirty, which has
 * no column. The defaults are those of a new profile.
 */
package com.github.shadowsocks.database

import java.io.Serializable

class Profile : Serializable {
    var id = 0L
    var name: String? = ""
    var host = ""
    var port = 8388
    var method = "aes-256-cfb"
    var password = ""
    var route = "all"
    var verifyCert = false
    var udp = false
    var ipv6 = false
    var individual = ""
    var proxyApps = false
    var bypass = false
    // Changed while storage was locked and not yet written back to the database
    var dirty = false
}
