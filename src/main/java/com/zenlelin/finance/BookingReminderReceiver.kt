/*
 * Posts a morning notification naming the clients booked for today or tomorrow, and manages the
 * alarm that triggers it. schedule sets an inexact daily alarm for 8:00. Its broadcast reaches
 * onReceive, which queries FinanceDb with the two ISO date strings and builds the notification. A
 * boot broadcast sets the alarm again instead. No preference records an on/off state, so the alarm
 * is set again on every boot. The channel, request code and notification id 902 differ from the
 * balance reminder's, so neither notification replaces the other and neither alarm cancels the
 * other.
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
import java.time.LocalDate
import java.util.Calendar

/** Posts a daily call list of clients booked for today or tomorrow. */
class BookingReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // Alarms are cleared by a reboot, so the boot broadcast only sets the schedule again
            // and posts nothing.
            schedule(context)
            return
        }
        notifyBookings(context)
    }

    private fun notifyBookings(context: Context) {
        // LocalDate.toString gives ISO yyyy-MM-dd strings, the same form compared against each
        // row's date below.
        val today = LocalDate.now()
        val rows = FinanceDb(context).bookingReminders(
            today.toString(),
            today.plusDays(1).toString(),
        )
        // When nobody is booked, no notification is posted.
        if (rows.isEmpty()) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Booked client reminders", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, BookedClientsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A row whose date equals today's string is labelled today and any other row tomorrow,
        // which relies on the query returning only those two dates. At most three names appear.
        val names = rows.take(3).joinToString("; ") {
            "${it.name} (${
                if (it.date == today.toString()) "today" else "tomorrow"
            })"
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.mantra_logo)
            .setContentTitle("Call booked clients")
            .setContentText("${rows.size} client${if (rows.size == 1) "" else "s"} booked today or tomorrow")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "Call $names${if (rows.size > 3) " and ${rows.size - 3} more" else ""}."
                )
            )
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The same permission gate as the balance reminder applies: it always posts below Android
        // 13 and posts only when granted from Android 13 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ActivityCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) manager.notify(902, notification)
    }

    companion object {
        private const val CHANNEL = "booking_calls"

        /**
         * Request code 902 and its own action keep this PendingIntent distinct from the balance
         * reminder's alarm.
         */
        private fun pending(context: Context) = PendingIntent.getBroadcast(
            context, 902,
            Intent(context, BookingReminderReceiver::class.java)
                .setAction("BOOKING_CALL_REMINDER"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        fun schedule(context: Context) {
            val first = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 8)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // If 8:00 today is now or already past, the first run moves to tomorrow at 8:00.
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            context.getSystemService(AlarmManager::class.java).setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                first.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                pending(context),
            )
        }
    }
}
