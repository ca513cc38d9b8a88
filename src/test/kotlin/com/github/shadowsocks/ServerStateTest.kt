/*
 * Checks the key that the app and the server share. The server's DES encryption decrypts with the
 * app's key but not with the reversed key. A token signed with the right key opens an account
 * named by the part before '+', while the wrong key gets code 102. It also checks that a bypass
 * list saved on the server comes back into prefs on a fresh start.
 */
package com.github.shadowsocks

import com.github.shadowsocks.utils.DesUtil
import com.github.shadowsocks.utils.ServerState
import com.github.shadowsocks.utils.Signer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class ServerStateTest : AppTest() {
    /**
     * Posts straight to the server's dataInit without the app, so only the token decides the
     * reply.
     */
    private fun dataInit(token: String) = JSONObject(OkHttpClient().newCall(Request.Builder()
            .url(prefs.getString("_l2API", "") + "/dataInit")
            .post(FormBody.Builder().add("token", token).build()).build()).execute().body()!!.string())

    @Test
    fun appAndServerShareTheKey() {
        val key = ServerState.buildCode(app)
        assertEquals("{\"regions\":[]}", DesUtil.decrypt(server.encrypt("{\"regions\":[]}"), key))
        assertNotEquals("{\"regions\":[]}", runCatching { DesUtil.decrypt(server.encrypt("{\"regions\":[]}"), key.reversed()) }.getOrNull())
        assertEquals("0", dataInit(Signer.sign("ABC+1", key)).getString("code"))
        assertEquals("ABC", server.accounts.keys.single())
        assertEquals("102", dataInit(Signer.sign("ABC+1", key.reversed())).getString("code"))
    }

    @Test
    fun savedBypassListComesBackOnStart() {
        installApp("org.example.bank")
        installApp("org.example.game")
        launch()
        account().unProxiedApps = "org.example.bank,org.example.game"
        ServerState.servers = null
        launch()
        // The server holds the list comma-separated; the app stores it one package per line.
        assertEquals("org.example.bank\norg.example.game", prefs.getString("_unProxiedApps", ""))
    }
}
