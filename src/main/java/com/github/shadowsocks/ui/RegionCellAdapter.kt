/*
 * Binds RegionGridCell entries to grid cells showing a flag, a localized region name and a delay.
 * A green border marks the cell whose code equals the region code given at construction. Flag and
 * name resources are found by name at bind time, built from mFlag and mCode. Cells are reused
 * through the RegionCellViewHolder stored in each view's tag.
 */
package com.github.shadowsocks.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.garentech.polestar.R

class RegionCellAdapter(
        private val list : List<RegionGridCell>,
        private val context: Context,
        private val _currentRegionCode: String) : BaseAdapter() {

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val viewItem: View
        val viewHolder: RegionCellViewHolder?
        if (convertView == null) {
            viewItem = View.inflate(context, R.layout.item_region_cell, null)
            viewHolder = RegionCellViewHolder(viewItem)
            viewItem.tag = viewHolder
        } else {
            viewItem = convertView
            viewHolder = viewItem.tag as RegionCellViewHolder
        }

        // flag
        val regionFlag = list[position].mFlag
        // getIdentifier returns 0 when there is no drawable named "flag_" plus mFlag. In that case
        // the image view is not updated.
        val id = context.resources.getIdentifier("flag_$regionFlag", "drawable", context.packageName)
        if (id != 0) viewHolder.flag.setImageResource(id)

        val regionCode = list[position].mCode

        // name
        val nameId = context.resources.getIdentifier("region_$regionCode", "string", context.packageName)
        // Same lookup for the string "region_" plus mCode; when it is missing, the name view is
        // left unchanged.
        if (nameId != 0) viewHolder.name.text = context.getString(nameId)

        // delay
        val delayText = when (val delay: Int = list[position].mDelay) {
            -2 -> ""
            -1 -> "Timeout"
            0 -> "---"
            else -> "$delay ms"
        }
        viewHolder.delay.text = delayText

        // current region
        if (regionCode == _currentRegionCode) {
            viewHolder.cellView.setBackgroundResource(R.drawable.shape_border_green)
        } else {
            // A recycled cell may carry the border from the region it showed before.
            viewHolder.cellView.setBackgroundResource(0)
        }

        return viewItem
    }
}
