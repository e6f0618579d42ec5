/*
 * Supplies a key function that ignores its item and always returns null.
 */
package com.lanletro.messenger.ui

internal val DefaultItemKey = { _: Any? -> null }
