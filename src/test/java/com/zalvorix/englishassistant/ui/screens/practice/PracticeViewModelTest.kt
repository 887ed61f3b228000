/*
 * Tests PracticeViewModel and judge directly on the JVM. The main dispatcher is replaced with a
 * StandardTestDispatcher, so delayed work such as clearing the mismatch flash runs only when the
 * test advances its scheduler. matchVm builds a match round from numbered words.
 */
package com.zalvorix.englishassistant.ui.screens.practice

import com.zalvorix.englishassistant.data.WordApiClient.Word
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules the practice jobs rest on; plain JVM, with the main dispatcher under test control. */
@OptIn(ExperimentalCoroutinesApi::class)
class PracticeViewModelTest {

    /**
     * Queued tasks run only when its scheduler is advanced.
     */
    private val main = StandardTestDispatcher()

    @Before
    fun setMain() = Dispatchers.setMain(main)

    @After
    fun resetMain() = Dispatchers.resetMain()

    /**
     * Word n has id "wn", English "wordn" and Chinese "词n", so ids and texts are easy to predict.
     */
    private fun word(n: Int) = Word("w$n", "word$n", "词$n", "", 0, 0)

    private fun matchVm(count: Int) = PracticeViewModel().apply {
        practiceType = "match"
        allWords = (1..count).map(::word)
        // Starts the round at the first wave.
        startRound(0)
    }

    @Test
    fun judgeAcceptsTrimmedSpellingInAnyCase() {
        val w = Word("1", "Apple", "苹果", "", 0, 0)
        assertTrue(judge("spell", w, "  apple "))
        assertFalse(judge("spell", w, "appel"))
        assertFalse(judge("spell", w, ""))
    }

    @Test
    fun rightPairIsMatchedAndMismatchCountsAgainstTheLeftWord() {
        val vm = matchVm(5)
        // The same id on both sides is a correct pair.
        vm.selLeftId = "w1"; vm.selRightId = "w1"
        vm.tryPair()
        assertEquals(setOf("w1"), vm.matchedIds)
        assertNull(vm.selLeftId)

        vm.selLeftId = "w2"; vm.selRightId = "w3"
        vm.tryPair()
        // A mismatch counts only against the left word's id: w2, not w3.
        assertEquals(mapOf("w2" to 1), vm.matchErrors)
        assertEquals("w2" to "w3", vm.wrongFlash)
        assertEquals(setOf("w1"), vm.matchedIds)
        // 闪动期间点按无效，500ms 后清除
        vm.tapMatchRight(word(4))
        assertNull(vm.selRightId)
        // Moves past the 500 ms flash; runCurrent then runs the task that is now due.
        main.scheduler.advanceTimeBy(600)
        main.scheduler.runCurrent()
        assertNull(vm.wrongFlash)
    }

    @Test
    fun lastWaveIsShort() {
        val vm = matchVm(12)
        // With 12 words in waves of 5, the waves start at 0, 5 and 10, so two calls reach the last
        // wave, which holds only w11 and w12.
        vm.nextWaveOrFinish("")
        vm.nextWaveOrFinish("")
        assertEquals(10, vm.waveStart)
        assertEquals(setOf("w11", "w12"), vm.matchLeft.map { it.id }.toSet())
        assertEquals(2, vm.matchRight.size)
    }

    @Test
    fun settingTheSameDictateMarkAgainRemovesIt() {
        val vm = PracticeViewModel()
        vm.setDictateMark("w1", 2)
        assertEquals(mapOf("w1" to 2), vm.dictateMarks)
        vm.setDictateMark("w1", 3)
        assertEquals(mapOf("w1" to 3), vm.dictateMarks)
        // Setting the same mark a second time clears it, leaving the map empty.
        vm.setDictateMark("w1", 3)
        assertTrue(vm.dictateMarks.isEmpty())
    }
}
