package com.lansavex.phone.util.statusbar

import android.app.Activity

class MiuiStatusbar : IStatusBar {
    override val typeName = SYS_MIUI

    override fun setStatusBarLightMode(activity: Activity, isFontColorDark: Boolean): Boolean {
        var result = false
        // MIUI takes its dark-icon flag through Window.setExtraFlags, both found by reflection.
        // Off MIUI they are missing: the exception is swallowed and reported as false.
        try {
            val window = activity.window
            if (window != null) {
                val layoutParams = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val darkModeFlag = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams)
                val setExtraFlags = window.javaClass.getMethod("setExtraFlags",
                        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                setExtraFlags.invoke(window, if (isFontColorDark) darkModeFlag else 0, darkModeFlag)
                result = true
            }
        } catch (e: Exception) {
        }
        return result
    }

}
