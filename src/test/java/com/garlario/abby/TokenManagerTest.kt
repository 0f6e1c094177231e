/*
 * Checks how TokenManager saves, reads, hides and clears a token, looking at the preferences file
 * that holds it where needed.
 */
package com.garlario.abby

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TokenManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val tokens = TokenManager(context)

    // Robolectric has no Android keystore, so TokenManager keeps its tokens in its fallback store.
    private fun stored() = context.getSharedPreferences("AbbySecurePrefs_fallback", Context.MODE_PRIVATE)

    @Test
    fun savedTokenReadsBack() {
        assertTrue(tokens.saveToken("abc"))
        assertEquals("abc", tokens.getToken())
        assertTrue(tokens.hasToken())
    }

    @Test
    fun loggedOutHidesTokenUntilNextSave() {
        tokens.saveToken("abc")
        tokens.setLoggedOut()
        assertNull(tokens.getToken())
        assertFalse(tokens.hasToken())
        // setLoggedOut leaves the stored entry in place; only reads of the token are hidden.
        assertEquals("YWJj", stored().getString("auth_token", null))
        tokens.saveToken("def")
        assertEquals("def", tokens.getToken())
    }

    @Test
    fun clearedOrEmptyTokenCountsAsNone() {
        tokens.saveToken("abc")
        tokens.clearToken()
        assertNull(tokens.getToken())
        // clearToken removes the stored entry itself, unlike setLoggedOut.
        assertFalse(stored().contains("auth_token"))
        tokens.saveToken("")
        // A saved empty string counts as having no token.
        assertFalse(tokens.hasToken())
    }
}
