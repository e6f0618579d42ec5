/*
 * Draws one message of the chat list: a deleted placeholder, a centred system line, or a bubble
 * (own messages on the right in the bubble gradient, others on the left) with the forward and reply
 * headers, the body for its type (text, photo, voice, file, location), edit mark, time, read ticks
 * and reactions. Tap opens the photo, file or location; long press asks for the message's actions;
 * double tap reacts 👍; a swipe to the left replies. Incoming media also get a quick «В избранное».
 */
package com.lanletro.messenger.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.model.Message
import com.lanletro.messenger.ui.components.CheckMarks
import com.lanletro.messenger.ui.theme.msgColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * voicePosSec/voiceDurSec are the playing clip's position and length in seconds; they apply only
 * when playingVoiceId is this message. The marker of encrypted media travels in message.text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: Message,
    isMine: Boolean,
    bubbleGradient: List<Color>,
    myUserId: String,
    onSave: suspend (Message) -> Unit,
    playingVoiceId: String?,
    voicePosSec: Int,
    voiceDurSec: Int,
    voicePaused: Boolean,
    onReply: () -> Unit,
    onMsgAction: () -> Unit,
    onReact: () -> Unit,
    onPlayVoice: () -> Unit,
    onSeekVoice: (Int) -> Unit,
    onOpenLocation: (lat: Double, lon: Double) -> Unit,
    onOpenPhoto: (Message) -> Unit,
    onDownloadMedia: (url: String, name: String, mime: String, marker: String?) -> Unit,
    peerKey: String?,
    isHighlighted: Boolean = false,
) {
    val colors = msgColors
    val side = if (isMine) Arrangement.End else Arrangement.Start
    if (message.deleted || message.isDeletedForAll) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = side) { deletedMessagePlaceholder() }
        return
    }
    if (message.isSystem) {
        Text(
            message.text.orEmpty(),
            color = colors.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(8.dp),
        )
        return
    }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val meta = message.mediaMeta as? Map<*, *>
    val marker = message.text?.takeIf { it.startsWith(E2EECryptoManager.MEDIA_PREFIX) }
    val textColor = if (isMine) colors.bubbleOutText else colors.bubbleInText
    val subColor = textColor.copy(alpha = 0.7f)
    val fileName = meta?.get("name") as? String ?: message.text?.takeIf { marker == null } ?: "Файл"
    val fileMime = meta?.get("mime") as? String ?: "application/octet-stream"
    val dragX = remember(message.id) { mutableStateOf(0f) }
    val onTap: () -> Unit = {
        val url = message.mediaUrl
        val lat = message.latitude
        val lon = message.longitude
        when {
            message.isImage -> onOpenPhoto(message)
            message.type == "file" && url != null -> onDownloadMedia(url, fileName, fileMime, message.text)
            message.isLocation && lat != null && lon != null -> onOpenLocation(lat, lon)
        }
    }
    Row(
        Modifier.fillMaxWidth()
            .background(if (isHighlighted) colors.accent.copy(alpha = 0.18f) else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = side,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (isMine) Brush.linearGradient(bubbleGradient) else SolidColor(colors.bubbleIn))
                .pointerInput(message.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = { if (dragX.value < -100f) onReply(); dragX.value = 0f },
                    ) { _, dx -> dragX.value += dx }
                }
                .combinedClickable(onClick = onTap, onLongClick = onMsgAction, onDoubleClick = onReact)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            if (!isMine && !message.senderName.isNullOrBlank()) {
                Text(message.senderName, color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            message.forwardedFromName?.let {
                Text("Переслано от $it", color = subColor, fontSize = 12.sp, fontStyle = FontStyle.Italic)
            }
            if (message.replyTo != null) {
                Row(Modifier.padding(bottom = 4.dp)) {
                    Box(Modifier.width(2.dp).height(32.dp).background(if (isMine) textColor else colors.accent))
                    Spacer(Modifier.width(6.dp))
                    Column {
                        Text(message.replySender ?: "Ответ", color = if (isMine) textColor else colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        val replyBody = when (message.replyType) {
                            "image" -> "📷 Фото"
                            "voice" -> "🎤 Голосовое"
                            "location" -> "📍 Геопозиция"
                            "file" -> "📎 Файл"
                            else -> message.replyText.orEmpty()
                        }
                        // The quote of an encrypted message comes back sealed, and opens as the bubble's text does.
                        val replyShown by produceState(replyBody, replyBody, peerKey) { value = openText(replyBody, peerKey) }
                        Text(replyShown, color = subColor, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            when (message.type) {
                "image" -> {
                    val url = message.mediaUrl
                    val img by produceState<File?>(null, url, peerKey) {
                        value = url?.let { withContext(Dispatchers.IO) { fetchMessageImage(ctx, it, marker.orEmpty(), peerKey.orEmpty()) }?.file }
                    }
                    Box(Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                        val f = img
                        if (f != null) {
                            AsyncImage(model = f, contentDescription = "Фото", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                        } else {
                            CircularProgressIndicator(Modifier.size(24.dp), color = textColor)
                        }
                    }
                }
                "voice" -> {
                    val playing = playingVoiceId == message.id
                    val total = if (playing && voiceDurSec > 0) voiceDurSec else (meta?.get("durationSec") as? Number)?.toInt() ?: 0
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onPlayVoice) {
                            if (playing && !voicePaused) Icon(Icons.Default.Pause, "Пауза", tint = textColor)
                            else Icon(Icons.Default.PlayArrow, "Воспроизвести", tint = textColor)
                        }
                        Slider(
                            value = if (playing) voicePosSec.toFloat().coerceAtMost(total.toFloat()) else 0f,
                            onValueChange = { if (playing) onSeekVoice(it.toInt()) },
                            valueRange = 0f..total.coerceAtLeast(1).toFloat(),
                            modifier = Modifier.width(140.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(mmss(if (playing) voicePosSec else total), color = subColor, fontSize = 12.sp)
                    }
                }
                "file" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = textColor, modifier = Modifier.size(32.dp))
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(fileName, color = textColor, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            val size = (meta?.get("size") as? Number)?.toLong()
                            Text(
                                if (size != null) "${size / 1024} КБ · Открыть" else "Открыть",
                                color = subColor,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                "location" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.LocationOn, null, tint = textColor, modifier = Modifier.size(28.dp))
                        Spacer(Modifier.width(6.dp))
                        Column {
                            Text("Геопозиция", color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Text("%.5f, %.5f".format(message.latitude ?: 0.0, message.longitude ?: 0.0), color = subColor, fontSize = 12.sp)
                            Text("Открыть на карте", color = subColor, fontSize = 12.sp)
                        }
                    }
                }
                else -> {
                    // Text the list could not decrypt yet (the peer's key came later) is decrypted here.
                    val shown by produceState(message.text.orEmpty(), message.text, peerKey) {
                        value = openText(message.text.orEmpty(), peerKey)
                    }
                    Text(shown, color = textColor, fontSize = 15.sp)
                }
            }
            Row(Modifier.align(Alignment.End).padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                if (message.isEdited) Text("изменено ", color = subColor, fontSize = 11.sp)
                Text(message.timeLabel(), color = subColor, fontSize = 11.sp)
                if (isMine) {
                    Spacer(Modifier.width(4.dp))
                    CheckMarks(message.isMessageRead, activeColor = textColor, inactiveColor = subColor)
                }
            }
            val reactions = message.reactions.orEmpty().filterValues { it.isNotEmpty() }
            if (reactions.isNotEmpty()) {
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    reactions.forEach { (emoji, users) ->
                        Text(
                            "$emoji ${users.size}",
                            fontSize = 12.sp,
                            color = textColor,
                            modifier = Modifier.clip(RoundedCornerShape(10.dp))
                                .background(if (myUserId in users) colors.accent.copy(alpha = 0.35f) else Color.Black.copy(alpha = 0.12f))
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                        )
                    }
                }
            }
        }
        if (!isMine && (message.isImage || message.isVoice || message.type == "file")) {
            IconButton(
                onClick = { scope.launch { onSave(message) } },
                modifier = Modifier.semantics { contentDescription = "В избранное" },
            ) { bookmarkIcon() }
        }
    }
}

// Text the list could not decrypt yet (the peer's key came later) is opened with the chat's peer key.
private fun openText(t: String, peerKey: String?): String =
    if (t.startsWith(E2EECryptoManager.PREFIX) && peerKey != null) runCatching { AppContainer.crypto.decryptMessage(t, peerKey) }.getOrDefault(t) else t
