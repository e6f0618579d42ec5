/*
 * Checks the crash path from start to finish. An uncaught exception on a thread must leave
 * pending_crash.json in the app's files directory. Calling onCreate again must send that report to
 * the test server, where it lands under crash-reports, and then remove the file.
 */
package com.lanletro.messenger

import com.lanletro.messenger.testing.ServerRule
import com.lanletro.messenger.testing.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

/** [notifications] a crash is written down when it happens and reported at the next start. */
@RunWith(RobolectricTestRunner::class)
class MessengerAppTest {
    companion object { @get:ClassRule @JvmStatic val server = ServerRule() }

    @Test
    fun crashReportWrittenAtACrashIsSentAtTheNextStart() {
        val app = RuntimeEnvironment.getApplication() as MessengerApp
        val cause = "сбой-" + UUID.randomUUID()
        // join lets the crash handler finish before the file is read. The random suffix tells this
        // report apart from any others in the server's shared directory.
        Thread { throw IllegalStateException(cause) }.apply { start(); join() }
        val pending = File(app.filesDir, "pending_crash.json")
        assertTrue(pending.readText().contains(cause))

        app.onCreate() // the process starts again
        // Sending happens asynchronously, so the test waits for the file to be deleted before it
        // reads the server's files.
        waitUntil { !pending.exists() }
        val report = File(server.dataDir, "crash-reports").listFiles()!!.map { JSONObject(it.readText()) }
            .single { it.getString("stackTrace").contains(cause) }
        assertEquals("Lanletro 61", report.getString("app") + " " + report.getInt("versionCode"))
    }
}
