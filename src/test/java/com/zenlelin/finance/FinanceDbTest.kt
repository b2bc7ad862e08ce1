/*
 * Checks FinanceDb directly against the Robolectric application's database. It covers the ledger
 * with its commission rows, filters and totals, client balances, bookings, categories, loans,
 * projects, wealth entries, credentials and settings. It also covers schema upgrades from older
 * versions and the signature pad's PNG output. tx() builds a row in which the deposit doubles as
 * the recognized amount and balance is gross minus deposit. Each test closes its FinanceDb
 * afterwards.
 */
package com.zenlelin.finance

import android.content.ContentValues
import android.view.MotionEvent
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FinanceDbTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val db = FinanceDb(ctx)
    /**
     * For example, gross 1000 with deposit 400 gives recognized 400 and balance 600.
     * commission_rate is put only when a rate is given.
     */
    private fun tx(type: String, category: String, gross: Double, deposit: Double = gross, employee: String = "", client: String = "Ann", date: String = "2024-03-05", rate: Double? = null) = ContentValues().apply {
        put("date", date); put("type", type); put("category", category); put("client", client); put("employee", employee)
        put("gross", gross); put("recognized", deposit); put("deposit", deposit); put("balance", gross - deposit); rate?.let { put("commission_rate", it) }
    }
    @After fun close() = db.close()

    @Test fun commissionRowFollowsItsIncome() {
        // A 25% rate on the 6000 deposited yields a 1500 commission row.
        val id = db.addTransaction(tx("Income", "ICT", 10000.0, 6000.0, "Bo", rate = 25.0))
        val c = db.transactions(type = "Expense").single()
        assertEquals(listOf("Salaries", "Bo", 1500.0), listOf(c.category, c.employee, c.gross))
        // The commission row can't be reached as an ordinary transaction: transaction() returns
        // null and updating it fails.
        assertNull(db.transaction(c.id)); assertFalse(db.updateTransaction(c.id, tx("Expense", "Rent", 1.0)))
        // No payment mode was supplied, so the stored default is read back.
        assertEquals("MPesa", db.transaction(id)!!.paymentMode)
        // The update carries no rate, and the commission becomes 3200, which is 40% of the 8000
        // deposit and matches the commission_rate setting read in credentialsSettingsAndProfile.
        assertTrue(db.updateTransaction(id, tx("Income", "ICT", 10000.0, 8000.0, "Cy")))
        assertEquals(listOf("Cy"), db.transactions(type = "Expense").map { it.employee }); assertEquals(3200.0, db.commissionFor(id), 0.0)
        // Deleting the income also removes its commission row.
        db.deleteTransaction(id)
        assertTrue(db.transactions().isEmpty()); assertFalse(db.hasCommission(id)); assertEquals(0.0, db.commissionFor(id), 0.0)
    }

    @Test fun transactionsFilter() {
        db.addTransaction(tx("Income", "ICT", 1000.0, 400.0))
        db.addTransaction(tx("Income", "Training", 500.0, client = "Bob", date = "2024-03-06"))
        db.addTransaction(tx("Expense", "Rent", 300.0, client = "Lee"))
        fun f(l: List<Tx>) = l.map { it.client }
        // The search is case-insensitive and matches on category.
        assertEquals(listOf("Bob"), f(db.transactions("TRAIN")))
        assertEquals(listOf("Lee"), f(db.transactions(type = "Expense")))
        assertEquals(listOf("Bob"), f(db.transactions(category = "Training")))
        // Both rows share the day; the one added later is listed first.
        assertEquals(listOf("Lee", "Ann"), f(db.transactions(day = "2024-03-05")))
        // "Pending Unpaid" selects rows still owing: only the 1000 income with 400 deposited,
        // which owes 600.
        assertEquals(listOf("Ann"), f(db.transactions(category = "Pending Unpaid")))
    }

    @Test fun sumsLeaveCommissionOut() {
        // No rate is given but an employee is, and the sums below leave the resulting commission
        // out.
        db.addTransaction(tx("Income", "ICT", 10000.0, 6000.0, "Bo"))
        db.addTransaction(tx("Expense", "Rent", 1000.0)); db.addTransaction(tx("Expense", "Rent", 234.5, date = "2024-04-01"))
        // Income counts the 6000 recognized, not the 10000 gross, and expenses are the 1000 rent
        // alone. The third figure, 4000, matches the 10000 − 6000 still unpaid.
        assertEquals(Triple(6000.0, 1000.0, 4000.0), db.totals("2024-03")); assertEquals(Triple(6000.0, 1000.0, 4000.0), db.dayTotals("2024-03-05"))
        assertEquals(listOf(MonthCashflow("2024-03", 6000.0, 1000.0), MonthCashflow("2024-04", 0.0, 234.5)), db.monthlyData())
        assertEquals("2024-03  •  Income Kshs 6,000.00  •  Expenses Kshs 1,000.00  •  Net Kshs 5,000.00", db.monthlySummary()[1])
        // No Salaries entry appears, so the commission row stays out of the breakdown.
        assertEquals(listOf("Rent" to 1234.5), db.expenseBreakdown())
    }

    @Test fun balancesGroupPayAndClamp() {
        // Blank and whitespace-only client names are grouped together.
        db.addTransaction(tx("Income", "ICT", 1000.0, 400.0, client = " ")); db.addTransaction(tx("Income", "ICT", 500.0, 200.0, client = ""))
        val id = db.addTransaction(tx("Income", "ICT", 5000.0, 1000.0))
        val (ann, none) = db.balanceContacts()
        // The two unnamed rows give 600 + 300 = 900 under "Unnamed client", with an empty phone.
        assertEquals(BalanceContact("Unnamed client", "", 900.0), none)
        // Adds one Balance Payment per entry, each for that entry's own balance.
        db.markBalancePaid(none, "2024-05-01")
        assertEquals(listOf(600.0, 300.0), db.transactions(category = "Balance Payment").map { it.gross }); assertEquals(listOf(ann), db.balanceContacts())
        val e = db.balanceEntries(ann).single()
        // 12000 is above the 5000 gross, so the balance is capped at 5000 and the deposit drops to
        // 0.
        db.updateEntryBalance(e, 12000.0); assertEquals(5000.0 to 0.0, db.balanceContacts().single().balance to db.transaction(id)!!.deposit)
        // A negative balance is raised to 0, making the deposit the full 5000, and the client
        // leaves the list.
        db.updateEntryBalance(e, -5.0); assertTrue(db.balanceContacts().isEmpty()); assertEquals(5000.0, db.transaction(id)!!.deposit, 0.0)
    }

    @Test fun bookingsBookTheirFeeOnce() {
        fun save(id: Long, fee: Double, paid: Boolean, date: String = "2024-03-05", phone: String = "0700") = db.saveBooking(id, "Ann", phone, "Shoot", date, "Nbi", fee, paid)
        fun fees() = db.transactions(category = "Booking Fee").map { it.gross }
        // A paid booking books its fee as one transaction and links the booking to it.
        val id = save(-1, 2000.0, true); assertEquals(listOf(2000.0), fees())
        // Re-saving with a new fee updates that same transaction instead of adding one.
        save(id, 3000.0, true); assertEquals(listOf(3000.0), fees()); assertEquals(db.transactions().single().id, db.bookings().single().transactionId)
        // Unpaid drops the fee row and clears the link.
        save(id, 3000.0, false); assertTrue(fees().isEmpty()); assertNull(db.bookings().single().transactionId)
        // Deleting a paid booking deletes its fee too.
        save(id, 3000.0, true); db.deleteBooking(id); assertTrue(db.transactions().isEmpty() && db.bookings().isEmpty())
        listOf("2024-03-04" to "1", "2024-03-05" to " ", "2024-03-05" to "2", "2024-03-06" to "3", "2024-03-07" to "4").forEach { save(-1, 0.0, false, it.first, it.second) }
        // Reminders cover both given days inclusive and skip the blank phone, so of the five
        // bookings only phones 2 and 3 remain.
        assertEquals(listOf("2", "3"), db.bookingReminders("2024-03-05", "2024-03-06").map { it.phone })
    }

    @Test fun renameCategoryAndSuggestions() {
        db.addTransaction(tx("Expense", "Rent", 100.0))
        val rent = db.categoryRecords("Expense").first { it.name == "Rent" }
        // A blank name and an existing category name are both refused, and the transaction keeps
        // its category.
        assertFalse(db.renameCategory(rent, " ")); assertFalse(db.renameCategory(rent, "Taxes")); assertEquals("Rent", db.transactions().single().category)
        // The new name is trimmed and carried over to the transactions that use it.
        assertTrue(db.renameCategory(rent, " Office "))
        assertEquals("Office", db.transactions().single().category); assertEquals(listOf("Office", "Other", "Salaries", "Taxes", "Utilities"), db.categories("Expense"))
        // Client values come back as suggestions, while a column such as gross is rejected with
        // IllegalArgumentException.
        assertEquals(listOf("Ann"), db.suggestions("client")); assertThrows(IllegalArgumentException::class.java) { db.suggestions("gross") }
    }

    @Test fun loansAndPayments() {
        val loan = db.addLoan(10000.0, 5.0, "12 months", "Bank", "Gear", "2024-01-01"); assertEquals(0.0, db.loanPaid(loan), 0.0)
        val p = db.addLoanPayment(loan, "2024-02-01", 1000.0, ""); db.addLoanPayment(loan, "2024-03-01", 500.0, "")
        // The payments are now 1500 + 500 = 2000.
        db.updateLoanPayment(p, 1500.0, "fixed"); assertEquals(2000.0, db.loanPaid(loan), 0.0)
        db.deleteLoanPayment(p); assertEquals(500.0, db.loanPaid(loan), 0.0)
        // updateLoan keeps the original start date.
        db.updateLoan(loan, 9000.0, 4.0, "6 months", "Sacco", "Car"); assertEquals(LoanRecord(loan, 9000.0, 4.0, "6 months", "Sacco", "Car", "2024-01-01"), db.loans().single())
        // Deleting a loan removes its payments as well.
        db.deleteLoan(loan); assertTrue(db.loans().isEmpty() && db.loanPayments(loan).isEmpty())
    }

    @Test fun projectsSpendAndKeepSignature() {
        val id = db.addProject("Studio", "Ann", "Bo", "Co", "Nbi", 50000.0, byteArrayOf(1, 2))
        val e = db.addProjectExpense(id, "2024-03-01", "Cable", "", 1000.0, "Cash"); db.addProjectExpense(id, "2024-03-02", "Mic", "", 2000.0, "Cash")
        // Spent becomes 1500 + 2000 = 3500.
        db.updateProjectExpense(e, "Cable", "long", 1500.0, "MPesa"); assertEquals(3500.0, db.projectSpent(id), 0.0)
        db.deleteProjectExpense(e); assertEquals(2000.0, db.projectSpent(id), 0.0)
        // A null signature keeps the stored one, while a byte array replaces it.
        db.updateProject(id, "Studio 2", "Ann", "Bo", "Co", "Nbi", 60000.0, null)
        db.projects().single().let { assertEquals("Studio 2", it.name); assertArrayEquals(byteArrayOf(1, 2), it.signature) }
        db.updateProject(id, "Studio 2", "Ann", "Bo", "Co", "Nbi", 60000.0, byteArrayOf(3)); assertArrayEquals(byteArrayOf(3), db.projects().single().signature)
        // Deleting a project removes its expenses as well.
        db.deleteProject(id); assertTrue(db.projects().isEmpty() && db.projectExpenses(id).isEmpty())
    }

    @Test fun wealthAnalysisByCategoryMonthAndYear() {
        db.addWealthEntry("Investment", "2023-12-01", "Stocks", "NSE", 100.0, 10.0, 0.0, "")
        // A whitespace account is trimmed to nothing, so this row forms its own "Stocks" group
        // instead of joining "NSE Stocks".
        db.addWealthEntry("Investment", "2024-01-01", "Stocks", " ", 200.0, 0.0, 5.0, "")
        db.addWealthEntry("Investment", "2024-01-09", "Stocks", "NSE", 300.0, 1.0, 1.0, "")
        db.addWealthEntry("Saving", "2024-02-01", "Other", "", 50.0, 0.0, 0.0, "")
        // Rows are grouped by account plus category, with the amount and both following figures
        // summed. NSE gives 100 + 300 = 400, 10 + 1 = 11 and 0 + 1 = 1.
        assertEquals(listOf(WealthAnalysis("NSE Stocks", 400.0, 11.0, 1.0), WealthAnalysis("Stocks", 200.0, 0.0, 5.0)), db.wealthCategoryAnalysis("Investment"))
        // By month, newest first: January has 200 + 300 = 500, 0 + 1 = 1 and 5 + 1 = 6.
        assertEquals(listOf(WealthAnalysis("2024-01", 500.0, 1.0, 6.0), WealthAnalysis("2023-12", 100.0, 10.0, 0.0)), db.wealthMonthlyAnalysis("Investment"))
        assertEquals(listOf(WealthAnalysis("2024", 50.0, 0.0, 0.0)), db.wealthYearlyAnalysis("Saving"))
    }

    @Test fun credentialsSettingsAndProfile() {
        // With no profile yet, no password verifies.
        assertFalse(db.verifyPassword("")); db.register("Ann", "pw", "Blue")
        // The check is case-sensitive.
        assertTrue(db.verifyPassword("pw")); assertFalse(db.verifyPassword("PW"))
        db.replaceAccountCredentials("Bo", "new", "Red"); assertFalse(db.verifyPassword("pw")); assertTrue(db.verifyPassword("new")); assertEquals("Bo", db.profileName())
        // A stored value written straight into password_hash is compared exactly, so a trailing
        // space fails.
        db.writableDatabase.execSQL("UPDATE profile SET password_hash='plain'"); assertTrue(db.verifyPassword("plain")); assertFalse(db.verifyPassword("plain "))
        // Secrets.verify returns false for this stored string.
        assertFalse(Secrets.verify("pw", "pbkdf2_sha256$1"))
        // commission_rate has a built-in value, and an unknown key returns the default passed in.
        assertEquals("40", db.setting("commission_rate")); assertEquals("d", db.setting("logo", "d"))
        // setSettings overwrites an existing key and adds a new one in the same call.
        db.setSetting("company", "A"); db.setSettings(mapOf("company" to "B", "logo" to "L")); assertEquals("B" to "L", db.setting("company") to db.setting("logo"))
        db.setProfile("Cy", "key"); assertEquals("Cy" to "key", db.profileName() to db.geminiKey())
    }

    @Test fun upgradesKeepDataAndAddColumns() {
        // The wealth_entries table as version 2 had it, left unclosed so the version 5 form can
        // append its two columns.
        val wealth = "CREATE TABLE wealth_entries(id INTEGER PRIMARY KEY AUTOINCREMENT,kind TEXT NOT NULL,date TEXT NOT NULL,category TEXT NOT NULL,account TEXT,amount REAL NOT NULL,notes TEXT"
        // onCreate's tables, less those each version did not have yet; changed tables take their old form.
        for ((v, gone) in listOf(1 to "wealth_categories wealth_entries projects project_expenses loans loan_payments bookings", 2 to "wealth_entries projects project_expenses loans loan_payments bookings", 5 to "wealth_entries bookings", 7 to "bookings")) {
            // Each pass starts from an empty database.
            ctx.deleteDatabase("mantra_finance_android.db")
            // Creates the current schema holding one transaction, then reshapes it into the old
            // version's tables.
            FinanceDb(ctx).apply { addTransaction(tx("Income", "ICT", 100.0)) }.writableDatabase.apply {
                gone.split(" ").forEach { execSQL("DROP TABLE $it") }
                if (v == 2) execSQL("$wealth)") else if (v == 5) execSQL("$wealth,profit REAL NOT NULL DEFAULT 0,loss REAL NOT NULL DEFAULT 0)")
                if (v > 1) execSQL("INSERT INTO wealth_entries(kind,date,category,account,amount,notes) VALUES('Saving','2024-01-01','Other','',50,'')")
                // Version 7's bookings table has no phone column, and its one row must survive the
                // upgrade.
                if (v == 7) { execSQL("CREATE TABLE bookings(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,service TEXT NOT NULL,date TEXT NOT NULL,location TEXT,fee REAL NOT NULL DEFAULT 0,paid INTEGER NOT NULL DEFAULT 0,transaction_id INTEGER)"); execSQL("INSERT INTO bookings(name,service,date) VALUES('Old','S','2024-03-01')") }
                // Stamping a version below the current one makes the next FinanceDb open run the
                // upgrade.
                version = v; close()
            }
            FinanceDb(ctx).apply {
                // The transaction survives every upgrade. Version 1 had no wealth table, so its
                // saving total is 0.
                assertEquals(100.0, transactions().single().gross, 0.0); assertEquals(if (v > 1) 50.0 else 0.0, wealthTotal("Saving"), 0.0)
                // Storing and reading sharesCount shows that the column exists after the upgrade.
                addWealthEntry("Investment", "2024-02-01", "Stocks", "", 10.0, 1.0, 0.0, "", sharesCount = 5.0); assertEquals(5.0, wealthEntries("Investment").single().sharesCount, 0.0)
                saveBooking(-1, "Bo", "0700", "S", "2024-03-01", "", 0.0, false)
                // For version 7, the old booking remains next to the new one.
                assertEquals(listOf("Bo"), bookingReminders("2024-03-01", "2024-03-01").map { it.name }); assertEquals(if (v == 7) 2 else 1, bookings().size)
                // The loan and project tables exist and work after each upgrade.
                assertEquals(1.0, loanPaid(addLoan(1.0, 0.0, "", "L", "", "2024-01-01").also { addLoanPayment(it, "2024-01-02", 1.0, "") }), 0.0)
                assertEquals(2.0, projectSpent(addProject("P", "", "", "", "", 9.0, null).also { addProjectExpense(it, "2024-01-02", "I", "", 2.0, "") }), 0.0)
                close()
            }
        }
    }

    @Test fun signaturePadPngAfterStroke() {
        // Laid out at 200 by 100 so the pad has a size to draw into.
        val pad = SignaturePad(ctx).apply { layout(0, 0, 200, 100) }
        // There is no stroke yet, so there is no image.
        assertNull(pad.png())
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 50f, 0)); pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 190f, 50f, 0))
        // The first four bytes are the standard PNG file signature.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code).map { it.toByte() }, pad.png()!!.take(4))
    }
}
