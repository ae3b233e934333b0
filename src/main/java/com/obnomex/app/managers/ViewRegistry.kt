/*
 * Holds views under string ids. When a view is removed or everything is cleared, the first WebView
 * found at or beneath that view is stopped, paused and destroyed. Registering an id that is
 * already in use replaces the stored view without destroying the old one.
 */
package com.obnomex.app.managers

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children

class ViewRegistry {
    private val views = HashMap<String, View>()

    private fun destroyView(view: View?): View? {
        return view?.also {
            val webView = findWebView(it)
            if (webView != null) {
                webView.stopLoading()
                webView.onPause()
                webView.destroy()
            }
        }
    }

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> {
            // Depth-first: takes the first child that is, or contains, a WebView and recurses into
            // it, so at most one WebView per registered view is found.
            view.children.find { it is WebView || findWebView(it) != null }?.let { findWebView(it) }
        }

        else -> null
    }

    fun registerView(id: String, view: View) {
        views[id] = view
    }

    fun getView(id: String): View? = views[id]

    fun removeView(id: String) {
        views.remove(id).also {
            destroyView(it)
        }
    }

    fun clearAll() {
        views.forEach {
            destroyView(it.value)
        }
        // Emptying the map after the loop keeps it from being modified while it is iterated.
        views.clear()
    }
}
