/*
 * Renders the contact list screen and its search field, and hands every user action back to the
 * caller through callbacks. The only local state is the query text, which chooses whether the
 * caller's search results or saved contacts are listed and whether a phone-book sync prompt
 * appears. Each change to the query is passed on through onQuery, so the caller must refill
 * searchResults for it. Rows are drawn by ContactRow, which splits a tap between opening a chat
 * and placing a call.
 */
package com.lanletro.messenger.ui.contacts

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lanletro.messenger.data.model.User
import com.lanletro.messenger.ui.components.Avatar
import com.lanletro.messenger.ui.theme.MsgColors

/**
 * Holds no data of its own beyond the query, so contacts and searchResults must be recomposed in
 * by the caller whenever they change.
 */
@Composable
fun ContactsScreen(
    contacts: List<User>,
    searchResults: List<User>,
    isLoading: Boolean,
    onQuery: (String) -> Unit,
    onFindContacts: () -> Unit,
    onStartChat: (User) -> Unit,
    onCall: (User) -> Unit,
    onBack: () -> Unit = {},
    colors: MsgColors
) {
    // Kept with remember only, so the query survives recomposition but resets when the screen
    // leaves composition.
    var query by remember { mutableStateOf("") }
    val context = LocalContext.current
    // Телефонная книга читается только с разрешением READ_CONTACTS: без него сначала спрашиваем.
    val contactsPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) onFindContacts() }
    // Back first clears an active search, otherwise leaves the screen
    BackHandler { if (query.isNotEmpty()) { query = ""; onQuery("") } else onBack() }

    Column(Modifier.fillMaxSize().background(colors.bg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Контакты", color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
        }

        OutlinedTextField(
            value = query,
            onValueChange = { query = it; onQuery(it) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = { Text("Поиск") },
            leadingIcon = { Icon(Icons.Default.Search, null, tint = colors.textSecondary) },
            singleLine = true,
            shape = RoundedCornerShape(24.dp)
        )

        Spacer(Modifier.height(8.dp))
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp), color = colors.accent)
        // Whitespace counts as an empty query here: typing "  " still reports "  " through
        // onQuery, yet the prompt remains while contacts is empty.
        if (query.isBlank() && contacts.isEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Синхронизировать телефонную книгу",
                    modifier = Modifier.clickable {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
                            PackageManager.PERMISSION_GRANTED) onFindContacts() else contactsPerm.launch(Manifest.permission.READ_CONTACTS)
                    },
                    color = colors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // Uses the same blank test as the prompt, so a whitespace-only query lists contacts
        // instead of searchResults.
        val shown = if (query.isNotBlank()) searchResults else contacts

        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // User ids serve as item keys, so each list must not contain the same id twice;
            // Compose rejects duplicate keys in a lazy list.
            items(shown, key = { it.id }) { user ->
                ContactRow(user, onClick = { onStartChat(user) }, onCall = { onCall(user) }, colors = colors)
            }
            // Adds bottom space after the last row so it does not sit flush against the screen
            // edge.
            item { Spacer(Modifier.height(16.dp)) }
        }
    }
}

/**
 * Builds one row with an avatar, name, phone and call icon; a tap on the row reports onClick and a
 * tap on the icon reports onCall.
 */
@Composable
internal fun ContactRow(user: User, onClick: () -> Unit, onCall: () -> Unit, colors: MsgColors) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A missing name is passed as an empty string, leaving Avatar to handle that case itself.
        Avatar(
            user.avatarUrl,
            user.fullName ?: "",
            isOnline = user.isOnline,
            onlineColor = colors.online,
            placeholderColor = colors.accent
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Falls back to a fixed label when fullName is null, and cuts long names to one line
            // with an ellipsis.
            Text(user.fullName ?: "Без имени", color = colors.textPrimary, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Show the number with exactly one leading '+'
            Text(
                user.phone.let { p -> if (p == null || p.startsWith("+")) p.orEmpty() else "+$p" },
                color = colors.textSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        // Its own clickable sits inside the row's, so a tap on the icon runs onCall rather than
        // opening a chat.
        Icon(
            Icons.Default.Phone,
            contentDescription = "Позвонить",
            modifier = Modifier.size(24.dp).clickable(onClick = onCall),
            tint = colors.accent
        )
    }
}
