package com.zalvorix.englishassistant.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 内置主题预设。每个预设定义完整的一组语义色。
 * 第一项为默认主题。
 */
val ThemePresets = listOf(
    // 1. 海蓝：冷静专业
    ThemePalette(
        id = "blue",
        name = "海蓝",
        primary = Color(0xFF3E7CB1), primaryDark = Color(0xFF2B5B85),
        primaryContainer = Color(0xFFEAF2F8), accent = Color(0xFFD68A3C),
        surfaceVariant = Color(0xFFF7F7F4), surface = Color.White,
        outline = Color(0xFFE7E5DF), outlineVariant = Color(0xFFE2E0D9)
    ),
    // 2. 森绿：自然清雅
    ThemePalette(
        id = "green",
        name = "森绿",
        primary = Color(0xFF4B8064), primaryDark = Color(0xFF35624A),
        primaryContainer = Color(0xFFE8F1EC), accent = Color(0xFFC7794F),
        surfaceVariant = Color(0xFFF6F7F3), surface = Color.White,
        outline = Color(0xFFE3E7DE), outlineVariant = Color(0xFFDEE3D8)
    ),
    // 3. 薰衣紫：柔和精致
    ThemePalette(
        id = "purple",
        name = "薰衣紫",
        primary = Color(0xFF7A6A9E), primaryDark = Color(0xFF5B4E7D),
        primaryContainer = Color(0xFFEFEAF6), accent = Color(0xFFC77B5B),
        surfaceVariant = Color(0xFFF8F6FA), surface = Color.White,
        outline = Color(0xFFE6E1ED), outlineVariant = Color(0xFFE0DAE9)
    ),
    // 4. 暖沙棕：温柔亲切
    ThemePalette(
        id = "warm",
        name = "暖沙棕",
        primary = Color(0xFFB0703C), primaryDark = Color(0xFF8A5327),
        primaryContainer = Color(0xFFF6ECE0), accent = Color(0xFF5C8AA0),
        surfaceVariant = Color(0xFFFAF6F0), surface = Color.White,
        outline = Color(0xFFEDE3D6), outlineVariant = Color(0xFFE7DCCB)
    )
)

/** 按 id 读取预设；找不到时返回默认（海蓝） */
fun themePresetById(id: String): ThemePalette =
    ThemePresets.firstOrNull { it.id == id } ?: ThemePresets[0]

/** 一套主题语义色 */
data class ThemePalette(
    val id: String,
    val name: String,
    val primary: Color,
    val primaryDark: Color,
    val primaryContainer: Color,
    val accent: Color,
    val surfaceVariant: Color,
    val surface: Color,
    val outline: Color,
    val outlineVariant: Color
)
