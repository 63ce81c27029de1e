package com.lansavex.phone.util.statusbar

import android.app.Activity
import android.view.WindowManager

class MeizuStatusBar : IStatusBar {
    override val typeName = SYS_FLYME

    override fun setStatusBarLightMode(activity: Activity, isFontColorDark: Boolean): Boolean {
        var result = false
        // Flyme keeps the dark-icon bit in the hidden meizuFlags field of the window attributes.
        // Off Flyme the fields are missing: the exception is swallowed and reported as false.
        try {
            val window = activity.window
            if (window != null) {
                val lp = window.attributes
                val darkFlag = WindowManager.LayoutParams::class.java.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java.getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                val value = meizuFlags.getInt(lp)
                meizuFlags.setInt(lp, if (isFontColorDark) value or bit else value and bit.inv())
                window.attributes = lp
                result = true
            }
        } catch (e: Exception) {
        }
        return result
    }

}
