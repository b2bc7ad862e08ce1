package com.zenlelin.finance

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.zenlelin.finance.databinding.ActivityPageBinding
import java.time.LocalDate

/** Clients who still owe: call them, mark them paid, delete or correct their entries, and the daily call reminder. */
class BalanceRemindersActivity : AppCompatActivity() {
    private lateinit var db: FinanceDb
    private lateinit var b: ActivityPageBinding
    private lateinit var reminders: Switch

    override fun onCreate(state: Bundle?) { super.onCreate(state); b = ActivityPageBinding.inflate(layoutInflater); setContentView(b.root); NavigationChrome.attach(this); db = FinanceDb(this)
        b.title.text = "Balance Reminders"; b.subtitle.text = "Clients with unpaid balances • tap an entry to change its balance"
        // The switch starts from the flag schedule() and cancel() write; the listener is attached after, so this does not fire it.
        reminders = Switch(this).apply { text = "Daily call reminder"; textSize = 15f; setTextColor(getColor(R.color.black)); isChecked = getSharedPreferences("balance_reminders", MODE_PRIVATE).getBoolean("enabled", false)
            setOnCheckedChangeListener { _, on -> if (on) enableReminders() else BalanceReminderReceiver.cancel(this@BalanceRemindersActivity) } }
        b.form.addView(reminders, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = 12.dp }); refresh() }

    // From Android 13 posting needs a runtime grant; the reminder is scheduled once it is held.
    private fun enableReminders() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 92) else BalanceReminderReceiver.schedule(this) }

    // On denial nothing is scheduled and the switch goes back off.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) { super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 92) { if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) BalanceReminderReceiver.schedule(this) else reminders.isChecked = false } }

    private fun refresh() { b.content.removeAllViews(); val contacts = db.balanceContacts()
        if (contacts.isEmpty()) b.content.addView(label("No outstanding balances", 14f, R.color.muted).apply { gravity = Gravity.CENTER; setPadding(0, 25.dp, 0, 25.dp) }) else contacts.forEach { b.content.addView(card(it)) }
        b.content.addView(label("TOTAL OUTSTANDING: Kshs ${"%,.2f".format(contacts.sumOf { it.balance })}", 12f, R.color.white, true).apply { gravity = Gravity.CENTER; setBackgroundResource(R.drawable.rounded_dark); setPadding(8.dp, 14.dp, 8.dp, 14.dp) }) }

    private fun card(contact: BalanceContact) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(14.dp, 10.dp, 14.dp, 10.dp); setBackgroundResource(R.drawable.transaction_row); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = 8.dp }
        addView(label(contact.client, 16f, bold = true)); if (contact.phone.isNotBlank()) addView(label(contact.phone, 12f, R.color.muted))
        addView(label("Owes Kshs ${"%,.2f".format(contact.balance)}", 14f, R.color.red, true))
        addView(LinearLayout(context).apply { setPadding(0, 6.dp, 0, 6.dp)
            // Uri.encode keeps spaces and '+' from breaking the tel: URI; without a phone the button is disabled and dimmed.
            addView(button("CALL") { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(contact.phone)}"))) }.apply { isEnabled = contact.phone.isNotBlank(); alpha = if (isEnabled) 1f else 0.4f }, weight())
            addView(button("MARK PAID") { confirm("Mark ${contact.client} paid?", "Kshs ${"%,.2f".format(contact.balance)} is booked as Balance Payment income.", "Mark paid") { db.markBalancePaid(contact, LocalDate.now().toString()) } }, weight())
            addView(button("DELETE") { confirm("Delete ${contact.client}'s balances?", "Their unpaid entries will be deleted.", "Delete") { db.deleteBalanceEntries(contact) } }, weight()) })
        db.balanceEntries(contact).forEach { entry -> addView(label("${entry.date} • ${entry.description.ifBlank { entry.category }} • Kshs ${"%,.2f".format(entry.balance)} of ${"%,.2f".format(entry.gross)}", 12f, R.color.muted).apply { setPadding(0, 6.dp, 0, 6.dp); setOnClickListener { editBalance(entry) } }) } }

    private fun confirm(title: String, message: String, action: String, change: () -> Unit) { AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("Cancel", null).setPositiveButton(action) { _, _ -> change(); refresh() }.show() }

    // FinanceDb clamps the new balance to 0..gross.
    private fun editBalance(entry: Tx) { val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL; setText(entry.balance.toString()) }
        AlertDialog.Builder(this).setTitle("Change balance").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Save") { _, _ -> val value = input.text.toString().trim().toDoubleOrNull(); if (value == null) Toast.makeText(this, "Enter a valid balance", Toast.LENGTH_SHORT).show() else { db.updateEntryBalance(entry, value); refresh() } }.show() }

    private fun weight() = LinearLayout.LayoutParams(0, 42.dp, 1f).apply { marginEnd = 6.dp }
    private fun button(value: String, click: () -> Unit) = Button(this).apply { text = value; textSize = 10f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE); setBackgroundResource(R.drawable.rounded_primary); setOnClickListener { click() } }
    private fun label(value: String, size: Float, color: Int = R.color.black, bold: Boolean = false) = TextView(this).apply { text = value; textSize = size; setTextColor(getColor(color)); if (bold) setTypeface(typeface, Typeface.BOLD) }
    private val Int.dp: Int get() = (this * resources.displayMetrics.density).toInt()
}
