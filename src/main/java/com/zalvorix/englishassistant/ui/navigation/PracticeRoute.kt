/*
 * Route composable for the practice destination: it runs inside an AnimatedContentScope, receives
 * the back stack entry and shows PracticeScreen.
 */
package com.zalvorix.englishassistant.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.zalvorix.englishassistant.ui.screens.practice.PracticeScreen

@Composable
fun AnimatedContentScope.PracticeRoute(entry: NavBackStackEntry) {
    PracticeScreen()
}
