/*
 * The app's single screen host. onCreate builds the theme from Prefs and the lock state and hands
 * the content to MainActivityOnCreateTheme, starts the periodic update checks tied to the
 * activity's lifecycle, and reads the launching intent: an OAuth deep link (lanletro://…) or the
 * chat id of a tapped message notification (OPEN_CHAT), which appContent opens once signed in.
 * The activity also keeps the state that outlives a composition: the update manager, the voice
 * recorder and the address of the OAuth page in progress.
 */
package com.lanletro.messenger.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.service.VoiceRecorder
import com.lanletro.messenger.ui.theme.resolveColors
import com.lanletro.messenger.util.AppUpdateManager
import java.util.Calendar
import kotlinx.coroutines.launch

private const val TAG = "MainActivity"

/** Action of the intent a message notification or a conversation shortcut opens. */
private const val ACTION_OPEN_CHAT = "com.lanletro.messenger.OPEN_CHAT"

class MainActivity : FragmentActivity() {

    val vm: MessengerViewModel by viewModels()

    val updateManager by lazy { AppUpdateManager(this) }

    val recorder by lazy { VoiceRecorder(this) }

    /** Chat to open once signed in and listed; a snapshot state, so a new intent reaches the UI. */
    var pendingChatId by mutableStateOf<String?>(null)

    /** Address of the OAuth page open in OAuthWebActivity, null when none is. */
    private var oauthDialogUrl: String? = null

    fun setOauthDialogUrl(url: String?) { oauthDialogUrl = url }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = vm.repo.prefs
        val themeMode = mutableStateOf(prefs.themeMode)
        val locked = prefs.appLockEnabled && !prefs.appLockPin.isNullOrBlank()
        openChatFrom(intent)
        setContent {
            val colors = resolveColors(themeMode.value, Calendar.getInstance().get(Calendar.HOUR_OF_DAY), isSystemInDarkTheme())
            val scheme = if (colors.isDark) {
                darkColorScheme(primary = colors.accent, background = colors.bg, surface = colors.surface)
            } else {
                lightColorScheme(primary = colors.accent, background = colors.bg, surface = colors.surface)
            }
            MainActivityOnCreateTheme(scheme, colors, locked, prefs, this, vm, themeMode).Content()
        }
        lifecycleScope.launch { onCreateUpdateChecks(this@MainActivity) }
        onCreateOAuthDeepLink(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openChatFrom(intent)
        handleOAuthDeepLink(intent)
    }

    private fun openChatFrom(intent: Intent?) {
        if (intent?.action != ACTION_OPEN_CHAT) return
        intent.getStringExtra(NotificationHelper.EXTRA_CHAT_ID)?.let { pendingChatId = it }
    }

    /**
     * Takes the provider's redirect back to the app (lanletro://…?code=…&state=…&device_id=…, or
     * an access_token in the query or fragment); a path or host naming yandex means Yandex, any
     * other means VK, as in OAuthWebActivity.
     */
    fun handleOAuthDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "lanletro") return
        val value = uri.getQueryParameter("code")
            ?: uri.getQueryParameter("access_token")
            ?: uri.fragment?.substringAfter("access_token=", "")?.substringBefore("&")?.takeIf { it.isNotBlank() }
            ?: return
        val provider = if ("yandex" in uri.host.orEmpty() + uri.path.orEmpty()) "yandex" else "vk"
        setOauthDialogUrl(null)
        vm.oauthRedirect(provider, value, uri.getQueryParameter("device_id").orEmpty(), uri.getQueryParameter("state").orEmpty())
    }

    /** Opens [url] in OAuthWebActivity and hands its result to [onCode], or [onDismiss] when cancelled. */
    @Composable
    fun OAuthWebDialog(
        url: String,
        onCode: (provider: String, code: String, deviceId: String, state: String) -> Unit,
        onDismiss: () -> Unit,
    ) {
        val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val data = r.data
            if (r.resultCode == Activity.RESULT_OK && data != null) {
                onCode(
                    data.getStringExtra(OAuthWebActivity.RESULT_PROVIDER) ?: "vk",
                    data.getStringExtra(OAuthWebActivity.RESULT_VALUE).orEmpty(),
                    data.getStringExtra(OAuthWebActivity.RESULT_DEVICE_ID).orEmpty(),
                    data.getStringExtra(OAuthWebActivity.RESULT_STATE).orEmpty(),
                )
            } else onDismiss()
        }
        setOauthDialogUrl(url)
        oAuthWebLaunch(launcher, this, url)
    }
}
