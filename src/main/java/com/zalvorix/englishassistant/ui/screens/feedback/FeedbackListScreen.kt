/*
 * Shows the feedback records that WordApiClient.getFeedbackList returns for the stored login
 * token, as a list of cards under a top bar with back and refresh buttons. FeedbackListScreen
 * holds three pieces of Compose state (records, loading, error). Its local load function fills
 * them from a coroutine, and the when block picks exactly one body from them. FeedbackRow draws
 * each record, turning numeric status codes and comma-separated issue codes into Chinese labels
 * through statusText, statusColor and ISSUE_LABELS. Loading runs once when the screen enters
 * composition, and again on refresh or retry.
 */
package com.zalvorix.englishassistant.ui.screens.feedback

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.components.EmptyView
import com.zalvorix.englishassistant.ui.components.ErrorView
import com.zalvorix.englishassistant.ui.components.LoadingView
import com.zalvorix.englishassistant.ui.theme.Background
import com.zalvorix.englishassistant.ui.theme.CardBorder
import com.zalvorix.englishassistant.ui.theme.Disabled
import com.zalvorix.englishassistant.ui.theme.OnPrimary
import com.zalvorix.englishassistant.ui.theme.OnSurface
import com.zalvorix.englishassistant.ui.theme.OnSurfaceVariant
import com.zalvorix.englishassistant.ui.theme.Primary
import com.zalvorix.englishassistant.ui.theme.Success
import com.zalvorix.englishassistant.ui.theme.Surface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Maps issue-type codes found in FeedbackRecord.issueTypes to display labels; FeedbackRow shows
 * any code missing from this map as the raw code.
 */
private val ISSUE_LABELS = mapOf(
    "phonetic" to "音标有误",
    "pos" to "词性有误",
    "chinese" to "释义有误",
    "spelling" to "拼写有误",
    "other" to "其他"
)

/**
 * Status 1 reads as handled and 2 as ignored; any other value, including 0, falls through to
 * pending.
 */
private fun statusText(status: Int) = when (status) {
    1 -> "已处理"
    2 -> "已忽略"
    else -> "待处理"
}

/**
 * Uses the same status split as statusText, so a badge's label and color always agree; FeedbackRow
 * also reuses this color at 12% alpha as the badge background.
 */
private fun statusColor(status: Int): Color = when (status) {
    1 -> Success
    2 -> Disabled
    else -> Primary
}

@Composable
fun FeedbackListScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list starts empty while loading starts true, so the first frame shows LoadingView rather
    // than the empty message before the first fetch finishes.
    var records by remember { mutableStateOf<List<WordApiClient.FeedbackRecord>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // With no stored token it returns before launching, leaving all three states as they were.
    // Otherwise it clears the error, fetches on the IO dispatcher and writes the result back on
    // the composition's scope. Records are replaced only when the call returns, so a failed
    // refresh keeps the previous list in memory while the error view hides it.
    fun load() {
        val token = UserManager.getToken(context) ?: return
        scope.launch {
            loading = true
            error = null
            try {
                records = withContext(Dispatchers.IO) { WordApiClient.getFeedbackList(token) }
            } catch (e: WordApiClient.AuthExpiredException) {
                // Expired login is not shown as an error here
            } catch (e: Exception) {
                // An exception without a message falls back to the generic load-failed text.
                error = e.message ?: "加载失败"
            }
            // Reached after success and after either catch, so an expired login ends with loading
            // off, no error and the earlier records, which shows either the list or EmptyView.
            loading = false
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Primary) {
            Row(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "返回",
                        tint = OnPrimary
                    )
                }
                Text(
                    text = "反馈记录",
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    color = OnPrimary,
                    modifier = Modifier.weight(1f)
                )
                // Disabled while a load is in flight, so taps cannot start overlapping fetches
                // that write to the same state.
                IconButton(onClick = { load() }, enabled = !loading) {
                    Icon(
                        imageVector = Icons.Default.Refresh,
                        contentDescription = "刷新",
                        tint = OnPrimary
                    )
                }
            }
        }

        when {
            // Order matters here: loading hides any error or earlier list, and an error hides
            // records. The empty message appears only when a finished load left no error and no
            // records.
            loading -> LoadingView()
            error != null -> ErrorView(message = error!!, onRetry = { load() })
            records.isEmpty() -> EmptyView("还没有提交过反馈\n在单词卡片右上角点「报错」即可反馈问题")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Records are keyed by id, which must be unique in the list because LazyColumn
                // rejects duplicate keys. Stable keys also let the list keep item identity and
                // scroll position when a refresh returns the same records.
                items(records, key = { it.id }) { rec ->
                    FeedbackRow(rec)
                }
            }
        }
    }
}

@Composable
private fun FeedbackRow(rec: WordApiClient.FeedbackRecord) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Surface),
        border = BorderStroke(1.dp, CardBorder),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // Read inside the card so the info button can hand the current Android context to
            // rec.openReport.
            val context = LocalContext.current
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = rec.english,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = OnSurface,
                    modifier = Modifier.weight(1f)
                )
                // The report button sits between the word and the status badge; the word's weight
                // pushes both to the right edge.
                IconButton(
                    onClick = { rec.openReport(context) },
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        painter = painterResource(id = android.R.drawable.ic_menu_info_details),
                        contentDescription = "查看大模型报告",
                        tint = Primary
                    )
                }
                Spacer(Modifier.width(4.dp))
                // The badge tints its background with the status color at low alpha and draws the
                // label in the full color.
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = statusColor(rec.status).copy(alpha = 0.12f)
                ) {
                    Text(
                        text = statusText(rec.status),
                        fontSize = 12.sp,
                        color = statusColor(rec.status),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
            }
            // The phonetic and definition lines, with their spacers, are skipped when their text
            // is blank, so an empty field leaves no gap.
            if (rec.phonetic.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(rec.phonetic, fontSize = 13.sp, color = OnSurfaceVariant)
            }
            if (rec.chinese.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    rec.chinese,
                    fontSize = 14.sp,
                    color = OnSurface
                )
            }

            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Codes are split on commas and blank pieces dropped, so "pos,,other" gives two
                // chips and an empty string gives none. Pieces are not trimmed, so " pos" matches
                // no label and is shown as written.
                rec.issueTypes.split(",").filter { it.isNotBlank() }.forEach { code ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = OnSurfaceVariant.copy(alpha = 0.08f)
                    ) {
                        Text(
                            text = ISSUE_LABELS[code] ?: code,
                            fontSize = 11.sp,
                            color = OnSurfaceVariant,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                        )
                    }
                }
            }

            // The remark box, with its spacer, appears only for non-blank text, on the page
            // background color so it stands out from the card.
            if (rec.remark.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = Background
                ) {
                    Text(
                        rec.remark,
                        fontSize = 12.sp,
                        color = OnSurfaceVariant,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // take(16) keeps the first 16 characters and the T becomes a space, so a value
                // shaped like yyyy-MM-ddTHH:mm:ss is shown as yyyy-MM-dd HH:mm; shorter strings
                // are kept whole.
                Text(
                    text = "提交 ${rec.createTime.take(16).replace('T', ' ')}",
                    fontSize = 12.sp,
                    color = Disabled
                )
                // The group name follows the submit time only when it is non-blank.
                if (rec.groupName.isNotBlank()) {
                    Spacer(Modifier.width(10.dp))
                    Text(rec.groupName, fontSize = 12.sp, color = Disabled)
                }
            }
            // The resolve time shows only for non-pending statuses that also carry a time. It is
            // trimmed the same way as the submit time.
            if (rec.status != 0 && rec.resolveTime.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "处理 ${rec.resolveTime.take(16).replace('T', ' ')}",
                    fontSize = 12.sp,
                    color = Disabled
                )
            }
        }
    }
}
