/*
 * Returns LocationHelper.getCurrent's result for the given MainActivity, suspending meanwhile.
 */
package com.lanletro.messenger.ui

import com.lanletro.messenger.util.LocationHelper

class LocateAction(private val ctx: MainActivity) {
    suspend operator fun invoke() = LocationHelper.getCurrent(ctx)
}

/** The current position for [sendCurrentLocation]: the fix [LocateAction] waits for. */
suspend fun fetchLocation(activity: MainActivity): Pair<Double, Double>? = LocateAction(activity)()
