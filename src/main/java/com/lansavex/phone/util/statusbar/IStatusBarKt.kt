/*
 * Picks a status bar strategy for the running ROM and asks it to set light or dark status bar
 * text. applay checks conditions in a fixed order and looks up one shared IStatusBar instance in
 * mStatusBars. The vendor checks read system properties either from the lazily loaded build.prop
 * file (MIUI, OPPO) or through reflection on android.os.SystemProperties (Flyme). A check counts
 * as a match when any one of its keys is present, whatever its value.
 */
@file:JvmName("IStatusBarKt")

package com.lansavex.phone.util.statusbar

import android.app.Activity
import android.os.Build
import android.os.Environment

import java.io.File
import java.util.Properties

const val SYS_EMUI = "sys_emui"
const val SYS_FLYME = "sys_flyme"
const val SYS_MIUI = "sys_miui"
const val SYS_OPPO = "sys_oppo"
const val SYS_OSM = "sys_osm"

/**
 * Holds one instance per strategy, built once and reused for every call; SYS_EMUI has no entry.
 */
val mStatusBars: Map<String, IStatusBar> = mapOf(
        SYS_MIUI to MiuiStatusbar(),
        SYS_FLYME to MeizuStatusBar(),
        SYS_OPPO to OppoStatusBar(),
        SYS_OSM to OsmStatusBar()
)

/**
 * Does nothing below API 19.
 */
fun Activity.applay(isDarkFont: Boolean) {
    if (Build.VERSION.SDK_INT >= 19) {
        (when {
            // Tested first, so every device on API 23 or higher uses the OSM strategy whatever its
            // vendor; the vendor checks only decide for API 19 to 22.
            isOSM -> mStatusBars[SYS_OSM]
            isFlyme -> mStatusBars[SYS_FLYME]
            isMIUI -> mStatusBars[SYS_MIUI]
            isOPPO -> mStatusBars[SYS_OPPO]
            else -> mStatusBars[SYS_OSM]
        })?.setStatusBarLightMode(this, isDarkFont)
    }
}

private val isOSM get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

private val isFlyme get() = meizuFlymeOSFlag.lowercase().contains("flyme")
private val meizuFlymeOSFlag get() = getSystemProperty("ro.build.display.id", "")

const val KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code"
const val KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name"
const val KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage"
private val isMIUI get() = when {
    prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null -> true
    prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null -> true
    prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null -> true
    else -> false
}

const val KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level"
const val KEY_EMUI_VERSION = "ro.build.version.emui"
const val KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion"
private val isEMUI get() = when {
    prop.getProperty(KEY_EMUI_API_LEVEL, null) != null -> true
    prop.getProperty(KEY_EMUI_VERSION, null) != null -> true
    prop.getProperty(KEY_EMUI_CONFIG_HW_SYS_VERSION, null) != null -> true
    else -> false
}

const val KEY_OPPO_VERSION = "ro.build.version.opporom"
const val KEY_OPPO_CTS_VERSION = "persist.oppo.ctsversion"
const val KEY_OPPO_REGION = "persist.sys.oppo.region"
private val isOPPO get() = when {
    prop.getProperty(KEY_OPPO_VERSION, null) != null -> true
    prop.getProperty(KEY_OPPO_CTS_VERSION, null) != null -> true
    prop.getProperty(KEY_OPPO_REGION, null) != null -> true
    else -> false
}

/**
 * Read from the system directory's build.prop on first access to a MIUI or OPPO check, then cached
 * for the process.
 */
val prop: Properties by lazy {
    Properties().apply { File(Environment.getRootDirectory(), "build.prop").inputStream().use { load(it) } }
}

private fun getSystemProperty(key: String, defaultValue: String): String {
    val c = Class.forName("android.os.SystemProperties")
    val get = c.getMethod("get", String::class.java, String::class.java)
    // The target method is static, so the receiver passed to invoke is not used.
    return get.invoke(c, key, defaultValue).toString()
}
