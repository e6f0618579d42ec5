/*
 * Bare success reply carrying only an ok flag, true by default.
 */
package com.lanletro.messenger.data.model

data class SimpleResponse(val ok: Boolean = true)
