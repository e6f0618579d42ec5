/*
 * Adapts openInNavigator to a (lat, lon) callback, binding the context captured at construction.
 */
package com.lanletro.messenger.ui.chat

import android.content.Context

internal class OpenLocationAction(private val context: Context) : (Double, Double) -> Unit {
    override fun invoke(lat: Double, lon: Double) {
        openInNavigator(context, lat, lon)
    }
}
