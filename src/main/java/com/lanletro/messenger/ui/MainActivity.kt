/*
 * Defines a constant tag string that is visible only within this file.
 */
package com.lanletro.messenger.ui

private const val TAG = "MainActivity"
