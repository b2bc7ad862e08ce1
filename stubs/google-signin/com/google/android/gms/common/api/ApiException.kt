/*
 * Stand-in for Google Play services sign-in (a sign-in service that is not here): only the members
 * LoginActivity calls, no Google account, no network. See README, "Stand-ins".
 */
package com.google.android.gms.common.api

/** A failed call; 12501 is the status of a sign-in the user cancelled. */
class ApiException(val statusCode: Int) : Exception("$statusCode: sign-in was not completed")
