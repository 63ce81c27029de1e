// Stand-in for Anko 0.9 (org.jetbrains.anko; not served by the registries): the intent helpers, listeners, view properties and layout builders the Kotlin files call.
package org.jetbrains.anko

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.Serializable

val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

// ---- intents ----

object AnkoInternals {
    fun createIntent(ctx: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        for ((key, value) in params) {
            // Anko's own intent builder also takes FloatArray, DoubleArray, CharArray and
            // ShortArray extras. Here those types throw IllegalArgumentException, as does any type
            // not listed, where Anko throws its AnkoException.
            when (value) {
                null -> intent.putExtra(key, null as Serializable?)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is CharSequence -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Char -> intent.putExtra(key, value)
                is Short -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                is IntArray -> intent.putExtra(key, value)
                is LongArray -> intent.putExtra(key, value)
                is BooleanArray -> intent.putExtra(key, value)
                is Array<*> -> when {
                    value.isArrayOf<String>() -> intent.putExtra(key, value as Array<String>)
                    value.isArrayOf<CharSequence>() -> intent.putExtra(key, value as Array<CharSequence>)
                    value.isArrayOf<Parcelable>() -> intent.putExtra(key, value as Array<Parcelable>)
                    else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
                }
                else -> throw IllegalArgumentException("Intent extra $key has wrong type ${value.javaClass.name}")
            }
        }
        return intent
    }
}

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
        startActivity(AnkoInternals.createIntent(this, T::class.java, params))

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
        startActivityForResult(AnkoInternals.createIntent(this, T::class.java, params), requestCode)

inline fun <reified T : Service> Context.startService(vararg params: Pair<String, Any?>) =
        startService(AnkoInternals.createIntent(this, T::class.java, params))

// ---- listeners and lookups ----

fun View.onClick(l: (v: View?) -> Unit) = setOnClickListener(l)

fun CompoundButton.onCheckedChange(l: (buttonView: CompoundButton?, isChecked: Boolean) -> Unit) =
        setOnCheckedChangeListener(l)

fun AdapterView<out Adapter>.onItemClick(l: (p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) -> Unit) =
        setOnItemClickListener(l)

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

@Suppress("UNCHECKED_CAST")
inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

// ---- view properties ----

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

/**
 * Anko gives this property no getter and throws when it is read. This stub reads the colour back
 * instead, and gives 0 when the background is not a ColorDrawable.
 */
var View.backgroundColor: Int
    get() = (background as? android.graphics.drawable.ColorDrawable)?.color ?: 0
    set(v) = setBackgroundColor(v)

/** Write-only in use: the resource id is not kept by the view, so reading gives 0. */
var View.backgroundResource: Int
    get() = 0
    set(v) = setBackgroundResource(v)

/** Write-only in use: the resource id is not kept by the view, so reading gives 0. */
var ImageView.imageResource: Int
    get() = 0
    set(v) = setImageResource(v)

var View.enabled: Boolean
    get() = isEnabled
    set(v) = setEnabled(v)

// ---- layout builders ----

/** The LinearLayout the builders make; its children take LinearLayout.LayoutParams through lparams. */
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        val lp = LinearLayout.LayoutParams(width, height)
        lp.init()
        layoutParams = lp
        return this
    }
}

/** Adds a built view to where it was built: the parent view group, or an activity's content. */
fun <T : View> addBuiltView(manager: Any, view: T): T {
    when (manager) {
        is ViewGroup -> manager.addView(view)
        is Activity -> manager.setContentView(view)
        is ViewManager -> manager.addView(view, view.layoutParams ?: ViewGroup.LayoutParams(wrapContent, wrapContent))
        else -> throw IllegalArgumentException("$manager is not a view manager")
    }
    return view
}

private val ViewManager.ctx: Context
    get() = when (this) {
        is View -> context
        else -> throw IllegalArgumentException("$this is not a view")
    }

fun Activity.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        addBuiltView(this, _LinearLayout(this).apply(init))

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
        addBuiltView(this, _LinearLayout(ctx).apply(init))

fun ViewManager.textView(init: TextView.() -> Unit): TextView =
        addBuiltView(this, TextView(ctx).apply(init))

fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit): TextView =
        addBuiltView(this, TextView(ctx).apply { setText(text); init() })

fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView =
        addBuiltView(this, ImageView(ctx).apply(init))

fun ViewManager.imageView(imageResource: Int): ImageView =
        addBuiltView(this, ImageView(ctx).apply { setImageResource(imageResource) })

fun ViewManager.webView(init: WebView.() -> Unit): WebView =
        addBuiltView(this, WebView(ctx).apply(init))

/** Inflates the layout against the view it is added to, so its root keeps the size its layout gives, and adds it. */
@Suppress("UNCHECKED_CAST")
fun <T : View> ViewManager.include(layoutId: Int, init: T.() -> Unit = {}): T =
        addBuiltView(this, (LayoutInflater.from(ctx).inflate(layoutId, this as? ViewGroup, false) as T).apply(init))
