package com.zenlelin.finance

import androidx.appcompat.app.AppCompatActivity

class BalanceRemindersActivity : AppCompatActivity()
