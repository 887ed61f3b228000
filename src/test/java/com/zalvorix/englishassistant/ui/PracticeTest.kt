/*
 * Runs the three practice modes through MainActivity under Robolectric: matching (连连看), spelling
 * (拼写) and dictation (听写), plus the case where the wrong-words scope has nothing to practise. Most
 * tests go through startGroup3, which filters the group list down to 日常生活 and starts a round. The
 * expected words and results are read back through WordApiClient with the signed-in token, so the
 * assertions cover both the screen and what the server kept. StandIn is restarted before each
 * test.
 */
package com.zalvorix.englishassistant.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.zalvorix.englishassistant.StandIn
import com.zalvorix.englishassistant.appRule
import com.zalvorix.englishassistant.await
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.screenTexts
import com.zalvorix.englishassistant.signIn
import com.zalvorix.englishassistant.tapInDialog
import com.zalvorix.englishassistant.tick
import com.zalvorix.englishassistant.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** The practice jobs from MainActivity against the stand-in, on the 13 words of 日常生活. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class PracticeTest {

    @get:Rule
    val rule = appRule()

    @Before
    fun standIn() = StandIn.restart()

    /**
     * Valid only after signIn; the !! throws when no token has been stored yet.
     */
    private fun token() = UserManager.getToken(rule.activity)!!

    /**
     * Page 1 of group g3 holds all 13 words of 日常生活.
     */
    private fun group3() = WordApiClient.getWords(token(), "g3", 1).records

    /** Signs in, opens the Practice tab, searches and picks 日常生活, picks [type] and starts. */
    private fun startGroup3(type: String, setUp: () -> Unit = {}) {
        rule.signIn()
        rule.onNodeWithText("练习").performClick()
        rule.onNodeWithText("分组").performClick()
        rule.onNodeWithText("搜索分组").performTextInput("日常")
        rule.waitForText("日常生活 (13)")
        // Confirms that the search filter has removed the other group, not just added a match.
        rule.onNodeWithText("核心词汇 (14)").assertDoesNotExist()
        rule.onNodeWithText("日常生活 (13)").performClick()
        rule.onNodeWithText(type).performClick()
        // Runs after the type is picked and before the start, so mode options such as dictation's
        // interval and word count can be chosen.
        setUp()
        rule.onNodeWithText("开始练习").performClick()
    }

    /**
     * single() fails unless the search returns exactly one record, so english must match just one
     * word in g3.
     */
    private fun errorCount(english: String) =
        WordApiClient.getWords(token(), "g3", 1, search = english).records.single().errorCount

    @Test
    fun aChosenGroupStartsARoundOfItsWords() {
        // Logs in through the API, because the UI sign-in only happens inside startGroup3.
        val english = WordApiClient.getWords(WordApiClient.login("student", "123456").token, "g3", 1)
            .records.map { it.english }
        startGroup3("连连看")
        // 13 words in waves of 5 give three waves (5, 5 and 3), hence "1 / 3".
        rule.waitForText("第 1 / 3 组 · 错配 0 次")
        val shown = rule.screenTexts().filter { it in english }
        // Only the first wave's five English words are on screen.
        assertEquals(5, shown.size)
    }

    @Test
    fun wrongScopeWithNoWrongWordsSaysSo() {
        // newbie has no wrong words, and the start button is pressed with the default scope.
        rule.signIn("newbie")
        rule.onNodeWithText("练习").performClick()
        rule.waitForText("开始练习")
        rule.onNodeWithText("开始练习").performClick()
        rule.waitForText("没有可练习的单词")
    }

    @Test
    fun aMismatchIsCountedWrongAndRetryingAsksBeforeLeaving() {
        startGroup3("连连看")
        rule.waitForText("第 1 / 3 组 · 错配 0 次")
        val meaning = group3().associate { it.english to it.chinese }
        // Takes the first two English words shown; missed is then paired with other's meaning on
        // purpose.
        val (missed, other) = rule.screenTexts().filter { it in meaning }.take(2)
        val errorsBefore = errorCount(missed)
        rule.onNodeWithText(missed).performClick()
        rule.onNodeWithText(meaning.getValue(other)).performClick()
        rule.waitForText("第 1 / 3 组 · 错配 1 次")
        repeat(6) { rule.tick() } // the flash clears after 500 ms

        val done = mutableSetOf<String>()
        // Each pass pairs one not-yet-matched word with its meaning, and later waves are handled
        // as they appear. done keeps already matched words from being tapped again, and missed is
        // matched properly in this loop. The loop stops once 本轮完成 shows or after 30 s.
        rule.await(30_000) {
            val next = rule.screenTexts().firstOrNull { it in meaning && it !in done }
            if (next != null) {
                rule.onNodeWithText(next).performClick()
                rule.onNodeWithText(meaning.getValue(next)).performClick()
                done += next
            }
            rule.onAllNodesWithText("本轮完成").fetchSemanticsNodes().isNotEmpty()
        }
        // 13 words with one mismatch give 12 right and 1 wrong: the mismatched word counts as
        // wrong even though it was matched later.
        rule.onNodeWithText("正确 12").assertExists()
        rule.onNodeWithText("错误 1").assertExists()
        rule.onNodeWithText(missed).assertExists()
        // Awaited, because the error count reaches the server after the screen updates; it must
        // rise by exactly one.
        rule.await { errorCount(missed) == errorsBefore + 1 }

        rule.onNodeWithText("错词重练").performClick()
        rule.waitForText("第 1 / 1 组 · 错配 0 次")
        // The retry round holds only the missed word, so it is a single wave.
        assertEquals(listOf(missed), rule.screenTexts().filter { it in meaning })
        // Backing out mid-round must ask for confirmation before leaving.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("本轮还没有完成，确定退出吗？")
        rule.tapInDialog(rule.onNodeWithText("退出"))
        rule.waitForText("开始练习")
    }

    @Test
    fun spellingJudgesEachAnswerAndSumsTheRound() {
        startGroup3("拼写")
        val english = group3().associate { it.chinese to it.english }
        repeat(13) { i ->
            rule.waitForText("${i + 1} / 13")
            val shown = rule.screenTexts().first { it in english }
            // The first answer is wrong on purpose; the rest are padded with spaces and
            // upper-cased to show that trimming and case are ignored.
            rule.onNodeWithText("输入英文单词").performTextInput(if (i == 0) "wrong" else " ${english.getValue(shown).uppercase()} ")
            rule.onNodeWithText("检查").performClick()
            rule.waitForText(if (i == 0) "回答错误" else "回答正确")
            // The twelfth question's button is 下一题; only the 13th shows 完成本轮.
            rule.onNodeWithText(if (i < 12) "下一题" else "完成本轮").performClick()
        }
        rule.waitForText("正确 12")
        rule.onNodeWithText("错误 1").assertExists()
    }

    @Test
    fun dictationSpeaksSkipsStopsAndSendsTheMarks() {
        // Picks a 3-second interval and a 10-word dictation before the start.
        val pick: () -> Unit = {
            rule.onNodeWithText("3 秒").performClick()
            rule.onNodeWithText("10 词").performClick()
        }
        startGroup3("听写", pick)
        rule.waitForText("第 1 / 10 词")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test delivers the engine's init callback itself; before it, nothing is spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val words = group3()
        rule.await { tts.lastSpokenText in words.map { it.english } }
        rule.onNodeWithText("跳过").performClick()
        rule.waitForText("第 2 / 10 词")
        // 结束 returns straight to the start screen with no dialog.
        rule.onNodeWithText("结束").performClick()
        rule.waitForText("开始练习")

        rule.onNodeWithText("开始练习").performClick()
        rule.waitForText("第 1 / 10 词")
        // Skipping all ten words ends the dictation and opens the marking list.
        repeat(10) { i ->
            rule.waitForText("第 ${i + 1} / 10 词")
            rule.onNodeWithText("跳过").performClick()
        }
        rule.waitForText("听写完成，请逐词标记")
        // At least one utterance per word; the instance may hold more.
        assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance().let { shadowOf(it).spokenTextList.size } >= 10)
        val first = rule.screenTexts().first { it in words.map { w -> w.english } }
        // Marks every word as 待巩固 (stored as 2), then switches only the first to 未掌握 (stored as
        // 3).
        rule.onNodeWithText("全部待巩固").performClick()
        rule.onAllNodesWithText("未掌握")[0].performClick() // the first word alone
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("提交标记（10）"))
        rule.onNodeWithText("提交标记（10）").performClick()
        rule.waitForText("已提交 10 词的标记")
        val marks = group3().associate { it.english to it.markStatus }
        assertEquals(3, marks[first])
        // At least nine, because the other nine dictated words keep 2.
        assertTrue(marks.values.count { it == 2 } >= 9)
    }
}
