/*
 * Stand-in for Google Play services sign-in (a sign-in service that is not here): only the members
 * LoginActivity calls, no Google account, no network. See README, "Stand-ins".
 */
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    /** The account chooser's intent; its result names the chosen account in "authAccount" (and "displayName"). */
    val signInIntent: Intent get() = Intent(ACTION).putExtra("scopes", options.scopes.map { it.scopeUri }.toTypedArray())
    companion object { const val ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN" }
}

object GoogleSignIn {
    @JvmStatic fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)
    /** A result that names no account is a cancelled sign-in (ApiException 12501). */
    @JvmStatic fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.takeIf { it.isNotBlank() }
            ?: return Task(null, ApiException(12501))
        return Task(GoogleSignInAccount(email, data.getStringExtra("displayName")), null)
    }
}
