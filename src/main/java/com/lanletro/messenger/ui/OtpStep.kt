/*
 * Lists three steps, PHONE, CODE and NAME, in declaration order.
 */
package com.lanletro.messenger.ui

enum class OtpStep { PHONE, CODE, NAME }
