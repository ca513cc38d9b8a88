// Stand-in for the app's API server, which can't be had here. It keeps each account (by udid) in
// memory and answers every endpoint that the app calls from that state, encrypting and decrypting
// with the app's key as the app does. A new account starts with its time used up; time comes only
// from exchanging points (autoExchange). Its servers point at a local port that accepts TCP; no proxy
// runs there.
package apiserver

import android.util.Base64
import com.scottyab.aescrypt.AESCrypt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Random
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import kotlin.concurrent.thread

class ApiServer(private val key: String) : Dispatcher() {
    companion object {
        const val EXCHANGE_POINTS = 2000
        const val EXCHANGE_SECONDS = 24 * 3600L
        const val TAP_COOLDOWN_SECONDS = 90L
        const val CHECK_IN_SECONDS = 24 * 3600L
        const val INVITEE_REWARD = 500
        const val INVITER_REWARD = 1000
        const val FEEDBACK_INTERVAL_SECONDS = 60L
        val REGIONS = listOf("jp" to "JP_Tokyo", "us" to "US_LosAngeles", "sg" to "SG_Singapore")
    }

    class Account(val udid: String, val inviteCode: String, var expTime: Long) {
        var points = 0
        var lastTap = 0L
        var nextCheckIn = 0L
        var enteredCode = false
        var rewardNum = 0
        var rewardTotal = 0
        var unProxiedApps = ""
        var lastFeedback = 0L
        val feedback = mutableListOf<Pair<String, String>>()
    }

    val accounts = LinkedHashMap<String, Account>()
    private val random = Random()
    private val web = MockWebServer()
    // The port that the served profiles point at: it accepts connections and closes them
    private val proxyPort = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val servers = JSONArray()

    init {
        web.dispatcher = this
        thread(isDaemon = true, name = "proxy-port") {
            while (!proxyPort.isClosed) try { proxyPort.accept().close() } catch (_: Exception) { }
        }
        for ((i, region) in (REGIONS.map { it.second } + REGIONS[0].second).withIndex()) servers.put(JSONObject()
                .put("region_code", region)
                .put("ss_ipv4", proxyPort.inetAddress.hostAddress)
                .put("ss_port", proxyPort.localPort.toString())
                .put("ss_method", "aes-256-cfb")
                .put("ss_password", "p$i-" + UUID.randomUUID()))
    }

    // The API base that the app's `_l2API` setting takes
    fun start(): String {
        web.start(InetAddress.getLoopbackAddress(), 0)
        return web.url("/android").toString()
    }

    fun stop() {
        proxyPort.close()
        web.shutdown()
    }

    private fun now() = System.currentTimeMillis() / 1000

    fun encrypt(text: String): String {
        val bytes = key.toByteArray(Charsets.UTF_8)
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(bytes)),
                IvParameterSpec(bytes, 0, 8))
        return Base64.encodeToString(cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    // The udid in a token "udid+seconds", or null when the token does not decrypt
    private fun udidOf(token: String?) = try {
        AESCrypt.decrypt(key, token).substringBeforeLast('+').takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray())
            .joinToString("") { String.format("%02x", it) }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val segments = request.path.substringBefore('?').split('/').filter { it.isNotEmpty() }
        val form = request.body.readUtf8().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val byPath = { accounts[segments.last()] }
        val answer = when (segments.getOrNull(1)) {
            "dataInit" -> dataInit(udidOf(form["token"]))
            "autoExchange" -> byPath()?.let(::autoExchange)
            "tapGetPoint" -> udidOf(form["token"])?.let { accounts[it] }?.let(::tapGetPoint)
            "dailyCheckIn" -> byPath()?.let(::dailyCheckIn)
            "enterCode" -> accounts[form["udid"]]?.let { enterCode(it, form["code"] ?: "") }
            "getInviteNumReward" -> byPath()?.let {
                JSONObject().put("code", "0").put("reward_num", it.rewardNum.toString())
                        .put("reward_total", it.rewardTotal.toString()).put("point_total", it.points.toString())
            }
            "feedback" -> accounts[form["udid"]]?.let { feedback(it, form["cont"] ?: "", form["email"] ?: "") }
            "setUnProxiedApps" -> accounts[form["udid"]]?.let {
                it.unProxiedApps = form["unProxiedApps"] ?: ""
                JSONObject().put("code", "101")
            }
            else -> return MockResponse().setResponseCode(404)
        } ?: JSONObject().put("code", "102").put("msg", "Unknown account")
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    private fun dataInit(udid: String?): JSONObject {
        if (udid == null) return JSONObject().put("code", "102").put("msg", "Bad token")
        val account = accounts.getOrPut(udid) {
            Account(udid, Integer.toString(100000 + random.nextInt(900000), 36).uppercase(), now())
        }
        val regions = JSONArray()
        for ((flag, code) in REGIONS) regions.put(JSONObject().put("region_flag", flag).put("region_code", code))
        val base = JSONObject().put("ssListMd5", md5(servers.toString())).put("regions", regions).put("servers", servers)
        return JSONObject().put("code", "0")
                .put("baseData", encrypt(base.toString()))
                .put("AdAppId", encrypt("stand-in-app"))
                .put("AdMinutelyId", encrypt("stand-in-interstitial"))
                .put("AdVideoId", encrypt("stand-in-video"))
                .put("AdBannerId", encrypt("stand-in-banner"))
                .put("unProxiedExist", if (account.unProxiedApps.isEmpty()) "no" else "yes")
                .put("unProxiedData", account.unProxiedApps)
                .put("expTime", account.expTime.toString())
                .put("pointTotal", account.points.toString())
                .put("inviteCode", account.inviteCode)
                .put("updateVersion", "1.0.0")
                .put("updateAlert", "no")
                .put("updateUrl", "")
                .put("WebUrl", web.url("/").toString().trimEnd('/'))
    }

    private fun autoExchange(account: Account): JSONObject {
        if (account.points < EXCHANGE_POINTS) return JSONObject().put("code", "102")
                .put("msg", "Not enough points: ${account.points} of $EXCHANGE_POINTS")
        account.points -= EXCHANGE_POINTS
        account.expTime = maxOf(account.expTime, now()) + EXCHANGE_SECONDS
        return JSONObject().put("code", "0").put("expTime", account.expTime.toString())
                .put("pointTotal", account.points.toString())
    }

    private fun tapGetPoint(account: Account): JSONObject {
        if (now() - account.lastTap < TAP_COOLDOWN_SECONDS) return JSONObject().put("code", "103").put("msg", "Too frequent")
        val inc = 100 + random.nextInt(891)
        account.points += inc
        account.lastTap = now()
        return JSONObject().put("code", "0").put("point_inc", inc.toString()).put("point_total", account.points.toString())
    }

    private fun dailyCheckIn(account: Account): JSONObject {
        if (now() < account.nextCheckIn) return JSONObject().put("code", "103").put("msg", "Already checked in")
        val inc = 200 + random.nextInt(601)
        account.points += inc
        account.nextCheckIn = now() + CHECK_IN_SECONDS
        return JSONObject().put("code", "0").put("point_inc", inc.toString())
                .put("refreshTime", account.nextCheckIn.toString())
    }

    private fun enterCode(account: Account, code: String): JSONObject {
        val owner = accounts.values.find { it.inviteCode.equals(code, true) }
                ?: return JSONObject().put("code", "105").put("msg", "No such code")
        if (owner === account) return JSONObject().put("code", "106").put("msg", "Own code")
        if (account.enteredCode) return JSONObject().put("code", "104").put("msg", "Already entered")
        account.enteredCode = true
        account.points += INVITEE_REWARD
        owner.points += INVITER_REWARD
        owner.rewardNum++
        owner.rewardTotal += INVITER_REWARD
        return JSONObject().put("code", "0").put("point_inc", INVITEE_REWARD.toString())
    }

    private fun feedback(account: Account, cont: String, email: String): JSONObject {
        if (now() - account.lastFeedback < FEEDBACK_INTERVAL_SECONDS) return JSONObject().put("code", "-10")
        account.lastFeedback = now()
        account.feedback += cont to email
        return JSONObject().put("code", "1")
    }
}
