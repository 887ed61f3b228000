package com.zalvorix.englishassistant

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity without the Compose test rule. That rule runs every Dispatchers.IO block on the main
 * thread, one after another; here requests run on their own threads, so two loads can overlap as
 * they do on a device.
 */
class LiveApp {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()

    /**
     * Destroys the activity and runs the main looper dry. Compose's main dispatcher outlives the
     * test: work of this activity left queued at its end kept the next test class's Compose from
     * ever going idle.
     */
    fun close() {
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
    }

    /**
     * Runs the main looper's tasks due in the next [ms], and gives the request threads real time.
     * Bounded in tasks too: while a spinner turns, frames come without end.
     */
    fun idle(ms: Long = 100) {
        Thread.sleep(20)
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        var tasks = 0
        while (tasks++ < 200 && looper.nextScheduledTaskTime.toMillis() in 1..end) looper.runOneTask()
    }

    fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "still waiting; on screen: ${texts()}" }
            idle()
        }
    }

    private fun nodes(): List<SemanticsNode> {
        fun roots(view: View): List<RootForTest> = when (view) {
            is RootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
            else -> emptyList()
        }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.texts() =
        (config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } +
            config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() })

    fun texts() = nodes().flatMap { it.texts() }

    private fun node(text: String) = nodes().first { text in it.texts() }

    fun tap(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(field: String, value: String) {
        node(field).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    fun waitForText(text: String) = await { text in texts() }

    fun signIn(user: String = "student") {
        type("用户名", user)
        type("密码", "123456")
        tap("登录")
        waitForText("核心词汇")
    }
}
