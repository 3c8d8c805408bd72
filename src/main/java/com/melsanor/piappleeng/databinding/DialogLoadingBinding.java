/*
 * Wraps the dialog_loading layout, whose FrameLayout root holds loading_view, found by id once
 * when inflate builds the tree; getRoot gives the view for the dialog.
 */
package com.melsanor.piappleeng.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.melsanor.piappleeng.R;

public final class DialogLoadingBinding {

    private final FrameLayout rootView;
    public final View loadingView;

    private DialogLoadingBinding(FrameLayout rootView) {
        this.rootView = rootView;
        loadingView = rootView.findViewById(R.id.loading_view);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static DialogLoadingBinding inflate(LayoutInflater inflater) {
        return new DialogLoadingBinding((FrameLayout) inflater.inflate(R.layout.dialog_loading, null, false));
    }
}
