/*
 * Holds typed references to the category screen's views: a ScrollView root plus a list container,
 * a name input, a save button and a type spinner. The inflate methods build the view tree and pass
 * it to bind. bind checks that every required view exists before the private constructor stores
 * them.
 */
package com.zenlelin.finance.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlelin.finance.R;

public final class ActivityCategoryBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the root it receives to ScrollView, so the layout's root
     * element must be a ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout list;

    @NonNull
    public final EditText name;

    @NonNull
    public final Button save;

    @NonNull
    public final Spinner type;

    /**
     * Only bind calls this, and only after each lookup has succeeded, so every stored view is
     * non-null.
     */
    private ActivityCategoryBinding(@NonNull ScrollView rootView, @NonNull LinearLayout list, @NonNull EditText name,
            @NonNull Button save, @NonNull Spinner type) {
        this.rootView = rootView;
        this.list = list;
        this.name = name;
        this.save = save;
        this.type = type;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates unattached so that the returned view is the layout root rather than parent, then
     * attaches it by hand when asked. When attachToParent is true, parent must be non-null.
     */
    @NonNull
    public static ActivityCategoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks list, name, save and type in that order. The first absent one is named in the
     * exception, for example "com.zenlelin.finance:id/list".
     */
    @NonNull
    public static ActivityCategoryBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is not found.
        int id;
        missingId: {
            id = R.id.list;
            LinearLayout list = ViewBindings.findChildViewById(rootView, id);
            if (list == null) {
                break missingId;
            }

            id = R.id.name;
            EditText name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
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

            // Reached only when all four lookups return views. A root that is not a ScrollView
            // fails the cast here with a ClassCastException.
            return new ActivityCategoryBinding((ScrollView) rootView, list, name, save, type);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
