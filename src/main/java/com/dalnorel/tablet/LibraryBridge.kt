package com.dalnorel.tablet

import android.webkit.JavascriptInterface

/** Pont JS « DalnorelLibrary » : contenu de la bibliothèque hors ligne et retour en ligne. */
class LibraryBridge(private val activity: MainActivity) {

    /** Éléments de la bibliothèque en JSON : [{name, uri, size, mime}]. */
    @JavascriptInterface
    fun list(): String = try { OfflineLibrary.list(activity).toString() } catch (_: Throwable) { "[]" }

    @JavascriptInterface
    fun remove(uri: String): Boolean = try { OfflineLibrary.remove(activity, uri) } catch (_: Throwable) { false }

    /** Bouton « réessayer » de la page de secours. */
    @JavascriptInterface
    fun goOnline() {
        activity.runOnUiThread { activity.goOnline(true) }
    }
}
