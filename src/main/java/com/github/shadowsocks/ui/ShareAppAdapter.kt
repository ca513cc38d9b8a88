/*
 * Supplies an ArrayList of AppItemProfile entries to a list widget, each row showing the app's
 * icon and title. A row is inflated only when no convertView is given. Its ShareViewHolder is kept
 * in the view's tag, so reused rows skip the view lookups and only rebind the icon and title. Item
 * ids are simply positions.
 */
package com.github.shadowsocks.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.garentech.polestar.R

class ShareAppAdapter(private val list : ArrayList<AppItemProfile>, private val context: Context) : BaseAdapter() {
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
        val viewHolder: ShareViewHolder?
        if (convertView == null) {
            viewItem = android.view.View.inflate(context, R.layout.item_share_app, null)
            viewHolder = ShareViewHolder(viewItem)
            viewItem.tag = viewHolder
        } else {
            viewItem = convertView
            viewHolder = viewItem.tag as ShareViewHolder
        }
        viewHolder.image.setImageDrawable(list[position].appIcon)
        viewHolder.title.text = list[position].appTitle

        return viewItem
    }

}
