package com.zenlelin.finance

import android.accounts.Account
import android.content.Context
import android.util.Log
import com.google.android.gms.auth.GoogleAuthUtil
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

// Uploads the database to the connected account's Drive as MantraFinance_backup.db. The account and the
// Drive address live in these preferences, not in the database, so a restore does not replace them.
object AutoDriveBackup {
    private const val NAME = "MantraFinance_backup.db"
    private val uploadLock = Any()
    private var running = false
    private var pending = false
    private fun prefs(context: Context) = context.getSharedPreferences("auto_drive_backup", Context.MODE_PRIVATE)
    fun driveUrl(context: Context): String = prefs(context).getString("drive_url", null) ?: "https://www.googleapis.com"
    // Runs on the caller's thread; its callers are on a background thread.
    fun enable(context: Context, email: String?) { prefs(context).edit().putString("account", email).commit(); upload(context.applicationContext) }
    // One upload at a time: a request during an upload gives one more upload after it.
    fun request(context: Context) {
        if (prefs(context).getString("account", null) == null) return
        val app = context.applicationContext
        synchronized(this) { pending = true; if (running) return; running = true }
        thread { while (synchronized(this) { pending.also { running = it; pending = false } }) upload(app) }
    }
    private fun upload(context: Context) { synchronized(uploadLock) {
        try {
            val email = prefs(context).getString("account", null) ?: return
            val token = GoogleAuthUtil.getToken(context, Account(email, "com.google"), "oauth2:https://www.googleapis.com/auth/drive.file")
            val db = FinanceDb(context)
            // The file is read whole, so the write-ahead log is first written into it.
            val data = try { db.writableDatabase.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() }; db.databaseFile().readBytes() } finally { db.close() }
            val q = URLEncoder.encode("name = '$NAME' and trashed = false", "UTF-8")
            val files = JSONObject(String(send("${driveUrl(context)}/drive/v3/files?q=$q&orderBy=modifiedTime%20desc&pageSize=1&fields=files(id)", token), Charsets.UTF_8)).getJSONArray("files")
            if (files.length() > 0) send("${driveUrl(context)}/upload/drive/v3/files/${files.getJSONObject(0).getString("id")}?uploadType=media", token, "application/x-sqlite3", data, "PATCH")
            else {
                val boundary = "mantra_finance_backup"
                val body = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"name\":\"$NAME\"}\r\n--$boundary\r\nContent-Type: application/x-sqlite3\r\n\r\n".toByteArray() + data + "\r\n--$boundary--\r\n".toByteArray()
                send("${driveUrl(context)}/upload/drive/v3/files?uploadType=multipart", token, "multipart/related; boundary=$boundary", body)
            }
        } catch (e: Exception) { Log.w("AutoDriveBackup", "Drive backup failed; the next request tries again", e) }
    } }
    // HttpURLConnection has no PATCH: it goes as POST with Google's X-HTTP-Method-Override header.
    fun send(url: String, token: String, type: String? = null, body: ByteArray? = null, method: String? = null): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $token")
        c.connectTimeout = 20_000
        c.readTimeout = 30_000
        if (body != null) {
            c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", type)
            method?.let { c.setRequestProperty("X-HTTP-Method-Override", it) }
            c.outputStream.use { it.write(body) }
        }
        val data = (if (c.responseCode in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        if (c.responseCode !in 200..299) throw Exception(JSONObject(String(data, Charsets.UTF_8)).optJSONObject("error")?.optString("message") ?: "Google Drive HTTP ${c.responseCode}")
        return data
    }
}
