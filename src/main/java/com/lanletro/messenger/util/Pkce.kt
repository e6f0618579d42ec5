/*
 * PKCE values for the OAuth sign-in (RFC 7636): a random code verifier and its S256 challenge,
 * both base64url without padding.
 */
package com.lanletro.messenger.util

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object Pkce {
    fun newCodeVerifier(): String = b64(ByteArray(32).also { SecureRandom().nextBytes(it) })

    fun codeChallenge(verifier: String): String =
        b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    private fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
