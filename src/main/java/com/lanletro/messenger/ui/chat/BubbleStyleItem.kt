/*
 * Lets the user pick the colour of their outgoing message bubbles from a grid of gradient presets,
 * or fall back to the theme's default. The shared bubbleKey state holds the choice, with null
 * meaning the default. Every preset cell and the default row compare against it to draw a thicker
 * accent border and a check mark. Each pick sets that state first and then saves the same key
 * through prefs.setBubbleStyle, keyed by scope and isDark.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanletro.messenger.ui.theme.MsgColors
import com.lanletro.messenger.util.Prefs

/**
 * Секция «Цвет моих сообщений».
 */
class BubbleStyleItem(
    private val colors: MsgColors,
    private val prefs: Prefs,
    private val scope: String?,
    private val isDark: Boolean,
    private val bubbleKey: MutableState<String?>,
) {
    /**
     * Content is a member extension, so a caller needs both an instance of this class and a
     * LazyItemScope receiver, for example inside a lazy list's item block via with(item).
     */
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(4.dp))
        Text("Цвет моих сообщений", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // Палитра пресетов по 6 в ряду, ячейка фиксированной ширины 56dp (круг 46dp + подпись).
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked(6) splits the presets into rows of at most six, so 14 presets give rows of
            // 6, 6 and 2, and the short last row keeps its cells at the left.
            for (row in BUBBLE_PRESETS.chunked(6)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (p in row) {
                        val sel = bubbleKey.value == p.key
                        // The lambda is remembered against the preset and the prefs, scope and
                        // isDark it captures, so it is rebuilt whenever any of them changes.
                        val onPick = remember(p, prefs, scope, isDark) {
                            { bubbleKey.value = p.key; prefs.setBubbleStyle(scope, isDark, p.key) }
                        }
                        Column(Modifier.width(56.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(
                                Modifier.size(46.dp).clip(CircleShape)
                                    .background(Brush.linearGradient(p.colors))
                                    .border(if (sel) 3.dp else 1.dp, if (sel) colors.accent else colors.border, CircleShape)
                                    .semantics { contentDescription = p.title }
                                    .clickable(onClick = onPick),
                                contentAlignment = Alignment.Center
                            ) { if (sel) Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = Color.White) }
                            Spacer(Modifier.height(3.dp))
                            // With 9sp text and an 11sp line height the label takes at most 22sp
                            // of height, and longer titles are cut after the second line within
                            // the 56dp cell.
                            Text(p.title, color = colors.textSecondary, fontSize = 9.sp, lineHeight = 11.sp,
                                maxLines = 2)
                        }
                    }
                }
            }
            val defSel = bubbleKey.value == null
            // Choosing the default stores null both in the state and in prefs, which is what makes
            // defSel true.
            val onDefault = remember(prefs, scope, isDark) {
                { bubbleKey.value = null; prefs.setBubbleStyle(scope, isDark, null) }
            }
            // clip comes before background and clickable so the ripple stays inside the rounded
            // corners, and padding comes after clickable so the whole padded row responds to taps.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.surface)
                    .clickable(onClick = onDefault).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(28.dp).clip(CircleShape)
                        .background(Brush.linearGradient(listOf(colors.bubbleOut, colors.bubbleOutEnd)))
                        .border(if (defSel) 3.dp else 1.dp, if (defSel) colors.accent else colors.border, CircleShape)
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives the label the remaining width, which pushes the check mark to
                // the row's right end.
                Text("Цвет темы (по умолчанию)", color = colors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                if (defSel) Icon(Icons.Default.Check, null, tint = colors.accent)
            }
        }
    }
}
