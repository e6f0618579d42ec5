/*
 * Robolectric tests of a chat's appearance, run with native graphics on a fixed 400×800 dp mdpi
 * screen so real pixels can be read from the window. `inChats` seeds the server, sets the theme
 * mode, launches the app and opens the first chat. Each test then works the «Тема и обои» screen
 * and checks two things: the raw keys written to the app's SharedPreferences, and colours sampled
 * from the drawn window. Keys follow one pattern: `wp` (wallpaper), `wpi` (photo path), `wdim`,
 * `wblur` and `bc` (bubble colour), then `light` or `dark`, then a chat id or `global`. The
 * `apply_to_all_appearance` flag decides whether choices go to the chat or to all chats.
 */
package com.lanletro.messenger.ui.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import com.lanletro.messenger.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** [theme]: a chat's wallpaper and bubble colour, picked in «Тема и обои» and drawn in the chat. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class ChatThemeTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Set inside `inChats` before `body` runs; `pixelBy` needs it to reach the activity's window.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads the preference file directly, not through Prefs, so the tests check the exact key
     * names and stored types.
     */
    private val stored: Map<String, *> get() = app.getSharedPreferences("messenger_prefs", Context.MODE_PRIVATE).all

    /**
     * Waits 20 seconds here, longer than the other files, and takes any matcher rather than just
     * text.
     */
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(20_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in with chats from [peers] (each sent «привет от …», and I answered «моё»); opens the first. */
    private fun inChats(mode: String, vararg peers: String, body: (List<String>) -> Unit) {
        val me = server.signUp("Мария")
        val ids = peers.map { name ->
            val peer = server.signUp(name)
            peer.directChatWith(me.id).also { peer.sendText(it, "привет от $name"); me.sendText(it, "моё") }
        }
        signInApp(me)
        Prefs(app).themeMode = mode
        ActivityScenario.launch(MainActivity::class.java).use {
            scenario = it
            openChat(peers[0])
            body(ids)
        }
    }

    private fun openChat(name: String) {
        // Requiring a click action picks the list row rather than some other node with the same
        // name.
        waitFor(hasText(name) and hasClickAction())
        compose.onNode(hasText(name) and hasClickAction()).performClick()
        waitFor(hasText("привет от $name"))
    }

    private fun openTheme() {
        compose.onNodeWithContentDescription("Меню чата").performClick()
        compose.onNodeWithText("Тема и обои").performClick()
        waitFor(hasText("Тема и обои чата"))
    }

    /** Opens a built-in wallpaper of the first category in the viewer. */
    private fun preview(title: String) {
        // The first scrollable node is the theme screen's list; it is scrolled until the title is
        // composed, so the click can find it.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(title))
        compose.onNodeWithText(title).performClick()
        waitFor(hasContentDescription("Применить"))
    }

    /**
     * "Apply" asks for the scope, "only this chat" or "apply to all"; picking one returns to the
     * theme screen.
     */
    private fun apply(choice: String) {
        compose.onNodeWithContentDescription("Применить").performClick()
        compose.onNodeWithText(choice).performClick()
        waitFor(hasText("Тема и обои чата"))
    }

    private fun backToChat(name: String) {
        compose.onNodeWithContentDescription("Назад").performClick()
        waitFor(hasText("привет от $name"))
    }

    private fun solid(name: String) {
        compose.onNodeWithText("Сплошной цвет").performClick()
        // Only swatches inside the dialog are matched, so a same-named swatch elsewhere on the
        // screen is not picked.
        compose.onNode(hasContentDescription(name) and hasAnyAncestor(isDialog())).performClick()
    }

    /** The screen's pixel right of a message, or [dx] px right of its bubble's left edge. */
    private fun pixelBy(text: String, dx: Int? = null): Color {
        val b = compose.onNodeWithText(text).fetchSemanticsNode().boundsInWindow
        // The window drawn as the device would (the signed-in screen does not commit frames to captureToImage).
        lateinit var shot: Bitmap
        scenario.onActivity { a ->
            val v = a.window.decorView
            shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        // Without `dx` the sample sits 3 px from the window's right edge, beside the message, on
        // the wallpaper. With `dx = 4` it is 4 px inside the left edge of the text node's bounds.
        // On mdpi, window coordinates and bitmap pixels coincide.
        val x = dx?.let { b.left.toInt() + it } ?: (shot.width - 3)
        return Color(shot.getPixel(x, b.center.y.toInt()))
    }

    /**
     * Matches the sliders by their SetProgress action, with no label needed.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    /**
     * Composites black at alpha `dim` over the colour. Example: with dim 0.5 over 0xFFEAF1FF, the
     * red channel goes from 0xEA/255 ≈ 0.918 to ≈ 0.459. The default 0.25 is what the checks
     * expect when no dim was set.
     */
    private fun dimmed(argb: Long, dim: Float = 0.25f) = Color.Black.copy(alpha = dim).compositeOver(Color(argb))

    /** Each channel of [c] lies between those of [a] and [b], give or take 3/255. */
    private fun between(c: Color, a: Color, b: Color = a) = listOf(
        Triple(c.red, a.red, b.red), Triple(c.green, a.green, b.green), Triple(c.blue, a.blue, b.blue),
    ).all { (v, x, y) -> v >= minOf(x, y) - 0.012f && v <= maxOf(x, y) + 0.012f }

    @Test
    fun presetForThisChatIsDrawnBehindTheMessages() = inChats(Prefs.THEME_DAY, "Пётр") { (chat) ->
        openTheme()
        preview("Переливы MAX")
        // The viewer's dim slider is set to 0.5 before applying, and is saved with the chat's
        // choice.
        compose.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        apply("Только этот чат")
        assertEquals("fav_max", stored["wp_light_$chat"])
        assertEquals(0.5f, stored["wdim_light_$chat"] as Float, 0.01f)
        // A choice for one chat writes nothing under the global key.
        assertNull(stored["wp_light_global"])
        backToChat("Пётр")
        val px = pixelBy("привет от Пётр")
        // The sampled pixel must fall between the two preset colours, each dimmed by 0.5.
        assertTrue("$px", between(px, dimmed(0xFFEAF1FF, 0.5f), dimmed(0xFFD6E4FF, 0.5f)))
    }

    @Test
    fun solidColourIsDrawnBehindTheMessages() = inChats(Prefs.THEME_DAY, "Пётр") { (chat) ->
        openTheme()
        solid("Небесный")
        // A solid colour is stored as `solidc_` plus its lowercase ARGB hex, the same value drawn
        // here at the default dim.
        assertEquals("solidc_ffdcebff", stored["wp_light_$chat"])
        backToChat("Пётр")
        assertTrue(between(pixelBy("привет от Пётр"), dimmed(0xFFDCEBFF)))
    }

    @Test
    fun ownPhotoWithDimAndBlurThenASolidColourReplacesIt() = inChats(Prefs.THEME_DAY, "Пётр") { (chat) ->
        val photo = File(app.filesDir, "red.png").apply {
            // A 64×64 pure red PNG, so any pixel of the drawn photo has one known colour.
            val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.RED) }
            outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        openTheme()
        compose.onNodeWithText("Своё фото").performClick()
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        waitFor(hasContentDescription("Применить"))
        apply("Только этот чат")
        val copy = File(stored["wpi_light_$chat"] as String)
        // The app stores a path to its own copy, kept in a `chat_wallpapers` directory.
        assertTrue(copy.exists() && copy.parentFile!!.name == "chat_wallpapers")
        // The sliders show once a photo is set, and save as they move.
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("Размытие"))
        val sliders = compose.onAllNodes(slider)
        // In order, the first slider is the dim and the second the blur; each saves as soon as it
        // moves, with no apply step.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(0.6f, stored["wdim_light_$chat"] as Float, 0.01f)
        assertEquals(0.5f, stored["wblur_light_$chat"] as Float, 0.01f)
        backToChat("Пётр")
        // The photo (loaded in the background), darkened by 0.6.
        compose.waitUntil(10_000) { between(pixelBy("привет от Пётр"), dimmed(0xFFFF0000, 0.6f)) }

        openTheme()
        solid("Небесный")
        // Picking a solid colour removes the chat's photo path, but the 0.6 dim stays and darkens
        // the new colour too.
        assertNull(stored["wpi_light_$chat"])
        backToChat("Пётр")
        assertTrue(between(pixelBy("привет от Пётр"), dimmed(0xFFDCEBFF, 0.6f)))
    }

    @Test
    fun bubbleColourPaintsMyMessages() = inChats(Prefs.THEME_DAY, "Пётр") { (chat) ->
        val before = pixelBy("моё", 4)
        openTheme()
        // The description appears on more than one node; the first is the swatch on the theme
        // screen.
        compose.onAllNodesWithContentDescription("Изумрудный").onFirst().performClick()
        assertEquals("emerald", stored["bc_light_$chat"])
        backToChat("Пётр")
        val px = pixelBy("моё", 4)
        // The new pixel differs from before and lies between the two greens.
        assertTrue("$before -> $px", px != before && between(px, Color(0xFF10B981), Color(0xFF047857)))
    }

    @Test
    fun applyToAllChatsVersusOnlyThisChat() = inChats(Prefs.THEME_DAY, "Пётр", "Ольга") { (a, b) ->
        openTheme()
        solid("Небесный")
        preview("Переливы MAX")
        // Applying to all moves the choice to the global key, drops the chat's own solid colour
        // and turns the flag on.
        apply("Применить ко всем")
        // The chat's own choice gives way to the one for all chats.
        assertEquals("fav_max", stored["wp_light_global"])
        assertNull(stored["wp_light_$a"])
        assertEquals(true, stored["apply_to_all_appearance"])
        backToChat("Пётр")
        compose.onNodeWithContentDescription("Назад").performClick()
        openChat("Ольга")
        // The other chat, with no choice of its own, shows the global preset at the default dim.
        assertTrue(between(pixelBy("привет от Ольга"), dimmed(0xFFEAF1FF), dimmed(0xFFD6E4FF)))
        openTheme()
        preview("Дудлы мессенджера")
        apply("Только этот чат")
        // A later choice for one chat goes under that chat's key, leaving the global one and the
        // first chat untouched.
        assertEquals("fav_doodles", stored["wp_light_$b"])
        assertEquals("fav_max", stored["wp_light_global"])
        assertNull(stored["wp_light_$a"])
    }

    @Test
    fun lightAndDarkThemeKeepSeparateChoices() = inChats(Prefs.THEME_NIGHT, "Пётр") { (chat) ->
        openTheme()
        solid("Небесный")
        // In night mode, choices are saved under the `dark` keys.
        assertEquals("solidc_ffdcebff", stored["wp_dark_$chat"])
        preview("Переливы MAX")
        // The viewer previews and saves the day look after «Дневной вид».
        compose.onNodeWithContentDescription("Дневной вид").performClick()
        compose.onNodeWithContentDescription("Цвет моих сообщений").performClick()
        compose.onAllNodesWithContentDescription("Изумрудный").onLast().performClick()
        apply("Только этот чат")
        assertEquals("fav_max", stored["wp_light_$chat"])
        assertEquals("emerald", stored["bc_light_$chat"])
        assertEquals("solidc_ffdcebff", stored["wp_dark_$chat"])
        assertNull(stored["bc_dark_$chat"])
        backToChat("Пётр")
        // The chat, still in night mode, keeps drawing the dark solid colour.
        assertTrue(between(pixelBy("привет от Пётр"), dimmed(0xFFDCEBFF)))
    }

    @Test
    fun switchForAllChatsSendsTheScreensChoicesToEveryChatUntilTurnedOff() = inChats(Prefs.THEME_DAY, "Пётр", "Ольга") { (a, b) ->
        openTheme()
        // The switch turns the flag on, so the next choice is saved under the global key instead
        // of the chat's.
        compose.onNode(isToggleable()).performClick()
        solid("Небесный")
        assertEquals("solidc_ffdcebff", stored["wp_light_global"])
        assertNull(stored["wp_light_$a"])
        compose.onNode(isToggleable()).performClick()
        assertEquals(false, stored["apply_to_all_appearance"])
        solid("Мятный")
        // With the switch off, choices go to the chat again, here the mint colour's hex; the
        // global sky colour stays.
        assertEquals("solidc_ffddf5ec", stored["wp_light_$a"])
        assertEquals("solidc_ffdcebff", stored["wp_light_global"])
        backToChat("Пётр")
        assertTrue(between(pixelBy("привет от Пётр"), dimmed(0xFFDDF5EC)))
        compose.onNodeWithContentDescription("Назад").performClick()
        openChat("Ольга")
        // The second chat, with no key of its own, falls back to the global colour.
        assertTrue(between(pixelBy("привет от Ольга"), dimmed(0xFFDCEBFF)))
        assertNull(stored["wp_light_$b"])
    }
}
