/*
 * Robolectric tests of the investments screen: saving, listing, summarising, editing and deleting
 * entries, and managing their categories. The activity and the database are built lazily, so a
 * test can seed entries that show when the screen opens. Fields are set by id or by content
 * description, and views are read as one space-joined string, so the checks look for substrings.
 */
package com.zenlelin.finance

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class WealthActivityTest {
    private val db by lazy { FinanceDb(RuntimeEnvironment.getApplication()) }
    private val a by lazy { Robolectric.buildActivity(InvestmentsActivity::class.java).setup().get() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns the first view whose content description (or text, with FIND_VIEWS_WITH_TEXT)
     * contains the label, ignoring case.
     */
    private fun find(label: String, root: View = a.window.decorView, flag: Int = View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) = ArrayList<View>().also { root.findViewsWithText(it, label, flag) }[0]
    private fun type(vararg f: Pair<Any, String>) = f.forEach { (k, v) -> (if (k is Int) a.findViewById(k) else find(k as String) as TextView).text = v }
    private fun texts(v: View): String = if (v is ViewGroup) (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) } else "${(v as? TextView)?.text}"
    private fun text(id: Int) = texts(a.findViewById(id))
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Long-presses the first list row and picks option i from its menu: 0 edits and 1 deletes.
     */
    private fun menu(i: Int) { a.findViewById<ViewGroup>(R.id.list).getChildAt(0).performLongClick(); idle(); shadowOf(dialog()).clickOnItem(i); idle() }
    private fun choices() = a.findViewById<AutoCompleteTextView>(R.id.category).adapter.let { c -> (0 until c.count).map { c.getItem(it) } }

    @Test fun investmentIsSavedListedSummarisedAndEdited() {
        // A saving is seeded to check that the investments list and summary leave it out.
        db.addWealthEntry("Saving", "2024-01-01", "Emergency Fund", "Bank", 999.0, 0.0, 0.0, "")
        type(R.id.category to "Stocks", "Account" to "NSE", R.id.amount to "1000", "Profit" to "200", "Loss" to "50",
            "Number of shares" to "10", "Buy price" to "100", "Current price" to "120", "Interest rate" to "5")
        click(R.id.save)
        assertEquals("Entry saved", toast())
        val e = db.wealthEntries("Investment").single()
        // The two fields not on the form stay blank, and the date is today.
        assertEquals(WealthEntry(e.id, "Investment", LocalDate.now().toString(), "Stocks", "NSE", 1000.0, 200.0, 50.0, "", "", 10.0, 100.0, 120.0, 5.0), e)
        val list = text(R.id.list)
        listOf("Stocks", "NSE", "1,000.00", "Shares 10.0", "120.00").forEach { assertTrue(it, it in list) }
        assertFalse("Emergency" in list || "999" in text(R.id.summary))
        // NET is profit less loss: 200 - 50 = 150.
        assertTrue(text(R.id.summary).let { "TOTAL: Kshs 1,000.00" in it && "NET: Kshs 150.00" in it })
        assertTrue("NSE Stocks" in text(R.id.analytics))
        // The amount field is cleared after a save.
        assertEquals("", (a.findViewById<TextView>(R.id.amount)).text.toString())
        menu(0)
        // Edit loads the amount as the text of a Double, so 1000 shows as 1000.0.
        assertEquals("1000.0", a.findViewById<TextView>(R.id.amount).text.toString())
        type(R.id.amount to "1500"); click(R.id.save)
        assertEquals("Entry updated", toast())
        // The edit updates the same entry in place: the id, date and other fields stay, and no
        // second entry appears.
        assertEquals(listOf(e.copy(amount = 1500.0)), db.wealthEntries("Investment"))
        assertTrue("TOTAL: Kshs 1,500.00" in text(R.id.summary))
    }

    @Test fun badInputSavesNothingAndDeleteRemovesAfterConfirming() {
        db.addWealthEntry("Investment", "2024-01-01", "Bonds", "", 500.0, 0.0, 0.0, "")
        type(R.id.amount to "10"); click(R.id.save)
        // A missing category is checked before the amount.
        assertEquals("Enter a category", toast())
        type(R.id.category to "Bonds", R.id.amount to "0"); click(R.id.save)
        assertEquals("Enter an amount above zero", toast())
        // Neither refused save stored anything, so only the seeded entry remains.
        assertEquals(1, db.wealthEntries("Investment").size)
        menu(1)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(db.wealthEntries("Investment").isEmpty())
        assertTrue("No investments yet" in text(R.id.list))
    }

    @Test fun categoryAddedAndDeletedFollowsTheChoices() {
        type(R.id.name to "Gold"); click(R.id.add)
        assertTrue("Gold" in choices())
        find("Gold", a.findViewById(R.id.categories), View.FIND_VIEWS_WITH_TEXT).performLongClick(); idle()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse("Gold" in choices())
        // The form's choices match the stored categories, in the same order.
        assertEquals(choices(), db.wealthCategories("Investment"))
    }
}
