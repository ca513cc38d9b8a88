/*
 * Invite screen showing the user's invite code, the last known reward figures and a grid of share
 * targets. onCreate fills the views from ServerState and the cached preferences, wires a long
 * press to copy the code, and adds a three-column GridView whose height is computed from the item
 * count. onResume calls fetchRewardInfo every time to refresh the figures from the server and
 * cache them. Tapping a grid item sends the text from buildShareIntent either straight to that app
 * or through the system chooser.
 */
package com.github.shadowsocks.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.garentech.polestar.R
import com.github.shadowsocks.R.id as Ids
import com.github.shadowsocks.utils.PrefDelegate
import com.github.shadowsocks.utils.ServerState
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class InviteActivity : AppCompatActivity() {

    private val logTag = "_InviteActivity"
    private lateinit var context: Context
    /**
     * Replaced in onCreate by ServerState.appInfos. Grid click positions index this list, so it
     * has to be the same list the adapter shows.
     */
    private var shareApps = ArrayList<AppItemProfile>()
    private var clipboard: ClipboardManager? = null
    private var clipData: ClipData? = null
    private lateinit var gridAdapter: ShareAppAdapter
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .build()

    // 存储当前的邀请信息(奖赏次数及奖赏额度)
    private var rewardNum by PrefDelegate("_inviteNumFromLastQuery", "")
    /**
     * Both values are stored as strings. onCreate shows them only when both are non-blank, and
     * fetchRewardInfo overwrites them on the main thread.
     */
    private var rewardTotal by PrefDelegate("_inviteTotalFromLastQuery", "")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite)
        context = this

        clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        with(toolbar) {
            setTitle(R.string.point_row_invite)
            setNavigationIcon(R.drawable.ic_navigation_close)
            setNavigationOnClickListener {
                onBackPressed()
            }
        }

        val inviteCodesView: TextView = findViewById(Ids.inviteCode)
        inviteCodesView.text = ServerState.inviteCode

        // Until a query has succeeded once, the layout's default texts stay in place.
        if (rewardNum.isNotBlank() && rewardTotal.isNotBlank()) {
            val inviteNum: TextView = findViewById(Ids.invite_text_num)
            inviteNum.text = rewardNum
            val inviteTotal: TextView = findViewById(Ids.invite_text_total)
            inviteTotal.text = rewardTotal
        }

        findViewById<LinearLayout>(Ids.invite_code_block).setOnLongClickListener {
            try {
                val inviteCode = ServerState.inviteCode
                clipData = ClipData.newPlainText("text", inviteCode)

                // If setting the clip throws, the catch below shows the copy-failed toast instead.
                clipboard?.primaryClip = clipData
                Toast.makeText(
                    context,
                    String.format(
                        getString(R.string.invite_code_copy_success),
                        inviteCode
                    ),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } catch (ne: Exception) {
                Toast.makeText(context, getString(R.string.invite_code_copy_failed), Toast.LENGTH_SHORT)
                    .show()
            }
            // Returning true consumes the long press.
            true
        }

        val gridView = GridView(context)
        gridView.background = ContextCompat.getDrawable(context, R.drawable.shape_border_top)
        // Row count and the height formula below both assume these three columns.
        gridView.numColumns = 3
        gridView.isVerticalScrollBarEnabled = false

        //重新获取应用列表
        shareApps = ServerState.appInfos

        gridAdapter = ShareAppAdapter(shareApps, context)
        gridView.adapter = gridAdapter
        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val appInfo = shareApps[position]
                // The "diy.more" entry opens the system chooser; every other entry targets one
                // activity directly.
                if ("diy.more" == appInfo.packageName) {
                    // 弹出选项框, 跳转系统分享页面
                    //创建分享的Intent
                    startActivity(
                        Intent.createChooser(
                            buildShareIntent(),
                            getString(R.string.invite_share_title)
                        )
                    )
                } else {
                    val intent = buildShareIntent()
                    // appName is passed as the component class name, so the intent skips the
                    // chooser and goes straight to that activity.
                    intent.setClassName(appInfo.packageName, appInfo.appName)
                    startActivity(intent)
                }
            }
        findViewById<LinearLayout>(Ids.grid_container).addView(gridView)

        // 根据list计算控件的高度
        with(gridView) {
            // Adds 50dp plus 89.5dp per row of three. For example, 7 apps give ceil(7/3)=3 rows,
            // so 50+268.5=318.5dp, which is then converted to pixels.
            val dpiHeight = 50 + (ceil(shareApps.size.toDouble() / 3) * 89.5)
            // The params exist because the grid was already added to grid_container above; reading
            // them before addView would give null.
            val layoutParams = layoutParams
            layoutParams.height = dpToPx(context, dpiHeight.toFloat())
            this.layoutParams = layoutParams
        }

        //设置界面打开跳转到顶部
        Handler().postDelayed({
            findViewById<ScrollView>(Ids.invite_scroll).fullScroll(ScrollView.FOCUS_UP)
        }, 100)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this screen refreshes the counts.
        fetchRewardInfo()
    }

    // 获取奖赏信息
    private fun fetchRewardInfo() {
        // Uses the API address and account id that InitActivity stored in ServerState.
        val queryUrl = "${ServerState.apiUrl}/getInviteNumReward/udid/${ServerState.accountId}"
        val request = Request.Builder().url(queryUrl).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                android.util.Log.d(logTag, ex.toString())
            }

            // Runs on OkHttp's thread. A code of 0 means the body carries reward_num, reward_total
            // and point_total; any other code is answered by logging msg.
            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()

                android.util.Log.i(logTag, body)
                try {
                    // 提取信息
                    val json = JSONObject(body)
                    val code = json.getString("code")
                    if (code.toInt() == 0) {
                        val rawInviteNum = json.getString("reward_num")
                        val rawInviteTotal = json.getString("reward_total")
                        // Only reward_num is checked for blank; reward_total is shown as received.
                        if (rawInviteNum.isNotBlank()) {
                            // View updates and preference writes are posted to the main looper
                            // because this callback runs off the UI thread.
                            Handler(mainLooper).post {
                                val inviteNum: TextView = findViewById(Ids.invite_text_num)
                                inviteNum.text = rawInviteNum
                                val inviteTotal: TextView = findViewById(Ids.invite_text_total)
                                inviteTotal.text = rawInviteTotal

                                // 存储值
                                rewardNum = rawInviteNum
                                rewardTotal = rawInviteTotal
                            }

                            // Runs on the network thread after the UI update has been queued. A
                            // non-numeric point_total throws into the catch below, but the queued
                            // update still runs.
                            val rawPointTotal = json.getString("point_total")
                            ServerState.pointTotal = rawPointTotal.toInt()
                        }
                    } else {
                        val errMsg = json.getString("msg")
                        android.util.Log.d(logTag, errMsg)
                    }
                } catch (ne: java.lang.Exception) {
                    android.util.Log.d(logTag, ne.toString())
                }
            }
        })
    }

    private fun buildShareIntent(): Intent {
        val textIntent = Intent(Intent.ACTION_SEND)
        textIntent.type = "text/plain"
        // The link is webUrl + "/i/" + inviteCode. The code and the link fill the format string's
        // two arguments in that order.
        val shareUrl = "${ServerState.webUrl}/i/${ServerState.inviteCode}"
        val msg = String.format(
            getString(R.string.invite_share_body),
            ServerState.inviteCode, shareUrl
        )
        textIntent.putExtra(Intent.EXTRA_TEXT, msg)
        return textIntent
    }

    /**
     * Scales by display density and truncates. For example, 318.5dp at density 2.0 gives 637 px.
     */
    private fun dpToPx(context: Context, dp: Float): Int {
        val r = context.resources
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, r.displayMetrics
        )
        return px.toInt()
    }
}
