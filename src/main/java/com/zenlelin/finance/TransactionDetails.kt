package com.zenlelin.finance

data class TransactionDetails(
    val id: Long,
    val date: String,
    val type: String,
    val category: String,
    val client: String,
    val phone: String,
    val description: String,
    val employee: String,
    val gross: Double,
    val deposit: Double,
    val paymentMode: String,
    val remarks: String,
    val commissionRate: Double
)
