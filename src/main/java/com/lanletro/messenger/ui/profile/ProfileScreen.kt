/*
 * Builds the profile and settings screen: one scrolling column of cards, with dialogs drawn after
 * it. ProfileScreen keeps no app data of its own. It reads current values from its parameters and
 * reports every change through callbacks, holding only edit buffers and dialog flags in Compose
 * state. Name, username and about edits stay local until Save. The phone and email dialogs each
 * follow a request-code-then-confirm sequence, and turning the lock switch on opens a PIN dialog
 * before anything is reported. Private helpers draw the cards, titles, rows and link tiles, and
 * the top-level functions measure, clear and format the app cache directory.
 */
package com.lanletro.messenger.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanletro.messenger.R
import com.lanletro.messenger.util.Prefs
import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.ui.theme.getMsgColors
import java.io.File
import java.util.Locale

/**
 * onSave gets the trimmed name, the about text and the username without its leading @ (null when
 * blank), in that order. onLinkOAuth starts linking VK or Yandex. onAppLockChange gets (true, pin)
 * when a PIN is saved and (false, null) when the switch is turned off. onRequestPhoneCode gets the
 * number and a callback, and the code field appears only after that callback runs. The caller
 * must clear updateMessage for its dialog to go away.
 */
@Composable
fun ProfileScreen(
    name: String, phone: String, about: String, username: String? = null, avatarUrl: String?, themeMode: String,
    notificationsEnabled: Boolean, isSaving: Boolean, showSecurityHint: Boolean = false, securityHint: String? = null,
    onPickAvatar: (Uri) -> Unit, onSave: (String, String, String?) -> Unit,
    onThemeChange: (String) -> Unit, onNotificationsChange: (Boolean) -> Unit,
    appLockAvailable: Boolean = false, appLockEnabled: Boolean = false,
    onAppLockChange: (Boolean, String?) -> Unit = { _, _ -> },
    email: String? = null, emailVerified: Boolean = false, phoneVerified: Boolean = false,
    vkLinked: Boolean = false, yandexLinked: Boolean = false,
    onRequestPhoneCode: (String, (String) -> Unit) -> Unit = { _, _ -> },
    onConfirmPhone: (String, String) -> Unit = { _, _ -> },
    onRequestEmailCode: (String, String?) -> Unit = { _, _ -> },
    onConfirmEmail: (String, String) -> Unit = { _, _ -> },
    onUnlink: (String) -> Unit = {}, onLinkOAuth: (String) -> Unit = {},
    onCheckUpdates: () -> Unit, updateMessage: String? = null, onDismissUpdateMessage: () -> Unit = {},
    onDeleteAccount: () -> Unit = {}, onLogout: () -> Unit, onBack: () -> Unit
) {
    // Palette used by every card and dialog here; it is passed explicitly to MsgCard and
    // ConfirmRow.
    val c = getMsgColors()
    val context = LocalContext.current
    // Each edit buffer is keyed on its incoming value. When the caller supplies a different name,
    // about or username, the buffer resets to it and replaces any unsaved typing. Example: after
    // onSave, the caller passes the saved, trimmed name back in.
    val editName = remember(name) { mutableStateOf(name) }
    val editAbout = remember(about) { mutableStateOf(about) }
    val editUsername = remember(username) { mutableStateOf(username ?: "") }
    // Пустое имя допустимо, иначе 4-32 символа a-z A-Z 0-9 _ с необязательным @
    val usernameValid = editUsername.value.isBlank() || Regex("^@?[a-zA-Z0-9_]{4,32}$").matches(editUsername.value.trim())
    // Dialog visibility flags. The dialogs themselves are composed after the scrolling column, so
    // they are not part of the scrolled content.
    var showPinDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Only chooses the PIN dialog title (new versus first PIN); the save path is identical either
    // way.
    var changingPin by remember { mutableStateOf(false) }
    var pinInput by remember { mutableStateOf("") }
    // Not keyed, so it takes its start value from the parameters only on first composition. Later
    // changes to appLockEnabled do not reach it. If
    // appLockAvailable is false it starts off, even when appLockEnabled is true.
    var appLockOn by remember { mutableStateOf(appLockAvailable && appLockEnabled) }
    // Local mirror of the notification setting so the switch moves on tap. It resets whenever the
    // caller passes a different notificationsEnabled.
    var notificationsOn by remember(notificationsEnabled) { mutableStateOf(notificationsEnabled) }
    var showPhoneDialog by remember { mutableStateOf(false) }
    var showEmailDialog by remember { mutableStateOf(false) }
    // GetContent yields null when the user backs out of the picker, so only a real Uri reaches
    // onPickAvatar.
    val pickAvatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onPickAvatar(uri)
    }

    // Everything up to the bottom spacer scrolls as one column with the status bar inset applied.
    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding().verticalScroll(rememberScrollState())) {

        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp)) {
            Text(
                "Профиль и настройки",
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                color = c.textPrimary,
            )
        }

        MsgCard(c) {
            // Avatar with the picker, name and @handle preview, phone, the three fields and Save;
            // the username is saved without its "@", and a blank one as null.
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                ProfileScreenColumnContent(editName, usernameValid, editUsername, editAbout, isSaving, c, onSave, avatarUrl, pickAvatarLauncher, phone).invoke(this)
            }
        }

        Spacer(Modifier.height(14.dp))

        CardTitle("Способы входа и подтверждение")
        MsgCard(c) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                // The phone row's action button is hidden once the phone is verified, because an
                // empty label suppresses the button in ConfirmRow.
                ConfirmRow(colors = c, title = "Телефон", subtitle = phone.ifBlank { "Не указан" }, confirmed = phoneVerified,
                    actionLabel = if (!phoneVerified) "Подтвердить" else "",
                    onAction = { showPhoneDialog = true },
                    icon = Icons.Default.Phone)
                // The email row always has an action: confirm while unverified, change afterwards.
                // Both open the same dialog.
                ConfirmRow(colors = c, title = "Email", subtitle = email ?: "Не указан", confirmed = emailVerified,
                    actionLabel = if (!emailVerified) "Подтвердить" else "Изменить",
                    onAction = { showEmailDialog = true },
                    isEmail = true)
                // The two external-account rows unlink while linked (onUnlink) and otherwise link
                // through the provider's sign-in (onLinkOAuth), each with a fixed provider key.
                ConfirmRow(colors = c, title = "VK ID", subtitle = if (vkLinked) "Привязан" else "Не привязан", confirmed = vkLinked,
                    actionLabel = if (vkLinked) "Отвязать" else "Привязать",
                    onAction = { if (vkLinked) onUnlink("vk") else onLinkOAuth("vk") },
                    isVk = true)
                ConfirmRow(colors = c, title = "Яндекс ID", subtitle = if (yandexLinked) "Привязан" else "Не привязан", confirmed = yandexLinked,
                    actionLabel = if (yandexLinked) "Отвязать" else "Привязать",
                    onAction = { if (yandexLinked) onUnlink("yandex") else onLinkOAuth("yandex") },
                    isYandex = true)
            }
        }

        Spacer(Modifier.height(14.dp))

        CardTitle("Внешний вид и уведомления")
        MsgCard(c) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("Тёмная тема", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary); Text(themeMode, fontSize = 12.sp, color = c.textSecondary) }
                // Checked only in NIGHT mode, so AUTO and DAY show as off. Toggling sends NIGHT or
                // DAY. The raw mode string is shown above the switch as its subtitle.
                Switch(checked = themeMode == Prefs.THEME_NIGHT, onCheckedChange = { onThemeChange(if (it) Prefs.THEME_NIGHT else Prefs.THEME_DAY) })
            }
            HorizontalDivider(color = c.border)
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("Уведомления", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary); Text("Все оповещения", fontSize = 12.sp, color = c.textSecondary) }
                // Updates the local mirror first so the switch reflects the tap immediately, then
                // reports it.
                Switch(checked = notificationsOn, onCheckedChange = { notificationsOn = it; onNotificationsChange(it) })
            }
        }

        Spacer(Modifier.height(14.dp))

        CardTitle("Безопасность и память")
        MsgCard(c) {
            // Очистить кэш
            var cacheSize by remember { mutableStateOf(cacheDirSize(context)) }
            // cacheSize is remembered without a key, so the directory is walked once when this
            // card first composes. A tap clears the cache and walks it again, so the label shows
            // what actually remains.
            Row(Modifier.fillMaxWidth().clickable { clearAppCache(context); cacheSize = cacheDirSize(context) }
                .padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("Очистить кэш", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary); Text("${formatSize(cacheSize)} • Нажмите для очистки", fontSize = 12.sp, color = c.textSecondary) }
            }
            // The hint appears only when the flag is set and text is supplied; either one alone
            // shows nothing.
            if (showSecurityHint && securityHint != null) {
                HorizontalDivider(color = c.border)
                Text(securityHint, fontSize = 12.sp, color = c.textSecondary, modifier = Modifier.padding(16.dp))
            }
            HorizontalDivider(color = c.border)
            // Блокировка приложения PIN-кодом
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("Блокировка приложения", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary); Text(if (appLockOn) "Включена" else "Выключена", fontSize = 12.sp, color = c.textSecondary) }
                // Turning the switch on is not reported yet. It flips the switch, clears the input
                // and opens the PIN dialog in first-PIN mode, and onAppLockChange fires only when
                // a PIN is saved. Turning it off reports immediately with a null PIN.
                Switch(checked = appLockOn, onCheckedChange = { checked ->
                    if (checked) {
                        appLockOn = true
                        changingPin = false
                        pinInput = ""
                        showPinDialog = true
                    } else {
                        appLockOn = false
                        onAppLockChange(false, null)
                    }
                })
            }
            // The change-PIN row exists only while the switch is on. It reopens the same dialog
            // with changingPin set and an empty input.
            if (appLockOn) {
                HorizontalDivider(color = c.border)
                Row(Modifier.fillMaxWidth().clickable { changingPin = true; pinInput = ""; showPinDialog = true }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Сменить PIN-код", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary, modifier = Modifier.weight(1f))
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        CardTitle("О приложении")
        MsgCard(c) {
            Row(Modifier.fillMaxWidth().clickable { onCheckUpdates() }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Проверить обновления", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.textPrimary, modifier = Modifier.weight(1f))
            }
            HorizontalDivider(color = c.border)
            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // Link tiles sit between the update check and the account actions; each opens its
                // link in an external app.
                VtbBanner()
                Spacer(Modifier.height(12.dp))
                VkButton()
            }
            HorizontalDivider(color = c.border)
            Row(Modifier.fillMaxWidth().clickable { onLogout() }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Выйти из аккаунта", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFE05353), modifier = Modifier.weight(1f))
            }
            HorizontalDivider(color = c.border)
            // Deletion is never triggered from the row; it only opens the confirmation dialog
            // below.
            Row(Modifier.fillMaxWidth().clickable { showDeleteDialog = true }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Удалить аккаунт", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFFE05353), modifier = Modifier.weight(1f))
            }
        }

        // Leaves the navigation bar inset plus 110dp below the last card, so the final rows can
        // scroll clear of the screen bottom.
        Spacer(Modifier.navigationBarsPadding().height(110.dp))
    }

    // Save rejects anything but four digits (the lock screen checks exactly four) with a toast and
    // keeps the dialog open. A valid save reports the PIN, keeps the
    // switch on and resets all dialog state. Cancel, back or a tap outside instead puts the switch
    // back as the saved lock is.
    // Отмена возвращает переключатель к сохранённому состоянию: a PIN change leaves the lock on, a
    // first PIN left unsaved leaves it off.
    val cancelPin = { showPinDialog = false; pinInput = ""; appLockOn = changingPin; changingPin = false }
    if (showPinDialog) AlertDialog(
        onDismissRequest = cancelPin,
        confirmButton = {
            TextButton(onClick = {
                if (pinInput.length != 4 || !pinInput.all(Char::isDigit)) {
                    Toast.makeText(context, "Введите PIN-код из 4 цифр", Toast.LENGTH_SHORT).show()
                } else {
                    // The call is the same for a first PIN and a changed PIN, so the caller cannot
                    // tell the two apart from it.
                    onAppLockChange(true, pinInput)
                    appLockOn = true
                    showPinDialog = false
                    pinInput = ""
                    changingPin = false
                }
            }) { Text("Сохранить", color = c.accent) }
        },
        dismissButton = {
            TextButton(onClick = cancelPin) { Text("Отмена", color = c.textSecondary) }
        },
        title = { Text(if (changingPin) "Новый PIN-код" else "Задайте PIN-код", color = c.textPrimary) },
        text = {
            OutlinedTextField(
                value = pinInput,
                onValueChange = { pinInput = it },
                label = { Text("PIN-код", color = c.textSecondary) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
        },
        containerColor = c.surface, titleContentColor = c.textPrimary, textContentColor = c.textSecondary
    )

    // The dialog's fields are remembered inside this branch, so closing the dialog discards them.
    // Reopening starts fresh: prefilled number, empty code and the code field hidden.
    if (showPhoneDialog) {
        val dialogContext = LocalContext.current
        // A blank stored phone prefills the country prefix so the user only types the rest.
        var phoneInput by remember { mutableStateOf(if (phone.isBlank()) "+7" else phone) }
        var phoneCode by remember { mutableStateOf("") }
        var phoneCodeSent by remember { mutableStateOf(false) }
        var phoneStatus by remember { mutableStateOf<String?>(null) }
        // Keyed on phoneCodeSent, so it runs once at dialog start (false, no toast) and once when
        // the flag first turns true. Later resends keep the key true and show no toast. The
        // empty-code check suppresses the toast if a code was already typed.
        LaunchedEffect(phoneCodeSent) {
            if (phoneCodeSent && phoneCode.isEmpty()) {
                Toast.makeText(dialogContext, "Код отправлен", Toast.LENGTH_SHORT).show()
            }
        }
        // Confirm is enabled only after a code request has completed and a non-blank code is
        // entered. The dialog closes right after handing trimmed number and code to the caller,
        // without waiting for a result.
        AlertDialog(
            onDismissRequest = { showPhoneDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onConfirmPhone(phoneInput.trim(), phoneCode.trim())
                        showPhoneDialog = false
                    },
                    enabled = phoneCodeSent && phoneCode.isNotBlank()
                ) { Text("Подтвердить", color = c.accent) }
            },
            dismissButton = { TextButton(onClick = { showPhoneDialog = false }) { Text("Отмена", color = c.textSecondary) } },
            title = { Text("Подтверждение телефона", color = c.textPrimary) },
            text = {
                Column {
                    OutlinedTextField(value = phoneInput, onValueChange = { phoneInput = it }, label = { Text("Номер телефона") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Waits for the caller's callback before revealing the code field. Whatever
                    // string comes back is shown as a status line below the button.
                    TextButton(onClick = {
                        onRequestPhoneCode(phoneInput.trim()) { result ->
                            phoneStatus = result
                            phoneCodeSent = true
                        }
                    }) { Text(if (phoneCodeSent) "Отправить ещё раз" else "Получить код", color = c.accent) }
                    phoneStatus?.let { Text(it, fontSize = 12.sp, color = c.textSecondary) }
                    if (phoneCodeSent) {
                        OutlinedTextField(value = phoneCode, onValueChange = { phoneCode = it }, label = { Text("Код из SMS") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            containerColor = c.surface, titleContentColor = c.textPrimary, textContentColor = c.textSecondary
        )
    }

    // As with the phone dialog, these fields live only while the dialog is shown and reset on
    // reopen. The input is prefilled with the current email or left empty.
    if (showEmailDialog) {
        var emailInput by remember { mutableStateOf(email ?: "") }
        var emailCode by remember { mutableStateOf("") }
        var emailCodeSent by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { showEmailDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        onConfirmEmail(emailInput.trim(), emailCode.trim())
                        showEmailDialog = false
                    },
                    enabled = emailCodeSent && emailCode.isNotBlank()
                ) { Text("Подтвердить", color = c.accent) }
            },
            dismissButton = { TextButton(onClick = { showEmailDialog = false }) { Text("Отмена", color = c.textSecondary) } },
            title = { Text("Подтверждение email", color = c.textPrimary) },
            text = {
                Column {
                    OutlinedTextField(value = emailInput, onValueChange = { emailInput = it }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Sends the trimmed email plus the phone, or null when the phone is blank. The
                    // code field is revealed immediately, without waiting for any reply from the
                    // caller.
                    TextButton(onClick = {
                        onRequestEmailCode(emailInput.trim(), phone.ifBlank { null })
                        emailCodeSent = true
                    }) { Text(if (emailCodeSent) "Отправить ещё раз" else "Получить код", color = c.accent) }
                    if (emailCodeSent) {
                        OutlinedTextField(value = emailCode, onValueChange = { emailCode = it }, label = { Text("Код из письма") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            containerColor = c.surface, titleContentColor = c.textPrimary, textContentColor = c.textSecondary
        )
    }

    // Closes itself before calling onDeleteAccount, so the dialog is gone whatever the callback
    // does next.
    if (showDeleteDialog) AlertDialog(
        onDismissRequest = { showDeleteDialog = false },
        confirmButton = { TextButton(onClick = { showDeleteDialog = false; onDeleteAccount() }) { Text("Удалить") } },
        dismissButton = { TextButton(onClick = { showDeleteDialog = false }) { Text("Отмена", color = c.textSecondary) } },
        title = { Text("Удалить аккаунт?", color = c.textPrimary) },
        text = { Text("Это действие нельзя отменить.", color = c.textSecondary) },
        containerColor = c.surface, titleContentColor = c.textPrimary, textContentColor = c.textSecondary
    )

    // Visibility depends entirely on updateMessage. Both outside tap and OK only call
    // onDismissUpdateMessage, so the dialog stays until the caller sets the message to null.
    if (updateMessage != null) AlertDialog(
        onDismissRequest = onDismissUpdateMessage,
        confirmButton = { TextButton(onClick = onDismissUpdateMessage) { Text("OK", color = c.accent) } },
        title = { Text("Обновления", color = c.textPrimary) },
        text = { Text(updateMessage, color = c.textSecondary) },
        containerColor = c.surface, titleContentColor = c.textPrimary, textContentColor = c.textSecondary
    )
}

/**
 * Small secondary-colour heading placed above a card, indented to line up with the card's content.
 */
@Composable
private fun CardTitle(title: String) {
    val c = getMsgColors()
    Text(
        title,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        color = c.textSecondary,
        modifier = Modifier.padding(start = 20.dp, bottom = 6.dp),
    )
}

/**
 * Full-width rounded, bordered card. The content lambda runs in ColumnScope, so rows passed in
 * stack vertically and can use weight.
 */
@Composable
private fun MsgCard(colors: MsgColors, content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(1.dp, colors.border),
    ) { content() }
}

/**
 * The leading glyph has a fixed precedence: a lettered badge for either external account, then the
 * email image, then a lettered initial, then the icon. With none of these set, only the spacer
 * precedes the text. The trailing status icon is always drawn from confirmed.
 */
@Composable
private fun ConfirmRow(
    colors: MsgColors,
    title: String,
    subtitle: String,
    confirmed: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
    icon: ImageVector? = null,
    isVk: Boolean = false,
    isYandex: Boolean = false,
    isEmail: Boolean = false,
    initial: String? = null,
) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // isVk wins over isYandex when both are set, because the colour and letter both test isVk
        // first.
        if (isVk || isYandex) {
            Box(
                Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Color(if (isVk) 0xFF0077FF else 0xFFFC3F1D)),
                contentAlignment = Alignment.Center
            ) { Text(if (isVk) "VK" else "Я", fontSize = 13.sp, color = Color.White, fontWeight = FontWeight.Bold) }
        } else if (isEmail) {
            Image(painterResource(R.drawable.ic_auth_email), null, Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)))
        } else if (initial != null) {
            Box(
                Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(colors.accentSoft),
                contentAlignment = Alignment.Center
            ) { Text(initial, fontSize = 15.sp, color = colors.accent, fontWeight = FontWeight.Bold) }
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(22.dp), tint = colors.accent)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, color = colors.textPrimary)
            Text(subtitle, fontSize = 12.sp, color = colors.textSecondary)
        }
        // Check mark with the online colour when confirmed, empty circle with the secondary colour
        // otherwise. Its content description changes with it for accessibility.
        Icon(
            if (confirmed) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            if (confirmed) "Подтверждено" else "Не подтверждено",
            Modifier.size(22.dp),
            tint = if (confirmed) colors.online else colors.textSecondary
        )
        // A blank label hides the button and its spacer entirely; callers pass "" to offer no
        // action.
        if (actionLabel.isNotBlank()) {
            Spacer(Modifier.width(6.dp))
            TextButton(onClick = onAction) {
                Text(actionLabel, color = colors.accent)
            }
        }
    }
}

/**
 * Full-width gradient banner that opens an external link. The banner and its inner button both
 * open it.
 */
@Composable
private fun VtbBanner() {
    val context = LocalContext.current
    // Any failure to start the view intent, such as no app able to handle the link, is swallowed,
    // so the tap simply does nothing.
    val open = {
        try {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://vtb.ru/l/x9c512hb")
                )
            )
        } catch (e: Throwable) { /* ignore */ }
    }
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(Color(0xFF002882), Color(0xFF0050E6)),
                ),
            )
            .clickable { open() }
            .padding(16.dp),
    ) {
        Column {
            Text(
                "Карта ВТБ для вас",
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Кэшбэк рублями на покупки и поездки • Оформить онлайн",
                color = Color(0xFFE3ECFF),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(12.dp))
            // The inner button has its own clickable, so a tap on it is handled there rather than
            // by the outer banner. Both paths call the same open().
            Box(
                Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White)
                    .clickable { open() }
                    .padding(horizontal = 18.dp, vertical = 9.dp)
            ) {
                Text(
                    "Подробнее",
                    color = Color(0xFF0050E6),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Centred square tile that opens an external link on tap. Start-up failures are swallowed the same
 * way as in the banner.
 */
@Composable
private fun VkButton() {
    val context = LocalContext.current
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF0077FF))
                .clickable {
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://vk.example/community")
                            )
                        )
                    } catch (e: Throwable) { /* ignore */ }
                },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painterResource(R.drawable.ic_vk),
                "VK",
                Modifier.size(30.dp),
            )
        }
    }
}

/**
 * Recursively sums file lengths under the app cache directory. This runs on the calling thread
 * during composition and on the clear tap.
 */
private fun cacheDirSize(context: Context): Long {
    fun size(file: File): Long = try {
        if (file.isDirectory) {
            // listFiles returns null when a directory cannot be read, which counts as 0. Any
            // exception inside a subtree also makes that subtree count as 0, so the total is a
            // lower bound.
            file.listFiles()?.sumOf { size(it) } ?: 0L
        } else file.length()
    } catch (e: Throwable) { 0L }
    return size(context.cacheDir)
}

/**
 * Deletes each child of the cache directory but keeps the directory itself. A failure partway
 * stops the loop silently, leaving what was not yet deleted, and the following size check shows
 * what remains.
 */
private fun clearAppCache(context: Context) {
    try {
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    } catch (e: Throwable) { /* ignore */ }
}

/**
 * Zero or negative sizes show as "0 МБ". At or above 1 MiB the value is shown with one decimal,
 * otherwise whole KiB. Locale.US fixes the decimal separator to a dot. Example: 5,242,880 bytes
 * gives "5.0 МБ"; 1,536 bytes gives kb 1.5, formatted as "2 КБ".
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0) return "0 МБ"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    return if (mb >= 1) "%.1f МБ".format(Locale.US, mb) else "%.0f КБ".format(Locale.US, kb)
}
