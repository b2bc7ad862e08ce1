/*
 * Inflates or binds the activity_quotation layout and gathers its ScrollView root and eight
 * required child views into one immutable holder. The views are three text fields, two
 * auto-complete fields, a logo image, a heading and an export button. Both inflate overloads pass
 * the inflated root to bind, which finds each view by ID in a fixed order. It then either builds
 * the holder through the private constructor or throws a NullPointerException naming the first ID
 * it could not find. The public fields can be read once a factory method has returned.
 */
package com.zenlelin.finance.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlelin.finance.R;

/**
 * Holds the quotation layout's views under a ScrollView root; bind guarantees none of them is null.
 */
public final class ActivityQuotationBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final EditText amount;

    @NonNull
    public final AutoCompleteTextView client;

    @NonNull
    public final ImageView companyLogo;

    @NonNull
    public final EditText contact;

    @NonNull
    public final Button export;

    @NonNull
    public final TextView quotationHeading;

    @NonNull
    public final EditText scope;

    @NonNull
    public final AutoCompleteTextView title;

    private ActivityQuotationBinding(@NonNull ScrollView rootView, @NonNull EditText amount,
            @NonNull AutoCompleteTextView client, @NonNull ImageView companyLogo, @NonNull EditText contact,
            @NonNull Button export, @NonNull TextView quotationHeading, @NonNull EditText scope,
            @NonNull AutoCompleteTextView title) {
        this.rootView = rootView;
        this.amount = amount;
        this.client = client;
        this.companyLogo = companyLogo;
        this.contact = contact;
        this.export = export;
        this.quotationHeading = quotationHeading;
        this.scope = scope;
        this.title = title;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityQuotationBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the hierarchy is left detached and is not added to any view group.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityQuotationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attach set to false keeps root as the layout's own ScrollView rather than
        // the parent, which bind needs. Attaching is done by hand, so attachToParent true with a
        // null parent throws in addView.
        View root = inflater.inflate(R.layout.activity_quotation, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityQuotationBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before every lookup, so on a break it holds the ID of the view that was
        // missing. If amount is present but client is absent, the message names client and the
        // later views are never searched.
        missingId: {
            id = R.id.amount;
            EditText amount = ViewBindings.findChildViewById(rootView, id);
            if (amount == null) {
                break missingId;
            }

            id = R.id.client;
            AutoCompleteTextView client = ViewBindings.findChildViewById(rootView, id);
            if (client == null) {
                break missingId;
            }

            id = R.id.companyLogo;
            ImageView companyLogo = ViewBindings.findChildViewById(rootView, id);
            if (companyLogo == null) {
                break missingId;
            }

            id = R.id.contact;
            EditText contact = ViewBindings.findChildViewById(rootView, id);
            if (contact == null) {
                break missingId;
            }

            id = R.id.export;
            Button export = ViewBindings.findChildViewById(rootView, id);
            if (export == null) {
                break missingId;
            }

            id = R.id.quotationHeading;
            TextView quotationHeading = ViewBindings.findChildViewById(rootView, id);
            if (quotationHeading == null) {
                break missingId;
            }

            id = R.id.scope;
            EditText scope = ViewBindings.findChildViewById(rootView, id);
            if (scope == null) {
                break missingId;
            }

            id = R.id.title;
            AutoCompleteTextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast relies on the layout's root being a ScrollView and throws
            // ClassCastException otherwise.
            return new ActivityQuotationBinding((ScrollView) rootView, amount, client, companyLogo, contact, export,
                    quotationHeading, scope, title);
        }
        // getResourceName turns the numeric ID into its full resource name for the message; it
        // runs only on the failure path.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
