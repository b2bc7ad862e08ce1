/*
 * Drives the balance-reminders screen, its daily switch and the two alarm receivers under
 * Robolectric. The test's own FinanceDb reads and writes the same database the screens use. Each
 * test seeds owed income, either through the add-transaction screen or with owe(), then opens a
 * fresh screen and clicks through it with the BalanceViews helpers. It then checks the database,
 * the toast, the started intent, the scheduled alarms or the posted notification. The switch state
 * lives in the "balance_reminders" preferences, so a screen built later shows what an earlier one
 * stored.
 */
package com.zenlelin.finance

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.zenlelin.finance.BalanceViews.click
import com.zenlelin.finance.BalanceViews.ok
import com.zenlelin.finance.BalanceViews.view
import com.zenlelin.finance.BalanceViews.views
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** View look-ups shared by BalanceRemindersTest and BookedClientsTest. */
object BalanceViews {
    /**
     * Walks the tree in pre-order, listing a group before its children, so the list holds every
     * view under v, containers included.
     */
    fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    /**
     * Matches by prefix, so "Owes" finds a label such as "Owes Kshs 6,000.00". Buttons and
     * switches count because they are TextViews. first() throws when nothing matches.
     */
    fun Activity.view(text: String) = views(window.decorView).first { it is TextView && it.text.startsWith(text) } as TextView
    /**
     * Idling the main looper runs whatever the click posted, so dialogs and refreshed rows exist
     * before the next look-up.
     */
    fun click(v: View) { v.performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Presses the positive button of the newest android.app.AlertDialog, whichever screen opened
     * it.
     */
    fun ok() = click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE))
}

@RunWith(RobolectricTestRunner::class)
class BalanceRemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FinanceDb(app)
    /**
     * Writes one 10000 income row owing the given balance; deposit and recognized hold the rest,
     * so a balance of 3000 gives 7000 paid.
     */
    private fun owe(client: String, phone: String, balance: Double) = db.addTransaction(ContentValues().apply { put("date", "2025-01-02"); put("type", "Income"); put("category", "Training"); put("client", client); put("phone", phone); put("description", "Course"); put("gross", 10000.0); put("recognized", 10000 - balance); put("deposit", 10000 - balance); put("balance", balance) })
    /**
     * Builds a new screen on each call, so the switch state shown comes from storage, not from an
     * earlier instance.
     */
    private fun sw() = screen().view("Daily") as Switch
    private fun screen() = Robolectric.buildActivity(BalanceRemindersActivity::class.java).setup().get()

    /**
     * An amount of 10000 with a 4000 deposit leaves 6000 owed. The call intent encodes the space
     * in the phone number as %20. Marking the entry paid books one 6000 Balance Payment and
     * empties the list.
     */
    @Test fun owedIncomeIsListedCalledAndMarkedPaid() {
        val add = Robolectric.buildActivity(AddTransactionActivity::class.java).setup().get()
        mapOf(R.id.amount to "10000", R.id.deposit to "4000", R.id.category to "Training", R.id.description to "Course", R.id.client to "Ann", R.id.phone to "0700 111").forEach { (id, v) -> add.findViewById<EditText>(id).setText(v) }
        click(add.findViewById(R.id.save))
        val a = screen()
        assertEquals("Owes Kshs 6,000.00", a.view("Owes").text)
        click(a.view("CALL"))
        assertEquals("tel:0700%20111", shadowOf(a).nextStartedActivity.dataString)
        click(a.view("MARK PAID")); ok()
        assertTrue(db.balanceContacts().isEmpty())
        assertEquals(6000.0, db.transactions(category = "Balance Payment").single().gross, 0.0)
        assertEquals("TOTAL OUTSTANDING: Kshs 0.00", a.view("TOTAL").text)
    }

    @Test fun entryBalanceChangesTotalAndDeleteRemovesEntries() {
        owe("Bob", "", 3000.0); val a = screen()
        // An empty phone number leaves CALL disabled.
        assertFalse(a.view("CALL").isEnabled)
        // Tapping the entry's date row opens a dialog whose content view is a single EditText.
        // Non-numeric input is refused with a toast.
        click(a.view("2025-01-02")); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.let { (it as EditText).setText("abc") }; ok()
        assertEquals("Enter a valid balance", ShadowToast.getTextOfLatestToast())
        click(a.view("2025-01-02")); (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("2500"); ok()
        assertEquals("TOTAL OUTSTANDING: Kshs 2,500.00", a.view("TOTAL").text)
        // Confirming the delete removes the income row itself, not only its balance.
        click(a.view("DELETE")); ok()
        assertTrue(db.transactions().isEmpty())
    }

    @Test fun switchSchedulesAndCancelsTheAlarm() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)); val prefs = app.getSharedPreferences("balance_reminders", 0)
        // Turning the switch on without the notification permission only asks for it, so nothing
        // is scheduled until the answer arrives.
        val s = sw(); val a = s.context as Activity; click(s)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Result 0 is PackageManager.PERMISSION_GRANTED. Only after this granted answer is the
        // alarm set.
        a.onRequestPermissionsResult(92, arrayOf(POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals(1, alarms.scheduledAlarms.size)
        // Turning the switch off cancels the alarm and stores enabled=false.
        click(s)
        assertTrue(alarms.scheduledAlarms.isEmpty()); assertFalse(prefs.getBoolean("enabled", true))
        // Result -1 is PERMISSION_DENIED, so the switch falls back to off and no alarm is set.
        val d = sw(); click(d); (d.context as Activity).onRequestPermissionsResult(92, arrayOf(POST_NOTIFICATIONS), intArrayOf(-1))
        assertFalse(d.isChecked); assertTrue(alarms.scheduledAlarms.isEmpty())
        // With the permission already held, one click schedules the alarm at once, and a new
        // screen shows the switch on.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS); click(sw())
        assertEquals(1, alarms.scheduledAlarms.size); assertTrue(sw().isChecked)
    }

    @Test fun bootRearmsBalanceAlarmOnlyWhenEnabledAndBookingAlways() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)); val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Before the preference is enabled, the balance receiver ignores boot, while the booking
        // receiver re-arms its alarm regardless.
        BalanceReminderReceiver().onReceive(app, boot); assertTrue(alarms.scheduledAlarms.isEmpty())
        BookingReminderReceiver().onReceive(app, boot); assertEquals(1, alarms.scheduledAlarms.size)
        app.getSharedPreferences("balance_reminders", 0).edit().putBoolean("enabled", true).commit()
        BalanceReminderReceiver().onReceive(app, boot); assertEquals(2, alarms.scheduledAlarms.size)
    }

    @Test fun balanceAlarmNamesClientsAndStaysQuietWhenNoOneOwes() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS); val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        BalanceReminderReceiver().onReceive(app, Intent("BALANCE_CALL_REMINDER")); assertTrue(nm.allNotifications.isEmpty())
        // Four clients owe 4000, 3000, 2000 and 1000, 10000 in all, each with a phone number.
        listOf("A", "B", "C", "D").forEachIndexed { i, c -> owe(c, "07$i", 4000.0 - i * 1000) }
        BalanceReminderReceiver().onReceive(app, Intent("BALANCE_CALL_REMINDER"))
        val n = nm.getNotification(901).extras
        assertEquals("Call clients with unpaid balances", n.getString(Notification.EXTRA_TITLE))
        // Only three names are spelled out; the fourth client is counted as "1 more".
        assertEquals("Call A, B, C and 1 more. Total outstanding: Kshs 10,000.00", n.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }
}
