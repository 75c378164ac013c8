package com.dalnorel.tablet

import android.content.Intent
import com.dalnorel.stubs.PlayerServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    private val www = Files.createTempDirectory("www").toFile()

    @Test
    fun newerVersionIsToldFetchedAndHandedToTheInstaller() {
        www.resolve("update.json").writeText("""{"versionCode": 2, "url": "dalnorel-2.apk"}""")
        www.resolve("dalnorel-2.apk").writeText("version 2")
        PlayerServer(www).use { server ->
            val a = Harness.open(server = server.url)
            assertTrue(Harness.waitFor { Harness.lastJs(a)!!.contains("__dalnorelUpdateAvailable({\"versionCode\":2") })
            Harness.call(a, "DalnorelUpdate", "install")
            val app = shadowOf(a.application)
            assertTrue(Harness.waitFor { app.peekNextStartedActivity() != null })
            val installer = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertEquals("com.dalnorel.tablet.update", installer.data!!.authority)
            assertNotEquals(0, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
            assertEquals("version 2", a.contentResolver.openInputStream(installer.data!!)!!.use { String(it.readBytes()) })
        }
    }

    @Test
    fun sameVersionTellsNothing() {
        www.resolve("update.json").writeText("""{"versionCode": 1, "url": "dalnorel-1.apk"}""")
        PlayerServer(www).use { server ->
            val a = Harness.open(server = server.url)
            assertFalse(Harness.waitFor(40) { Harness.lastJs(a)!!.contains("Update") })
        }
    }
}
