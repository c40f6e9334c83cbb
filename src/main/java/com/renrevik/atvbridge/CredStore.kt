/*
 * Wraps one private SharedPreferences file. It holds three string settings read and written
 * directly, and pairing credentials stored per device key under "credentials:<key>" in the text
 * form that Credentials.serialize writes.
 */
package com.renrevik.atvbridge

import android.content.Context
import dev.obtara.protocol.hap.Credentials

/** Settings and Apple TV pairings kept in SharedPreferences. */
class CredStore(context: Context) {
    private val prefs = context.getSharedPreferences("atvbridge", Context.MODE_PRIVATE)

    var deviceMode: String?
        get() = prefs.getString("deviceMode", null)
        set(value) = prefs.edit().putString("deviceMode", value).apply()

    var rokuIp: String?
        get() = prefs.getString("rokuIp", null)
        set(value) = prefs.edit().putString("rokuIp", value).apply()

    var lastDeviceKey: String?
        get() = prefs.getString("lastDeviceKey", null)
        set(value) = prefs.edit().putString("lastDeviceKey", value).apply()

    /**
     * apply writes in the background, and a later save for the same key replaces the earlier
     * pairing.
     */
    fun save(key: String, credentials: Credentials) =
        prefs.edit().putString("credentials:$key", credentials.serialize()).apply()

    /** Kept credentials that no longer parse count as none. */
    fun credentialsFor(key: String): Credentials? =
        prefs.getString("credentials:$key", null)?.let { runCatching { Credentials.parse(it) }.getOrNull() }

    /**
     * Only the pairing is removed; lastDeviceKey may still name the forgotten key.
     */
    fun forget(key: String) = prefs.edit().remove("credentials:$key").apply()
}
