/*
 * Builds a simpler two-button dialog: Builder collects a message, two button texts and two View
 * listeners, build copies them into the dialog, and onCreate inflates the layout and runs
 * setupViews. Unlike CommonDialog, the message is plain text, both buttons always stay visible,
 * and show and dismiss are not guarded by the host Activity's state.
 */
package com.zenvetia.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.melsanor.piappleeng.databinding.DialogBaseTwoBtnBinding;

public class TwoButtonDialog extends Dialog {

    /**
     * Has a single constructor, so a theme resource must always be given; cancelable and
     * canceledOnTouchOutside have no setter and stay true.
     */
    public static final class Builder {
        private Context context;

        private int themeRes;


        private String message;
        private String positiveText;
        private String negativeText;

        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        private boolean cancelable = true;


        private boolean canceledOnTouchOutside = true;


        public Builder(Context context, int themeRes) {
            this.context = context;
            this.themeRes = themeRes;
        }

        public TwoButtonDialog build() {
            return new TwoButtonDialog(this);
        }

        public TwoButtonDialog.Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public TwoButtonDialog.Builder setPositiveListener(View.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public TwoButtonDialog.Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public TwoButtonDialog.Builder setNegativeListener(View.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public TwoButtonDialog.Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }
    }


    /**
     * Null until onCreate runs.
     */
    private DialogBaseTwoBtnBinding binding;
    private String message;
    private String positiveText;
    private String negativeText;

    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    private boolean cancelable;
    private boolean canceledOnTouchOutside;

    /**
     * Snapshot of the builder; later builder changes are not seen.
     */
    private TwoButtonDialog(Builder builder) {
        super(builder.context, builder.themeRes);

        this.message = builder.message;
        this.positiveText = builder.positiveText;
        this.negativeText = builder.negativeText;
        this.positiveListener = builder.positiveListener;
        this.negativeListener = builder.negativeListener;
        this.cancelable = builder.cancelable;
        this.canceledOnTouchOutside = builder.canceledOnTouchOutside;
    }

    private void setupViews() {
        // Empty or null texts leave the view with the text it already has rather than hiding it.
        if (!TextUtils.isEmpty(message)) {
            binding.messageView.setText(message);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            binding.positiveButton.setText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            binding.negativeButton.setText(negativeText);
        }

        // Both flags are always true, so back presses and outside touches close the dialog.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);

        binding.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then calls the listener with the button view; with no
                // listener the click only closes the dialog.
                dismiss();
                if (positiveListener != null) {
                    positiveListener.onClick(binding.positiveButton);
                }
            }
        });

        binding.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the positive button.
                dismiss();
                if (negativeListener != null) {
                    negativeListener.onClick(binding.negativeButton);
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // binding must be set before setupViews, which reads it.
        binding = DialogBaseTwoBtnBinding.inflate(LayoutInflater.from(getContext()));
        setContentView(binding.getRoot());
        setupViews();
    }
}
