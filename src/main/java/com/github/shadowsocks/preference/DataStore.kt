/*
 * Holds a fixed profile id shared by the screens and the service.
 */
package com.github.shadowsocks.preference

object DataStore {
    // The profile in use: ConnectFragment keeps its one profile under this id
    const val profileId = 10086L
}
