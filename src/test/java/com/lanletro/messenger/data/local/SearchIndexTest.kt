/*
 * Checks SearchIndex on the test application. Two messages in different chats are indexed and then
 * searched: globally with searchAll, which returns hits, and within one chat with search, which
 * returns ids. The checks cover case ("встреча" finds "Встреча"), word prefixes, scoping to a
 * chat, and that UUIDs never match, whether whole or just their first dash-separated group.
 */
package com.lanletro.messenger.data.local

import com.lanletro.messenger.data.model.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

/** [data] the local message search: words of the text are found, ids are not words. */
@RunWith(RobolectricTestRunner::class)
class SearchIndexTest {
    @Test
    fun findsIndexedMessageByWordWithinItsChatButNeverByAnId() = runBlocking {
        val index = SearchIndex(RuntimeEnvironment.getApplication())
        val chat = UUID.randomUUID().toString()
        val other = UUID.randomUUID().toString()
        val meeting = Message(UUID.randomUUID().toString(), chat, UUID.randomUUID().toString(), text = "Встреча завтра в 10")
        index.indexAll(listOf(meeting, Message(UUID.randomUUID().toString(), other, meeting.senderId, text = "без встреч")))

        assertEquals(listOf(meeting.id), index.searchAll("встреча").map { it.messageId })
        // "завтр" is a prefix of "завтра", so matching works on word beginnings.
        assertEquals(listOf(meeting.id), index.search(chat, "завтр"))
        // Only the message in `other` is in scope, and it has no such word, so the meeting in
        // `chat` must not leak in.
        assertEquals(emptyList<String>(), index.search(other, "завтра"))
        for (id in listOf(meeting.id, chat, meeting.senderId)) {
            assertEquals(emptyList<SearchIndex.Hit>(), index.searchAll(id))
            assertEquals(emptyList<SearchIndex.Hit>(), index.searchAll(id.substringBefore('-')))
        }
    }
}
