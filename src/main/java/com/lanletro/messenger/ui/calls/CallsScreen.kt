/*
 * The Calls tab: the local call log, newest first, where tapping a row calls the peer back with
 * the entry's kind (audio or video), and a contact picker opened from the header, where a row or
 * its phone icon places an audio call and the camera icon a video call. Back closes the picker,
 * otherwise leaves through onExit.
 */
package com.lanletro.messenger.ui.calls

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddIcCall
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanletro.messenger.data.model.CallLogEntry
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.ui.components.Avatar
import com.lanletro.messenger.ui.theme.MsgColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onPlaceCall and onPlaceVideoCall get the peer id and "audio" or "video".
 */
@Composable
fun CallsScreen(
    entries: List<CallLogEntry>,
    contacts: List<User>,
    onPlaceCall: (String, String) -> Unit,
    onPlaceVideoCall: (String, String) -> Unit,
    onExit: () -> Unit = {},
    colors: MsgColors,
) {
    // picking switches the whole screen between the call log (false) and the contact picker
    // (true). It is remembered only while the screen stays composed, so on each new entry the
    // screen opens on the log.
    var picking by remember { mutableStateOf(false) }
    // Back is consumed in both modes. With the picker open it only returns to the log; from the
    // log it goes to onExit, which does nothing by default.
    BackHandler { if (picking) picking = false else onExit() }
    // The Boolean is the video flag: the video handler passes true, the audio ones false.
    val onPick: (User, Boolean) -> Unit = { user, video ->
        picking = false
        if (video) onPlaceVideoCall(user.id, "video") else onPlaceCall(user.id, "audio")
    }

    Column(Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(if (picking) "Новый звонок" else "Звонки", color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            // The same header icon opens the picker and, shown as a close icon, shuts it again
            // without placing any call.
            Icon(
                if (picking) Icons.Default.Close else Icons.Default.AddIcCall,
                contentDescription = if (picking) "Закрыть" else "Новый звонок",
                modifier = Modifier.size(24.dp).clickable { picking = !picking },
                tint = colors.accent
            )
        }
        // The empty notice checks only the list being shown. With the picker open an empty call
        // log is ignored, and in the log an empty contact list is ignored.
        val empty = if (picking) contacts.isEmpty() else entries.isEmpty()
        if (empty) {
            Text(
                if (picking) "Контактов пока нет" else "Звонков пока нет",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.textSecondary,
                fontSize = 14.sp
            )
        }

        // callContent is built from the same entries list whose size and ids feed the log's
        // items() call below, so an index passed to it always refers to that list.
        val callContent = CallItemContent(entries, colors, onPlaceCall)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            if (picking) {
                // The key and content-type lookups read contacts by index and cast each item to
                // User, so they must get the same contacts list whose size sets the count.
                items(
                    contacts.size,
                    key = PickerItemKeyLookup({ (it as User).id }, contacts),
                    contentType = PickerItemContentTypeLookup(PickerNullContentType, contacts)
                ) { index ->
                    val user = contacts[index]
                    // Each handler holds onPick and this row's user. The row tap and the phone
                    // icon call onPick(user, false) and the camera icon calls onPick(user, true);
                    // onPick first sets picking to false, so the log is back when the call is
                    // placed.
                    PickerRow(
                        user,
                        onClick = PickerRowClick(onPick, user),
                        onCall = PickerCallClick(onPick, user),
                        onVideoCall = PickerVideoCallClick(onPick, user),
                        colors = colors
                    )
                }
            } else {
                // Log rows are keyed by CallLogEntry.id. Two entries with the same id would give
                // LazyColumn duplicate keys, which it rejects at runtime.
                items(
                    entries.size,
                    key = ItemKeyLookup({ (it as CallLogEntry).id }, entries),
                    contentType = ItemContentTypeLookup(NullContentType, entries),
                ) { index -> callContent(this, index) }
            }
            // The trailing 16 dp spacer is added in both modes, so the last row never sits flush
            // with the bottom edge.
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
}

/** One call-log row: avatar, name (red when missed), kind and time, and the kind's icon. */
@Composable
internal fun CallRow(entry: CallLogEntry, colors: MsgColors, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the tap target too.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar gets peerName even when it is blank; only the title text below falls back to
        // the no-name label.
        Avatar(entry.peerAvatarUrl, entry.peerName, placeholderColor = colors.accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.peerName.ifBlank { "Без имени" }, color = if (entry.missed) colors.danger else colors.textPrimary,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Missed takes precedence over direction: a missed entry reads as missed whatever
            // outgoing says. The video flag only changes the noun. Example: missed=true,
            // outgoing=true, video=true gives "Пропущенный видеозвонок".
            val kind = when {
                entry.missed -> "Пропущенный"
                entry.outgoing -> "Исходящий"
                else -> "Входящий"
            } + if (entry.video) " видеозвонок" else " звонок"
            // entry.at is taken as epoch milliseconds. The pattern shows day.month and
            // hours:minutes with no year, in the device's default locale and time zone.
            Text(
                kind + " · " + SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date(entry.at)),
                color = colors.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        // The kind icon has no click handler of its own, so a tap on it is handled by the row's
        // onClick.
        Icon(
            if (entry.video) Icons.Default.Videocam else Icons.Default.Call,
            contentDescription = "Перезвонить",
            modifier = Modifier.size(24.dp),
            tint = colors.accent
        )
    }
}

/** One picker row: a tap on the row or the phone icon calls by voice, the camera icon by video. */
@Composable
private fun PickerRow(user: User, onClick: () -> Unit, onCall: () -> Unit, onVideoCall: () -> Unit, colors: MsgColors) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null fullName gives the avatar an empty name, while the title text falls back to the
        // no-name label.
        Avatar(user.avatarUrl, user.fullName ?: "", isOnline = user.isOnline, onlineColor = colors.online, placeholderColor = colors.accent)
        Spacer(Modifier.width(12.dp))
        Text(user.fullName ?: "Без имени", modifier = Modifier.weight(1f), color = colors.textPrimary, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The icon's own clickable takes the tap before the row's. Both call onPick with false, so
        // either way the result is the same audio call.
        Icon(Icons.Default.Phone, contentDescription = "Позвонить", modifier = Modifier.size(24.dp).clickable(onClick = onCall), tint = colors.accent)
        Spacer(Modifier.width(16.dp))
        // In the picker, only this camera icon passes true to onPick.
        Icon(Icons.Default.Videocam, contentDescription = "Видеозвонок", modifier = Modifier.size(24.dp).clickable(onClick = onVideoCall), tint = colors.accent)
    }
}
