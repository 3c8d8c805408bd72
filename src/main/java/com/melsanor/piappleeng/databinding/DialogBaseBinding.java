/*
 * Wraps the dialog_base layout: inflate builds the view tree, and the constructor looks up its
 * five child views by id once, so callers reach them as fields and attach getRoot as the dialog's
 * content.
 */
package com.melsanor.piappleeng.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanor.piappleeng.R;

public final class DialogBaseBinding {

    private final LinearLayout rootView;
    public final TextView titleView;
    public final TextView messageView;
    public final TextView positiveButton;
    public final TextView negativeButton;
    public final View buttonDivider;

    /**
     * findViewById gives null for an id the layout lacks, and that field then stays null.
     */
    private DialogBaseBinding(LinearLayout rootView) {
        this.rootView = rootView;
        titleView = rootView.findViewById(R.id.title_view);
        messageView = rootView.findViewById(R.id.message_view);
        positiveButton = rootView.findViewById(R.id.positive_button);
        negativeButton = rootView.findViewById(R.id.negative_button);
        buttonDivider = rootView.findViewById(R.id.button_divider);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogBaseBinding inflate(LayoutInflater inflater) {
        // Inflating with no parent drops the root's XML layout params, and a root that is not a
        // LinearLayout fails the cast.
        return new DialogBaseBinding((LinearLayout) inflater.inflate(R.layout.dialog_base, null, false));
    }
}
