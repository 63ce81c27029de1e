// Stand-in for Anko 0.9's support-v4 helpers (org.jetbrains.anko.support.v4; not served): a Fragment starts an activity with extras.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.support.v4.app.Fragment
import org.jetbrains.anko.AnkoInternals

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(AnkoInternals.createIntent(activity!!, T::class.java, params))
