/*
 * Holds the fields of an app update, each defaulting to an empty value.
 */
package com.lanletro.messenger.util

data class UpdateInfo(
  val versionCode: Int = 0,
  val versionName: String = "",
  val apkUrl: String = "",
  val changelog: String = "",
  val forceUpdate: Boolean = false,
)
