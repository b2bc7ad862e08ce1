/*
 * Posts a daily notification listing clients who still owe a balance, and manages the alarm that
 * triggers it. schedule sets an inexact repeating alarm for 9:00. Its broadcast reaches onReceive,
 * which reads FinanceDb and builds the notification. cancel removes the alarm. Both record the
 * on/off state in the balance_reminders preferences, and onReceive reads that flag after a reboot
 * to decide whether to set the alarm again, because alarms do not survive a restart. schedule and
 * cancel build the PendingIntent the same way so that AlarmManager can match and remove it.
 */
package com.zenlelin.finance

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import java.util.Calendar

/** Posts one daily call list for clients still carrying an outstanding balance. */
class BalanceReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A boot broadcast only sets the alarm again when the stored flag says reminders were on.
        // It never posts a notification itself.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            if (context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getBoolean("enabled", false)) schedule(context)
            return
        }
        notify(context)
    }

    private fun notify(context: Context) {
        val balances = FinanceDb(context).balanceContacts()
        // When no client has a balance, nothing is posted at all, not even an empty notification.
        if (balances.isEmpty()) return
        val outstanding = balances.sumOf { it.balance }
        val manager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not reset it, so calling this on every alarm
        // is harmless and guarantees the channel exists before posting.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Balance call reminders", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(context, 0, Intent(context, BalanceRemindersActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Only the first three client names are listed. For example, five clients give "Call A, B,
        // C and 2 more."
        val names = balances.take(3).joinToString(", ") { it.client }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.mantra_logo)
            .setContentTitle("Call clients with unpaid balances")
            .setContentText("${balances.size} to call • Kshs ${"%,.2f".format(outstanding)} outstanding")
            .setStyle(NotificationCompat.BigTextStyle().bigText("Call $names${if (balances.size > 3) " and ${balances.size - 3} more" else ""}. Total outstanding: Kshs ${"%,.2f".format(outstanding)}"))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // Before Android 13 no runtime permission is needed. From Android 13 on, the notification
        // is skipped without error when permission is missing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
            manager.notify(901, notification)
    }

    companion object {
        private const val PREF = "balance_reminders"
        private const val CHANNEL = "balance_calls"

        /**
         * Request code 901 and the fixed action identify this alarm, so schedule replaces an
         * earlier alarm instead of adding a second one, and cancel finds it.
         */
        private fun pending(context: Context) = PendingIntent.getBroadcast(context, 901,
            Intent(context, BalanceReminderReceiver::class.java).setAction("BALANCE_CALL_REMINDER"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        fun cancel(context: Context) {
            context.getSystemService(AlarmManager::class.java).cancel(pending(context))
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
        }

        fun schedule(context: Context) {
            val first = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                // If 9:00 today is now or already past, the first run moves to tomorrow. For
                // example, scheduling at 10:30 gives tomorrow at 9:00.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            context.getSystemService(AlarmManager::class.java)
                .setInexactRepeating(AlarmManager.RTC_WAKEUP, first.timeInMillis, AlarmManager.INTERVAL_DAY, pending(context))
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply()
        }
    }
}
