package com.lanletro.messenger.testing

import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The end-to-end keys of another user's device, for tests that play the peer of an encrypted direct
 * chat: a P-256 pair, sealing as the app's E2EE format is documented (ECDH, HKDF-SHA256 with info
 * "PlusMessenger-E2EE-v1", AES-GCM with a 12-byte nonce; `enc:v1:<nonce>:<ct>`, files with
 * `encm:v1:<nonce>`). Plain JCA, so the app's own crypto is what is tested against it.
 */
class PeerKeys {
    private val pair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val publicKey: String = Base64.getEncoder().encodeToString(pair.public.encoded)

    /** Publishes the public key as [user]'s (POST keys), where the app looks peers' keys up. */
    fun publish(user: TestUser) = apply {
        user.call("POST", "keys", JSONObject().put("publicKey", publicKey).put("public_key", publicKey))
    }

    fun encrypt(text: String, peerKey: String): String {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val body = cipher(Cipher.ENCRYPT_MODE, peerKey, nonce).doFinal(text.toByteArray())
        return "enc:v1:" + Base64.getEncoder().encodeToString(nonce) + ":" + Base64.getEncoder().encodeToString(body)
    }

    /** Throws when [payload] was not sealed between this pair and [peerKey]. */
    fun decrypt(payload: String, peerKey: String): String {
        val (nonce, body) = payload.removePrefix("enc:v1:").split(":").map { Base64.getDecoder().decode(it) }
        return String(cipher(Cipher.DECRYPT_MODE, peerKey, nonce).doFinal(body))
    }

    /** Seals a file's bytes for [peerKey]: the blob to upload and its `encm:v1:` marker. */
    fun encryptFile(bytes: ByteArray, peerKey: String): Pair<ByteArray, String> {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        return cipher(Cipher.ENCRYPT_MODE, peerKey, nonce).doFinal(bytes) to "encm:v1:" + Base64.getEncoder().encodeToString(nonce)
    }

    fun decryptFile(bytes: ByteArray, marker: String, peerKey: String): ByteArray =
        cipher(Cipher.DECRYPT_MODE, peerKey, Base64.getDecoder().decode(marker.removePrefix("encm:v1:"))).doFinal(bytes)

    private fun cipher(mode: Int, peerKey: String, nonce: ByteArray): Cipher {
        val peer = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(peerKey)))
        val secret = KeyAgreement.getInstance("ECDH").apply { init(pair.private); doPhase(peer, true) }.generateSecret()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        mac.init(SecretKeySpec(mac.doFinal(secret), "HmacSHA256"))
        val key = mac.doFinal("PlusMessenger-E2EE-v1".toByteArray() + 1.toByte())
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce)) }
    }
}
