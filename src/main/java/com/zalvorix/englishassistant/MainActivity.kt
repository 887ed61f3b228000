package com.zalvorix.englishassistant

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.navigation.BottomNavItem
import com.zalvorix.englishassistant.ui.navigation.PracticeRoute
import com.zalvorix.englishassistant.ui.navigation.ReviewRoute
import com.zalvorix.englishassistant.ui.navigation.Screen
import com.zalvorix.englishassistant.ui.navigation.WrongWordsRoute
import com.zalvorix.englishassistant.ui.screens.feedback.FeedbackListScreen
import com.zalvorix.englishassistant.ui.screens.groups.GroupsScreen
import com.zalvorix.englishassistant.ui.screens.login.LoginScreen
import com.zalvorix.englishassistant.ui.screens.profile.ProfileScreen
import com.zalvorix.englishassistant.ui.screens.words.WordListScreen
import com.zalvorix.englishassistant.ui.theme.EnglishAssistantTheme
import com.zalvorix.englishassistant.ui.theme.Surface
import com.zalvorix.englishassistant.ui.theme.loadSavedTheme

private val bottomItems = listOf(
    BottomNavItem(Screen.Groups, "词库", Icons.Default.Home),
    BottomNavItem(Screen.Review, "复习", Icons.Default.Refresh),
    BottomNavItem(Screen.Practice, "练习", Icons.Default.Edit),
    BottomNavItem(Screen.Wrong, "错词", Icons.Default.Warning),
    BottomNavItem(Screen.Profile, "我的", Icons.Default.Person)
)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadSavedTheme(this)
        setContent { EnglishAssistantTheme { App() } }
    }
}

@Composable
private fun App() {
    val context = LocalContext.current
    val nav = rememberNavController()
    // 登录状态变化时换一张导航图，NavHost 随之清空各标签保存的状态，下一个用户从头开始
    var signedIn by remember { mutableStateOf(UserManager.getToken(context) != null) }
    val start = if (signedIn) Screen.Groups.route else Screen.Login.route

    // 任一接口返回 401：清除登录状态并回到登录页（回调在 IO 线程）
    DisposableEffect(nav) {
        val main = Handler(Looper.getMainLooper())
        WordApiClient.onUnauthorized = {
            UserManager.clear(context)
            main.post { signedIn = false }
        }
        onDispose { WordApiClient.onUnauthorized = null }
    }

    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        bottomBar = {
            if (bottomItems.any { it.screen.route == route }) {
                NavigationBar(containerColor = Surface) {
                    bottomItems.forEach { item ->
                        NavigationBarItem(
                            selected = route == item.screen.route,
                            onClick = {
                                nav.navigate(item.screen.route) {
                                    popUpTo(Screen.Groups.route) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(item.label) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        NavHost(nav, startDestination = start, modifier = Modifier.padding(padding)) {
            composable(Screen.Login.route) { LoginScreen(onLoggedIn = { signedIn = true }) }
            composable(Screen.Groups.route) {
                GroupsScreen(onOpenGroup = { g -> nav.navigate(Screen.Words.createRoute(g.id, g.name)) })
            }
            composable(Screen.Words.route) { entry ->
                WordListScreen(
                    groupId = entry.arguments?.getString("groupId") ?: "",
                    groupName = entry.arguments?.getString("groupName") ?: "",
                    onBack = { nav.popBackStack() }
                )
            }
            composable(Screen.Review.route) { ReviewRoute(it) }
            composable(Screen.Practice.route) { PracticeRoute(it) }
            composable(Screen.Wrong.route) { WrongWordsRoute(it) }
            composable(Screen.Feedback.route) { FeedbackListScreen(onBack = { nav.popBackStack() }) }
            composable(Screen.Profile.route) {
                ProfileScreen(
                    onOpenFeedback = { nav.navigate(Screen.Feedback.route) },
                    onSignOut = {
                        UserManager.clear(context)
                        signedIn = false
                    }
                )
            }
        }
    }
}
