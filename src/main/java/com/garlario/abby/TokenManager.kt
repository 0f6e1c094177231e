/*
 * Stores a single auth token in a SharedPreferences file, encrypted with an AES-256-GCM master key
 * when that can be set up and a plain private file otherwise. The choice is made once, on first
 * access to prefs. The token is Base64-encoded before it is written and decoded when it is read. A
 * separate logged-out flag hides the stored token: while it is set, getToken and hasToken report
 * nothing even though the token stays on disk, and the next saveToken clears it. All writes use
 * commit, so they have finished when the call returns.
 */
package com.garlario.abby

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenManager(private val context: Context) {

    companion object {
        private const val TAG = "TokenManager"
        private const val PREFS_NAME = "AbbySecurePrefs"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_LOGGED_OUT = "is_logged_out"
    }

    /**
     * Built lazily on first use; if the encrypted file cannot be created, every later call in this
     * instance uses the fallback file, which does not contain anything written to the encrypted
     * one.
     */
    private val prefs: SharedPreferences by lazy {
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create encrypted prefs, using fallback", e)
            context.getSharedPreferences("${PREFS_NAME}_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * Save auth token with verification
     */
    fun saveToken(token: String): Boolean {
        return try {
            // Token and flag go in one edit, so saving a token also ends a logged-out state;
            // commit blocks and returns whether the write reached storage.
            val saveSuccess = prefs.edit()
                .putString(KEY_AUTH_TOKEN, encodeToken(token))
                .putBoolean(KEY_LOGGED_OUT, false)
                .commit() // commit() for immediate write!

            if (saveSuccess) {
                Log.d(TAG, "✅ Token saved successfully")

                // VERIFY
                val saved = getToken()
                // The read-back goes through getToken, so it only logs presence and cannot change
                // the returned result.
                Log.d(TAG, "Verification - Token exists: ${!saved.isNullOrEmpty()}")
            } else {
                Log.e(TAG, "❌ Token save failed")
            }
            saveSuccess
        } catch (e: Exception) {
            Log.e(TAG, "Error saving token", e)
            false
        }
    }

    /**
     * Get auth token
     */
    fun getToken(): String? {
        return try {
            // Checked before the token is read, so a kept token stays hidden until saveToken
            // resets the flag; this return leaves the whole function with null.
            if (prefs.getBoolean(KEY_LOGGED_OUT, false)) {
                Log.d(TAG, "User is logged out, returning null")
                return null
            }

            val encoded = prefs.getString(KEY_AUTH_TOKEN, null)
            if (encoded != null) {
                // decodeToken hands back the raw string when the Base64 is invalid, so a non-null
                // stored value always gives a non-null result here.
                decodeToken(encoded).also {
                    Log.d(TAG, "Token retrieved: ${if (it != null) "exists" else "null"}")
                }
            } else {
                Log.d(TAG, "No token found in storage")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting token", e)
            null
        }
    }

    /**
     * Check if user has token
     */
    fun hasToken(): Boolean {
        return try {
            // Returns false before any read; otherwise the answer is whether getToken yields a
            // non-empty string, so a saved empty token counts as none.
            if (prefs.getBoolean(KEY_LOGGED_OUT, false)) {
                Log.d(TAG, "Has token: false (user logged out)")
                return false
            }

            val token = getToken()
            val hasToken = !token.isNullOrEmpty()
            Log.d(TAG, "Has token: $hasToken")
            hasToken
        } catch (e: Exception) {
            Log.e(TAG, "Error checking token", e)
            false
        }
    }

    /**
     * Remove the token and the logged-out flag (THIS WILL DELETE TOKEN!)
     * Use with caution
     */
    fun clearToken() {
        try {
            // Removing the flag as well means later reads see its default of false and report no
            // token only because the token itself is gone.
            prefs.edit()
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_LOGGED_OUT)
                .commit()
            Log.d(TAG, "Token cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing token", e)
        }
    }

    /**
     * Set logged out flag without deleting token
     */
    fun setLoggedOut() {
        try {
            // Only the flag changes; the token remains, and saveToken or clearToken end this
            // state.
            prefs.edit()
                .putBoolean(KEY_LOGGED_OUT, true)
                .commit()
            Log.d(TAG, "Marked as logged out (keeping token)")
        } catch (e: Exception) {
            Log.e(TAG, "Error setting logged out", e)
        }
    }

    /**
     * Simple Base64 encoding
     */
    private fun encodeToken(token: String): String {
        return try {
            // NO_WRAP keeps the output on one line with no trailing newline, for example "abc"
            // becomes "YWJj".
            Base64.encodeToString(token.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Error encoding token", e)
            token // Return as-is if encoding fails
        }
    }

    /**
     * Simple Base64 decoding
     */
    private fun decodeToken(encoded: String): String {
        return try {
            // "YWJj" decodes back to "abc"; input that is not valid Base64 throws and the stored
            // string is returned unchanged.
            String(Base64.decode(encoded, Base64.NO_WRAP))
        } catch (e: Exception) {
            Log.e(TAG, "Error decoding token", e)
            encoded // Return as-is if decoding fails
        }
    }

    /**
     * Debug: log the current token state
     */
    fun debugPrintState() {
        Log.d(TAG, "=== TokenManager State ===")
        // hasToken and getToken each read the flag and token again, so one call here writes their
        // log lines too.
        Log.d(TAG, "Has token: ${hasToken()}")
        Log.d(TAG, "Is logged out: ${prefs.getBoolean(KEY_LOGGED_OUT, false)}")
        Log.d(TAG, "Token exists: ${!getToken().isNullOrEmpty()}")
        Log.d(TAG, "========================")
    }
}
