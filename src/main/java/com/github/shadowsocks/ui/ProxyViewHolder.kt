/*
 * Caches the icon and title views of one proxy app row; the casts throw if the layout lacks either
 * id.
 */
package com.github.shadowsocks.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.garentech.polestar.R

class ProxyViewHolder(viewItem : View) {
    val image = viewItem.findViewById(R.id.proxy_app_image) as ImageView
    val title = viewItem.findViewById(R.id.proxy_app_title) as TextView
}
