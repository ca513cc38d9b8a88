/*
 * Measures its height with an AT_MOST spec of near-unlimited size, so every row is laid out.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A GridView that shows all its rows, for use inside a ScrollView.
 */
class GridViewForScrollView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Int.MAX_VALUE shr 2 is the largest size a MeasureSpec can hold, since its top two bits
        // carry the mode.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
