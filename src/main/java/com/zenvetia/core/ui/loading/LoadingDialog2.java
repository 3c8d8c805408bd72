/*
 * Dialog that shows a looping frame animation while loading. The binding is inflated in onCreate;
 * the animation drawable is loaded once, started in onStart and stopped in onStop, so it runs only
 * while the dialog is visible. show and dismiss do nothing when the context is an activity that is
 * finishing or destroyed, and dismiss also does nothing when the dialog is not showing.
 */
package com.zenvetia.core.ui.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.melsanor.piappleeng.R;
import com.melsanor.piappleeng.databinding.DialogLoadingBinding;

public class LoadingDialog2 extends Dialog {

    private Context context;

    private AnimationDrawable animation;

    private DialogLoadingBinding binding;

    public LoadingDialog2(Context context) {
        this(context, R.style.loadingDialogTheme);
        this.context = context;
    }

    private void startAnimation() {
        if (animation == null) {
            // Loaded once and kept, so each show reuses the same drawable; the cast requires the
            // resource to be an animation-list drawable.
            animation = (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.loading_animation_header, null);
        }
        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            binding.loadingView.setBackground(animation);
        } else {
            binding.loadingView.setBackgroundDrawable(animation);
        }
        animation.start();
    }

    @Override
    public void dismiss() {

        if (context == null || !isShowing())
            return;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()
                    || activity.isDestroyed()) {
                return;
            }
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated here because Dialog runs onCreate before onStart, so startAnimation finds a
        // binding to attach the drawable to.
        binding = DialogLoadingBinding.inflate(LayoutInflater.from(context));
        setContentView(binding.getRoot());
    }

    @Override
    protected void onStart() {
        super.onStart();
        startAnimation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
    }

    public LoadingDialog2(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    public void show() {

        if (context == null)
            return;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()
                    || activity.isDestroyed()) {
                return;
            }
        }
        super.show();
    }
}
