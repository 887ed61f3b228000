package com.zalvorix.englishassistant

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric: launches MainActivity against the word-API stand-in, prints
 * the screen's texts and saves a screenshot to target/start.png.
 * Run with `mvn test -Dtest=AppStart` (surefire skips it otherwise).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @get:Rule
    val rule = appRule()

    @Test
    fun start() {
        StandIn.restart()
        rule.waitForIdle()
        println("== On screen ==")
        rule.screenTexts().forEach(::println)
        println("== Screenshot: ${rule.screenshot("start").absolutePath} ==")
    }
}
