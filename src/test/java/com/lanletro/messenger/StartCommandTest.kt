package com.lanletro.messenger

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.lanletro.messenger.testing.FreshApp
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: boots the app on its host, Robolectric, against the server stand-in
 * (or the server that messenger.server names), the way the launcher starts it, and writes a PNG of
 * what the screen shows to start.png in the repository's root.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartCommandTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val fresh = FreshApp()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startWritesThePngOfTheFirstScreen() {
        val png = File(System.getProperty("messenger.root") ?: ".", "start.png")
        png.delete()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Вход в Lanletro")).fetchSemanticsNodes().isNotEmpty() }
            lateinit var shot: Bitmap
            scenario.onActivity { activity ->
                val screen = activity.window.decorView
                shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(shot))
            }
            png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // a picture of the screen, not a blank one
            val colours = (0 until shot.height step 8).flatMap { y -> (0 until shot.width step 8).map { x -> shot.getPixel(x, y) } }.toSet()
            assertTrue(colours.size > 2)
        }
        assertTrue(png.length() > 0)
        println("start: wrote " + png.absolutePath)
    }
}
