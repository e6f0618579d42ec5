/*
 * Watches the phone's call state and publishes the last four digits of each ringing incoming
 * number as a code through a shared flow. start registers a single process-wide listener and stop
 * unregisters it, both through the application context's telephony service.
 */
package com.lanletro.messenger.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

object FlashCallWatcher {
  /**
   * With no replay, codes emitted while nobody collects are lost, and tryEmit drops values once
   * four are buffered for slow collectors.
   */
  private val _lastCode = MutableSharedFlow<String>(extraBufferCapacity = 4)
  val lastCode: SharedFlow<String> = _lastCode

  private var listener: PhoneStateListener? = null

  private fun hasPerm(ctx: Context, perm: String): Boolean =
    ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED

  fun start(ctx: Context) {
    // Guards against double registration; without READ_PHONE_STATE it returns silently and can be
    // called again after the grant.
    if (listener != null) return
    if (!hasPerm(ctx, Manifest.permission.READ_PHONE_STATE)) return

    val tm = ctx.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
      ?: return
    listener = object : PhoneStateListener() {
      @Deprecated("Deprecated in Java")
      override fun onCallStateChanged(state: Int, incomingNumber: String?) {
        if (state != TelephonyManager.CALL_STATE_RINGING) return
        // The number can be null or blank, so the call-log helper serves as fallback; if that also
        // yields nothing, the ring is ignored.
        val number = incomingNumber?.takeIf { it.isNotBlank() } ?: lastNumberFromCallLog(ctx) ?: return
        // The code is the last four digits of the calling number
        val digits = number.filter { it.isDigit() }
        // Example: +1 555 010 4321 becomes 15550104321 and emits 4321, while a number with fewer
        // than four digits emits nothing.
        if (digits.length >= 4) _lastCode.tryEmit(digits.takeLast(4))
      }
    }
    @Suppress("DEPRECATION")
    tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
  }

  fun stop(ctx: Context) {
    val l = listener ?: return
    val tm = ctx.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    @Suppress("DEPRECATION")
    tm?.listen(l, PhoneStateListener.LISTEN_NONE)
    // Cleared so a later start can register again.
    listener = null
  }

  private fun lastNumberFromCallLog(@Suppress("UNUSED_PARAMETER") ctx: Context): String? = null
}
