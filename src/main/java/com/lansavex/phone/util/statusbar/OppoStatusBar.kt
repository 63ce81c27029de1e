package com.lansavex.phone.util.statusbar

import android.app.Activity
import android.graphics.Color

import com.lansavex.phone.util.UltimateBar

/**
 * Ignores the requested text colour: it always applies a black status bar colour through
 * UltimateBar and reports success.
 */
class OppoStatusBar : IStatusBar {
    override val typeName = SYS_OPPO

    override fun setStatusBarLightMode(activity: Activity, isFontColorDark: Boolean): Boolean {
        UltimateBar.newColorBuilder()
                .statusColor(Color.BLACK).build(activity).apply()
        return true
    }

}
