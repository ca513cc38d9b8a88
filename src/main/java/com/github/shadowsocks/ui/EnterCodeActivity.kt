/*
 * Lets the user redeem a code for points by posting the trimmed code with the account id to the
 * server and reporting the result. While onCreate builds the UI, one synchronous package-name
 * check and two background checks can disable input through disableEntry. Each request outcome
 * arrives on the OkHttp callback thread and ends in showSnackbar or showSuccessDialog, both of
 * which dismiss the shared loading dialog.
 */
package com.github.shadowsocks.ui

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.garentech.polestar.R
import com.github.shadowsocks.App
import com.github.shadowsocks.emulator.EmulatorDetector
import com.github.shadowsocks.utils.ServerState
import com.github.shadowsocks.utils.thread
import kotlinx.android.synthetic.main.activity_entercode.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

class EnterCodeActivity : AppCompatActivity() {
    private val logTag = "_EnterCodeActivity"
    private val mContext: Context = this
    /**
     * Only the connect timeout is set to six seconds; read and write timeouts keep OkHttp's
     * defaults.
     */
    private val httpClient = OkHttpClient.Builder()
            .connectTimeout(6L, TimeUnit.SECONDS).build()
    /**
     * Non-cancelable, so the user cannot close it; every response path reaches showSnackbar or
     * showSuccessDialog, which dismiss it.
     */
    private lateinit var loading: ProgressDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entercode)

        loading = ProgressDialog(mContext)
        loading.setMessage(getString(R.string.enter_code_loading_text))
        loading.setCancelable(false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.point_row_enter_code)
        toolbar.setNavigationIcon(R.drawable.ic_navigation_close)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        submitButton.setOnClickListener {
            hideKeyboard(it)
            submitCode()
        }


        thread("emulator_detect") {
            // A positive detection disables entry through the app handler, not directly, so views
            // change on the main thread.
            if (EmulatorDetector.detect(mContext, { t -> Log.i(logTag, t) })) {
                App.app.handler.post {
                    disableEntry()
                }
            }
        }

        // Entry is refused when the package name hash does not match the expected one
        if (mContext.packageName.md5() != "b751729e60c15b3672e10a4832baa59e") {
            disableEntry("Clone-App[1]")
        }

        thread("clone_detect") {
            try {
                // Lines containing '#' are dropped. A missing or unreadable file throws, is only
                // logged below, and entry stays enabled.
                val cloneApps = File(App.app.deviceStorage.filesDir, "clone_apps.txt").readLines().filter { !it.contains("#") }
                // Package names known to ServerState that also appear in the list; any match
                // disables entry.
                val possibleClonePackage = ServerState.packageNames.filter { cloneApps.contains(it) }.toList()
                Log.d(logTag, possibleClonePackage.toString())

                if (possibleClonePackage.size > 0) {
                    App.app.handler.post {
                        disableEntry("Clone-App[2]")
                    }
                }
            } catch (badThing: Exception) {
                Log.d(logTag, badThing.toString())
            }
        }
    }

    fun String.md5(): String {
        val md = MessageDigest.getInstance("MD5")
        val digested = md.digest(this.toByteArray())
        // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a" and -1 gives "ff", so
        // the 16-byte digest yields 32 characters.
        return digested.joinToString("") { String.format("%02x", it) }
    }

    /**
     * May run several times, once per failed check; each call disables again and shows another
     * snackbar naming the reason.
     */
    private fun disableEntry(reason: String = "Emulator") {
        inputCode?.isEnabled = false
        submitButton?.isEnabled = false
        showSnackbar("EnterCode is not work in ${reason}!");
    }

    private fun submitCode() {
        val code = inputCode.text.toString().trim()
        // Blank input never reaches the network, so the loading dialog is not shown.
        if (code.isBlank()) {
            showSnackbar(getString(R.string.enter_code_hint))
            inputCode.requestFocus()
            return
        }

        loading.show()

        val formBody = FormBody.Builder()
                .add("udid", ServerState.accountId)
                .add("code", code)
                .build()
        val url = "${ServerState.apiUrl}/enterCode"
        val request = Request.Builder().url(url).post(formBody).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()
                try {
                    val apiResp = JSONObject(body)
                    // The status is a string field parsed to an int; a missing or non-numeric
                    // value throws and the catch shows the exception text.
                    when (Integer.parseInt(apiResp.getString("code"))) {
                        0 -> {
                            // Only status 0 changes local state; point_inc is added before the
                            // dialog is posted to the main looper.
                            ServerState.pointTotal += Integer.parseInt(apiResp.getString("point_inc"))
                            Handler(mContext.mainLooper).post {
                                showSuccessDialog()
                            }
                        }
                        105 -> showSnackbar(getString(R.string.enter_code_alert_code_wrong))
                        106 -> showSnackbar(getString(R.string.enter_code_alert_not_yours))
                        104 -> showSnackbar(getString(R.string.enter_code_alert_already_entered))
                        else -> showSnackbar(apiResp.getString("msg"))
                    }
                } catch (badThing: Exception) {
                    showSnackbar(badThing.toString())
                }
            }

            override fun onFailure(call: Call, ex: IOException) {
                // Only transport failures such as timeouts land here; HTTP error statuses still go
                // to onResponse.
                showSnackbar(getString(R.string.common_alert_cant_reach_host))
            }
        })

    }

    private fun showSuccessDialog() {
        if (loading.isShowing) {
            loading.dismiss()
        }
        // Not cancelable, so the button is the only way out, and it closes the screen via
        // onBackPressed.
        AlertDialog.Builder(mContext)
                .setTitle(getString(R.string.common_alert_title))
                .setMessage(getString(R.string.enter_code_alert_success_msg))
                .setPositiveButton(R.string.common_alert_button) { _, _ -> onBackPressed() }
                .setCancelable(false)
                .show()
    }

    // Request outcomes arrive on the OkHttp callback thread, so the views are touched on the UI thread.
    private fun showSnackbar(text: String) = runOnUiThread {
        if (loading.isShowing) {
            loading.dismiss()
        }
        Snackbar.make(findViewById<View>(R.id.enter_snack_bar), text, Snackbar.LENGTH_LONG).show()
    }

    private fun hideKeyboard(v: View) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(v.windowToken, 0)
    }
}
