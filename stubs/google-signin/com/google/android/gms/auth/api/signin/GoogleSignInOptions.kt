/*
 * Stand-in for Google Play services sign-in (a sign-in service that is not here): only the members
 * LoginActivity calls, no Google account, no network. See README, "Stand-ins".
 */
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions private constructor(val requestsEmail: Boolean, val scopes: List<Scope>) {
    class Builder(base: GoogleSignInOptions) {
        private var email = base.requestsEmail
        private val scopes = base.scopes.toMutableList()
        fun requestEmail() = apply { email = true }
        fun requestScopes(scope: Scope, vararg more: Scope) = apply { scopes += scope; scopes += more }
        fun build() = GoogleSignInOptions(email, scopes.toList())
    }
    companion object { @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(false, emptyList()) }
}
