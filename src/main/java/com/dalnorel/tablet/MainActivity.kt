package com.dalnorel.tablet

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Fenêtre unique de Dalnorel plein écran : page en ligne
 * ou, hors connexion, la page de secours incluse dans l'application (assets/offline/).
 *
 * Côté :
 *  - téléchargements HTTP via DownloadManager ;
 *  - ponts JS (mise à jour, téléchargements, bibliothèque, clavier) ;
 *  - bascule en ligne / hors ligne automatique sur le réseau.
 */
class MainActivity : AppCompatActivity() {

    private val offlineUrl = "file:///android_asset/offline/index.html"

    private lateinit var webView: WebView
    private lateinit var rootLayout: FrameLayout
    private lateinit var progressBar: ProgressBar

    /** Vidéo plein écran native (balise <video> HTML5). */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /** Permission micro demandée à l'OS. */
    private val REQ_MIC = 4242
    private var pendingPermission: PermissionRequest? = null

    /** true quand la page de secours (assets) est affichée. */
    private var offlineShown = false
    /** dernière URL en ligne, pour y revenir au retour de la connexion. */
    private var lastOnlineUrl: String? = null
    /** si vrai, on efface l'historique après la prochaine page. */
    private var clearHistoryNext = false

    /** détection du réseau (online <-> offline). */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    private val netHandler = Handler(Looper.getMainLooper())

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // écran allumé
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        rootLayout = FrameLayout(this)

        progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 6)
            lp.gravity = Gravity.TOP
            layoutParams = lp
            max = 100
        }

        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // contrôlable à la télécommande / au clavier
            isFocusable = true
            isFocusableInTouchMode = true
        }

        rootLayout.addView(webView)
        rootLayout.addView(progressBar)
        setContentView(rootLayout)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.allowFileAccess = true          // charger la page hors ligne dans assets/
        s.allowContentAccess = true
        s.mediaPlaybackRequiresUserGesture = false   // vidéo/son avec autoplay
        s.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        s.setSupportMultipleWindows(false)   // une seule fenêtre
        // l'interface Dalnorel reste à l'échelle native de la tablette.
        s.useWideViewPort = true
        s.loadWithOverviewMode = false
        s.textZoom = 100
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.userAgentString = s.userAgentString + " DALNOREL-Tablet/1.0"

        webView.webViewClient = makeClient()

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            /** Vidéo HTML5 en plein écran : on la montre seule par-dessus la page,
             *  et on bascule l'appli en paysage comme pour un film. */
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                if (customView != null) {
                    callback.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                rootLayout.addView(view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                webView.visibility = View.GONE
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }

            override fun onHideCustomView() {
                customView?.let { rootLayout.removeView(it) }
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                webView.visibility = View.VISIBLE
                // rend la liberté d'orientation à l'appli une fois la vidéo fermée
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }

            /** Le site peut demander le micro. */
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (!isPlayerOrigin(request.origin)) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val wantsMic = request.resources.any {
                        it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    }
                    if (wantsMic &&
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        pendingPermission = request
                        requestPermissions(
                            arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC
                        )
                    } else {
                        request.grant(request.resources)
                    }
                }
            }
        }

        // Téléchargements HTTP via DownloadManager.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val req = DownloadManager.Request(Uri.parse(url))
                req.setMimeType(mimeType)
                req.setTitle(fileName)
                req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                dm.enqueue(req)
            } catch (_: Exception) {
                // téléchargement impossible : on le dit
                Toast.makeText(this, "Téléchargement impossible", Toast.LENGTH_LONG).show()
            }
        }

        // ---------- vérification de mise à jour ----------
        webView.addJavascriptInterface(UpdateBridge(this, webView), "DalnorelUpdate")
        // ---------- bibliothèque hors ligne ----------
        DownloadHub.setWeb(webView)
        webView.addJavascriptInterface(DownloadBridge(this), "DalnorelDownloads")
        webView.addJavascriptInterface(LibraryBridge(this), "DalnorelLibrary")
        webView.addJavascriptInterface(KeyboardBridge(), "DalnorelKeyboard")

        startNetworkWatch()
        try { AppUpdater.checkOnStart(this, webView) } catch (_: Throwable) { /* non bloquant */ }

        val prefs = getSharedPreferences("dalnorel", MODE_PRIVATE)
        if (!OfflineLibrary.hasInternet(this)) {
            showOffline()
            return
        }
        if (prefs.getBoolean("lite_next", false)) {
            prefs.edit().putBoolean("lite_next", false).apply()
            webView.loadUrl("https://player.example/?lite=1")
        } else {
            webView.loadUrl("https://player.example")
        }
    }

    /** Vrai si l'origine est le site Dalnorel (https://player.example). */
    private fun isPlayerOrigin(origin: Uri?): Boolean {
        if (origin == null) return false
        return origin.scheme.equals("https", ignoreCase = true) &&
            origin.host.equals("player.example", ignoreCase = true)
    }

    /** WebViewClient commun. */
    private fun makeClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                if (url.startsWith("https://player.example")) {
                    // mémorise la dernière page en ligne pour y revenir
                    lastOnlineUrl = url
                }
                if (clearHistoryNext) {
                    clearHistoryNext = false
                    try { view.clearHistory() } catch (_: Throwable) { /* non bloquant */ }
                }
                installTouchKeyboardBridge(view)
            }

            // un autre site que Dalnorel s'ouvre dans le navigateur, loin des ponts JS
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                if (u.scheme?.startsWith("http") != true || isPlayerOrigin(u)) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: Throwable) { /* non bloquant */ }
                return true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // erreur de chargement du document principal => Dalnorel injoignable : page de secours
                if (!request.isForMainFrame || offlineShown) return
                val url = request.url?.toString() ?: return
                if (!url.startsWith("http")) return
                val code = error.errorCode
                val noNet = (!OfflineLibrary.hasInternet(this@MainActivity)
                        || code == WebViewClient.ERROR_HOST_LOOKUP
                        || code == WebViewClient.ERROR_CONNECT
                        || code == WebViewClient.ERROR_TIMEOUT
                        || code == WebViewClient.ERROR_IO)
                if (noNet) {
                    lastOnlineUrl = url
                    showOffline()
                }
            }

            // Filet anti-crash : si le moteur web est mort, onRenderProcessGone
            // permet de garder l'appli debout et de recréer la vue web.
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                val didCrash = try { detail.didCrash() } catch (_: Throwable) { true }
                CrashGuard.save(this@MainActivity,
                    "renderer-gone", "didCrash=" + didCrash +
                    " url=" + (try { view.url } catch (_: Throwable) { "" }))
                Thread({
                    CrashGuard.sendPending(this@MainActivity)
                }, "crash-report").start()
                runOnUiThread {
                    rebuildWebView()
                }
                return true   // true = l'appli reste debout
            }
        }
    }

    /** Pont JS : ouvre le clavier natif depuis la page. */
    private inner class KeyboardBridge {
        @JavascriptInterface
        fun show() {
            runOnUiThread { showNativeKeyboard() }
        }
    }

    private fun showNativeKeyboard() {
        try {
            webView.isFocusable = true
            webView.isFocusableInTouchMode = true
            webView.requestFocusFromTouch()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Après le focus, avec un court délai.
            webView.postDelayed({ imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT) }, 80)
        } catch (_: Throwable) {
            /* non bloquant */
        }
    }

    /**
     * Sur les pages en ligne, ouvre le clavier natif dès qu'un champ éditable
     * est touché : le script donne le focus au champ puis appelle DalnorelKeyboard.
     */
    private fun installTouchKeyboardBridge(view: WebView) {
        if (!(view.url ?: "").startsWith("https://player.example")) return
        view.evaluateJavascript("""
            (function () {
              if (window.__dalnorelTabletKeyboardBridge) return;
              window.__dalnorelTabletKeyboardBridge = true;
              function editable(target) {
                return target && target.closest && target.closest('input:not([disabled]):not([readonly]), textarea:not([disabled]):not([readonly]), [contenteditable="true"]');
              }
              function openKeyboard(event) {
                var field = editable(event.target);
                if (!field) return;
                try { field.focus({preventScroll: true}); } catch (_) { try { field.focus(); } catch (__) {} }
                try { window.DalnorelKeyboard.show(); } catch (_) {}
              }
              document.addEventListener('touchstart', openKeyboard, true);
              document.addEventListener('pointerdown', openKeyboard, true);
              document.addEventListener('click', openKeyboard, true);
            })();
        """.trimIndent(), null)
    }

    /** Affiche la page de secours locale (hors ligne). */
    private fun showOffline() {
        if (offlineShown) return
        offlineShown = true
        // mémorise l'URL en ligne actuelle
        try {
            val u = webView.url
            // ne mémorise que les vraies pages Dalnorel (jamais la page de secours)
            if (u != null && u.startsWith("https://player.example")) lastOnlineUrl = u
        } catch (_: Throwable) { /* non bloquant */ }
        if (customView != null) {
            try { webView.webChromeClient?.onHideCustomView() } catch (_: Throwable) { /* non bloquant */ }
        }
        try { webView.stopLoading() } catch (_: Throwable) { /* non bloquant */ }
        clearHistoryNext = true           // hors ligne = aucun historique à remonter
        webView.loadUrl(offlineUrl)
    }

    /** Revient à la dernière page en ligne (ou à l'accueil). */
    fun goOnline(force: Boolean) {
        if (!offlineShown) return
        if (!force && !OfflineLibrary.hasInternet(this)) return
        offlineShown = false
        clearHistoryNext = true
        webView.loadUrl(lastOnlineUrl ?: "https://player.example")
    }

    /** Surveille la connexion : on bascule seul hors ligne / en ligne. */
    private fun startNetworkWatch() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                checkOfflineLater()
            }
            override fun onCapabilitiesChanged(
                network: Network,
                caps: NetworkCapabilities
            ) {
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    netHandler.post { goOnline(false) }
                }
            }
            override fun onAvailable(network: Network) {
                // petit délai : laisse la validation de la sortie se terminer
                netHandler.postDelayed({
                    if (offlineShown && OfflineLibrary.hasInternet(this@MainActivity)) goOnline(false)
                }, 6000)
            }
        }
        try {
            // On n'écoute que les réseaux déclarant un accès internet.
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(req, cb)
            netCallback = cb
        } catch (_: Throwable) { /* contrôle réseau indisponible */ }
    }

    private fun checkOfflineLater() {
        netHandler.postDelayed({
            if (!OfflineLibrary.hasInternet(this)) showOffline()
        }, 3500)
    }

    /**
     * Recrée l'activité après crash du processus du rendu web : l'appli reste debout.
     * Si un crash survient encore dans les 30 s, la prochaine ouverture charge
     * le mode « site léger » pour éviter une boucle de plantage.
     */
    private fun rebuildWebView() {
        try {
            val old = webView
            // détache l'ancienne vue puis la libère
            rootLayout.removeView(old)
            try { old.destroy() } catch (_: Throwable) { /* déjà détruite */ }

            val now = System.currentTimeMillis()
            // heure du crash précédent gardée dans les préférences : elle survit à la recréation
            val prefs = getSharedPreferences("dalnorel", MODE_PRIVATE)
            val lite = (now - prefs.getLong("last_renderer_crash", 0L)) < 30_000
            prefs.edit().putLong("last_renderer_crash", now).apply()
            // le plus simple et le plus sûr : relance de l'activité
            recreate()
            if (lite) {
                // la prochaine ouverture charge la version allégée
                prefs.edit().putBoolean("lite_next", true).apply()
            }
        } catch (_: Throwable) {
            // en dernier recours on relance simplement
            recreate()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /** Touche retour matérielle : ferme la vidéo plein écran, remonte dans la page, ou quitte. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // vidéo plein écran : la touche retour la ferme d'abord
            if (customView != null) {
                webView.webChromeClient?.onHideCustomView()
                return true
            }
            // 1) la page gère d'abord sa navigation interne (window.__dalnorelBack).
            // 2) sinon, retour dans l'historique ou sortie de l'application.
            // La page de secours est un document séparé : son historique local ne
            // doit pas être remonté.
            webView.evaluateJavascript(
                "(function(){try{return !!(window.__dalnorelBack&&window.__dalnorelBack());}catch(e){return false;}})()"
            ) { handled ->
                if (handled == "true") return@evaluateJavascript
                if (!offlineShown && webView.canGoBack()) webView.goBack() else finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // signale le changement de taille / d'orientation à la page
        try {
            webView.requestLayout()
            webView.postDelayed({
                try {
                    webView.evaluateJavascript(
                        "window.dispatchEvent(new Event('resize'));" +
                        "window.dispatchEvent(new Event('orientationchange'));",
                        null
                    )
                } catch (_: Throwable) { /* non bloquant */ }
            }, 250)
        } catch (_: Throwable) { /* non bloquant */ }
    }

    @Deprecated("Sélecteur de dossier des téléchargements")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 7771) {
            if (resultCode == RESULT_OK) DownloadHub.onTreePicked(this, data)
            else DownloadHub.js("window.__dalnorelFolderPicked&&window.__dalnorelFolderPicked(null)")
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        // hors vidéo plein écran : orientation libre selon le capteur
        if (customView == null
            && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        webView.onResume()
        try {
            webView.evaluateJavascript(
                "window.__dalnorelLibraryRefresh&&window.__dalnorelLibraryRefresh();" +
                "window.dispatchEvent(new Event('dalnorel:library-refresh'))",
                null
            )
        } catch (_: Throwable) { /* non bloquant */ }
        if (offlineShown) {
            // tentative de reconnexion à chaque retour d'avant-plan
            goOnline(false)
        } else if (!OfflineLibrary.hasInternet(this)) {
            // vérifie de nouveau la connexion un peu plus tard
            checkOfflineLater()
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onDestroy() {
        try { netCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
        } } catch (_: Throwable) { /* non bloquant */ }
        netHandler.removeCallbacksAndMessages(null)
        try {
            // libère la WebView : évite de garder le moteur web en vie hors écran
            webView.destroy()
        } catch (_: Throwable) { /* non bloquant */ }
        super.onDestroy()
    }

    /** Réponse de l'utilisateur à la demande de permission micro. */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_MIC) {
            val pr = pendingPermission ?: return
            pendingPermission = null
            if (grantResults.isNotEmpty() &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                pr.grant(pr.resources)
            } else {
                pr.deny()
            }
        }
    }
}
