package com.dalnorel.tablet

import android.app.Activity
import android.net.Uri
import com.dalnorel.stubs.FolderDocumentsProvider
import com.dalnorel.stubs.PlayerServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class OfflineLibraryTest {

    private val www = Files.createTempDirectory("www").toFile()
    private val tree = FolderDocumentsProvider.register(Files.createTempDirectory("library").toFile())

    private fun download(a: MainActivity, url: String, name: String): JSONObject {
        Harness.call(a, "DalnorelDownloads", "download", url, name)
        assertTrue(Harness.waitFor { Harness.lastJs(a)!!.contains("\"name\":\"$name\"") })
        return JSONObject(Harness.lastJs(a)!!.substringAfter("__dalnorelDownload(").dropLast(1))
    }

    private fun library(a: MainActivity) = JSONArray(Harness.call(a, "DalnorelLibrary", "list") as String)

    @Test
    fun chosenFolderReceivesDownloadsListedReadableAndRemovable() {
        www.resolve("a.mp3").writeText("aaa")
        www.resolve("b.mp4").writeText("bbbbb")
        PlayerServer(www).use { server ->
            val a = Harness.open(server = server.url)
            Harness.pick(a, Activity.RESULT_OK, tree)
            assertTrue(Harness.lastJs(a)!!.endsWith("__dalnorelFolderPicked(" + JSONObject.quote(tree.toString()) + ")"))
            assertEquals("done", download(a, server.url + "/a.mp3", "a.mp3").getString("state"))
            assertEquals("done", download(a, server.url + "/b.mp4", "b.mp4").getString("state"))
            val items = library(a)
            assertEquals(listOf(3L, 5L), (0..1).map { items.getJSONObject(it).getLong("size") })
            val first = Uri.parse(items.getJSONObject(0).getString("uri"))
            assertEquals("aaa", a.contentResolver.openInputStream(first)!!.use { String(it.readBytes()) })
            assertEquals(true, Harness.call(a, "DalnorelLibrary", "remove", first.toString()))
            assertEquals("b.mp4", library(a).getJSONObject(0).getString("name"))
        }
    }

    @Test
    fun cancelledPickerTellsThePageNull() {
        val a = Harness.open()
        Harness.pick(a, Activity.RESULT_CANCELED, tree)
        assertTrue(Harness.lastJs(a)!!.endsWith("__dalnorelFolderPicked(null)"))
    }

    @Test
    fun failedDownloadsAreReportedAndLeaveNothing() {
        PlayerServer(www).use { server ->
            val a = Harness.open(server = server.url)
            assertEquals("error", download(a, server.url + "/a.mp3", "a.mp3").getString("state"))  // aucun dossier
            Harness.pick(a, Activity.RESULT_OK, tree)
            assertEquals("HTTP 404", download(a, server.url + "/absent.mp3", "absent.mp3").getString("error"))
            assertEquals(0, library(a).length())
        }
    }
}
