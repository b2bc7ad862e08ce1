/*
 * Immutable value holding one client booking, its fee, payment state and optional transaction id.
 */
package com.zenlelin.finance

data class BookingRecord(val id: Long, val name: String, val phone: String, val service: String, val date: String, val location: String, val fee: Double, val paid: Boolean, val transactionId: Long?)
