/*
 * Supplies a key function that ignores its item and always returns null.
 */
package com.lanletro.messenger.ui

private val DefaultItemKey = { _: Any? -> null }
