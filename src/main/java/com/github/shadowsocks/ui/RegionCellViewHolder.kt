/*
 * Holds one region cell's views: the outer view whose background marks the current region, and the
 * flag, name and delay views.
 */
package com.github.shadowsocks.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garentech.polestar.R

class RegionCellViewHolder(viewItem : View) {
    val cellView = viewItem.findViewById(R.id.region_cell_view) as View
    val flag = viewItem.findViewById(R.id.region_cell_flag) as ImageView
    val name = viewItem.findViewById(R.id.region_cell_name) as TextView
    val delay = viewItem.findViewById(R.id.region_cell_delay) as TextView
}
