package com.dalnorel.tablet

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val offline = "file:///android_asset/offline/index.html"

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun network(a: MainActivity) = a.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun opensSiteWithTheFourBridgesEvenWithUpdateServerDown() {
        val web = shadowOf(Harness.web(Harness.open()))
        assertEquals("https://player.example", web.lastLoadedUrl)
        for (bridge in listOf("DalnorelUpdate", "DalnorelDownloads", "DalnorelLibrary", "DalnorelKeyboard"))
            assertNotNull(bridge, web.getJavascriptInterface(bridge))
    }

    @Test
    fun offlineAtStartThenHomeWhenNetworkValidated() {
        val a = Harness.open(online = false)
        assertEquals(offline, shadowOf(Harness.web(a)).lastLoadedUrl)
        Harness.online(true)
        val cm = network(a)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, cm.getNetworkCapabilities(cm.activeNetwork)!!) }
        idle(10)
        assertEquals("https://player.example", shadowOf(Harness.web(a)).lastLoadedUrl)
    }

    @Test
    fun networkLostShowsOfflinePageAndRetryReturnsToLastPage() {
        val a = Harness.open()
        val web = Harness.web(a)
        web.loadUrl("https://player.example/album/7")
        shadowOf(web).webViewClient.onPageFinished(web, "https://player.example/album/7")
        Harness.online(false)
        shadowOf(network(a)).networkCallbacks.forEach { it.onLost(network(a).activeNetwork!!) }
        idle(4000)
        assertEquals(offline, shadowOf(web).lastLoadedUrl)
        Harness.call(a, "DalnorelLibrary", "goOnline")
        idle(10)
        assertEquals("https://player.example/album/7", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun linkToAnotherSiteOpensInTheBrowserNotInTheView() {
        val a = Harness.open()
        val web = Harness.web(a)
        fun follow(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
        assertFalse(follow("https://player.example/album/7"))
        assertTrue(follow("https://other.example/"))
        assertEquals("https://other.example/", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun downloadLinkQueuesOneNamedRequest() {
        val web = Harness.web(Harness.open())
        shadowOf(web).downloadListener.onDownloadStart("https://player.example/f/guide.pdf", "", "", "application/pdf", 9)
        val dm = shadowOf(web.context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        assertEquals("guide.pdf", shadowOf(dm.getRequest(0)).title)
    }

    @Test
    fun backKeyAsksPageThenHistoryThenCloses() {
        val a = Harness.open()
        val web = shadowOf(Harness.web(a))
        fun back(pageAnswer: String) {
            a.onKeyDown(KeyEvent.KEYCODE_BACK, null)
            web.lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        }
        web.setCanGoBack(true)
        back("true")
        assertEquals(0, web.goBackInvocations)
        back("false")
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        back("false")
        assertTrue(a.isFinishing)
    }

    @Test
    fun fullScreenVideoInLandscapeClosedByBack() {
        val a = Harness.open()
        val web = Harness.web(a)
        var hidden = false
        shadowOf(web).webChromeClient.onShowCustomView(View(a)) { hidden = true }
        assertEquals(View.GONE, web.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null)
        assertTrue(hidden)
        assertEquals(View.VISIBLE, web.visibility)
    }

    private class Mic(private val from: String, var answer: String = "") : PermissionRequest() {
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<out String>?) { answer = "grant" }
        override fun deny() { answer = "deny" }
    }

    @Test
    fun microphoneOnlyForPlayerSiteAfterOsPermission() {
        val a = Harness.open()
        val chrome = shadowOf(Harness.web(a)).webChromeClient
        val other = Mic("https://other.example")
        chrome.onPermissionRequest(other)
        assertEquals("deny", other.answer)
        val site = Mic("https://player.example")
        chrome.onPermissionRequest(site)
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0])
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertEquals("grant", site.answer)
    }

    @Test
    fun keyboardScriptOnPlayerPagesAndBridgeShowsKeyboard() {
        val a = Harness.open()
        val web = Harness.web(a)
        shadowOf(web).webViewClient.onPageFinished(web, "https://player.example")
        assertTrue(Harness.lastJs(a)!!.contains("DalnorelKeyboard.show()"))
        Harness.call(a, "DalnorelKeyboard", "show")
        idle(100)
        assertTrue(shadowOf(a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
    }

    @Test
    fun rotationTellsThePage() {
        val a = Harness.open()
        a.onConfigurationChanged(Configuration(a.resources.configuration))
        idle(300)
        assertTrue(Harness.lastJs(a)!!.contains("new Event('orientationchange')"))
    }
}
