/*
 * STAND-IN du fournisseur de stockage de l'appareil, derrière le dossier choisi dans le sélecteur du
 * système : un DocumentsProvider sur un simple dossier, l'identifiant d'un document étant son chemin.
 */
package com.dalnorel.stubs

import android.Manifest
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import org.robolectric.Robolectric
import java.io.File
import java.net.URLConnection

class FolderDocumentsProvider : DocumentsProvider() {

    companion object {
        /** Enregistre le fournisseur ; rend l'URI d'arborescence de folder, comme le sélecteur. */
        fun register(folder: File): Uri {
            val info = ProviderInfo().apply {
                authority = "com.dalnorel.stubs.documents"
                exported = true
                grantUriPermissions = true
                readPermission = Manifest.permission.MANAGE_DOCUMENTS
                writePermission = Manifest.permission.MANAGE_DOCUMENTS
            }
            Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(info)
            return DocumentsContract.buildTreeDocumentUri(info.authority, folder.absolutePath)
        }
    }

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?) = MatrixCursor(projection ?: arrayOf())

    override fun queryDocument(id: String, projection: Array<out String>?) = rows(projection, listOf(File(id)))

    override fun queryChildDocuments(parentId: String, projection: Array<out String>?, sortOrder: String?) =
        rows(projection, File(parentId).listFiles()?.sorted().orEmpty())

    override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(id), ParcelFileDescriptor.parseMode(mode))

    override fun createDocument(parentId: String, mimeType: String, name: String): String =
        File(parentId, name).apply { createNewFile() }.path

    override fun deleteDocument(id: String) {
        File(id).delete()
    }

    override fun isChildDocument(parentId: String, id: String) = id.startsWith("$parentId/")

    // la forme à 6 arguments de ContentResolver.query arrive ici sous Robolectric
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?, signal: CancellationSignal?) = query(uri, projection, null as Bundle?, signal)

    private fun rows(projection: Array<out String>?, files: List<File>) = MatrixCursor(projection).apply {
        for (f in files) newRow()
            .add(Document.COLUMN_DOCUMENT_ID, f.path)
            .add(Document.COLUMN_DISPLAY_NAME, f.name)
            .add(Document.COLUMN_SIZE, f.length())
            .add(Document.COLUMN_MIME_TYPE, URLConnection.guessContentTypeFromName(f.name))
    }
}
