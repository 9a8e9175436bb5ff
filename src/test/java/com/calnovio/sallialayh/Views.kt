package com.calnovio.sallialayh

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf

/** Test helpers: every TextView under [v], the first shown one holding [s], and a tap on it. */
internal fun texts(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

internal fun find(a: Activity, s: String) = texts(a.window.decorView).firstOrNull { it.isShown && it.text.toString().contains(s) }

internal fun click(a: Activity, s: String) {
    var v: View = find(a, s)!!
    while (!v.isClickable) v = v.parent as View
    v.performClick(); shadowOf(Looper.getMainLooper()).idle()
}

/** A control file on this machine, served at Update.URL_JSON, and [file] at any other path; [json] gets the server's base URL. */
internal fun serveControl(file: ByteArray = ByteArray(0), json: (String) -> String): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}/"
    server.createContext("/") { ex ->
        val b = if (ex.requestURI.path == "/control.json") json(base).toByteArray() else file
        ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
    }
    server.start()
    Update.URL_JSON = base + "control.json"
    return server
}

/** Runs the main looper until [done] or about five seconds pass, for work that a thread posts back. */
internal fun idleUntil(done: () -> Boolean) {
    for (i in 0 until 50) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(100) }
}
