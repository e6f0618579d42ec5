/*
 * Checks that contacts reach the list only through the device phone book, and that a contact row
 * opens a direct chat or starts a call. PhoneBook is registered under the contacts authority and
 * answers every query from its shared number list. The test fills that list after the contacts
 * screen opens, then taps sync. It then checks the opened chat against the server's members and
 * the call against the peer's socket event and the activity that starts.
 */
package com.lanletro.messenger.ui.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso.pressBackUnconditionally
import com.lanletro.messenger.call.CallManager
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device's phone book: the numbers of its contacts, as the contacts provider answers them. */
class PhoneBook : ContentProvider() {
    override fun onCreate() = true
    /**
     * Projection, selection and sort are ignored: every query gets one phone-number column with
     * one row per entry in numbers, in list order, and an empty list gives an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply { numbers.forEach { addRow(arrayOf(it)) } }
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    /**
     * Process-wide state shared by the provider and the test, so it is cleared before each launch
     * to drop numbers left from an earlier run.
     */
    companion object { val numbers = mutableListOf<String>() }
}

/** [people]: contacts synced from the phone book, and a chat or a call started from the list. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    /**
     * One server serves the whole class, so the test signs up fresh users rather than reusing
     * names from other tests.
     */
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun syncPhoneBookThenChatAndCall() {
        val me = server.signUp("Пётр")
        val rita = server.signUp("Рита")
        // Only Римма's socket is read up front; she is the one who later awaits the incoming-call
        // event.
        val rita2 = server.signUp("Римма").apply { socket }
        signInApp(me)
        // The provider and the contacts permission are set up before MainActivity launches, so the
        // sync reads this phone book.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        PhoneBook.numbers.clear()
        ActivityScenario.launch(MainActivity::class.java).use { s ->
            lateinit var activity: MainActivity
            s.onActivity { activity = it }
            compose.onNode(hasText("Контакты") and hasClickAction()).performClick()
            waitFor("Синхронизировать телефонную книгу")
            // The phone book gets two numbers, written as people write them (8…, spaces, brackets).
            val digits = rita.phone.removePrefix("+7")
            // Only the first two entries belong to users; "112" matches nobody and must add no
            // row. For a phone of +79161234567 the first entry is "8 (916) 1234567", which the
            // sync has to match to Рита.
            PhoneBook.numbers += listOf("8 (${digits.take(3)}) ${digits.drop(3)}", rita2.phone, "112")
            compose.onNode(hasText("Синхронизировать телефонную книгу")).performClick()
            waitFor("Рита")
            waitFor("Римма")
            compose.onNode(hasText("Рита")).performClick()
            // Both conditions are needed: the composer text shows the chat screen, and the active
            // id is what the server is then asked about.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Сообщение")).fetchSemanticsNodes().isNotEmpty() && activity.vm.activeChatId.value != null }
            val chat = me.call("GET", "chats/${activity.vm.activeChatId.value}").getJSONArray("members")
            assertEquals(setOf(me.id, rita.id), (0 until chat.length()).map { chat.getJSONObject(it).getString("id") }.toSet())

            pressBackUnconditionally()
            compose.onNode(hasText("Контакты") and hasClickAction()).performClick()
            waitFor("Римма")
            // Index 1 relies on Римма's row being second, after Рита's.
            compose.onAllNodes(hasContentDescription("Позвонить"))[1].performClick()
            val incoming = rita2.await("call:incoming") as JSONObject
            assertEquals(me.id, incoming.getString("fromUserId"))
            // The call screen is checked through the next activity the shadow recorded, not
            // through the UI.
            assertEquals("com.lanletro.messenger.ui.call.CallActivity",
                shadowOf(activity).nextStartedActivity.component?.className)
            // CallManager is used as a single object, so the call started here would otherwise
            // outlive the scenario.
            CallManager.hangup()
        }
    }
}
