package com.zenlelin.finance

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private lateinit var db: FinanceDb
    private lateinit var list: ListView

    override fun onCreate(state: Bundle?) {
        super.onCreate(state); setContentView(R.layout.activity_main); db = FinanceDb(this); list = findViewById(R.id.transactionsList)
        mapOf(R.id.add to AddTransactionActivity::class.java, R.id.reports to ReportsActivity::class.java, R.id.quotation to QuotationActivity::class.java, R.id.bookedClients to BookedClientsActivity::class.java, R.id.categories to CategoryActivity::class.java).forEach { (id, page) -> findViewById<View>(id).setOnClickListener { open(page) } }
        findViewById<View>(R.id.menu).setOnClickListener { menu() }
        findViewById<View>(R.id.logout).setOnClickListener { SessionManager.logout(this); open(LoginActivity::class.java); finish() }
        list.setOnItemClickListener { _, _, i, _ -> edit(entry(i), false) }
        list.setOnItemLongClickListener { _, _, i, _ -> actions(entry(i)); true }
    }

    override fun onResume() { super.onResume(); refresh() }

    /**
     * The balance shown is this month's income less its expenses; the third total (income still
     * owed) is shown on the rows instead.
     */
    private fun refresh() { val (income, expenses) = db.totals(); findViewById<TextView>(R.id.income).text = money(income); findViewById<TextView>(R.id.expenses).text = money(expenses); findViewById<TextView>(R.id.balance).text = money(income - expenses); list.adapter = Rows(db.transactions()) }

    private fun entry(position: Int) = list.getItemAtPosition(position) as Tx
    private fun open(page: Class<out Activity>) = startActivity(Intent(this, page))
    private fun edit(tx: Tx, copy: Boolean) = startActivity(Intent(this, AddTransactionActivity::class.java).putExtra("transaction_id", tx.id).apply { if (copy) putExtra("copy_transaction", true) })
    private fun actions(tx: Tx) = AlertDialog.Builder(this).setTitle("${tx.category} • ${money(tx.gross)}").setItems(arrayOf("Copy", "Delete")) { _, which -> if (which == 0) edit(tx, true) else { db.deleteTransaction(tx.id); AutoDriveBackup.request(this); refresh() } }.show()
    private fun menu() { val pages = listOf("Balance Reminders" to BalanceRemindersActivity::class.java, "Investments" to InvestmentsActivity::class.java, "Savings" to SavingsActivity::class.java); AlertDialog.Builder(this).setItems(pages.map { it.first }.toTypedArray()) { _, which -> open(pages[which].second) }.show() }
    private fun money(value: Double) = "Kshs ${"%,.2f".format(value)}"
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt()

    /**
     * One card per entry: date, type and category, then the client (or the description when
     * there is no client), the gross and any balance still owed.
     */
    private inner class Rows(items: List<Tx>) : ArrayAdapter<Tx>(this, 0, items) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View { val tx = getItem(position)!!; return (convertView as? TextView ?: TextView(context).apply { setBackgroundResource(R.drawable.transaction_row); setPadding(14.dp, 12.dp, 14.dp, 12.dp); textSize = 14f }).apply {
            text = "${tx.date}  •  ${tx.type}  •  ${tx.category}\n${tx.client.ifBlank { tx.description }}\n${money(tx.gross)}" + if (tx.balance > 0) "  •  Balance ${money(tx.balance)}" else ""
            setTextColor(getColor(if (tx.type == "Income") R.color.green else R.color.red)) } }
    }
}
