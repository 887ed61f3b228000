package com.zalvorix.englishassistant

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Runs stubs/wordapi.py on the port that Maven reserved (wordapp.port; wordapp.api points there).
 * Its pid is kept in a system property, so every Robolectric sandbox sees the same process.
 */
object StandIn {
    private const val PID = "wordapp.standin.pid"
    val port: Int get() = (System.getProperty("wordapp.port") ?: "18080").toInt()

    /** Starts the stand-in afresh: the seed data again, and every earlier token expired. */
    fun restart() {
        stop()
        val process = ProcessBuilder("python3", "stubs/wordapi.py", "--port", "$port")
            .redirectErrorStream(true)
            .redirectOutput(File("target/stand-in.log"))
            .start()
        System.setProperty(PID, process.pid().toString())
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                Socket("127.0.0.1", port).close()
                return
            } catch (e: Exception) {
                check(process.isAlive && System.currentTimeMillis() < deadline) { "stand-in did not start" }
                Thread.sleep(50)
            }
        }
    }

    fun stop() {
        val pid = System.getProperty(PID) ?: return
        ProcessHandle.of(pid.toLong()).ifPresent { it.destroy(); it.onExit().get() }
        System.clearProperty(PID)
    }
}

/**
 * Holds every request sent to [api] until [open], then passes each on to the stand-in, so a test
 * can let a later request finish before an earlier one.
 */
class Gate {
    private val server = ServerSocket(0)
    private val opened = CountDownLatch(1)
    private val passes = mutableListOf<Thread>()
    val api = "http://127.0.0.1:${server.localPort}/platform"
    val held get() = synchronized(passes) { passes.size }

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = server.accept()
                synchronized(passes) { passes += thread(isDaemon = true) { pass(client) } }
            }
        }
    }

    private fun pass(client: Socket) = client.use {
        opened.await()
        Socket("127.0.0.1", StandIn.port).use { upstream ->
            thread(isDaemon = true) { runCatching { client.getInputStream().copyTo(upstream.getOutputStream()) } }
            runCatching { upstream.getInputStream().copyTo(client.getOutputStream()) }
        }
    }

    /** Sends the requests that [action] starts through the gate, and waits until they are held. */
    fun hold(app: LiveApp, action: () -> Unit) {
        val api = System.getProperty("wordapp.api")
        System.setProperty("wordapp.api", this.api)
        try {
            action()
            app.await { held > 0 }
        } finally {
            System.setProperty("wordapp.api", api)
        }
    }

    /** Passes the held requests on, and lets the app take in their replies. */
    fun open(app: LiveApp) {
        opened.countDown()
        synchronized(passes) { passes.toList() }.forEach { it.join() }
        repeat(10) { app.idle() }
    }
}
