package com.zenlelin.finance.run

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.QueuedWork
import android.content.ContentUris
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsSpinner
import android.widget.AdapterView
import android.widget.Button
import android.widget.CompoundButton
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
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
    private val answered = HashSet<ShadowActivity.PermissionsRequest>()
    private val shown = HashSet<Notification>()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val top get() = stack.last().get()
    // APP_DATA (run-app.sh): the app's data folders outlast the run there
    private val data = System.getProperty("app.data")?.let(::File)
    // the permissions allowed so far, kept with the app's data as a device keeps them through restarts
    private val granted = data?.let { File(it, "permissions") }?.takeIf(File::exists)?.readLines().orEmpty().filter(String::isNotBlank).toMutableSet()

    @Test
    fun session() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        data?.let { keep(it, app.dataDir) }
        shadowOf(app).grantPermissions(*granted.toTypedArray())
        // DRIVE_URL (run-app.sh) points the app's Drive calls at the replacement, e.g. stubs/drive/DriveServer.java
        System.getProperty("drive.url")?.let { app.getSharedPreferences("auto_drive_backup", 0).edit().putString("drive_url", it).commit() }
        // the device: an enrolled fingerprint, and a Contacts app that the phone picker reads
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply { setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG) }
        Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        // the app leaves its databases to the garbage collector: no leak report for each
        dalvik.system.CloseGuard.setEnabled(false)
        println("launching ${launch.component!!.className}")
        try {
            start(launch)
            settle()
            printScreen()
            val lines = System.getProperty("app.commands")?.split("\n")?.asSequence() ?: generateSequence { readLine() }
            for (raw in lines) {
                val line = raw.trim()
                if (line.isEmpty()) continue
                println("> $line")
                // a target in double quotes may hold spaces: type "Client name" Eve
                val command = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "").trim()
                val target = if (rest.startsWith('"')) rest.drop(1).substringBefore('"') else rest.substringBefore(' ')
                val arg = (if (rest.startsWith('"')) rest.drop(1).substringAfter('"', "") else rest.substringAfter(' ', "")).trim()
                try {
                    when (command) {
                        "quit", "exit" -> return
                        "screen" -> {}
                        "type" -> (view(target) { it is EditText } as EditText).setText(arg)
                        // click, press, touch TARGET N: the Nth view (from 0) that TARGET names and that fits
                        "click" -> view(target, n = arg.toIntOrNull()).let { v -> check(v.performClick() || v is CompoundButton) { "$target is not clickable" } }
                        "press" -> check(view(target, arg.toIntOrNull()) { it.isLongClickable }.performLongClick()) { "$target can't be pressed" }
                        "touch" -> touchEnd(view(target, arg.toIntOrNull()) { it is EditText })
                        "tap", "hold" -> (view(target) { it is AdapterView<*> } as AdapterView<*>).let { list ->
                            val n = arg.toInt(); val row = list.adapter.getView(n, null, list); val id = list.adapter.getItemId(n)
                            check(if (command == "tap") list.performItemClick(row, n, id) else list.onItemLongClickListener?.onItemLongClick(list, row, n, id) == true) { "row $n of $target does nothing" } }
                        "select" -> (view(target) as AdapterView<*>).setSelection(arg.toInt())
                        "back" -> dialog?.onBackPressed() ?: top.onBackPressed() // an open dialog takes the back key first
                        "fingerprint" -> { checkNotNull(ShadowBiometricPrompt.getCurrentPrompt()) { "no fingerprint prompt is showing" }; ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }
                        "alarm" -> alarms.scheduledAlarms.toList().ifEmpty { println("(no alarm is set)"); emptyList() }.forEach { println("(alarm: ${shadowOf(it.operation).savedIntent.action})"); alarms.fireAlarm(it) }
                        "boot" -> { alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }; notifications.cancelAll()
                            println("(device restarted: alarms and notifications cleared, BOOT_COMPLETED sent)"); app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)) }
                        "notification" -> shadowOf(notifications).activeNotifications.firstOrNull { it.id.toString() == target }?.notification?.let { n ->
                            if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications.cancel(target.toInt()); n.contentIntent.send() } ?: error("no notification $target")
                        "png" -> png(File(target))
                        else -> println("unknown command; use screen|type TARGET TEXT|click TARGET [N]|press TARGET [N]|touch TARGET [N]|tap LIST N|hold LIST N|select ID N|back|fingerprint|alarm|boot|notification N|png FILE|quit")
                    }
                } catch (e: Exception) {
                    println("! ${e.javaClass.simpleName}: ${e.message}")
                }
                settle()
                printScreen()
                save()
            }
        } finally {
            save()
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
        // a permission request is answered as a person tapping Allow would (PERMISSIONS=deny: Don't allow)
        val request = shadowOf(top).lastRequestedPermission
        if (request != null && answered.add(request)) {
            val allow = System.getProperty("permissions") != "deny"
            if (allow) { shadowOf(app).grantPermissions(*request.requestedPermissions); granted += request.requestedPermissions }
            println("(permission ${request.requestedPermissions.joinToString()}: ${if (allow) "allowed" else "denied"})")
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
            return settle()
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
        if (started?.action == Intent.ACTION_PICK && started.data == Phone.CONTENT_URI) {
            // the phone picker of the Contacts app: CONTACT (run-app.sh) is the picked contact
            val contact = ContactsStandIn.contact()
            println("(contact picker: ${contact?.let { "${it.first}, ${it.second}" } ?: "cancelled, no CONTACT"})")
            shadowOf(top).receiveResult(started, if (contact != null) Activity.RESULT_OK else Activity.RESULT_CANCELED,
                Intent().setData(contact?.let { ContentUris.withAppendedId(Phone.CONTENT_URI, 1) }))
            return settle()
        }
        // the permission dialog itself is answered above
        if (started != null && started.component == null && started.action != PackageManager.ACTION_REQUEST_PERMISSIONS) {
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
            return settle()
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

    // only the top screen's dialog: one left by a closed screen went with its window
    private val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { d -> d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.any { it === top } }

    /** The views a person sees: an open dialog's first, then the screen's. */
    private fun shown(v: View): Sequence<View> = if (v.visibility != View.VISIBLE) emptySequence()
        else sequenceOf(v) + if (v is ViewGroup && v !is AdapterView<*>) (0 until v.childCount).asSequence().flatMap { shown(v.getChildAt(it)) } else emptySequence()

    /**
     * TARGET: "dialog" (the open dialog's first view that fits), a resource id ("submit"), a framework
     * id ("android:button1", a dialog's OK button), or else the text or hint that the view shows.
     * A text inside a card stands for its nearest parent that fits. With N, the Nth (from 0) in screen order.
     */
    private fun view(target: String, n: Int? = null, fits: (View) -> Boolean = { it.isClickable }): View {
        if (target == "dialog") return dialog?.let { shown(it.window!!.decorView).firstOrNull(fits) } ?: error("no dialog with such a view is open")
        val views = listOfNotNull(dialog?.window?.decorView, top.window.decorView).asSequence().flatMap { shown(it) }
        val id = if (target.startsWith("android:")) top.resources.getIdentifier(target.removePrefix("android:"), "id", "android")
                 else top.resources.getIdentifier(target, "id", top.packageName)
        val withId = views.filter { id != 0 && it.id == id }
        if (n == null) withId.firstOrNull()?.let { return it }
        val named = withId.ifEmpty { views.filter { v -> v is TextView && (v.text.toString().equals(target, true) || v.hint?.toString().equals(target, true)) } }
        return named.mapNotNull { v -> generateSequence(v) { it.parent as? View }.firstOrNull(fits) }.distinct().elementAtOrNull(n ?: 0)
            ?: error("no view '$target'${n?.let { " $it" } ?: ""} on screen")
    }

    /** A finger lifted at the end of the field, where its icon sits. */
    private fun touchEnd(v: View) {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            MotionEvent.obtain(time, time, action, v.width - 1f, v.height / 2f, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    /** The app's data folders, copied whole; SQLite's -wal and -shm files go with their database. */
    private fun keep(from: File, to: File) = listOf("databases", "shared_prefs", "files", "cache").forEach {
        File(to, it).deleteRecursively(); File(from, it).takeIf(File::exists)?.copyRecursively(File(to, it))
    }

    private fun save() { QueuedWork.waitToFinish(); data?.let { it.mkdirs(); keep(app.dataDir, it); File(it, "permissions").writeText(granted.joinToString("\n")) } }

    private fun printScreen() {
        val a = top
        println("=== ${a.javaClass.simpleName}  \"${a.title}\" ===")
        dump(a.window.decorView, 0)
        dialog?.let {
            println("--- dialog ---")
            dump(it.window!!.decorView, 0)
        }
        ShadowBiometricPrompt.getCurrentPrompt()?.let { println("[fingerprint prompt] ${it.title}: ${it.subtitle} (\"fingerprint\" touches the sensor)") }
        val toast = ShadowToast.getTextOfLatestToast()
        if (toast != null && toast != lastToast) println("[toast] $toast")
        lastToast = toast
        for (posted in shadowOf(notifications).activeNotifications) if (shown.add(posted.notification)) posted.notification.extras.let {
            println("[notification ${posted.id}] ${it.getCharSequence(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}")
            it.getCharSequence(Notification.EXTRA_BIG_TEXT)?.let { big -> println("  $big") }
        }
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
            is CompoundButton -> "(${v.text}) ${if (v.isChecked) "[on]" else "[off]"}"
            is Button -> "(${v.text})"
            is TextView -> if (v.text.isNotEmpty()) "\"${v.text}\"" else null
            is AbsSpinner -> "selected: ${v.selectedItem}"
            is AdapterView<*> -> "${v.adapter?.count ?: 0} rows"
            else -> null
        }
        if (id != null || text != null) {
            println("  ".repeat(depth) + v.javaClass.simpleName + (id?.let { " #$it" } ?: "") + (text?.let { " $it" } ?: ""))
        }
        val inner = if (id != null || text != null) depth + 1 else depth
        // every row of a list, from its adapter, numbered for tap / hold / select
        if (v is AdapterView<*>) for (i in 0 until (v.adapter?.count ?: 0)) println("  ".repeat(inner) + "[$i] " + rowText(v.adapter.getView(i, null, v)))
        else if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), inner)
    }

    private fun rowText(v: View): String = when (v) {
        is TextView -> v.text.toString().replace("\n", " / ")
        is ViewGroup -> (0 until v.childCount).map { rowText(v.getChildAt(it)) }.filter { it.isNotBlank() }.joinToString(" | ")
        else -> ""
    }

    private fun png(file: File) {
        val root = top.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(wrote ${file.absolutePath} ${bmp.width}x${bmp.height})")
    }
}
