package com.zalvorix.englishassistant

import java.io.File
import java.net.Socket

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
