/*
 * Robolectric tests that drive the main screen and the entry form as a user would, then check the
 * toasts, totals, list rows and database rows that result. The main activity is built lazily on
 * first use, so a test can seed the database or sign in before it exists. save() opens the form
 * from the add button, and form() fills and saves it, then pauses and resumes the main screen. Row
 * actions go through choose(), which long-clicks a row and picks a dialog option by index: 0
 * copies and 1 deletes.
 */
package com.zenlelin.finance

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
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
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FinanceDb(app)
    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val list get() = main.get().findViewById<ListView>(R.id.transactionsList)
    private val today = LocalDate.now().toString()
    /**
     * Runs the tasks queued on the main looper, so work posted by a click has finished before the
     * next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun next() = shadowOf(main.get()).nextStartedActivity
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun text(id: Int) = main.get().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) { main.get().findViewById<View>(id).performClick(); idle() }
    private fun salaries() = db.transactions(category = "Salaries").map { it.gross }
    private fun item(i: Int) = list.getItemAtPosition(i) as Tx
    private fun choose(row: Int, option: Int) { list.onItemLongClickListener.onItemLongClick(list, null, row, 0); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option); idle() }

    /** Types each text into its field (a blank text on a button or checkbox clicks it), then saves. */
    private fun fill(a: Activity, vararg f: Pair<Int, String>) { f.forEach { (id, v) -> a.findViewById<View>(id).let { if (it is EditText) it.setText(v) else it.performClick() } }; a.findViewById<View>(R.id.save).performClick(); idle() }
    /**
     * Builds the form from the given intent, so extras such as an id to edit or a copy flag reach
     * it. It then cycles the main screen through pause and resume, as a user returning to it
     * would.
     */
    private fun form(i: Intent, vararg f: Pair<Int, String>) { fill(Robolectric.buildActivity(AddTransactionActivity::class.java, i).setup().get(), *f); main.pause().resume() }
    /**
     * Enters a 10,000 income with 4,000 paid and a 10% commission for Ben; the blank text ticks
     * the commission checkbox. The tests expect 400 under Salaries, which is 10% of the 4,000
     * paid, not of the 10,000 total.
     */
    private fun save(date: String = today) { click(R.id.add); form(next(), R.id.entryDate to date, R.id.category to "Videography", R.id.client to "Asha", R.id.description to "Wedding", R.id.amount to "10,000", R.id.deposit to "4000", R.id.employeeCommission to "", R.id.employee to "Ben", R.id.commission to "10") }

    @Test fun savedIncomeShowsWithTotalsAndBooksCommission() {
        save(); click(R.id.add); form(next(), R.id.expenseChoice to "", R.id.category to "Rent", R.id.description to "May", R.id.amount to "1000")
        assertEquals("Transaction saved", toast())
        // The expected totals count the 400 commission against income, not as an expense: 4,000 -
        // 400 = 3,600 income, 1,000 rent, 3,600 - 1,000 = 2,600 balance.
        assertEquals(listOf("Kshs 3,600.00", "Kshs 1,000.00", "Kshs 2,600.00"), listOf(R.id.income, R.id.expenses, R.id.balance).map(::text))
        assertEquals(3, list.count)
        // Row 2 is the income, and its balance is its total less the amount paid: 10,000 - 4,000 =
        // 6,000.
        assertEquals("$today  •  Income  •  Videography\nAsha\nKshs 10,000.00  •  Balance Kshs 6,000.00", (list.adapter.getView(2, null, list) as TextView).text.toString())
        assertEquals(listOf(400.0), salaries())
    }

    @Test fun tapEditsEntryAndRebuildsCommission() {
        // After one save, row 1 is the income and the other row is its Salaries entry.
        save(); val id = item(1).id
        list.performItemClick(null, 1, id)
        form(next().also { assertEquals(id, it.getLongExtra("transaction_id", -1)) }, R.id.amount to "12000", R.id.deposit to "6000")
        assertEquals("Transaction updated", toast())
        assertEquals(12000.0, db.transaction(id)!!.gross, 0.0)
        // The edit rebuilds the commission instead of adding a second one: 10% of 6,000 is 600,
        // and income becomes 6,000 - 600 = 5,400.
        assertEquals(listOf(600.0), salaries())
        assertEquals("Kshs 5,400.00", text(R.id.income))
    }

    @Test fun copySavesEntryDatedTodayAndDeleteRemovesItsCommission() {
        save("2024-01-15"); val original = item(1).id
        choose(1, 0)
        // No fields are given, so the copy is saved as the form opens it, and it takes today's
        // date, not the original's.
        form(next().also { assertTrue(it.getBooleanExtra("copy_transaction", false)) })
        assertEquals(listOf(today, "2024-01-15"), db.transactions(type = "Income").map { it.date })
        assertEquals(listOf(400.0, 400.0), salaries())
        // There are four rows now, and row 3 is the original dated 2024-01-15. Deleting it also
        // removes its own Salaries row, and the copy's commission, dated today, is left.
        choose(3, 1)
        assertEquals(2, list.count)
        assertNull(db.transaction(original))
        assertEquals(listOf(today), db.transactions(category = "Salaries").map { it.date })
    }

    /**
     * Each fill() changes only the fields it names, so the form keeps earlier values and each step
     * breaks one rule.
     */
    @Test fun addTransactionRejectsInvalidEntries() {
        val a = Robolectric.buildActivity(AddTransactionActivity::class.java).setup().get()
        fill(a, R.id.entryDate to "15/01/2024"); assertEquals("Select a valid transaction date", toast())
        val incomplete = "Complete category, description and amount"
        fill(a, R.id.entryDate to today, R.id.description to "Shoot", R.id.amount to "5000"); assertEquals(incomplete, toast())
        fill(a, R.id.category to "ICT", R.id.description to ""); assertEquals(incomplete, toast())
        // A zero amount gets the same message as a missing field.
        fill(a, R.id.description to "Shoot", R.id.amount to "0"); assertEquals(incomplete, toast())
        fill(a, R.id.amount to "5000", R.id.deposit to "5000.01"); assertEquals("Deposit or amount paid must be between zero and total amount", toast())
        val rate = "Enter employee and a commission percentage from 1 to 100"
        // A deposit equal to the amount passes. The blank text ticks the commission checkbox, so a
        // rate with no employee is refused.
        fill(a, R.id.deposit to "5000", R.id.employeeCommission to "", R.id.commission to "10"); assertEquals(rate, toast())
        fill(a, R.id.employee to "Ben", R.id.commission to "0"); assertEquals(rate, toast())
        fill(a, R.id.commission to "100.5"); assertEquals(rate, toast())
        // The range is inclusive: 0 and 100.5 fail, 100 saves and the form closes.
        fill(a, R.id.commission to "100"); assertEquals("Transaction saved", toast())
        assertTrue(a.isFinishing)
    }

    @Test fun logoutMakesNextLoginAskForPassword() {
        // The user is registered and signed in before main is first touched, so the main screen
        // opens signed in.
        db.register("Asha", "pw", "blue"); SessionManager.signIn(app)
        click(R.id.logout)
        assertEquals(LoginActivity::class.java.name, next().component!!.className)
        assertTrue(main.get().isFinishing)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertFalse(login.isFinishing)
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.password).visibility)
    }

    @Test fun navigationTargetsOpen() {
        // The five buttons and the first three menu entries each start an activity, in the order
        // of the expected list.
        val started = listOf(R.id.add, R.id.reports, R.id.quotation, R.id.bookedClients, R.id.categories).map { click(it); next() } +
            (0..2).map { click(R.id.menu); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(it); idle(); next() }
        assertEquals(listOf(AddTransactionActivity::class.java, ReportsActivity::class.java, QuotationActivity::class.java, BookedClientsActivity::class.java, CategoryActivity::class.java, BalanceRemindersActivity::class.java, InvestmentsActivity::class.java, SavingsActivity::class.java).map { it.name }, started.map { it.component!!.className })
        // Every started intent is launched here, so each target must open; only Reports and
        // Quotation are kept.
        val (reports, quotation) = started.map { Robolectric.buildActivity(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it).setup().get() }.subList(1, 3)
        assertEquals("Executive Reports", reports.findViewById<TextView>(R.id.title).text)
        reports.findViewById<View>(R.id.reports).performClick()
        assertEquals(ReportsActivity::class.java.name, shadowOf(reports).nextStartedActivity.component!!.className)
        reports.findViewById<View>(R.id.home).performClick()
        // Home goes back to the existing main screen, clearing what is above it, and closes
        // Reports.
        shadowOf(reports).nextStartedActivity.run { assertEquals(MainActivity::class.java.name, component!!.className); assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, flags) }
        assertTrue(reports.isFinishing)
        // Quotation has no home button, and back just closes it.
        assertNull(quotation.findViewById(R.id.home))
        quotation.findViewById<View>(R.id.back).performClick()
        assertTrue(quotation.isFinishing)
    }
}
