/*
 * Stand-in for Google Play services sign-in (a sign-in service that is not here): only the members
 * LoginActivity calls, no Google account, no network. See README, "Stand-ins".
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account

class GoogleSignInAccount(val email: String?, val displayName: String?) {
    val account: Account? get() = email?.let { Account(it, "com.google") }
}
