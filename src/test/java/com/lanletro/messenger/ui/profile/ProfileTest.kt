/*
 * Drives the profile and settings tab and checks each setting's effect outside the UI: on the
 * server's profile, in Prefs, in posted notifications, in files, toasts and started activities.
 * openProfile signs in, launches MainActivity, opens the tab and waits for its heading before the
 * test body runs. The click and field helpers scroll to a node first where they can, because the
 * settings screen is longer than the window. Some tests go on after the scenario closes,
 * relaunching the app or reading the server and disk to see what persisted.
 */
package com.lanletro.messenger.ui.profile

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.TestUser
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.util.Prefs
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.File

/** [profile]: the profile and settings screen and what its settings do to the app. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * The server is shared across tests, so usernames get time-based suffixes and the update tests
     * delete the offer they wrote.
     */
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Getters, so each use builds a fresh Prefs and reads the values stored at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = Prefs(app)

    /**
     * Matching is by substring, so a label found inside longer text also counts.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitFor(text: String) = waitFor(hasText(text, substring = true))
    private fun click(matcher: SemanticsMatcher) {
        waitFor(matcher and hasClickAction())
        // The first clickable match is taken, so screens with several matches depend on node
        // order.
        compose.onAllNodes(matcher and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun click(text: String) = click(hasText(text))
    /**
     * Limits a match to nodes inside a dialog, where the same label also appears on the screen
     * behind it.
     */
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction()).apply { runCatching { performScrollTo() } }
    /**
     * The app is idled before each check, and only the most recent toast is compared, so an
     * earlier toast with this text no longer counts once a newer one is shown.
     */
    private fun waitForToast(text: String) = compose.waitUntil(15_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == text }
    private fun profileOf(user: TestUser) = user.call("GET", "profile").getJSONObject("user")

    /** Signs [user] in, starts the app and opens the profile tab. */
    private fun openProfile(user: TestUser, body: (ActivityScenario<MainActivity>) -> Unit) {
        signInApp(user)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click(hasText("Профиль") and hasClickAction())
            waitFor("Профиль и настройки")
            body(scenario)
        }
    }

    @Test
    fun savesNameAboutUsernameAndRefusesATakenOne() {
        val other = server.signUp("Занятый")
        // The suffix keeps the name apart from names left by earlier runs on the shared server.
        val taken = "taken" + System.nanoTime() % 100000
        other.call("PUT", "profile", JSONObject().put("username", taken))
        val me = server.signUp("Игорь")
        val nick = "Nick" + System.nanoTime() % 100000
        openProfile(me) {
            field("Имя").performTextReplacement("Игорь Петров")
            // The entry starts with "@" and has capitals; the saved username is expected
            // lowercased and without the "@", e.g. "@Nick4821" becomes "nick4821".
            field("Имя пользователя").performTextReplacement("@$nick")
            field("О себе").performTextReplacement("Пишу тесты")
            click("Сохранить")
            waitForToast("Профиль успешно сохранён")
            field("Имя пользователя").performTextReplacement(taken)
            click("Сохранить")
            // A refused save leaves the server with the name saved before, which the checks after
            // the scenario confirm.
            waitForToast("Этот никнейм уже занят")
        }
        val saved = profileOf(me)
        assertEquals("Игорь Петров", saved.getString("full_name"))
        assertEquals("Пишу тесты", saved.getString("about"))
        assertEquals(nick.lowercase(), saved.getString("username"))
    }

    @Test
    fun changesTheAvatarFromAPickedImage() {
        val me = server.signUp("Кира")
        // Six hundred bytes of 0, 1, 2 and so on, wrapping after 255, so a change in any byte
        // shows in the comparison below.
        val image = File(app.cacheDir, "picked.png").apply { writeBytes(ByteArray(600) { it.toByte() }) }
        openProfile(me) { scenario ->
            click(hasContentDescription("Сменить фото"))
            // The device's part: the picker returns the chosen image.
            scenario.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
                shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            }
            waitForToast("Профиль успешно сохранён")
        }
        val url = profileOf(me).getString("avatar_url")
        // The avatar is fetched from the URL the server gives, so the check covers upload and
        // storage, not only the screen.
        val served = ServerRule.http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertTrue(served.contentEquals(ByteArray(600) { it.toByte() }))
    }

    @Test
    fun verifiesThePhoneAndTheEmailWithCodes() {
        // A sign-up without a code leaves the phone unverified.
        val phone = ServerRule.newPhone()
        // Signing up by phone and name alone, with no code, so the app is given a user whose phone
        // is not yet verified.
        val auth = server.call("POST", "auth/login", null, JSONObject().put("phone", phone).put("full_name", "Лев"))
        val me = TestUser(server, auth.getString("token"), auth.getJSONObject("user").getString("id"), phone, "Лев")
        val email = "lev${System.nanoTime()}@example.org"
        openProfile(me) {
            // The phone row's button comes first; once the phone is verified, the next such click
            // opens the email dialog.
            click("Подтвердить")
            click(inDialog("Получить код"))
            waitFor("Код из SMS")
            // The server reports the code it issued, so the test can answer as the user would.
            field("Код из SMS").performTextInput(server.code(phone))
            click(inDialog("Подтвердить"))
            waitForToast("Телефон подтверждён")
            click("Подтвердить")
            field("Email").performTextInput(email)
            click(inDialog("Получить код"))
            field("Код из письма").performTextInput(server.code(email))
            click(inDialog("Подтвердить"))
            waitFor(email)
            // The email shown and a change button in its row mean the email step finished.
            waitFor(hasText("Изменить") and hasClickAction())
        }
        val user = profileOf(me)
        assertTrue(user.getBoolean("phone_verified"))
        assertTrue(user.getBoolean("email_verified"))
    }

    @Test
    fun switchesTheThemeMode() {
        openProfile(server.signUp("Мария")) {
            // The first toggle is the theme switch; the label shows the mode's value, and Prefs
            // must hold the same value.
            click(isToggleable())
            waitFor(Prefs.THEME_NIGHT)
            assertEquals(Prefs.THEME_NIGHT, prefs.themeMode)
            click(isToggleable())
            waitFor(Prefs.THEME_DAY)
            assertEquals(Prefs.THEME_DAY, prefs.themeMode)
        }
    }

    @Test
    fun notificationsOffAndOn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = server.signUp("Нина")
        val peer = server.signUp("Олег")
        val chatId = peer.directChatWith(me.id)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads the text of every message in every posted notification that has a messaging style.
        fun texts() = shadowOf(manager).allNotifications.flatMap { n ->
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages.orEmpty().map { it.text.toString() }
        }
        openProfile(me) {
            // The second toggle turns notifications off and back on.
            val notifications = compose.onAllNodes(isToggleable())[1]
            notifications.performScrollTo().performClick()
            assertFalse(prefs.notificationsEnabled)
            peer.sendText(chatId, "пока тихо")
            notifications.performScrollTo().performClick()
            assertTrue(prefs.notificationsEnabled)
            peer.sendText(chatId, "снова слышно")
            // Seeing the second message shows notifications work again, so the absence of the
            // first one, checked after the scenario closes, means it was silenced, not delayed.
            compose.waitUntil(15_000) { "снова слышно" in texts() }
        }
        assertFalse("пока тихо" in texts())
    }

    @Test
    fun clearsTheCache() {
        // Two megabytes, so the cache size shown before clearing is not zero.
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(2 * 1024 * 1024)) }
        openProfile(server.signUp("Павел")) {
            waitFor("МБ • Нажмите для очистки")
            click("Очистить кэш")
            // The label is matched by substring, so "0 МБ" is only found once the size has dropped
            // to zero.
            waitFor("0 МБ • Нажмите для очистки")
        }
        assertFalse(junk.exists())
    }

    @Test
    fun appLockAsksForThePinAtTheNextStart() {
        val me = server.signUp("Раиса")
        openProfile(me) {
            // The third toggle turns the app lock on and off.
            val lockSwitch = compose.onAllNodes(isToggleable())[2]
            // Leaving the PIN dialog by back saves nothing and turns the switch off again.
            lockSwitch.performScrollTo().performClick()
            waitFor("Задайте PIN-код")
            pressBackUnconditionally()
            waitFor("Выключена")
            lockSwitch.performScrollTo().performClick()
            waitFor("Задайте PIN-код")
            field("PIN-код").performTextInput("123")
            click(inDialog("Сохранить"))
            // Three digits are refused with a toast and the dialog stays open for a new entry.
            waitForToast("Введите PIN-код из 4 цифр")
            field("PIN-код").performTextReplacement("1234")
            click(inDialog("Сохранить"))
            waitFor("Включена")
            // Leaving a PIN change the same way keeps the lock, and its switch, on.
            click("Сменить PIN-код")
            waitFor("Новый PIN-код")
            pressBackUnconditionally()
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Новый PIN-код")).fetchSemanticsNodes().isEmpty() }
            // Exactly one node with this text means the lock's label did not change, and it is not
            // shown twice.
            assertEquals(1, compose.onAllNodes(hasText("Включена")).fetchSemanticsNodes().size)
        }
        // The lock must persist, because the next start is checked with a fresh scenario.
        assertTrue(prefs.appLockEnabled)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Введите 4-значный PIN-код")
            // Four taps on "1" give a wrong PIN, which must be refused before the right one is
            // entered.
            repeat(4) { click("1") }
            waitFor("Неверный PIN-код, попробуйте снова")
            "1234".forEach { click(it.toString()) }
            // The chats tab appears only once the lock screen lets the user through.
            waitFor(hasText("Чаты") and hasClickAction())
        }
        // With a fingerprint enrolled, the next start asks for it and a match unlocks.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The prompt is created asynchronously, so its success is reported only after it
            // exists.
            compose.waitUntil(15_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitFor(hasText("Чаты") and hasClickAction())
        }
    }

    /** Offers version 62 (this build is 61) from the server's updates folder. */
    private fun offerUpdate(): File {
        val updates = File(server.dataDir, "updates")
        // The update's file name and content are arbitrary; what decides the install is the
        // package info set by downloadedApkIs.
        File(updates, "x.apk").writeBytes(ByteArray(4096) { 7 })
        File(updates, "version.json").writeText("""{"versionCode":62,"versionName":"1.0.61","apk":"x.apk"}""")
        return updates
    }

    /** What the package manager reads from the downloaded APK: its package and signature. */
    private fun downloadedApkIs(packageName: String) {
        val pm = shadowOf(app.packageManager)
        // The same signature goes on the installed app and on the downloaded archive, so only the
        // package name differs between the two update tests.
        val sig = arrayOf(Signature("30820122"))
        pm.getInternalMutablePackageInfo(app.packageName).signatures = sig
        // The path where the app is expected to save the download; the package manager shadow
        // answers for this exact path.
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "plus-messenger.apk")
        pm.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { this.packageName = packageName; signatures = sig })
    }

    @Test
    fun checksForUpdatesAndInstallsTheNewerOne() {
        // Deletes any offer left on the shared server, so the first check finds no update.
        File(server.dataDir, "updates/version.json").delete()
        openProfile(server.signUp("Семён")) {
            click("Проверить обновления")
            waitFor("Обновлений не найдено. У вас актуальная версия")
            click(inDialog("OK"))
            val updates = offerUpdate()
            try {
                downloadedApkIs(app.packageName)
                click("Проверить обновления")
                // The dialog shows versionName, not versionCode.
                waitFor("Доступно обновление 1.0.61")
                click("Обновить сейчас")
                var install: Intent? = null
                // Each call takes the next started activity off the shadow's queue, so the loop
                // keeps the first non-null one.
                compose.waitUntil(15_000) { install = shadowOf(app).nextStartedActivity; install != null }
                assertEquals(Intent.ACTION_VIEW, install!!.action)
                assertEquals("application/vnd.android.package-archive", install!!.type)
            } finally {
                // The offer is removed even when a check fails, so other tests on the shared
                // server see no update.
                File(updates, "version.json").delete()
            }
        }
    }

    @Test
    fun anUpdateFromAnotherPackageIsNotInstalled() {
        openProfile(server.signUp("Тимур")) {
            val updates = offerUpdate()
            try {
                // Same signature but another package name, so the install must be refused with an
                // error and no activity started.
                downloadedApkIs("com.example.other")
                click("Проверить обновления")
                click("Обновить сейчас")
                waitFor("Не удалось проверить подпись обновления")
                assertNull(shadowOf(app).nextStartedActivity)
            } finally {
                File(updates, "version.json").delete()
            }
        }
    }

    @Test
    fun unlinksVkAndYandex() {
        for (provider in listOf("vk", "yandex")) {
            // An account made by the provider's sign-in: the stand-in's authorize page answers with a token.
            val login = provider + System.nanoTime()
            // The authorize page is asked not to redirect, and the token is cut from its Location
            // header, from the text after "access_token=" up to the next "&".
            val page = "${server.url}authorize?client_id=$provider-local&redirect_uri=http://app/&response_type=token&login=$login"
            val redirect = ServerRule.http.newBuilder().followRedirects(false).build()
                .newCall(Request.Builder().url(page).build()).execute().use { it.header("Location")!! }
            val auth = server.call("POST", "auth/oauth", null,
                JSONObject().put("provider", provider).put("access_token", redirect.substringAfter("access_token=").substringBefore("&")))
            // No name on the device: the server's name in the field shows that the profile has loaded.
            val me = TestUser(server, auth.getString("token"), auth.getJSONObject("user").getString("id"), "", "")
            openProfile(me) {
                // Matching is exact, so "Привязан" does not also match "Не привязан".
                waitFor(hasText("Привязан"))
                click("Отвязать")
                compose.waitUntil(15_000) { compose.onAllNodes(hasText("Привязан")).fetchSemanticsNodes().isEmpty() }
            }
            assertFalse(profileOf(me).getBoolean("${provider}_linked"))
            openProfile(me) {
                // The login, used as the account's name, appears in the name field once the
                // profile has loaded from the server.
                waitFor(hasText(login) and hasSetTextAction())
                // After unlinking, both providers show as not linked, including the one this
                // account was made with.
                assertEquals(2, compose.onAllNodes(hasText("Не привязан")).fetchSemanticsNodes().size)
            }
        }
    }

    @Test
    fun logsOut() {
        openProfile(server.signUp("Ульяна")) {
            click("Выйти из аккаунта")
            waitFor("Вход в Lanletro")
        }
        // Logging out must also remove the stored token, not just show the sign-in screen.
        assertNull(prefs.token)
    }

    @Test
    fun deletesTheAccount() {
        val me = server.signUp("Фёдор")
        openProfile(me) {
            click("Удалить аккаунт")
            click(inDialog("Удалить"))
            waitFor("Вход в Lanletro")
        }
        assertNull(prefs.token)
        // Deleting the account leaves a file in the server's archives whose name starts with the
        // user's id.
        assertTrue(File(server.dataDir, "archives").list()!!.any { it.startsWith(me.id) })
        // The old token no longer works: the profile request must fail.
        assertTrue(runCatching { profileOf(me) }.isFailure)
    }
}
