/*
 * Drives the connect screen, where one button starts or stops the VPN and a tap may instead reload
 * account data, trade points for time, or send the user to the points screen, depending on the
 * expiry and points in ServerState. Service state arrives through the binder callback and the
 * ServiceController hooks, and all of it goes through updateStatus, which repaints the button,
 * stores state, informs the region listener and passes the mode to PrimaryActivity. Network calls
 * to ServerState.apiUrl finish on OkHttp threads and report back through showSnackbar. While the
 * fragment is started, a one-second timer shows the remaining time and pings the saved profile's
 * port. Connecting first writes a random server for the stored region into the single profile at
 * DataStore.profileId.
 */
package com.github.shadowsocks.ui

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garentech.polestar.R
import com.github.shadowsocks.App.Companion.app
import com.github.shadowsocks.ServiceController
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.LatencyTester
import com.github.shadowsocks.utils.PrefDelegate
import com.github.shadowsocks.utils.ServerState
import com.github.shadowsocks.utils.Signer
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class ConnectFragment: ToolbarFragment(), Toolbar.OnMenuItemClickListener, ServiceController.ServiceCallbacks {
    companion object {
        /**
         * Set by bind, which onViewCreated calls with the current fragment.
         */
        private var instance: ConnectFragment? = null
        fun bind(frag: ConnectFragment) { instance = frag }

        /**
         * When set, updateStatus invokes it with each new status code, right after state is
         * stored.
         */
        private var regionListener: ((Int) -> Unit)? = null
        fun getRegionListener(): ((Int) -> Unit)? { return regionListener }
    }



    // 0: idle, 1: connecting, 2: connected, 3: stopping
    var state = BaseService.IDLE
        /**
         * Only updateStatus writes it, so it holds the last status the button was painted for.
         */
        private set

    // shadowsocks binding
    override val serviceCallback: IShadowsocksServiceCallback.Stub by lazy {
        // Binder calls arrive off the main thread, so the UI update is posted to app.handler,
        // while ServerState.lastStatus is written at once on the binder thread. Speed and traffic
        // updates are ignored.
        object : IShadowsocksServiceCallback.Stub() {
            override fun stateChanged(state: Int, profileName: String?, msg: String?) {
                app.handler.post { updateStatus(state, msg) }
                ServerState.lastStatus = state
            }
            override fun onSpeedUpdated(up: Long) {}
            override fun onTrafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long, timestamp: Long) {}
        }
    }

    private var loadingImage: ImageView? = null

    /**
     * Preference-backed region code, read again on each use, so a change saved while another
     * screen is open shows once onStart runs updateRegionDisplay.
     */
    private var _currentRegionCode by PrefDelegate("_currentRegionCode", "JP_Tokyo")
    /**
     * Newline-separated package names; updateProxyDetails prunes it and saveRandomServerProfile
     * copies it into the profile.
     */
    private var _unProxiedApps by PrefDelegate("_unProxiedApps", "")

    // api
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * These views are bound in onCreateView; updateStatus writes them, so it must not run before
     * that.
     */
    private lateinit var connectButton: Button
    private lateinit var connectedTitles: LinearLayout
    private lateinit var connectedCont: LinearLayout
    private lateinit var connectedStatus: TextView
    private lateinit var connectedTimeLeft: TextView

    /**
     * The hosting activity, set first thing in onCreateView.
     */
    private lateinit var mContext: Context
    /**
     * Rebuilt in every onStart because a cancelled Timer cannot schedule again.
     */
    private lateinit var timer: Timer
    /**
     * Shared by the exchange and reload calls; each sets its own message before show, and
     * showSnackbar dismisses it.
     */
    private lateinit var loading: ProgressDialog

    private lateinit var statusOpen: String
    private lateinit var statusClosed: String

    /**
     * Writes views directly, so off-main-thread callers post it first, as the binder callback
     * does. Any status other than connected, connecting or stopping, IDLE included, paints the
     * idle look.
     */
    fun updateStatus(status: Int, msg: String? = null) {
        when (status) {
            BaseService.CONNECTED -> {
                connectButton.text = mContext.getString(R.string.connect_status_disconnect)
                connectButton.isEnabled = true
                connectButton.setBackgroundResource(R.drawable.connect_button_stop)
                setConnectedVisibility(true)
            }
            BaseService.CONNECTING -> {
                connectButton.text = mContext.getString(R.string.connect_status_connecting)
                connectButton.isEnabled = false
            }
            BaseService.STOPPING -> {
                connectButton.text = mContext.getString(R.string.connect_status_disconnecting)
                connectButton.isEnabled = false
            }
            else -> {
                // A message only comes with a failed start, so a plain return to idle shows no
                // snackbar.
                if (msg != null) {
                    Snackbar.make(requireActivity().findViewById(R.id.primary_snack_bar),
                        String.format(Locale.ENGLISH, getString(R.string.vpn_error), msg), Snackbar.LENGTH_LONG).show()
                    Log.e("_ConnectFragment", "Error to start VPN service: " + msg)
                }
                connectButton.text = mContext.getString(R.string.connect_status_connect)
                connectButton.isEnabled = true
                connectButton.setBackgroundResource(R.drawable.connect_button_static)
                setConnectedVisibility(false)
            }
        }
        // Stored after painting, so the listener and later click checks see the same value the
        // button shows.
        state = status
        getRegionListener()?.invoke(status)

        // Posted to the main looper; the cast throws when the host is not PrimaryActivity or the
        // fragment is detached, and that is swallowed.
        Handler(mContext.mainLooper).post {
            try {
                (activity as PrimaryActivity).setMode(status)
            } catch (ignored: Exception) {
                // not in PrimaryActivity
            }
        }
    }

    private fun setConnectedVisibility(connected: Boolean) {
        connectedTitles.visibility = if (connected) View.VISIBLE else View.GONE
        connectedCont.visibility = if (connected) View.VISIBLE else View.GONE
    }

    /**
     * Repaints from the service's own state, so a VPN already running when the screen opens shows
     * as connected.
     */
    override fun onServiceConnected(service: IShadowsocksService) = updateStatus(service.state)
    override fun onServiceDisconnected() = updateStatus(BaseService.IDLE)
    /**
     * Rebinds from scratch: stop the controller, reset BaseService, then start again, all posted
     * to the main handler.
     */
    override fun binderDied() {
        super.binderDied()
        app.handler.post {
            serviceController.stop(requireActivity().applicationContext)
            BaseService.reset()
            serviceController.start(requireActivity().applicationContext)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContext = requireActivity()
        val layout = inflater.inflate(R.layout.fragment_connect, container, false)

        connectButton = layout.findViewById(R.id.connect_btn)
        loadingImage = layout.findViewById(R.id.connect_IV_loading)

        connectedTitles = layout.findViewById(R.id.when_connected_titles)
        connectedCont = layout.findViewById(R.id.when_connected_cont)
        connectedStatus = layout.findViewById(R.id.when_connected_status)
        connectedTimeLeft = layout.findViewById(R.id.when_connected_time)

        statusOpen = mContext.getString(R.string.connected_port_status_open)
        statusClosed = mContext.getString(R.string.connected_port_status_closed)

        // Paints the idle look before any service state is known; onServiceConnected then corrects
        // it.
        updateStatus(BaseService.IDLE)

        // Posted so binding starts after the view is returned; onDestroyView stops it again.
        app.handler.post { serviceController.start(requireActivity().applicationContext) }

        loading = ProgressDialog(mContext)
        loading.setMessage(getString(R.string.connect_loading_auto_exchange))
        loading.setCancelable(true)
        return layout
    }

    override fun onDestroyView() {
        // Dismissed so the dialog does not outlive the view that owns it.
        if (loading.isShowing) loading.dismiss()
        serviceController.stop(requireActivity().applicationContext)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ConnectFragment.bind(this)

        view.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.app_name) + "VPN"
        toolbar.apply {
            inflateMenu(R.menu.connect_top_menu)
            setOnMenuItemClickListener(this@ConnectFragment)
        }
        // Both methods use view!!, which is set once onViewCreated runs.
        updateRegionDisplay()
        updateProxyDetails()

        view.findViewById<Button>(com.github.shadowsocks.R.id.connect_btn).setOnClickListener {
            // Only CONNECTED stops; while connecting or stopping the button is disabled.
            if (state == BaseService.CONNECTED) { stopVpn() } else { checkAccountAndConnect() }
        }

        view.findViewById<LinearLayout>(com.github.shadowsocks.R.id.connect_region_block).setOnClickListener {
            startActivity(Intent(requireActivity(), RegionsActivity::class.java))
        }
        view.findViewById<LinearLayout>(com.github.shadowsocks.R.id.connect_proxy_setting).setOnClickListener {
            startActivity(Intent(requireActivity(), ProxyAppsActivity::class.java))
        }
        view.findViewById<LinearLayout>(com.github.shadowsocks.R.id.connect_block_tap_get).setOnClickListener {
            showPointFragment()
        }
    }



    /* events */

    private fun stopVpn() {
        app.stopService()
        updateStatus(BaseService.IDLE)
    }

    /**
     * Order matters. A blank expTime means account data has not loaded, so reload runs instead.
     * expTime is epoch seconds: with expTime 1000 and now 999 the VPN connects. Once expired, a
     * points total of 2000 or more triggers an auto exchange; anything less shows the get-points
     * dialog.
     */
    private fun checkAccountAndConnect() {
        when {
            ServerState.expTime.isBlank() -> {
                reloadData()
            }
            ServerState.expTime.toLong() > System.currentTimeMillis() / 1000 -> {
                connectVpn()
            }
            ServerState.pointTotal >= 2000 -> {
                exchangeForPoints()
            }
            else -> {
                showGetPointDialog()
            }
        }
    }

    /**
     * The profile is written before toggleVpn so the service starts with it. Any throw, such as no
     * server for the region or a host that is not PrimaryActivity, resets the screen to idle and
     * shows the exception text.
     */
    private fun connectVpn() { try {
        saveRandomServerProfile(mContext)
        (activity as PrimaryActivity).toggleVpn(state)
    } catch (e: Exception) {
        updateStatus(BaseService.IDLE)
        showSnackbar(e.toString())
    } }

    /**
     * GET to apiUrl/autoExchange/udid/accountId. A JSON "code" of 0 means success and carries the
     * new expTime and pointTotal; any other code shows the server's "msg". Parse errors, a missing
     * body among them, end in the catch.
     */
    private fun exchangeForPoints(): Unit {
        loading.setMessage(getString(R.string.connect_loading_auto_exchange))
        loading.show()
        val url = ServerState.apiUrl + "/autoExchange/udid/" + ServerState.accountId
        val request = Request.Builder().url(url).build()

        httpClient.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()
                try {
                    val jsonObj = JSONObject(body)
                    val errCode = jsonObj.getString("code").toInt()
                    if (errCode != 0) {
                        showSnackbar(mContext.getString(R.string.connect_auto_exchange_failed).format(jsonObj.getString("msg")))
                    } else {
                        // Stored as the raw string, so the next checkAccountAndConnect compares it
                        // against the clock.
                        ServerState.expTime = jsonObj.getString("expTime")
                        ServerState.pointTotal = jsonObj.getString("pointTotal").toInt()
                        showSnackbar(mContext.getString(R.string.connect_auto_exchange_success))
                        // Posted because connectVpn touches the activity and views; isAdded skips
                        // it if the fragment left while the request ran.
                        Handler(mContext.mainLooper).post { if (isAdded) { connectVpn(); updatePointMenu() } }
                    }
                } catch (e: Exception) {
                    showSnackbar(mContext.getString(R.string.connect_auto_exchange_failed).format(e.toString()))
                }
            }
            override fun onFailure(call: Call, ex: IOException) {
                showSnackbar(mContext.getString(R.string.connect_auto_exchange_failed).format(ex.toString()))
            }
        })
    }

    private fun showGetPointDialog() {
        AlertDialog.Builder(mContext)
            .setTitle(getString(R.string.connect_alert_get_point_title))
            .setMessage(getString(R.string.connect_alert_get_point_msg))
            .setPositiveButton(R.string.connect_alert_get_point_button) { _, _ -> showPointFragment() }
            .setCancelable(true)
            .show()
    }



    /* ui updates */

    private fun updateRegionDisplay() {
        // Resources are found by name; getIdentifier returns 0 when none matches, and then the
        // current text or image is left as it is.
        if (_currentRegionCode.isNotBlank()) {
            // region names
            var regionNameRes = mContext.resources.getIdentifier("region_" + _currentRegionCode, "string", mContext.packageName);
            if (regionNameRes != 0) view!!.findViewById<TextView>(com.github.shadowsocks.R.id.connect_region_name).setText(regionNameRes)

            // region flag
            val nationalCode = if (_currentRegionCode.contains("Taiwan")) "tw" else _currentRegionCode.substring(0, 2).toLowerCase()
            var nationalFlagRes = mContext.resources.getIdentifier("flag_" + nationalCode, "drawable", mContext.packageName);
            if (nationalFlagRes != 0) view!!.findViewById<ImageView>(com.github.shadowsocks.R.id.connect_region_flag).setImageResource(nationalFlagRes)
        }
    }

    /**
     * Worked example: "a\nb\nc" with only a and b known becomes "a\nb" and shows a count of 2. The
     * pruned list is written back to the preference.
     */
    private fun updateProxyDetails() {
        // keep only names found in the known package list
        _unProxiedApps = _unProxiedApps.split("\n").filter { ServerState.packageNames.contains(it) }.joinToString("\n")
        var details = if (_unProxiedApps.isBlank()) mContext.getString(R.string.connect_proxy_all) else {
            mContext.getString(R.string.connect_proxy_details).format(_unProxiedApps.split("\n").size)
        }
        view!!.findViewById<TextView>(com.github.shadowsocks.R.id.connect_proxy_details).text = details
    }

    private fun updatePointMenu(): Unit {
        // A negative total shows dashes instead of a number.
        toolbar.menu.findItem(R.id.connect_nav_point).title = if (ServerState.pointTotal < 0) "----" else ServerState.pointTotal.toString()
    }

    private fun showSnackbar(message: String, length: Int = Snackbar.LENGTH_LONG): Unit {
        // Every result path comes through here, so the loading dialog is closed before the message
        // shows. Exchange and reload results come on an OkHttp thread, so this runs on the main
        // looper, and only while this fragment is added.
        Handler(mContext.mainLooper).post {
            if (!isAdded) return@post
            if (loading.isShowing) loading.dismiss()
            Snackbar.make(requireActivity().findViewById(R.id.primary_snack_bar), message, length).show()
        }
    }



    /* Top menu */

    override fun onMenuItemClick(item: MenuItem) = when (item.itemId) {
        R.id.connect_nav_point -> { showAboutPointDialog(); true }
        else -> false
    }

    override fun isMenuEnabled(): Boolean {
        return true
    }

    private fun showAboutPointDialog() {
        AlertDialog.Builder(mContext)
            .setTitle(getString(R.string.connect_about_point_title))
            .setMessage(getString(R.string.connect_about_point_msg))
            .setPositiveButton(R.string.common_alert_button) { _, _ -> }
            .setCancelable(true)
            .show()
    }

    /**
     * Shows PointFragment and sets drawer item 2 as both current and selected, so the drawer
     * highlight matches the shown screen.
     */
    private fun showPointFragment() {
        (activity as PrimaryActivity).showFragment(PointFragment())
        (activity as PrimaryActivity).currentItemId = 2L
        (activity as PrimaryActivity).selectDrawerItem(2L)
    }



    /* Data methods */

    private fun reloadData(): Unit {
        // Returns before showing the dialog if servers are already loaded, so each onStart after
        // the first sends no request.
        if (ServerState.servers != null) return
        loading.setMessage("Data reloading ...")
        loading.show()

        // If signing throws, this placeholder is sent as the token anyway.
        var token: String = "decrypt failed"
        try {
            // Signs "accountId+epochSeconds" with ServerState.key.
            token = Signer.sign(ServerState.accountId + "+" + System.currentTimeMillis() / 1000, ServerState.key)
        } catch (ignored: Exception) {
        }
        val url = ServerState.apiUrl + "/dataInit"
        val formBody = FormBody.Builder()
        formBody.add("token", token)
        val request: Request = Request.Builder().url(url).post(formBody.build()).build()

        httpClient.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()
                try {
                    // Any parse failure here lands in the catch and shows "Data error!".
                    ServerState.applyServerResponse(body)
                    Handler(mContext.mainLooper).post {
                        showSnackbar("Data reload complete!")
                        updatePointMenu()
                    }
                } catch (e: Exception) {
                    Log.d("ConnectFrag", e.toString())
                    showSnackbar("Data error!")
                }
            }
            override fun onFailure(call: Call, ex: IOException) {
                showSnackbar(mContext.getString(R.string.common_alert_cant_reach_host))
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Reload runs first; the menu, region and proxy refreshes pick up changes made on the
        // screens opened from this one.
        reloadData()
        updatePointMenu()
        updateRegionDisplay()
        updateProxyDetails()
        timer = Timer()
        // First run is immediate, then once per second until onStop cancels it.
        timer.schedule(ClockTask(), 0, 1000)
    }

    override fun onStop() {
        super.onStop()
        timer.cancel()
    }

    /**
     * Runs on the Timer's own thread, so every view write is posted to app.handler. It checks
     * ServerState.mode rather than this fragment's state.
     */
    inner class ClockTask : TimerTask() {
        override fun run() {
            if (ServerState.mode == BaseService.CONNECTED) {
                // ==== update remaining time ====
                val nowSecond: Long = System.currentTimeMillis() / 1000
                // Worked example: 3725 seconds left gives 1 h, 2 min, 5 s, shown as "01:02:05";
                // hours of 100 or more print in full, and time past expiry shows "00:00:00".
                val leftLong: Long = (ServerState.expTime.toLong() - nowSecond).coerceAtLeast(0)
                var leftHour: Long = leftLong / 3600
                var leftMinute: Long = (leftLong - leftHour * 3600) / 60
                var leftSecond: Long = leftLong - leftHour * 3600 - leftMinute * 60
                val leftString =
                    (if (leftHour < 10) "0" + leftHour else leftHour.toString()) + ":" +
                        (if (leftMinute < 10) "0" + leftMinute else leftMinute.toString()) + ":" +
                        if (leftSecond < 10) "0" + leftSecond else leftSecond.toString()

                // Example: with expTime 1000 and now 1005, leftLong is 0 and the text is
                // "00:00:00".
                app.handler.post { connectedTimeLeft.text = leftString }

                // every third second, check whether the server port is reachable
                if (nowSecond.toInt() % 3 == 0) {
                    // Appends "..." as a checking marker, replaced once the ping returns.
                    app.handler.post { connectedStatus.text = connectedStatus.text.toString() + "..." }

                    var profile: Profile? = ProfileManager.getProfile(DataStore.profileId)
                    // Falls back to a default Profile when none is saved under
                    // DataStore.profileId.
                    if (profile == null) profile = Profile()

                    val pingResult = LatencyTester.ping(profile.host, profile.port, 2)

                    app.handler.post { connectedStatus.text = if (pingResult) statusOpen else statusClosed }
                }

            }
        }
    }

    /**
     * Collects servers whose region_code equals the stored region; total is length minus 1, so an
     * empty array skips the loop. With no match, nextInt(0) throws, and a null server list throws
     * too; both reach connectVpn's catch.
     */
    fun saveRandomServerProfile(context: Context) {
        val servers = ServerState.servers
        val regionCode: String = _currentRegionCode
        val serversMatched: MutableList<JSONObject> = mutableListOf()
        var i: Int = 0
        val total: Int = servers!!.length() - 1
        if (total >= 0) {
            while (true) {
                val server = servers.getJSONObject(i)
                if (regionCode == server.getString("region_code")) serversMatched.add(server)
                if (i == total) break
                i++
            }
        }

        // Picks uniformly among matches, so repeated connects may use different servers in the
        // region.
        val theServerToUse: JSONObject = serversMatched.get(Random().nextInt(serversMatched.size))
        val editingProfile = Profile()
        editingProfile.host = theServerToUse.optString("ss_ipv4")
        // A non-numeric ss_port throws NumberFormatException here.
        editingProfile.port = theServerToUse.optString("ss_port").toInt()
        editingProfile.method = theServerToUse.optString("ss_method")
        editingProfile.password = theServerToUse.optString("ss_password")
        editingProfile.route = "all"
        editingProfile.verifyCert = true
        editingProfile.udp = false
        editingProfile.ipv6 = true
        // The unproxied list goes into individual, with proxyApps and bypass both on.
        editingProfile.individual = _unProxiedApps
        editingProfile.proxyApps = true
        editingProfile.bypass = true
        // If no region string exists, the identifier is 0 and getString throws, which connectVpn
        // catches.
        editingProfile.name = context.getString(app.resources.getIdentifier("region_"+regionCode, "string", app.packageName))
        // The one profile this fragment keeps; ClockTask pings the same id.
        editingProfile.id = DataStore.profileId
        // If update does not report one changed row, the profile is created with the same id.
        if (PrivateDatabase.getDb().updateProfile(editingProfile) != 1) {
            PrivateDatabase.getDb().createProfile(editingProfile)
        }

    }
}
