/*
 * Calls WordApiClient directly against a fresh StandIn process and counts its onUnauthorized
 * callbacks in a field. The tests cover login, paging, search, groups, other error codes and 401
 * replies. One test points wordapp.api at a local HttpServer that replies with HTML, so the HTTP
 * status decides the outcome. The callback is set before each test and removed after it.
 */
package com.zalvorix.englishassistant.data

import com.sun.net.httpserver.HttpServer
import com.zalvorix.englishassistant.StandIn
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** WordApiClient against the stand-in: the reply rules of execute() and each shape of reply. */
class WordApiClientTest {

    /**
     * Counts the onUnauthorized calls. JUnit builds a new instance for each test, so the count
     * starts at 0 every time.
     */
    private var unauthorized = 0

    @Before
    fun start() {
        StandIn.restart()
        WordApiClient.onUnauthorized = { unauthorized++ }
    }

    @After
    fun clear() {
        // The hook is set on WordApiClient itself, not on an instance, so without this it would
        // still count during later tests.
        WordApiClient.onUnauthorized = null
    }

    /**
     * Logs in afresh each time, giving a token that is valid for the current StandIn process.
     */
    private fun token() = WordApiClient.login("student", "123456").token

    @Test
    fun loginGivesTheUserAndAPageOfWordsIsSearched() {
        val user = WordApiClient.login("student", "123456")
        assertEquals("u1", user.userId)
        assertEquals("李明", user.studentName)
        val teacher = WordApiClient.login("teacher", "123456") // no student: both fields are JSON null
        assertNull(teacher.studentId)
        assertNull(teacher.studentName)
        // With five words per page, page 2 holds the five words after the first five, while total
        // still counts all 14 in the group.
        val page = WordApiClient.getWords(user.token, "g1", 2, pageSize = 5)
        assertEquals(14L, page.total)
        assertEquals(listOf("library", "beautiful", "important", "different", "remember"), page.records.map { it.english })
        // The search matches the Chinese meaning and returns the English word, together with its
        // seeded mark status.
        val found = WordApiClient.getWords(user.token, "g1", 1, search = "香蕉")
        assertEquals(listOf("banana"), found.records.map { it.english })
        assertEquals(2, found.records[0].markStatus)
    }

    @Test
    fun groupsAreAList() {
        val groups = WordApiClient.getGroups(token())
        // The groups come back in this order with these word counts.
        assertEquals(listOf("核心词汇" to 14, "高频词汇" to 15, "日常生活" to 13), groups.map { it.name to it.wordCount })
    }

    @Test
    fun anotherCodeIsApiExceptionWithTheServersMessage() {
        try {
            WordApiClient.login("student", "wrong")
            fail()
        } catch (e: WordApiClient.ApiException) {
            // A non-401 failure keeps the code and the message from the server, and never counts
            // as an expired sign-in.
            assertEquals(400, e.code)
            assertEquals("用户名或密码错误", e.message)
        }
        assertEquals(0, unauthorized)
    }

    @Test
    fun code401CallsOnUnauthorizedAndThrowsAuthExpired() {
        val token = token()
        StandIn.restart() // restarting the stand-in expires every session
        try {
            WordApiClient.getReviewWords(token)
            fail()
        } catch (_: WordApiClient.AuthExpiredException) {
        }
        // The 401 calls the hook exactly once before the exception is thrown.
        assertEquals(1, unauthorized)
    }

    @Test
    fun httpStatusDecidesWhenTheReplyIsNotJson() {
        // Port 0 lets the system pick a free port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val status = if (ex.requestURI.path.endsWith("/groups")) 401 else 502
            val body = "<html>gateway</html>".toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        // The old address is kept so that the finally block can send later tests back to StandIn.
        val api = System.getProperty("wordapp.api")
        System.setProperty("wordapp.api", "http://127.0.0.1:${server.address.port}/platform")
        try {
            try {
                WordApiClient.getGroups("t")
                fail()
            } catch (_: WordApiClient.AuthExpiredException) {
            }
            // A 401 without a JSON body still calls the hook and throws AuthExpiredException.
            assertEquals(1, unauthorized)
            try {
                WordApiClient.getReviewWords("t")
                fail()
            } catch (e: WordApiClient.ApiException) {
                // A 502 becomes an ApiException carrying the HTTP status as its code, and the hook
                // count stays at 1.
                assertEquals(502, e.code)
            }
            assertEquals(1, unauthorized)
        } finally {
            System.setProperty("wordapp.api", api)
            server.stop(0)
        }
    }
}
