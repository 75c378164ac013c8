package com.dalnorel.tablet

import android.app.Activity
import android.content.Intent
import android.webkit.JavascriptInterface

/** Pont JS « DalnorelDownloads » : dossier de la bibliothèque et téléchargements vers lui. */
class DownloadBridge(private val activity: Activity) {

    /** Ouvre le sélecteur de dossier du système ; la réponse revient par onActivityResult (7771). */
    @JavascriptInterface
    fun pickFolder() {
        activity.runOnUiThread {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), 7771)
        }
    }

    @JavascriptInterface
    fun download(url: String, name: String) = DownloadHub.download(activity, url, name)
}
