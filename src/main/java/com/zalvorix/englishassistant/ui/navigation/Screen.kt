/*
 * Defines every navigation destination as a singleton holding its route pattern, and only the word
 * list takes arguments, the group id and group name.
 */
package com.zalvorix.englishassistant.ui.navigation

import android.net.Uri

sealed class Screen(val route: String) {
    object Login : Screen("login")
    object Groups : Screen("groups")
    object Words : Screen("words/{groupId}/{groupName}") {
        /**
         * The group name is URI-encoded so characters such as a slash stay inside one path
         * segment, for example "A/B" becomes "A%2FB".
         */
        fun createRoute(groupId: String, groupName: String) =
            "words/$groupId/${Uri.encode(groupName)}"
    }
    object Review : Screen("review")
    object Practice : Screen("practice")
    object Wrong : Screen("wrong")
    object Feedback : Screen("feedback")
    object Profile : Screen("profile")
}
