/*
 * Lets the user split installed apps that use the internet into two grids: apps that bypass the
 * proxy and apps that use it. The bypass set is kept in _unProxiedApps as one string of package
 * names separated by newlines. onCreate shows a loading view and, if the shared
 * ServerState.appList is empty, builds that list on a background task and posts refreshGrids back
 * to the main thread. Tapping a grid item toggles its package in the string, and the menu button
 * inverts the whole set. Each change rebuilds both grids from appList. On back, the service is
 * reloaded and the set is sent to the server, but only if the string differs from its value at
 * startup.
 */
package com.github.shadowsocks.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import com.garentech.polestar.R
import com.github.shadowsocks.App
import com.github.shadowsocks.utils.BackgroundTask
import com.github.shadowsocks.utils.GridViewForScrollView
import com.github.shadowsocks.utils.PrefDelegate
import com.github.shadowsocks.utils.ServerState

import java.io.IOException
import java.util.concurrent.TimeUnit

import org.json.JSONObject

class ProxyAppsActivity : AppCompatActivity(), Toolbar.OnMenuItemClickListener  {
    private val tag = "_ProxyAppsActivity"
    /**
     * This handler is replaced in onCreate with one bound to mainLooper, so work posted from the
     * background load runs on the UI thread.
     */
    private var handler = Handler()
    /**
     * Read and written through PrefDelegate under the key "_unProxiedApps" with an empty default;
     * every toggle or inversion assigns it straight away.
     */
    private var _unProxiedApps by PrefDelegate("_unProxiedApps", "")
    private val httpClient = OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).build()
    /**
     * Both lists are cleared and refilled by each refreshGrids call, and grid click positions
     * index into them, so they must match the adapters built from them.
     */
    private val unproxiedAppList = ArrayList<AppItem>()
    private val proxiedAppList = ArrayList<AppItem>()
    /**
     * A snapshot taken in onCreate, so onBackPressed can tell whether anything changed during the
     * visit.
     */
    private var initialUnproxiedApps = ""
    private lateinit var mContext:Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_proxyapps)
        mContext = this
        handler = Handler(mainLooper)
        initialUnproxiedApps = _unProxiedApps
        println("不走代理的App："+initialUnproxiedApps)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.proxy_title)
        toolbar.setNavigationIcon(R.drawable.ic_navigation_close)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.proxyapp_top_menu)
        toolbar.setOnMenuItemClickListener(this)

        // Each grid passes its own backing list, so a position maps to the item that grid's
        // adapter shows.
        findViewById<GridViewForScrollView>(com.github.shadowsocks.R.id.unproxied_grid).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> toggleApp(unproxiedAppList, position) }
        findViewById<GridViewForScrollView>(com.github.shadowsocks.R.id.proxied_grid).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ -> toggleApp(proxiedAppList, position) }
        // Shows the loading view while appList is empty, or the grids at once when appList already
        // holds an earlier load.
        refreshGrids()

        BackgroundTask.execute("load_app_list", handle = {
            if (ServerState.appList.isEmpty()) {
                val pm = packageManager
                // Drops this app itself, packages whose requested permissions are null or lack
                // INTERNET, system apps that the flag test marks as not updated, and packages in
                // ServerState.selectedPackages.
                ServerState.appList = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS).filter {
                    it.packageName != App.app.packageName &&
                            it.requestedPermissions?.contains("android.permission.INTERNET") ?: false &&
                            !(it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 1 &&
                                    it.applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP == 0) &&
                            !ServerState.selectedPackages.contains(it.packageName)
                }.map {
                    // Icons and labels are loaded here, off the UI thread, and the result is
                    // sorted by label through AppLabelComparator.
                    AppItem(icon = it.applicationInfo.loadIcon(pm),
                            packageName = it.packageName,
                            name = it.applicationInfo.loadLabel(pm).toString())
                }.sortedWith(AppLabelComparator()).toMutableList()
                // Views may only be touched on the main thread, so the refresh is posted to the
                // main-looper handler.
                handler.post { refreshGrids() }
            }
        })
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.proxy_button_switch -> {
                invertSelection()
                return true
            }
            else -> return false
        }
    }

    private fun invertSelection() {
        // Inverts against the full app list. For example, with apps a, b, c and the stored string
        // "a", the result is "b\nc".
        val unproxied = _unProxiedApps.split("\n")
        _unProxiedApps = ServerState.appList.filter { !unproxied.contains(it.packageName) }.map { it.packageName }.joinToString("\n")
        refreshGrids()
    }

    private fun toggleApp(list: List<AppItem>, position: Int) {
        val packageName = list[position].packageName
        // Flips membership of one package. With the string "a\nb", tapping b gives "a", and
        // tapping c gives "a\nb\nc". A blank string and c gives just "c", with no leading newline.
        _unProxiedApps = if (_unProxiedApps.split("\n").contains(packageName)) {
            val filtered = _unProxiedApps.split("\n").filter { it != packageName }
            if (filtered.isEmpty()) {
                // Scrolls back to the top when the filtered result is empty.
                scrollToTop()
            }
            filtered.joinToString("\n")
        } else if (_unProxiedApps.isNotBlank()) {
            "$_unProxiedApps\n$packageName"
        } else {
            packageName
        }
        refreshGrids()
    }

    private fun refreshGrids() {
        // The grids cannot be built until appList is loaded, so the loading view stays up and the
        // method exits.
        if (ServerState.appList.isEmpty()) {
            findViewById<LinearLayout>(com.github.shadowsocks.R.id.loading).visibility = View.VISIBLE
            findViewById<ScrollView>(com.github.shadowsocks.R.id.proxy_scroll).visibility = View.GONE
            return
        } else {
            findViewById<LinearLayout>(com.github.shadowsocks.R.id.loading).visibility = View.GONE
            findViewById<ScrollView>(com.github.shadowsocks.R.id.proxy_scroll).visibility = View.VISIBLE
        }

        unproxiedAppList.clear()
        proxiedAppList.clear()

        // Package names are matched as exact whole lines, so a name that is only a prefix of
        // another does not match it.
        val unproxied = _unProxiedApps.split("\n")
        ServerState.appList.forEach {
            if (unproxied.contains(it.packageName)) {
                unproxiedAppList.add(it)
            } else {
                proxiedAppList.add(it)
            }
        }

        val unproxiedLen = unproxiedAppList.size
        findViewById<GridViewForScrollView>(com.github.shadowsocks.R.id.unproxied_grid).adapter = ProxyAppAdapter(unproxiedAppList, mContext)
        // The grid height is set explicitly from the item count, so the grid lays out at full size
        // inside the scroll view.
        findViewById<GridViewForScrollView>(com.github.shadowsocks.R.id.unproxied_grid).layoutParams = computeGridLayoutParams(findViewById<GridViewForScrollView>(com.github.shadowsocks.R.id.unproxied_grid),unproxiedLen)
        findViewById<TextView>(com.github.shadowsocks.R.id.unproxied_app_count).text = String.format(getString(R.string.proxy_block_count), unproxiedLen)
        // Only the unproxied section has an empty-state placeholder.
        findViewById<LinearLayout>(com.github.shadowsocks.R.id.unproxied_empty).visibility = if (unproxiedLen > 0) View.GONE else View.VISIBLE

        val proxiedLen = proxiedAppList.size
        findViewById<GridViewForScrollView>(com.github.shadowsocks.R.id.proxied_grid).adapter = ProxyAppAdapter(proxiedAppList, mContext)
        findViewById<GridViewForScrollView>(com.github.shadowsocks.R.id.proxied_grid).layoutParams = computeGridLayoutParams(findViewById<GridViewForScrollView>(com.github.shadowsocks.R.id.proxied_grid),proxiedLen)
        findViewById<TextView>(com.github.shadowsocks.R.id.proxied_app_count).text = String.format(getString(R.string.proxy_block_count), proxiedLen)
    }

    private fun saveToRemote(unproxiedApps : String){
        var api_url = ServerState.apiUrl + "/setUnProxiedApps"
        // The server receives the list with commas in place of newlines, so "a\nb" is sent as
        // "a,b".
        var unproxied = unproxiedApps.replace('\n',',')
        val formBody = FormBody.Builder()
            .add("udid", ServerState.accountId)
            .add("unProxiedApps", unproxied)
            .build()
        val request = Request.Builder().url(api_url).post(formBody).build()
        // The call runs asynchronously, and its callbacks only log. A failed request changes no
        // local state.
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.i(tag, e.toString())
            }
            override fun onResponse(call: Call, response: Response) {
                val body =response.body()?.string()
                Log.i(tag,body.toString())
                try {
                    val r_json = JSONObject(body)
                    val r_code = r_json.getString("code")
                    // A code of 101 is logged as success. Missing fields, a body that is not JSON,
                    // or a code that is not numeric throw and end up in the catch block.
                    if (Integer.parseInt(r_code) == 101) {
                        Log.d(tag, "同步完成！")
                    } else {
                        Log.d(tag, "saveToRemote code: " + r_code)
                    }
                }catch (e:Exception){
                    Log.d(tag, e.toString())
                }
            }
        })
    }

    private fun computeGridLayoutParams(grid: GridView,len:Int):ViewGroup.LayoutParams{
        var len=len
        var cntCols = 4
        var gridHeight = 0
        val itemHeight = 100
        // Rows are the item count divided by 4 and rounded up. For example, 9 apps give 3 rows, so
        // the height is 300dp.
        len = len / cntCols + (if (len % cntCols != 0) 1 else 0)
        gridHeight += len*itemHeight
        val lp = grid.layoutParams
        // Converts dp to pixels and writes the height into the grid's existing LayoutParams
        // object, which is returned.
        lp.height = dpToPx(mContext, gridHeight.toFloat())
        return lp
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
    }

    private class AppLabelComparator : Comparator<AppItem> {
        override fun compare(a1: AppItem, a2: AppItem): Int {
            // Orders items by display name using compareValues, which sorts a null name before any
            // other value.
            return compareValues(a1.name, a2.name)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Nothing is reloaded or sent if the user ended up with the same set as at startup, even
        // after toggling.
        if(initialUnproxiedApps != _unProxiedApps){
            try {
                // A profile is saved through a new ConnectFragment instance before the service
                // reload.
                ConnectFragment().saveRandomServerProfile(mContext)
                App.app.reloadService()
            }finally {
                // Because this is in finally, the server sync is attempted even if saving the
                // profile or reloading throws; the exception still propagates afterwards.
                saveToRemote(_unProxiedApps) //更新远端数据
            }
        }
    }

    private fun scrollToTop(){
        // The 100ms delay gives the grids time to relayout before fullScroll moves the view to the
        // top.
        Handler().postDelayed({
            findViewById<ScrollView>(com.github.shadowsocks.R.id.proxy_scroll).fullScroll(ScrollView.FOCUS_UP)
        },100)
    }

    override fun onResume() {
        super.onResume()
        // Each return to this screen starts at the top of the list.
        scrollToTop()
    }

    override fun onDestroy() {
        // Drops pending posts on the main handler, such as a refresh from a background load that
        // has not yet run.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
