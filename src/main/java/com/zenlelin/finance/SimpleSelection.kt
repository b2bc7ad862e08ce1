/*
 * Adapts a no-argument callback to an item-selection listener; it ignores which item was chosen
 * and does nothing when the selection clears.
 */
package com.zenlelin.finance

import android.view.View
import android.widget.AdapterView

class SimpleSelection(private val onSelectionChanged: () -> Unit) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = onSelectionChanged()
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
