/*
 * Handles pinch and drag on a full-screen photo, writing into caller-owned scale and offset
 * states.
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Зум/пэн полноэкранного фото: масштаб в пределах 1..5, сдвиг только при увеличении.
suspend fun PointerInputScope.detectImageZoom(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    // For example, scale 4 with zoom 1.5 gives 6, which is clamped to 5. At scale 1 the pan is
    // dropped and the offset resets, which recentres the image.
    detectTransformGestures { _, pan, zoom, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 5f)
        offset.value =
            if (scale.value > 1f) offset.value + pan else Offset.Zero
    }
}
