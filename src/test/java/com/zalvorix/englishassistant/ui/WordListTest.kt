/*
 * Opens the 核心词汇 group (14 words) before each test and checks ordering, search, marking, error
 * reports and pronunciation. shownWords keeps the screen texts found in group1, in screen order,
 * so order assertions only see those seven words. Server state is read back through WordApiClient
 * with the signed-in token.
 */
package com.zalvorix.englishassistant.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.speech.tts.TextToSpeech
import com.zalvorix.englishassistant.StandIn
import com.zalvorix.englishassistant.await
import com.zalvorix.englishassistant.appRule
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.screenTexts
import com.zalvorix.englishassistant.signIn
import com.zalvorix.englishassistant.waitForText
import com.zalvorix.englishassistant.tapInDialog
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** A group's words: order, search, marks, reports and pronunciation, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class WordListTest {

    @get:Rule
    val rule = appRule()

    /**
     * Expected display order for the words under test; the first four show the status ordering,
     * and three are search matches.
     */
    private val group1 = listOf("orange", "beautiful", "remember", "banana", "library", "answer", "teacher")

    @Before
    fun openGroup() {
        StandIn.restart()
        rule.signIn()
        rule.onNodeWithText("核心词汇").performClick()
        rule.waitForText("共 14 词")
        // Waits for the first row as well as the count before any test begins.
        rule.waitForText("orange")
    }

    private fun shownWords() = rule.screenTexts().filter { it in group1 }

    private fun token() = UserManager.getToken(rule.activity)!!

    @Test
    fun wordsComeInStatusOrderAndSearchNarrowsThem() {
        // 未掌握 (3) first, then 待巩固 (2), then unmarked (0); 已掌握 (1) last
        assertEquals(group1.take(4), shownWords().take(4))

        rule.onNodeWithText("搜索单词").performTextInput("an")
        rule.onNodeWithText("搜索").performClick()
        rule.waitForText("共 4 词")
        // The search count is 4, but only three matches are in group1; the fourth match lies
        // outside it.
        assertEquals(listOf("orange", "banana", "answer"), shownWords())
        rule.onNodeWithContentDescription("清空").performClick()
        rule.waitForText("共 14 词")
        rule.waitForText("beautiful")
    }

    @Test
    fun aMarkIsKeptByTheServer() {
        // Mark status 1 is 已掌握, so the server must hold 1 for orange.
        rule.onAllNodesWithText("已掌握")[0].performClick() // orange's row
        rule.await {
            WordApiClient.getWords(token(), "g1", 1, search = "orange").records[0].markStatus == 1
        }
    }

    @Test
    fun aReportFromAWordRowShowsUpInTheRecords() {
        // The first 报错 belongs to orange's row, which is why orange later shows in the records.
        rule.onAllNodesWithText("报错")[0].performClick()
        rule.waitForText("单词问题反馈")
        // Submit stays disabled until a problem type is chosen.
        rule.onNodeWithText("提交反馈").assertIsNotEnabled()
        rule.tapInDialog(rule.onNodeWithText("释义有误"))
        rule.tapInDialog(rule.onNodeWithText("提交反馈").assertIsEnabled())
        rule.await { rule.onAllNodesWithText("单词问题反馈").fetchSemanticsNodes().isEmpty() }

        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("我的反馈记录").performClick()
        rule.waitForText("orange")
        // A new record starts as 待处理.
        rule.onNodeWithText("待处理").assertExists()
        rule.onAllNodesWithText("释义有误").assertCountEquals(2) // the seed's record has it too
    }

    @Test
    fun tappingAPhoneticSpeaksThatWordWithASpinner() {
        // Speaker icons are counted before the tap, so the spinner shows up as one icon fewer.
        val speakers = rule.onAllNodesWithText("🔊").fetchSemanticsNodes().size
        rule.onNodeWithText("/ˈɒrɪndʒ/").performClick()
        // the spinner stands in orange's speaker until the engine has spoken
        rule.await { rule.onAllNodesWithText("🔊").fetchSemanticsNodes().size == speakers - 1 }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test delivers the init callback itself so the queued word gets spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.await { tts.lastSpokenText == "orange" }
        // Reporting the utterance done with the id "orange" must bring that row's speaker icon
        // back.
        tts.utteranceProgressListener.onDone("orange")
        rule.await { rule.onAllNodesWithText("🔊").fetchSemanticsNodes().size == speakers }
    }
}
