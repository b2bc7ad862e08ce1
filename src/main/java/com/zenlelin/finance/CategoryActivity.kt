package com.zenlelin.finance

import android.app.AlertDialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenlelin.finance.databinding.ActivityCategoryBinding

class CategoryActivity : AppCompatActivity() {
    private lateinit var b: ActivityCategoryBinding
    private lateinit var db: FinanceDb
    private val type get() = b.type.selectedItem.toString()

    override fun onCreate(state: Bundle?) { super.onCreate(state); b = ActivityCategoryBinding.inflate(layoutInflater); setContentView(b.root); NavigationChrome.attach(this); db = FinanceDb(this)
        b.type.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("Income", "Expense")); b.type.onItemSelectedListener = SimpleSelection(::refresh)
        b.save.setOnClickListener { val name = b.name.text.toString().trim(); if (name.isBlank()) toast("Enter a category name") else { db.addCategory(type, name); b.name.text.clear(); changed() } }
        refresh() }

    /**
     * A tap renames the category and a long press deletes it after a confirmation.
     */
    private fun refresh() { b.list.removeAllViews(); db.categoryRecords(type).forEach { category -> b.list.addView(TextView(this).apply { text = category.name; textSize = 16f; setTextColor(getColor(R.color.black)); setPadding(dp(14),dp(14),dp(14),dp(14)); setBackgroundResource(R.drawable.transaction_row); setOnClickListener { rename(category) }; setOnLongClickListener { delete(category); true } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }) } }
    private fun rename(category: FinanceCategory) { val input = EditText(this).apply { setText(category.name) }
        AlertDialog.Builder(this).setTitle("Rename category").setView(input).setNegativeButton("Cancel", null).setPositiveButton("Rename") { _, _ -> if (db.renameCategory(category, input.text.toString())) changed() else toast("Category name is blank or already exists") }.show() }
    private fun delete(category: FinanceCategory) = AlertDialog.Builder(this).setTitle("Delete ${category.name}?").setMessage("Entries keep this category name.").setNegativeButton("Cancel", null).setPositiveButton("Delete") { _, _ -> db.deleteCategory(category.id); changed() }.show()
    private fun changed() { AutoDriveBackup.request(this); refresh() }
    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
