/*
 * Drives MainActivity through the Compose rule from appRule and acts only through visible texts.
 * It then checks the stored session through UserManager and server state through WordApiClient.
 * Each test starts a fresh StandIn process, so the seed data returns and the tokens of earlier
 * tests are void. The signIn and waitForText helpers let time pass until a text appears.
 */
package com.zalvorix.englishassistant

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.theme.Primary
import com.zalvorix.englishassistant.ui.theme.themePresetById
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in, groups, profile and expired sign-in, each from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MainActivityTest {

    @get:Rule
    val rule = appRule()

    /**
     * Restarting before every test keeps the marks, wrong words and sessions of one test out of
     * the next.
     */
    @Before
    fun standIn() = StandIn.restart()

    @Test
    fun signInKeepsTheSessionAndAWrongPasswordShowsTheServersMessage() {
        val button = rule.onNodeWithText("登录")
        // The button stays disabled until both the user name and the password have text.
        button.assertIsNotEnabled()
        rule.onNodeWithText("用户名").performTextInput("student")
        button.assertIsNotEnabled()
        rule.onNodeWithText("密码").performTextInput("nope")
        button.assertIsEnabled().performClick()
        rule.waitForText("用户名或密码错误")
        // A failed login shows the server's message and stores no token.
        assertNull(UserManager.getToken(rule.activity))

        // The field is cleared first because performTextInput appends to the text already there.
        rule.onNodeWithText("密码").performTextClearance()
        rule.onNodeWithText("密码").performTextInput("123456")
        button.performClick()
        rule.waitForText("词库分组")
        assertEquals("李明", UserManager.getUser(rule.activity)?.realName)
    }

    @Test
    fun groupsShowTheirCountsAndOpenTheirWords() {
        rule.signIn()
        rule.waitForText("核心词汇")
        // "14 词" is the word count shown for the core group.
        rule.onNodeWithText("14 词").assertExists()
        rule.onNodeWithText("日常生活").performClick()
        // Opening a group lists its words with a total of 13, matching the group counts in
        // WordApiClientTest.
        rule.waitForText("共 13 词")
    }

    @Test
    fun profileKeepsTheChosenThemeAndSignsOut() {
        rule.signIn()
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("学生：李明（s1001）")
        rule.onNodeWithText("森绿").performClick()
        // Recreating the activity checks that the chosen theme outlives the activity being
        // rebuilt.
        rule.activityRule.scenario.recreate()
        rule.waitForText("个人中心")
        assertEquals(themePresetById("green").primary, Primary)

        rule.onNodeWithText("退出登录").performClick()
        rule.waitForText("登录后开始背单词")
        assertNull(UserManager.getToken(rule.activity))
        // After sign-out, Back must not bring the profile screen back.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("个人中心").assertDoesNotExist()
    }

    @Test
    fun theNextUserStartsAtTheSetUpNotTheLastUsersRound() {
        rule.signIn()
        rule.onNodeWithText("练习").performClick()
        rule.onNodeWithText("拼写").performClick()
        rule.onNodeWithText("开始练习").performClick()
        rule.waitForText("1 / 20")
        // A deliberately wrong spelling is checked so that the round has progress and a wrong
        // word.
        rule.onNodeWithText("输入英文单词").performTextInput("wrong")
        rule.onNodeWithText("检查").performClick()
        rule.onNodeWithText("下一题").performClick()
        rule.waitForText("2 / 20")
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("退出登录").performClick()

        rule.waitForText("登录后开始背单词")
        rule.signIn("newbie")
        rule.onNodeWithText("练习").performClick()
        rule.waitForText("开始练习")
        // The new user sees the practice set-up, not question 2 of the previous user's round.
        rule.onNodeWithText("2 / 20").assertDoesNotExist()
        val token = UserManager.getToken(rule.activity)!!
        // The new user's wrong-word total is 0, so the previous user's mistake was not recorded
        // for them.
        assertEquals(0L, WordApiClient.getWrongWords(token, 1).total)
    }

    @Test
    fun anExpiredSessionReturnsToSignIn() {
        rule.signIn()
        StandIn.restart() // every token the stand-in gave is gone
        rule.onNodeWithText("复习").performClick()
        // A 401 on any request sends the app back to sign-in and clears the stored token.
        rule.waitForText("登录后开始背单词")
        assertNull(UserManager.getToken(rule.activity))
        rule.onNodeWithText("闪卡复习").assertDoesNotExist()
    }
}
