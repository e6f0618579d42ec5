/*
 * An exception that carries a string code, used as its message, plus an optional cause.
 */
package com.lanletro.messenger.data.repo

class OtpException(val code: String, cause: Throwable? = null) : Exception(code, cause)
