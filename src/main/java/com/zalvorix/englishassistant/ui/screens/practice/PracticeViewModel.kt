/*
 * Holds all state for a word-practice session as Compose snapshot state and drives it through
 * PracticePhase. startPractice fetches words on the IO dispatcher and shuffles them into allWords.
 * It then calls startRound, which slices a round into roundWords and, for the "match" type, opens
 * the first wave of up to MATCH_WAVE words. Answers then follow one of three paths: nextQuestion
 * and advance for typed answers, the tap handlers with tryPair and nextWaveOrFinish for matching,
 * or the startDictation loop with its marks. Results pile up in roundResults and allResults, and
 * submitRound or submitDictateMarks send them through WordApiClient, with only those calls
 * switched to Dispatchers.IO.
 */
package com.zalvorix.englishassistant.ui.screens.practice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvorix.englishassistant.data.WordApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 每轮词数 */
const val ROUND_SIZE = 20

/**
 * Words per matching wave; startWave takes this many from roundWords, so the last wave can be
 * smaller, e.g. a 12-word round gives waves of 5, 5 and 2.
 */
const val MATCH_WAVE = 5

/** 判题：拼写题输入（去首尾空格、忽略大小写）与英文一致即为正确 */
fun judge(practiceType: String, word: WordApiClient.Word, input: String): Boolean =
    practiceType == "spell" && input.trim().equals(word.english, ignoreCase = true)

class PracticeViewModel : ViewModel() {

    // ========== Setup 选项 ==========
    var phase by mutableStateOf(PracticePhase.SETUP)
    var groups by mutableStateOf<List<WordApiClient.WordGroup>>(emptyList())
    // groupsLoading and groupsError are shared by loadGroups and startPractice, so progress or
    // failure of either call shows through the same fields.
    var groupsLoading by mutableStateOf(true)
    var groupsError by mutableStateOf<String?>(null)

    var scopeType by mutableStateOf("wrong")          // 练习范围，默认 "wrong"
    // Filled with the first group's id by loadGroups while still null, then passed to
    // getPracticeWords together with scopeType.
    var selectedGroupId by mutableStateOf<String?>(null)
    var groupQuery by mutableStateOf("")              // 分组搜索

    var practiceType by mutableStateOf("match")       // 练习类型，如 "match" / "dictate"

    // ========== 答题状态 ==========
    var allWords by mutableStateOf<List<WordApiClient.Word>>(emptyList())  // 洗牌后的总池
    var roundWords by mutableStateOf<List<WordApiClient.Word>>(emptyList()) // 当前小轮
    // Position of the current word in roundWords; the dictation loop also moves it, and
    // startRound, startDictation and stopDictation reset it to 0.
    var index by mutableStateOf(0)
    var input by mutableStateOf("")
    // submitted and lastCorrect are set by nextQuestion and submitted is cleared by advance, so
    // both describe only the current question.
    var submitted by mutableStateOf(false)
    var lastCorrect by mutableStateOf(false)
    // 当前小轮结果 / 全训练结果（用于汇总与错词重练）
    var roundResults by mutableStateOf<List<Pair<WordApiClient.Word, Boolean>>>(emptyList())
    // Word id to correctness across the session; cleared by startPractice and retryWrongs,
    // extended by nextQuestion, finishMatchRound and submitDictateMarks.
    var allResults by mutableStateOf<List<Pair<String, Boolean>>>(emptyList())

    // 提交状态
    var submitting by mutableStateOf(false)
    var submitError by mutableStateOf<String?>(null)

    // 退出二次确认
    var showExitDialog by mutableStateOf(false)

    // ========== 连连看专用状态 ==========
    var waveStart by mutableStateOf(0)                    // 当前波起点（0,5,10,15）
    var matchLeft by mutableStateOf<List<WordApiClient.Word>>(emptyList())
    var matchRight by mutableStateOf<List<WordApiClient.Word>>(emptyList())
    // Both columns hold the same Word objects, so tryPair treats equal left and right ids as a
    // correct pair.
    var selLeftId by mutableStateOf<String?>(null)
    var selRightId by mutableStateOf<String?>(null)
    // Ids already paired in the current wave; startWave empties it and taps on these ids are
    // ignored.
    var matchedIds by mutableStateOf<Set<String>>(emptySet())
    var wrongFlash by mutableStateOf<Pair<String, String>?>(null)  // (l, r) 错配闪动
    var matchErrors by mutableStateOf<Map<String, Int>>(emptyMap()) // 词 → 错配次数

    // ========== 听写专用状态 ==========
    var dictateLang by mutableStateOf("en")            // "en"=朗读英文，其他=朗读中文释义
    // Seconds each word stays before the loop moves on; also the denominator of dictateCountdown.
    var dictateIntervalSec by mutableStateOf(5)        // 每词间隔（朗读间隔）
    var dictateCount by mutableStateOf(20)             // 题量
    var dictating by mutableStateOf(false)             // 自动朗读循环进行中
    var dictatePaused by mutableStateOf(false)
    var dictateCountdown by mutableStateOf(0f)            // 当前词倒计时 0~1
    var dictateMarks by mutableStateOf<Map<String, Int>>(emptyMap())   // wordId→标记状态（1=掌握）
    var dictateSubmitting by mutableStateOf(false)
    var dictateSubmitError by mutableStateOf<String?>(null)
    var dictateSubmitted by mutableStateOf<Int?>(null)    // 已提交条数（成功）

    // 自动朗读循环：靠 deadline 控制；暂停/重复播放时顺延/重置
    private var dictateJob: Job? = null
    // Bumped by repeatDictation; the loop compares it with the value it last saw to detect a
    // repeat request.
    private var dictateRepeatTick = 0
    // Wall-clock end of the current word; the loop, pausing, repeating and skipDictation all work
    // only by changing this value.
    private var dictateDeadlineMs = 0L
    // Speaking callback kept from startDictation; the flag is true for the first and repeated
    // readings and false for automatic rereads, and the result says whether it spoke.
    private var dictateSpeak: ((String, Boolean) -> Boolean)? = null

    // Preselects the first group only when none is chosen yet; an expired login leaves groupsError
    // null, any other failure stores its message, and groupsLoading is reset after either outcome.
    fun loadGroups(token: String) {
        viewModelScope.launch {
            groupsLoading = true; groupsError = null
            try {
                groups = withContext(Dispatchers.IO) { WordApiClient.getGroups(token) }
                if (selectedGroupId == null && groups.isNotEmpty()) selectedGroupId = groups[0].id
            } catch (_: WordApiClient.AuthExpiredException) { /* 登录过期：不提示错误 */ }
            catch (e: Exception) { groupsError = e.message ?: "加载分组失败" }
            groupsLoading = false
        }
    }

    // ========== 连连看 ==========
    /** 每波 5 词：左列英文（可点朗读）+ 右列中文，乱序配对。 */
    fun startWave(start: Int) {
        waveStart = start
        // drop and take tolerate a start near the end: start 15 in a 17-word round gives 2 words.
        val wave = roundWords.drop(start).take(MATCH_WAVE)
        // Each column shuffles the same wave on its own, so a word's left and right positions
        // usually differ.
        matchLeft = wave.shuffled()
        matchRight = wave.shuffled()
        // Clearing here keeps selections and matches from the previous wave out of the new one.
        selLeftId = null; selRightId = null; matchedIds = emptySet()
    }

    /** 一轮连连看结束：算对错、提交、进入汇总。 */
    fun finishMatchRound(token: String) {
        // A word counts as right only if it was never the left side of a wrong pair this round;
        // startRound clears matchErrors.
        roundResults = roundWords.map { w ->
            val ok = (matchErrors[w.id] ?: 0) == 0
            w to ok
        }
        allResults = allResults + roundResults.map { it.first.id to it.second }
        // submitRound reads roundResults, so it must be assigned first; the send runs in the
        // background while the phase switches to SUMMARY.
        submitRound(token)
        phase = PracticePhase.SUMMARY
    }

    /** 左右各选中一个后评估配对。 */
    fun tryPair() {
        // Nothing is judged until both a left and a right selection exist.
        val l = selLeftId ?: return
        val r = selRightId ?: return
        if (l == r) {
            matchedIds = matchedIds + l
            selLeftId = null; selRightId = null
            if (matchedIds.size == minOf(MATCH_WAVE, roundWords.size - waveStart)) {
                // 本波全配完，由 UI 调用 nextWaveOrFinish 推进
            }
        } else {
            // 错配：闪动、计错
            val cnt = (matchErrors[l] ?: 0) + 1
            // Only the left word is charged, e.g. tapping word A then B's meaning raises A's count
            // from 0 to 1, which later marks A wrong.
            matchErrors = matchErrors + (l to cnt)
            wrongFlash = l to r
            selLeftId = null; selRightId = null
            // The flash clears after 500 ms only if no newer wrong pair replaced it; while set,
            // both tap handlers ignore taps.
            viewModelScope.launch {
                delay(500)
                if (wrongFlash == (l to r)) wrongFlash = null
            }
        }
    }

    /** UI 在本波全配完时调用，推进到下一波或汇总。 */
    fun nextWaveOrFinish(token: String) {
        // Example with 17 round words: from waveStart 15, nextStart is 20, not below 17, so the
        // round finishes; from 10 a wave would start at 15.
        val nextStart = waveStart + MATCH_WAVE
        if (nextStart < roundWords.size) startWave(nextStart)
        else finishMatchRound(token)
    }

    /** 左列点按：朗读英文 + 已选/取消。UI 侧朗读用 onSpeak 回调。 */
    fun tapMatchLeft(w: WordApiClient.Word, onSpeak: (String) -> Unit) {
        // Taps are ignored while a wrong pair flashes or once the word is matched.
        if (wrongFlash != null || w.id in matchedIds) return
        // Speaks on every accepted left tap, including the tap that deselects.
        onSpeak(w.english)
        selLeftId = if (selLeftId == w.id) null else w.id
        tryPair()
    }

    /** 右列点按：选中中文，触发配对判定。 */
    fun tapMatchRight(w: WordApiClient.Word) {
        if (wrongFlash != null || w.id in matchedIds) return
        selRightId = if (selRightId == w.id) null else w.id
        tryPair()
    }

    /** 取 allWords 中未做的起点，启动一个 ≤20 题小轮；听写按用户设的题量。 */
    fun startRound(fromIndex: Int) {
        // Dictation uses the user's dictateCount, other types ROUND_SIZE; take caps it at what
        // remains, e.g. 7 words left gives a 7-word round.
        val roundSize = if (practiceType == "dictate") dictateCount else ROUND_SIZE
        roundWords = allWords.drop(fromIndex).take(roundSize)
        index = 0; input = ""; submitted = false
        roundResults = emptyList()
        // 切到新一轮时把上一轮的错配计数也清掉，否则 UI 会误把上一轮的状态带到新轮里
        matchErrors = emptyMap()
        // 连连看：初始化第一波
        waveStart = 0
        if (practiceType == "match") startWave(0)
        phase = PracticePhase.ANSWERING
    }

    // An empty fetch sets an error and stays in SETUP instead of starting a round.
    fun startPractice(token: String) {
        viewModelScope.launch {
            groupsLoading = true; groupsError = null
            try {
                // Shuffled once per session; rounds are consecutive slices taken by startRound
                // from a start index.
                allWords = withContext(Dispatchers.IO) {
                    WordApiClient.getPracticeWords(token, scopeType, selectedGroupId)
                }.shuffled()
                // Cleared only after a successful fetch, so a failed request keeps the previous
                // session's results.
                allResults = emptyList()
                if (allWords.isNotEmpty()) startRound(0)
                else groupsError = "没有可练习的单词"
            } catch (_: WordApiClient.AuthExpiredException) { /* 登录过期：不提示错误 */ }
            catch (e: Exception) { groupsError = e.message ?: "获取练习词失败" }
            groupsLoading = false
        }
    }

    // ========== 答题 ==========
    fun nextQuestion(): WordApiClient.Word? {
        // Returns null without recording anything when index is past the round, e.g. on an empty
        // round.
        val w = roundWords.getOrNull(index) ?: return null
        val ok = judge(practiceType, w, input)
        lastCorrect = ok; submitted = true
        roundResults = roundResults + (w to ok)
        allResults = allResults + (w.id to ok)
        return w
    }

    /** 下一题 / 切到汇总。 */
    fun advance(token: String) {
        input = ""; submitted = false
        // The last question submits the whole round instead of advancing, and index stays on the
        // last word.
        if (index + 1 < roundWords.size) index++
        else { submitRound(token); phase = PracticePhase.SUMMARY }
    }

    /** 听写专用：朗读的目标文本（听英文=朗读英文；否则朗读中文释义去词性前缀）。 */
    private fun dictateTextOf(w: WordApiClient.Word): String =
        if (dictateLang == "en") w.english else w.chinese.replace(Regex("^[a-zA-Z]+\\.\\s*"), "")

    /** 自动朗读循环：每词先朗读一次，之后每隔 2s 补读，最多 3 遍；倒计时到 0 进入下一词。
     *  deadline 用于暂停顺延、重复播放重置、跳过清零；speak 为传入的朗读回调，返回是否已朗读。 */
    fun startDictation(speak: (String, Boolean) -> Boolean) {
        dictateSpeak = speak
        // A restart clears previous marks and the outcome of any earlier submission.
        dictating = true; dictatePaused = false; dictateMarks = emptyMap()
        dictateSubmitted = null; dictateSubmitError = null
        index = 0
        // Each word runs an inner loop that ticks every 200 ms until its deadline; pause, repeat
        // and skip only change fields this loop reads, so they take effect within one tick.
        dictateJob = viewModelScope.launch {
            var wi = 0
            // Minimum gap between automatic rereads.
            val interval = 2000L
            while (wi < roundWords.size) {
                // 新的一词：首次朗读 + 设置 deadline
                index = wi
                // Taking the current tick here means a repeat pressed before this word began is
                // not replayed.
                var lastRep = dictateRepeatTick
                // Example: with dictateIntervalSec 5 the word ends 5000 ms from now unless paused,
                // repeated or skipped.
                dictateDeadlineMs = System.currentTimeMillis() + dictateIntervalSec * 1000L
                dictateCountdown = 1f
                dictateSpeak?.invoke(dictateTextOf(roundWords[wi]), true)
                var lastSpeakAt = System.currentTimeMillis()
                var reps = 1
                while (System.currentTimeMillis() < dictateDeadlineMs) {
                    // 重复播放：deadline/rep 重置 + 立即朗读
                    if (dictateRepeatTick != lastRep) {
                        lastRep = dictateRepeatTick
                        dictateDeadlineMs = System.currentTimeMillis() + dictateIntervalSec * 1000L
                        dictateSpeak?.invoke(dictateTextOf(roundWords[wi]), true)
                        lastSpeakAt = System.currentTimeMillis()
                        reps = 1
                        // continue skips the delay, so the loop condition is checked again at once
                        // with the new deadline.
                        continue
                    }
                    if (dictatePaused) {
                        // Moving both times forward by one tick freezes the remaining time and the
                        // gap since the last reading while paused.
                        dictateDeadlineMs += 200L; lastSpeakAt += 200L
                    } else {
                        val now = System.currentTimeMillis()
                        // Example: 2500 ms left of a 5 s interval gives 0.5; the value is not
                        // updated while paused.
                        dictateCountdown = ((dictateDeadlineMs - now) / (dictateIntervalSec * 1000f)).coerceIn(0f, 1f)
                        // A reread needs fewer than 3 readings, 2 s since the last and over 600 ms
                        // left, so with 5 s per word readings land near 0 s, 2 s and 4 s.
                        if (reps < 3 && now - lastSpeakAt >= interval && dictateDeadlineMs - now > 600L) {
                            // A false return leaves lastSpeakAt and reps unchanged, so the reread
                            // is tried again on the next tick.
                            if (dictateSpeak?.invoke(dictateTextOf(roundWords[wi]), false) == true) {
                                lastSpeakAt = now; reps++
                            }
                        }
                    }
                    delay(200L)
                }
                // Reached when the deadline passes or skipDictation sets it to 0.
                wi++
            }
            // Only a loop that runs to the end gets here; stopDictation cancels the job, so a stop
            // returns to SETUP instead.
            dictating = false; dictatePaused = false
            // 听写读完 → 进入汇总页
            phase = PracticePhase.SUMMARY
        }
    }

    // Only signals the loop; the reading and deadline reset happen on its next tick.
    fun repeatDictation() { dictateRepeatTick++ }

    // While paused the loop keeps shifting the deadline, so the word's remaining time is held.
    fun toggleDictatePause() { dictatePaused = !dictatePaused }

    /** 跳到下一词（清零 deadline，立即进下一个词的整循环）。 */
    fun skipDictation() { dictateDeadlineMs = 0L }

    // Cancels the loop and returns to SETUP; marks and roundWords are left as they are.
    fun stopDictation() {
        dictateJob?.cancel(); dictateJob = null
        dictating = false; dictatePaused = false
        index = 0
        phase = PracticePhase.SETUP
    }

    /** 听写标记：点词设/取消标记。再点同一个取消并从本地标记移除。 */
    fun setDictateMark(wordId: String, status: Int) {
        // Setting the same status again removes the entry, e.g. marking status 1 twice leaves the
        // word unmarked, while a different status replaces it.
        dictateMarks = if (dictateMarks[wordId] == status) dictateMarks - wordId
            else dictateMarks + (wordId to status)
    }

    /** 一键全标为同一状态：
     *  只写到本地 dictateMarks，服务端提交由 submitDictateMarks 发出。 */
    fun markAllDictate(status: Int) {
        // Replaces the whole map rather than merging with existing marks.
        dictateMarks = roundWords.associate { it.id to status }
    }

    /** 提交当前本地标记到服务端。
     *  dictateSubmitting 防重复提交；单条失败计数后继续。 */
    fun submitDictateMarks(token: String) {
        if (dictateSubmitting) return
        // Marks are copied before launching, so changes made during the upload are not sent.
        val marked = dictateMarks.entries.toList()
        dictateSubmitting = true; dictateSubmitError = null
        viewModelScope.launch {
            var ok = 0; var fail = 0; var kicked = false
            for ((wid, st) in marked) {
                try {
                    withContext(Dispatchers.IO) { WordApiClient.markWord(token, wid, st) }
                    ok++
                } catch (_: WordApiClient.AuthExpiredException) {
                    // An expired login stops the loop and skips every result update below.
                    kicked = true; break
                } catch (_: Exception) { fail++ /* 单条失败继续，避免整批卡住 */ }
            }
            if (!kicked) {
                // Counts only successes, e.g. 20 marks with 3 failures shows 17 and an error
                // naming 3.
                dictateSubmitted = ok
                dictateSubmitError = if (fail > 0) "$fail 词标记失败，可再次提交" else null
                // 把标记（1=掌握）记入 allResults
                allResults = allResults + roundWords.map { it.id to (dictateMarks[it.id] == 1) }
            }
            dictateSubmitting = false
        }
    }

    /** 提交本轮结果写入错词。 */
    fun submitRound(token: String) {
        // Captured before launching, so later changes to roundResults do not alter what is sent.
        val items = roundResults.map { it.first.id to it.second }
        submitting = true; submitError = null
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    WordApiClient.submitPracticeResult(token, practiceType, items)
                }
            } catch (_: WordApiClient.AuthExpiredException) { /* 登录过期：不提示错误 */ }
            catch (e: Exception) { submitError = e.message ?: "提交失败" }
            submitting = false
        }
    }

    /** 错词重练：本轮答错的词洗牌后重新开一轮。 */
    fun retryWrongs() {
        // Reads only roundResults, so words missed in earlier rounds of the session are not
        // included.
        val wrongs = roundResults.filter { !it.second }.map { it.first }
        // When every word was right nothing changes and the summary stays.
        if (wrongs.isEmpty()) return
        allWords = wrongs.shuffled()
        // The retry acts as a fresh session: results are reset and the round starts at the first
        // shuffled word.
        allResults = emptyList()
        startRound(0)
    }
}
