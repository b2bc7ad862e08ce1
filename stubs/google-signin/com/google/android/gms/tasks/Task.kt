/*
 * Stand-in for Google Play services sign-in (a sign-in service that is not here): only the members
 * LoginActivity calls, no Google account, no network. See README, "Stand-ins".
 */
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }

/** An already finished task: a listener added to it runs at once with the result or the failure. */
class Task<T>(private val result: T?, private val failure: Exception?) {
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> { if (failure == null) listener.onSuccess(result as T); return this }
    fun addOnFailureListener(listener: OnFailureListener): Task<T> { failure?.let { listener.onFailure(it) }; return this }
}
