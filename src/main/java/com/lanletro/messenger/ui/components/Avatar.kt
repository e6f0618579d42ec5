/*
 * Draws a circular avatar of the given size. When a URL is present, Coil loads the remote image
 * and crops it to a circle. Otherwise a coloured circle shows the name's first letter. A presence
 * dot can be added in the corner.
 */
package com.lanletro.messenger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun Avatar(
    url: String?,
    name: String?,
    size: Dp = 52.dp,
    isOnline: Boolean = false,
    onlineColor: Color = Color(0xFF22C55E),
    placeholderColor: Color = Color(0xFF2F80ED)
) {
    // A null name shows "?", "alice" shows "A", and a blank name trims to an empty string, so no
    // letter is drawn.
    val initial = (name ?: "?").trim().take(1).uppercase()
    // Adds a "t" query parameter derived from the URL so the image cache keys on it
    val cacheUrl =
        if (url.isNullOrBlank()) null
        else "$url${if (url.contains("?")) "&" else "?"}t=${url.hashCode()}"
    Box(modifier = Modifier.size(size)) {
        // This is true only when url is null or blank.
        if (cacheUrl.isNullOrBlank()) {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(placeholderColor),
                contentAlignment = Alignment.Center
            ) {
                // At the default 52dp the letter is 52 / 2.4 ≈ 21.7sp.
                Text(
                    text = initial,
                    color = Color.White,
                    fontSize = (size.value / 2.4f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        } else {
            AsyncImage(
                model = cacheUrl,
                contentDescription = name,
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        }

        // The dot is declared last, so it draws over the picture. At 52dp it is 52 / 3.4 ≈ 15.3dp
        // wide.
        if (isOnline) {
            Box(
                modifier = Modifier
                    .size((size.value / 3.4f).dp)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(onlineColor)
            )
        }
    }
}
