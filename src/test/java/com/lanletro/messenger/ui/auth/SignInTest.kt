package com.lanletro.messenger.ui.auth

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import com.lanletro.messenger.testing.FreshApp
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.ui.OAuthWebActivity
import com.lanletro.messenger.util.Prefs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** [sign-in]: phone, e-mail and flash-call codes, VK and Yandex through the web page and the deep link. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val fresh = FreshApp()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(15_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }
    private fun waitFor(text: String) = waitFor(hasText(text))
    /**
     * Waits first because performScrollTo fails at once on a missing node; then scrolls the button
     * into view and clicks it.
     */
    private fun click(text: String) {
        waitFor(hasText(text) and hasClickAction())
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }
    /**
     * Requiring the set-text action means only the input field found by its label takes the text,
     * not a button or heading with the same words.
     */
    private fun type(label: String, text: String) { waitFor(hasText(label) and hasSetTextAction()); compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text) }
    /**
     * A clickable Chats tab marks that sign-in has finished and the main screen with tabs is up.
     */
    private fun waitForChatList() = waitFor(hasText("Чаты") and hasClickAction())

    /** The provider's page: the authorize URL the app built, answered by the server's 302. */
    private fun authorize(url: String, login: String): String {
        // Redirects are turned off so each hop's Location header can be read instead of followed;
        // the !! fails the test if a hop answers without one.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        // One GET, closed by use, that yields only the redirect target.
        fun location(u: String) = http.newCall(Request.Builder().url(u).build()).execute().use { it.header("Location")!! }
        // The redirect_uri is the backend's callback, which bounces on to the app's lanletro:// link.
        return location(location("$url&login=$login"))
    }

    /**
     * Polls on the main thread through onActivity for a startActivityForResult request. Peeking
     * leaves the request queued for the later receiveResult, and the request must target
     * OAuthWebActivity.
     */
    private fun startedOAuthPage(scenario: ActivityScenario<MainActivity>): Intent {
        var started: Intent? = null
        compose.waitUntil(15_000) {
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            started != null
        }
        assertEquals(OAuthWebActivity::class.java.name, started!!.component!!.className)
        return started!!
    }

    @Test
    fun newUserSignsInWithPhoneCodeAndName() {
        // The flow below expects the name step, so this number must belong to no existing user.
        val phone = ServerRule.newPhone()
        ActivityScenario.launch(MainActivity::class.java).use {
            type("Номер телефона", phone)
            click("Получить код")
            type("Код", server.code(phone))
            click("Войти")
            type("Имя", "Дарья")
            click("Продолжить")
            waitForChatList()
        }
        val prefs = Prefs(app)
        assertNotNull(prefs.token)
        // The profile fetched with the saved token carries the typed name, so the name step
        // reached the server.
        assertEquals("Дарья", server.call("GET", "profile", prefs.token).getJSONObject("user").getString("full_name"))
    }

    @Test
    fun existingUserAfterAWrongCodeGoesStraightToChats() {
        val user = server.signUp("Ефим")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Asking for a code with the number still blank must bring up the validation message
            // while the form stays usable.
            click("Получить код")
            waitFor("Введите номер телефона")
            type("Номер телефона", user.phone)
            click("Получить код")
            waitFor("Код")
            val code = server.code(user.phone)
            // Guarantees a wrong code: if the server's code is 0000 the test types 1111, otherwise
            // it types 0000.
            type("Код", if (code == "0000") "1111" else "0000")
            click("Войти")
            waitFor("Неверный код. Попробуйте ещё раз")
            // Replacing instead of appending clears the wrong digits before the real code goes in.
            compose.onNode(hasText("Код") and hasSetTextAction()).performTextReplacement(code)
            click("Войти")
            // An existing user gets no name step and lands on the chat list after the correct
            // code.
            waitForChatList()
        }
        assertEquals(user.id, Prefs(app).userId)
    }

    @Test
    fun signsInWithAnEmailCode() {
        // nanoTime makes the address unique for each run against the shared server.
        val email = "u${System.nanoTime()}@example.org"
        ActivityScenario.launch(MainActivity::class.java).use {
            // Switches the form to the e-mail method, which brings up the e-mail field.
            click("Почта")
            type("Электронная почта", email)
            click("Получить код")
            type("Код", server.code(email))
            click("Войти")
            type("Имя", "Жанна")
            click("Продолжить")
            waitForChatList()
        }
        val me = server.call("GET", "profile", Prefs(app).token).getJSONObject("user")
        assertEquals(email, me.getString("email"))
    }

    @Test
    fun flashCallFillsTheCode() {
        // Granted before launch, because the flash-call flow watches the phone's call state.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val user = server.signUp("Зоя")
        ActivityScenario.launch(MainActivity::class.java).use {
            click("Звонок")
            type("Номер телефона", user.phone)
            click("Позвонить мне")
            waitFor("Код")
            val code = server.code(user.phone)
            // The device's part: the call rings from a number ending in the code.
            val telephony = app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // For a code of 1234, the ringing number is +74951231234; nothing is typed, so the app
            // must cut the code from the number's tail.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+7495123$code")
            // Waits for an input whose editable text equals the code exactly, which shows the app
            // filled it in by itself.
            waitFor(hasSetTextAction() and SemanticsMatcher.expectValue(SemanticsProperties.EditableText, androidx.compose.ui.text.AnnotatedString(code)))
            click("Войти")
            waitForChatList()
        }
        assertEquals(user.id, Prefs(app).userId)
    }

    @Test
    fun vkSignsInThroughTheWebPage() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click("Войти через VK")
            val page = startedOAuthPage(scenario)
            // A unique login on each run keeps provider accounts apart on the shared server.
            val redirect = authorize(page.getStringExtra(OAuthWebActivity.EXTRA_URL)!!, "vkuser${System.nanoTime()}")
            // The page's WebView sees the redirect; the activity turns it into its result.
            val web = Robolectric.buildActivity(OAuthWebActivity::class.java, page).setup().get()
            // The WebView sits as the first child of the content view's first child; this lookup
            // depends on that layout.
            val root = web.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            val view = root.getChildAt(0) as WebView
            // The sign-in page loads no plain-HTTP part into itself.
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.settings.mixedContentMode)
            // Handing the redirect to the page's WebViewClient must be intercepted (true), and it
            // must finish the page with RESULT_OK.
            assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, redirect))
            assertTrue(web.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
            // Delivers the page's result and data back to MainActivity, as the system does when
            // the page finishes.
            scenario.onActivity { shadowOf(it).receiveResult(page, shadowOf(web).resultCode, shadowOf(web).resultIntent) }
            waitForChatList()
        }
        assertNotNull(Prefs(app).token)
    }

    @Test
    fun yandexSignsInThroughTheDeepLink() {
        // A controller instead of ActivityScenario, so newIntent can reach the same running
        // instance and teardown is done by hand.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            click("Войти через Яндекс")
            val shadow = shadowOf(controller.get())
            // waitForIdle inside the poll lets the click's work run on the main thread before each
            // peek.
            compose.waitUntil(15_000) { compose.waitForIdle(); shadow.peekNextStartedActivityForResult() != null }
            val page = shadow.nextStartedActivityForResult.intent
            val redirect = authorize(page.getStringExtra(OAuthWebActivity.EXTRA_URL)!!, "ya${System.nanoTime()}")
            // The final hop must be the app's Yandex link with a code; the redirect is the failure
            // message so a mismatch shows the actual URL.
            assertTrue(redirect, redirect.startsWith("lanletro://oauth/yandex?code="))
            // The system hands the link to the running singleTop activity.
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
            waitForChatList()
        } finally {
            // No scenario owns this activity, so it is paused, stopped and destroyed here even
            // when a step above fails.
            controller.pause().stop().destroy()
        }
        assertNotNull(Prefs(app).token)
    }

    @Test
    fun vkDeepLinkAtAColdStartChecksTheState() {
        lateinit var redirect: String
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click("Войти через VK")
            // Only the redirect is kept; the scenario then closes, so the next launches are cold
            // starts.
            redirect = authorize(startedOAuthPage(scenario).getStringExtra(OAuthWebActivity.EXTRA_URL)!!, "vk${System.nanoTime()}")
        }
        // The app was closed meanwhile: the link starts it anew, with the verifier and state it kept.
        val foreign = Uri.parse(redirect).buildUpon().clearQuery().appendQueryParameter("code", "x")
            .appendQueryParameter("state", "forged").build()
        // The same link with its query replaced: code x and state forged, values the app never
        // issued. It must be rejected with a toast.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, foreign).setClass(app, MainActivity::class.java)).use {
            compose.waitUntil(15_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Не удалось подтвердить вход" }
        }
        // The genuine redirect, after the rejected one, still matches the state kept from the
        // first launch and signs in; a rejected link leaves that kept state usable.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).setClass(app, MainActivity::class.java)).use { waitForChatList() }
        assertNotNull(Prefs(app).token)
    }
}
