/*
 * Runs a points screen with four ways to earn: tap for points, a rewarded video, a daily check-in,
 * and links to the invite and enter-code screens. The tap and check-in requests go out
 * asynchronously on one OkHttp client. Their callbacks run on worker threads, read a numeric
 * `code` from the JSON reply and end in either showSnackbar or a posted showAlertDialog, and both
 * of those dismiss the blocking progress dialog. Two persisted timestamps record the last tap and
 * the next check-in refresh. A Timer started in onStart and cancelled in onStop turns those
 * timestamps and the host activity's video state into button labels every 500 ms on the main
 * looper.
 */
package com.github.shadowsocks.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.garentech.polestar.R
import com.github.shadowsocks.utils.PrefDelegate
import com.github.shadowsocks.utils.ServerState
import com.github.shadowsocks.utils.Signer
import kotlinx.android.synthetic.main.fragment_point.*
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Assumes the host activity is a PrimaryActivity: every ad and video call casts `activity` to it,
 * and a different host would throw ClassCastException.
 */
class PointFragment : ToolbarFragment() {
    private val enabled = true
    private val tag = "_PointFragment"
    /**
     * One client is shared by both requests. Only the connect timeout is set, so read and write
     * timeouts keep OkHttp's defaults.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * Epoch milliseconds of the last successful tap, persisted through PrefDelegate so the
     * cooldown survives a restart. The default 0 puts the 90-second window far in the past, so the
     * button starts enabled.
     */
    private var _lastTapGetPoint by PrefDelegate("_lastTapGetPoint", 0L)
    /**
     * Holds the server's refreshTime, which the timer compares against current Unix seconds rather
     * than milliseconds. The default 0 always gives a negative remainder, so check-in starts
     * enabled.
     */
    private var _lastDailyCheckIn by PrefDelegate("_lastDailyCheckIn", 0L)

    /**
     * Assigned in onCreateView, before any listener can start a request. Callbacks use it instead
     * of requireContext so they can still reach strings and the main looper after the fragment
     * detaches.
     */
    private lateinit var mContext: Context
    private lateinit var loading: ProgressDialog

    // tasks that need to run every 0.5 seconds
    private lateinit var timer: Timer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_point, container, false)

        mContext = requireContext()

        // A new dialog is built for each view, and onDestroyView dismisses it, so it never
        // outlives the view it was shown over.
        loading = ProgressDialog(mContext)
        // The dialog can't be dismissed by the user; every response path must end in showSnackbar
        // or showAlertDialog, which dismiss it, or the view goes, which dismisses it too.
        loading.setCancelable(false)

        return view
    }

    override fun onDestroyView() {
        // Dismissed before super so the dialog's window is not left attached to a view that is
        // going away.
        if (loading.isShowing) loading.dismiss()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.setTitle(R.string.drawer_item_point)
        toolbar.inflateMenu(R.menu.point_top_menu)
        // Paints the total once before the first timer tick. A negative ServerState.pointTotal
        // shows as "----".
        updateTotalPointsMenu()

        // The larger block forwards a click only while the button is enabled, so the timer's
        // cooldown also gates this tap area. A direct button click relies on a disabled button
        // getting no clicks.
        point_block_tap_get.setOnClickListener {
            if (tapGetButton.isEnabled) {
                requestTapGetPoint()
            }
        }

        tapGetButton.setOnClickListener {
            requestTapGetPoint()
        }

        // Same gating as the tap block, but the enabled state here comes from whether the activity
        // has a rewarded video loaded.
        point_block_watch_video.setOnClickListener {
            if (videoGetButton.isEnabled) {
                (activity as PrimaryActivity).requestRewardVideo()
            }
        }

        videoGetButton.setOnClickListener {
            (activity as PrimaryActivity).requestRewardVideo()
        }

        point_block_check_in.setOnClickListener {
            if (checkinButton.isEnabled) {
                requestDailyCheckIn()
            }
        }

        checkinButton.setOnClickListener {
            requestDailyCheckIn()
        }

        // Invite and enter-code blocks are never gated and go straight to openCodeActivity.
        point_block_invite.setOnClickListener {
            openCodeActivity("invite")
        }

        inviteButton.setOnClickListener {
            openCodeActivity("invite")
        }

        point_block_enter_code.setOnClickListener {
            openCodeActivity("enter")
        }

        enterCodeButton.setOnClickListener {
            openCodeActivity("enter")
        }
    }

    private fun openCodeActivity(option: String) {
        // Any option other than "invite" opens EnterCodeActivity.
        val intent = when (option) {
            "invite" -> Intent(mContext, InviteActivity::class.java)
            else -> Intent(mContext, EnterCodeActivity::class.java)
        }
        startActivity(intent)
        // Must follow startActivity, because it replaces the animation of the transition that was
        // just started.
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Response code 0 means success, 103 means the request came too frequently.
     */
    private fun requestTapGetPoint() {
        (activity as PrimaryActivity).loadInterstitialAd()
        // The message is set before show so the dialog opens with the right label. It stays up
        // until a response path dismisses it.
        loading.setMessage(getString(R.string.point_loading_tap_get))
        loading.show()

        // token
        var token = "decrypt failed"
        try {
            // Signs the account id joined with the current Unix seconds, for example account "abc"
            // at 5000 ms gives "abc+5". If signing throws, the placeholder string is sent as the
            // token and the server's reply decides the result.
            val message = ServerState.accountId + "+" + System.currentTimeMillis() / 1000
            token = Signer.sign(message, ServerState.key)
        } catch (e: Exception) {
            // do nothing
        }

        val endPoint = ServerState.apiUrl + "/tapGetPoint"
        // The POST body is a form with a single `token` field.
        val formBody: RequestBody = FormBody.Builder()
            .add("token", token)
            .build()
        val request: Request = Request.Builder()
            .url(endPoint)
            .post(formBody)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showSnackbar(mContext.getString(R.string.common_alert_cant_reach_host))
            }

            // Runs on an OkHttp worker thread, so view and dialog work for success is posted to
            // the main looper, and strings come from mContext, which outlives this fragment.
            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()
                Log.i(tag, body)
                try {
                    val jsonObj = JSONObject(body)
                    // The code arrives as a string, so "0" becomes 0. A non-numeric code throws
                    // NumberFormatException, which the catch below shows as snackbar text.
                    when (jsonObj.getString("code").toInt()) {
                        0 -> {
                            // Stamped on the worker thread before the UI post. The next timer tick
                            // therefore starts the 90-second countdown even if the fragment has
                            // gone.
                            _lastTapGetPoint = System.currentTimeMillis()
                            val increase = jsonObj.getString("point_inc")
                            val total = jsonObj.getString("point_total")
                            // The server's total replaces the local one here, whereas check-in
                            // adds the increase to it.
                            ServerState.pointTotal = total.toInt()

                            Handler(mContext.mainLooper).post(object : Runnable {
                                override fun run() {
                                    // The fragment may have detached while the request ran, and
                                    // getString on a detached fragment throws.
                                    if (!isAdded) return
                                    updateTotalPointsMenu()
                                    val txt = String.format(getString(R.string.point_tap_get_success), increase, total)
                                    // showAlertDialog does no posting of its own, so it must be
                                    // called on the main thread, as it is here.
                                    showAlertDialog(txt)
                                }
                            })
                        }
                        103 -> {
                            val txt = mContext.getString(R.string.point_alert_too_frequent)
                            showSnackbar(txt)
                        }
                        else -> {
                            val message = jsonObj.getString("msg")
                            val txt = String.format(mContext.getString(R.string.common_alert_error), message)
                            showSnackbar(txt)
                        }
                    }
                } catch (e: Exception) {
                    // Any JSON or number-parsing failure is shown as the raw exception text.
                    showSnackbar(e.toString())
                }
            }
        })
    }

    /**
     * Response code 0 means success, 103 means already checked in today.
     */
    private fun requestDailyCheckIn() {
        loading.setMessage(getString(R.string.point_loading_check_in))
        loading.show()
        (activity as PrimaryActivity).loadInterstitialAd()

        // A GET with the account id in the path and no signed token, unlike the tap request.
        val endPoint = ServerState.apiUrl + "/dailyCheckIn/udid/" + ServerState.accountId
        val request: Request = Request.Builder()
            .url(endPoint)
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showSnackbar(mContext.getString(R.string.common_alert_cant_reach_host))
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()
                Log.i(tag, body)

                try {
                    val jsonObj = JSONObject(body)
                    when (jsonObj.getString("code").toInt()) {
                        0 -> {
                            val increase = jsonObj.getString("point_inc")
                            // Adds the increase to the local total instead of taking a server
                            // total. For example, a total of 500 with point_inc "300" becomes 800.
                            ServerState.pointTotal += increase.toInt()
                            // Parsed as a Long and stored unchanged. The timer reads it as the
                            // Unix second when check-in becomes available again.
                            val refreshTime = jsonObj.getString("refreshTime").toLong()
                            _lastDailyCheckIn = refreshTime

                            Handler(mContext.mainLooper).post(object : Runnable {
                                override fun run() {
                                    if (!isAdded) return
                                    updateTotalPointsMenu()
                                    val txt = String.format(getString(R.string.point_check_in_alert_msg), increase)
                                    showAlertDialog(txt)
                                }
                            })
                        }
                        103 -> {
                            val txt = mContext.getString(R.string.point_today_checked)
                            showSnackbar(txt)
                        }
                        else -> {
                            val message = jsonObj.getString("msg")
                            val txt = String.format(mContext.getString(R.string.point_check_in_failed), message)
                            showSnackbar(txt)
                        }
                    }
                } catch (e: Exception) {
                    // Parse failures are wrapped in the check-in failure template, not shown raw
                    // as in the tap flow.
                    val txt = String.format(mContext.getString(R.string.point_check_in_failed), e.toString())
                    showSnackbar(txt)
                }
            }
        })
    }

    /**
     * The background drawable is swapped to match the enabled state. Blank text keeps the current
     * label, so a caller can toggle state without relabeling.
     */
    private fun updateButtonState(button: Button, enabled: Boolean, text: String) {
        if (enabled) {
            button.background = ContextCompat.getDrawable(mContext, R.drawable.shape_rounded_button)
        } else {
            button.background = ContextCompat.getDrawable(mContext, R.drawable.shape_rounded_button_disabled)
        }
        button.isEnabled = enabled
        if (text.isNotBlank()) {
            button.text = text
        }
    }

    private fun updateTotalPointsMenu() {
        val item = toolbar.menu.findItem(R.id.point_total)
        // A negative total shows as "----"; otherwise the number is appended after the label
        // string.
        val total = if (ServerState.pointTotal < 0) "----" else ServerState.pointTotal.toString()
        item.title = mContext.getString(R.string.point_menu_item_total) + total
    }

    // Called from OkHttp worker threads, so it runs on the main looper, and only while this
    // fragment is still added.
    private fun showSnackbar(message: String, length: Int = Snackbar.LENGTH_LONG) = Handler(mContext.mainLooper).post {
        if (!isAdded) return@post
        if (loading.isShowing) {
            loading.dismiss()
        }
        // Anchored to the activity's primary_snack_bar view, so the host layout must contain that
        // id.
        Snackbar.make(requireActivity().findViewById(R.id.primary_snack_bar), message, length).show()
    }

    /**
     * `interstitial` defaults to true, so both success alerts lead to an interstitial ad.
     */
    private fun showAlertDialog(message: String, interstitial: Boolean = true) {
        if (loading.isShowing) {
            loading.dismiss()
        }
        val builder = AlertDialog.Builder(mContext)
        builder.setTitle(getString(R.string.common_alert_title))
        builder.setMessage(message)
        // The OK button and cancel (back or outside tap, allowed by setCancelable(true)) both show
        // the ad, so each way of closing the alert leads to it.
        builder.setPositiveButton(R.string.common_alert_button) { _, _ ->
            if (interstitial) {
                // show ad
                (activity as PrimaryActivity).showInterstitialAd()
                requireActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            }
        }
        builder.setOnCancelListener {
            if (interstitial) {
                // show ad
                (activity as PrimaryActivity).showInterstitialAd()
                requireActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            }
        }
        builder.setCancelable(true).show()
    }

    override fun onStart() {
        super.onStart()
        // 0.5 seconds task
        timer = Timer()
        val repeat: Long = 500
        // Delay 0 makes the first tick run at once, then every 500 ms on the Timer's own thread.
        // Each tick posts its view work to the main looper.
        timer.schedule(object : TimerTask() {
            override fun run() {
                // execute on main thread
                Handler(mContext.mainLooper).post(object : Runnable {
                    override fun run() {
                        // tap get timer
                        tapGetButton?.apply {
                            // Seconds left of a 90-second cooldown. Twenty-five seconds after a
                            // tap, diff is 65 and the label reads "1m 5s". At exactly 90 s, diff
                            // is 0 and the button stays disabled showing "0s". At 91 s, diff is -1
                            // and the button is enabled once.
                            val diff = 90 - (System.currentTimeMillis() - _lastTapGetPoint) / 1000
                            if (diff >= 0) {
                                // disabled
                                val timeString = if (diff > 60) {
                                    // 1m 20s
                                    "1m " + (diff - 60) + "s"
                                } else {
                                    // 45s
                                    "" + diff + "s"
                                }
                                updateButtonState(tapGetButton, false, timeString)
                            } else if (!this.isEnabled) {
                                // enabled
                                updateButtonState(tapGetButton, true, "+100~990")
                            }
                        }

                        // video timer
                        videoGetButton?.apply {
                            // Inside apply on a Button, `activity` still resolves to the
                            // fragment's host, cast here so the video state can be checked.
                            val activity = activity as PrimaryActivity

                            // Each label is rewritten only when the state flips, so the text isn't
                            // reset on every tick.
                            if (activity.isRewardedVideoLoaded()) {
                                // enabled
                                if (!this.isEnabled) {
                                    updateButtonState(videoGetButton, true, getString(R.string.point_button_number))
                                }
                            } else {
                                // disabled
                                if (this.isEnabled) {
                                    updateButtonState(videoGetButton, false, getString(R.string.point_button_preparing))
                                }
                            }
                        }

                        // check in timer
                        checkinButton?.apply {
                            // Seconds until refreshTime, split into hours, minutes and seconds.
                            // For example, 3725 gives 1, 2 and 5, shown as "01:02:05". Hours above
                            // 99 simply grow more digits.
                            val secondsLeft = (_lastDailyCheckIn - System.currentTimeMillis() / 1000)
                            if (secondsLeft > 0) {
                                val hh = secondsLeft / 3600
                                val mm = (secondsLeft - hh * 3600) / 60
                                val ss = secondsLeft - hh * 3600 - mm * 60
                                var timeString = if (hh < 10) "0$hh" else "" + hh
                                timeString += ":" + if (mm < 10) "0$mm" else "" + mm
                                timeString += ":" + if (ss < 10) "0$ss" else "" + ss
                                updateButtonState(checkinButton, false, timeString)
                            } else {
                                // Re-enabled only on the transition, so the "+200~800" label is
                                // set once, not every tick.
                                if (!this.isEnabled) {
                                    updateButtonState(checkinButton, true, "+200~800")
                                }
                            }
                        }

                        // update points
                        updateTotalPointsMenu()
                    }
                })
            }
        }, 0, repeat)
    }

    override fun onStop() {
        super.onStop()

        // cancel all timers
        timer.cancel()
    }
}
