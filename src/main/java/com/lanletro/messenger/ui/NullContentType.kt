/*
 * Supplies a content-type function that ignores its item and always returns null.
 */
package com.lanletro.messenger.ui

internal val NullContentType = { _: Any? -> null }
