/*
 * Reads the phone numbers of the device's contacts (only with READ_CONTACTS granted) and matches
 * them against the server's users through MessengerViewModel.matchContacts. Without the permission
 * the list is empty, which clears the matched contacts. The sync entry points of the contacts and
 * new-chat screens all run the same load.
 */
package com.lanletro.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadContacts(vm: MessengerViewModel) {
    val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
    val phones = if (!granted) emptyList() else withContext(Dispatchers.IO) {
        runCatching {
            contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null,
            )?.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }.getOrNull().orEmpty()
            // "+7 (999) 123-45-67" is sent as "+79991234567"
            .map { n -> n.trim().filterIndexed { i, ch -> ch.isDigit() || (i == 0 && ch == '+') } }
            .filter { it.count(Char::isDigit) >= 3 }.distinct()
    }
    vm.matchContacts(phones)
}

suspend fun MainActivity.syncContacts(vm: MessengerViewModel) = loadContacts(vm)

suspend fun MainActivity.syncNewDirectContacts(vm: MessengerViewModel) = loadContacts(vm)

suspend fun MainActivity.syncNewGroupContacts(vm: MessengerViewModel) = loadContacts(vm)

suspend fun MainActivity.syncNewChannelContacts(vm: MessengerViewModel) = loadContacts(vm)
