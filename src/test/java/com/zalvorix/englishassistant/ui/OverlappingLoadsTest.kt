/*
 * Holds one list request in flight with a Gate, lets the user replace it with a newer action, then
 * releases the held reply and checks that the screen still shows the newer result. Each test gets
 * a fresh StandIn and a freshly signed-in LiveApp in @Before, and @After closes the app.
 */
package com.zalvorix.englishassistant.ui

import com.zalvorix.englishassistant.Gate
import com.zalvorix.englishassistant.LiveApp
import com.zalvorix.englishassistant.StandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A load that the user replaces before its reply comes: the late reply must not reach the screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class OverlappingLoadsTest {

    private lateinit var app: LiveApp

    @Before
    fun signIn() {
        StandIn.restart()
        app = LiveApp()
        app.signIn()
    }

    @After
    fun close() = app.close()

    @Test
    fun aSearchClearedWhileItLoadsLeavesTheWholeGroup() {
        app.tap("核心词汇")
        app.waitForText("共 14 词")
        val gate = Gate()
        // Only the request started inside the hold block is held, so the search for "an" waits
        // until gate.open.
        gate.hold(app) {
            app.type("搜索单词", "an")
            app.tap("搜索")
        }
        // Clearing starts a second load whose reply arrives first and restores the whole 14-word
        // group.
        app.tap("清空")
        app.waitForText("beautiful")
        gate.open(app)
        // Texts are read after the held reply is released; if that reply were applied, the list
        // would be narrowed to the search matches again.
        val texts = app.texts()
        assertTrue(texts.toString(), "共 14 词" in texts && "beautiful" in texts)
    }

    @Test
    fun aLateReplyForAnEarlierChipLeavesTheLaterChipsWords() {
        app.tap("错词")
        app.waitForText("共 25 词")
        val gate = Gate()
        // The 日常生活 chip's request is held, so the 核心词汇 chip's reply lands first; breakfast could
        // only come from the held reply.
        gate.hold(app) { app.tap("日常生活 6") }
        app.tap("核心词汇 10")
        app.waitForText("共 10 词")
        gate.open(app)
        val texts = app.texts()
        assertTrue(texts.toString(), "共 10 词" in texts && "breakfast" !in texts)
    }
}
