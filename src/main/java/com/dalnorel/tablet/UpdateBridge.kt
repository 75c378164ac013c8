package com.dalnorel.tablet

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

/** Pont JS « DalnorelUpdate » : vérification et installation de la mise à jour. */
class UpdateBridge(private val context: Context, private val webView: WebView) {

    @JavascriptInterface
    fun check() = AppUpdater.checkOnStart(context, webView)

    @JavascriptInterface
    fun install() {
        Thread({ AppUpdater.install(context) }, "update-install").start()
    }
}
