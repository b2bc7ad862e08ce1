/*
 * Stand-in for the device's Contacts app (a provider under "com.android.contacts"), registered by
 * AppSession: its one contact is CONTACT="Name=number" (run-app.sh), the one the phone picker answers with.
 */
package com.zenlelin.finance.run

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone

class ContactsStandIn : ContentProvider() {
    override fun onCreate() = true

    /** The contact's columns in the order asked for: the number and the display name, others empty. */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): MatrixCursor {
        val columns = projection ?: arrayOf(Phone.NUMBER, Phone.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        val (name, number) = contact() ?: return cursor
        cursor.addRow(columns.map { when (it) { Phone.NUMBER -> number; Phone.DISPLAY_NAME -> name; else -> null } })
        return cursor
    }

    override fun getType(uri: Uri) = Phone.CONTENT_ITEM_TYPE
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

    companion object {
        fun contact() = System.getProperty("contact")?.split("=", limit = 2)?.let { it[0].trim() to it.getOrElse(1) { "" }.trim() }
    }
}
