/*
 * Lets the user record client bookings with a fee and a paid flag, and lists the stored bookings
 * with fee totals. screen() builds the view tree in code and assigns the lateinit form fields and
 * the list container, so it must run before refresh() reads them. Saving checks the form, passes
 * the values and editingId to FinanceDb.saveBooking, then clears the form and rebuilds the list
 * from db.bookings(). A long press on a row offers edit, copy or delete; edit and copy refill the
 * form through load(), and editingId decides what id the next save passes. Reminders are scheduled
 * through BookingReminderReceiver once notification permission allows.
 */
package com.zenlelin.finance

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.time.LocalDate

class BookedClientsActivity : AppCompatActivity() {

    /**
     * Created in onCreate before the view is built; refresh, saveBooking and the delete dialog all
     * read it.
     */
    private lateinit var db: FinanceDb

    /**
     * These form views and the list container are assigned inside screen(); reading any of them
     * before setContentView(screen()) would throw UninitializedPropertyAccessException.
     */
    private lateinit var name: EditText
    private lateinit var phone: EditText
    private lateinit var service: EditText
    private lateinit var date: EditText
    private lateinit var location: EditText
    private lateinit var fee: EditText
    private lateinit var paid: CheckBox
    private lateinit var save: Button
    private lateinit var list: LinearLayout

    /**
     * Id passed to db.saveBooking: -1 for a new booking, or the record id after "Edit booking".
     * load() sets it, clear() resets it to -1 after each save, and a copy also leaves it at -1, so
     * a copy is passed exactly like a new booking.
     */
    private var editingId = -1L

    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which the Activity Result API requires. Its result fills the phone field and, when that
     * field is empty, the name field.
     */
    private val contactPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {

        // A cancelled picker returns no data URI, so the callback ends without touching the form.
        val uri = it.data?.data ?: return@registerForActivityResult

        // query may return null, hence the ?.; use closes the cursor even if reading throws.
        contentResolver.query(
            uri,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.Contacts.DISPLAY_NAME
            ),
            null,
            null,
            null
        )?.use { c ->

            if (c.moveToFirst()) {

                // Column indexes follow the projection order: 0 is the number and 1 the display
                // name.
                phone.setText(c.getString(0))

                // Keeps a name the user has already typed; only an empty or whitespace-only field
                // is filled from the contact.
                if (name.text.isBlank()) {
                    name.setText(c.getString(1) ?: "")
                }
            }
        }
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        db = FinanceDb(this)

        // screen() assigns every lateinit view, so it has to run before refresh(), which writes
        // into list.
        setContentView(screen())

        enableReminders()

        // Fills the bookings list for the first time; later rebuilds come after each save or
        // delete.
        refresh()
    }

    /**
     * From API 33 (TIRAMISU) on, posting notifications needs a runtime grant. Without it, the
     * grant is requested and scheduling waits for onRequestPermissionsResult; otherwise schedule
     * runs at once. If the user denies, schedule is not called from this activity.
     */
    private fun enableReminders() {

        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {

            // 91 is only a request code; onRequestPermissionsResult matches on the same value.
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                91
            )

        } else {

            BookingReminderReceiver.schedule(this)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        // firstOrNull handles an empty grantResults array, which Android returns when the request
        // is interrupted; in that case nothing is scheduled.
        if (
            requestCode == 91 &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {

            BookingReminderReceiver.schedule(this)
        }
    }

    /**
     * Builds the whole screen in code: a back-arrow and title row, a subtitle, six inputs, the
     * paid checkbox, the save button and an empty list container that refresh() fills. Everything
     * sits in one vertical column because a ScrollView takes a single child.
     */
    private fun screen(): ScrollView {

        return ScrollView(this).apply {

            setBackgroundColor(getColor(R.color.surface))
            // Stretches the column to at least the screen height when the content is short.
            isFillViewport = true

            addView(
                LinearLayout(context).apply {

                    orientation = LinearLayout.VERTICAL

                    // The 100dp bottom padding adds blank space below the totals bar at the end of
                    // the list.
                    setPadding(
                        18.dp,
                        14.dp,
                        18.dp,
                        100.dp
                    )

                    addView(
                        LinearLayout(context).apply {

                            orientation = LinearLayout.HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL

                            addView(
                                TextView(context).apply {

                                    text = "‹"
                                    textSize = 34f
                                    gravity = Gravity.CENTER
                                    setTextColor(getColor(R.color.black))

                                    setOnClickListener {
                                        // The back arrow only closes this activity; any unsaved
                                        // form input is discarded.
                                        finish()
                                    }
                                },
                                LinearLayout.LayoutParams(
                                    48.dp,
                                    50.dp
                                )
                            )

                            // Zero width with weight 1 lets the title take all the space left
                            // after the 48dp arrow.
                            addView(
                                TextView(context).apply {

                                    text = "Booked Clients"
                                    textSize = 26f
                                    setTypeface(typeface, Typeface.BOLD)
                                    setTextColor(getColor(R.color.black))
                                },
                                LinearLayout.LayoutParams(
                                    0,
                                    WRAP_CONTENT,
                                    1f
                                )
                            )
                        }
                    )

                    addView(
                        TextView(context).apply {

                            text = "Schedule client services and track booking fees"
                            textSize = 14f
                            setTextColor(getColor(R.color.muted))
                            setPadding(0, 0, 0, 14.dp)
                        }
                    )

                    name = input("Client name")

                    phone = input("Phone number").apply {

                        inputType = InputType.TYPE_CLASS_PHONE

                        // Puts the call icon at the end of the field; the touch listener below
                        // treats a release near that edge as a request to pick a contact.
                        setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            android.R.drawable.ic_menu_call,
                            0
                        )

                        // A tap on the call icon at the end of the field opens the contact picker
                        setOnTouchListener { v, event ->

                            val drawableWidth =
                                56f * resources.displayMetrics.density

                            // The hit zone is 56dp measured from the right edge. Example: at
                            // density 3.0 that is 168px, so on a 1000px-wide field any release at
                            // x ≥ 832 opens the picker.
                            if (
                                event.action == MotionEvent.ACTION_UP &&
                                event.x >= v.width - drawableWidth
                            ) {

                                // Reports the click for accessibility, since this touch is
                                // consumed here and would otherwise never reach the normal click
                                // path.
                                v.performClick()

                                contactPicker.launch(
                                    Intent(
                                        Intent.ACTION_PICK,
                                        ContactsContract
                                            .CommonDataKinds
                                            .Phone
                                            .CONTENT_URI
                                    )
                                )

                                // Returning true consumes the release so the field does not handle
                                // it as well; every other event returns false and keeps normal
                                // editing.
                                true

                            } else {
                                false
                            }
                        }
                    }

                    service = input("Service")

                    date = input("Booking date").apply {

                        // Starts as today's ISO date, the same format that LocalDate.parse expects
                        // in pickDate and saveBooking.
                        setText(LocalDate.now().toString())
                        // Not focusable, so no keyboard opens; the date can only be changed
                        // through the picker dialog.
                        isFocusable = false

                        setOnClickListener {
                            pickDate()
                        }
                    }

                    location = input("Location")

                    // The second argument switches this field to a decimal-number keyboard.
                    fee = input(
                        "Booking fee (Kshs)",
                        true
                    )

                    paid = CheckBox(context).apply {

                        text = "Booking fee paid"
                        textSize = 15f
                        setTextColor(getColor(R.color.black))

                        setPadding(
                            4.dp,
                            4.dp,
                            0,
                            8.dp
                        )
                    }

                    listOf(
                        name,
                        phone,
                        service,
                        date,
                        location,
                        fee
                    ).forEach {
                        // fieldParams() builds a new params object on each call, giving every
                        // field the same 56dp height and 9dp gap below.
                        addView(it, fieldParams())
                    }

                    addView(paid)

                    save = Button(context).apply {

                        text = "SAVE BOOKING"
                        setTextColor(Color.WHITE)
                        setTypeface(typeface, Typeface.BOLD)

                        setBackgroundResource(
                            R.drawable.rounded_primary
                        )

                        setOnClickListener {
                            saveBooking()
                        }
                    }

                    addView(
                        save,
                        LinearLayout.LayoutParams(
                            MATCH_PARENT,
                            58.dp
                        ).apply {
                            bottomMargin = 18.dp
                        }
                    )

                    addView(
                        TextView(context).apply {

                            text = "BOOKINGS"
                            textSize = 15f
                            setTypeface(typeface, Typeface.BOLD)

                            setTextColor(
                                getColor(R.color.black)
                            )

                            setPadding(
                                0,
                                8.dp,
                                0,
                                10.dp
                            )
                        }
                    )

                    list = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                    }

                    addView(list)
                }
            )
        }
    }

    /**
     * Creates a rounded single-line field. money = true gives a decimal-number input type;
     * otherwise it is text with sentence capitalisation.
     */
    private fun input(
        hintText: String,
        money: Boolean = false
    ) = EditText(this).apply {

        hint = hintText
        setSingleLine()

        setTextColor(getColor(R.color.black))
        setHintTextColor(getColor(R.color.muted))

        setBackgroundResource(
            R.drawable.rounded_input
        )

        // Without TYPE_NUMBER_FLAG_SIGNED the keyboard offers no minus sign; saveBooking still
        // checks for a negative value.
        inputType = if (money) {
            InputType.TYPE_CLASS_NUMBER or
                    InputType.TYPE_NUMBER_FLAG_DECIMAL
        } else {
            InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
    }

    private fun fieldParams() =
        LinearLayout.LayoutParams(
            MATCH_PARENT,
            56.dp
        ).apply {
            bottomMargin = 9.dp
        }

    /**
     * Opens the picker at the date already in the field, or at today if the text does not parse.
     */
    private fun pickDate() {

        val start = runCatching {
            LocalDate.parse(date.text)
        }.getOrDefault(LocalDate.now())

        // DatePickerDialog months are zero-based while LocalDate months run 1 to 12. A March date
        // opens the dialog with month index 2, and picking a day returns m = 2, which is stored
        // back as month 3.
        DatePickerDialog(
            this,
            { _, y, m, d ->
                date.setText(
                    LocalDate.of(
                        y,
                        m + 1,
                        d
                    ).toString()
                )
            },
            start.year,
            start.monthValue - 1,
            start.dayOfMonth
        ).show()
    }

    /**
     * Checks the form in a fixed order and shows exactly one toast: the message of the first rule
     * that fails, or the saved message after writing to the database.
     */
    private fun saveBooking() {

        // Empty or unparseable fee text becomes 0.0, so a fee is optional unless the paid box is
        // ticked.
        val valueFee =
            fee.text.toString().toDoubleOrNull() ?: 0.0

        val message = when {

            name.text.isBlank() ||
                    service.text.isBlank() ->
                "Enter client name and service"

            // The block yields false when the date parses and true when parse throws, so true
            // selects this branch.
            runCatching {
                LocalDate.parse(date.text)
                false
            }.getOrDefault(true) ->
                "Select a valid date"

            valueFee < 0.0 ->
                "Enter a valid booking fee"

            // Example: with paid ticked and an empty fee, the fee becomes 0.0 and this message
            // shows; a fee of 250 with paid ticked passes.
            paid.isChecked &&
                    valueFee <= 0.0 ->
                "Enter the paid booking fee"

            else -> {

                // The paid state is kept before clear() unticks the checkbox, so the toast can
                // still mention it.
                val savedPaid = paid.isChecked

                // Text fields are trimmed, but the date is passed as it stands because it has
                // already parsed as an ISO date above.
                db.saveBooking(
                    editingId,
                    name.text.toString().trim(),
                    phone.text.toString().trim(),
                    service.text.toString().trim(),
                    date.text.toString(),
                    location.text.toString().trim(),
                    valueFee,
                    paid.isChecked
                )

                // clear() resets editingId to -1, so after an update the next save is treated as a
                // new booking again.
                clear()

                refresh()

                "Booking saved" +
                        if (
                            savedPaid
                        ) {
                            " and added to income"
                        } else {
                            ""
                        }
            }
        }

        toast(message)
    }

    /**
     * Rebuilds the whole list from the database each time. Old views are removed, then one row is
     * added per record, or a placeholder when there are none, and a totals bar is always added
     * last.
     */
    private fun refresh() {

        list.removeAllViews()

        val rows = db.bookings()

        if (rows.isEmpty()) {

            list.addView(
                TextView(this).apply {

                    text = "No booked clients yet"
                    gravity = Gravity.CENTER

                    setTextColor(
                        getColor(R.color.muted)
                    )

                    setPadding(
                        0,
                        25.dp,
                        0,
                        25.dp
                    )
                }
            )

        } else {

            rows.forEach {
                list.addView(row(it))
            }
        }

        // The total covers every row from db.bookings(), while paidTotal sums only rows with paid
        // set. With fees of 1000 (paid) and 500 (unpaid), the bar shows TOTAL FEES 1,500.00 and
        // PAID 1,000.00.
        val total =
            rows.sumOf { it.fee }

        val paidTotal =
            rows.filter {
                it.paid
            }.sumOf { it.fee }

        list.addView(
            TextView(this).apply {

                // %,.2f groups thousands with the default locale's separator and rounds to two
                // decimals; 12345.678 becomes 12,345.68 in an English locale.
                text =
                    "TOTAL FEES: Kshs ${"%,.2f".format(total)}" +
                            "   •   " +
                            "PAID: Kshs ${"%,.2f".format(paidTotal)}"

                textSize = 12f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER

                setBackgroundResource(
                    R.drawable.rounded_dark
                )

                setPadding(
                    8.dp,
                    14.dp,
                    8.dp,
                    14.dp
                )
            }
        )
    }

    /**
     * Builds one card for a booking. The left column shows the name and service with date, then
     * phone and location lines only when they are non-blank. The right column shows the fee, the
     * paid status and a call button.
     */
    private fun row(
        record: BookingRecord
    ): LinearLayout {

        return LinearLayout(this).apply {

            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL

            setPadding(
                14.dp,
                10.dp,
                10.dp,
                10.dp
            )

            setBackgroundResource(
                R.drawable.transaction_row
            )

            // The card height is fixed at 118dp whether or not the phone and location lines are
            // present.
            layoutParams =
                LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    118.dp
                ).apply {
                    bottomMargin = 8.dp
                }

            addView(
                LinearLayout(context).apply {

                    orientation = LinearLayout.VERTICAL

                    addView(
                        TextView(context).apply {

                            text = record.name

                            textSize = 16f
                            setTypeface(typeface, Typeface.BOLD)

                            setTextColor(
                                getColor(R.color.black)
                            )
                        }
                    )

                    addView(
                        TextView(context).apply {

                            text =
                                "${record.service} • ${record.date}"

                            textSize = 12f
                            setTextColor(getColor(R.color.muted))
                            maxLines = 1
                        }
                    )

                    if (record.phone.isNotBlank()) {

                        addView(
                            TextView(context).apply {

                                text = record.phone
                                textSize = 11f
                                setTextColor(getColor(R.color.muted))
                                maxLines = 1
                            }
                        )
                    }

                    if (record.location.isNotBlank()) {

                        addView(
                            TextView(context).apply {

                                text = record.location
                                textSize = 11f
                                setTextColor(getColor(R.color.muted))
                                maxLines = 1
                            }
                        )
                    }
                },
                LinearLayout.LayoutParams(
                    0,
                    WRAP_CONTENT,
                    1f
                )
            )

            addView(
                LinearLayout(context).apply {

                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.END

                    addView(
                        TextView(context).apply {

                            // Shows the fee on the first line and the status word on the second;
                            // the if expression is the right-hand operand of the +.
                            text =
                                "Kshs ${"%,.2f".format(record.fee)}\n" +
                                        if (record.paid) {
                                            "PAID"
                                        } else {
                                            "UNPAID"
                                        }

                            gravity = Gravity.END
                            setTypeface(typeface, Typeface.BOLD)
                            textSize = 12f

                            setTextColor(
                                getColor(
                                    if (record.paid) {
                                        R.color.green
                                    } else {
                                        R.color.red
                                    }
                                )
                            )
                        }
                    )

                    addView(
                        Button(context).apply {

                            text = "CALL"
                            textSize = 10f
                            setTypeface(typeface, Typeface.BOLD)
                            setTextColor(Color.WHITE)

                            setBackgroundResource(
                                R.drawable.rounded_primary
                            )

                            // A booking without a phone still shows the button, but disabled and
                            // dimmed to 40% opacity.
                            isEnabled = record.phone.isNotBlank()
                            alpha = if (isEnabled) 1f else 0.4f

                            setOnClickListener {

                                // ACTION_DIAL only opens the dialer with the number filled in, so
                                // no call permission is needed. Uri.encode escapes characters such
                                // as # that would otherwise break the tel: URI.
                                startActivity(
                                    Intent(
                                        Intent.ACTION_DIAL,
                                        Uri.parse(
                                            "tel:${Uri.encode(record.phone)}"
                                        )
                                    )
                                )
                            }
                        },
                        LinearLayout.LayoutParams(
                            70.dp,
                            42.dp
                        ).apply {
                            topMargin = 5.dp
                        }
                    )
                },
                LinearLayout.LayoutParams(
                    78.dp,
                    MATCH_PARENT
                )
            )

            isLongClickable = true

            // Returning true marks the long press as handled, so no normal click follows it.
            setOnLongClickListener {

                actions(record)

                true
            }
        }
    }

    /**
     * Option indexes follow the array order: 0 edits, 1 copies, and 2 deletes after a second
     * confirmation dialog.
     */
    private fun actions(
        record: BookingRecord
    ) {

        AlertDialog.Builder(this)
            .setTitle(record.name)
            .setItems(
                arrayOf(
                    "Edit booking",
                    "Copy booking",
                    "Delete booking"
                )
            ) { _, option ->

                when (option) {

                    0 -> load(record, false)

                    1 -> load(record, true)

                    2 -> {

                        // The message differs for paid bookings; only the Delete button calls
                        // deleteBooking and then rebuilds the list.
                        AlertDialog.Builder(this)
                            .setTitle("Delete booking?")
                            .setMessage(
                                if (record.paid) {
                                    "The linked booking-fee income will also be deleted."
                                } else {
                                    "This booking will be deleted."
                                }
                            )
                            .setNegativeButton(
                                "Cancel",
                                null
                            )
                            .setPositiveButton(
                                "Delete"
                            ) { _, _ ->

                                db.deleteBooking(record.id)

                                refresh()
                            }
                            .show()
                    }
                }
            }
            .setNegativeButton(
                "Cancel",
                null
            )
            .show()
    }

    /**
     * Fills the form from a record. Editing keeps record.id and the stored date. Copying sets
     * editingId to -1 and the date to today, so the copy is saved the same way as a new booking.
     */
    private fun load(
        record: BookingRecord,
        copy: Boolean
    ) {

        editingId =
            if (copy) -1L else record.id

        name.setText(record.name)
        phone.setText(record.phone)
        service.setText(record.service)

        date.setText(
            if (copy) {
                LocalDate.now().toString()
            } else {
                record.date
            }
        )

        location.setText(record.location)

        fee.setText(
            if (record.fee == 0.0) {
                ""
            } else {
                record.fee.toString()
            }
        )

        paid.isChecked = record.paid

        // The label shows which mode the next save runs in; clear() restores "SAVE BOOKING".
        save.text =
            if (copy) {
                "SAVE COPY"
            } else {
                "UPDATE BOOKING"
            }

        name.requestFocus()
    }

    /**
     * Returns the form to the new-booking state. The date is reset to today rather than emptied,
     * so it still parses on the next save.
     */
    private fun clear() {

        editingId = -1L

        listOf(
            name,
            phone,
            service,
            location,
            fee
        ).forEach {
            it.text.clear()
        }

        date.setText(
            LocalDate.now().toString()
        )

        paid.isChecked = false

        save.text = "SAVE BOOKING"
    }

    private fun toast(value: String) {

        Toast.makeText(
            this,
            value,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Converts dp to pixels by screen density and truncates: 18.dp at density 2.75 is 49.5, which
     * becomes 49. It reads resources, so it only works once the activity has its context, as in
     * onCreate and later.
     */
    private val Int.dp: Int
        get() =
            (this * resources.displayMetrics.density)
                .toInt()
}
