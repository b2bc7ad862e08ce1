/*
 * Wraps the login screen's views so callers get each widget as a typed, non-null field: one
 * ImageButton, three Buttons, three EditTexts and a footer TextView. Both inflate overloads
 * inflate the login layout and pass its root to bind. bind looks up all eight views by id and then
 * either builds the object or throws an exception naming the first view that is absent.
 */
package com.zenlelin.finance.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenlelin.finance.R;

public final class ActivityLoginBinding implements ViewBinding {
    /**
     * Returned by getRoot. bind casts the root it receives to ScrollView, so the layout must have
     * a ScrollView root.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ImageButton biometric;

    @NonNull
    public final Button create;

    @NonNull
    public final Button google;

    @NonNull
    public final EditText name;

    @NonNull
    public final EditText password;

    @NonNull
    public final EditText security;

    @NonNull
    public final Button submit;

    @NonNull
    public final TextView versionFooter;

    /**
     * Private so the only way to get an instance is through bind, which has already null-checked
     * each argument; the constructor stores the references and looks nothing up.
     */
    private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull ImageButton biometric, @NonNull Button create,
            @NonNull Button google, @NonNull EditText name, @NonNull EditText password, @NonNull EditText security,
            @NonNull Button submit, @NonNull TextView versionFooter) {
        this.rootView = rootView;
        this.biometric = biometric;
        this.create = create;
        this.google = google;
        this.name = name;
        this.password = password;
        this.security = security;
        this.submit = submit;
        this.versionFooter = versionFooter;
    }

    /**
     * Returns the ScrollView root as a ScrollView, a narrower type than the View that ViewBinding
     * declares.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout parameters from a container and stays
     * detached until the caller adds it.
     */
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToRoot false, so root is the layout's ScrollView and not
        // parent; passing parent still lets it supply layout parameters.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            // Requires parent to be non-null whenever attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Fails on the first missing view in the order biometric, create, google, name, password,
     * security, submit, versionFooter. The exception names that view, for example
     * "com.zenlelin.finance:id/biometric".
     */
    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is not found.
        int id;
        // If name is found but password is not, the break leaves id set to R.id.password. The
        // message then names password, even if security or submit are missing as well.
        missingId: {
            id = R.id.biometric;
            ImageButton biometric = ViewBindings.findChildViewById(rootView, id);
            if (biometric == null) {
                break missingId;
            }

            id = R.id.create;
            Button create = ViewBindings.findChildViewById(rootView, id);
            if (create == null) {
                break missingId;
            }

            id = R.id.google;
            Button google = ViewBindings.findChildViewById(rootView, id);
            if (google == null) {
                break missingId;
            }

            id = R.id.name;
            EditText name = ViewBindings.findChildViewById(rootView, id);
            if (name == null) {
                break missingId;
            }

            id = R.id.password;
            EditText password = ViewBindings.findChildViewById(rootView, id);
            if (password == null) {
                break missingId;
            }

            id = R.id.security;
            EditText security = ViewBindings.findChildViewById(rootView, id);
            if (security == null) {
                break missingId;
            }

            id = R.id.submit;
            Button submit = ViewBindings.findChildViewById(rootView, id);
            if (submit == null) {
                break missingId;
            }

            id = R.id.versionFooter;
            TextView versionFooter = ViewBindings.findChildViewById(rootView, id);
            if (versionFooter == null) {
                break missingId;
            }

            // Runs only after all eight lookups succeed; the cast to ScrollView is the last check
            // on the root's type.
            return new ActivityLoginBinding((ScrollView) rootView, biometric, create, google, name, password, security,
                    submit, versionFooter);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
