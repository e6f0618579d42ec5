/*
 * The sign-in screen, drawn from the view model's sign-in flow. The PHONE and EMAIL steps ask for
 * a number (code by SMS or by a flash call) or an e-mail address, CODE takes the code and NAME the
 * name of a new user. Only the methods the server's auth config enables are offered, VK and Yandex
 * included, whose pages open in OAuthWebActivity through MainActivity.OAuthWebDialog. While the
 * screen shows, codes caught by FlashCallWatcher go into the code field.
 */
package com.lanletro.messenger.ui.auth

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lanletro.messenger.R
import com.lanletro.messenger.ui.LoadAuthMethods
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.ui.MessengerViewModel
import com.lanletro.messenger.ui.OtpStep
import com.lanletro.messenger.ui.theme.LocalMsgColors
import com.lanletro.messenger.util.FlashCallWatcher
import com.lanletro.messenger.util.PhoneUtil

@Composable
fun OtpAuthScreen(vm: MessengerViewModel, activity: MainActivity) {
    val c = LocalMsgColors.current
    val step by vm.otpStep.collectAsState()
    val method by vm.authMethod.collectAsState()
    val methods by vm.authMethods.collectAsState()
    val otpMethod by vm.otpMethod.collectAsState()
    val otpPhone by vm.otpPhone.collectAsState()
    val otpEmail by vm.otpEmail.collectAsState()
    val otpError by vm.otpError.collectAsState()
    val busy by vm.busy.collectAsState()
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // A MutableState, not a delegate, so OtpAuthScreenCollector can write flash-call codes into it.
    val code = remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Refusals of empty input, shown like the view model's errors.
    var localError by remember { mutableStateOf<String?>(null) }

    // The watcher needs READ_PHONE_STATE: it starts at once when granted, else after the grant.
    val phoneStatePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) FlashCallWatcher.start(activity)
    }
    fun startFlashWatcher() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            FlashCallWatcher.start(activity)
        } else phoneStatePermission.launch(Manifest.permission.READ_PHONE_STATE)
    }
    fun choose(m: String) {
        localError = null
        vm.setAuthMethod(m)
        vm.otpSetStep(if (m == "email") OtpStep.EMAIL else OtpStep.PHONE)
        if (m == "flash") startFlashWatcher()
    }

    LaunchedEffect(Unit) { LoadAuthMethods(vm).run() }
    // The number and e-mail methods the server enables; the chosen one moves to the first of them
    // when the config turns it off.
    val offered = listOfNotNull("sms".takeIf { methods.sms }, "flash".takeIf { methods.flash }, "email".takeIf { methods.email })
    LaunchedEffect(offered) { if (method !in offered && offered.isNotEmpty()) choose(offered.first()) }
    LaunchedEffect(Unit) { FlashCallWatcher.lastCode.collect(OtpAuthScreenCollector(code)) }
    DisposableEffect(Unit) { onDispose { FlashCallWatcher.stop(activity) } }
    BackHandler(enabled = step == OtpStep.CODE) { if (otpMethod == "email") vm.otpSetStep(OtpStep.EMAIL) else vm.otpEditNumber() }

    Column(
        Modifier.fillMaxSize().background(c.bg).statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Image(painterResource(R.drawable.lanletro_logo), "Lanletro", Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)))
        Spacer(Modifier.height(16.dp))
        Text("Вход в Lanletro", color = c.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))

        when (step) {
            OtpStep.PHONE, OtpStep.EMAIL -> {
                if (offered.size > 1) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        offered.forEach { m ->
                            FilterChip(
                                selected = method == m,
                                onClick = { choose(m) },
                                label = { Text(when (m) { "sms" -> "SMS"; "flash" -> "Звонок"; else -> "Почта" }) },
                                leadingIcon = when (m) {
                                    "flash" -> ({ Image(painterResource(R.drawable.ic_auth_flash), null, Modifier.size(18.dp)) })
                                    "email" -> ({ Image(painterResource(R.drawable.ic_auth_email), null, Modifier.size(18.dp)) })
                                    else -> null
                                },
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }
                if (method == "email") {
                    OutlinedTextField(
                        value = email, onValueChange = { email = it; localError = null },
                        label = { Text("Электронная почта") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = { if (email.isBlank()) localError = "Введите адрес почты" else vm.requestEmailOtp(email.trim()) },
                        enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    ) { Text("Получить код") }
                } else if (offered.isNotEmpty()) {
                    OutlinedTextField(
                        value = phone, onValueChange = { phone = it; localError = null },
                        label = { Text("Номер телефона") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                    if (method == "flash") {
                        Text(
                            "Вам позвонят: код — последние 4 цифры номера",
                            color = c.textSecondary, fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Button(
                        onClick = {
                            val p = phone.filter { it.isDigit() || it == '+' }
                            if (p.none { it.isDigit() }) localError = "Введите номер телефона"
                            else {
                                if (method == "flash") startFlashWatcher()
                                vm.requestOtp(p, method)
                            }
                        },
                        enabled = !busy, modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (method == "flash") "Позвонить мне" else "Получить код") }
                }
                if (methods.vk || methods.yandex) {
                    Spacer(Modifier.height(20.dp))
                    Text("или", color = c.textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                }
                if (methods.vk) OAuthButton(R.drawable.ic_auth_vk, "Войти через VK", !busy) { vm.startOAuthLogin("vk") }
                if (methods.yandex) OAuthButton(R.drawable.ic_auth_yandex, "Войти через Яндекс", !busy) { vm.startOAuthLogin("yandex") }
            }

            OtpStep.CODE -> {
                Text(
                    when (otpMethod) {
                        "email" -> "Код отправлен на $otpEmail"
                        "flash" -> "Вам звонят на ${PhoneUtil.display(otpPhone)}. Введите последние 4 цифры номера"
                        else -> "Код отправлен на ${PhoneUtil.display(otpPhone)}"
                    },
                    color = c.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = code.value, onValueChange = { code.value = it.filter { ch -> ch.isDigit() }; localError = null },
                    label = { Text("Код") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        if (code.value.isBlank()) localError = "Введите код"
                        else if (otpMethod == "email") vm.verifyEmailOtp(otpEmail, code.value)
                        else vm.verifyOtp(otpPhone, code.value)
                    },
                    enabled = !busy, modifier = Modifier.fillMaxWidth(),
                ) { Text("Войти") }
                TextButton(onClick = {
                    code.value = ""
                    if (otpMethod == "email") vm.otpSetStep(OtpStep.EMAIL) else vm.otpEditNumber()
                }) { Text(if (otpMethod == "email") "Изменить адрес" else "Изменить номер", color = c.accent) }
            }

            OtpStep.NAME -> {
                Text("Как вас зовут?", color = c.textSecondary, fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = name, onValueChange = { name = it; localError = null },
                    label = { Text("Имя") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { if (name.isBlank()) localError = "Введите имя" else vm.finishOtpName(name.trim()) },
                    enabled = !busy, modifier = Modifier.fillMaxWidth(),
                ) { Text("Продолжить") }
            }
        }

        (localError ?: otpError)?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFFE5484D), fontSize = 14.sp, textAlign = TextAlign.Center)
        }
        if (busy) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(color = c.accent, modifier = Modifier.size(28.dp))
        }
        Spacer(Modifier.height(24.dp))
    }

    // The provider's page: its redirect gives the code to the view model, closing it cancels.
    vm.oauthAuthorizeUrl.collectAsState().value?.let { url ->
        activity.OAuthWebDialog(
            url = url,
            onCode = { provider, value, deviceId, state ->
                activity.setOauthDialogUrl(null)
                vm.oauthRedirect(provider, value, deviceId, state)
            },
            onDismiss = {
                activity.setOauthDialogUrl(null)
                vm.dismissOAuth()
            },
        )
    }
}

@Composable
private fun OAuthButton(icon: Int, label: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Image(painterResource(icon), null, Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        Text(label, color = LocalMsgColors.current.textPrimary)
    }
}
