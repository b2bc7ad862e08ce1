package com.zenlelin.finance

data class MonthCashflow(val month: String, val income: Double, val expense: Double)
