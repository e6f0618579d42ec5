/*
 * Holds a single ok flag, which is true when built without arguments.
 */
package com.lanletro.messenger.data.remote

data class SimpleResponse(val ok: Boolean = true)
