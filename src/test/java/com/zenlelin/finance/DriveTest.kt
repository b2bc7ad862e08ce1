/*
 * Runs the Google Drive sign-in, restore and automatic backup flows against a local DriveServer
 * that stands in for Drive. Each test starts the server on a free port with its own folder and
 * points the "auto_drive_backup" drive_url preference at it. It then talks to the server over
 * plain HTTP to upload a backup or pull the stored one back as a SQLite file. signIn clicks the
 * Google button, answers the account chooser and waits for the toast that ends the background
 * work. Most tests check that toast's text.
 */
package com.zenlelin.finance

import DriveServer
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.EditText
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriveTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the system choose a free port; drive.url() reports the real address.
     */
    private val drive = DriveServer.start(0, Files.createTempDirectory("drive").toFile())
    /**
     * Written before any activity is built, so the app uses this address from its first request.
     */
    private val prefs = app.getSharedPreferences("auto_drive_backup", 0).apply { edit().putString("drive_url", drive.url()).commit() }
    @After fun stop() = drive.stop()

    /**
     * Polls up to 200 times at 50 ms, about ten seconds. Each round idles the main looper so
     * results posted from background threads get delivered. Returns the first non-null value and
     * throws when time runs out.
     */
    private fun <T : Any> waitFor(f: () -> T?): T { repeat(200) { shadowOf(Looper.getMainLooper()).idle(); f()?.let { return it }; Thread.sleep(50) }; error("timed out") }
    /**
     * Setting doOutput makes HttpURLConnection send a POST; without a body the request is a GET. A
     * non-2xx reply makes inputStream throw, which fails the test.
     */
    private fun http(path: String, body: ByteArray? = null) = (URL(drive.url() + path).openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", "Bearer t")
        if (body != null) { doOutput = true; setRequestProperty("Content-Type", "multipart/related; boundary=b"); outputStream.use { it.write(body) } }
        inputStream.use { it.readBytes() }
    }
    /**
     * Builds a two-part multipart/related body with boundary b: JSON metadata naming the file,
     * then the raw database bytes, then the closing boundary.
     */
    private fun upload(f: File) = http("/upload/drive/v3/files?uploadType=multipart", "--b\r\n\r\n{\"name\":\"MantraFinance_backup.db\"}\r\n--b\r\n\r\n".toByteArray() + f.readBytes() + "\r\n--b--".toByteArray())
    // The Drive's newest MantraFinance_backup.db, opened, or null while there is none
    private fun driveDb(): SQLiteDatabase? {
        // Takes the first file in the listing and returns null when the listing is empty.
        val files = JSONObject(String(http("/drive/v3/files"))).getJSONArray("files").takeIf { it.length() > 0 } ?: return null
        // Downloads the content with alt=media into a temp file, then opens it read-only.
        val f = File.createTempFile("pulled", ".db").apply { writeBytes(http("/drive/v3/files/${files.getJSONObject(0).getString("id")}?alt=media")) }
        return SQLiteDatabase.openDatabase(f.path, null, SQLiteDatabase.OPEN_READONLY)
    }
    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    // Continue with Google Drive: the account chooser answers with the account (none = cancelled)
    private fun signIn(a: LoginActivity, email: String?): String {
        // Counting toasts first lets waitFor tell a new toast from an old one with the same text.
        val shown = ShadowToast.shownToastCount()
        a.findViewById<View>(R.id.google).performClick()
        val s = shadowOf(a)
        // The result is RESULT_OK even when no account extra is set.
        s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { email?.let { putExtra("authAccount", it) } })
        return waitFor { ShadowToast.getTextOfLatestToast().takeIf { ShadowToast.shownToastCount() > shown } }
    }
    private fun opensMain(a: LoginActivity) = assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

    @Test fun restoresThisAppsBackupThenBacksUpEachWrite() {
        // Builds a local database with a profile, an income, a paid booking (which adds its own
        // fee transaction, two rows in all) and a wealth entry. It then closes the database and
        // uploads the file.
        FinanceDb(app).apply {
            register("Ann", "pw", "x")
            addTransaction(android.content.ContentValues().apply { put("date", "2024-05-01"); put("type", "Income"); put("category", "ICT"); put("gross", 500.0); put("recognized", 500.0) })
            saveBooking(-1, "Bea", "0711", "Shoot", "2024-06-01", "Nairobi", 300.0, true)
            addWealthEntry("Investment", "2024-05-02", "Shares", "", 1000.0, 0.0, 0.0, "")
            val file = databaseFile(); close(); upload(file)
        }
        // With the local database removed, the Drive copy is the only source left for the restore.
        app.deleteDatabase("mantra_finance_android.db")
        val a = login()
        assertTrue(signIn(a, "a@b.c").startsWith("Welcome back, a@b.c. Restore completed"))
        opensMain(a)
        val db = FinanceDb(app)
        assertEquals("Ann", db.profileName()); assertEquals(2, db.transactions().size)
        // The restore keeps the booking linked to its fee row.
        assertEquals(db.transactions().first { it.category == "Booking Fee" }.id, db.bookings().single().transactionId)
        assertEquals(1000.0, db.wealthTotal("Investment"), 0.0)
        // This later write must reach Drive without further help; waitFor retries until the pulled
        // copy holds the new booking.
        db.saveBooking(-1, "Cy", "0722", "Mix", "2024-07-01", "", 200.0, true)
        waitFor { driveDb()?.use { d -> d.rawQuery("SELECT 1 FROM bookings WHERE name='Cy'", null).use { c -> c.moveToFirst().takeIf { it } } } }
        // The backup replaced the Drive file instead of adding a second one.
        assertEquals(1, JSONObject(String(http("/drive/v3/files"))).getJSONArray("files").length())
    }

    @Test fun mapsDesktopBackup() {
        // Deleting the temp file lets openOrCreateDatabase start an empty database at that path.
        val f = File.createTempFile("desktop", ".db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(f, null).apply {
            execSQL("CREATE TABLE user_profile(id INTEGER PRIMARY KEY,name TEXT,password TEXT,sec_answer TEXT)")
            execSQL("CREATE TABLE categories(type TEXT,name TEXT)")
            // The desktop columns differ: phone_number, amount, gross_amount, and
            // commission_source_id, which ties a commission row to its income.
            execSQL("CREATE TABLE transactions(id INTEGER PRIMARY KEY,date TEXT,type TEXT,category TEXT,client TEXT,phone_number TEXT,description TEXT,employee TEXT,amount REAL,gross_amount REAL,deposit REAL,balance REAL,payment_mode TEXT,remarks TEXT,commission_source_id INTEGER)")
            execSQL("INSERT INTO user_profile VALUES(1,'Desk',?,'h')", arrayOf(Secrets.hash("pw")))
            execSQL("INSERT INTO categories VALUES('Income','Desk Work')")
            execSQL("INSERT INTO transactions VALUES(1,'2024-05-01','Income','Desk Work','Ann','0700','Job','',800,1000,1000,0,'Cash','',NULL),(5,'2024-05-02','Income','Desk Work','Bo','','Edit','Cy',600,1000,1000,0,'','',NULL),(6,'2024-05-02','Expense','Commission','Bo','','Commission','Cy',400,400,0,0,'','',5)")
            close()
        }
        upload(f)
        // A local booking is saved before the restore replaces the ledger.
        FinanceDb(app).saveBooking(-1, "Bea", "0711", "Shoot", "2024-06-01", "", 300.0, true)
        val a = login()
        signIn(a, "a@b.c"); opensMain(a)
        val db = FinanceDb(app)
        assertTrue(db.verifyPassword("pw"))
        val t = db.transactions().last()
        // The desktop amount 800 lands in recognized and gross_amount 1000 lands in gross.
        assertEquals(listOf("Desk Work", "Ann", 800.0, 1000.0), listOf(t.category, t.client, t.recognized, t.gross))
        // Bo's commission goes with his income; the booking's fee row went with the replaced ledger
        db.deleteTransaction(5); db.deleteBooking(db.bookings().single().id)
        assertEquals(listOf(t), db.transactions())
    }

    @Test fun failedSignInDriveErrorThenNoBackupNoAccount() {
        val a = login()
        // With no account extra, the chooser result counts as a failed sign-in.
        assertTrue(signIn(a, null).startsWith("Google sign-in failed (12501): "))
        prefs.edit().putString("drive_url", drive.url() + "/nowhere").commit()
        // A path the server lacks makes the restore fail, and the toast carries the server's error
        // text.
        assertEquals("Drive restore failed: Not found: GET /nowhere/drive/v3/files", signIn(a, "a@b.c"))
        prefs.edit().putString("drive_url", drive.url()).commit()
        // With no backup on Drive and no local profile, signing in enables backup straight away.
        assertEquals("Google Drive connected. Automatic backup is now enabled.", signIn(a, "a@b.c"))
        opensMain(a)
        assertEquals("a@b.c", prefs.getString("account", null))
        // A backup already exists on Drive at this point; !! fails if none does.
        driveDb()!!.close()
    }

    @Test fun noBackupWithAccountEnablesBackupAtPasswordSignIn() {
        FinanceDb(app).register("Ann", "pw", "x")
        val a = login()
        // A local profile exists but Drive has no backup, so backup waits for a password sign-in.
        assertEquals("Google Drive connected. Sign in with your password to enable automatic backup.", signIn(a, "a@b.c"))
        a.findViewById<EditText>(R.id.password).setText("pw")
        a.findViewById<View>(R.id.submit).performClick()
        opensMain(a)
        // The first backup after the password sign-in carries the profile name.
        waitFor { driveDb() }.use { d -> d.rawQuery("SELECT name FROM profile", null).use { it.moveToFirst(); assertEquals("Ann", it.getString(0)) } }
        assertEquals("a@b.c", prefs.getString("account", null))
    }
}
