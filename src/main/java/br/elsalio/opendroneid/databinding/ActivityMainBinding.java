/*
 * Binds the main activity layout's views into typed fields. Inflate builds the view tree from the
 * layout resource, optionally adds it to the given parent, and passes the root to bind. Bind looks
 * up each of the eight required child views by resource id. If all lookups succeed, it stores the
 * root and the views in a new instance; otherwise it throws, naming the view that was missing.
 */
package br.elsalio.opendroneid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import br.elsalio.opendroneid.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Typed as ScrollView because bind casts the root to that type, so getRoot returns it without
     * a further cast.
     */
    private final ScrollView rootView;
    public final EditText agentName;
    public final EditText apiKey;
    public final EditText apiUrl;
    public final Button btnSave;
    public final Button btnStart;
    public final Button btnStop;
    public final TextView logView;
    public final TextView statusView;

    private ActivityMainBinding(
            ScrollView rootView,
            EditText agentName,
            EditText apiKey,
            EditText apiUrl,
            Button btnSave,
            Button btnStart,
            Button btnStop,
            TextView logView,
            TextView statusView) {
        this.rootView = rootView;
        this.agentName = agentName;
        this.apiKey = apiKey;
        this.apiUrl = apiUrl;
        this.btnSave = btnSave;
        this.btnStart = btnStart;
        this.btnStop = btnStop;
        this.logView = logView;
        this.statusView = statusView;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and false, so the inflated view is left detached and the caller must
     * add it to a window or parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent) {
        // The layout is always inflated with attach set to false, and any attaching is done by the
        // addView call below. A true attachToParent therefore needs a non-null parent, or addView
        // fails.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // The id is reassigned before each lookup, so a failed check falls through with id still
        // holding that view's id. For example, if btnSave is absent, id is R.id.btnSave when the
        // exception is built.
        int id = R.id.agentName;
        EditText agentName = ViewBindings.findChildViewById(rootView, id);
        if (agentName != null) {
            id = R.id.apiKey;
            EditText apiKey = ViewBindings.findChildViewById(rootView, id);
            if (apiKey != null) {
                id = R.id.apiUrl;
                EditText apiUrl = ViewBindings.findChildViewById(rootView, id);
                if (apiUrl != null) {
                    id = R.id.btnSave;
                    Button btnSave = ViewBindings.findChildViewById(rootView, id);
                    if (btnSave != null) {
                        id = R.id.btnStart;
                        Button btnStart = ViewBindings.findChildViewById(rootView, id);
                        if (btnStart != null) {
                            id = R.id.btnStop;
                            Button btnStop = ViewBindings.findChildViewById(rootView, id);
                            if (btnStop != null) {
                                id = R.id.logView;
                                TextView logView = ViewBindings.findChildViewById(rootView, id);
                                if (logView != null) {
                                    id = R.id.statusView;
                                    TextView statusView = ViewBindings.findChildViewById(rootView, id);
                                    if (statusView != null) {
                                        // The cast throws ClassCastException if the layout's root
                                        // is not a ScrollView, even when all child views were
                                        // found.
                                        return new ActivityMainBinding(
                                                (ScrollView) rootView,
                                                agentName,
                                                apiKey,
                                                apiUrl,
                                                btnSave,
                                                btnStart,
                                                btnStop,
                                                logView,
                                                statusView);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the failing id into its resource name, so the message names the
        // view instead of showing a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
