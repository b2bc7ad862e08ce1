package com.zenlelin.finance

data class FinanceCategory(val id: Long, val type: String, val name: String)
