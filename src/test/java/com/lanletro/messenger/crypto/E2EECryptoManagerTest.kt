/*
 * Checks end-to-end encryption of a direct chat against a separate implementation of the same
 * format. The app registers its public key and seals a text and a file for a peer whose keys
 * PeerKeys published. The test then reads what the server stored, as that peer would. The stored
 * text and the uploaded blob must hold only ciphertext under the enc:v1: and encm:v1: markers, and
 * the peer must open both with the app's published key. The reverse direction is checked too: a
 * peer's sealed answer opens in the app, and decryptMessage under an unrelated key returns
 * UNDECRYPTABLE.
 */
package com.lanletro.messenger.crypto

import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.data.repo.sendMessageRest
import com.lanletro.messenger.testing.PeerKeys
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.signInApp
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** [data] end-to-end encryption of a direct chat between the app and another user's device. */
@RunWith(RobolectricTestRunner::class)
class E2EECryptoManagerTest {
    /**
     * Class-level, so the node server runs and its URL property is set before the application is
     * built. Later test classes find the property already set and reuse the same process.
     */
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @Test
    fun directChatTextAndFileTravelSealedAndOnlyTheRightKeyOpensThem() = runBlocking {
        val me = server.signUp("Ирина")
        val peer = server.signUp("Павел")
        // Published before the app seals anything, so encryptForChat has a peer key to seal for;
        // publish returns this same PeerKeys.
        val peerKeys = PeerKeys().publish(peer)
        val chatId = peer.directChatWith(me.id)
        signInApp(me)
        val repo = AppContainer.repository
        // Must succeed, or the peer's later GET users/{id}/key below would have no key to open the
        // messages with.
        assertTrue(repo.registerPublicKey())
        val chat = repo.getChats().single { it.id == chatId }

        // True only when the text was actually sealed rather than passed through as plain text.
        val (text, sealed) = repo.encryptForChat(chat, "пароль от сейфа")
        assertTrue(sealed)
        repo.sendMessageRest(chatId, "text", text, null, null, isEncrypted = true)
        val plan = File(RuntimeEnvironment.getApplication().cacheDir, "plan.txt").apply { writeText("план побега") }
        val (blob, marker, mime) = repo.encryptFileForChat(chat, plan)!!
        // The uploaded bytes are the sealed blob; the marker sent as the message text carries the
        // nonce needed to open them.
        val upload = repo.uploadFull(blob, mime)!!
        repo.sendMessageRest(chatId, "file", marker, upload.url, mapOf("name" to "plan.txt"), isEncrypted = true)

        // What the server holds, read and opened by the peer with the key the app published.
        val held = peer.call("GET", "chats/$chatId/messages").getJSONArray("messages")
        // Indexes 0 and 1 rely on the server listing messages oldest first, in send order.
        val heldText = held.getJSONObject(0).getString("text")
        val heldFile = held.getJSONObject(1)
        assertTrue(heldText.startsWith("enc:v1:") && !heldText.contains("пароль"))
        assertTrue(heldFile.getString("text").startsWith("encm:v1:"))
        val bytes = ServerRule.http.newCall(Request.Builder().url(heldFile.getString("media_url")).build())
            .execute().use { it.body!!.bytes() }
        assertFalse(String(bytes).contains("план"))
        val myKey = peer.call("GET", "users/${me.id}/key").getString("public_key")
        // ECDH between the peer's private key and the app's public key yields the app's secret.
        // decrypt throws on a wrong key, so a mismatch fails here with an exception.
        assertEquals("пароль от сейфа", peerKeys.decrypt(heldText, myKey))
        assertEquals("план побега", String(peerKeys.decryptFile(bytes, heldFile.getString("text"), myKey)))

        // The peer's sealed answer opens in the app; under another key it does not.
        val answer = peerKeys.encrypt("принято", myKey)
        peer.call("POST", "chats/$chatId/messages",
            JSONObject().put("type", "text").put("text", answer).put("is_encrypted", true))
        assertEquals("принято", repo.decryptForChat(chat, repo.getMessages(chatId).last()).text)
        // A freshly generated key gives a different shared secret, so the GCM check fails and the
        // manager must map that to UNDECRYPTABLE instead of throwing.
        assertEquals(E2EECryptoManager.UNDECRYPTABLE, AppContainer.crypto.decryptMessage(answer, PeerKeys().publicKey))
    }
}
