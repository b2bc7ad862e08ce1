/*
 * Holds eleven read-only fields in a data class, which provides value-based equals, hashCode,
 * toString and copy.
 */
package com.zenlelin.finance

data class Tx(
    val id: Long,
    val date: String,
    val type: String,
    val category: String,
    val client: String,
    val description: String,
    val employee: String,
    val gross: Double,
    val recognized: Double,
    val deposit: Double,
    val balance: Double
)
