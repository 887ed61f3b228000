/*
 * Pairs a navigation destination with the label and icon shown for it in the bottom bar.
 */
package com.zalvorix.englishassistant.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val screen: Screen,
    val label: String,
    val icon: ImageVector
)
