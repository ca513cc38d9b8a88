/*
 * One region grid entry: flag name, region code, and a mutable delay.
 */
package com.github.shadowsocks.ui

data class RegionGridCell (val mFlag : String, val mCode : String, var mDelay : Int)
