/*
 * Configures WealthActivity with the kind "Saving"; all behaviour comes from the base class.
 */
package com.zenlelin.finance

class SavingsActivity : WealthActivity() { override val kind = "Saving" }
