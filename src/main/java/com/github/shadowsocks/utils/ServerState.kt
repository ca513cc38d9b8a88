/*
 * Holds process-wide session state taken from the server: mode and status, account and key,
 * decrypted server lists, ad identifiers, balance, invite and update details, and the app lists
 * used for per-app proxying. applyServerResponse is the main entry point. It parses a JSON reply,
 * decrypts its encrypted fields with key, overwrites the shared fields in a fixed order, and sets
 * lastUpdateTime last. All fields are plain singleton properties with no synchronization, so every
 * caller sees the same copy.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import com.garentech.polestar.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.ui.AppItem
import com.github.shadowsocks.ui.AppItemProfile
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

object ServerState {
    var mode = BaseService.IDLE
    var lastStatus = BaseService.IDLE
    var accountId = ""
    var apiUrl = "https://api.service.example/android/"
    var key = ""

    var webUrl = ""
        private set

    /**
     * Set before any field is read, so it keeps the raw reply even when later decryption or
     * parsing fails.
     */
    private var lastResponse: JSONObject? = null
    var ssListMd5 = ""
    var lastUpdateTime: Long = 0

    var regions: JSONArray? = null
    var servers: JSONArray? = null

    var adAppId = ""
        private set
    var adMinutelyId = ""
        private set
    var adVideoId = ""
        private set
    private var adBannerId = ""
    var expTime = ""
    /**
     * Starts at -1 until a reply sets it from pointTotal.
     */
    var pointTotal = -1


    var inviteCode = ""
        private set

    var updateVersion = ""
        private set
    var updateAlert = ""
        private set
    var updateUrl = ""
        private set

    val appInfos: ArrayList<AppItemProfile> = ArrayList()

    // Fixed prefix, the configured center code and a decoded suffix
    fun buildCode(context: Context): String {
        return "OD" + context.getString(R.string.CenterCode) + String(Base64.decode("WlEy", Base64.DEFAULT))
    }

    var appList: List<AppItem> = ArrayList()
    var packageNames: List<String> = ArrayList()
    var selectedPackages: List<String> = arrayListOf()

    /**
     * Backed by PrefDelegate with an empty default; applyServerResponse writes newline-separated
     * entries here.
     */
    private var _unProxiedApps: String by PrefDelegate("_unProxiedApps", "")
    private fun setUnProxiedApps(value: String) {
        _unProxiedApps = value
    }

    /**
     * Returns false both when there is no active network and when the active one is not connected.
     */
    fun isNetworkConnected(activity: AppCompatActivity): Boolean {
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivity.activeNetworkInfo
        return info != null && info.isConnected
    }


    @Throws(UnsupportedEncodingException::class, InvalidAlgorithmParameterException::class,
            InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class,
            BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
            JSONException::class)
    fun applyServerResponse(value: String?) {
        println(value)
        val jsonObj = JSONObject(value)
        lastResponse = jsonObj
        // key must already be set; the decrypted text is a JSON object carrying the list hash,
        // regions and servers.
        val baseData = DesUtil.decrypt(jsonObj.getString("baseData"), key)
        val ssObj = JSONObject(baseData)
        ssListMd5 = ssObj.getString("ssListMd5")
        regions = ssObj.getJSONArray("regions")
        servers = ssObj.getJSONArray("servers")
        Log.i("SaveBaseData", (regions.toString()));
        // Each getString throws JSONException for a missing field, leaving earlier fields updated
        // and later ones unchanged.
        adAppId = DesUtil.decrypt(jsonObj.getString("AdAppId"), key)
        adMinutelyId = DesUtil.decrypt(jsonObj.getString("AdMinutelyId"), key)
        adVideoId = DesUtil.decrypt(jsonObj.getString("AdVideoId"), key)
        adBannerId = DesUtil.decrypt(jsonObj.getString("AdBannerId"), key)
        // The stored list is replaced only when the flag is exactly yes; for example, "a,b" is
        // stored as a and b on separate lines, and otherwise the previous value stays.
        if (jsonObj.getString("unProxiedExist") == "yes") {
            val unProxiedData = jsonObj.getString("unProxiedData")

            setUnProxiedApps(unProxiedData.replace(',', '\n'));
        }
        expTime = jsonObj.getString("expTime")
        // Arrives as a string, so a non-numeric value throws NumberFormatException here.
        pointTotal = jsonObj.getString("pointTotal").toInt()
        inviteCode = jsonObj.getString("inviteCode")

        updateVersion = jsonObj.getString("updateVersion")
        updateAlert = jsonObj.getString("updateAlert")
        updateUrl = jsonObj.getString("updateUrl")
        webUrl = jsonObj.getString("WebUrl")

        // Reached only after every field has been applied, so it records the last complete update.
        lastUpdateTime = System.currentTimeMillis()


    }
}
