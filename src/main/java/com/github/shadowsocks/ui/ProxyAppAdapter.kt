/*
 * Supplies a list of AppItem entries to a list widget, each row showing the app's icon and name. A
 * row is inflated only when no convertView is given. Its ProxyViewHolder is kept in the view's
 * tag, so reused rows skip the view lookups and only rebind the icon and name. Item ids are simply
 * positions.
 */
package com.github.shadowsocks.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.garentech.polestar.R

class ProxyAppAdapter(private val list : List<AppItem>, private val context: Context) : BaseAdapter() {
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
        val viewHolder: ProxyViewHolder?
        if (convertView == null) {
            viewItem = android.view.View.inflate(context, R.layout.item_proxy_app, null)
            viewHolder = ProxyViewHolder(viewItem)
            viewItem.tag = viewHolder
        } else {
            viewItem = convertView
            viewHolder = viewItem.tag as ProxyViewHolder
        }
        viewHolder.image.setImageDrawable(list[position].icon)
        viewHolder.title.text = list[position].name

        return viewItem
    }

}
