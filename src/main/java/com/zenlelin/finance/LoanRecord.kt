/*
 * Immutable data holder for one loan entry, with value-based equality.
 */
package com.zenlelin.finance

data class LoanRecord(val id: Long, val amount: Double, val interestRate: Double, val paymentPeriod: String, val lender: String, val purpose: String, val date: String)
