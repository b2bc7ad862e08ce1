/*
 * Inflates or binds the activity_page layout and gathers its root ScrollView and four required
 * child views (content, form, subtitle and title) into one immutable holder. Both inflate
 * overloads end in bind. It looks each view up by ID, then either builds the holder through the
 * private constructor or throws, naming the first view it could not find.
 */
package com.zenlelin.finance.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlelin.finance.R;

/**
 * Holds the shared page layout's views under a ScrollView root: a title, a subtitle, a form and a
 * content placeholder that a page may replace with its own views.
 */
public final class ActivityPageBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final LinearLayout content;

    @NonNull
    public final LinearLayout form;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    private ActivityPageBinding(@NonNull ScrollView rootView, @NonNull LinearLayout content, @NonNull LinearLayout form,
            @NonNull TextView subtitle, @NonNull TextView title) {
        this.rootView = rootView;
        this.content = content;
        this.form = form;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches the view itself, so root is always the layout's own root and
        // not the parent. When attachToParent is true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPageBinding bind(@NonNull View rootView) {
        int id;
        // Each step stores its ID before the lookup, so breaking out of this block leaves id
        // holding the missing view's ID. The checks run in field order: if both form and title are
        // absent, form is the one reported.
        missingId: {
            id = R.id.content;
            LinearLayout content = ViewBindings.findChildViewById(rootView, id);
            if (content == null) {
                break missingId;
            }

            id = R.id.form;
            LinearLayout form = ViewBindings.findChildViewById(rootView, id);
            if (form == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root must be a ScrollView; any other root type fails here with a
            // ClassCastException.
            return new ActivityPageBinding((ScrollView) rootView, content, form, subtitle, title);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
