/*
 * STAND-IN du serveur Dalnorel (https://player.example), injoignable ici : pour le démarrage et les tests.
 * Sert les fichiers du dossier qu'on lui donne (update.json, paquet de mise à jour, éléments de la
 * bibliothèque) et garde le corps de chaque POST (rapports de plantage) dans `posted`.
 */
package com.dalnorel.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class PlayerServer(private val folder: File) : AutoCloseable {

    val posted = CopyOnWriteArrayList<String>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:" + http.address.port

    init {
        http.createContext("/") { exchange ->
            val body = if (exchange.requestMethod == "POST") {
                posted += exchange.requestBody.readBytes().decodeToString()
                ByteArray(0)
            } else {
                File(folder, exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200,
                if (body == null || body.isEmpty()) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        http.start()
    }

    override fun close() = http.stop(0)
}
