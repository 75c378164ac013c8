package com.dalnorel.tablet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bibliothèque hors ligne : le dossier choisi par l'utilisateur (arborescence de documents)
 * et son contenu, partagés par DownloadHub et LibraryBridge.
 */
object OfflineLibrary {

    private const val KEY_TREE = "library_tree"

    /** Vrai si le réseau actif donne un accès internet validé. */
    fun hasInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** Dossier choisi (URI d'arborescence), ou null. */
    fun folder(context: Context): Uri? =
        prefs(context).getString(KEY_TREE, null)?.let { Uri.parse(it) }

    fun setFolder(context: Context, tree: Uri) {
        prefs(context).edit().putString(KEY_TREE, tree.toString()).apply()
    }

    /** URI du document racine du dossier choisi. */
    fun root(tree: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))

    /** Éléments du dossier : [{name, uri, size, mime}]. */
    fun list(context: Context): JSONArray {
        val out = JSONArray()
        val tree = folder(context) ?: return out
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree))
        val cols = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE)
        context.contentResolver.query(children, cols, null, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                out.put(JSONObject()
                    .put("name", c.getString(1))
                    .put("uri", DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)).toString())
                    .put("size", c.getLong(2))
                    .put("mime", c.getString(3)))
            }
        }
        return out
    }

    /** Supprime un élément du dossier. */
    fun remove(context: Context, uri: String): Boolean =
        DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(uri))

    private fun prefs(context: Context) = context.getSharedPreferences("dalnorel", Context.MODE_PRIVATE)
}
