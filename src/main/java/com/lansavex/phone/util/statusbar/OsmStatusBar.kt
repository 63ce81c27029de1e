/*
 * Uses the platform light-status-bar flag, available from API 23, to turn status bar icons and
 * text dark or light. It returns false on older versions, when the activity has no window, or when
 * any exception is thrown.
 */
package com.lansavex.phone.util.statusbar

import android.app.Activity
import android.os.Build
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

class OsmStatusBar : IStatusBar {
    override val typeName = SYS_OSM

    override fun setStatusBarLightMode(activity: Activity, isFontColorDark: Boolean): Boolean {
        var result = false
        try {
            val window = activity.window
            if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0
                if (isFontColorDark){
                    // This assignment replaces every existing system UI flag with just these two,
                    // instead of adding to them.
                    activity.window.decorView.systemUiVisibility = SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }else{
                    // Clears only the light flag and keeps the other flags.
                    activity.window.decorView.systemUiVisibility = activity.window.decorView.systemUiVisibility and SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
                result = true
            }
        } catch (e: Exception) {
        }
        return result
    }

}
