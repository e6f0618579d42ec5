/*
 * Shows a full-screen PIN lock that unlocks either by a four-digit PIN or by a weak-class
 * biometric prompt. AppLockScreen holds the typed PIN and an error flag in Compose state.
 * PinKeypad only reports digit and delete taps back through callbacks. A LaunchedEffect keyed on
 * the PIN compares it with storedPin once four digits are in. A second effect opens the biometric
 * prompt on entry when it is both allowed and available, and every success path ends in onUnlock.
 */
package com.lanletro.messenger.ui.lock

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.lanletro.messenger.ui.theme.getMsgColors

/**
 * storedPin must be exactly four characters for PIN entry ever to match, since the comparison only
 * runs at length 4 and is an exact string equality.
 */
@Composable
fun AppLockScreen(
    storedPin: String,
    biometricAllowed: Boolean,
    onUnlock: () -> Unit,
) {
    val c = getMsgColors()
    val context = LocalContext.current

    // Both states survive recomposition through remember, but not leaving composition, so a fresh
    // lock screen always starts with an empty PIN and no error.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf(false) }

    // Биометрия доступна на устройстве? Любая ошибка проверки считается недоступностью
    val biometricAvailable = remember {
        try {
            val bm = BiometricManager.from(context)
            // Checks the same BIOMETRIC_WEAK class that launchBiometric later requests, so the
            // availability flag matches what the prompt will accept.
            bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS
        } catch (_: Throwable) { false }
    }

    // BiometricPrompt needs a FragmentActivity host, so a plain Context quietly skips the prompt
    // and leaves only the keypad.
    fun launchBiometric() {
        val act = context as? FragmentActivity ?: return
        try {
            val executor = ContextCompat.getMainExecutor(context)
            // Only success is overridden, so a failure, an error or a tap on the negative button
            // closes or keeps the prompt without unlocking; the main executor makes onUnlock run
            // on the UI thread.
            val prompt = BiometricPrompt(act, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onUnlock()
                }
            })
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle("Lanletro")
                .setSubtitle("Разблокируйте для входа")
                .setNegativeButtonText("Использовать PIN")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .build()
            prompt.authenticate(info)
        } catch (_: Throwable) { /* биометрия недоступна — остаётся ввод PIN */ }
    }

    // Автозапрос биометрии при открытии (если включена и доступна)
    LaunchedEffect(biometricAllowed, biometricAvailable) {
        // Runs when the screen first enters composition and again only if either key changes, so
        // the prompt is not reopened on every recomposition.
        if (biometricAllowed && biometricAvailable) launchBiometric()
    }

    // Проверка PIN
    LaunchedEffect(pin) {
        // The check fires only when a fourth digit arrives; for example, with stored "1234",
        // typing 1, 2, 3, 5 sets error and clears pin. That clear reruns this effect with length
        // 0, which does nothing.
        if (pin.length == 4) {
            if (pin == storedPin) onUnlock()
            else { error = true; pin = "" }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(c.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(72.dp))
        Box(
            modifier = Modifier.size(72.dp).clip(CircleShape).background(c.accentSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Lock, null, modifier = Modifier.size(34.dp), tint = c.accent)
        }
        Spacer(Modifier.height(16.dp))
        Text("Вход в Lanletro", color = c.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            if (error) "Неверный PIN-код, попробуйте снова" else "Введите 4-значный PIN-код",
            color = if (error) Color(0xFFE5484D) else c.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))

        // Точки ввода
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Filled dots track the typed length, so with pin "12" the first two are
            // accent-coloured and the last two are not.
            repeat(4) { i ->
                Box(
                    modifier = Modifier.size(16.dp).clip(CircleShape)
                        .background(if (i < pin.length) c.accent else c.surfaceAlt),
                )
            }
        }

        Spacer(Modifier.height(36.dp))

        PinKeypad(
            pin = pin,
            enabled = true,
            onDigit = { d -> error = false; pin += d },
            onDelete = { if (pin.isNotEmpty()) pin = pin.dropLast(1) },
            onBiometric = if (biometricAllowed && biometricAvailable) ({ launchBiometric() }) else null,
        )

        // Uses the same condition as the auto-launch, so the fingerprint button appears only when
        // the prompt can actually be shown.
        if (biometricAllowed && biometricAvailable) {
            Spacer(Modifier.height(24.dp))
            IconButton(onClick = { launchBiometric() }) {
                Icon(Icons.Default.Fingerprint, "Отпечаток", modifier = Modifier.size(40.dp), tint = c.accent)
            }
            Text("Войти по отпечатку", color = c.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Renders a fixed 4×3 grid from string keys, where the empty string marks a blank cell and the
 * backspace symbol marks the delete key.
 */
@Composable
private fun PinKeypad(pin: String, onDigit: (Char) -> Unit, onDelete: () -> Unit, onBiometric: (() -> Unit)?, enabled: Boolean) {
    val c = getMsgColors()

    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("", "0", "⌫"),
    )

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterHorizontally),
            ) {
                row.forEach { key ->
                    when (key) {
                        "" -> Box(Modifier.size(68.dp))
                        "⌫" -> Box(Modifier.size(68.dp), contentAlignment = Alignment.Center) {
                            IconButton(onClick = onDelete) {
                                Icon(Icons.Default.Backspace, "Стереть", tint = c.textPrimary)
                            }
                        }
                        else -> Box(
                            modifier = Modifier.size(68.dp).clip(CircleShape).background(c.surface)
                                .clickable(enabled = pin.length < 4) { onDigit(key[0]) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(key, color = c.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}
