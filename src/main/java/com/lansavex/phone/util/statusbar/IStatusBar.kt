/*
 * Contract for a vendor-specific way to switch status bar text colour.
 */
package com.lansavex.phone.util.statusbar

import android.app.Activity

interface IStatusBar {
    val typeName: String

    /**
     * Returns whether the mode was applied.
     */
    fun setStatusBarLightMode(activity: Activity, isFontColorDark: Boolean): Boolean

}
