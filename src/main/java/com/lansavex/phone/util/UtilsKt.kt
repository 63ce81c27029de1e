/*
 * Small helpers shared across the app: screen sizes and dp conversion read from the context's
 * display metrics, the app's version code, starting an activity from a support Fragment, a
 * six-digit random string, and formatting a distance in metres as a bracketed Chinese label.
 */
package com.lansavex.phone.util

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.util.TypedValue

import java.math.BigDecimal

import org.jetbrains.anko.startActivity

fun screenWidth(context: Context) = context.resources.displayMetrics.widthPixels
fun screenHeight(context: Context) = context.resources.displayMetrics.heightPixels
/**
 * The float result of applyDimension is truncated by toInt, so fractional pixels are dropped
 * rather than rounded.
 */
fun Activity.dp2px(dp: Int)=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp.toFloat(),resources.displayMetrics).toInt()
fun Activity.getVersionCode():Int{
    return packageManager.getPackageInfo(packageName,0).versionCode;
}

public inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any>)
    =  activity.startActivity<T>(params = *params)

/**
 * Builds the string from six independent draws in 0..9, so leading zeros are kept, for example
 * "038215".
 */
fun getSixRandom(): String {
    var strRand = ""
    for (i in 0..5) {
        strRand += (Math.random() * 10).toInt().toString()
    }
    return strRand
}

fun cabinetDistance(distance: Any?) = if (distance == null || TextUtils.isEmpty(distance.toString())) {
    ""
} else {
    // parseInt throws NumberFormatException when the text is not a plain integer.
    val metres = Integer.parseInt(distance.toString())
    // Only 1..999 stays in metres; 0, negatives and 1000 or more go to kilometres, so 1500 gives
    // "（1.5公里）" after dividing by 1000 and rounding half up to one decimal.
    if (1 <= metres && 999 >= metres) {
        "（$metres 米）"
    } else {
        "（${ BigDecimal.valueOf(metres.toDouble()).divide(BigDecimal(1000), 1, BigDecimal.ROUND_HALF_UP)}公里）"
    }
}
