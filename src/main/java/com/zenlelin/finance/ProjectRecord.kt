/*
 * One project's details and total, with optional signature bytes that may be null.
 */
package com.zenlelin.finance

data class ProjectRecord(
    val id: Long,
    val name: String,
    val client: String,
    val manager: String,
    val company: String,
    val location: String,
    val total: Double,
    val signature: ByteArray?
)
