package com.dalnorel.tablet

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.webkit.WebView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Téléchargements vers la bibliothèque hors ligne (dossier choisi par l'utilisateur).
 * La page suit chaque téléchargement par window.__dalnorelDownload({name, state, error}).
 */
object DownloadHub {

    private var web: WebView? = null
    private val main = Handler(Looper.getMainLooper())

    fun setWeb(webView: WebView) {
        web = webView
    }

    /** Exécute du JavaScript dans la page, sur le fil principal. */
    fun js(code: String) {
        main.post {
            try { web?.evaluateJavascript(code, null) } catch (_: Throwable) { /* non bloquant */ }
        }
    }

    /** Réponse du sélecteur de dossier (requête 7771). */
    fun onTreePicked(context: Context, data: Intent?) {
        val tree = data?.data
        if (tree != null) {
            try {
                context.contentResolver.takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } catch (_: Throwable) { /* non bloquant */ }
            OfflineLibrary.setFolder(context, tree)
        }
        val arg = tree?.let { JSONObject.quote(it.toString()) } ?: "null"
        js("window.__dalnorelFolderPicked&&window.__dalnorelFolderPicked($arg)")
    }

    /** Télécharge url dans le dossier choisi, sous le nom name, en arrière-plan. */
    fun download(context: Context, url: String, name: String) {
        val app = context.applicationContext
        Thread({
            val error = try {
                fetch(app, url, name)
                null
            } catch (e: Throwable) {
                e.message ?: e.javaClass.simpleName
            }
            val state = JSONObject().put("name", name).put("state", if (error == null) "done" else "error")
            if (error != null) state.put("error", error)
            js("window.__dalnorelDownload&&window.__dalnorelDownload($state)")
        }, "download").start()
    }

    private fun fetch(context: Context, url: String, name: String) {
        val tree = OfflineLibrary.folder(context) ?: throw IllegalStateException("aucun dossier choisi")
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP " + conn.responseCode)
            val resolver = context.contentResolver
            val doc = DocumentsContract.createDocument(resolver, OfflineLibrary.root(tree),
                conn.contentType ?: "application/octet-stream", name)
                ?: throw IllegalStateException("création impossible")
            try {
                resolver.openOutputStream(doc)!!.use { out -> conn.inputStream.use { it.copyTo(out) } }
            } catch (e: Throwable) {
                // rien de partiel ne reste dans la bibliothèque
                try { DocumentsContract.deleteDocument(resolver, doc) } catch (_: Throwable) { /* non bloquant */ }
                throw e
            }
        } finally {
            conn.disconnect()
        }
    }
}
