/*
 * Wraps the views of the add-transaction layout so callers reach each widget through a typed final
 * field instead of looking up ids themselves. Callers either inflate the layout with one of the
 * two inflate methods or pass an already inflated tree to bind, and both routes end in bind. bind
 * finds each required view by id and hands them all to the private constructor. If any view is
 * absent, bind throws instead of returning a partial object, so a returned instance has every
 * field set.
 */
package com.zenlelin.finance.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlelin.finance.R;

/**
 * Implements ViewBinding so generic code can ask for the root view through getRoot without knowing
 * this layout's concrete type.
 */
public final class ActivityAddTransactionBinding implements ViewBinding {
    /**
     * The layout's top-level view. bind casts the root it receives to LinearLayout, so the
     * layout's root element must be a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText amount;

    @NonNull
    public final Button back;

    @NonNull
    public final AutoCompleteTextView category;

    @NonNull
    public final AutoCompleteTextView client;

    @NonNull
    public final EditText commission;

    @NonNull
    public final TextView commissionAmount;

    @NonNull
    public final EditText deposit;

    @NonNull
    public final AutoCompleteTextView description;

    @NonNull
    public final AutoCompleteTextView employee;

    @NonNull
    public final CheckBox employeeCommission;

    @NonNull
    public final EditText entryBalance;

    @NonNull
    public final EditText entryDate;

    @NonNull
    public final Button expenseChoice;

    @NonNull
    public final Button incomeChoice;

    @NonNull
    public final TextView netIncomeAmount;

    @NonNull
    public final Spinner payment;

    @NonNull
    public final AutoCompleteTextView phone;

    @NonNull
    public final AutoCompleteTextView remarks;

    @NonNull
    public final Button save;

    @NonNull
    public final Spinner type;

    /**
     * Private so that instances come only from bind, which makes sure every argument is non-null;
     * it only stores references and does no lookups of its own.
     */
    private ActivityAddTransactionBinding(@NonNull LinearLayout rootView, @NonNull EditText amount,
            @NonNull Button back, @NonNull AutoCompleteTextView category, @NonNull AutoCompleteTextView client,
            @NonNull EditText commission, @NonNull TextView commissionAmount, @NonNull EditText deposit,
            @NonNull AutoCompleteTextView description, @NonNull AutoCompleteTextView employee,
            @NonNull CheckBox employeeCommission, @NonNull EditText entryBalance, @NonNull EditText entryDate,
            @NonNull Button expenseChoice, @NonNull Button incomeChoice, @NonNull TextView netIncomeAmount,
            @NonNull Spinner payment, @NonNull AutoCompleteTextView phone, @NonNull AutoCompleteTextView remarks,
            @NonNull Button save, @NonNull Spinner type) {
        this.rootView = rootView;
        this.amount = amount;
        this.back = back;
        this.category = category;
        this.client = client;
        this.commission = commission;
        this.commissionAmount = commissionAmount;
        this.deposit = deposit;
        this.description = description;
        this.employee = employee;
        this.employeeCommission = employeeCommission;
        this.entryBalance = entryBalance;
        this.entryDate = entryDate;
        this.expenseChoice = expenseChoice;
        this.incomeChoice = incomeChoice;
        this.netIncomeAmount = netIncomeAmount;
        this.payment = payment;
        this.phone = phone;
        this.remarks = remarks;
        this.save = save;
        this.type = type;
    }

    /**
     * Returns the same LinearLayout that was passed to bind, typed more narrowly than the View
     * that ViewBinding declares.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root gets no layout parameters from a container and is not
     * attached anywhere.
     */
    @NonNull
    public static ActivityAddTransactionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false even when attaching, because LayoutInflater would otherwise
     * return parent rather than the layout's root, and bind needs the root. A non-null parent
     * still supplies layout parameters to the root. When attachToParent is true, parent must be
     * non-null.
     */
    @NonNull
    public static ActivityAddTransactionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_add_transaction, parent, false);
        if (attachToParent) {
            // Adding the view after inflation has the same effect as inflating it attached, while
            // root keeps pointing at the new layout root.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up the twenty required views in a fixed order and stops at the first one that is not
     * found, so only one missing id is reported even when several are absent. rootView must be the
     * inflated layout's LinearLayout root, or the cast in the final step fails.
     */
    @NonNull
    public static ActivityAddTransactionBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is not found.
        int id;
        // The labeled block lets each failed lookup jump straight to the error code after it with
        // a single break, so the twenty checks stay flat rather than nested.
        missingId: {
            // id is set before each lookup so that after a break it still names the view that was
            // just searched for. For example, if amount and back are found but category is not, id
            // holds R.id.category when control reaches getResourceName.
            id = R.id.amount;
            EditText amount = ViewBindings.findChildViewById(rootView, id);
            if (amount == null) {
                break missingId;
            }

            id = R.id.back;
            Button back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            id = R.id.category;
            AutoCompleteTextView category = ViewBindings.findChildViewById(rootView, id);
            if (category == null) {
                break missingId;
            }

            id = R.id.client;
            AutoCompleteTextView client = ViewBindings.findChildViewById(rootView, id);
            if (client == null) {
                break missingId;
            }

            id = R.id.commission;
            EditText commission = ViewBindings.findChildViewById(rootView, id);
            if (commission == null) {
                break missingId;
            }

            id = R.id.commissionAmount;
            TextView commissionAmount = ViewBindings.findChildViewById(rootView, id);
            if (commissionAmount == null) {
                break missingId;
            }

            id = R.id.deposit;
            EditText deposit = ViewBindings.findChildViewById(rootView, id);
            if (deposit == null) {
                break missingId;
            }

            id = R.id.description;
            AutoCompleteTextView description = ViewBindings.findChildViewById(rootView, id);
            if (description == null) {
                break missingId;
            }

            id = R.id.employee;
            AutoCompleteTextView employee = ViewBindings.findChildViewById(rootView, id);
            if (employee == null) {
                break missingId;
            }

            id = R.id.employeeCommission;
            CheckBox employeeCommission = ViewBindings.findChildViewById(rootView, id);
            if (employeeCommission == null) {
                break missingId;
            }

            id = R.id.entryBalance;
            EditText entryBalance = ViewBindings.findChildViewById(rootView, id);
            if (entryBalance == null) {
                break missingId;
            }

            id = R.id.entryDate;
            EditText entryDate = ViewBindings.findChildViewById(rootView, id);
            if (entryDate == null) {
                break missingId;
            }

            id = R.id.expenseChoice;
            Button expenseChoice = ViewBindings.findChildViewById(rootView, id);
            if (expenseChoice == null) {
                break missingId;
            }

            id = R.id.incomeChoice;
            Button incomeChoice = ViewBindings.findChildViewById(rootView, id);
            if (incomeChoice == null) {
                break missingId;
            }

            id = R.id.netIncomeAmount;
            TextView netIncomeAmount = ViewBindings.findChildViewById(rootView, id);
            if (netIncomeAmount == null) {
                break missingId;
            }

            id = R.id.payment;
            Spinner payment = ViewBindings.findChildViewById(rootView, id);
            if (payment == null) {
                break missingId;
            }

            id = R.id.phone;
            AutoCompleteTextView phone = ViewBindings.findChildViewById(rootView, id);
            if (phone == null) {
                break missingId;
            }

            id = R.id.remarks;
            AutoCompleteTextView remarks = ViewBindings.findChildViewById(rootView, id);
            if (remarks == null) {
                break missingId;
            }

            id = R.id.save;
            Button save = ViewBindings.findChildViewById(rootView, id);
            if (save == null) {
                break missingId;
            }

            id = R.id.type;
            Spinner type = ViewBindings.findChildViewById(rootView, id);
            if (type == null) {
                break missingId;
            }

            // Reached only after all twenty lookups succeed, so none of these arguments can be
            // null.
            return new ActivityAddTransactionBinding((LinearLayout) rootView, amount, back, category, client,
                    commission, commissionAmount, deposit, description, employee, employeeCommission, entryBalance,
                    entryDate, expenseChoice, incomeChoice, netIncomeAmount, payment, phone, remarks, save, type);
        }
        // getResourceName gives the full name. For example, a missing amount view reports "Missing
        // required view with ID: com.zenlelin.finance:id/amount".
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown as a NullPointerException that carries the resource name rather than the numeric
        // id, so the message identifies which view is missing.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
