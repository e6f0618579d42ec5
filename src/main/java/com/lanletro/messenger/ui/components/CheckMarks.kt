/*
 * Draws a message status mark on a canvas. When unchecked it is one tick in the inactive colour.
 * When checked it is two overlapping ticks in the active colour.
 */
package com.lanletro.messenger.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp

@Composable
fun CheckMarks(checked: Boolean, activeColor: Color, inactiveColor: Color) {
    val color = if (checked) activeColor else inactiveColor
    // The second tick spans from 0.55h to 1.5h, about 18dp at a 12dp height, so 20dp leaves room
    // for it.
    val width = if (checked) 20.dp else 12.dp

    Canvas(
        modifier = Modifier.size(width = width, height = 12.dp)
    ) {
        // The canvas height in pixels serves as the unit for every coordinate and for the line
        // width.
        val stroke = size.height
        // Draws one tick scaled to the canvas height, shifted right by offsetX
        fun tick(offsetX: Float) {
            val p1 = Offset(offsetX + stroke * 0.05f, stroke * 0.55f)
            val p2 = Offset(offsetX + stroke * 0.32f, stroke * 0.82f)
            val p3 = Offset(offsetX + stroke * 0.95f, stroke * 0.12f)
            drawLine(
                color = color,
                start = p1,
                end = p2,
                strokeWidth = stroke * 0.14f,
                cap = StrokeCap.Round
            )
            drawLine(
                color = color,
                start = p2,
                end = p3,
                strokeWidth = stroke * 0.14f,
                cap = StrokeCap.Round
            )
        }
        tick(0f)
        // Shifting by 0.55 of the height makes the second tick overlap the first.
        if (checked) tick(stroke * 0.55f)
    }
}
