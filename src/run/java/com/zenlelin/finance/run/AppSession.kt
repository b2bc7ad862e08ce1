package com.zenlelin.finance.run

import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/** One interactive session; run by AppRunner (its name keeps surefire from picking it up). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private var lastToast: String? = null
    private var lastDialog: Dialog? = null
    private val top get() = stack.last().get()

    @Test
    fun session() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        // DRIVE_URL (run-app.sh) points the app's Drive calls at the replacement, e.g. stubs/drive/DriveServer.java
        System.getProperty("drive.url")?.let { app.getSharedPreferences("auto_drive_backup", 0).edit().putString("drive_url", it).commit() }
        println("launching ${launch.component!!.className}")
        start(launch)
        settle()
        printScreen()
        val lines = System.getProperty("app.commands")?.split("\n")?.asSequence() ?: generateSequence { readLine() }
        for (raw in lines) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            println("> $line")
            val parts = line.split(" ", limit = 3)
            try {
                when (parts[0]) {
                    "quit", "exit" -> return
                    "screen" -> {}
                    "type" -> (view(parts[1]) as EditText).setText(parts.getOrElse(2) { "" })
                    "click" -> check(view(parts[1]).performClick()) { "${parts[1]} is not clickable" }
                    "select" -> (view(parts[1]) as AdapterView<*>).setSelection(parts[2].toInt())
                    "back" -> top.onBackPressed()
                    "png" -> png(File(parts[1]))
                    else -> println("unknown command; use screen|type ID TEXT|click ID|select ID N|back|png FILE|quit")
                }
            } catch (e: Exception) {
                println("! ${e.javaClass.simpleName}: ${e.message}")
            }
            settle()
            printScreen()
        }
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        stack.addLast(Robolectric.buildActivity(cls, intent).setup())
    }

    private fun settle() {
        // the app's delayed work (the splash's hand-over) runs as if its time had passed, and its
        // background threads (Drive restore and backup, kotlin.concurrent.thread) get up to 10 s
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        for (i in 0 until 100) {
            if (Thread.getAllStackTraces().keys.none { it.isAlive && it.name.startsWith("Thread-") }) break
            Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle()
        }
        // follow startActivity / startActivityForResult like the system would
        val started = shadowOf(top).nextStartedActivity
        if (started?.action == GoogleSignInClient.ACTION) {
            // the account chooser of the sign-in stand-in: GOOGLE_ACCOUNT (run-app.sh) is the chosen account
            val account = System.getProperty("google.account")
            println("(Google sign-in: ${account ?: "cancelled, no GOOGLE_ACCOUNT"})")
            shadowOf(top).receiveResult(started, if (account != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account))
            return settle()
        }
        if (started != null && started.component == null) {
            // nothing here answers it (a share sheet, the dialer): say what was sent
            println("(sent ${started.action} ${started.data ?: started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.extras?.get(Intent.EXTRA_STREAM) ?: ""})")
        }
        if (started?.component != null) {
            println("(started ${started.component!!.className})")
            val opener = stack.last()
            if (!opener.get().isFinishing) opener.pause().stop()
            start(started)
            // an activity that finished as it opened the next one (splash, login) leaves the stack
            if (opener.get().isFinishing) { stack.remove(opener); opener.destroy() }
        }
        while (stack.size > 1 && top.isFinishing) {
            val finished = stack.removeLast()
            val (code, data) = shadowOf(finished.get()).resultCode to shadowOf(finished.get()).resultIntent
            finished.pause().stop().destroy()
            println("(finished ${finished.get().javaClass.simpleName}, result $code)")
            shadowOf(top).receiveResult(finished.intent, code, data ?: Intent())
            stack.last().restart().resume()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun view(idName: String): View {
        // "submit" = the app's id, "android:button1" = a framework id (e.g. a dialog's OK button)
        val id = if (idName.startsWith("android:")) top.resources.getIdentifier(idName.removePrefix("android:"), "id", "android")
                 else top.resources.getIdentifier(idName, "id", top.packageName)
        require(id != 0) { "no id '$idName'" }
        val dialogView = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id)
        return dialogView ?: top.findViewById(id) ?: error("no view with id '$idName' on screen")
    }

    private fun printScreen() {
        val a = top
        println("=== ${a.javaClass.simpleName}  \"${a.title}\" ===")
        dump(a.window.decorView, 0)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("--- dialog ---")
            dump(dialog.window!!.decorView, 0)
        }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("[toast] $toast")
        lastToast = toast
        println()
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val id = when {
            v.id == View.NO_ID -> null
            v.id ushr 24 == 0x7f -> runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()
            v is Button -> runCatching { "android:" + v.resources.getResourceEntryName(v.id) }.getOrNull()
            else -> null
        }
        val text = when (v) {
            is EditText -> "[${v.text}]" + (if (v.text.isEmpty() && v.hint != null) " (hint: ${v.hint})" else "")
            is Button -> "(${v.text})"
            is TextView -> if (v.text.isNotEmpty()) "\"${v.text}\"" else null
            is AdapterView<*> -> "selected: ${v.selectedItem}"
            else -> null
        }
        if (id != null || text != null) {
            println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " $it" } ?: ""))
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), if (id != null || text != null) depth + 1 else depth)
    }

    private fun png(file: File) {
        val root = top.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(wrote ${file.absolutePath} ${bmp.width}x${bmp.height})")
    }
}
