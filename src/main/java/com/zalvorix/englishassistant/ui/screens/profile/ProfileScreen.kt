/*
 * Builds the profile tab: a title bar, a card with the signed-in user's name and optional student
 * line, one tappable row per theme preset, a card that opens the feedback records, and a sign-out
 * button. The user is read once from UserManager when the screen enters composition. The colours
 * come from getters over currentPalette, so tapping a preset through chooseTheme recolours the
 * screen and moves the "当前" marker. Opening feedback and signing out are left to the two
 * callbacks; the screen itself neither navigates nor clears the session.
 */
package com.zalvorix.englishassistant.ui.screens.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.ui.components.SecondaryButton
import com.zalvorix.englishassistant.ui.theme.Background
import com.zalvorix.englishassistant.ui.theme.CardBorder
import com.zalvorix.englishassistant.ui.theme.OnPrimary
import com.zalvorix.englishassistant.ui.theme.OnSurface
import com.zalvorix.englishassistant.ui.theme.OnSurfaceVariant
import com.zalvorix.englishassistant.ui.theme.Primary
import com.zalvorix.englishassistant.ui.theme.Surface
import com.zalvorix.englishassistant.ui.theme.ThemePresets
import com.zalvorix.englishassistant.ui.theme.chooseTheme
import com.zalvorix.englishassistant.ui.theme.currentPalette

/** 我的：当前用户、主题配色、反馈记录入口、退出登录 */
@Composable
fun ProfileScreen(onOpenFeedback: () -> Unit, onSignOut: () -> Unit) {
    // The context is passed to UserManager to read the stored user, and to chooseTheme to save the
    // chosen preset.
    val context = LocalContext.current
    // remember has no keys, so the stored user is read only once per entry into composition. It
    // may be null, for example after sign-out, and each use below handles that.
    val user = remember { UserManager.getUser(context) }

    // Scrolling keeps the sign-out button reachable when the preset list is longer than the
    // screen.
    Column(Modifier.fillMaxSize().background(Background).verticalScroll(rememberScrollState())) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Primary) {
            Text(
                "个人中心",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                color = OnPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Column(Modifier.padding(16.dp)) {
            ProfileCard {
                // A null user leaves an empty name line rather than hiding the card.
                Text(user?.realName ?: "", color = OnSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The student line shows only when studentName is set; a teacher account without a
                // student gets just the name.
                user?.studentName?.let {
                    Spacer(Modifier.height(4.dp))
                    // The id is added in full-width brackets only when present, so "李明" with
                    // "s1001" gives "学生：李明（s1001）", and a null id gives "学生：李明".
                    Text("学生：$it" + (user.studentId?.let { id -> "（$id）" } ?: ""), color = OnSurfaceVariant, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            Text("主题配色", color = OnSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            ProfileCard {
                // Rows follow the order of ThemePresets; a tap switches the palette at once and
                // saves its id.
                ThemePresets.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().clickable { chooseTheme(context, p) }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The swatch is the preset's own primary colour, not the current one, so
                        // every row previews its theme.
                        Box(Modifier.size(24.dp).background(p.primary, CircleShape))
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) takes the spare width, pushing the "当前" marker to the row's
                        // right edge.
                        Text(p.name, color = OnSurface, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // Presets are compared by id. Reading currentPalette here makes the marker
                        // follow each choice on recomposition.
                        if (currentPalette.id == p.id) Text("当前", color = Primary, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            // The caller's clickable is chained after fillMaxWidth inside ProfileCard, so the
            // whole card width responds to taps.
            ProfileCard(Modifier.clickable(onClick = onOpenFeedback)) {
                Text("我的反馈记录", color = OnSurface, fontSize = 15.sp)
            }
            Spacer(Modifier.height(24.dp))
            SecondaryButton("退出登录", onSignOut, Modifier.fillMaxWidth())
        }
    }
}

/**
 * Gives every profile section the same rounded, bordered card. The caller's modifier comes after
 * the full-width one, and the content is stacked in a padded column.
 */
@Composable
private fun ProfileCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Surface),
        border = BorderStroke(1.dp, CardBorder),
        modifier = Modifier.fillMaxWidth().then(modifier)
    ) {
        Column(Modifier.padding(16.dp)) { content() }
    }
}
