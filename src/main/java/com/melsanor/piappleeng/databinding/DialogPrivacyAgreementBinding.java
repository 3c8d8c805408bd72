/*
 * Wraps the dialog_privacy_agreement layout: inflate builds it, and the constructor finds the
 * content text and the agree and disagree buttons by id once, for the dialog to fill and wire up.
 */
package com.melsanor.piappleeng.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanor.piappleeng.R;

public final class DialogPrivacyAgreementBinding {

    private final LinearLayout rootView;
    public final TextView privacyContent;
    public final TextView agreeBtn;
    public final TextView disagreeBtn;

    private DialogPrivacyAgreementBinding(LinearLayout rootView) {
        this.rootView = rootView;
        privacyContent = rootView.findViewById(R.id.privacy_content);
        agreeBtn = rootView.findViewById(R.id.agree_btn);
        disagreeBtn = rootView.findViewById(R.id.disagree_btn);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflated without a parent; the root must be a LinearLayout or the cast throws.
     */
    public static DialogPrivacyAgreementBinding inflate(LayoutInflater inflater) {
        return new DialogPrivacyAgreementBinding((LinearLayout) inflater.inflate(R.layout.dialog_privacy_agreement, null, false));
    }
}
