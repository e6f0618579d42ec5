package com.lanletro.messenger.testing

import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The server stand-in (stubs/server) for the tests: started once per test JVM with `node` on a free
 * port, and the app's one setting (system property messenger.server) pointed at it. Use it as a class
 * rule, so the setting is in place before Robolectric creates the application:
 *
 *     companion object { @get:ClassRule @JvmStatic val server = ServerRule() }
 */
class ServerRule : ExternalResource() {
    val url: String get() = System.getProperty(PROPERTY)
    val log: File get() = File(System.getProperty(LOG))
    val dataDir: File get() = File(System.getProperty(DATA))

    override fun before() {
        if (System.getProperty(PROPERTY) != null) return
        val root = File(System.getProperty("messenger.root") ?: ".").absoluteFile
        val port = ServerSocket(0).use { it.localPort }
        val data = File.createTempFile("messenger-data", "").apply { delete(); mkdirs() }
        val logFile = File(data, "server.log")
        val process = ProcessBuilder("node", File(root, "stubs/server/server.js").path,
            "--port", "$port", "--data", data.path)
            .redirectErrorStream(true).redirectOutput(logFile).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 20_000
        while (!logFile.readText().contains("listening on")) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "server did not start: " + logFile.readText() }
            Thread.sleep(50)
        }
        System.setProperty(LOG, logFile.path)
        System.setProperty(DATA, data.path)
        System.setProperty(PROPERTY, "http://127.0.0.1:$port/")
    }

    /** The newest sign-in code the server logged for a phone number or an e-mail address. */
    fun code(phoneOrEmail: String, timeoutMs: Long = 10_000): String {
        val re = Regex("""CODE (?:phone|email)=${Regex.escape(phoneOrEmail)} code=(\d+)""")
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            re.findAll(log.readText()).lastOrNull()?.let { return it.groupValues[1] }
            check(System.currentTimeMillis() < deadline) { "no code for $phoneOrEmail in the server log" }
            Thread.sleep(50)
        }
    }

    /** Signs a user up through the server's own phone-code flow: the other side of a conversation. */
    fun signUp(name: String, phone: String = newPhone()): TestUser {
        call("POST", "auth/request-code", null, JSONObject().put("phone", phone).put("method", "sms"))
        val auth = call("POST", "auth/verify-code", null,
            JSONObject().put("phone", phone).put("code", code(phone)).put("full_name", name))
        val user = auth.getJSONObject("user")
        return TestUser(this, auth.getString("token"), user.getString("id"), phone, name)
    }

    /** A REST call under api/v1/messenger/; fails on a non-2xx answer. */
    fun call(method: String, path: String, token: String?, body: JSONObject? = null): JSONObject {
        val request = Request.Builder().url(url + "api/v1/messenger/" + path)
            .header("Authorization", "Bearer " + (token ?: ""))
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            check(response.isSuccessful) { "$method $path: ${response.code} $text" }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    companion object {
        const val PROPERTY = "messenger.server"
        private const val LOG = "messenger.server.log"
        private const val DATA = "messenger.server.data"
        val http = OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).build()
        fun newPhone() = "+7999" + (1_000_000 + (Math.random() * 8_999_999).toInt())
    }
}

/** Another user of the server, with its own REST token and Socket.IO connection. */
class TestUser(val server: ServerRule, val token: String, val id: String, val phone: String, val name: String) {
    /** Every event the server sends this user's socket, as (event, first argument). */
    val events = LinkedBlockingQueue<Pair<String, Any?>>()
    val socket: Socket by lazy {
        val options = IO.Options().apply {
            forceNew = true
            transports = arrayOf("websocket")
            auth = mapOf("token" to token)
        }
        IO.socket(server.url.trimEnd('/'), options).apply {
            onAnyIncoming { args -> events.add(args[0] as String to args.getOrNull(1)) }
            val connected = java.util.concurrent.CountDownLatch(1)
            once(Socket.EVENT_CONNECT) { connected.countDown() }
            connect()
            check(connected.await(10, TimeUnit.SECONDS)) { "socket of $name did not connect" }
        }
    }

    fun call(method: String, path: String, body: JSONObject? = null) = server.call(method, path, token, body)

    /** Waits for the next event of that name and returns its argument. */
    fun await(event: String, timeoutMs: Long = 10_000): Any? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            check(left > 0) { "$name got no $event" }
            val (name, arg) = events.poll(left, TimeUnit.MILLISECONDS) ?: continue
            if (name == event) return arg
        }
    }

    /** Opens (or finds) the direct chat with [peerId]; returns its id. */
    fun directChatWith(peerId: String): String =
        call("POST", "chats", JSONObject().put("type", "direct").put("peer_id", peerId)).getString("chat_id")

    fun sendText(chatId: String, text: String): JSONObject =
        call("POST", "chats/$chatId/messages", JSONObject().put("type", "text").put("text", text)
            .put("is_encrypted", false)).getJSONObject("message")
}
