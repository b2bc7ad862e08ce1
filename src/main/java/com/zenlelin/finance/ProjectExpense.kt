/*
 * One expense entry linked to a project through projectId.
 */
package com.zenlelin.finance

data class ProjectExpense(
    val id: Long,
    val projectId: Long,
    val date: String,
    val item: String,
    val description: String,
    val amount: Double,
    val paymentMode: String
)
