/*
 * Reuses WealthActivity, setting its kind to "Investment".
 */
package com.zenlelin.finance

class InvestmentsActivity : WealthActivity() { override val kind = "Investment" }
