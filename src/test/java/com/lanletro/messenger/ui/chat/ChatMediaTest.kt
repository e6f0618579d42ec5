/*
 * Robolectric tests exchange media with a second test user in an end-to-end encrypted direct chat.
 * inChat signs the app in, opens the chat through an OPEN_CHAT intent and waits until the app's
 * public key is on the server, then passes that key to the test body. The inner Peer class acts as
 * the other client over the server's REST API and socket, sealing and opening files with PeerKeys.
 * Device parts are driven through Robolectric shadows: pickers are answered with receiveResult,
 * and MediaRecorder, MediaPlayer, TextToSpeech and LocationManager are worked by hand. Plaintext
 * is checked against what the peer decrypts and against the app's decrypted copies in
 * cache/media_dec.
 */
package com.lanletro.messenger.ui.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.testing.PeerKeys
import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.TestUser
import com.lanletro.messenger.testing.signInApp
import com.lanletro.messenger.ui.MainActivity
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** [media]: photos, files, voice, text-to-speech voice and location in an encrypted direct chat. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    /** The other side, with its end-to-end keys published on the server. */
    private inner class Peer(val user: TestUser) {
        // Published at construction, so the app can read it before any message. It is a var so a
        // test can swap in new keys that were never published.
        var keys = PeerKeys().publish(user)
        // Touched in init so the peer's socket exists before the app sends it anything.
        init { user.socket }

        /** Uploads [bytes]; the URL the server gives. */
        fun upload(bytes: ByteArray): String {
            // The blob is sent as an opaque octet-stream form part named file, since for encrypted
            // media it is ciphertext.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "blob.bin", bytes.toRequestBody("application/octet-stream".toMediaType())).build()
            // Authenticates as the peer with its bearer token and returns the url field of the
            // server's JSON answer.
            return ServerRule.http.newCall(Request.Builder().url(server.url + "api/v1/messenger/upload")
                .header("Authorization", "Bearer " + user.token).post(body).build()).execute().use { JSONObject(it.body!!.string()) }
                .getString("url")
        }

        // The marker doubles as the encryption flag. With a marker, text holds it and is_encrypted
        // is true; without one, text is null and the message goes as plain media.
        fun send(chatId: String, type: String, url: String, meta: JSONObject, marker: String? = null) =
            user.call("POST", "chats/$chatId/messages", JSONObject().put("type", type).put("media_url", url)
                .put("media_meta", meta).put("text", marker).put("is_encrypted", marker != null))

        /** Seals [clear] for [otherKey], uploads the blob and sends it to [chatId] as [type]. */
        fun sendEncrypted(chatId: String, otherKey: String, type: String, clear: ByteArray, meta: JSONObject) {
            // encryptFile gives the sealed blob and the marker; the app needs the marker from the
            // message text to decrypt the blob.
            val (blob, marker) = keys.encryptFile(clear, otherKey)
            send(chatId, type, upload(blob), meta, marker)
        }

        /** The next message the peer gets. */
        fun next(): JSONObject {
            // Drains queued events until a msg:new appears, discarding any other events taken
            // before it. If none is queued yet, until polls again while the app's main thread
            // runs.
            var m = JSONObject()
            until {
                generateSequence { user.events.poll() }.firstOrNull { it.first == "msg:new" }
                    ?.let { m = (it.second as JSONObject).getJSONObject("message") } != null
            }
            return m
        }

        /** The next message the peer gets, with its media downloaded and decrypted with [otherKey]. */
        fun receive(otherKey: String): Pair<JSONObject, ByteArray> {
            val m = next()
            // Fetches the blob straight from media_url; the message text carries the marker
            // decryptFile needs with it.
            val blob = ServerRule.http.newCall(Request.Builder().url(m.getString("media_url")).build()).execute().use { it.body!!.bytes() }
            return m to keys.decryptFile(blob, m.getString("text"), otherKey)
        }
    }

    /** Waits for [done], letting the app's main thread run between checks (the test runs on it). */
    private fun until(done: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); done() }

    /**
     * The unmerged tree also finds texts and content descriptions merged into a parent node, such
     * as icons inside a clickable message.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(20_000) {
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Signs the app in as a new user, with a peer (holding a key) in a direct chat; opens that chat. */
    private fun <T> inChat(body: (ActivityScenario<MainActivity>, Peer, String, String) -> T): T {
        // The peer's greeting creates the direct chat and gives the opened chat a row to wait on.
        // The peer awaits its own msg:new so the message is stored before the app signs in.
        val me = server.signUp("Мария")
        val peer = Peer(server.signUp("Пётр"))
        val chatId = peer.user.directChatWith(me.id)
        peer.user.sendText(chatId, "привет")
        peer.user.await("msg:new")
        signInApp(me)
        // The device runs the providers its manifest declares; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FileProvider::class.java)
        // Opens the chat directly, the way a tapped notification does, so no test has to go
        // through the chat list.
        val open = Intent(app, MainActivity::class.java).setAction("com.lanletro.messenger.OPEN_CHAT")
            .putExtra(NotificationHelper.EXTRA_CHAT_ID, chatId)
        return ActivityScenario.launch<MainActivity>(open).use { scenario ->
            waitFor(hasText("привет"))
            // The app publishes its key once it starts; the peer reads it as a client would.
            var myKey = ""
            // Polls up to 20 s until the server returns a non-blank public key for the app's user.
            compose.waitUntil(20_000) {
                myKey = peer.user.call("GET", "users/${me.id}/key").optString("public_key")
                myKey.isNotBlank()
            }
            // The body runs inside use, so the activity stays open for all of it and closes when
            // it returns or throws.
            body(scenario, peer, chatId, myKey)
        }
    }

    /** Answers the picker the app started (GetContent or OpenDocument) with [uri], as the device would. */
    private fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity { a ->
        val request = shadowOf(a).nextStartedActivityForResult
        // Takes the next for-result request, whichever picker started it, and answers it with
        // RESULT_OK and the uri as data.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Opens the attachment menu by its icon description, then taps the item with the given text.
     */
    private fun attach(item: String) {
        compose.onNodeWithContentDescription("Вложение").performClick()
        compose.onNodeWithText(item).performClick()
    }

    private fun deviceFile(name: String, bytes: ByteArray): Uri {
        // Written into filesDir and served through the app's FileProvider authority, so the app
        // gets a content uri the way a real picker gives one.
        val f = File(app.filesDir, name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(app, "com.lanletro.messenger.fileprovider", f)
    }

    /** The next activity the app started with [action] (the picker's requests are skipped). */
    private fun started(action: String): Intent {
        var found: Intent? = null
        until {
            // Started activities without the action are taken off the queue and dropped; polling
            // goes on until one with the action turns up.
            found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        return found!!
    }

    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /** The player the app creates next; every clip is 9 s long to it. */
    private fun nextPlayer(): () -> MediaPlayer {
        var player: MediaPlayer? = null
        // Every data source reports a 9000 ms duration and no preparation delay, so a seek to 5 s
        // falls inside the clip.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(9_000, 0) }
        // Records the last player created. The returned lambda reads it on call and throws through
        // !! if the app made none, which mediaSealedForAnotherKeyIsNotShownOrPlayed relies on.
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        return { player!! }
    }

    private fun playsFile(player: MediaPlayer, clear: ByteArray) {
        // The decrypted cache file whose bytes equal the clip; single fails if none or more than
        // one matches. The player's data source must be that file's path.
        val source = File(app.cacheDir, "media_dec").listFiles()!!.single { it.readBytes().contentEquals(clear) }
        assertEquals(DataSource.toDataSource(source.absolutePath), shadowOf(player).dataSource)
    }

    /**
     * An empty list while media_dec does not exist yet.
     */
    private fun decrypted(): List<ByteArray> = File(app.cacheDir, "media_dec").listFiles().orEmpty().map { it.readBytes() }

    @Test
    fun sendPhotoShowsItAndOpensFullScreen() = inChat { scenario, peer, _, myKey ->
        val photo = ByteArray(3000) { (it * 7).toByte() }
        attach("Фото")
        pick(scenario, deviceFile("cat.jpg", photo))
        // The peer decrypts what the app uploaded with the app's key, so the app sealed the photo
        // for the peer's published key.
        val (m, clear) = peer.receive(myKey)
        assertEquals("image", m.getString("type"))
        assertArrayEquals(photo, clear)
        waitFor(hasContentDescription("Фото"))
        // The app also keeps a plaintext copy of its own sent photo in media_dec.
        assertTrue(decrypted().any { it.contentEquals(photo) })
        compose.onAllNodes(hasContentDescription("Фото")).onFirst().performClick()
        waitFor(hasContentDescription("Закрыть"))
        // Full screen adds at least a second node described as Фото next to the message
        // underneath.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Фото")).fetchSemanticsNodes().size >= 2 }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun sendFileAndOpenIt() = inChat { scenario, peer, _, myKey ->
        val doc = ByteArray(2500) { (it * 13).toByte() }
        attach("Файл")
        pick(scenario, deviceFile("report.pdf", doc))
        val (m, clear) = peer.receive(myKey)
        assertEquals("file", m.getString("type"))
        // The original file name travels in media_meta.
        assertEquals("report.pdf", m.getJSONObject("media_meta").getString("name"))
        assertArrayEquals(doc, clear)
        waitFor(hasText("report.pdf"))
        compose.onAllNodes(hasText("report.pdf")).onFirst().performClick()
        val view = started(Intent.ACTION_VIEW)
        assertEquals("application/pdf", view.type)
        // The viewer gets a content uri typed application/pdf whose bytes are the original
        // document.
        assertEquals("content", view.data!!.scheme)
        assertArrayEquals(doc, read(view.data!!))
    }

    @Test
    fun recordSendPlayPauseAndSeekEncryptedVoice() = inChat { scenario, peer, _, myKey ->
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val player = nextPlayer()
        compose.onNodeWithContentDescription("Записать голосовое").performClick()
        waitFor(hasContentDescription("Отправить голосовое"))
        // The microphone: what it recorded lands in the file the app gave the recorder, over 3 s.
        val clip = ByteArray(4000) { (it * 3).toByte() }
        // The app's recorder wrapper holds its MediaRecorder in a private field, read here by
        // reflection; the recorder's shadow knows the output path, and the clip is written there
        // as if recorded.
        scenario.onActivity { a ->
            val rec = a.recorder.javaClass.getDeclaredField("recorder").apply { isAccessible = true }.get(a.recorder) as MediaRecorder
            File(shadowOf(rec).outputPath).writeBytes(clip)
        }
        // Advancing the main looper 3 s makes the recording last 3 s, which comes out as
        // durationSec 3 below.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        compose.onNodeWithContentDescription("Отправить голосовое").performClick()
        val (m, clear) = peer.receive(myKey)
        assertEquals("voice", m.getString("type"))
        assertEquals(3, m.getJSONObject("media_meta").getInt("durationSec"))
        // The bytes the peer decrypts are exactly what was "recorded".
        assertArrayEquals(clip, clear)

        waitFor(hasContentDescription("Воспроизвести"))
        compose.onNodeWithContentDescription("Воспроизвести").performClick()
        waitFor(hasContentDescription("Пауза"))
        // The first Play creates the player, so player() now returns it.
        assertTrue(player().isPlaying)
        playsFile(player(), clip)
        compose.onNodeWithContentDescription("Пауза").performClick()
        waitFor(hasContentDescription("Воспроизвести"))
        assertFalse(player().isPlaying)
        // Seeks with the slider's SetProgress action to 5. The label reads 0:05 and the player
        // sits at 5000 ms, inside the 9 s clip.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        waitFor(hasText("0:05"))
        assertEquals(5_000, player().currentPosition)
    }

    @Test
    fun textToSpeechSendsVoice() = inChat { _, peer, _, myKey ->
        compose.onNode(hasSetTextAction()).performTextInput("добрый вечер")
        // Text typed into the input field first; the menu item voices it.
        attach("Озвучить текст")
        // The engine is created only after the item is tapped, so the test waits for it.
        until { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The speech engine: ready, then it writes the clip and reports the utterance done.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reporting a successful init is what lets the app synthesize the typed text to a file.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("добрый вечер", tts.lastSynthesizeToFileText)
        // Finishing utterance "tts" makes the app send the synthesized file as voice; the peer's
        // copy must match that file byte for byte.
        tts.utteranceProgressListener.onDone("tts")
        val (m, clear) = peer.receive(myKey)
        assertEquals("voice", m.getString("type"))
        assertArrayEquals(tts.lastSynthesizeToFile.readBytes(), clear)
        // After sending, the app has shut the engine down.
        assertTrue(tts.isShutdown)
    }

    @Test
    fun shareLocationAndOpenItInMaps() = inChat { _, peer, _, _ ->
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        attach("Отправить местоположение")
        // The fix is simulated only once the app listens to GPS, so the update actually reaches
        // it.
        until { lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 55.75; longitude = 37.62 })
        // A location message carries no media, so next is used instead of receive.
        val m = peer.next()
        assertEquals("location", m.getString("type"))
        assertEquals(55.75, m.getDouble("latitude"), 1e-9)
        assertEquals(37.62, m.getDouble("longitude"), 1e-9)
        waitFor(hasText("Открыть на карте"))
        compose.onNodeWithText("Открыть на карте").performClick()
        // Latitude and longitude appear twice: 55.75,37.62 yields geo:55.75,37.62?q=55.75,37.62.
        assertEquals("geo:55.75,37.62?q=55.75,37.62", started(Intent.ACTION_VIEW).data.toString())
    }

    @Test
    fun peersEncryptedPhotoFileAndVoiceAreDownloadedAndDecrypted() = inChat { _, peer, chatId, myKey ->
        val player = nextPlayer()
        val photo = ByteArray(1500) { (it * 5).toByte() }
        val doc = "счёт №7".toByteArray()
        val clip = ByteArray(2500) { (it * 11).toByte() }
        peer.sendEncrypted(chatId, myKey, "image", photo, JSONObject().put("mime", "image/jpeg"))
        waitFor(hasContentDescription("Фото"))
        assertTrue(decrypted().any { it.contentEquals(photo) })
        // No downloaded file in media_dl holds the plaintext, so only the decrypted copy in
        // media_dec does.
        assertTrue(File(app.cacheDir, "media_dl").listFiles()!!.none { it.readBytes().contentEquals(photo) })
        peer.sendEncrypted(chatId, myKey, "file", doc, JSONObject().put("name", "invoice.txt").put("mime", "text/plain").put("size", doc.size))
        waitFor(hasText("invoice.txt"))
        compose.onNodeWithText("invoice.txt").performClick()
        val view = started(Intent.ACTION_VIEW)
        // The viewer's type comes from the mime in media_meta.
        assertEquals("text/plain", view.type)
        assertArrayEquals(doc, read(view.data!!))
        peer.sendEncrypted(chatId, myKey, "voice", clip, JSONObject().put("durationSec", 4).put("mime", "audio/mp4"))
        waitFor(hasContentDescription("Воспроизвести"))
        compose.onNodeWithContentDescription("Воспроизвести").performClick()
        waitFor(hasContentDescription("Пауза"))
        // A received voice message plays from its decrypted copy, like a sent one.
        playsFile(player(), clip)
    }

    @Test
    fun mediaSealedForAnotherKeyIsNotShownOrPlayed() = inChat { _, peer, chatId, myKey ->
        val player = nextPlayer()
        // The peer's key changed, unpublished: what it seals now fails the app's GCM check.
        peer.keys = PeerKeys()
        // The voice content does not matter, since opening the sealed blob must fail.
        peer.sendEncrypted(chatId, myKey, "voice", ByteArray(100), JSONObject().put("durationSec", 1))
        waitFor(hasContentDescription("Воспроизвести"))
        compose.onNodeWithContentDescription("Воспроизвести").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Не удалось расшифровать голосовое" }
        // player() throws because no MediaPlayer was ever created, so nothing played.
        assertTrue(runCatching { player() }.isFailure)
        peer.sendEncrypted(chatId, myKey, "file", "x".toByteArray(), JSONObject().put("name", "bad.txt").put("mime", "text/plain"))
        waitFor(hasText("bad.txt"))
        compose.onNodeWithText("bad.txt").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Не удалось загрузить файл «bad.txt»" }
        // No viewer was started for the file that failed.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        // Every file in media_dec, if any, is empty, so no plaintext of either item was written.
        assertTrue(decrypted().all { it.isEmpty() })
    }

    @Test
    fun plainVoiceWithRelativePathPlaysFromServer() = inChat { _, peer, chatId, _ ->
        val player = nextPlayer()
        val path = peer.upload(ByteArray(500)).substringAfter(server.url)
        peer.send(chatId, "voice", "/$path", JSONObject().put("durationSec", 2))
        waitFor(hasContentDescription("Воспроизвести"))
        compose.onNodeWithContentDescription("Воспроизвести").performClick()
        waitFor(hasContentDescription("Пауза"))
        assertEquals(DataSource.toDataSource(server.url + path), shadowOf(player()).dataSource)
    }

    @Test
    fun aDownloadCutOffMidwayIsFetchedAgainWhole() {
        val whole = ByteArray(4096) { it.toByte() }
        // A media host that drops the first connection a quarter into the body, then sends it whole.
        val host = ServerSocket(0, 2, InetAddress.getLoopbackAddress())
        // Port 0 takes a free loopback port, and the backlog of 2 fits the two connections
        // expected; the host closes after serving both.
        thread(isDaemon = true) {
            // Both answers announce Content-Length 4096. The first connection sends only 1024
            // bytes and closes, which cuts the body short; the second sends all 4096.
            host.use { for (sent in listOf(1024, whole.size)) it.accept().use { c ->
                val request = c.getInputStream().bufferedReader()
                // Reads request header lines up to the blank line, or to the end of the stream,
                // before answering.
                while (!request.readLine().isNullOrEmpty()) Unit
                c.getOutputStream().apply { write("HTTP/1.1 200 OK\r\nContent-Length: ${whole.size}\r\n\r\n".toByteArray()); write(whole, 0, sent) }
            } }
        }
        val url = "http://127.0.0.1:${host.localPort}/media/cut.bin"
        // The short body makes fetch return null instead of a partial file.
        assertNull(PeerMedia.fetch(app, url, null, null, "application/octet-stream"))
        // A second fetch of the same URL gets the whole body, and its file holds all 4096 bytes.
        assertArrayEquals(whole, PeerMedia.fetch(app, url, null, null, "application/octet-stream")!!.file.readBytes())
    }

    @Test
    fun sharedLocationFallsBackToLastKnownFix() = inChat { _, peer, _, _ ->
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Stored as the network provider's last known location; the app is offered no other
        // position.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 59.93; longitude = 30.31; time = 1 })
        attach("Отправить местоположение")
        // The app still asks GPS for a fresh fix first, and falls back only when none comes in
        // time.
        until { lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // No fix comes within the five seconds the app waits.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // The message carries the last known position, 59.93 and 30.31, although GPS never sent a
        // fix.
        val m = peer.next()
        assertEquals(59.93, m.getDouble("latitude"), 1e-9)
        assertEquals(30.31, m.getDouble("longitude"), 1e-9)
    }
}
