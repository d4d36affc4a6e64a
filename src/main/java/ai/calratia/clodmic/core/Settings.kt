package ai.calratia.clodmic.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin SharedPreferences wrapper. Wake words are a comma-separated list so the
 * Settings UI can edit them as one string.
 */
class Settings(ctx: Context) {
    /**
     * MODE_PRIVATE limits this preferences file to this app.
     */
    private val sp = ctx.getSharedPreferences("clodmic", Context.MODE_PRIVATE)

    var language: String
        get() = sp.getString(KEY_LANG, "he-IL") ?: "he-IL"
        set(v) = sp.edit().putString(KEY_LANG, v).apply()

    /** Wake words as configured, trimmed, with empty entries dropped. */
    var wakeWords: List<String>
        get() = (sp.getString(KEY_WAKE, DEFAULT_WAKE) ?: DEFAULT_WAKE)
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
        set(v) = sp.edit().putString(KEY_WAKE, v.joinToString(",")).apply()

    /** Silence timeout in ms. */
    var silenceMs: Long
        get() = sp.getLong(KEY_SILENCE, 2000L)
        set(v) = sp.edit().putLong(KEY_SILENCE, v).apply()

    var muteBeep: Boolean
        get() = sp.getBoolean(KEY_MUTE, false)
        set(v) = sp.edit().putBoolean(KEY_MUTE, v).apply()

    /** Prefer on-device recognition when available. */
    var preferOffline: Boolean
        get() = sp.getBoolean(KEY_OFFLINE, false)
        set(v) = sp.edit().putBoolean(KEY_OFFLINE, v).apply()

    var httpEndpoint: String
        get() = sp.getString(KEY_HTTP, "") ?: ""
        set(v) = sp.edit().putString(KEY_HTTP, v).apply()

    /** Auth token; trimmed on save. Empty = unauthenticated. */
    var authToken: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(v) = sp.edit().putString(KEY_TOKEN, v.trim()).apply()

    var autoStartOnBoot: Boolean
        get() = sp.getBoolean(KEY_BOOT, false)
        set(v) = sp.edit().putBoolean(KEY_BOOT, v).apply()

    /** Where recognized text is delivered by default. */
    var dispatchTarget: DispatchTarget
        get() = DispatchTarget.from(sp.getString(KEY_TARGET, DispatchTarget.CLAUDE.name))
        set(v) = sp.edit().putString(KEY_TARGET, v.name).apply()

    /** Wake-word listening enabled. */
    var wakeEnabled: Boolean
        get() = sp.getBoolean(KEY_WAKE_ON, true)
        set(v) = sp.edit().putBoolean(KEY_WAKE_ON, v).apply()

    /** Package of Claude's app; a blank value falls back to [DEFAULT_CLAUDE_PKG]. */
    var claudePackage: String
        get() = sp.getString(KEY_CLAUDE_PKG, DEFAULT_CLAUDE_PKG)?.trim()
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_CLAUDE_PKG
        set(v) = sp.edit().putString(KEY_CLAUDE_PKG, v.trim()).apply()

    /**
     * These key strings name values already saved on devices. Changing one makes its setting read
     * as its default.
     */
    companion object {
        private const val KEY_LANG = "language"
        private const val KEY_WAKE = "wake_words"
        private const val KEY_SILENCE = "silence_ms"
        private const val KEY_MUTE = "mute_beep"
        private const val KEY_OFFLINE = "prefer_offline"
        private const val KEY_HTTP = "http_endpoint"
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_BOOT = "auto_start_boot"
        private const val KEY_TARGET = "dispatch_target"
        private const val KEY_WAKE_ON = "wake_enabled"
        private const val KEY_CLAUDE_PKG = "claude_package"
        /** Default Claude app package, used when [claudePackage] is unset or blank. */
        const val DEFAULT_CLAUDE_PKG = "com.anthropic.claude"
        // Hebrew and Latin spelling variants of "Claude".
        const val DEFAULT_WAKE =
            "קלוד,כלוד,קלאוד,כלאוד,קלוט,claude,clod,cloud"
    }
}
