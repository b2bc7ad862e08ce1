/*
 * Draws a pie chart of expenses by category with a percentage legend beneath it, then a bar chart
 * comparing income and expense for the last six months, ending with a colour key at the bottom.
 * Data is read once from FinanceDb when the view is built, so later changes appear only in a newly
 * created view. One shared Paint is reconfigured before each draw, so every helper sets its own
 * colour, size and typeface.
 */
package com.zenlelin.finance

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class FinanceChartsView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Each item is used as a pair: first is the category name, second its amount.
     */
    private val expenses = FinanceDb(context).expenseBreakdown()
    /**
     * Keeps at most the final six entries, or fewer if fewer exist.
     */
    private val months = FinanceDb(context).monthlyData().takeLast(6)
    private val red = context.getColor(R.color.red); private val black = context.getColor(R.color.black)
    private val palette = intArrayOf(red, black, Color.rgb(122, 35, 38), Color.rgb(238, 104, 108), Color.rgb(91, 91, 96))
    /**
     * Height in dp is 410 plus 22 per legend row, floored at 520; for example, 4 categories give
     * 498, so 520 is used.
     */
    fun getRecommendedHeightDp(): Int = maxOf(520, 410 + expenses.size * 22)

    override fun onDraw(c: Canvas) {
        super.onDraw(c); val w = width.toFloat()
        title(c, "Expenses by category", dp(12f), dp(30f))
        val pieSize = minOf(w * .62f, dp(210f))
        val left = (w - pieSize) / 2f
        val pie = RectF(left, dp(50f), left + pieSize, dp(50f) + pieSize)
        val total = expenses.sumOf { it.second }
        // Canvas angles start at three o'clock, so -90 makes the first slice begin at the top and
        // run clockwise.
        var start = -90f
        if (total > 0) {
            expenses.forEachIndexed { i, item ->
                val percent = item.second / total * 100.0
                // For example, 50 out of 200 is 25%, which is a 90-degree sweep.
                val angle = (percent / 100.0 * 360.0).toFloat()
                paint.color = palette[i % palette.size]; c.drawArc(pie, start, angle, true, paint)
                // Only slices of at least 7% get a percentage label inside the pie
                if (percent >= 7.0) {
                    val mid = start + angle / 2f
                    val radians = Math.toRadians(mid.toDouble())
                    // A label radius of 0.31 of the width is 62% of the pie radius, which keeps
                    // the text inside the slice.
                    val r = pieSize * .31f
                    val x = pie.centerX() + (r * cos(radians)).toFloat()
                    val y = pie.centerY() + (r * sin(radians)).toFloat()
                    val label = String.format("%.0f%%", percent)
                    paint.textSize = sp(11f); paint.typeface = Typeface.DEFAULT_BOLD; paint.textAlign = Paint.Align.CENTER; paint.color = Color.WHITE
                    // Alignment goes back to LEFT because the shared paint is reused for
                    // left-aligned text.
                    c.drawText(label, x, y + dp(4f), paint); paint.textAlign = Paint.Align.LEFT
                }
                start += angle
            }
        } else { paint.color = Color.LTGRAY; c.drawCircle(pie.centerX(), pie.centerY(), pieSize / 2f, paint) }
        expenses.forEachIndexed { i, item ->
            val y = pie.bottom + dp(20f) + i * dp(22f)
            val percent = if (total > 0) item.second / total * 100.0 else 0.0
            paint.color = palette[i % palette.size]; c.drawCircle(dp(22f), y - dp(4f), dp(4f), paint)
            label(c, "${item.first}  •  ${String.format("%.1f", percent)}%", dp(34f), y, 12f, black)
        }
        // Legend height is zero with no categories, which moves the trend title up.
        val legendH = if (expenses.isEmpty()) 0f else expenses.size * dp(22f) + dp(8f)
        val titleY = pie.bottom + dp(48f) + legendH
        title(c, "Cashflow trend", dp(12f), titleY - dp(20f))
        // Bars scale against the largest income or expense, floored at 1, so empty or all-zero
        // data never divides by zero.
        val bottom = height - dp(42f); val maxV = max(1.0, months.flatMap { listOf(it.income, it.expense) }.maxOrNull() ?: 1.0)
        // The 36 and 24 offsets are raw pixels, not dp, and each month gets an equal column.
        val group = if (months.isEmpty()) w else (w - 36f) / months.size
        months.forEachIndexed { i, m ->
            val x = 24f + i * group
            // For example, income 500 with maxV 1000 fills half the space between the title line
            // and the baseline.
            val incomeH = (m.income / maxV * (bottom - titleY)).toFloat()
            val expenseH = (m.expense / maxV * (bottom - titleY)).toFloat()
            // The income bar spans 0–27% of the column and the expense bar 34–61%.
            paint.color = black; c.drawRoundRect(x, bottom - incomeH, x + group * .27f, bottom, 6f, 6f, paint)
            paint.color = red; c.drawRoundRect(x + group * .34f, bottom - expenseH, x + group * .61f, bottom, 6f, 6f, paint)
            label(c, m.month.takeLast(2), x, bottom + 20f, 10f, Color.DKGRAY)
        }
        drawLegend(c)
    }
    private fun drawLegend(c: Canvas) {
        val y = height - dp(10f); val s = dp(8f); val gap = dp(7f); val spacing = dp(28f)
        paint.textSize = sp(11f); paint.typeface = Typeface.DEFAULT
        var x = dp(14f); paint.color = black; c.drawRect(x, y - s, x + s, y, paint)
        x += s + gap; paint.color = black; c.drawText("Income", x, y, paint)
        // Stepping past the measured width of "Income" keeps the second swatch from overlapping
        // it.
        x += paint.measureText("Income") + spacing; paint.color = red; c.drawRect(x, y - s, x + s, y, paint)
        x += s + gap; paint.color = red; c.drawText("Expenses", x, y, paint)
    }
    private fun title(c: Canvas, t: String, x: Float, y: Float) { label(c, t, x, y, 15f, black, true) }
    private fun label(c: Canvas, t: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false) {
        paint.color = color; paint.textSize = sp(size); paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT; c.drawText(t, x, y, paint)
    }
    /**
     * Converts dp to pixels; sp below also follows the user's font scale.
     */
    private fun dp(value: Float) = value * resources.displayMetrics.density
    private fun sp(value: Float) = value * resources.displayMetrics.scaledDensity
}
