/*
 * Wraps the dialog_base_two_btn layout: inflate builds it, the constructor finds the message view
 * and both buttons by id once, and getRoot gives the LinearLayout to set as the dialog's content.
 */
package com.melsanor.piappleeng.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanor.piappleeng.R;

public final class DialogBaseTwoBtnBinding {

    private final LinearLayout rootView;
    public final TextView messageView;
    public final TextView positiveButton;
    public final TextView negativeButton;

    private DialogBaseTwoBtnBinding(LinearLayout rootView) {
        this.rootView = rootView;
        messageView = rootView.findViewById(R.id.message_view);
        positiveButton = rootView.findViewById(R.id.positive_button);
        negativeButton = rootView.findViewById(R.id.negative_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so nothing is attached here and the caller places the root; a root of
     * another type fails the cast.
     */
    public static DialogBaseTwoBtnBinding inflate(LayoutInflater inflater) {
        return new DialogBaseTwoBtnBinding((LinearLayout) inflater.inflate(R.layout.dialog_base_two_btn, null, false));
    }
}
