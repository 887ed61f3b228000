package com.zalvorix.englishassistant

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.Dispatchers

typealias AppRule = AndroidComposeTestRule<*, out ComponentActivity>

/**
 * Launches MainActivity. Effects run on the main thread, as on a device: the rule's own test
 * dispatcher would resume a coroutine on the IO thread that it waited for.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

/** Waits until some node shows [text] (exactly, or as a substring). */
fun AppRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the sign-in screen as a user would and waits for the groups. */
fun AppRule.signIn(user: String = "student", password: String = "123456") {
    onNodeWithText("用户名").performTextInput(user)
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("登录").performClick()
    waitForText("词库分组")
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
