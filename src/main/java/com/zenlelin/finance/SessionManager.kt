/*
 * Keeps sign-in state as one boolean in a private preferences file, and it reads false until
 * signIn runs.
 */
package com.zenlelin.finance

import android.content.Context
import androidx.core.content.edit

/** Persists the signed-in flag in private preferences. */
object SessionManager {
    private const val PREFS = "mantra_session"
    private const val SIGNED_IN = "signed_in"
    fun isSignedIn(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SIGNED_IN, false)
    fun signIn(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putBoolean(SIGNED_IN, true) }
    /**
     * Logging out clears the whole file, not just the flag.
     */
    fun logout(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { clear() }
}
