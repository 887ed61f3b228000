/*
 * Keeps the current palette as Compose state, saves the chosen preset id in the "theme"
 * preferences under "preset", and exposes the app's colours. The colours with getters read
 * currentPalette on each access, so composables using them recompose when chooseTheme or
 * loadSavedTheme changes it; the plain vals never change. Until loadSavedTheme runs, the palette
 * is ThemePresets[0]. EnglishAssistantTheme maps these colours into a Material 3 light scheme.
 */
package com.zalvorix.englishassistant.ui.theme

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** 当前主题；界面读取下列颜色时随之重组 */
var currentPalette by mutableStateOf(ThemePresets[0])
    /**
     * Only loadSavedTheme and chooseTheme can change the palette, which keeps the saved id and the
     * state in step.
     */
    private set

private const val THEME_PREFS = "theme"
private const val THEME_KEY = "preset"

/** 读回保存的主题选择 */
fun loadSavedTheme(context: Context) {
    // When nothing has been saved, an empty id is passed to themePresetById, which decides the
    // palette.
    currentPalette = themePresetById(
        context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).getString(THEME_KEY, "") ?: ""
    )
}

/** 切换并保存主题 */
fun chooseTheme(context: Context, palette: ThemePalette) {
    currentPalette = palette
    // The state is set before the asynchronous apply, so the UI switches without waiting for the
    // write.
    context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE).edit().putString(THEME_KEY, palette.id).apply()
}

/**
 * A getter rather than a stored value, so each read follows the palette that is current at that
 * moment.
 */
val Primary: Color get() = currentPalette.primary
val PrimaryLight: Color get() = currentPalette.primaryContainer
val OnPrimary = Color.White
val Background: Color get() = currentPalette.surfaceVariant
val Surface: Color get() = currentPalette.surface
val OnSurface = Color(0xFF2E2E2E)
val OnSurfaceVariant = Color(0xFF6B6B6B)
val CardBorder: Color get() = currentPalette.outline
val DividerColor: Color get() = currentPalette.outlineVariant
val Disabled = Color(0xFFA8A8A8)
val Error = Color(0xFFD64545)
val Success = Color(0xFF3C9A5F)
val Warning = Color(0xFFE0A030)

@Composable
fun EnglishAssistantTheme(content: @Composable () -> Unit) {
    // Reading the state here makes the whole theme recompose when the palette changes.
    val p = currentPalette
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Primary,
            onPrimary = OnPrimary,
            primaryContainer = PrimaryLight,
            onPrimaryContainer = p.primaryDark,
            secondary = p.accent,
            secondaryContainer = PrimaryLight,
            background = Background,
            surface = Surface,
            onSurface = OnSurface,
            onSurfaceVariant = OnSurfaceVariant,
            outline = CardBorder,
            outlineVariant = DividerColor,
            error = Error
        ),
        content = content
    )
}
