/*
 * Drives the app from sign-in to the feedback records and checks that one record shows its status,
 * both labels, its remark and both times. It then taps the report icon. Robolectric records the
 * resulting ACTION_VIEW intent instead of opening it, so the test fetches that URL itself and
 * checks that the page names the word and its status.
 */
package com.zalvorix.englishassistant.ui

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvorix.englishassistant.StandIn
import com.zalvorix.englishassistant.appRule
import com.zalvorix.englishassistant.signIn
import com.zalvorix.englishassistant.waitForText
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Feedback records from MainActivity: status, labels, remark, times, and the report. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class FeedbackRecordsTest {

    @get:Rule
    val rule = appRule()

    @Test
    fun aRecordShowsItsStateAndOpensItsReport() {
        // Restarts StandIn before signing in, so the seeded record is in its known state.
        StandIn.restart()
        rule.signIn()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("我的反馈记录").performClick()
        rule.waitForText("answer")
        listOf("已处理", "释义有误", "其他", "释义少了名词用法的例句", "提交 2026-11-20 09:15", "处理 2026-11-21 14:30")
            .forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithContentDescription("查看大模型报告").performClick()
        // The started intent is read back from the application's shadow, since Robolectric keeps
        // it in a queue rather than launching it.
        val started = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // readText makes a real request to the intent's data URI, so this line only passes when
        // that URI is reachable from the test JVM.
        val page = URL(started.dataString).readText()
        assertTrue("answer" in page && "已处理" in page)
    }
}
