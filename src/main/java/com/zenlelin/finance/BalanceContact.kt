package com.zenlelin.finance

data class BalanceContact(val client: String, val phone: String, val balance: Double)
