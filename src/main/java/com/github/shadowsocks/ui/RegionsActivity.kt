/*
 * Shows the regions held in ServerState as a grid, lets the user pick one, and pings each region
 * on demand. onCreate fills the shared regions list and binds a RegionCellAdapter over it, or
 * shows a placeholder if the list is empty. Choosing a cell stores its code, runs ConfigUpdater,
 * reloads the service and closes the screen. The ping menu item resets every delay, pings on
 * background threads and posts each result back to the main thread.
 */
package com.github.shadowsocks.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ScrollView
import com.garentech.polestar.R
import com.github.shadowsocks.App
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.utils.LatencyTester
import com.github.shadowsocks.utils.PrefDelegate
import com.github.shadowsocks.utils.ServerState
import kotlinx.android.synthetic.main.activity_regions.*

class RegionsActivity : AppCompatActivity(), Toolbar.OnMenuItemClickListener {

    private val tag = "RegionsActivity"
    // Set in onCreate; the grid sizing, ping and click code read it, so they depend on onCreate
    // having run.
    private lateinit var mContext: Context
    // Stays null when there are no regions, so later uses go through safe calls.
    private var regionsAdapter: RegionCellAdapter? = null
    // The adapter and the ping code share this list; cells are changed in place and the adapter is
    // notified instead of being replaced.
    private val regions: ArrayList<RegionGridCell> = ArrayList()
    // Delegated to PrefDelegate under key _currentRegionCode with default JP_Tokyo; its value is
    // passed to the adapter.
    private var _currentRegionCode: String by PrefDelegate("_currentRegionCode", "JP_Tokyo")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regions)
        mContext = this
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.drawer_item_regions)
        toolbar.setNavigationIcon(R.drawable.ic_navigation_close)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        toolbar.inflateMenu(R.menu.regions_top_menu)
        toolbar.setOnMenuItemClickListener(this)
        loadRegions(regions) // loads regions into array
        val numberOfRegions = regions.size

        // The list is empty when ServerState.regions is null or fails to parse, so the grid is
        // hidden in favour of the fallback view.
        if(numberOfRegions == 0) {
            region_scroll.visibility = View.GONE
            region_hidden_view.visibility = View.VISIBLE
        } else {
            regionsAdapter = RegionCellAdapter(regions, mContext, _currentRegionCode)
            regions_grid.adapter = regionsAdapter

            // With three or fewer cells the layout keeps its own height; above that the grid is
            // sized by its row count.
            if (numberOfRegions > 3) {
                regions_grid.layoutParams = regions_grid.gridLayoutParams(numberOfRegions)
            }

            // The region code is saved before ConfigUpdater and the service reload run, then the
            // screen closes.
            regions_grid.setOnItemClickListener { _, _, position, _ ->
                _currentRegionCode = regions[position].mCode
                ConfigUpdater().update(mContext)
                App.app.reloadService()
                onBackPressed()
            }
        }
    }

    // Appends one cell per region entry, with a delay of -2. A null array or missing key is
    // logged, and cells added before the failure stay in the list.
    private fun loadRegions(regions: ArrayList<RegionGridCell>) {
        val serverData = ServerState.regions
        try {
            for (i in 0 until serverData!!.length()) {
                val regionFlag = serverData.getJSONObject(i).getString("region_flag")
                val regionCode = serverData.getJSONObject(i).getString("region_code")
                regions.add(RegionGridCell(regionFlag, regionCode, -2))
            }
        } catch (e: Exception) {
            Log.i(tag, e.toString())
        }
    }

    // Returning false for other items leaves them to default handling.
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.regions_button_ping -> {
                pingRegions()
                true
            }
            else -> false
        }
    }

    // Delays are set to 0 and redrawn before any ping result arrives.
    private fun pingRegions() {
        try {
            if (ServerState.mode == BaseService.CONNECTED) {
                App.app.stopService()
            }

            val regionsSize = regions.size
            for(i in 0 until regionsSize) {
                regions[i].mDelay = 0
            }
            regionsAdapter?.notifyDataSetChanged()

            val uiHandler = Handler(mContext.mainLooper)

            // create a map of region code [key] and ip address of server [value]
            val serverData = ServerState.servers
            val regionCodeIpMap: MutableMap<String, String> = LinkedHashMap()

            if (!serverData.toString().isBlank()){
                for (i in 0 until serverData!!.length()) {
                    val regionCode = serverData.getJSONObject(i).getString("region_code")
                    val ipAddress = serverData.getJSONObject(i).getString("ss_ipv4")

                    // Only the first server for each region code is kept: for servers at A then B
                    // in one region, A is pinged.
                    if (!regionCodeIpMap.containsKey(regionCode)) {
                        regionCodeIpMap[regionCode] = ipAddress
                    }
                }

                // One thread per region; ip is null when no server lists that code.
                for(i in 0 until regionsSize) {
                    val ip = regionCodeIpMap[regions[i].mCode]
                    Thread {
                        val result = LatencyTester.ping(ip).toInt()
                        // Results can arrive in any order; each post writes only its own index i,
                        // on the main thread that owns the list and adapter.
                        uiHandler.post {
                            regions[i].mDelay = result
                            regionsAdapter?.notifyDataSetChanged()
                        }
                    }.start()
                }
            }
        } catch (e: Exception) {
            println(e.toString())
        }
    }

    // Uses 100dp per row of three, rounding up: for 7 items, 7/3 = 2 plus 1 gives 3 rows, so
    // 300dp. The grid's existing layout params are changed and returned.
    private fun GridView.gridLayoutParams(numItems: Int): ViewGroup.LayoutParams {
        val oddIncrement = if(numItems % 3 == 0) 0 else 1
        val heightMultiply = (numItems / 3) + oddIncrement
        val lp = layoutParams
        lp.height = (0 + (100 * heightMultiply)).dpToPx(mContext)
        return lp
    }

    // Scales by display density and truncates; at density 2.0, 300 becomes 600.
    private fun Int.dpToPx(context: Context): Int {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                this.toFloat(),
                context.resources.displayMetrics
        ).toInt()
    }

    private fun scrollToTop() {
        // Handler() binds to the calling thread's looper, which is the main thread when called
        // from onResume; the scroll runs 100 ms later.
        Handler().postDelayed({
            region_scroll.fullScroll(ScrollView.FOCUS_UP)
        }, 100)
    }

    override fun onResume() {
        super.onResume()
        scrollToTop()
    }

}
