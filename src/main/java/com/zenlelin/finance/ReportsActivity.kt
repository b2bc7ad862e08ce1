/*
 * Builds the reports screen in code on top of the shared page layout. A chart view goes into the
 * form area, and the layout's content view is replaced by five stacked cards fed by FinanceDb:
 * monthly cashflow, then monthly and yearly investment and savings performance. Every card is
 * built from the same helpers: metric for a labelled amount column, label for styled text,
 * formatMonth for readable month names and dp for sizes. Month cards can be tapped to open
 * MonthDetailsActivity for that month.
 */
package com.zenlelin.finance

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenlelin.finance.databinding.ActivityPageBinding

class ReportsActivity : AppCompatActivity() {
    /**
     * After the page chrome and titles are set, the chart goes into the form container at the
     * height it recommends, converted from dp.
     */
    override fun onCreate(state: Bundle?) { super.onCreate(state); val binding = ActivityPageBinding.inflate(layoutInflater); setContentView(binding.root); NavigationChrome.attach(this); binding.title.text = "Executive Reports"; binding.subtitle.text = "Monthly and yearly business performance"; val db = FinanceDb(this); FinanceChartsView(this).also { binding.form.addView(it,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(it.getRecommendedHeightDp()))) }
        // The content view is removed and its index reused, so the report cards take its exact
        // place among the parent's children.
        val content = binding.content; content.parent.also { val parent = it as ViewGroup; val index = parent.indexOfChild(content); parent.removeView(content)
            // Cards are inserted at index through index + 4, so they appear in the order written
            // here. Monthly cashflow is shown in the reverse of the order monthlyData returns.
            parent.addView(monthlyReport(db.monthlyData().asReversed()), index); parent.addView(wealthReport("Monthly Investment Performance", db.wealthMonthlyAnalysis("Investment")), index + 1); parent.addView(wealthReport("Monthly Savings Performance", db.wealthMonthlyAnalysis("Saving")), index + 2); parent.addView(wealthReport("Yearly Investment Performance", db.wealthYearlyAnalysis("Investment"), true), index + 3); parent.addView(wealthReport("Yearly Savings Performance", db.wealthYearlyAnalysis("Saving"), true), index + 4) } }

    /**
     * Yearly labels are shown as given, while monthly labels go through formatMonth. An empty list
     * produces a single placeholder line instead of rows.
     */
    private fun wealthReport(title: String, months: List<WealthAnalysis>, yearly: Boolean = false) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18),dp(18),dp(18),dp(18)); setBackgroundResource(R.drawable.rounded_card); elevation = dp(3).toFloat(); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) }
        addView(label(title,20f,true).apply { setPadding(0,0,0,dp(14)) })
        if (months.isEmpty()) addView(label("No report data yet",14f,color = R.color.muted).apply { gravity = Gravity.CENTER; setPadding(0,dp(18),0,dp(18)) }) else months.forEach { analysis -> LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14),dp(13),dp(14),dp(13)); background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(16).toFloat(); setStroke(dp(1), Color.rgb(238,224,225)) }; addView(label(if (yearly) analysis.label else formatMonth(analysis.label),16f,true))
            // The four columns share the row equally, each with width 0 and weight 1. Net P/L is
            // profit minus loss and is green when zero or positive. For example, profit 1200 and
            // loss 1500 give -300.00 in red.
            addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; addView(metric("TOTAL",analysis.amount,R.color.black),LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)); addView(metric("PROFIT",analysis.profit,R.color.green),LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)); addView(metric("LOSS",analysis.loss,R.color.red),LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)); addView(metric("NET P/L",analysis.profit-analysis.loss,if(analysis.profit-analysis.loss>=0)R.color.green else R.color.red),LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)) }) }.also { addView(it,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }) } } }

    private fun monthlyReport(months: List<MonthCashflow>) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(18),dp(18),dp(18),dp(18)); setBackgroundResource(R.drawable.rounded_card); elevation = dp(3).toFloat(); layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) }
        addView(label("Monthly Performance",20f,true).apply { setPadding(0,0,0,dp(14)) })
        // The check against lastIndex puts a 12dp spacer between neighbouring cards but none after
        // the last one.
        if (months.isEmpty()) addView(label("No report data yet", 14f, color = R.color.muted).apply { gravity = Gravity.CENTER; setPadding(0,dp(20),0,dp(20)) }) else months.forEachIndexed { i, month -> addView(monthCard(month)); if(i<months.lastIndex) addView(View(context).apply { layoutParams=LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(12)) }) }
    }

    private fun monthCard(month: MonthCashflow) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14),dp(14),dp(14),dp(14)); background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(16).toFloat(); setStroke(dp(1), Color.rgb(238,224,225)) }
        // The whole card is the tap target. It passes the unformatted month key as the "month"
        // extra, so the details screen gets the same string FinanceDb produced.
        isClickable = true; isFocusable = true; foreground = getDrawable(android.R.drawable.list_selector_background); contentDescription = "Open ${formatMonth(month.month)} details"; setOnClickListener { startActivity(Intent(this@ReportsActivity, MonthDetailsActivity::class.java).putExtra("month", month.month)) }
        addView(label(formatMonth(month.month),16f,true).apply { setPadding(dp(2),0,0,dp(12)) })
        addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            addView(metric("INCOME", month.income, R.color.green), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(metric("EXPENSES", month.expense, R.color.red), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Net is shown in black when zero or positive. For example, income 500 and expenses
            // 800 give -300.00 in red.
            addView(metric("NET", month.income-month.expense, if(month.income-month.expense>=0) R.color.black else R.color.red), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
    }

    private fun metric(title: String, amount: Double, color: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(label(title, 10f, true, R.color.muted).apply { gravity = Gravity.CENTER })
        addView(label("Kshs", 10f, color = color).apply { gravity = Gravity.CENTER; setPadding(0, dp(5), 0, 0) })
        // The amount is formatted with grouping and two decimals in the default locale, so
        // 1234567.891 becomes 1,234,567.89 in an English locale.
        addView(label("%,.2f".format(amount), 13f, true, color).apply { gravity = Gravity.CENTER; maxLines = 1 })
    }

    /**
     * Parses an ISO year-month key into the full month name and year in the device locale. Any
     * value that fails to parse is returned unchanged.
     */
    private fun formatMonth(value: String) = try {
        java.time.YearMonth.parse(value).format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.getDefault()))
    } catch (_: Exception) { value }
    /**
     * color is a colour resource id resolved through getColor, not an ARGB value.
     */
    private fun label(value: String, size: Float, bold: Boolean = false, color: Int = R.color.black) = TextView(this).apply { text = value; textSize = size; setTextColor(getColor(color)); if(bold) setTypeface(typeface, android.graphics.Typeface.BOLD) }
    /**
     * The result is truncated, so 18dp at density 2.625 (47.25) gives 47 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
