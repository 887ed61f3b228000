package com.zalvorix.englishassistant.ui.screens.groups

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalvorix.englishassistant.ui.theme.OnPrimary

// Title text of GroupsScreen.
internal val GroupsTitle: @Composable () -> Unit = {
    Text(
        "词库分组",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        color = OnPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold
    )
}
