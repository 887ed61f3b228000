/*
 * Checks flashcard review in two ways: through MainActivity, and on ReviewViewModel directly. The
 * UI test flips a card, rates it, confirms through WordApiClient that the word has left the review
 * list, goes back to see the kept mark and leaves through the exit dialog. The second test marks
 * the last word with markAndNext and checks that the round finishes without moving the index.
 */
package com.zalvorix.englishassistant.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.zalvorix.englishassistant.StandIn
import com.zalvorix.englishassistant.appRule
import com.zalvorix.englishassistant.await
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.screenTexts
import com.zalvorix.englishassistant.signIn
import com.zalvorix.englishassistant.tapInDialog
import com.zalvorix.englishassistant.ui.screens.review.ReviewViewModel
import com.zalvorix.englishassistant.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Flashcard review from MainActivity, and how a round ends. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ReviewTest {

    @get:Rule
    val rule = appRule()

    @Before
    fun standIn() = StandIn.restart()

    @Test
    fun flipRateGoBackAndAskBeforeLeaving() {
        rule.signIn()
        val token = UserManager.getToken(rule.activity)!!
        // The list is fetched before review opens, so its size gives the "1 / n" counter.
        val review = WordApiClient.getReviewWords(token).map { it.english }
        rule.onNodeWithText("复习").performClick()
        rule.waitForText("1 / ${review.size}")
        val first = rule.screenTexts().first { it in review }

        // The hint sits inside the card's merged semantics, so it is found in the unmerged tree.
        rule.onNodeWithText("点击卡片查看释义", useUnmergedTree = true).performClick()
        rule.waitForText("认识")
        rule.onNodeWithText("认识").performClick()
        rule.waitForText("2 / ${review.size}")
        // Once marked as known, the word must no longer come back from getReviewWords.
        assertTrue(first !in WordApiClient.getReviewWords(token).map { it.english }) // kept as 已掌握

        rule.onNodeWithText("上一张").performClick()
        rule.waitForText("已标记：已掌握")
        rule.onNodeWithText(first).assertExists()

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("确定退出本轮复习吗？")
        rule.tapInDialog(rule.onNodeWithText("退出"))
        // Confirming exit ends on the round-complete screen.
        rule.waitForText("本轮复习完成！")
    }

    @Test
    fun markingTheLastWordFinishesTheRound() {
        val token = WordApiClient.login("student", "123456").token
        // Built outside any activity, with its fields set directly.
        val vm = ReviewViewModel()
        vm.words = WordApiClient.getReviewWords(token).take(2)
        // Index 1 is the last of the two words, so this mark should end the round.
        vm.index = 1
        vm.markAndNext(token, 2) {}
        rule.await { vm.finished }
        // Finishing leaves the index on the last word instead of moving past it.
        assertEquals(1, vm.index)
    }
}
