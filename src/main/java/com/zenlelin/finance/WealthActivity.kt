package com.zenlelin.finance

import androidx.appcompat.app.AppCompatActivity

abstract class WealthActivity : AppCompatActivity() { abstract val kind: String }
