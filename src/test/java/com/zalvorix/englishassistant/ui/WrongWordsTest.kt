package com.zalvorix.englishassistant.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.zalvorix.englishassistant.StandIn
import com.zalvorix.englishassistant.appRule
import com.zalvorix.englishassistant.await
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.signIn
import com.zalvorix.englishassistant.tick
import com.zalvorix.englishassistant.waitForText
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The wrong-words book from MainActivity: paging on scroll, group chips, marking. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class WrongWordsTest {

    @get:Rule
    val rule = appRule()

    @Before
    fun startStandIn() = StandIn.restart()

    /**
     * The default is student with 25 wrong words; veteran has 42.
     */
    private fun openBook(user: String = "student", total: Int = 25) {
        rule.signIn(user)
        rule.onNodeWithText("错词").performClick()
        rule.waitForText("共 $total 词")
    }

    /**
     * Reads the whole log on each call, so await can poll it until a request appears.
     */
    private fun requests() = File("target/stand-in.log").readText()

    @Test
    fun theSecondPageLoadsOnScrollAndLoadingStopsOnceAllAreIn() {
        openBook()
        val list = rule.onNode(hasScrollToIndexAction())
        // Index 19 is the last item of the first page of 20, and reaching it triggers page 2.
        list.performScrollToIndex(19)
        rule.await { "wrong-words?pageNo=2" in requests() }
        // 25 words fit in pages of 20 and 5, so once the end is reached, 20 ticks pass without any
        // request for a third page.
        list.performScrollToNode(hasText("vegetable")) // the last of the 25
        repeat(20) { rule.tick() }
        assertFalse("wrong-words?pageNo=3" in requests())
    }

    @Test
    fun aGroupChipFiltersAndAMarkLeavesTheBook() {
        openBook()
        rule.onNodeWithText("日常生活 6").performClick()
        rule.waitForText("共 6 词")
        rule.onNodeWithText("核心词汇").assertDoesNotExist()
        // Marking as 已掌握 removes the word from the book: the chip drops from 6 to 5 and the total
        // from 25 to 24.
        rule.onAllNodesWithText("已掌握")[0].performClick()
        rule.waitForText("日常生活 5")
        rule.onNodeWithText("全部 24").assertExists()
        val token = UserManager.getToken(rule.activity)!!
        // The server's total for g3 must also drop to 5.
        rule.await { WordApiClient.getWrongWords(token, 1, groupId = "g3").total == 5L }
    }

    @Test
    @Config(qualifiers = "w1000dp-h3000dp")
    fun pagesGoOnLoadingWhileTheBottomStaysInView() {
        // With 42 words on this tall screen, the bottom is still visible after 40, so page 3 loads
        // without any scroll.
        openBook("veteran", 42) // two pages of 20 fit on this screen
        rule.await { "wrong-words?pageNo=3" in requests() }
    }
}
