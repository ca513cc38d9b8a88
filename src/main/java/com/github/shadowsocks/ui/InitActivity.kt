/*
 * Startup screen that finds a working API address, registers the device with that address's
 * dataInit endpoint, then opens PrimaryActivity. onCreate stores the account id and key in
 * ServerState, then either calls requestDataInit with the saved api preference or calls
 * fetchFromBackupUrls, which decrypts each backup address and queries them all at once. The first
 * backup reply that parses sets api and triggers dataInit. Once the failure count reaches the
 * number of backups, the decrypted built-in address in ServerState.apiUrl is tried. A failed
 * dataInit switches to the backups once (fallbackMode); after that the main screen opens anyway.
 */
package com.github.shadowsocks.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.webkit.URLUtil
import android.widget.TextView
import com.garentech.polestar.R
import com.github.shadowsocks.App
import com.github.shadowsocks.R.id as Ids
import com.github.shadowsocks.utils.DeviceUuidFactory
import com.github.shadowsocks.utils.PrefDelegate
import com.github.shadowsocks.utils.ServerState
import com.github.shadowsocks.utils.Signer
import com.github.shadowsocks.utils.thread
import com.scottyab.aescrypt.AESCrypt
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class InitActivity : AppCompatActivity() {

    private val context = this@InitActivity
    private var httpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .build()
    /**
     * retryOrProceed reads this to choose between trying the backups and opening the main screen,
     * so a second dataInit failure cannot loop back into the backups.
     */
    private var fallbackMode: Int = 0 // 1 once the backup URLs have been queried
    private val logTag = "_InitActivity"
    /**
     * Counts successfully parsed backup responses. Only the first one sets api and starts
     * dataInit; later ones are ignored. Atomic, as the backup responses arrive on different threads.
     */
    private val responseCount = AtomicInteger()
    /**
     * Counts both network failures and unparsable backup replies; onRequestFailed compares it with
     * backupUrls.size.
     */
    private val failureCount = AtomicInteger()
    /**
     * Persisted under the key shown; the empty default sends a first launch straight to the
     * backups.
     */
    private var api: String by PrefDelegate("_l2API", "")
    /**
     * Each entry is decrypted with ServerState.key in fetchFromBackupUrls before it is requested.
     */
    private val backupUrls = listOf(
        "2uVeaPmLa9eNOtEURxGlHzoL6zW+uUd+5X8C1DFt9LbLercQ/dFgps5aRiXfVMz6zQ20TDC6DrApGVqw602W2g==",
        "jDQzgUlxEVq+IGgbe9u7TL2bT1N7qCfve0koZcfB0Q8VSLIt0rqQuOUIwIpGPUs0g9Many5yh26Muvf3PtTh6Q=="
    )
    /**
     * Decrypted in onCreate into ServerState.apiUrl, which is only tried after every backup lookup
     * has failed.
     */
    private val encryptedApi =
        "2BfxL2iId2qy3AoWMhQW9Mu7Vhx7ospU5Il+ZIUrqaQ="

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //防止重通信
        if (!isTaskRoot) {
            finish()
            return
        }

        setContentView(R.layout.activity_init)

        //设置版本号
        val initVer: TextView = findViewById(Ids.initVersion)
        // Falls back to the fixed string if the package lookup throws.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (ne: Exception) {
            "1.0.0"
        }
        initVer.text = version

        // 获取设备标识码
        val id: String = try {
            DeviceUuidFactory(context).deviceUuid.toString().toUpperCase()
        } catch (ne: Exception) {
            "00000000-0000-0000-0000-000000000000"
        }

        // requestDataInit reads accountId when it builds the token.
        ServerState.accountId = id

        // 初始化key
        ServerState.key = ServerState.buildCode(context)

        // 已保存的api有效则直接初始化，否则通过备用线路获取api
        if (api.isNotBlank()) {
            // A saved value that is not a valid URL is treated the same as a missing one.
            if (URLUtil.isValidUrl(api))
                requestDataInit(api)
            else fetchFromBackupUrls()
        } else {
            fetchFromBackupUrls()
        }

        // 解密内置API
        val initApiUrl = try {
            // If decryption throws, apiUrl becomes empty, and onRequestFailed then skips it.
            AESCrypt.decrypt(ServerState.key, encryptedApi)
        } catch (ne: Exception) {
            ""
        }
        ServerState.apiUrl = initApiUrl

        // 获取已安装应用，筛选出 torrent_apps.txt 中列出的应用
        thread("get_torrent_thread") {
            try {
                // Each line of the file is compared as a whole package name; any line containing
                // '#' anywhere is dropped. selectedPackages keeps the installed packages that the
                // file lists, in install-list order. If anything throws, such as a missing file,
                // the error is only logged.
                val list = File(App.app.deviceStorage.filesDir, "torrent_apps.txt")
                    .readLines().filter { !it.contains("#") }
                val packs = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
                ServerState.packageNames = packs.map {
                    it.packageName
                }.toMutableList()
                ServerState.selectedPackages = ServerState.packageNames.filter {
                    list.contains(it)
                }.toMutableList()

            } catch (ex: Exception) {
                android.util.Log.d(logTag, ex.toString())
            }
        }
    }


    // 通过备用线路获取api
    private fun fetchFromBackupUrls() {
        // Set before any request goes out, so a later dataInit failure proceeds instead of
        // fetching again.
        fallbackMode = 1
        // All backups are requested concurrently, not one after another. A decryption error is
        // only logged and does not call onRequestFailed.
        for (bkApi in backupUrls) {
            try {
                val decryptedApi = AESCrypt.decrypt(ServerState.key, bkApi)
                fetchApiFromUrl(decryptedApi)
            } catch (ex: Exception) {
                android.util.Log.d(logTag, ex.toString())
            }
        }
    }

    /**
     * Expects a body that is Base64 of a JSON object with an "api" string.
     */
    private fun fetchApiFromUrl(url: String) {
        val request = Request.Builder().url(url).build()
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                android.util.Log.d(logTag, e.toString())
                onRequestFailed()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()
                try {
                    val decoded =
                        String(android.util.Base64.decode(body, android.util.Base64.DEFAULT))
                    val json = JSONObject(decoded)
                    val backupApi = json.getString("api")
                    // For example, if both backups answer, the second reply gets count 2 and is
                    // dropped.
                    if (responseCount.incrementAndGet() == 1) {// 优先采用第一个响应
                        api = backupApi
                        requestDataInit(api)
                    }
                } catch (e: java.lang.Exception) {
                    android.util.Log.d(logTag, e.toString())
                    onRequestFailed()
                }
            }
        })
    }

    private fun onRequestFailed() {
        val failures = failureCount.incrementAndGet()
        println("当前失败的次数：$failures")
        // With two backups, the first failure gives 1 and the second gives 2, which reaches the
        // size and triggers the built-in address.
        if (failures >= backupUrls.size) {
            //所有的都失败完毕,并且不为空
            if (ServerState.apiUrl.isNotBlank()) {
                requestDataInit(ServerState.apiUrl)
            }
        }
    }

    private fun requestDataInit(apiUrl: String) {
        // The message is accountId, "+", then Unix seconds (for example "ID+1234"), signed with
        // ServerState.key.
        val token: String = try {  // token 由 ( udid + 当前秒数 ) 生成
            val message =
                ServerState.accountId + "+" + System.currentTimeMillis() / 1000
            Signer.sign(message, ServerState.key)

        } catch (ne: java.lang.Exception) {
            "decrypt failed"
        }

        // 建立数据
        val dataInitUrl = "$apiUrl/dataInit"
        // If signing throws, the placeholder text is sent as the token.
        val formBody = FormBody.Builder().add("token", token).build()
        val request = Request.Builder().url(dataInitUrl).post(formBody).build()
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                android.util.Log.i(logTag, e.toString())
                retryOrProceed()
            }

            override fun onResponse(call: Call, response: Response) {
                val content = response.body()?.string()
                try {
                    // If applyServerResponse throws, it is handled the same way as a network
                    // failure.
                    ServerState.applyServerResponse(content)
                    // Passes the address that answered, so ServerState.apiUrl matches it.
                    proceedToMain(apiUrl)
                } catch (e: java.lang.Exception) {
                    android.util.Log.d(logTag, e.toString())
                    retryOrProceed()
                }
            }
        })
    }

    /**
     * On the saved-api path (mode 0), the first failure switches to the backups. Otherwise the
     * main screen opens with the api preference, which may already hold a backup's answer.
     */
    private fun retryOrProceed() {
        if (fallbackMode == 0) {
            // 用备用线路进行重试
            fetchFromBackupUrls()
        } else {
            // 进入主页面
            proceedToMain()
        }
    }

    private fun proceedToMain(apiUrl: String = api) {
        // The main screen uses the API that dataInit answered on, else the api preference.
        ServerState.apiUrl = apiUrl
        startActivity(Intent(context, PrimaryActivity::class.java))
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
