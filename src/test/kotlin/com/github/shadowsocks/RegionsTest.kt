/*
 * Checks the regions screen opened from the connect screen. The grid lists the three served
 * regions in server order. Choosing one stores its code, rebuilds the profile and closes the
 * screen, and a connected service is reloaded onto the new region. cell() builds a fresh cell
 * through the adapter, so it reads the adapter's data rather than whatever the grid has laid out.
 */
package com.github.shadowsocks

import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.garentech.polestar.R
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.ui.RegionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegionsTest : AppTest() {
    private fun openRegions(): RegionsActivity {
        val main = launch()
        main.view<LinearLayout>(R.id.connect_region_block).performClick()
        return next(main, RegionsActivity::class.java)
    }

    private fun RegionsActivity.cell(i: Int, id: Int): TextView {
        val grid = findViewById<GridView>(R.id.regions_grid)!!
        // A null convertView makes the adapter inflate a new cell for position i.
        return grid.adapter.getView(i, null, grid).findViewById(id)
    }

    @Test
    fun choosingARegionRebuildsTheProfile() {
        val regions = openRegions()
        assertEquals(listOf("Tokyo", "Los Angeles", "Singapore"), (0..2).map { regions.cell(it, R.id.region_cell_name).text })
        val grid = regions.findViewById<GridView>(R.id.regions_grid)!!
        val tokyo = grid.adapter.getView(0, null, grid)
        // Only the current region's cell gets a background, its border. Tokyo is current by
        // default.
        assertNotNull(tokyo.background)
        assertNull(grid.adapter.getView(1, tokyo, grid).background)   // a recycled cell loses the current region's border
        // Position 1 is Los Angeles; the id argument just mirrors the position.
        grid.performItemClick(grid, 1, 1)
        assertTrue(regions.isFinishing)
        assertEquals("US_LosAngeles", prefs.getString("_currentRegionCode", ""))
        assertEquals("Los Angeles", ProfileManager.getProfile(DataStore.profileId)!!.name)
        assertEquals(BaseService.IDLE, BaseService.state)   // an idle service stays idle
        // Cycling the activity makes the connect screen read the chosen region's name again.
        primary.pause().stop().restart().start().resume()
        assertEquals("Los Angeles", primary.get().view<TextView>(R.id.connect_region_name).text)
    }

    @Test
    fun choosingARegionWhileConnectedReloadsTheService() {
        val main = launch()
        earnPoints()
        main.view<Button>(R.id.connect_btn).performClick()
        waitFor { BaseService.state == BaseService.CONNECTED }
        main.view<LinearLayout>(R.id.connect_region_block).performClick()
        val regions = next(main, RegionsActivity::class.java)
        val grid = regions.findViewById<GridView>(R.id.regions_grid)!!
        // Position 2 is Singapore. The service stays connected while its config password now maps
        // to Singapore, so it was reloaded rather than stopped.
        grid.performItemClick(grid, 2, 2)
        assertEquals(BaseService.CONNECTED, BaseService.state)
        assertEquals("SG_Singapore", regionOf(conf.getString("password")))
    }

    @Test
    fun pingFillsEachCellsDelay() {
        val regions = openRegions()
        assertEquals("", regions.cell(0, R.id.region_cell_delay).text)
        regions.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.regions_button_ping, 0)
        // Every served region points at the same local port, so each cell gets a delay ending in "
        // ms" once its ping returns.
        waitFor { (0..2).all { regions.cell(it, R.id.region_cell_delay).text.endsWith(" ms") } }
    }
}
