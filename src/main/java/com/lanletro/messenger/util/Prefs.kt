/*
 * Stores the signed-in session, profile fields, app settings, cached peer public keys, a local
 * call log and per-chat appearance in one private SharedPreferences file. Each setter writes
 * through its own editor with apply(), so writes are asynchronous and each property stands alone.
 * Appearance values live under keys built from a base name, the light or dark variant and a chat
 * scope. The effective* readers fall back from a chat's key to the global key of the same variant.
 * logout() wipes the whole file, so session, settings, peer keys, call log and appearance all
 * reset together.
 */
package com.lanletro.messenger.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.lanletro.messenger.data.model.CallLogEntry

class Prefs(context: Context) {
    /**
     * Every member of the class reads and writes this single file, so raw keys passed to
     * getRaw/setRaw share one namespace with the named keys below.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(v) = prefs.edit().putString(KEY_TOKEN, v).apply()

    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(v) = prefs.edit().putString(KEY_USER_ID, v).apply()

    var phone: String?
        get() = prefs.getString(KEY_PHONE, null)
        set(v) = prefs.edit().putString(KEY_PHONE, v).apply()

    var fullName: String?
        get() = prefs.getString(KEY_NAME, null)
        set(v) = prefs.edit().putString(KEY_NAME, v).apply()

    var avatarUrl: String?
        get() = prefs.getString(KEY_AVATAR, null)
        set(v) = prefs.edit().putString(KEY_AVATAR, v).apply()

    /**
     * Unlike the other profile fields, this never reads as null. An absent key or a
     * whitespace-only value both come back as an empty string.
     */
    var about: String?
        get() = prefs.getString(KEY_ABOUT, "")?.ifBlank { "" }
        set(v) = prefs.edit().putString(KEY_ABOUT, v).apply()

    /** Публичный username. */
    var username: String?
        get() = prefs.getString(KEY_USERNAME, null)?.ifBlank { null }
        set(v) = prefs.edit().putString(KEY_USERNAME, v).apply()

    /**
     * A stored string is returned as is, even one outside the THEME_* constants. Only an absent
     * key yields THEME_AUTO.
     */
    var themeMode: String
        get() = prefs.getString(KEY_THEME, THEME_AUTO) ?: THEME_AUTO
        set(v) = prefs.edit().putString(KEY_THEME, v).apply()

    /**
     * Notifications count as enabled until the user turns them off, because an absent key reads as
     * true.
     */
    var notificationsEnabled: Boolean
        get() = prefs.getBoolean(KEY_NOTIF, true)
        set(v) = prefs.edit().putBoolean(KEY_NOTIF, v).apply()

    /**
     * The OAuth fields read blank values back as null, so storing an empty string acts the same as
     * clearing the field.
     */
    var oauthVerifier: String?
        get() = prefs.getString(KEY_OAUTH_VERIFIER, null)?.ifBlank { null }
        set(v) = prefs.edit().putString(KEY_OAUTH_VERIFIER, v).apply()

    var oauthDeviceId: String?
        get() = prefs.getString(KEY_OAUTH_DEVICE, null)?.ifBlank { null }
        set(v) = prefs.edit().putString(KEY_OAUTH_DEVICE, v).apply()

    var oauthState: String?
        get() = prefs.getString(KEY_OAUTH_STATE, null)?.ifBlank { null }
        set(v) = prefs.edit().putString(KEY_OAUTH_STATE, v).apply()

    var oauthProvider: String?
        get() = prefs.getString(KEY_OAUTH_PROVIDER, null)?.ifBlank { null }
        set(v) = prefs.edit().putString(KEY_OAUTH_PROVIDER, v).apply()

    /**
     * A value of 0 means no notification time has been recorded yet.
     */
    var lastNotifiedAt: Long
        get() = prefs.getLong(KEY_LAST_NOTIFIED, 0L)
        set(v) = prefs.edit().putLong(KEY_LAST_NOTIFIED, v).apply()

    var appLockEnabled: Boolean
        get() = prefs.getBoolean(KEY_APP_LOCK, false)
        set(v) = prefs.edit().putBoolean(KEY_APP_LOCK, v).apply()

    var appLockPin: String?
        get() = prefs.getString(KEY_APP_PIN, null)
        set(v) = prefs.edit().putString(KEY_APP_PIN, v).apply()

    /**
     * Biometric unlock defaults to true when the key was never written, while appLockEnabled
     * defaults to false.
     */
    var biometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC, true)
        set(v) = prefs.edit().putBoolean(KEY_BIOMETRIC, v).apply()

    /** Применять одни и те же настройки фона/пузырей во всех чатах. */
    var applyToAll: Boolean
        get() = prefs.getBoolean(KEY_APPLY_ALL, false)
        set(v) = prefs.edit().putBoolean(KEY_APPLY_ALL, v).apply()

    /**
     * Keys are stored as "pk_" plus the user id, for example user "42" gives "pk_42".
     * clearPeerKeys finds them by that prefix alone.
     */
    fun cachePeerKey(userId: String, publicKey: String) {
        prefs.edit().putString("pk_$userId", publicKey).apply()
    }

    fun cachedPeerKey(userId: String): String? =
        prefs.getString("pk_$userId", null)

    fun clearPeerKeys() {
        val e = prefs.edit()
        // The keys come from a snapshot of all entries. They are removed through one editor, so
        // every cached peer key disappears in a single apply.
        prefs.all.keys.filter { it.startsWith("pk_") }.forEach { e.remove(it) }
        e.apply()
    }

    // ── Call log (локально) ─────────────────────────────────────────────────
    fun callLog(): List<CallLogEntry> {
        // When no log has been stored, this returns an empty list without invoking Gson.
        val raw = prefs.getString(KEY_CALL_LOG, null) ?: return emptyList()
        // Unreadable JSON gives an empty list instead of throwing. The next addCall then
        // overwrites the stored log with only the new entry.
        return try {
            Gson().fromJson(
                raw, Array<CallLogEntry>::class.java
            )?.toList() ?: emptyList()
        } catch (_: Throwable) { emptyList() }
    }

    fun addCall(entry: CallLogEntry) {
        // New entries go to index 0, so the list stays newest-first. With 200 entries stored,
        // adding one makes 201, and take(200) drops the oldest.
        val list = (callLog().toMutableList().apply { add(0, entry) }).take(200)
        prefs.edit().putString(KEY_CALL_LOG, Gson().toJson(list)).apply()
    }

    // ── Кастомизация диалога: отдельно для светлой/тёмной темы ──────────────
    // ключ настроек: null chatId = глобально (по умолчанию), иначе переопределение чата
    private fun scopeOf(chatId: String?) = if (chatId.isNullOrBlank()) "global" else chatId

    /**
     * Builds the full key, for example ("wp", "42", true) gives "wp_dark_42" and ("wp", null,
     * false) gives "wp_light_global". A blank chatId maps to the global scope just like null.
     */
    private fun scopedKey(base: String, chatId: String?, dark: Boolean) =
        "${base}_${if (dark) "dark" else "light"}_${scopeOf(chatId)}"

    fun wallpaper(chatId: String?, dark: Boolean): String? =
        prefs.getString(scopedKey("wp", chatId, dark), null)

    fun setWallpaper(chatId: String?, dark: Boolean, key: String?) {
        val e = prefs.edit()
        val k = scopedKey("wp", chatId, dark)
        // A null or blank value removes the key, so the plain reader returns null and the
        // effective reader falls back to the global value.
        if (key.isNullOrBlank()) e.remove(k) else e.putString(k, key)
        e.apply()
    }

    fun customWallpaper(chatId: String?, dark: Boolean): String? =
        prefs.getString(scopedKey("wpi", chatId, dark), null)

    fun setCustomWallpaper(chatId: String?, dark: Boolean, path: String?) {
        val e = prefs.edit()
        val k = scopedKey("wpi", chatId, dark)
        if (path.isNullOrBlank()) e.remove(k) else e.putString(k, path)
        e.apply()
    }

    fun bubbleStyle(chatId: String?, dark: Boolean): String? =
        prefs.getString(scopedKey("bc", chatId, dark), null)

    fun setBubbleStyle(chatId: String?, dark: Boolean, key: String?) {
        val e = prefs.edit()
        val k = scopedKey("bc", chatId, dark)
        if (key.isNullOrBlank()) e.remove(k) else e.putString(k, key)
        e.apply()
    }

    /** Затемнение фона. */
    fun wallpaperDim(chatId: String?, dark: Boolean): Float =
        prefs.getFloat(scopedKey("wdim", chatId, dark), 0.25f)

    /**
     * The value is stored without clamping. Writing 0.25 for a chat makes effectiveWallpaperDim
     * treat that chat as not overridden.
     */
    fun setWallpaperDim(chatId: String?, dark: Boolean, v: Float) {
        prefs.edit().putFloat(scopedKey("wdim", chatId, dark), v).apply()
    }

    /** Размытие фона. */
    fun wallpaperBlur(chatId: String?, dark: Boolean): Float =
        prefs.getFloat(scopedKey("wblur", chatId, dark), 0f)

    fun setWallpaperBlur(chatId: String?, dark: Boolean, v: Float) {
        prefs.edit().putFloat(scopedKey("wblur", chatId, dark), v).apply()
    }

    // эффективные значения с откатом на глобальные неперезаписанные
    fun effectiveWallpaper(chatId: String?, dark: Boolean): String? =
        wallpaper(chatId, dark) ?: wallpaper(null, dark)

    fun effectiveCustomWallpaper(chatId: String?, dark: Boolean): String? =
        customWallpaper(chatId, dark) ?: customWallpaper(null, dark)

    fun effectiveBubbleStyle(chatId: String?, dark: Boolean): String? =
        bubbleStyle(chatId, dark) ?: bubbleStyle(null, dark)

    /**
     * The unset default of 0.25 doubles as the "no override" marker. A chat whose dim is 0.25,
     * stored or absent, shows the global dim: chat 0.25 with global 0.6 gives 0.6, while chat 0.4
     * gives 0.4.
     */
    fun effectiveWallpaperDim(chatId: String?, dark: Boolean): Float =
        if (wallpaperDim(chatId, dark) == 0.25f) wallpaperDim(null, dark)
        else wallpaperDim(chatId, dark)

    /**
     * Blur uses 0 as its marker the same way. A chat at 0 shows the global blur, and any other
     * chat value wins.
     */
    fun effectiveWallpaperBlur(chatId: String?, dark: Boolean): Float =
        if (wallpaperBlur(chatId, dark) == 0f) wallpaperBlur(null, dark)
        else wallpaperBlur(chatId, dark)

    /** Массово применить настройки ко всем чатам (глобальные + переопределения чатов). */
    fun applyAppearanceToAllChats(
        dark: Boolean,
        wallpaperKey: String?, customPath: String?, bubbleKey: String?,
        dim: Float, blur: Float
    ) {
        // All removals and writes go through one editor and land in a single apply.
        val e = prefs.edit()
        // стираем чат-уровневые переопределения
        val prefixes = listOf("wp", "wpi", "bc", "wdim", "wblur")
        // Chat-scoped appearance keys are removed for both light and dark, while only the variant
        // chosen by dark receives new global values. For example, "wdim_light_42" and
        // "wdim_dark_42" are removed, but "wdim_dark_global" is kept.
        prefs.all.keys.forEach { k ->
            if (prefixes.any { k.startsWith("${it}_") } && !k.endsWith("_global")) e.remove(k)
        }
        // пишем в глобальный ключ
        fun key(base: String) = "${base}_${if (dark) "dark" else "light"}_global"
        if (wallpaperKey.isNullOrBlank()) e.remove(key("wp")) else e.putString(key("wp"), wallpaperKey)
        if (customPath.isNullOrBlank()) e.remove(key("wpi")) else e.putString(key("wpi"), customPath)
        if (bubbleKey.isNullOrBlank()) e.remove(key("bc")) else e.putString(key("bc"), bubbleKey)
        e.putFloat(key("wdim"), dim)
        e.putFloat(key("wblur"), blur)
        // Setting the flag here keeps applyToAll true after any bulk apply.
        e.putBoolean(KEY_APPLY_ALL, true)
        e.apply()
    }

    // ── Локальная «очистка чата» (только для себя) ──────────────────────────
    fun chatClearedAt(chatId: String): Long =
        prefs.getLong("clr_$chatId", 0L)

    /**
     * Each chat has its own "clr_" key, and an unset chat reads as 0.
     */
    fun setChatClearedAt(chatId: String, ts: Long) {
        prefs.edit().putLong("clr_$chatId", ts).apply()
    }

    /**
     * Login state depends only on a non-blank token. userId and the other profile fields play no
     * part.
     */
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()

    fun getRaw(key: String): String? = prefs.getString(key, null)
    /**
     * Passing null as the value removes the key, the same behaviour SharedPreferences gives any
     * putString with null.
     */
    fun setRaw(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    fun logout() {
        // The clear also removes theme, notification, lock and appearance settings, the call log
        // and peer keys, not only the session fields.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREFS = "messenger_prefs"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_PHONE = "phone"
        private const val KEY_NAME = "full_name"
        private const val KEY_AVATAR = "avatar_url"
        private const val KEY_ABOUT = "about"
        private const val KEY_USERNAME = "username"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_NOTIF = "notifications_enabled"
        private const val KEY_OAUTH_VERIFIER = "oauth_verifier"
        private const val KEY_OAUTH_DEVICE = "oauth_device_id"
        private const val KEY_OAUTH_STATE = "oauth_state"
        private const val KEY_OAUTH_PROVIDER = "oauth_provider"
        private const val KEY_LAST_NOTIFIED = "last_notified_at"
        private const val KEY_CALL_LOG = "call_log"
        private const val KEY_APP_LOCK = "app_lock_enabled"
        private const val KEY_APP_PIN = "app_lock_pin"
        private const val KEY_BIOMETRIC = "biometric_enabled"
        private const val KEY_APPLY_ALL = "apply_to_all_appearance"

        const val THEME_AUTO = "AUTO"
        const val THEME_DAY = "DAY"
        const val THEME_NIGHT = "NIGHT"
    }
}
