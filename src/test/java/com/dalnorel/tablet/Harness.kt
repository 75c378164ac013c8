package com.dalnorel.tablet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Aides communes au démarrage (Start) et aux tests. */
object Harness {

    /** Ouvre l'appli comme le lanceur ; server : la préférence « server » (par défaut un port fermé). */
    fun launch(online: Boolean = true, server: String = "http://127.0.0.1:9"): ActivityController<MainActivity> {
        RuntimeEnvironment.getApplication().getSharedPreferences("dalnorel", 0).edit().putString("server", server).apply()
        online(online)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun open(online: Boolean = true, server: String = "http://127.0.0.1:9"): MainActivity = launch(online, server).get()

    /** Le réseau actif a, ou non, un accès internet validé. */
    fun online(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun web(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    /** Dernier JavaScript envoyé à la page. */
    fun lastJs(a: Activity): String? = shadowOf(web(a)).lastEvaluatedJavascript

    /** Appelle une méthode d'un pont JS, comme la page. */
    fun call(a: Activity, bridge: String, method: String, vararg args: Any?): Any? {
        val target = shadowOf(web(a)).getJavascriptInterface(bridge)
        return target.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(target, *args)
    }

    /** La page ouvre le sélecteur de dossier (7771) ; l'utilisateur choisit tree ou annule. */
    fun pick(a: Activity, result: Int, tree: Uri) {
        call(a, "DalnorelDownloads", "pickFolder")
        waitFor { shadowOf(a).peekNextStartedActivityForResult() != null }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, result, Intent().setData(tree))
        waitFor { lastJs(a)!!.contains("Picked(") }
    }

    /** Fait tourner le fil principal jusqu'à ce que done() soit vrai (travail en arrière-plan). */
    fun waitFor(tries: Int = 200, done: () -> Boolean): Boolean {
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(25)
        }
        return false
    }
}
