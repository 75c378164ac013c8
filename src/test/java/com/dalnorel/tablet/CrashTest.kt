package com.dalnorel.tablet

import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import com.dalnorel.stubs.PlayerServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CrashTest {

    private val www = Files.createTempDirectory("www").toFile()

    /** Le processus du rendu web meurt. */
    private fun crash(a: MainActivity) {
        val web = Harness.web(a)
        shadowOf(web).webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
    }

    @Test
    fun rendererCrashIsReportedAndActivityRecreated() {
        PlayerServer(www).use { server ->
            val app = Harness.launch(server = server.url)
            val before = app.get()
            crash(before)
            assertTrue(Harness.waitFor { server.posted.size == 1 })
            assertTrue(server.posted[0].contains("\"kind\":\"renderer-gone\""))
            assertNotSame(before, app.get())
        }
    }

    @Test
    fun reportKeptWhileServerDownThenSentNextTime() {
        val a = Harness.open()   // serveur injoignable
        crash(a)
        CrashGuard.sendPending(a)
        PlayerServer(www).use { server ->
            a.getSharedPreferences("dalnorel", 0).edit().putString("server", server.url).apply()
            CrashGuard.sendPending(a)
            assertEquals(1, server.posted.size)
        }
    }

    @Test
    fun twoCrashesWithin30sOpenTheLightSiteOnce() {
        val app = Harness.launch()
        crash(app.get())
        shadowOf(Looper.getMainLooper()).idle()   // recreate() de l'activité
        crash(app.get())
        shadowOf(Looper.getMainLooper()).idle()   // recreate() de l'activité
        assertEquals("https://player.example/?lite=1", shadowOf(Harness.web(app.get())).lastLoadedUrl)
        assertEquals("https://player.example", shadowOf(Harness.web(Harness.open())).lastLoadedUrl)
    }
}
