/*
 * Starts one server per test JVM on first access and publishes its address in the solrafen.server
 * system property.
 */
package com.solrafen.messenger

import com.solrafen.messenger.stubs.StandInServer

/** One stand-in server for the test JVM, on a free port of this machine; the app is pointed at it. */
object StandIn {
    val server = StandInServer()
    val url: String = "http://127.0.0.1:${server.start()}"

    init {
        System.setProperty("solrafen.server", url)
    }
}
