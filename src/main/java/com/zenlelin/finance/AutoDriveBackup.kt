package com.zenlelin.finance

import android.content.Context

object AutoDriveBackup { fun request(context: Context) {}; fun enable(context: Context, email: String?) {} }
