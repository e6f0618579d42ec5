/*
 * Generates and keeps one P-256 key pair per install, with the public key stored as Base64 in
 * private shared preferences. The private key is stored sealed with an AES-GCM key held in the
 * Android keystore or, if sealing fails, as prefixed raw PKCS#8. Every text or file operation
 * loads that private key, runs ECDH against the peer's X.509 public key and stretches the secret
 * through an HMAC-SHA256 extract-and-expand step into a 32-byte AES key, so both sides reach the
 * same key without sending it. Messages become PREFIX plus nonce and ciphertext, while files are
 * written encrypted to the cache and their nonce travels in a separate MEDIA_PREFIX marker.
 * ensureKeys must run before any encrypt or decrypt call, because loadPrivateKey throws when no
 * private key is stored.
 */
package com.lanletro.messenger.crypto

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.io.File
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.security.KeyFactory
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * End-to-end encryption between this device's key pair and a peer's public key.
 * Format: [PREFIX]base64(nonce):base64(ciphertext|tag)
 * Derived key: HKDF-SHA256 over ECDH shared secret (P-256).
 */
class E2EECryptoManager(context: Context) {

    companion object {
        private const val TAG = "E2EECrypto"
        private const val PREFS = "messenger_e2ee_prefs"
        private const val KEY_PUB = "e2ee_public_key"
        private const val KEY_PRIV = "e2ee_private_key"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val KS_ALIAS = "plus_messenger_e2ee_master"
        private const val CURVE = "secp256r1"
        private const val HKDF_INFO = "PlusMessenger-E2EE-v1"
        /**
         * decryptMessage returns this text instead of throwing, so callers show it for any
         * malformed or undecryptable payload.
         */
        const val UNDECRYPTABLE = "🔒 Не удалось расшифровать сообщение"

        /** Prefix for encrypted text payloads. */
        const val PREFIX = "enc:v1:"
        /** Prefix for encrypted media markers. */
        const val MEDIA_PREFIX = "encm:v1:"
    }

    /**
     * Pairs the encrypted output file with the marker that carries its nonce; the receiver needs
     * both, since the file itself holds no nonce.
     */
    data class EncryptedMedia(
        val file: File,
        val marker: String,
    )

    private val appContext = context.applicationContext
    /**
     * Holds both halves of the key pair; reset clears this whole preferences file.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Checks only the public entry, which ensureKeys writes in the same edit as the private one.
     */
    fun hasKeys(): Boolean = !prefs.getString(KEY_PUB, null).isNullOrBlank()

    fun publicKeyBase64(): String? = prefs.getString(KEY_PUB, null)

    /**
     * Synchronized so two threads racing on first use cannot each generate and store a different
     * pair. Returns the stored public key when one exists; otherwise it generates a pair and tries
     * to seal the private key with the keystore master key. On any failure it stores "raw:"
     * followed by Base64 PKCS#8, which loadPrivateKey recognises by that prefix.
     */
    @Synchronized
    fun ensureKeys(): String {
        prefs.getString(KEY_PUB, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val pair = generateEcKeyPair()
        val pub = Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP)
        val priv = try {
            wrapPrivate(pair.private)
        } catch (error: Throwable) {
            Log.w(TAG, "keystore wrap failed, fallback to raw: ${error.message}")
            "raw:" + Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP)
        }
        prefs.edit().putString(KEY_PUB, pub).putString(KEY_PRIV, priv).apply()
        Log.d(TAG, "generated new EC key pair")
        return pub
    }

    private fun generateEcKeyPair(): KeyPair {
        // A null entry means the platform default lookup; each named provider is tried in order
        // and the first that produces a secp256r1 pair wins. If all of them fail, the last error
        // is rethrown.
        val providers = arrayOf<String?>(null, "BC", "Conscrypt", "AndroidOpenSSL")
        var lastError: Throwable? = null
        for (provider in providers) {
            try {
                val generator = if (provider == null) {
                    KeyPairGenerator.getInstance("EC")
                } else {
                    KeyPairGenerator.getInstance("EC", provider)
                }
                generator.initialize(ECGenParameterSpec(CURVE), SecureRandom())
                return generator.generateKeyPair()
            } catch (error: Throwable) {
                lastError = error
                Log.w(TAG, "EC provider ${provider ?: "default"} failed: ${error.message}")
            }
        }
        throw lastError ?: IllegalStateException("no EC provider")
    }

    /**
     * Hashes the Base64 text of the public key, not its raw bytes, and keeps the first 4 digest
     * bytes as 8 lowercase hex digits; returns null when no key is stored.
     */
    fun keyFingerprint(): String? {
        val pub = publicKeyBase64() ?: return null
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(pub.toByteArray(Charsets.UTF_8))
            digest.take(4).joinToString("") { byte -> "%02x".format(byte) }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Preferences are cleared first, so keystore errors are only logged and the next ensureKeys
     * still generates a new identity; payloads sealed for the old pair then decrypt to
     * UNDECRYPTABLE.
     */
    fun reset() {
        prefs.edit().clear().apply()
        try {
            val ks = KeyStore.getInstance(KEYSTORE)
            ks.load(null)
            if (ks.containsAlias(KS_ALIAS)) {
                ks.deleteEntry(KS_ALIAS)
            }
        } catch (error: Throwable) {
            Log.w(TAG, "reset keystore failed", error)
        }
    }

    /**
     * Each call draws a fresh random 12-byte nonce, so no nonce and key pair repeats across
     * messages. GCM appends a 16-byte tag, so a 5-byte UTF-8 text yields 21 ciphertext bytes
     * before Base64.
     */
    fun encryptMessage(plainText: String, peerPublicKeyBase64: String): String {
        val shared = deriveSharedSecret(loadPrivateKey(), decodePublicKey(peerPublicKeyBase64))
        val key = hkdfSha256(shared, HKDF_INFO.toByteArray(Charsets.UTF_8), 32)
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        }
        val ciphertext = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        return PREFIX +
            Base64.encodeToString(nonce, Base64.NO_WRAP) +
            ":" +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
    }

    /**
     * Text without PREFIX is returned unchanged, so plaintext history passes through. A wrong part
     * count, bad Base64, a wrong peer key or a failed GCM tag check all yield UNDECRYPTABLE
     * instead of an exception.
     */
    fun decryptMessage(payload: String, peerPublicKeyBase64: String): String {
        if (!payload.startsWith(PREFIX)) return payload
        return try {
            val body = payload.substring(PREFIX.length)
            val parts = body.split(":")
            // The Base64 alphabet contains no colon, so a well-formed body splits into exactly
            // nonce and ciphertext.
            if (parts.size != 2) return UNDECRYPTABLE
            val nonce = Base64.decode(parts[0], Base64.NO_WRAP)
            val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
            val shared = deriveSharedSecret(loadPrivateKey(), decodePublicKey(peerPublicKeyBase64))
            val key = hkdfSha256(shared, HKDF_INFO.toByteArray(Charsets.UTF_8), 32)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            }
            String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        } catch (error: Throwable) {
            Log.w(TAG, "decrypt failed: ${error.message}")
            UNDECRYPTABLE
        }
    }

    fun isEncryptedPayload(text: String?): Boolean =
        text != null && text.startsWith(PREFIX)

    fun isEncryptedMedia(text: String?): Boolean =
        text != null && text.startsWith(MEDIA_PREFIX)

    /**
     * Streams the source through GCM into a new cache file named by the current millisecond time.
     * Closing the CipherOutputStream at the end of use runs doFinal and appends the tag, so the
     * file is complete only after that block ends. The marker carries only the nonce.
     */
    fun encryptFileForPeer(src: File, peerPublicKeyBase64: String): EncryptedMedia {
        val shared = deriveSharedSecret(loadPrivateKey(), decodePublicKey(peerPublicKeyBase64))
        val key = hkdfSha256(shared, HKDF_INFO.toByteArray(Charsets.UTF_8), 32)
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        }
        val outFile = File(File(appContext.cacheDir, "e2ee_out").apply { mkdirs() }, "enc_${System.currentTimeMillis()}.bin")
        src.inputStream().use { input ->
            CipherOutputStream(outFile.outputStream(), cipher).use { out ->
                input.copyTo(out)
            }
        }
        val marker = MEDIA_PREFIX + Base64.encodeToString(nonce, Base64.NO_WRAP)
        return EncryptedMedia(outFile, marker)
    }

    /**
     * Needs the marker from encryptFileForPeer and the other side's public key; ECDH gives the
     * same secret from either end. Unlike decryptMessage, a bad marker or key error is thrown
     * rather than mapped to UNDECRYPTABLE.
     */
    fun decryptFileFromCache(
        encFile: File,
        marker: String,
        peerPublicKeyBase64: String,
        outFile: File,
    ): File {
        require(marker.startsWith(MEDIA_PREFIX)) { "bad media marker" }
        val nonce = Base64.decode(marker.substring(MEDIA_PREFIX.length), Base64.NO_WRAP)
        val shared = deriveSharedSecret(loadPrivateKey(), decodePublicKey(peerPublicKeyBase64))
        val key = hkdfSha256(shared, HKDF_INFO.toByteArray(Charsets.UTF_8), 32)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        }
        outFile.parentFile?.mkdirs()
        encFile.inputStream().use { input ->
            CipherInputStream(input, cipher).use { cis ->
                outFile.outputStream().use { out -> cis.copyTo(out) }
            }
        }
        return outFile
    }

    /**
     * Both devices compute the same value because the two Base64 keys are ordered by string
     * comparison before hashing. Each of the 32 digest bytes becomes a 3-digit decimal (0xFF gives
     * 255, 0x07 gives 007), giving 96 digits. The first 60 digits are kept and split into 12
     * groups of 5 separated by spaces.
     */
    fun safetyNumber(peerPublicKeyBase64: String?): String? {
        val mine = publicKeyBase64() ?: return null
        val peer = peerPublicKeyBase64 ?: return null
        if (mine.isBlank() || peer.isBlank()) return null
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val first = if (mine < peer) mine else peer
            val second = if (mine < peer) peer else mine
            digest.update(first.toByteArray(Charsets.UTF_8))
            digest.update(second.toByteArray(Charsets.UTF_8))
            digest.digest()
                .joinToString("") { byteValue -> "%03d".format(byteValue.toInt() and 0xFF) }
                .take(60)
                .chunked(5)
                .joinToString(" ")
        } catch (error: Throwable) {
            Log.w(TAG, "safety number failed", error)
            null
        }
    }

    /**
     * Single-step ECDH; for P-256 the result is the 32-byte shared x coordinate, the same on both
     * sides.
     */
    private fun deriveSharedSecret(priv: PrivateKey, pub: PublicKey): ByteArray {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(priv)
        agreement.doPhase(pub, true)
        return agreement.generateSecret()
    }

    /**
     * Expects Base64 X.509 SubjectPublicKeyInfo, the same encoded form ensureKeys publishes.
     */
    private fun decodePublicKey(b64: String) = KeyFactory.getInstance("EC")
        .generatePublic(X509EncodedKeySpec(Base64.decode(b64, Base64.NO_WRAP)))

    /**
     * Reverses the two storage forms written by ensureKeys. A "raw:" prefix means plain PKCS#8
     * after the 4-character prefix; otherwise nonce:ciphertext is opened with the keystore master
     * key. Throws IllegalStateException when no key is stored.
     */
    private fun loadPrivateKey(): PrivateKey {
        val stored = prefs.getString(KEY_PRIV, null) ?: throw IllegalStateException("private key missing")
        if (stored.startsWith("raw:")) {
            val spec = PKCS8EncodedKeySpec(Base64.decode(stored.substring(4), Base64.NO_WRAP))
            return KeyFactory.getInstance("EC").generatePrivate(spec)
        }
        val parts = stored.split(":")
        require(parts.size == 2) { "bad stored key" }
        val nonce = Base64.decode(parts[0], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, masterKey(), GCMParameterSpec(128, nonce))
        }
        val spec = PKCS8EncodedKeySpec(cipher.doFinal(ciphertext))
        return KeyFactory.getInstance("EC").generatePrivate(spec)
    }

    private fun wrapPrivate(priv: PrivateKey): String {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, masterKey(), GCMParameterSpec(128, nonce))
        }
        val ciphertext = cipher.doFinal(priv.encoded)
        return Base64.encodeToString(nonce, Base64.NO_WRAP) +
            ":" +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
    }

    /**
     * Returns the keystore AES key under KS_ALIAS and creates it on first call; GCM without
     * padding matches the transformation used by wrapPrivate and loadPrivateKey. If the alias was
     * deleted, a new key is made, and a private key sealed under the old one can no longer be
     * opened.
     */
    private fun masterKey(): SecretKey {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        val existing = ks.getEntry(KS_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (existing != null) return existing.secretKey

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KS_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    /**
     * The extract step runs HMAC with a fixed 32-byte key over the shared secret to get a 32-byte
     * pseudorandom key, which then keys the expand loop. Each round hashes the previous block,
     * then info, then a one-byte counter starting at 1. For length 32 the loop runs once.
     */
    private fun hkdfSha256(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))

        val out = ByteArray(length)
        var t = ByteArray(0)
        var offset = 0
        var counter = 1
        while (offset < length) {
            mac.reset()
            mac.update(t)
            mac.update(info)
            mac.update(counter.toByte())
            t = mac.doFinal()
            // Only the last block is truncated: length 40 takes 32 bytes from round one and 8 from
            // round two.
            val count = minOf(t.size, length - offset)
            System.arraycopy(t, 0, out, offset, count)
            offset += count
            counter++
        }
        return out
    }
}
