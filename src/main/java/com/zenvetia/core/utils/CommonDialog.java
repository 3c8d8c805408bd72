/*
 * Builds a styled alert dialog with a title, an HTML message and up to two buttons. Builder
 * collects settings and build copies them into a CommonDialog. The views are only created in
 * onCreate, which then runs setupViews to fill texts, colors and visibility and to attach button
 * handlers. show and dismiss are skipped when the context is null or the host Activity is
 * finishing or destroyed.
 */
package com.zenvetia.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.melsanor.piappleeng.R;
import com.melsanor.piappleeng.databinding.DialogBaseBinding;

public class CommonDialog extends Dialog {

    /**
     * Only title, message, button texts and the two View listeners have setters; gravity, title
     * line count, cancel behavior, cancel listener, DialogClickListener callbacks and the negative
     * text color keep the defaults given below.
     */
    public static final class Builder {
        private Context context;

        private int themeRes;
        private int messageGravity;

        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private int maxLines = 1;

        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        private boolean cancelable = true;

        private DialogInterface.OnCancelListener cancelListener;

        private boolean canceledOnTouchOutside = true;
        private DialogClickListener positiveCallback;
        private DialogClickListener negativeCallback;

        /**
         * A color resource id, resolved through ContextCompat.getColor in setupViews, not a color
         * value.
         */
        private int negativeTextColor = R.color.color_value_0577ff;


        public Builder(Context context) {
            this(context, R.style.commonDialogTheme);
        }

        public Builder(Context context, int themeRes) {
            this.context = context;
            this.themeRes = themeRes;
            this.messageGravity = Gravity.CENTER;
        }

        public CommonDialog build() {
            return new CommonDialog(this);
        }

        public CommonDialog.Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public CommonDialog.Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public CommonDialog.Builder setPositiveClickListener(View.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public CommonDialog.Builder setNegativeListener(View.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public CommonDialog.Builder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public CommonDialog.Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }


    private DialogBaseBinding binding;
    private DialogClickListener positiveCallback;
    private DialogClickListener negativeCallback;
    private Context context;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private int messageGravity;
    private int negativeTextColor;
    private int titleMaxLines;

    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    private boolean cancelable;
    private boolean canceledOnTouchOutside;

    private DialogInterface.OnCancelListener cancelListener;


    /**
     * Copies the builder's values once, so changing the builder after build does not affect this
     * dialog.
     */
    private CommonDialog(CommonDialog.Builder builder) {
        super(builder.context, builder.themeRes);

        this.context = builder.context;
        this.title = builder.title;
        this.titleMaxLines = builder.maxLines;
        this.message = builder.message;
        this.positiveText = builder.positiveText;
        this.negativeText = builder.negativeText;
        this.messageGravity = builder.messageGravity;
        this.positiveListener = builder.positiveListener;
        this.negativeListener = builder.negativeListener;
        this.cancelable = builder.cancelable;
        this.canceledOnTouchOutside = builder.canceledOnTouchOutside;
        this.cancelListener = builder.cancelListener;
        this.positiveCallback = builder.positiveCallback;
        this.negativeCallback = builder.negativeCallback;
        this.negativeTextColor = builder.negativeTextColor;
    }

    /**
     * Needs binding, so it may only run after onCreate inflates the layout.
     */
    private void setupViews() {
        // With a title, the message gets one color resource; without one, the title view is
        // removed from the layout and the message gets another.
        if (!TextUtils.isEmpty(title)) {
            binding.titleView.setMaxLines(titleMaxLines);
            binding.titleView.setText(title);
            binding.messageView.setTextColor(ContextCompat.getColor(context, R.color.color_value_888888));
        } else {
            binding.titleView.setVisibility(View.GONE);
            binding.messageView.setTextColor(ContextCompat.getColor(context, R.color.color_value_323232));
        }
        if (!TextUtils.isEmpty(message)) {
            binding.messageView.setGravity(messageGravity);
            // The message is parsed as HTML, so tags such as <b> are rendered and literal angle
            // brackets or ampersands must be escaped.
            binding.messageView.setText(Html.fromHtml(message));
        }
        // Without positive text, the button and its divider are hidden; the negative button is
        // never hidden here and keeps its existing text when negativeText is empty.
        if (!TextUtils.isEmpty(positiveText)) {
            binding.positiveButton.setText(positiveText);
        } else {
            binding.positiveButton.setVisibility(View.GONE);
            binding.buttonDivider.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            binding.negativeButton.setText(negativeText);
            binding.negativeButton.setTextColor(ContextCompat.getColor(context, negativeTextColor));
        }

        setCanceledOnTouchOutside(canceledOnTouchOutside);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
        bindClickListeners();
    }

    /**
     * A null context counts as finished, so show and dismiss then do nothing; a context that is
     * not an Activity never counts as finished.
     */
    private boolean isActivityFinished() {
        if (context == null) {
            return true;
        }

        if( context instanceof Activity) {
            return ((Activity)context).isFinishing() || ((Activity)context).isDestroyed();
        }
        return false;
    }

    private void bindClickListeners() {
        binding.positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Priority is View listener, then DialogClickListener, then plain dismiss. A View
                // listener runs after the dialog is dismissed; a DialogClickListener gets the
                // dialog and is not dismissed for it, so it must call dismiss itself.
                if (positiveListener != null) {
                    dismiss();
                    positiveListener.onClick(binding.positiveButton);
                } else if (positiveCallback != null) {
                    positiveCallback.onClick(CommonDialog.this);
                } else {
                    dismiss();
                }
            }
        });

        binding.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same priority and dismiss rules as the positive button.
                if (negativeListener != null) {
                    dismiss();
                    negativeListener.onClick(binding.negativeButton);
                } else if (negativeCallback != null) {
                    negativeCallback.onClick(CommonDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        // A dismiss while the host Activity is finishing or destroyed is dropped rather than
        // passed on to the window.
        if (isActivityFinished()) {
            return;
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DialogBaseBinding.inflate(LayoutInflater.from(getContext()));
        setContentView(binding.getRoot());
        if (getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            if (layoutParams != null) {
                // Fixes the window width at 280 dp converted to pixels and truncated to int; the
                // height is left as it is.
                layoutParams.width = (int) CommonUtils.dpToPx(context, 280);
                getWindow().setAttributes(layoutParams);
            }
        }
        setupViews();
    }

    @Override
    public void show() {
        if (isActivityFinished()) {
            return;
        }
        super.show();
    }

    /**
     * Callback that receives the dialog itself, letting the handler decide when to dismiss it.
     */
    public interface DialogClickListener {
        void onClick(Dialog dialog);
    }
}
