package com.zalvorix.englishassistant.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvorix.englishassistant.R
import com.zalvorix.englishassistant.data.UserManager
import com.zalvorix.englishassistant.data.WordApiClient
import com.zalvorix.englishassistant.ui.components.PrimaryButton
import com.zalvorix.englishassistant.ui.theme.Background
import com.zalvorix.englishassistant.ui.theme.Error
import com.zalvorix.englishassistant.ui.theme.OnSurfaceVariant
import com.zalvorix.englishassistant.ui.theme.Primary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 登录：用户名 + 密码，成功后保存 token 与用户信息 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun login() {
        loading = true
        error = null
        scope.launch {
            try {
                val user = withContext(Dispatchers.IO) { WordApiClient.login(username.trim(), password) }
                UserManager.save(context, user)
                onLoggedIn()
            } catch (e: Exception) {
                error = e.message ?: "登录失败"
            }
            loading = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Background).padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.app_name), color = Primary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("登录后开始背单词", color = OnSurfaceVariant, fontSize = 14.sp)
        Spacer(Modifier.height(32.dp))
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            label = { Text("用户名") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth()
        )
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Error, fontSize = 14.sp)
        }
        Spacer(Modifier.height(24.dp))
        // 用户名或密码为空时不能提交
        PrimaryButton(
            text = "登录",
            onClick = { login() },
            enabled = username.isNotBlank() && password.isNotEmpty(),
            loading = loading,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
