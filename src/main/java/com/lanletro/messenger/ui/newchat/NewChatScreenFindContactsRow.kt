/*
 * Shows the find-contacts action, whose tap branches on whether READ_CONTACTS is currently
 * granted.
 */
package com.lanletro.messenger.ui.newchat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.lanletro.messenger.ui.theme.MsgColors

/** "Find friends from contacts" action row; asks for the contacts permission when it is missing. */
@Composable
internal fun LazyItemScope.NewChatScreenFindContactsRow(
    colors: MsgColors,
    context: Context,
    onFindContacts: () -> Unit,
    contactsPerm: ManagedActivityResultLauncher<String, Boolean>,
    showContacts: MutableState<Boolean>,
) {
  ActionRow(Icons.Default.Contacts, "Найти друзей из контактов", colors.textPrimary) {
    // The grant is checked on every tap and never cached, so a permission revoked in system
    // settings leads back to the request.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED) {
      // Set before onFindContacts runs, so the flag is already true when the callback acts.
      showContacts.value = true
      onFindContacts()
    } else {
      // This only starts the request. The granted or denied result goes to the launcher's own
      // callback, so this tap never opens contacts.
      contactsPerm.launch(Manifest.permission.READ_CONTACTS)
    }
  }
}
