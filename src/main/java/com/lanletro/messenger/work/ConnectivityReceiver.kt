/*
 * Reacts to connectivity-change broadcasts by reconnecting the socket and polling chats once for
 * notifications, but only when the user is logged in and the active network offers internet. The
 * checks run synchronously in onReceive. The network work runs on an IO coroutine that goAsync
 * keeps alive. Its pending result is finished in finally whether the poll succeeds or fails.
 */
package com.lanletro.messenger.work

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.lanletro.messenger.AppContainer
import com.lanletro.messenger.NotificationHelper
import com.lanletro.messenger.data.repo.MessengerRepository
import com.lanletro.messenger.util.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ConnectivityReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent?.action != ConnectivityManager.CONNECTIVITY_ACTION) return
    // Registering at run time replays the last (sticky) state; only real changes count.
    if (isInitialStickyBroadcast) return
    val appContext = context.applicationContext
    val prefs = Prefs(appContext)
    if (!prefs.isLoggedIn) return

    val hasInternet = try {
      val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // A missing network or missing capabilities, like any exception here, ends the broadcast
      // with no work.
      val network = cm.activeNetwork ?: return
      val caps = cm.getNetworkCapabilities(network) ?: return
      caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (_: Throwable) {
      return
    }
    if (!hasInternet) return

    // Init errors are ignored; any failure that follows is caught inside the coroutine.
    try { AppContainer.init(appContext) } catch (_: Throwable) {}
    val pendingResult = goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
      try {
        // A null or blank token skips the reconnect, but the poll still runs.
        prefs.token?.takeIf { it.isNotBlank() }?.let {
          AppContainer.socket.reconnect(it)
        }
        val repo = MessengerRepository(appContext)
        repo.backgroundPoll = true
        val chats = repo.getChats()
        NotificationHelper.handlePolledChats(appContext, chats, AppContainer.activeChatId)
      } catch (t: Throwable) {
        Log.w(TAG, "connectivity poll failed", t)
      } finally {
        // finish must run once on every path, or the broadcast is held open.
        try { pendingResult.finish() } catch (_: Throwable) {}
      }
    }
  }

  companion object {
    private const val TAG = "ConnectivityReceiver"
  }
}
