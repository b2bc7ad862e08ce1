package com.zenlelin.finance

data class WealthEntry(
    val id: Long,
    val kind: String,
    val date: String,
    val category: String,
    val account: String,
    val amount: Double,
    val profit: Double,
    val loss: Double,
    val notes: String,
    // Investment-specific fields
    val sharesDate: String = "",    // Date of share purchase
    val sharesCount: Double = 0.0,  // Number of shares held
    val buyPrice: Double = 0.0,     // Purchase price per unit
    val currentPrice: Double = 0.0, // Current price per unit
    val interestRate: Double = 0.0, // Interest rate
)
