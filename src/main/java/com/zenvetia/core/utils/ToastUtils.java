/*
 * Shows custom centered toasts with a short entrance and exit animation. The public show methods
 * post work to the main looper, build a Toast on the application context with an inflated layout,
 * and start playEnterAnimation, whose start callback shows the toast and whose end callback calls
 * dismissAfterDelay. The timeline is a 280 ms rise and fade-in, a 1680 ms hold, then a 240 ms
 * fade-out whose end cancels the toast, about 2200 ms in all. The Lottie variants also start the
 * icon animation once the entrance finishes, while makeTextToast only builds a toast and leaves
 * showing it to the caller.
 */
package com.zenvetia.core.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.melsanor.piappleeng.R;

public class ToastUtils {

    private static void playEnterAnimation(Context context, View target, Animator.AnimatorListener listener) {
        // 上移并渐显
        ObjectAnimator animatorT1 =
            ObjectAnimator.ofFloat(target, "translationY", 0.0f, CommonUtils.dpToPx(context, -50f));

        ObjectAnimator animatorY1 = ObjectAnimator.ofFloat(target, "alpha", 0.0f, 1);
        AnimatorSet set = new AnimatorSet();
        set.play(animatorT1).with(animatorY1);
        set.setDuration(280);
        set.setInterpolator(new LinearInterpolator());
        // 监听可为空
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }

    private static void dismissAfterDelay(final Toast toast, final View target) {
        // A main-looper handler so the fade and the cancel run on the UI thread wherever the enter
        // animation ended.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Waits 1800 - 120 = 1680 ms, then fades the view from 1 to 0 over 240 ms; the toast is
        // cancelled only when that fade ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(target, "alpha", 1, 0);
                animatorAlpha.setDuration(240);
                animatorAlpha.setInterpolator(new LinearInterpolator());
                animatorAlpha.addListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animator) {

                    }

                    @Override public void onAnimationEnd(Animator animator) {
                        toast.cancel();
                    }

                    @Override public void onAnimationCancel(Animator animator) {

                    }

                    @Override public void onAnimationRepeat(Animator animator) {

                    }
                });
                animatorAlpha.start();
            }
        }, 1800 - 120);
    }

    public static Toast makeTextToast(Context context, String text) {
        if (context == null) {
            return null;
        }
        // Built on the application context with the text in the layout's tv_tips view; it gets no
        // animation or timed dismissal, and the caller must call show().
        Toast toast = new Toast(context.getApplicationContext());
        View toastLayout = LayoutInflater.from(context).inflate(R.layout.toast_text, null);
        TextView toastTv = toastLayout.findViewById(R.id.tv_tips);
        toastTv.setText(text);
        toast.setView(toastLayout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        return toast;
    }

    /**
     * 显示成功的toast
     *
     * @param text toast文本
     */
    public static void showSuccess(Context context, String text) {
        showLottieToast(context, R.raw.json_complete, text);
    }

    /**
     * 显示错误的toast
     *
     * @param text toast文本
     */
    public static void showError(Context context, String text) {
        showLottieToast(context, R.raw.json_error, text);
    }

    /**
     * 显示警告的toast
     *
     * @param text toast文本
     */
    public static void showWarning(Context context, String text) {
        showLottieToast(context, R.raw.json_warning, text);
    }

    /**
     * 显示带动效
     *
     * @param rawId 动效id
     * @param text toast文本
     */
    public static void showLottieToast(final Context context, final int rawId, final String text) {
        if (context == null) {
            return;
        }
        // A finishing or destroyed Activity is dropped without showing anything; other context
        // types go straight through.
        if(context instanceof Activity) {
            Activity activity = (Activity)context;
            if(activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        // Posting to the main looper lets callers on any thread use this; the context stays
        // referenced until the runnable runs.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                Context applicationContext = context.getApplicationContext();
                final Toast toast = new Toast(applicationContext);

                View toastLayout = LayoutInflater.from(applicationContext).inflate(R.layout.toast_icon, null);
                final LinearLayout ll_bg = toastLayout.findViewById(R.id.ll_toast_icon_bg);
                final LottieAnimationView lottieAnimationView = toastLayout.findViewById(R.id.lav_toast);
                // Only the json_load animation is set to repeat five times; the other icons use
                // the view's default repeat count.
                if (R.raw.json_load == rawId) {
                    lottieAnimationView.setRepeatCount(5);
                }
                TextView toastTv = toastLayout.findViewById(R.id.tv_tips);
                lottieAnimationView.setAnimation(rawId);
                toastTv.setText(text);
                toast.setView(toastLayout);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);

                // The background container ll_bg is animated rather than the whole layout, and
                // show() is called as the animation starts so the view appears while fading in.
                playEnterAnimation(applicationContext, ll_bg, new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animator) {
                        toast.show();
                    }

                    @Override public void onAnimationEnd(Animator animator) {
                        // The icon and the dismiss timer both start when the entrance ends, so the
                        // 1680 ms hold counts from that moment.
                        lottieAnimationView.setVisibility(View.VISIBLE);
                        lottieAnimationView.playAnimation();
                        ToastUtils.dismissAfterDelay(toast, ll_bg);
                    }

                    @Override public void onAnimationCancel(Animator animator) {

                    }

                    @Override public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        });
    }

    /**
     * 显示短时Toast
     *
     * @param resId 字符串资源
     */
    public static void showToastRes(Context context, int resId) {
        // The context must be non-null here, since the string is resolved before
        // showToastWithDuration's null check.
        showToast(context, context.getString(resId));
    }

    /**
     * 显示短时Toast
     *
     * @param text toast文本
     */
    public static void showToast(Context context, String text) {
        showToastWithDuration(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * 显示Toast
     *
     * @param text toast文本
     * @param duration toast持续时长
     */
    public static void showToastWithDuration(final Context context, final String text, final int duration) {
        if (context == null) {
            return;
        }
        // Null or empty text shows nothing; showLottieToast has no such check.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if(context instanceof Activity) {
            Activity activity = (Activity)context;
            if(activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override public void run() {
                Context applicationContext = context.getApplicationContext();
                final Toast toast = new Toast(applicationContext);
                View toastLayout = LayoutInflater.from(applicationContext).inflate(R.layout.toast_text, null);
                final TextView toastTv = toastLayout.findViewById(R.id.tv_tips);
                toastTv.setText(text);
                toast.setView(toastLayout);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // The duration is set on the Toast, but the fade-out from dismissAfterDelay still
                // cancels it after the same fixed timeline.
                toast.setDuration(duration);

                // Only the text view is animated here, unlike the Lottie path, which animates the
                // background container.
                playEnterAnimation(applicationContext, toastTv, new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animator) {
                        toast.show();
                    }

                    @Override public void onAnimationEnd(Animator animator) {
                        ToastUtils.dismissAfterDelay(toast, toastTv);
                    }

                    @Override public void onAnimationCancel(Animator animator) {

                    }

                    @Override public void onAnimationRepeat(Animator animator) {

                    }
                });
            }
        });
    }
}
