/*
 * Loads the app's resources under Robolectric and checks that a string, a colour, a drawable and a
 * library string resolve by their R ids. A wrong id shows up as a wrong value or an exception.
 */
package com.lanletro.messenger

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The build's job: aapt links the app's resources under the ids the hand-written R.java holds. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appResourcesResolveByTheHandWrittenIds() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("Отправить", res.getString(R.string.send))
        assertEquals(0xFF000000.toInt(), res.getColor(R.color.black, null))
        // decodeResource returns null for a missing or undecodable image, which assertNotNull
        // catches.
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.ic_bookmark))
        assertEquals("Navigation menu", res.getString(androidx.compose.ui.R.string.navigation_menu))
    }
}
