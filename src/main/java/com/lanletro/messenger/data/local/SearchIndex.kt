/*
 * Keeps a searchable copy of plain-text chat messages in a separate SQLite database and answers
 * word queries against it. The writers, index and indexAll, skip unusable messages and replace any
 * existing row for the same id. The readers, search and searchAll, turn the user's text into a
 * match expression through buildMatchQuery. All work runs on Dispatchers.IO through one shared
 * helper, and failures are logged or swallowed, so callers get empty results instead of
 * exceptions.
 */
package com.lanletro.messenger.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.lanletro.messenger.crypto.E2EECryptoManager
import com.lanletro.messenger.data.model.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-text search index for chat messages, backed by a SQLite FTS4 virtual
 * table kept in its own database.
 *
 *  - All messages are indexed as (msg_id, chat_id, body) triples.
 *  - [search] runs inside the per-chat scope (chat_id=?); [searchAll]
 *    searches across all chats.
 *  - Every query token is matched as a prefix.
 */
class SearchIndex(context: Context) {

    /**
     * The database opens lazily on the first readableDatabase or writableDatabase access. The
     * application context is used so the helper does not keep a shorter-lived Context alive.
     */
    private val helper: SQLiteOpenHelper = object : SQLiteOpenHelper(
        context.applicationContext,
        DB_NAME,
        null,
        DB_VERSION,
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE VIRTUAL TABLE IF NOT EXISTS message_fts USING fts4(" +
                    "msg_id, chat_id, body, tokenize=unicode61)",
            )
        }

        // A version bump throws away every indexed row, so the index stays empty until messages
        // are fed through index or indexAll again.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS message_fts")
            onCreate(db)
        }
    }

    suspend fun index(msg: Message): Unit = withContext(Dispatchers.IO) {
        // The trimmed text is what gets stored, so "  hi  " is indexed as "hi", and a null or
        // all-whitespace body is never indexed.
        val text = msg.text?.trim().orEmpty()
        if (text.isEmpty()) return@withContext
        // Skip bodies carrying an enc:v1: / encm:v1: prefix.
        if (text.startsWith(E2EECryptoManager.PREFIX) || text.startsWith(E2EECryptoManager.MEDIA_PREFIX)) return@withContext
        // Only messages with a non-blank id that does not start with tmp- are indexed.
        if (msg.id.isBlank() || msg.id.startsWith("tmp-")) return@withContext
        try {
            val db = helper.writableDatabase
            db.beginTransaction()
            try {
                // FTS4 tables have no unique key, so the old row for this id is deleted first.
                // Without this, re-indexing an edited message would leave two rows and duplicate
                // search hits.
                db.delete("message_fts", "msg_id=?", arrayOf(msg.id))
                db.insert("message_fts", null, ContentValues().apply {
                    put("msg_id", msg.id)
                    put("chat_id", msg.chatId)
                    put("body", text)
                })
                // The delete and the insert commit together. If the insert throws, the transaction
                // ends unmarked and the old row is kept.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } catch (e: Throwable) {
            Log.w(TAG, "index failed", e)
        }
    }

    suspend fun indexAll(messages: List<Message>) {
        withContext(Dispatchers.IO) {
            if (messages.isEmpty()) return@withContext
            try {
                val db = helper.writableDatabase
                // One transaction covers the whole batch, but a failure on any message rolls back
                // every message in the list.
                db.beginTransaction()
                try {
                    for (msg in messages) {
                        val text = msg.text?.trim().orEmpty()
                        if (text.isEmpty()) continue
                        if (text.startsWith(E2EECryptoManager.PREFIX) || text.startsWith(E2EECryptoManager.MEDIA_PREFIX)) continue
                        if (msg.id.isBlank() || msg.id.startsWith("tmp-")) continue
                        db.delete("message_fts", "msg_id=?", arrayOf(msg.id))
                        db.insert("message_fts", null, ContentValues().apply {
                            put("msg_id", msg.id)
                            put("chat_id", msg.chatId)
                            put("body", text)
                        })
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            } catch (e: Throwable) {
                Log.w(TAG, "indexAll failed", e)
            }
        }
    }

    suspend fun search(
        chatId: String,
        query: String,
        limit: Int = 200,
    ): List<String> = withContext(Dispatchers.IO) {
        val match = buildMatchQuery(query) ?: return@withContext emptyList()
        try {
            val out = mutableListOf<String>()
            // There is no ORDER BY, so SQLite decides which matching rows fill the limit, not
            // recency or relevance.
            helper.readableDatabase.rawQuery(
                "SELECT msg_id FROM message_fts " +
                    "WHERE body MATCH ? AND chat_id = ? " +
                    "LIMIT ?",
                arrayOf(match, chatId, limit.toString()),
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    out.add(cursor.getString(0))
                }
            }
            out
        } catch (e: Throwable) {
            Log.w(TAG, "search failed", e)
            emptyList()
        }
    }

    /**
     * A (msg_id, chat_id, body) triple matching a cross-chat query.
     */
    data class Hit(val messageId: String, val chatId: String, val body: String)

    suspend fun searchAll(query: String, limit: Int = 100): List<Hit> =
        withContext(Dispatchers.IO) {
            /**
             * A query made only of punctuation yields null and returns an empty list without
             * opening the database.
             */
            val match = buildMatchQuery(query) ?: return@withContext emptyList()
            try {
                val out = mutableListOf<Hit>()
                helper.readableDatabase.rawQuery(
                    "SELECT msg_id, chat_id, body FROM message_fts " +
                        "WHERE body MATCH ? " +
                        "LIMIT ?",
                    arrayOf(match, limit.toString()),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        out.add(
                            Hit(
                                messageId = cursor.getString(0),
                                chatId = cursor.getString(1),
                                body = cursor.getString(2),
                            ),
                        )
                    }
                }
                out
            } catch (e: Throwable) {
                Log.w(TAG, "searchAll failed", e)
                emptyList()
            }
        }

    suspend fun remove(messageId: String): Unit = withContext(Dispatchers.IO) {
        try {
            // Failures in remove, clearChat and clearAll are swallowed without logging, so a
            // failed delete leaves the row searchable with no trace.
            helper.writableDatabase.delete("message_fts", "msg_id=?", arrayOf(messageId))
        } catch (_: Throwable) {}
    }

    suspend fun clearChat(chatId: String): Unit = withContext(Dispatchers.IO) {
        try {
            helper.writableDatabase.delete("message_fts", "chat_id=?", arrayOf(chatId))
        } catch (_: Throwable) {}
    }

    suspend fun clearAll(): Unit = withContext(Dispatchers.IO) {
        try {
            // A null where clause deletes every row but keeps the table.
            helper.writableDatabase.delete("message_fts", null, null)
        } catch (_: Throwable) {}
    }

    /**
     * Splits the raw user query into safe FTS4 tokens and joins them with
     * prefix matching (`token*`). Returns null when nothing searchable remains.
     */
    private fun buildMatchQuery(raw: String): String? {
        val lower = raw.lowercase()
        // Splitting on runs of non-letters and non-digits turns "Hello, wörld!" into hello and
        // wörld, with the trailing empty piece filtered out, and yields the expression "hello*"
        // "wörld*" (FTS4 takes the star inside the quotes).
        val tokens = lower.split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotBlank() }
        if (tokens.isEmpty()) return null
        // Space-separated terms are ANDed in FTS match syntax, so every token must prefix-match
        // some word in the row.
        return tokens.joinToString(" ") { token ->
            "\"${token.replace("\"", "\"\"")}*\""
        }
    }

    companion object {
        private const val DB_NAME = "lanletro_search.db"
        /**
         * Raising this value runs onUpgrade, which wipes the index.
         */
        private const val DB_VERSION = 1
        private const val TAG = "SearchIndex"
    }
}
