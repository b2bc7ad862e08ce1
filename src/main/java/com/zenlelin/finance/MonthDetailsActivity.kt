package com.zenlelin.finance

import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenlelin.finance.databinding.ActivityPageBinding
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

class MonthDetailsActivity : AppCompatActivity() {
    /**
     * The "month" extra is yyyy-MM; the title shows it as ReportsActivity does, or unchanged when it
     * does not parse.
     */
    override fun onCreate(state: Bundle?) { super.onCreate(state); val binding = ActivityPageBinding.inflate(layoutInflater); setContentView(binding.root); NavigationChrome.attach(this); val month = intent.getStringExtra("month").orEmpty(); val db = FinanceDb(this); val (income, expense) = db.totals(month)
        binding.title.text = runCatching { YearMonth.parse(month).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())) }.getOrDefault(month)
        binding.subtitle.text = "Income ${money(income)}  •  Expenses ${money(expense)}  •  Net ${money(income - expense)}"
        val entries = db.monthTransactions(month)
        if (entries.isEmpty()) binding.content.addView(label("No entries for this month", 14f, color = R.color.muted)) else entries.forEach { binding.content.addView(row(it)) } }

    /**
     * Client and description share a line, blank parts left out; the balance shows only when owed.
     */
    private fun row(tx: Tx) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14),dp(10),dp(14),dp(10)); setBackgroundResource(R.drawable.transaction_row); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) }
        addView(label("${tx.date} • ${tx.type} • ${tx.category}", 12f, color = R.color.muted))
        addView(label(listOf(tx.client, tx.description).filter(String::isNotBlank).joinToString(" • "), 15f, true))
        addView(label(money(tx.gross) + if (tx.balance > 0) "  •  Balance ${money(tx.balance)}" else "", 13f, true, if (tx.type == "Income") R.color.green else R.color.red)) }
    private fun money(value: Double) = "Kshs %,.2f".format(value)
    private fun label(value: String, size: Float, bold: Boolean = false, color: Int = R.color.black) = TextView(this).apply { text = value; textSize = size; setTextColor(getColor(color)); if (bold) setTypeface(typeface, Typeface.BOLD) }
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
