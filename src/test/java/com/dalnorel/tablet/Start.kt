package com.dalnorel.tablet

import android.app.Activity
import com.dalnorel.stubs.FolderDocumentsProvider
import com.dalnorel.stubs.PlayerServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/**
 * Démarrage de l'appli sous Robolectric comme le système la lance (mvn -B test -Dtest=Start), avec les
 * stand-ins de stubs/ pour le serveur et le stockage. N'affirme rien : affiche ce que montre l'appli.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val www = Files.createTempDirectory("dalnorel-www").toFile()
        www.resolve("update.json").writeText("""{"versionCode": 2, "url": "dalnorel.apk"}""")
        www.resolve("dalnorel.apk").writeText("paquet de la version 2")
        www.resolve("chanson.mp3").writeText("une chanson")
        PlayerServer(www).use { server ->
            val tree = FolderDocumentsProvider.register(Files.createTempDirectory("dalnorel-library").toFile())
            val a = Harness.open(server = server.url)
            val web = shadowOf(Harness.web(a))
            println("page : " + web.lastLoadedUrl)
            for (bridge in listOf("DalnorelUpdate", "DalnorelDownloads", "DalnorelLibrary", "DalnorelKeyboard"))
                println("pont $bridge : " + (web.getJavascriptInterface(bridge) != null))
            fun show(step: String) {
                Harness.waitFor { Harness.lastJs(a)!!.contains(step) }
                println("JS : " + Harness.lastJs(a))
            }
            show("Update")
            // la page demande le dossier de la bibliothèque ; on joue le sélecteur du système
            Harness.pick(a, Activity.RESULT_OK, tree)
            show("Folder")
            Harness.call(a, "DalnorelDownloads", "download", server.url + "/chanson.mp3", "chanson.mp3")
            show("Download(")
            println("bibliothèque : " + Harness.call(a, "DalnorelLibrary", "list"))
        }
    }
}
