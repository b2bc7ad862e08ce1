/*
 * Robolectric tests of the secondary screens: reports and month details, the wealth charts,
 * quotation export and category management. Entries go in through the real entry form by add(), or
 * straight into the database, and screens are then read as flat lists of text. A card is found by
 * its title text, and every text under the title's parent is collected. Targets with no text are
 * found by content description.
 */
package com.zenlelin.finance

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class PagesTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Collects, depth first, the text of every TextView under v, including buttons and edit
     * fields, since both are TextViews.
     */
    private fun texts(v: View): List<String> = when (v) { is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }; is TextView -> listOf(v.text.toString()); else -> emptyList() }
    /**
     * findViewsWithText matches any view whose text contains the query, ignoring case, so for text
     * the first exact match is taken. A content-description search takes the first hit.
     */
    private fun View.find(text: String, desc: Boolean = false) = ArrayList<View>().also { findViewsWithText(it, text, if (desc) View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION else View.FIND_VIEWS_WITH_TEXT) }.first { desc || (it as TextView).text == text }
    private fun card(root: View, title: String) = texts(root.find(title).parent as View)

    private fun add(expense: Boolean, category: String, client: String, amount: String, deposit: String) {
        val a = Robolectric.buildActivity(AddTransactionActivity::class.java).setup().get()
        if (expense) a.findViewById<View>(R.id.expenseChoice).performClick()
        // Every entry gets the description "Job <client>", and the deposit field holds the amount
        // paid.
        mapOf(R.id.category to category, R.id.client to client, R.id.description to "Job $client", R.id.amount to amount, R.id.deposit to deposit).forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) }
        a.findViewById<View>(R.id.save).performClick(); idle()
        // Fails at once if a helper entry is refused, so later assertions never run on missing
        // data.
        assertEquals("Transaction saved", ShadowToast.getTextOfLatestToast())
    }

    @Test fun reportsMonthCardOpensMonthDetails() {
        add(false, "Training", "Acme", "12000", "4000"); add(true, "Rent", "Landlord", "2000", "2000")
        val month = YearMonth.now(); val label = month.format(DateTimeFormatter.ofPattern("MMMM yyyy"))
        val reports = Robolectric.buildActivity(ReportsActivity::class.java).setup().get(); val root = reports.window.decorView
        // The month card shows amounts paid: 4,000 of the 12,000 training income, and the 2,000
        // rent.
        assertTrue(card(root, "Monthly Performance").containsAll(listOf(label, "4,000.00", "2,000.00")))
        root.find("Open $label details", true).performClick()
        val intent = shadowOf(reports).nextStartedActivity
        // The month travels as YearMonth text in yyyy-MM form.
        assertEquals(MonthDetailsActivity::class.java.name, intent.component!!.className); assertEquals(month.toString(), intent.getStringExtra("month"))
        val details = texts(Robolectric.buildActivity(MonthDetailsActivity::class.java, intent).setup().get().window.decorView)
        // The header nets paid income against expenses (4,000 - 2,000 = 2,000). The income row
        // shows its total and the unpaid 12,000 - 4,000 = 8,000.
        assertTrue(details.toString(), details.containsAll(listOf(label, "Income Kshs 4,000.00  •  Expenses Kshs 2,000.00  •  Net Kshs 2,000.00", "Acme • Job Acme", "Kshs 12,000.00  •  Balance Kshs 8,000.00", "Kshs 2,000.00", "${java.time.LocalDate.now()} • Expense • Rent")))
        // A month with no entries still opens, names the month and shows the empty message.
        val empty = Intent(reports, MonthDetailsActivity::class.java).putExtra("month", "2001-01")
        assertTrue(texts(Robolectric.buildActivity(MonthDetailsActivity::class.java, empty).setup().get().window.decorView).containsAll(listOf("January 2001", "No entries for this month")))
    }

    @Test fun reportsWealthCardsShowTheirKind() {
        val db = FinanceDb(RuntimeEnvironment.getApplication())
        // One investment (5,000, profit 700, loss 200) and one 3,000 saving are stored directly,
        // with no transactions.
        db.addWealthEntry("Investment", "2025-03-10", "Stocks", "CDS", 5000.0, 700.0, 200.0, ""); db.addWealthEntry("Saving", "2025-03-12", "Goal Savings", "", 3000.0, 0.0, 0.0, "")
        val root = Robolectric.buildActivity(ReportsActivity::class.java).setup().get().window.decorView
        assertTrue(card(root, "Monthly Performance").contains("No report data yet"))
        val inv = card(root, "Monthly Investment Performance"); val sav = card(root, "Yearly Savings Performance")
        // The investment card nets 700 - 200 = 500 and leaves out the saving. The savings card is
        // grouped by year and leaves out the investment.
        assertTrue(inv.toString(), inv.containsAll(listOf("March 2025", "5,000.00", "700.00", "200.00", "500.00")) && "3,000.00" !in inv)
        assertTrue(sav.toString(), sav.containsAll(listOf("2025", "3,000.00")) && "5,000.00" !in sav)
        // At density 3 every text of the charts still starts below the view's top edge
        RuntimeEnvironment.setQualifiers("+xxhdpi"); val tops = mutableListOf<Float>()
        // The view is laid out at 1080 by 1600 pixels. The Canvas subclass records, for each
        // drawText(String, ...) call, the baseline minus the text size as the top of that text;
        // other drawText overloads are not recorded.
        FinanceChartsView(Robolectric.buildActivity(ReportsActivity::class.java).setup().get()).apply { layout(0, 0, 1080, 1600) }.draw(object : Canvas() { override fun drawText(t: String, x: Float, y: Float, p: Paint) { tops += y - p.textSize } })
        // An empty list fails too, so the charts must draw some text.
        assertTrue(tops.toString(), tops.isNotEmpty() && tops.all { it >= 0 })
    }

    @Test fun quotationNeedsClientAndAmountThenSharesPdf() {
        val a = Robolectric.buildActivity(QuotationActivity::class.java).setup().get()
        val client = a.findViewById<EditText>(R.id.client); val amount = a.findViewById<EditText>(R.id.amount); val export = a.findViewById<View>(R.id.export)
        // A blank client and a whitespace-only amount are both refused, and nothing is shared.
        for ((c, m) in listOf("" to "5000", "A&B Ltd" to " ")) { client.setText(c); amount.setText(m); export.performClick()
            assertEquals("Client and amount are required", ShadowToast.getTextOfLatestToast()); assertEquals(null, shadowOf(a).nextStartedActivity) }
        amount.setText("5000"); export.performClick()
        // The & and the space in the client name become underscores in the file name. The PDF is
        // read as text, so the literal strings in it can be searched.
        assertTrue(File(a.cacheDir, "quotations/Quotation_A_B_Ltd.pdf").readText().run { startsWith("%PDF") && contains("(Prepared for: A&B Ltd)") && contains("(Estimated Total: Kshs 5000)") })
        // A scope of 40 lines goes on to a second page, and the total follows its last line there
        a.findViewById<EditText>(R.id.scope).setText((1..40).joinToString("\n") { "Item $it" }); export.performClick()
        // Each page's content stream ends at "endstream", and the piece after the last one is
        // dropped. For each "<x> <y> Td (text) Tj" the text is mapped to y, the number just before
        // Td; a repeated text keeps its last y.
        val pages = File(a.cacheDir, "quotations/Quotation_A_B_Ltd.pdf").readText().split("endstream").dropLast(1).map { s -> Regex("""(\S+) Td \((.*?)\) Tj""").findAll(s).associate { it.groupValues[2] to it.groupValues[1].toFloat() } }
        // 842 points is the height of an A4 page, so every line lies on its page.
        assertEquals(2, pages.size); assertTrue(pages.flatMap { it.values }.all { it in 0f..842f })
        // PDF y grows upward, so a smaller y puts the total below Item 40.
        assertTrue(pages[1].toString(), pages[1].getValue("Estimated Total: Kshs 5000") < pages[1].getValue("Item 40"))
        val chooser = shadowOf(a).nextStartedActivity; assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The file is shared as a content URI under the app's files authority, not as a file path.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme); assertEquals("com.zenlelin.finance.files", uri.authority)
    }

    @Test fun categoriesAddRenameDeleteFollowInEntries() {
        val a = Robolectric.buildActivity(CategoryActivity::class.java).setup().get(); val list = a.findViewById<ViewGroup>(R.id.list); val name = a.findViewById<EditText>(R.id.name); val save = a.findViewById<View>(R.id.save)
        // A new entry form is opened on each call, so it lists the categories as saved at that
        // moment. The expense radio switches it to expense categories.
        fun entryCategories(expense: Boolean) = Robolectric.buildActivity(AddTransactionActivity::class.java).setup().get().run { if (expense) findViewById<View>(R.id.expenseChoice).performClick(); findViewById<AutoCompleteTextView>(R.id.category).adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) } } }
        // A tap opens a rename dialog whose field is filled in with the name; a long press opens a
        // confirmation with no field. Either way the positive button is pressed.
        fun dialog(tap: Boolean, item: String, text: String? = null) { list.find(item).let { if (tap) it.performClick() else it.performLongClick() }; val d = ShadowAlertDialog.getLatestAlertDialog()
            text?.let { (shadowOf(d).view as EditText).apply { assertEquals(item, this.text.toString()) }.setText(it) }; d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
        assertTrue(texts(list).contains("Videography"))
        save.performClick(); assertEquals("Enter a category name", ShadowToast.getTextOfLatestToast())
        // The name is trimmed before it is saved, and the field is cleared.
        name.setText(" Weddings "); save.performClick(); assertEquals("", name.text.toString()); assertTrue(texts(list).contains("Weddings"))
        // Renaming to an existing name gets the same message as a blank name.
        dialog(true, "Weddings", "Training"); assertEquals("Category name is blank or already exists", ShadowToast.getTextOfLatestToast())
        dialog(true, "Weddings", "Events"); assertTrue(texts(list).contains("Events") && "Weddings" !in texts(list))
        assertTrue(entryCategories(false).contains("Events"))
        // A deleted category leaves both this list and the entry form.
        dialog(false, "Events"); assertTrue("Events" !in texts(list) && "Events" !in entryCategories(false))
        // Spinner position 1 lists expense categories.
        a.findViewById<android.widget.Spinner>(R.id.type).setSelection(1); idle(); assertTrue(texts(list).containsAll(listOf("Rent", "Salaries")) && "Training" !in texts(list))
        // A category saved while the expense type is selected is offered only for expenses.
        name.setText("Fuel"); save.performClick(); assertTrue(entryCategories(true).contains("Fuel") && "Fuel" !in entryCategories(false))
    }
}
