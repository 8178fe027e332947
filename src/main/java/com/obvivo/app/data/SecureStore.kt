package com.obvivo.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Tiny secure key/value store (auth token + serialized user). Backed by
 * EncryptedSharedPreferences (AndroidKeystore master key).
 *
 * 1. Opening can fail (corrupt file / keystore hiccup) → retry once after
 *    wiping the file.
 * 2. If it still won't open, use an in-memory map (survives the session,
 *    lost on process death).
 */
class SecureStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Opened once at construction, so a failed open leaves the store memory-only for this
     * instance's whole life; it never retries later.
     */
    private val prefs: SharedPreferences? = open()
    private val memory = mutableMapOf<String, String?>()

    private fun open(): SharedPreferences? {
        // At most two tries: the first failure wipes the file, the second failure gives up and
        // returns null.
        repeat(2) { attempt ->
            try {
                val key = MasterKey.Builder(appContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                return EncryptedSharedPreferences.create(
                    appContext,
                    FILE,
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                Log.w(TAG, "Encrypted prefs unavailable (attempt ${attempt + 1})", e)
                if (attempt == 0) {
                    // Wipe the (possibly corrupt) file and retry fresh.
                    runCatching { appContext.deleteSharedPreferences(FILE) }
                }
            }
        }
        // Null makes every accessor fall through to the in-memory map.
        return null
    }

    @Synchronized
    fun getString(key: String): String? {
        prefs?.let {
            // A read that throws is reported as a missing value rather than propagating.
            return runCatching { it.getString(key, null) }.getOrNull()
        }
        // Only reached when the encrypted file never opened.
        return memory[key]
    }

    @Synchronized
    fun putString(key: String, value: String?) {
        prefs?.let {
            // commit() writes synchronously on the caller.
            val editor = it.edit()
            // A null value removes the key, so a later read returns null either way.
            if (value == null) editor.remove(key) else editor.putString(key, value)
            editor.commit()
            return
        }
        memory[key] = value
    }

    @Synchronized
    fun clear() {
        // Both are cleared because only one of them is ever in use, and clearing both needs no
        // check of which.
        prefs?.edit()?.clear()?.commit()
        memory.clear()
    }

    var token: String?
        get() = getString(KEY_TOKEN)
        set(value) {
            putString(KEY_TOKEN, value)
        }

    /** Raw JSON of the signed-in user (see [StaffUser]). */
    var userJson: String?
        get() = getString(KEY_USER)
        set(value) {
            putString(KEY_USER, value)
        }

    companion object {
        private const val TAG = "FQSecureStore"
        private const val FILE = "fq_secure"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
    }
}
