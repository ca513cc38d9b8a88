/*
 * Base fragment for screens with a toolbar. After the view is created it finds the view with id
 * toolbar and passes it to the hosting activity's drawer through setToolbar. Subclasses must call
 * super.onViewCreated before using toolbar. The fragment must be hosted by PrimaryActivity, or the
 * cast throws.
 */
package com.github.shadowsocks.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.View

import com.garentech.polestar.R

open class ToolbarFragment : Fragment() {
    open fun isMenuEnabled(): Boolean = false
    protected lateinit var toolbar: Toolbar
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        val activity = activity as PrimaryActivity
        activity.drawer.setToolbar(activity, toolbar, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
