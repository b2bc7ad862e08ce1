/*
 * Immutable record of one payment, tied to a loan by loanId.
 */
package com.zenlelin.finance

data class LoanPayment(val id: Long, val loanId: Long, val date: String, val amount: Double, val notes: String)
