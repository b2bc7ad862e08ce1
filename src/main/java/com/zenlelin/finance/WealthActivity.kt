package com.zenlelin.finance

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenlelin.finance.databinding.ActivityPageBinding
import java.time.LocalDate

/**
 * One screen for investments and savings; the subclass's kind picks the rows, the categories and
 * the share fields, which only investments have.
 */
abstract class WealthActivity : AppCompatActivity() {
    abstract val kind: String

    private lateinit var db: FinanceDb
    private lateinit var date: EditText
    private lateinit var category: AutoCompleteTextView
    private lateinit var account: EditText
    private lateinit var amount: EditText
    private lateinit var profit: EditText
    private lateinit var loss: EditText
    private lateinit var notes: EditText
    private lateinit var newCategory: EditText
    private lateinit var chips: LinearLayout
    private lateinit var save: Button
    private lateinit var summary: TextView
    private lateinit var analysis: LinearLayout
    private lateinit var list: LinearLayout
    // Share fields, built for investments only.
    private var sharesDate: EditText? = null
    private var sharesCount: EditText? = null
    private var buyPrice: EditText? = null
    private var currentPrice: EditText? = null
    private var interestRate: EditText? = null

    /** -1 marks a new entry; Edit sets it to the entry's id and clear() resets it. */
    private var editingId = -1L

    private val investment get() = kind == "Investment"

    override fun onCreate(state: Bundle?) {
        super.onCreate(state); db = FinanceDb(this)
        val b = ActivityPageBinding.inflate(layoutInflater); setContentView(b.root); NavigationChrome.attach(this)
        b.title.text = if (investment) "Investments" else "Savings"
        b.subtitle.text = if (investment) "Track investments, shares, profit and loss" else "Track savings, profit and loss"
        date = input("Date").apply { id = R.id.entryDate; setText(LocalDate.now().toString()); isFocusable = false; setOnClickListener { pickDate(this) } }
        category = AutoCompleteTextView(this).apply { style("Category"); id = R.id.category; threshold = 1; setOnClickListener { showDropDown() } }
        account = input("Account"); amount = input("Amount", true).apply { id = R.id.amount }; profit = input("Profit", true); loss = input("Loss", true); notes = input("Notes").apply { id = R.id.remarks }
        if (investment) { sharesDate = input("Share purchase date").apply { isFocusable = false; setOnClickListener { pickDate(this) } }; sharesCount = input("Number of shares", true); buyPrice = input("Buy price per unit", true); currentPrice = input("Current price per unit", true); interestRate = input("Interest rate (%)", true) }
        listOfNotNull(date, category, account, amount, profit, loss, sharesDate, sharesCount, buyPrice, currentPrice, interestRate, notes).forEach { b.form.addView(it, fieldParams()) }
        save = Button(this).apply { id = R.id.save; text = "SAVE ENTRY"; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD); setBackgroundResource(R.drawable.rounded_primary); setOnClickListener { saveEntry() } }
        b.form.addView(save, LinearLayout.LayoutParams(MATCH_PARENT, 58.dp).apply { bottomMargin = 18.dp })
        // Categories: a name field with an ADD button, then a chip per category (tap fills the form, long press deletes).
        b.form.addView(heading("CATEGORIES"))
        newCategory = input("New category").apply { id = R.id.name }
        b.form.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; addView(newCategory, LinearLayout.LayoutParams(0, 56.dp, 1f))
            addView(Button(context).apply { id = R.id.add; text = "ADD"; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD); setBackgroundResource(R.drawable.rounded_primary); setOnClickListener { addCategory() } }, LinearLayout.LayoutParams(80.dp, 56.dp).apply { marginStart = 8.dp }) }, fieldParams())
        chips = LinearLayout(this).apply { id = R.id.categories; orientation = LinearLayout.HORIZONTAL }
        b.form.addView(HorizontalScrollView(this).apply { addView(chips) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = 18.dp })
        summary = TextView(this).apply { id = R.id.summary; textSize = 12f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE); gravity = Gravity.CENTER; setBackgroundResource(R.drawable.rounded_dark); setPadding(8.dp, 14.dp, 8.dp, 14.dp) }
        analysis = LinearLayout(this).apply { id = R.id.analytics; orientation = LinearLayout.VERTICAL }
        list = LinearLayout(this).apply { id = R.id.list; orientation = LinearLayout.VERTICAL }
        b.content.addView(summary); b.content.addView(heading("CATEGORY ANALYSIS")); b.content.addView(analysis); b.content.addView(heading(if (investment) "INVESTMENTS" else "SAVINGS")); b.content.addView(list)
        refreshCategories(); refresh()
    }

    private fun saveEntry() {
        val cat = category.text.toString().trim(); val value = amount.text.toString().toDoubleOrNull() ?: 0.0
        fun typed(e: EditText?) = e?.text?.toString()?.toDoubleOrNull() ?: 0.0
        when { cat.isEmpty() -> return toast("Enter a category"); value <= 0.0 -> return toast("Enter an amount above zero") }
        if (editingId == -1L) { db.addWealthEntry(kind, date.text.toString(), cat, account.text.toString().trim(), value, typed(profit), typed(loss), notes.text.toString().trim(), sharesDate?.text?.toString() ?: "", typed(sharesCount), typed(buyPrice), typed(currentPrice), typed(interestRate)); AutoDriveBackup.request(this) }
        // updateWealthEntry requests the backup itself; a newly typed category is registered as addWealthEntry does.
        else { db.addWealthCategory(kind, cat); db.updateWealthEntry(editingId, date.text.toString(), cat, account.text.toString().trim(), value, typed(profit), typed(loss), notes.text.toString().trim(), sharesDate?.text?.toString() ?: "", typed(sharesCount), typed(buyPrice), typed(currentPrice), typed(interestRate)) }
        toast(if (editingId == -1L) "Entry saved" else "Entry updated"); clear(); refreshCategories(); refresh()
    }

    private fun addCategory() {
        val name = newCategory.text.toString().trim()
        if (name.isEmpty()) return toast("Enter a category name")
        db.addWealthCategory(kind, name); AutoDriveBackup.request(this); newCategory.text.clear(); refreshCategories(); toast("Category added")
    }

    private fun refreshCategories() {
        val names = db.wealthCategories(kind)
        category.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, names))
        chips.removeAllViews()
        names.forEach { name -> chips.addView(TextView(this).apply { text = name; textSize = 13f; setTextColor(getColor(R.color.black)); setBackgroundResource(R.drawable.rounded_card); setPadding(14.dp, 8.dp, 14.dp, 8.dp)
            setOnClickListener { category.setText(name) }
            setOnLongClickListener { AlertDialog.Builder(this@WealthActivity).setTitle("Delete category?").setMessage("\"$name\" leaves the choices; saved entries keep it.").setNegativeButton("Cancel", null)
                .setPositiveButton("Delete") { _, _ -> db.deleteWealthCategory(kind, name); AutoDriveBackup.request(this@WealthActivity); refreshCategories() }.show(); true } },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = 8.dp }) }
    }

    private fun refresh() {
        val (p, l) = db.wealthProfitLoss(kind)
        summary.text = "TOTAL: Kshs ${money(db.wealthTotal(kind))}\nPROFIT: Kshs ${money(p)}   •   LOSS: Kshs ${money(l)}   •   NET: Kshs ${money(p - l)}"
        analysis.removeAllViews()
        db.wealthCategoryAnalysis(kind).forEach { analysis.addView(TextView(this).apply { text = "${it.label}\nKshs ${money(it.amount)}   •   Profit Kshs ${money(it.profit)}   •   Loss Kshs ${money(it.loss)}"; textSize = 12f; setTextColor(getColor(R.color.black)); setBackgroundResource(R.drawable.transaction_row); setPadding(14.dp, 10.dp, 14.dp, 10.dp) }, rowParams()) }
        list.removeAllViews()
        val rows = db.wealthEntries(kind)
        if (rows.isEmpty()) list.addView(TextView(this).apply { text = if (investment) "No investments yet" else "No savings yet"; gravity = Gravity.CENTER; setTextColor(getColor(R.color.muted)); setPadding(0, 25.dp, 0, 25.dp) })
        rows.forEach { list.addView(row(it), rowParams()) }
    }

    private fun row(e: WealthEntry) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(14.dp, 10.dp, 10.dp, 10.dp); setBackgroundResource(R.drawable.transaction_row)
        addView(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = e.category; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(R.color.black)) })
            addView(TextView(context).apply { text = listOf(e.date, e.account).filter { it.isNotBlank() }.joinToString(" • "); textSize = 12f; setTextColor(getColor(R.color.muted)) })
            if (investment) addView(TextView(context).apply { text = "Shares ${e.sharesCount} bought ${e.sharesDate.ifBlank { "-" }} at Kshs ${money(e.buyPrice)}, now Kshs ${money(e.currentPrice)} • Interest ${e.interestRate}%"; textSize = 11f; setTextColor(getColor(R.color.muted)) })
            if (e.notes.isNotBlank()) addView(TextView(context).apply { text = e.notes; textSize = 11f; setTextColor(getColor(R.color.muted)) })
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(TextView(context).apply { text = "Kshs ${money(e.amount)}\n+${money(e.profit)} / -${money(e.loss)}"; gravity = Gravity.END; textSize = 12f; setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(if (e.profit >= e.loss) R.color.green else R.color.red)) })
        // A long press offers Edit and Delete; Delete asks first.
        setOnLongClickListener { AlertDialog.Builder(this@WealthActivity).setTitle(e.category).setItems(arrayOf("Edit", "Delete")) { _, option ->
            if (option == 0) load(e) else AlertDialog.Builder(this@WealthActivity).setTitle("Delete entry?").setMessage("This ${kind.lowercase()} will be deleted.").setNegativeButton("Cancel", null)
                .setPositiveButton("Delete") { _, _ -> db.deleteWealthEntry(e.id); AutoDriveBackup.request(this@WealthActivity); refresh() }.show()
        }.setNegativeButton("Cancel", null).show(); true }
    }

    private fun load(e: WealthEntry) {
        editingId = e.id; date.setText(e.date); category.setText(e.category); account.setText(e.account); amount.setText(e.amount.toString()); profit.setText(num(e.profit)); loss.setText(num(e.loss)); notes.setText(e.notes)
        sharesDate?.setText(e.sharesDate); sharesCount?.setText(num(e.sharesCount)); buyPrice?.setText(num(e.buyPrice)); currentPrice?.setText(num(e.currentPrice)); interestRate?.setText(num(e.interestRate))
        save.text = "UPDATE ENTRY"; amount.requestFocus()
    }

    private fun clear() {
        editingId = -1L; listOfNotNull(category, account, amount, profit, loss, notes, sharesDate, sharesCount, buyPrice, currentPrice, interestRate).forEach { it.text.clear() }
        date.setText(LocalDate.now().toString()); save.text = "SAVE ENTRY"
    }

    private fun pickDate(field: EditText) {
        // Text that does not parse starts the picker at today; DatePickerDialog months run 0-11.
        val start = runCatching { LocalDate.parse(field.text) }.getOrDefault(LocalDate.now())
        DatePickerDialog(this, { _, y, m, d -> field.setText(LocalDate.of(y, m + 1, d).toString()) }, start.year, start.monthValue - 1, start.dayOfMonth).show()
    }

    private fun EditText.style(hintText: String) { hint = hintText; contentDescription = hintText; setSingleLine(); setTextColor(getColor(R.color.black)); setHintTextColor(getColor(R.color.muted)); setBackgroundResource(R.drawable.rounded_input); setPadding(14.dp, 0, 14.dp, 0) }
    private fun input(hintText: String, money: Boolean = false) = EditText(this).apply { style(hintText); inputType = if (money) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES }
    private fun heading(value: String) = TextView(this).apply { text = value; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(getColor(R.color.black)); setPadding(0, 12.dp, 0, 10.dp) }
    private fun fieldParams() = LinearLayout.LayoutParams(MATCH_PARENT, 56.dp).apply { bottomMargin = 9.dp }
    private fun rowParams() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = 8.dp }
    private fun num(value: Double) = if (value == 0.0) "" else value.toString()
    private fun money(value: Double) = "%,.2f".format(value)
    private fun toast(value: String) = Toast.makeText(this, value, Toast.LENGTH_SHORT).show()
    private val Int.dp: Int get() = (this * resources.displayMetrics.density).toInt()
}
