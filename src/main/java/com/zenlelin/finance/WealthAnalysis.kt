/*
 * Immutable data class pairing a label with amount, profit and loss.
 */
package com.zenlelin.finance

data class WealthAnalysis(
    val label: String,
    val amount: Double,
    val profit: Double,
    val loss: Double
)
