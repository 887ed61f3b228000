/*
 * Blocking HTTP client for a word-learning backend. Each public method builds a query URL or JSON
 * body and sends it through get or post. Every request ends in execute, which unwraps the server's
 * envelope and either returns its data field or throws. A 401 from either the HTTP status or the
 * envelope first invokes the shared onUnauthorized callback, then throws AuthExpiredException.
 * Parsers map JSON onto the nested data classes, and missing or null fields become empty strings
 * or zero.
 */
package com.zalvorix.englishassistant.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单词小助手 API 客户端
 * 所有方法为阻塞调用，请在 Dispatchers.IO 中执行。
 */
object WordApiClient {

    /** API 基础地址；系统属性 wordapp.api 可改指其他服务器 */
    private val BASE_URL: String
        get() = System.getProperty("wordapp.api") ?: "https://api.wordapp.example/platform"

    /**
     * A single client is shared by all calls. Connect times out after 10 s and read or write after
     * 15 s; a timeout surfaces from execute as an IOException, not an ApiException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /** token 失效回调 */
    @Volatile
    var onUnauthorized: (() -> Unit)? = null

    // --- 数据模型 ---

    data class LoginResult(
        val token: String,
        val userId: String,
        val realName: String,
        val studentId: String?,
        val studentName: String?
    )

    data class WordGroup(val id: String, val name: String, val wordCount: Int)

    /**
     * markStatus and errorCount come from optInt, so they are 0 when the server omits them.
     */
    data class Word(
        val id: String,
        val english: String,
        val chinese: String,
        val phonetic: String,
        val markStatus: Int,
        val errorCount: Int,
        val groupName: String = ""
    )

    /**
     * pageNo and pageSize are the values the server returned. They echo the request arguments only
     * on the empty-page fallback.
     */
    data class WordPage(
        val records: List<Word>,
        val total: Long,
        val pageNo: Int,
        val pageSize: Int
    )

    data class GroupStat(val id: String, val name: String, val count: Long)

    /**
     * wrongWords is empty when the server returns no data, and the counts are then computed
     * locally.
     */
    data class PracticeResult(val correctCount: Int, val wrongCount: Int, val wrongWords: List<Word>)

    /** 反馈记录（含单词信息，用于反馈列表展示） */
    data class FeedbackRecord(
        val id: String,
        val wordId: String,
        val issueTypes: String,
        val remark: String,
        val status: Int,
        val createTime: String,
        val resolveTime: String,
        val english: String,
        val phonetic: String,
        val chinese: String,
        val groupName: String
    ) {
        /** 在浏览器中打开这条反馈的大模型报告 */
        fun openReport(context: Context) {
            val token = UserManager.getToken(context) ?: ""
            // id and token are URL-encoded because both travel as query parameters. A missing
            // token still produces a URL, with an empty token value.
            val url = "$BASE_URL/tutor/word/app/feedback/report?id=${URLEncoder.encode(id, "UTF-8")}" +
                "&token=${URLEncoder.encode(token, "UTF-8")}"
            // Hands the URL to whatever app handles ACTION_VIEW for it.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * code is the envelope's code, or the HTTP status when the body was not a JSON envelope.
     */
    class ApiException(val code: Int, message: String) : Exception(message)

    /**
     * Thrown only from unauthorized, after the callback has run.
     */
    class AuthExpiredException : Exception("登录已过期，请重新登录")

    // --- 内部工具 ---

    private fun optStr(item: JSONObject, key: String): String =
        if (item.isNull(key)) "" else item.optString(key)

    /**
     * Uses optStr rather than optString so that JSON null becomes an empty string instead of the
     * text "null".
     */
    private fun parseWord(item: JSONObject) = Word(
        id = optStr(item, "id"),
        english = optStr(item, "english"),
        chinese = optStr(item, "chinese"),
        phonetic = optStr(item, "phonetic"),
        markStatus = item.optInt("markStatus"),
        errorCount = item.optInt("errorCount"),
        groupName = optStr(item, "groupName")
    )

    /**
     * A null array yields an empty list. getJSONObject throws JSONException if any element is not
     * an object.
     */
    private fun parseWordArray(arr: JSONArray?): List<Word> {
        val list = mutableListOf<Word>()
        if (arr != null) {
            for (i in 0 until arr.length()) list.add(parseWord(arr.getJSONObject(i)))
        }
        return list
    }

    /** token 失效：触发回调并抛出认证过期异常 */
    private fun unauthorized(): Nothing {
        // The callback runs on the caller's thread before the throw.
        onUnauthorized?.invoke()
        throw AuthExpiredException()
    }

    /** 执行请求并提取 data 字段 */
    private fun execute(request: Request): Any? {
        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            // A body that fails to parse, such as an HTML error page, is treated the same as an
            // empty body.
            val json = try {
                if (body.isNullOrEmpty()) null else JSONObject(body)
            } catch (e: Exception) {
                null
            }
            if (json == null) {
                // Without an envelope, only HTTP 401 means expired login. Any other status becomes
                // ApiException carrying that HTTP code.
                if (response.code == 401) unauthorized()
                throw ApiException(response.code, "服务器异常(${response.code})")
            }
            // A missing code defaults to -1. That matches neither 200 nor 401, so it ends in
            // ApiException.
            val code = json.optInt("code", -1)
            if (code == 200) {
                // An absent or JSON-null data field returns null. The callers' as? casts then pick
                // their fallback.
                return if (json.has("data") && !json.isNull("data")) json.get("data") else null
            }
            // Either signal counts, so HTTP 200 with {"code":401} still triggers unauthorized. By
            // contrast, {"code":500,"message":"x"} becomes ApiException(500, "x").
            if (code == 401 || response.code == 401) unauthorized()
            throw ApiException(code, json.optString("message", "请求失败($code)"))
        }
    }

    private fun get(url: String, token: String): Any? {
        val request = Request.Builder()
            .url(url)
            .addHeader("zzg-token", token)
            .get()
            .build()
        // The token is sent in the zzg-token header on every GET.
        return execute(request)
    }

    private fun post(url: String, token: String?, body: JSONObject): Any? {
        val builder = Request.Builder()
            .url(url)
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        // login passes null, so no token header is sent before a token exists.
        if (token != null) builder.addHeader("zzg-token", token)
        return execute(builder.build())
    }

    // --- 接口实现 ---

    fun login(username: String, password: String): LoginResult {
        val body = JSONObject().apply {
            put("username", username)
            put("password", password)
        }
        // Missing or non-object data throws instead of returning a blank LoginResult.
        val data = post("$BASE_URL/auth/app-login", null, body) as? JSONObject
            ?: throw ApiException(-1, "登录响应异常")
        return LoginResult(
            token = data.optString("token"),
            userId = data.optString("userId"),
            realName = data.optString("realName"),
            studentId = optStr(data, "studentId").takeIf { it.isNotEmpty() },
            studentName = optStr(data, "studentName").takeIf { it.isNotEmpty() }
        )
    }

    fun getGroups(token: String): List<WordGroup> {
        // Data that is not an array yields an empty list rather than an error.
        val list = get("$BASE_URL/tutor/word/app/groups", token) as? JSONArray
        val groups = mutableListOf<WordGroup>()
        if (list != null) {
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                groups.add(
                    WordGroup(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        wordCount = item.optInt("wordCount")
                    )
                )
            }
        }
        return groups
    }

    fun getWords(
        token: String,
        groupId: String,
        pageNo: Int,
        pageSize: Int = 20,
        search: String = ""
    ): WordPage {
        var url = "$BASE_URL/tutor/word/app/words?groupId=$groupId&pageNo=$pageNo&pageSize=$pageSize"
        // search is appended only when non-blank, and it is URL-encoded.
        if (search.isNotBlank()) url += "&search=${URLEncoder.encode(search, "UTF-8")}"
        // With no data object, returns an empty page with total 0 that echoes the requested pageNo
        // and pageSize.
        val data = get(url, token) as? JSONObject
            ?: return WordPage(emptyList(), 0, pageNo, pageSize)

        return WordPage(
            records = parseWordArray(data.optJSONArray("records")),
            total = data.optLong("total"),
            pageNo = data.optInt("pageNo"),
            pageSize = data.optInt("pageSize")
        )
    }

    fun markWord(token: String, wordId: String, markStatus: Int) {
        val body = JSONObject().apply {
            put("wordId", wordId)
            put("markStatus", markStatus)
        }
        // The returned data is ignored; failures surface only as exceptions from execute.
        post("$BASE_URL/tutor/word/app/mark", token, body)
    }

    fun getReviewWords(token: String): List<Word> {
        val arr = get("$BASE_URL/tutor/word/app/review", token) as? JSONArray
        return parseWordArray(arr)
    }

    /** 错词本分页：groupId 非空时按分组查询 */
    fun getWrongWords(token: String, pageNo: Int, pageSize: Int = 20, groupId: String? = null): WordPage {
        var url = "$BASE_URL/tutor/word/app/wrong-words?pageNo=$pageNo&pageSize=$pageSize"
        // The groupId filter is added only when it is non-null and non-blank.
        if (!groupId.isNullOrBlank()) url += "&groupId=$groupId"
        val data = get(url, token) as? JSONObject ?: return WordPage(emptyList(), 0, pageNo, pageSize)
        return WordPage(
            records = parseWordArray(data.optJSONArray("records")),
            total = data.optLong("total"),
            pageNo = data.optInt("pageNo"),
            pageSize = data.optInt("pageSize")
        )
    }

    /** 错词本分组统计 */
    fun getWrongGroupStats(token: String): List<GroupStat> {
        val arr = get("$BASE_URL/tutor/word/app/wrong-words/group-stats", token) as? JSONArray
            ?: return emptyList()
        val list = mutableListOf<GroupStat>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped instead of throwing. The count comes from the
            // server's wordCount field.
            val o = arr.optJSONObject(i) ?: continue
            list.add(GroupStat(id = optStr(o, "id"), name = optStr(o, "name"), count = o.optLong("wordCount")))
        }
        return list
    }

    /**
     * @param items [(wordId, correct)]
     */
    fun submitPracticeResult(
        token: String,
        practiceType: String,
        items: List<Pair<String, Boolean>>
    ): PracticeResult {
        // Items are serialised in list order as {wordId, correct} objects.
        val itemsArr = JSONArray()
        items.forEach { (wordId, correct) ->
            itemsArr.put(JSONObject().apply {
                put("wordId", wordId)
                put("correct", correct)
            })
        }
        val body = JSONObject().apply {
            put("practiceType", practiceType)
            put("items", itemsArr)
        }
        val data = post("$BASE_URL/tutor/word/app/practice/result", token, body) as? JSONObject
            ?: return PracticeResult(items.count { it.second }, items.count { !it.second }, emptyList())
        return PracticeResult(
            correctCount = data.optInt("correctCount"),
            wrongCount = data.optInt("wrongCount"),
            wrongWords = parseWordArray(data.optJSONArray("wrongWords"))
        )
    }

    /** 拉取练习单词：仅 scope 为 all 时附带 groupId */
    fun getPracticeWords(token: String, scope: String, groupId: String?): List<Word> {
        var url = "$BASE_URL/tutor/word/app/practice/words?scope=$scope"
        // For any scope other than "all", groupId is dropped even when it is supplied.
        if (scope == "all" && groupId != null) url += "&groupId=$groupId"
        val arr = get(url, token) as? JSONArray
        return parseWordArray(arr)
    }

    /** 提交单词反馈，返回 feedbackId（无则为空串） */
    fun submitFeedback(token: String, wordId: String, issueTypes: List<String>, remark: String): String {
        val arr = JSONArray().apply { issueTypes.forEach { put(it) } }
        val body = JSONObject().apply {
            put("wordId", wordId)
            put("issueTypes", arr)
            // The remark key is omitted when blank and trimmed otherwise.
            if (remark.isNotBlank()) put("remark", remark.trim())
        }
        val data = post("$BASE_URL/tutor/word/app/feedback", token, body) as? JSONObject
        // Returns "" when there is no data object. optString also gives "" when the feedbackId key
        // is absent.
        return data?.optString("feedbackId") ?: ""
    }

    /** 我的反馈列表 */
    fun getFeedbackList(token: String): List<FeedbackRecord> {
        val arr = get("$BASE_URL/tutor/word/app/feedbacks", token) as? JSONArray
        val list = mutableListOf<FeedbackRecord>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Unlike getWrongGroupStats, a non-object entry here throws JSONException and
                // aborts the whole list.
                val o = arr.getJSONObject(i)
                list.add(
                    FeedbackRecord(
                        id = optStr(o, "id"),
                        wordId = optStr(o, "wordId"),
                        issueTypes = optStr(o, "issueTypes"),
                        remark = optStr(o, "remark"),
                        status = o.optInt("status"),
                        createTime = optStr(o, "createTime"),
                        resolveTime = optStr(o, "resolveTime"),
                        english = optStr(o, "english"),
                        phonetic = optStr(o, "phonetic"),
                        chinese = optStr(o, "chinese"),
                        groupName = optStr(o, "groupName")
                    )
                )
            }
        }
        return list
    }
}
