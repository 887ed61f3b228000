/*
 * Route composable for the wrong-words destination: it runs inside an AnimatedContentScope,
 * receives the back stack entry and shows WrongWordsScreen.
 */
package com.zalvorix.englishassistant.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.zalvorix.englishassistant.ui.screens.wrong.WrongWordsScreen

@Composable
fun AnimatedContentScope.WrongWordsRoute(entry: NavBackStackEntry) {
    WrongWordsScreen()
}
