package com.dalnorel.tablet

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView

/** Pont JS « DalnorelUpdate » : version installée, vérification et installation de la mise à jour. */
class UpdateBridge(private val context: Context, private val webView: WebView) {

    @JavascriptInterface
    fun version(): Long = AppUpdater.installedVersion(context)

    @JavascriptInterface
    fun check() = AppUpdater.checkOnStart(context, webView)

    @JavascriptInterface
    fun install() {
        Thread({ AppUpdater.install(context) }, "update-install").start()
    }
}
