package com.zalvorix.englishassistant

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Launches MainActivity. Effects run on the main thread, as on a device: the rule's own test
 * dispatcher would resume a coroutine on the IO thread that it waited for.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/**
 * Lets [ms] pass on the main looper and on the Compose clock, then lays out every Compose root:
 * under Robolectric a dialog's window is never drawn, so its pending layout would never be done.
 */
fun AppRule.tick(ms: Long = 100) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    mainClock.advanceTimeBy(ms)
    shadowOf(Looper.getMainLooper()).idle()
    runOnUiThread { windowRoots().forEach(::layOut) }
}

private fun windowRoots(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    return (views.get(global) as List<View>).toList()
}

@OptIn(ExperimentalComposeUiApi::class)
private fun layOut(view: View) {
    if (view is ViewRootForTest && view.hasPendingMeasureOrLayout) view.measureAndLayoutForTest()
    if (view is ViewGroup) for (i in 0 until view.childCount) layOut(view.getChildAt(i))
}

/** Taps [node] in an open dialog without waiting, then lets the dialog settle. */
fun AppRule.tapInDialog(node: SemanticsNodeInteraction) {
    node.performSemanticsAction(SemanticsActions.OnClick)
    tick()
}

/** Waits, letting time pass, until [condition] holds; then lets a second pass for transitions. */
fun AppRule.await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    waitUntil(timeoutMs) { tick(); condition() }
    repeat(10) { tick() }
}

/** Waits until some node shows [text] (exactly, or as a substring). */
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    await(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the sign-in screen as a user would and waits for the groups to load. */
fun AppRule.signIn(user: String = "student", password: String = "123456") {
    onNodeWithText("用户名").performTextInput(user)
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("登录").performClick()
    waitForText("核心词汇")
}

/** Every text on screen, in layout order. */
fun AppRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** Draws the window into target/[name].png. */
fun AppRule.screenshot(name: String): File {
    val file = File("target/$name.png")
    runOnUiThread {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file
}
