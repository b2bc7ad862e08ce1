/*
 * Exercises the booked-clients screen: saving, editing, copying and deleting bookings, its
 * validation toasts, and the booking reminder notification. One activity is built per test and
 * shared by all its steps. Each check reads back through a separate FinanceDb on the same
 * database.
 */
package com.zenlelin.finance

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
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
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BookedClientsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FinanceDb(app)
    /**
     * JUnit makes a new test object for each method, so every test gets its own activity.
     */
    private val a = Robolectric.buildActivity(BookedClientsActivity::class.java).setup().get()
    /**
     * Finds a form field by its exact hint text.
     */
    private fun Activity.field(hint: String) = views(window.decorView).first { it is EditText && it.hint == hint } as EditText
    /**
     * The screen has exactly one CheckBox, the paid flag; single() fails if that changes.
     */
    private val paid get() = views(a.window.decorView).filterIsInstance<CheckBox>().single()
    /**
     * Long-presses the row holding the first "Ann" label, two levels above the label, then picks a
     * list-dialog entry by index. As used here, 0 edits, 1 copies and 2 deletes.
     */
    private fun menu(item: Int) { (a.view("Ann").parent.parent as View).performLongClick(); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item) }

    /**
     * A paid 5000 booking books one 5000 Booking Fee, and editing it to unpaid removes that row.
     * The copy keeps the 5000 fee, so the total shows 10000 with nothing paid.
     */
    @Test fun paidBookingBooksFeeEditUnpaidDropsItCopyAndDelete() {
        a.field("Client name").setText("Ann"); a.field("Service").setText("Shoot"); a.field("Booking fee (Kshs)").setText("5000"); paid.isChecked = true
        click(a.view("SAVE BOOKING"))
        assertEquals("Booking saved and added to income", ShadowToast.getTextOfLatestToast())
        assertEquals(5000.0, db.transactions(category = "Booking Fee").single().gross, 0.0)
        menu(0); paid.isChecked = false; click(a.view("UPDATE BOOKING"))
        assertTrue(db.transactions().isEmpty()); assertFalse(db.bookings().single().paid)
        menu(1); click(a.view("SAVE COPY"))
        assertEquals("TOTAL FEES: Kshs 10,000.00   •   PAID: Kshs 0.00", a.view("TOTAL").text)
        // Delete asks first; after confirming, one of the two bookings remains.
        menu(2); ok()
        assertEquals(1, db.bookings().size)
    }

    @Test fun validationMessages() {
        val fee = a.field("Booking fee (Kshs)")
        // The steps build on each other: each fixes the previous error and brings in the next, so
        // the toasts must appear in this order.
        listOf({} to "Enter client name and service",
            { a.field("Client name").setText("Ann"); a.field("Service").setText("Shoot"); a.field("Booking date").setText("soon") } to "Select a valid date",
            { a.field("Booking date").setText("2025-03-05"); fee.setText("-5") } to "Enter a valid booking fee",
            { fee.setText(""); paid.isChecked = true } to "Enter the paid booking fee").forEach { (change, message) ->
            change(); click(a.view("SAVE BOOKING")); assertEquals(message, ShadowToast.getTextOfLatestToast()) }
        // None of the rejected saves stored a booking.
        assertTrue(db.bookings().isEmpty())
    }

    @Test fun bookingAlarmListsTodayAndTomorrowWithPhone() {
        // Dates are relative to the real clock, so the test holds on any day.
        val today = LocalDate.now()
        // Ann (today) and Bob (tomorrow) have phone numbers. Cy's phone is blank and Di is two
        // days away, so neither belongs in the reminder.
        listOf(Triple("Ann", "0711", 0L), Triple("Bob", "0722", 1L), Triple("Cy", " ", 0L), Triple("Di", "0733", 2L)).forEach { (n, p, d) -> db.saveBooking(-1, n, p, "Shoot", today.plusDays(d).toString(), "", 0.0, false) }
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        BookingReminderReceiver().onReceive(app, Intent("BOOKING_CALL_REMINDER"))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(902).extras
        assertEquals("2 clients booked today or tomorrow", n.getString(Notification.EXTRA_TEXT))
        assertEquals("Call Ann (today); Bob (tomorrow).", n.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }
}
