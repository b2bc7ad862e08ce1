/*
 * Stand-in for Google Play services sign-in (a sign-in service that is not here): only the members
 * LoginActivity calls, no Google account, no network. See README, "Stand-ins".
 */
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context

object GoogleAuthUtil {
    /** A plain bearer token naming the account and the scope; the Drive replacement takes any token. */
    @JvmStatic fun getToken(context: Context, account: Account, scope: String): String = "stand-in.${account.name}.${scope.substringAfterLast('/')}"
}
