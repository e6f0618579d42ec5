/*
 * Lists the sign-in steps, PHONE, CODE, NAME and EMAIL, in declaration order.
 */
package com.lanletro.messenger.ui

enum class OtpStep { PHONE, CODE, NAME, EMAIL }
