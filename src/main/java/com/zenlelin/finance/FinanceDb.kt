/*
 * Keeps the app's whole financial record in one SQLite database through SQLiteOpenHelper: a single
 * profile row, key/value settings, typed categories, income and expense transactions, and separate
 * tables for bookings, loans, projects and savings or investment entries. Reads use
 * readableDatabase and map each cursor row into a record class. Writes that touch several rows run
 * inside one database transaction, and many writes then call AutoDriveBackup.request. An income
 * row carries gross, recognized, deposit and balance figures. A commission expense row whose
 * commission_source_id points back at that income is created, replaced and deleted together with
 * it. Backups are imported either from a file with this schema, copied table by table, or from the
 * desktop schema, mapped column by column.
 */
package com.zenlelin.finance

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.time.YearMonth

/**
 * Opens the database file under a fixed name at schema version 8. Raising that number makes the
 * helper run onUpgrade on existing installs, so each new version needs a matching step there.
 */
class FinanceDb(private val context: Context) : SQLiteOpenHelper(context, "mantra_finance_android.db", null, 8) {
    /**
     * Runs only on a fresh install, so it builds the full current schema directly instead of
     * replaying onUpgrade. Any column added by an upgrade step must also appear in these CREATE
     * statements.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // profile holds at most one row with id 1, and every profile query and update below
        // addresses that id.
        db.execSQL("CREATE TABLE profile(id INTEGER PRIMARY KEY, name TEXT, password_hash TEXT, security_hash TEXT, gemini_key TEXT)")
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT)")
        // UNIQUE(type,name) lets addCategory use INSERT OR IGNORE, so adding a category that
        // already exists does nothing instead of failing.
        db.execSQL("CREATE TABLE categories(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, name TEXT NOT NULL, UNIQUE(type,name))")
        // gross is the full amount, recognized the part counted as income in the totals, deposit
        // what was paid and balance what is still owed. commission_source_id is filled on
        // commission expense rows and names the income they came from, which is why many queries
        // require it to be NULL.
        db.execSQL("""CREATE TABLE transactions(id INTEGER PRIMARY KEY AUTOINCREMENT,date TEXT NOT NULL,type TEXT NOT NULL,
            category TEXT NOT NULL,client TEXT,phone TEXT,description TEXT,employee TEXT,gross REAL NOT NULL,
            recognized REAL NOT NULL,deposit REAL DEFAULT 0,balance REAL DEFAULT 0,payment_mode TEXT,remarks TEXT,
            commission_rate REAL DEFAULT 40,commission_source_id INTEGER)""")
        // The private addCategory overload takes the db passed in, because requesting
        // writableDatabase from inside onCreate would reopen the helper recursively and throw.
        listOf("Videography", "Music Production", "Training", "Consultation", "ICT", "Other").forEach { addCategory(db, "Income", it) }
        listOf("Rent", "Utilities", "Taxes", "Salaries", "Other").forEach { addCategory(db, "Expense", it) }
        // The default commission rate is stored as text. addTransaction separately falls back to
        // 40 when a row carries no commission_rate.
        db.execSQL("INSERT INTO settings VALUES('commission_rate','40')")
        createWealthTables(db)
        // These are the same IF NOT EXISTS helpers that onUpgrade calls, so both paths share one
        // definition of those tables.
        createProjectTables(db); createLoanTables(db); createBookingTable(db)
    }

    // Each step brings schemas older than the given version up to date.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version 1 database gets the wealth tables with every current column at once, which is
        // why the ALTER steps below exclude version 1.
        if (oldVersion < 2) createWealthTables(db)
        // Only version 2 gets profit and loss added here. Version 1 already received them from
        // createWealthTables above, and adding a column twice would fail.
        if (oldVersion == 2) { db.execSQL("ALTER TABLE wealth_entries ADD COLUMN profit REAL NOT NULL DEFAULT 0"); db.execSQL("ALTER TABLE wealth_entries ADD COLUMN loss REAL NOT NULL DEFAULT 0") }
        // The table helpers use IF NOT EXISTS, so running one against a database that already has
        // its tables changes nothing.
        if (oldVersion < 4) createProjectTables(db)
        if (oldVersion < 5) createLoanTables(db)
        // Versions 2 to 5 receive the share and interest columns. Each NOT NULL column needs its
        // DEFAULT, because SQLite rejects ALTER TABLE ADD COLUMN NOT NULL without one, since
        // existing rows must get a value.
        if (oldVersion in 2..5) {
            db.execSQL("ALTER TABLE wealth_entries ADD COLUMN shares_date TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE wealth_entries ADD COLUMN shares_count REAL NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE wealth_entries ADD COLUMN buy_price REAL NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE wealth_entries ADD COLUMN current_price REAL NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE wealth_entries ADD COLUMN interest_rate REAL NOT NULL DEFAULT 0")
        }
        // Databases older than version 7 have no bookings table, so it is created here with phone
        // already present.
        if (oldVersion < 7) createBookingTable(db)
        // Only version 7 has bookings without phone. For older versions the CREATE above already
        // includes the column. For example, upgrading from version 3 creates the table and skips
        // this ALTER.
        if (oldVersion == 7) db.execSQL("ALTER TABLE bookings ADD COLUMN phone TEXT NOT NULL DEFAULT ''")
    }

    /**
     * paid is stored as 0 or 1. transaction_id points at the fee income created when the booking
     * was saved as paid, or is NULL.
     */
    private fun createBookingTable(db: SQLiteDatabase) = db.execSQL("CREATE TABLE IF NOT EXISTS bookings(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,phone TEXT NOT NULL DEFAULT '',service TEXT NOT NULL,date TEXT NOT NULL,location TEXT,fee REAL NOT NULL DEFAULT 0,paid INTEGER NOT NULL DEFAULT 0,transaction_id INTEGER)")
    /**
     * Orders by the latest date first, with ties broken by the highest id. A NULL phone or
     * location becomes an empty string, and a NULL transaction_id stays null.
     */
    fun bookings(): List<BookingRecord> = readableDatabase.rawQuery("SELECT id,name,phone,service,date,location,fee,paid,transaction_id FROM bookings ORDER BY date DESC,id DESC", null).use { c -> buildList { while (c.moveToNext()) add(BookingRecord(c.getLong(0), c.getString(1), c.getString(2) ?: "", c.getString(3), c.getString(4), c.getString(5) ?: "", c.getDouble(6), c.getInt(7) == 1, if (c.isNull(8)) null else c.getLong(8))) } }
    /**
     * Dates are compared as text, so BETWEEN, which includes both bounds, only matches correctly
     * for a date format that sorts the same way as the dates it encodes. Bookings whose phone is
     * empty or only spaces are left out.
     */
    fun bookingReminders(fromDate: String, toDate: String): List<BookingRecord> = readableDatabase.rawQuery("SELECT id,name,phone,service,date,location,fee,paid,transaction_id FROM bookings WHERE date BETWEEN ? AND ? AND TRIM(phone)!='' ORDER BY date,id", arrayOf(fromDate, toDate)).use { c -> buildList { while (c.moveToNext()) add(BookingRecord(c.getLong(0), c.getString(1), c.getString(2) ?: "", c.getString(3), c.getString(4), c.getString(5) ?: "", c.getDouble(6), c.getInt(7) == 1, if (c.isNull(8)) null else c.getLong(8))) } }
    /**
     * A negative id means a new booking. For an existing booking, the linked income transaction is
     * deleted first, and a fresh one is inserted if the booking is paid with a positive fee, so an
     * edit never leaves two fee incomes. For example, a paid booking edited from a fee of 500 to
     * 800 loses its 500 income row and gains an 800 one, and transaction_id is updated to the new
     * row. All steps share one transaction, and the backup request sits in finally, so it runs
     * even when the save throws.
     */
    fun saveBooking(id: Long, name: String, phone: String, service: String, date: String, location: String, fee: Double, paid: Boolean): Long { val db = writableDatabase; db.beginTransaction(); try { val oldTx = if (id < 0) null else db.rawQuery("SELECT transaction_id FROM bookings WHERE id=?", arrayOf("$id")).use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else null }; oldTx?.let { db.delete("transactions", "id=?", arrayOf("$it")) }; val tx = if (paid && fee > 0) ContentValues().apply {
            // The fee is booked as fully paid: gross, recognized and deposit all equal the fee,
            // balance is 0 and commission_rate is stored as 0. The Booking Fee category is then
            // registered so it appears among the income categories.
            put("date", date); put("type", "Income"); put("category", "Booking Fee"); put("client", name); put("phone", phone); put("description", service); put("employee", ""); put("gross", fee); put("recognized", fee); put("deposit", fee); put("balance", 0); put("payment_mode", ""); put("remarks", "Paid booking fee"); put("commission_rate", 0)
        }.let { db.insertOrThrow("transactions", null, it) } else null; addCategory(db, "Income", "Booking Fee"); val row = ContentValues().apply { put("name", name); put("phone", phone); put("service", service); put("date", date); put("location", location); put("fee", fee); put("paid", if (paid) 1 else 0); if (tx == null) putNull("transaction_id") else put("transaction_id", tx) }; val out = if (id < 0) db.insertOrThrow("bookings", null, row) else id.also { db.update("bookings", row, "id=?", arrayOf("$id")) }; db.setTransactionSuccessful(); return out } finally { db.endTransaction(); AutoDriveBackup.request(context) } }
    /**
     * Removes the linked fee income, if any, in the same transaction as the booking, so no
     * orphaned fee income is left. An id that does not exist changes nothing.
     */
    fun deleteBooking(id: Long) { val db = writableDatabase; db.beginTransaction(); try { db.rawQuery("SELECT transaction_id FROM bookings WHERE id=?", arrayOf("$id")).use { c -> if (c.moveToFirst() && !c.isNull(0)) db.delete("transactions", "id=?", arrayOf("${c.getLong(0)}")) }; db.delete("bookings", "id=?", arrayOf("$id")); db.setTransactionSuccessful() } finally { db.endTransaction() }; AutoDriveBackup.request(context) }

    /**
     * loan_payments declares ON DELETE CASCADE, and deleteLoan also removes payments explicitly
     * before removing the loan.
     */
    private fun createLoanTables(db: SQLiteDatabase) { db.execSQL("CREATE TABLE IF NOT EXISTS loans(id INTEGER PRIMARY KEY AUTOINCREMENT,amount REAL NOT NULL,interest_rate REAL NOT NULL,payment_period TEXT,lender TEXT NOT NULL,purpose TEXT,date TEXT NOT NULL)"); db.execSQL("CREATE TABLE IF NOT EXISTS loan_payments(id INTEGER PRIMARY KEY AUTOINCREMENT,loan_id INTEGER NOT NULL,date TEXT NOT NULL,amount REAL NOT NULL,notes TEXT,FOREIGN KEY(loan_id) REFERENCES loans(id) ON DELETE CASCADE)") }
    /**
     * Returns the new row id. insertOrThrow throws on a rejected row instead of returning -1.
     */
    fun addLoan(amount: Double, interestRate: Double, paymentPeriod: String, lender: String, purpose: String, date: String) = ContentValues().apply { put("amount", amount); put("interest_rate", interestRate); put("payment_period", paymentPeriod); put("lender", lender); put("purpose", purpose); put("date", date) }.let { writableDatabase.insertOrThrow("loans", null, it).also { AutoDriveBackup.request(context) } }
    /**
     * Lists the newest loans first by id. A NULL payment period or purpose becomes an empty
     * string.
     */
    fun loans() = readableDatabase.rawQuery("SELECT id,amount,interest_rate,payment_period,lender,purpose,date FROM loans ORDER BY id DESC",null).use{c->buildList{while(c.moveToNext())add(LoanRecord(c.getLong(0),c.getDouble(1),c.getDouble(2),c.getString(3)?:"",c.getString(4),c.getString(5)?:"",c.getString(6)))}}
    fun addLoanPayment(loanId: Long, date: String, amount: Double, notes: String) = ContentValues().apply { put("loan_id", loanId); put("date", date); put("amount", amount); put("notes", notes) }.let { writableDatabase.insertOrThrow("loan_payments", null, it).also { AutoDriveBackup.request(context) } }
    fun loanPayments(loanId: Long) = readableDatabase.rawQuery("SELECT id,loan_id,date,amount,notes FROM loan_payments WHERE loan_id=? ORDER BY date DESC,id DESC", arrayOf("$loanId")).use { c -> buildList { while (c.moveToNext()) add(LoanPayment(c.getLong(0), c.getLong(1), c.getString(2), c.getDouble(3), c.getString(4) ?: "")) } }
    /**
     * COALESCE turns the sum for a loan with no payments into 0 instead of NULL, so the single
     * result row always holds a number.
     */
    fun loanPaid(loanId: Long): Double = readableDatabase.rawQuery("SELECT COALESCE(SUM(amount),0) FROM loan_payments WHERE loan_id=?", arrayOf("$loanId")).use { it.moveToFirst(); it.getDouble(0) }
    /**
     * Returns the number of rows deleted, which is 0 when the id is absent.
     */
    fun deleteLoanPayment(id: Long) = writableDatabase.delete("loan_payments", "id=?", arrayOf("$id")).also { AutoDriveBackup.request(context) }
    /**
     * Only amount and notes change. The payment keeps its date and its loan.
     */
    fun updateLoanPayment(id: Long, amount: Double, notes: String) = ContentValues().apply { put("amount", amount); put("notes", notes) }.let { writableDatabase.update("loan_payments", it, "id=?", arrayOf("$id")).also { AutoDriveBackup.request(context) } }
    /**
     * The loan's date is not among the updated columns, so it keeps its stored value.
     */
    fun updateLoan(id: Long, amount: Double, interest: Double, period: String, lender: String, purpose: String) = ContentValues().apply {
        put("amount", amount); put("interest_rate", interest); put("payment_period", period); put("lender", lender); put("purpose", purpose)
    }.let { writableDatabase.update("loans", it, "id=?", arrayOf("$id")).also { AutoDriveBackup.request(context) } }
    /**
     * Payments are deleted before the loan inside one transaction, so a failure part way leaves
     * both in place.
     */
    fun deleteLoan(id: Long) { val db = writableDatabase; db.beginTransaction(); try { db.delete("loan_payments", "loan_id=?", arrayOf("$id")); db.delete("loans", "id=?", arrayOf("$id")); db.setTransactionSuccessful() } finally { db.endTransaction() }; AutoDriveBackup.request(context) }

    /**
     * Groups unpaid income by client and phone, counting only original income rows with a positive
     * balance. A blank or NULL client collapses into 'Unnamed client' and a NULL phone into ''.
     * For example, two rows for ' Ann ' with the same phone and balances 300 and 200 give one
     * contact 'Ann' owing 500. The largest amount owed comes first.
     */
    fun balanceContacts(): List<BalanceContact> = readableDatabase.rawQuery("SELECT COALESCE(NULLIF(TRIM(client),''),'Unnamed client'),COALESCE(phone,''),SUM(balance) FROM transactions WHERE type='Income' AND commission_source_id IS NULL AND balance>0 GROUP BY COALESCE(NULLIF(TRIM(client),''),'Unnamed client'),COALESCE(phone,'') ORDER BY SUM(balance) DESC", null).use { c -> buildList { while (c.moveToNext()) add(BalanceContact(c.getString(0), c.getString(1), c.getDouble(2))) } }
    /**
     * Must use exactly the same client and phone expressions as balanceContacts. If the two
     * differ, a contact returned there matches no rows here.
     */
    fun balanceEntries(contact: BalanceContact): List<Tx> = readableDatabase.rawQuery("SELECT id,date,type,category,client,description,employee,gross,recognized,deposit,balance FROM transactions WHERE type='Income' AND commission_source_id IS NULL AND balance>0 AND COALESCE(NULLIF(TRIM(client),''),'Unnamed client')=? AND COALESCE(phone,'')=? ORDER BY date DESC,id DESC", arrayOf(contact.client, contact.phone)).use { c -> buildList { while (c.moveToNext()) add(Tx(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) ?: "", c.getString(5) ?: "", c.getString(6) ?: "", c.getDouble(7), c.getDouble(8), c.getDouble(9), c.getDouble(10))) } }
    /**
     * Reads the outstanding rows first, then in one transaction sets each row's balance to 0 and
     * adds a fully paid Balance Payment income for that amount. For example, an entry with a
     * balance of 1,200 ends with balance 0, plus a new income dated on the given date whose gross,
     * recognized and deposit are each 1,200. The original row's recognized and deposit stay as
     * they were, so the payment is counted through the new row.
     */
    fun markBalancePaid(contact: BalanceContact, date: String) { val rows = balanceEntries(contact); writableDatabase.apply { beginTransaction(); try { addCategory(this, "Income", "Balance Payment"); rows.forEach { tx -> update("transactions", ContentValues().apply { put("balance", 0); put("remarks", "Balance cleared on $date") }, "id=?", arrayOf(tx.id.toString())); insertOrThrow("transactions", null, ContentValues().apply { put("date", date); put("type", "Income"); put("category", "Balance Payment"); put("client", contact.client); put("phone", contact.phone); put("description", "Balance paid for ${tx.description.ifBlank { tx.category }}"); put("employee", ""); put("gross", tx.balance); put("recognized", tx.balance); put("deposit", tx.balance); put("balance", 0); put("payment_mode", ""); put("remarks", "Outstanding balance cleared"); put("commission_rate", 0) }) }; setTransactionSuccessful() } finally { endTransaction() } }; AutoDriveBackup.request(context) }
    /**
     * Deletes each outstanding row together with any commission expense derived from it, all in
     * one transaction.
     */
    fun deleteBalanceEntries(contact: BalanceContact) { val rows = balanceEntries(contact); writableDatabase.apply { beginTransaction(); try { rows.forEach { tx -> delete("transactions", "commission_source_id=?", arrayOf(tx.id.toString())); delete("transactions", "id=?", arrayOf(tx.id.toString())) }; setTransactionSuccessful() } finally { endTransaction() } }; AutoDriveBackup.request(context) }

    /**
     * Clamps the requested balance into 0..gross and treats the rest of gross as paid, writing
     * that remainder to both deposit and recognized. For example, with gross 1,000, a requested
     * balance of 1,500 becomes 1,000, giving a deposit of 0. A request of -50 becomes 0, giving a
     * deposit of 1,000. coerceIn throws if gross is negative, because the range would then be
     * empty.
     */
    fun updateEntryBalance(entry: Tx, newBalance: Double) {
        val corrected = newBalance.coerceIn(0.0, entry.gross)
        val recognized = entry.gross - corrected
        writableDatabase.update("transactions", ContentValues().apply {
            put("deposit", recognized); put("recognized", recognized); put("balance", corrected)
        }, "id=? AND type='Income' AND commission_source_id IS NULL", arrayOf(entry.id.toString()))
        // This runs even when the WHERE matched no row.
        AutoDriveBackup.request(context)
    }

    /**
     * Project signatures are stored as a BLOB. project_expenses declares a cascade to projects,
     * and deleteProject also removes the expenses itself.
     */
    private fun createProjectTables(db: SQLiteDatabase) { db.execSQL("CREATE TABLE IF NOT EXISTS projects(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,client TEXT,manager TEXT,company TEXT,location TEXT,total REAL NOT NULL,signature BLOB)"); db.execSQL("CREATE TABLE IF NOT EXISTS project_expenses(id INTEGER PRIMARY KEY AUTOINCREMENT,project_id INTEGER NOT NULL,date TEXT NOT NULL,item TEXT NOT NULL,description TEXT,amount REAL NOT NULL,payment_mode TEXT,FOREIGN KEY(project_id) REFERENCES projects(id) ON DELETE CASCADE)") }
    /**
     * A null signature is stored as NULL.
     */
    fun addProject(name: String, client: String, manager: String, company: String, location: String, total: Double, signature: ByteArray?) = ContentValues().apply { put("name", name); put("client", client); put("manager", manager); put("company", company); put("location", location); put("total", total); put("signature", signature) }.let { writableDatabase.insertOrThrow("projects", null, it).also { AutoDriveBackup.request(context) } }
    /**
     * A NULL signature reads back as null rather than as an empty array.
     */
    fun projects() = readableDatabase.rawQuery("SELECT id,name,client,manager,company,location,total,signature FROM projects ORDER BY id DESC",null).use{c->buildList{while(c.moveToNext())add(ProjectRecord(c.getLong(0),c.getString(1),c.getString(2)?:"",c.getString(3)?:"",c.getString(4)?:"",c.getString(5)?:"",c.getDouble(6),if(c.isNull(7))null else c.getBlob(7)))}}
    fun addProjectExpense(projectId: Long, date: String, item: String, description: String, amount: Double, paymentMode: String) = ContentValues().apply {
        put("project_id", projectId); put("date", date); put("item", item); put("description", description); put("amount", amount); put("payment_mode", paymentMode)
    }.let { writableDatabase.insertOrThrow("project_expenses", null, it).also { AutoDriveBackup.request(context) } }
    fun projectExpenses(projectId: Long): List<ProjectExpense> = readableDatabase.rawQuery("SELECT id,project_id,date,item,description,amount,payment_mode FROM project_expenses WHERE project_id=? ORDER BY date DESC,id DESC", arrayOf("$projectId")).use { c -> buildList { while (c.moveToNext()) add(ProjectExpense(c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4) ?: "", c.getDouble(5), c.getString(6) ?: "")) } }
    /**
     * COALESCE makes a project without expenses report 0.
     */
    fun projectSpent(projectId: Long): Double = readableDatabase.rawQuery("SELECT COALESCE(SUM(amount),0) FROM project_expenses WHERE project_id=?", arrayOf("$projectId")).use { it.moveToFirst(); it.getDouble(0) }
    fun deleteProjectExpense(id: Long) = writableDatabase.delete("project_expenses", "id=?", arrayOf("$id")).also { AutoDriveBackup.request(context) }

    /**
     * The expense keeps its date and its project.
     */
    fun updateProjectExpense(id: Long, item: String, description: String, amount: Double, paymentMode: String) = ContentValues().apply {
        put("item", item); put("description", description); put("amount", amount); put("payment_mode", paymentMode)
    }.let { writableDatabase.update("project_expenses", it, "id=?", arrayOf("$id")).also { AutoDriveBackup.request(context) } }
    /**
     * A null signature leaves the stored one untouched, because the column is only written when a
     * new value is passed. This method cannot clear a signature.
     */
    fun updateProject(id: Long, name: String, client: String, manager: String, company: String, location: String, total: Double, signature: ByteArray?) = ContentValues().apply {
        put("name", name); put("client", client); put("manager", manager); put("company", company); put("location", location); put("total", total)
        signature?.let { put("signature", it) }
    }.let { writableDatabase.update("projects", it, "id=?", arrayOf("$id")).also { AutoDriveBackup.request(context) } }
    /**
     * Expenses are removed before the project in one transaction, so either both go or neither
     * does.
     */
    fun deleteProject(id: Long) {
        val db = writableDatabase; db.beginTransaction()
        try { db.delete("project_expenses", "project_id=?", arrayOf("$id")); db.delete("projects", "id=?", arrayOf("$id")); db.setTransactionSuccessful() } finally { db.endTransaction() }
        AutoDriveBackup.request(context)
    }

    /**
     * wealth_categories is unique per kind and name, and seeding goes through INSERT OR IGNORE, so
     * running this again during an upgrade adds nothing twice. 'Fixed Account' and 'Other' are
     * seeded under both kinds.
     */
    private fun createWealthTables(db: SQLiteDatabase) { db.execSQL("CREATE TABLE IF NOT EXISTS wealth_categories(id INTEGER PRIMARY KEY AUTOINCREMENT,kind TEXT NOT NULL,name TEXT NOT NULL,UNIQUE(kind,name))"); db.execSQL("CREATE TABLE IF NOT EXISTS wealth_entries(id INTEGER PRIMARY KEY AUTOINCREMENT,kind TEXT NOT NULL,date TEXT NOT NULL,category TEXT NOT NULL,account TEXT,amount REAL NOT NULL,notes TEXT,profit REAL NOT NULL DEFAULT 0,loss REAL NOT NULL DEFAULT 0,shares_date TEXT NOT NULL DEFAULT '',shares_count REAL NOT NULL DEFAULT 0,buy_price REAL NOT NULL DEFAULT 0,current_price REAL NOT NULL DEFAULT 0,interest_rate REAL NOT NULL DEFAULT 0)"); listOf("Stocks", "MMFs", "Fixed Account", "Bonds", "Other").forEach { addWealthCategory(db, "Investment", it) }; listOf("Emergency Fund", "General Savings", "Goal Savings", "Fixed Account", "Other").forEach { addWealthCategory(db, "Saving", it) } }
    /**
     * Trims the name before inserting. An existing kind and name pair is silently skipped.
     */
    private fun addWealthCategory(db: SQLiteDatabase, kind: String, name: String) = db.execSQL("INSERT OR IGNORE INTO wealth_categories(kind,name) VALUES(?,?)", arrayOf(kind, name.trim()))
    /**
     * Names that are blank after trimming are ignored.
     */
    fun addWealthCategory(kind: String, name: String) { if (name.isNotBlank()) addWealthCategory(writableDatabase, kind, name) }
    fun wealthCategories(kind: String) = readableDatabase.rawQuery("SELECT name FROM wealth_categories WHERE kind=? ORDER BY name", arrayOf(kind)).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    /**
     * Entries store their category as plain text, so entries already using a deleted name keep it.
     */
    fun deleteWealthCategory(kind: String, name: String) = writableDatabase.delete("wealth_categories", "kind=? AND name=?", arrayOf(kind, name))
    /**
     * Registers the category first, so a name typed for an entry appears in wealthCategories
     * afterwards. That step runs outside the insert, so the category remains even if the insert
     * throws. The category list stores the trimmed name, while the entry stores the name as given.
     * The share and interest fields default to 0 or an empty string when not passed.
     */
    fun addWealthEntry(kind: String, date: String, category: String, account: String, amount: Double, profit: Double, loss: Double, notes: String, sharesDate: String = "", sharesCount: Double = 0.0, buyPrice: Double = 0.0, currentPrice: Double = 0.0, interestRate: Double = 0.0): Long { addWealthCategory(kind, category); return writableDatabase.insertOrThrow("wealth_entries", null, ContentValues().apply { put("kind", kind); put("date", date); put("category", category); put("account", account); put("amount", amount); put("profit", profit); put("loss", loss); put("notes", notes); put("shares_date", sharesDate); put("shares_count", sharesCount); put("buy_price", buyPrice); put("current_price", currentPrice); put("interest_rate", interestRate) }) }
    /**
     * A NULL account or NULL notes become empty strings. Entries are ordered by the latest date
     * first, then by the highest id.
     */
    fun wealthEntries(kind: String) = readableDatabase.rawQuery("SELECT id,kind,date,category,account,amount,profit,loss,notes,shares_date,shares_count,buy_price,current_price,interest_rate FROM wealth_entries WHERE kind=? ORDER BY date DESC,id DESC", arrayOf(kind)).use { c -> buildList { while (c.moveToNext()) add(WealthEntry(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4) ?: "", c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getString(8) ?: "", c.getString(9) ?: "", c.getDouble(10), c.getDouble(11), c.getDouble(12), c.getDouble(13))) } }
    fun wealthTotal(kind: String) = readableDatabase.rawQuery("SELECT COALESCE(SUM(amount),0) FROM wealth_entries WHERE kind=?", arrayOf(kind)).use { it.moveToFirst(); it.getDouble(0) }
    /**
     * Returns profit first and loss second, each 0 when no entries match.
     */
    fun wealthProfitLoss(kind: String) = readableDatabase.rawQuery("SELECT COALESCE(SUM(profit),0),COALESCE(SUM(loss),0) FROM wealth_entries WHERE kind=?", arrayOf(kind)).use { it.moveToFirst(); Pair(it.getDouble(0), it.getDouble(1)) }
    /**
     * Groups by account and category joined with a space, or by category alone when the account is
     * blank. For example, account 'Bank' with category 'Bonds' is grouped as 'Bank Bonds'. The
     * largest total amount comes first.
     */
    fun wealthCategoryAnalysis(kind: String): List<WealthAnalysis> = readableDatabase.rawQuery("SELECT CASE WHEN TRIM(account)='' THEN category ELSE account||' '||category END,SUM(amount),SUM(profit),SUM(loss) FROM wealth_entries WHERE kind=? GROUP BY 1 ORDER BY 2 DESC", arrayOf(kind)).use { c -> buildList { while (c.moveToNext()) add(WealthAnalysis(c.getString(0), c.getDouble(1), c.getDouble(2), c.getDouble(3))) } }
    /**
     * The first seven characters of each date form the month key, so stored dates must begin with
     * year and month for this to group by month. The most recent month comes first.
     */
    fun wealthMonthlyAnalysis(kind: String): List<WealthAnalysis> = readableDatabase.rawQuery("SELECT substr(date,1,7),SUM(amount),SUM(profit),SUM(loss) FROM wealth_entries WHERE kind=? GROUP BY substr(date,1,7) ORDER BY 1 DESC", arrayOf(kind)).use { c -> buildList { while (c.moveToNext()) add(WealthAnalysis(c.getString(0), c.getDouble(1), c.getDouble(2), c.getDouble(3))) } }
    /**
     * The first four characters of each date form the year key, and the latest year comes first.
     */
    fun wealthYearlyAnalysis(kind: String): List<WealthAnalysis> = readableDatabase.rawQuery("SELECT substr(date,1,4),SUM(amount),SUM(profit),SUM(loss) FROM wealth_entries WHERE kind=? GROUP BY substr(date,1,4) ORDER BY 1 DESC", arrayOf(kind)).use { c -> buildList { while (c.moveToNext()) add(WealthAnalysis(c.getString(0), c.getDouble(1), c.getDouble(2), c.getDouble(3))) } }
    fun deleteWealthEntry(id: Long) = writableDatabase.delete("wealth_entries", "id=?", arrayOf("$id"))
    /**
     * kind is not updated, so an entry stays under its original kind. Share and interest fields
     * the caller omits are reset to their defaults rather than kept.
     */
    fun updateWealthEntry(id: Long, date: String, category: String, account: String, amount: Double, profit: Double, loss: Double, notes: String, sharesDate: String = "", sharesCount: Double = 0.0, buyPrice: Double = 0.0, currentPrice: Double = 0.0, interestRate: Double = 0.0) = ContentValues().apply {
        put("date", date); put("category", category); put("account", account); put("amount", amount); put("profit", profit); put("loss", loss); put("notes", notes)
        put("shares_date", sharesDate); put("shares_count", sharesCount); put("buy_price", buyPrice); put("current_price", currentPrice); put("interest_rate", interestRate)
    }.let { writableDatabase.update("wealth_entries", it, "id=?", arrayOf("$id")).also { AutoDriveBackup.request(context) } }
    /**
     * Does not trim the name. Because of INSERT OR IGNORE, a repeated type and name pair does
     * nothing.
     */
    private fun addCategory(db: SQLiteDatabase,type:String,name:String)=db.execSQL("INSERT OR IGNORE INTO categories(type,name) VALUES(?,?)",arrayOf(type,name))
    fun addCategory(type: String, name: String) = addCategory(writableDatabase, type, name.trim())
    /**
     * Returns only the names for one type, in alphabetical order.
     */
    fun categories(type: String) = readableDatabase.rawQuery("SELECT name FROM categories WHERE type=? ORDER BY name",arrayOf(type)).use{c->buildList{while(c.moveToNext())add(c.getString(0))}}
    fun categoryRecords(type: String) = readableDatabase.rawQuery("SELECT id,type,name FROM categories WHERE type=? ORDER BY name",arrayOf(type)).use{c->buildList{while(c.moveToNext())add(FinanceCategory(c.getLong(0),c.getString(1),c.getString(2)))}}
    /**
     * Renames the category row and, only if that row existed, rewrites the category text on every
     * transaction of the same type that used the old name, all in one transaction. A name that is
     * blank after trimming returns false. A name already taken within the type violates the UNIQUE
     * constraint. That exception is caught, so the method returns false and the transaction rolls
     * back. For example, renaming Income 'ICT' to 'Other' returns false and leaves everything
     * unchanged.
     */
    fun renameCategory(category: FinanceCategory, newName: String): Boolean {
        val cleanName = newName.trim()
        if (cleanName.isBlank()) return false
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val updated = db.update("categories", ContentValues().apply { put("name", cleanName) }, "id=?", arrayOf("${category.id}")) > 0
            if (updated) {
                // Matches on the old name held in category.name, so that object must carry the
                // name exactly as stored in transactions.
                db.update("transactions", ContentValues().apply { put("category", cleanName) }, "type=? AND category=?", arrayOf(category.type, category.name))
            }
            db.setTransactionSuccessful()
            updated
        } catch (_: SQLiteConstraintException) { false } finally { db.endTransaction() }
    }
    /**
     * Removes only the category row. Transactions keep the name as text.
     */
    fun deleteCategory(id: Long) = writableDatabase.delete("categories", "id=?", arrayOf("$id")) > 0
    /**
     * The column name is pasted into the SQL text, so require limits it to a fixed set, and any
     * other value throws IllegalArgumentException before a query runs. Returns distinct non-blank
     * values in sorted order.
     */
    fun suggestions(column: String): List<String> { require(column in setOf("client","phone","description","employee","remarks")); return readableDatabase.rawQuery("SELECT DISTINCT $column FROM transactions WHERE TRIM(COALESCE($column,''))!='' ORDER BY $column",null).use{c->buildList{while(c.moveToNext())add(c.getString(0))}} }
    /**
     * Returns true when the profile row with id 1 exists.
     */
    fun isRegistered()=readableDatabase.rawQuery("SELECT 1 FROM profile WHERE id=1",null).use{it.moveToFirst()}
    /**
     * Because the id is fixed at 1, a second call fails with insertOrThrow's constraint exception.
     * The security answer is lowercased before hashing, so any later comparison must hash the
     * lowercased answer.
     */
    fun register(name:String,password:String,answer:String){writableDatabase.insertOrThrow("profile",null,ContentValues().apply{put("id",1);put("name",name);put("password_hash",Secrets.hash(password));put("security_hash",Secrets.hash(answer.lowercase()))})}
    /**
     * Updates only an existing row, so with no profile it changes nothing.
     */
    fun replaceAccountCredentials(name:String,password:String,answer:String){val values=ContentValues().apply{put("name",name);put("password_hash",Secrets.hash(password));put("security_hash",Secrets.hash(answer.lowercase()))};writableDatabase.update("profile",values,"id=1",null)}
    /**
     * Returns false when no profile exists. Otherwise Secrets.verify decides against the stored
     * hash.
     */
    fun verifyPassword(password:String)=readableDatabase.rawQuery("SELECT password_hash FROM profile WHERE id=1",null).use{it.moveToFirst()&&Secrets.verify(password,it.getString(0))}
    /**
     * Returns fallback when the key is absent.
     */
    fun setting(key:String,fallback:String="")=readableDatabase.rawQuery("SELECT value FROM settings WHERE key=?",arrayOf(key)).use{if(it.moveToFirst())it.getString(0) else fallback}
    /**
     * CONFLICT_REPLACE turns this into an insert-or-overwrite on the key.
     */
    fun setSetting(key:String,value:String)=writableDatabase.insertWithOnConflict("settings",null,ContentValues().apply{put("key",key);put("value",value)},SQLiteDatabase.CONFLICT_REPLACE)
    /**
     * All keys are written in one transaction, so either every value is saved or none is.
     */
    fun setSettings(values:Map<String,String>) { val db=writableDatabase; db.beginTransaction(); try { values.forEach{(key,value)->db.insertWithOnConflict("settings",null,ContentValues().apply{put("key",key);put("value",value)},SQLiteDatabase.CONFLICT_REPLACE)}; db.setTransactionSuccessful() } finally { db.endTransaction() } }
    /**
     * A missing profile or a NULL name both give an empty string.
     */
    fun profileName()=readableDatabase.rawQuery("SELECT name FROM profile WHERE id=1",null).use{if(it.moveToFirst())it.getString(0).orEmpty() else ""}
    /**
     * Touches only the name and gemini_key columns of the existing row, and leaves the hashes
     * alone.
     */
    fun setProfile(name:String,gemini:String){writableDatabase.update("profile",ContentValues().apply{put("name",name);put("gemini_key",gemini)},"id=1",null)}
    fun geminiKey()=readableDatabase.rawQuery("SELECT gemini_key FROM profile WHERE id=1",null).use{if(it.moveToFirst())it.getString(0).orEmpty() else ""}
    /**
     * Requesting readableDatabase opens the database if needed, and its path names the file on
     * disk.
     */
    fun databaseFile()=File(readableDatabase.path!!)

    /**
     * Commission expenses are excluded, so Salaries here counts only directly entered expenses.
     * Returns (category, total) pairs with the largest total first.
     */
    fun expenseBreakdown()=readableDatabase.rawQuery("SELECT category,SUM(gross) FROM transactions WHERE type='Expense' AND commission_source_id IS NULL GROUP BY category ORDER BY 2 DESC",null).use{c->buildList{while(c.moveToNext())add(c.getString(0) to c.getDouble(1))}}
    /**
     * Income counts recognized, while expenses count gross without commission rows, and months
     * come in ascending order. For example, a month holding an income with gross 1,000 and
     * recognized 600, plus an expense of 200, yields (month, 600, 200).
     */
    fun monthlyData()=readableDatabase.rawQuery("SELECT substr(date,1,7),SUM(CASE WHEN type='Income' THEN recognized ELSE 0 END),SUM(CASE WHEN type='Expense' AND commission_source_id IS NULL THEN gross ELSE 0 END) FROM transactions GROUP BY substr(date,1,7) ORDER BY 1",null).use{c->buildList{while(c.moveToNext())add(MonthCashflow(c.getString(0),c.getDouble(1),c.getDouble(2)))}}
    /**
     * Uses the same sums as monthlyData but lists the newest month first, formatted as text with
     * the default locale's digit grouping and two decimals. For example, income 600 and expenses
     * 200 give a Net part reading 400.00.
     */
    fun monthlySummary()=readableDatabase.rawQuery("SELECT substr(date,1,7),SUM(CASE WHEN type='Income' THEN recognized ELSE 0 END),SUM(CASE WHEN type='Expense' AND commission_source_id IS NULL THEN gross ELSE 0 END) FROM transactions GROUP BY substr(date,1,7) ORDER BY 1 DESC",null).use{c->buildList{while(c.moveToNext()){val income=c.getDouble(1);val expense=c.getDouble(2);add("${c.getString(0)}  •  Income Kshs ${"%,.2f".format(income)}  •  Expenses Kshs ${"%,.2f".format(expense)}  •  Net Kshs ${"%,.2f".format(income-expense)}")}}}
    // An income with an employee and a deposit also books that employee's commission as a Salaries expense.
    fun addTransaction(values: ContentValues): Long {
        // The income and its commission are written in one transaction, so a failed commission
        // insert also undoes the income.
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // Registers the category first so a newly typed name joins the category list.
            addCategory(db, values.getAsString("type"), values.getAsString("category"))
            // The new id is needed below as the commission row's commission_source_id.
            val entryId = db.insertOrThrow("transactions", null, values)
            val type = values.getAsString("type")
            val employee = values.getAsString("employee").orEmpty()
            val deposit = values.getAsDouble("deposit") ?: 0.0
            // A missing commission_rate falls back to 40, the same value as the column default.
            val commissionRate = values.getAsDouble("commission_rate") ?: 40.0
            // Commission is based on the deposit actually received, not on gross. For example, a
            // deposit of 5,000 at rate 40 creates a Salaries expense of 2,000 described as '40%
            // Commission on deposit'. A deposit of 0, a blank employee or a rate of 0 creates
            // none.
            if (type == "Income" && employee.isNotBlank() && deposit > 0 && commissionRate > 0) {
                db.insertOrThrow("transactions", null, ContentValues().apply {
                    put("date", values.getAsString("date")); put("type", "Expense"); put("category", "Salaries")
                    // toInt truncates, so a rate of 12.5 appears as 12% in the text, while the
                    // amount uses 12.5.
                    put("client", values.getAsString("client")); put("description", "${commissionRate.toInt()}% Commission on deposit")
                    put("employee", employee); put("gross", deposit * commissionRate / 100)
                    put("recognized", deposit * commissionRate / 100); put("deposit", 0); put("balance", 0)
                    // commission_source_id marks this row as derived. That keeps it out of
                    // transaction(), the balance lists and the expense totals, and lets update and
                    // delete find it.
                    put("commission_rate", commissionRate); put("commission_source_id", entryId)
                })
            }
            db.setTransactionSuccessful()
            entryId
        } finally { db.endTransaction() }
    }
    /**
     * Returns null for a missing id and for a commission row, so only original entries load here.
     * A NULL payment_mode reads back as a fixed default mode.
     */
    fun transaction(id: Long) = readableDatabase.rawQuery(
        "SELECT id,date,type,category,client,phone,description,employee,gross,deposit,payment_mode,remarks,commission_rate FROM transactions WHERE id=? AND commission_source_id IS NULL",
        arrayOf(id.toString())).use { if (!it.moveToFirst()) null else TransactionDetails(
            it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4) ?: "",
            it.getString(5) ?: "", it.getString(6) ?: "", it.getString(7) ?: "", it.getDouble(8),
            it.getDouble(9), it.getString(10) ?: "MPesa", it.getString(11) ?: "", it.getDouble(12)) }
    /**
     * Returns true if at least one commission row is derived from this entry.
     */
    fun hasCommission(id: Long) = readableDatabase.rawQuery("SELECT 1 FROM transactions WHERE commission_source_id=? LIMIT 1", arrayOf(id.toString())).use { it.moveToFirst() }
    /**
     * Sums the gross of all commission rows derived from this entry, giving 0 when there are none.
     */
    fun commissionFor(id: Long) = readableDatabase.rawQuery("SELECT COALESCE(SUM(gross),0) FROM transactions WHERE commission_source_id=?", arrayOf(id.toString())).use { it.moveToFirst(); it.getDouble(0) }
    /**
     * Replaces the commission rather than editing it: derived rows are deleted first, then one is
     * rebuilt from the new values if the income still qualifies. For example, changing a deposit
     * from 5,000 to 3,000 at 40% removes the 2,000 expense and inserts one of 1,200. Turning the
     * entry into an expense or clearing the employee leaves no commission at all.
     */
    fun updateTransaction(id: Long, values: ContentValues): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            db.delete("transactions","commission_source_id=?",arrayOf(id.toString()))
            addCategory(db, values.getAsString("type"), values.getAsString("category"))
            // The WHERE rejects commission rows, so only an original entry can be changed, and
            // changed is false otherwise.
            val changed = db.update("transactions", values, "id=? AND commission_source_id IS NULL", arrayOf(id.toString())) > 0
            if (changed) {
                val type = values.getAsString("type"); val employee = values.getAsString("employee").orEmpty()
                val deposit = values.getAsDouble("deposit") ?: 0.0; val rate = values.getAsDouble("commission_rate") ?: 40.0
                if (type == "Income" && employee.isNotBlank() && deposit > 0 && rate > 0) db.insertOrThrow("transactions", null, ContentValues().apply {
                    put("date", values.getAsString("date")); put("type", "Expense"); put("category", "Salaries")
                    put("client", values.getAsString("client")); put("description", "${rate.toInt()}% Commission on deposit")
                    put("employee", employee); put("gross", deposit * rate / 100); put("recognized", deposit * rate / 100)
                    put("deposit", 0); put("balance", 0); put("commission_rate", rate); put("commission_source_id", id) })
            }
            db.setTransactionSuccessful()
            changed
        } finally { db.endTransaction() }
    }
    /**
     * Builds the WHERE clause from whichever filters are set, each with a bound argument, and
     * joins them with AND. 'All' skips a filter. As a category, 'Pending Unpaid' means income with
     * a positive balance and binds no argument. For example, type 'Income' with search 'Ann' gives
     * 'type=? AND LOWER(...) LIKE ?' with arguments 'Income' and '%ann%'. The newest id comes
     * first.
     */
    fun transactions(search:String="",type:String="All",category:String="All",day:String?=null):List<Tx>{val where=mutableListOf<String>();val args=mutableListOf<String>()
        day?.let{where+="date=?";args+=it};if(type!="All"){where+="type=?";args+=type};if(category!="All"){where+=if(category=="Pending Unpaid") "type='Income' AND balance>0" else "category=?";if(category!="Pending Unpaid"){args+=category}}
        // The lowercased search is matched anywhere in client, phone, description, employee and
        // category joined with spaces. Any % or _ in the search text acts as a LIKE wildcard.
        if(search.isNotBlank()){where+="LOWER(COALESCE(client,'')||' '||COALESCE(phone,'')||' '||COALESCE(description,'')||' '||COALESCE(employee,'')||' '||category) LIKE ?";args+="%${search.lowercase()}%"}
        val sql="SELECT id,date,type,category,client,description,employee,gross,recognized,deposit,balance FROM transactions"+(if(where.isEmpty())"" else " WHERE "+where.joinToString(" AND "))+" ORDER BY id DESC"
        return readableDatabase.rawQuery(sql,args.toTypedArray()).use{c->buildList{while(c.moveToNext())add(Tx(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4)?:"",c.getString(5)?:"",c.getString(6)?:"",c.getDouble(7),c.getDouble(8),c.getDouble(9),c.getDouble(10)))}}}
    /**
     * month must equal the first seven characters of the stored dates. Commission rows are
     * excluded.
     */
    fun monthTransactions(month:String)=readableDatabase.rawQuery("SELECT id,date,type,category,client,description,employee,gross,recognized,deposit,balance FROM transactions WHERE substr(date,1,7)=? AND commission_source_id IS NULL ORDER BY date DESC,id DESC",arrayOf(month)).use{c->buildList{while(c.moveToNext())add(Tx(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getString(4)?:"",c.getString(5)?:"",c.getString(6)?:"",c.getDouble(7),c.getDouble(8),c.getDouble(9),c.getDouble(10)))}}
    /**
     * Each writableDatabase call returns the helper's one open database, so begin, both deletes
     * and end all act on the same transaction. Derived commission rows go together with their
     * income.
     */
    fun deleteTransaction(id: Long) {
        writableDatabase.beginTransaction()
        try { writableDatabase.delete("transactions", "commission_source_id=?", arrayOf(id.toString())); writableDatabase.delete("transactions", "id=?", arrayOf(id.toString())); writableDatabase.setTransactionSuccessful() }
        finally { writableDatabase.endTransaction() }
    }
    /**
     * Returns recognized income, expenses excluding commission rows, and outstanding income
     * balance for one exact date string. COALESCE makes a day with no rows give three zeros.
     */
    fun dayTotals(day:String)=readableDatabase.rawQuery("""SELECT
        COALESCE(SUM(CASE WHEN type='Income' THEN recognized ELSE 0 END),0),
        COALESCE(SUM(CASE WHEN type='Expense' AND commission_source_id IS NULL THEN gross ELSE 0 END),0),
        COALESCE(SUM(CASE WHEN type='Income' THEN balance ELSE 0 END),0)
        FROM transactions WHERE date=?""",arrayOf(day)).use{it.moveToFirst();Triple(it.getDouble(0),it.getDouble(1),it.getDouble(2))}
    /**
     * Returns the same three figures for a month. The default key comes from YearMonth.now(),
     * whose text form is year-month, so stored dates must begin that way to match.
     */
    fun totals(month:String=YearMonth.now().toString())=readableDatabase.rawQuery("""SELECT
        COALESCE(SUM(CASE WHEN type='Income' THEN recognized ELSE 0 END),0),
        COALESCE(SUM(CASE WHEN type='Expense' AND commission_source_id IS NULL THEN gross ELSE 0 END),0),
        COALESCE(SUM(CASE WHEN type='Income' THEN balance ELSE 0 END),0) FROM transactions WHERE substr(date,1,7)=?""",arrayOf(month)).use{it.moveToFirst();Triple(it.getDouble(0),it.getDouble(1),it.getDouble(2))}

    // A backup with a profile table comes from this app; otherwise the desktop schema is mapped over.
    @Throws(IOException::class)
    fun importDesktopBackup(input: InputStream) {
        // The stream is copied into a temporary file, because SQLiteDatabase.openDatabase needs a
        // file path.
        val backup = File.createTempFile("mantra_drive_", ".db")
        try {
            FileOutputStream(backup).use { input.copyTo(it) }; val source = SQLiteDatabase.openDatabase(backup.path, null, SQLiteDatabase.OPEN_READONLY)
            // Treats the backup as this app's schema when it contains a table named profile.
            val androidBackup = source.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name='profile'", null).use { it.moveToFirst() }
            // use closes the source here, and the return still passes through the outer finally,
            // which deletes the temporary file.
            if (androidBackup) { source.use { importAndroidSource(it) }; return }
            // A desktop import replaces all transactions but merges the profile and categories. It
            // leaves bookings, loans, projects, wealth data and settings as they are.
            val db = writableDatabase; db.beginTransaction()
            try {
                // The desktop password and sec_answer values are copied as they are into the hash
                // columns, without passing through Secrets.hash.
                source.rawQuery("SELECT name,password,sec_answer FROM user_profile WHERE id=1",null).use{if(it.moveToFirst())db.insertWithOnConflict("profile",null,ContentValues().apply{put("id",1);put("name",it.getString(0));put("password_hash",it.getString(1));put("security_hash",it.getString(2))},SQLiteDatabase.CONFLICT_REPLACE)}
                source.rawQuery("SELECT type,name FROM categories",null).use{c->while(c.moveToNext())addCategory(db,c.getString(0),c.getString(1))}
                // Clearing transactions first keeps the copied source ids from colliding with
                // existing rows.
                db.delete("transactions",null,null)
                // Bookings drop their links to the replaced rows, so no later edit deletes an imported one.
                db.execSQL("UPDATE bookings SET transaction_id=NULL")
                // The desktop amount maps to recognized and gross_amount to gross, and ids are kept
                // so that commission_source_id still names its income. insert returns
                // -1 on a rejected row instead of throwing, so one bad row does not abort the
                // import.
                source.rawQuery("SELECT date,type,category,client,phone_number,description,employee,amount,gross_amount,deposit,balance,payment_mode,remarks,commission_source_id,id FROM transactions ORDER BY id",null).use{c->while(c.moveToNext())db.insert("transactions",null,ContentValues().apply{put("id",c.getLong(14));put("date",c.getString(0));put("type",c.getString(1));put("category",c.getString(2));put("client",c.getString(3));put("phone",c.getString(4));put("description",c.getString(5));put("employee",c.getString(6));put("recognized",c.getDouble(7));put("gross",c.getDouble(8));put("deposit",c.getDouble(9));put("balance",c.getDouble(10));put("payment_mode",c.getString(11));put("remarks",c.getString(12));if(!c.isNull(13))put("commission_source_id",c.getLong(13))})}
                // The mapping runs as one transaction, so if a source query throws, for example on
                // a missing column, nothing is replaced.
                db.setTransactionSuccessful()
            } finally { db.endTransaction(); source.close() }
        } finally { backup.delete() }
    }

    /**
     * Empties every listed table, then refills each one present in the source row by row, copying
     * every column by its stored type and keeping ids. Tables missing from the source stay empty.
     * A source column unknown here makes insertOrThrow fail, and the whole import rolls back.
     */
    private fun importAndroidSource(source: SQLiteDatabase) {
        // Parent tables are listed before their children, so reverse order deletes children first
        // and forward order inserts parents first, for example loans before loan_payments.
        val db = writableDatabase; val tables = listOf("profile","settings","categories","transactions","bookings","wealth_categories","wealth_entries","projects","project_expenses","loans","loan_payments")
        db.beginTransaction(); try {
            tables.reversed().forEach { db.delete(it,null,null) }
            // Copying by cursor type keeps integers, floats, blobs such as signatures, and NULLs
            // intact instead of turning them into strings.
            tables.forEach { table ->
                if(source.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",arrayOf(table)).use{it.moveToFirst()}) source.rawQuery("SELECT * FROM $table",null).use { c -> while(c.moveToNext()) { val values = ContentValues(); for(i in 0 until c.columnCount) when(c.getType(i)) { Cursor.FIELD_TYPE_NULL -> values.putNull(c.getColumnName(i)); Cursor.FIELD_TYPE_INTEGER -> values.put(c.getColumnName(i), c.getLong(i)); Cursor.FIELD_TYPE_FLOAT -> values.put(c.getColumnName(i), c.getDouble(i)); Cursor.FIELD_TYPE_BLOB -> values.put(c.getColumnName(i), c.getBlob(i)); else -> values.put(c.getColumnName(i), c.getString(i)) }; db.insertOrThrow(table,null,values) } }
            }
            // Reached only if every table copied, which commits the emptied and refilled tables
            // together.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
}
