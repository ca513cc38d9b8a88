/*
 * Builds the drawer and swaps fragments into fragment_holder as items are picked. It routes a VPN
 * toggle through the system's VPN consent to App.startService, or to App.stopService when
 * connected. It also fills ServerState.appInfos with the device's text share targets once per
 * process. Two ad units are loaded and shown through its public methods.
 */
package com.github.shadowsocks.ui

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import adnetwork.AdUnit
import com.garentech.polestar.R
import com.github.shadowsocks.App
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.ServerState
import com.mikepenz.materialdrawer.Drawer
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem

/**
 * The main screen: a drawer and the fragment of its selected item.
 */
class PrimaryActivity : AppCompatActivity() {
    companion object {
        private const val REQUEST_CONNECT = 1
    }

    lateinit var drawer: Drawer
    /**
     * Starts at 1, the Connect item. Item 3 is not selectable, so it never becomes current.
     */
    var currentItemId = 1L
    private val interstitialAd = AdUnit(ServerState.adAppId, ServerState.adMinutelyId)
    private val rewardedVideo = AdUnit(ServerState.adAppId, ServerState.adVideoId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_primary)
        drawer = DrawerBuilder()
                .withActivity(this)
                .addDrawerItems(
                        PrimaryDrawerItem().withIdentifier(1L).withName(R.string.drawer_item_connect),
                        PrimaryDrawerItem().withIdentifier(2L).withName(R.string.drawer_item_point),
                        PrimaryDrawerItem().withIdentifier(3L).withName(R.string.drawer_item_regions).withSelectable(false),
                        PrimaryDrawerItem().withIdentifier(4L).withName(R.string.drawer_item_feedback),
                        PrimaryDrawerItem().withIdentifier(5L).withName(R.string.drawer_item_faq))
                .withOnDrawerItemClickListener { _, _, item ->
                    when (item.identifier) {
                        1L -> showFragment(ConnectFragment())
                        2L -> showFragment(PointFragment())
                        3L -> startActivity(Intent(this, RegionsActivity::class.java))
                        4L -> showFragment(FeedbackFragment())
                        5L -> showFragment(FaqFragment())
                    }
                    // Returning false leaves the click to the drawer's own handling.
                    if (item.isSelectable) currentItemId = item.identifier
                    false
                }
                .build()
        // Only on a fresh start: after recreation, the fragment manager restores the shown
        // fragment itself.
        if (savedInstanceState == null) {
            showFragment(ConnectFragment())
            selectDrawerItem(currentItemId)
        }
        // The share targets of InviteActivity, and the entry that opens the system chooser
        if (ServerState.appInfos.isEmpty()) {
            val pm = packageManager
            // Query order is kept and the chooser entry is appended last, so one share target
            // gives a list of two. The isEmpty check keeps a second PrimaryActivity from adding
            // the entries again.
            pm.queryIntentActivities(Intent(Intent.ACTION_SEND).setType("text/plain"), 0).mapTo(ServerState.appInfos) {
                AppItemProfile(it.loadIcon(pm), it.loadLabel(pm).toString(), it.activityInfo.packageName, it.activityInfo.name)
            }
            ServerState.appInfos.add(AppItemProfile(getDrawable(android.R.drawable.ic_menu_share)!!,
                    getString(R.string.invite_share_more), "diy.more", ""))
        }
    }

    override fun onResume() {
        super.onResume()
        // The rewarded video is loaded again on every resume.
        rewardedVideo.load()
    }

    fun showFragment(fragment: Fragment) {
        // commitAllowingStateLoss lets a replace happen after the state was saved without an
        // exception. The cost is that such a change may be lost if the activity is recreated.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commitAllowingStateLoss()
    }

    /**
     * Selects without firing the click listener, so no fragment is replaced.
     */
    fun selectDrawerItem(id: Long) = drawer.setSelection(id, false)

    fun setMode(status: Int) {
        ServerState.mode = status
    }

    fun toggleVpn(state: Int) {
        // Only CONNECTED stops; IDLE, CONNECTING and STOPPING all lead to a start.
        if (state == BaseService.CONNECTED) App.app.stopService() else {
            val intent = VpnService.prepare(this)
            // prepare returns null when consent was already given. The result handler is then
            // called directly with RESULT_OK, so both paths start the service in one place.
            if (intent != null) startActivityForResult(intent, REQUEST_CONNECT)
            else onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A refused consent dialog returns another result code, and the service is not started.
        if (requestCode == REQUEST_CONNECT && resultCode == Activity.RESULT_OK) App.app.startService()
        else super.onActivityResult(requestCode, resultCode, data)
    }

    fun loadInterstitialAd() = interstitialAd.load()

    fun showInterstitialAd() {
        interstitialAd.show()
    }

    fun requestRewardVideo() {
        // When show returns false, a load is started instead, so a later request can show the
        // video.
        if (!rewardedVideo.show()) rewardedVideo.load()
    }

    fun isRewardedVideoLoaded() = rewardedVideo.isLoaded
}
