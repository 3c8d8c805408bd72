/*
 * Drives shared UI parts inside real activities under Robolectric. Covered are LaunchWechatApp's
 * action bar and leave dialog, CommonDialog, the two loading dialogs, ToastUtils toasts,
 * BaseRecyclerAdapter as used by CountryCodeActivity's list, and BaseLazyLoadFragment. Most tests
 * are hosted by a CountryCodeActivity taken through its full lifecycle with setup(). Several
 * checks depend on a finishing activity: once finish() has been called, the dialogs are expected
 * to neither show nor dismiss. Toast checks idle the main looper first, because posted work runs
 * only then.
 */
package com.zenvetia.core.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.melsanor.piappleeng.AppTest;
import com.melsanor.piappleeng.R;
import com.zenvetia.app.ui.launching.CountryCodeActivity;
import com.zenvetia.core.ui.LaunchWechatApp;
import com.zenvetia.core.ui.loading.LoadingDialog;
import com.zenvetia.core.ui.loading.LoadingDialog2;
import com.zenvetia.core.utils.CommonDialog;
import com.zenvetia.core.utils.ToastUtils;
import com.zenvetia.core.utils.TwoButtonDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SharedUiPartsTest extends AppTest {
    private static String text(View root, int id) {
        // Returning a plain String lets text rendered from HTML compare equal to an ordinary
        // string.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static CountryCodeActivity screen() {
        // setup() runs create, start, resume and visible, so dialogs can be shown on the returned
        // activity.
        return Robolectric.buildActivity(CountryCodeActivity.class).setup().get();
    }

    @Test
    public void actionBarAndLeaveDialogOfTheMiniProgramScreen() {
        LaunchWechatApp page = Robolectric.buildActivity(LaunchWechatApp.class,
                LaunchWechatApp.Companion.createIntent(RuntimeEnvironment.getApplication(), "gh_1", "pages/index")).setup().get();
        View bar = page.getSupportActionBar().getCustomView();
        assertEquals("跳转中", text(bar, R.id.actionbarTitle));
        // The leave dialog is already showing once setup returns, so it is the latest dialog
        // Robolectric recorded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TwoButtonDialog && dialog.isShowing());
        assertEquals("即将离开示例学堂APP\n打开小程序，设置微信提醒", text(dialog.getWindow().getDecorView(), R.id.message_view));
        // Confirming closes the dialog and finishes the screen.
        dialog.findViewById(R.id.positive_button).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(page.isFinishing());

        // A second screen, with an empty path, checks that the custom back button also finishes
        // it.
        page = Robolectric.buildActivity(LaunchWechatApp.class,
                LaunchWechatApp.Companion.createIntent(RuntimeEnvironment.getApplication(), "gh_1", "")).setup().get();
        page.getSupportActionBar().getCustomView().findViewById(R.id.actionbarButtonBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void commonDialogShowsItsTextsAndRefusesAFinishingActivity() {
        CountryCodeActivity activity = screen();
        List<View> clicks = new ArrayList<>();
        // The message is rendered as HTML, so the b tags vanish and only their text remains.
        CommonDialog plain = new CommonDialog.Builder(activity).setMessage("<b>确认</b>退出？").setNegativeText("否")
                .setNegativeListener(clicks::add).build();
        plain.show();
        // With no title and no positive text, the title, the positive button and the divider
        // between the buttons are all hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.title_view).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.positive_button).getVisibility());
        assertEquals(View.GONE, plain.findViewById(R.id.button_divider).getVisibility());
        assertEquals("确认退出？", text(plain.getWindow().getDecorView(), R.id.message_view));
        // The click dismisses the dialog and calls the negative listener exactly once with the
        // clicked view.
        plain.findViewById(R.id.negative_button).performClick();
        assertFalse(plain.isShowing());
        assertEquals(1, clicks.size());

        CommonDialog titled = new CommonDialog.Builder(activity).setTitle("提示").setMessage("m").setPositiveText("好").build();
        titled.show();
        assertEquals("提示", text(titled.getWindow().getDecorView(), R.id.title_view));
        titled.findViewById(R.id.positive_button).performClick();
        assertFalse(titled.isShowing());
        // Shown again and then the activity is finished. The positive click no longer dismisses,
        // so the dialog stays showing.
        titled.show();
        activity.finish();
        titled.findViewById(R.id.positive_button).performClick();
        assertTrue(titled.isShowing());
    }

    @Test
    public void loadingDialogsAnimateAndRefuseAFinishingActivity() {
        CountryCodeActivity activity = screen();
        // showLoading shows a LoadingDialog2 whose loading view background is a frame animation,
        // running while the dialog is shown.
        activity.showLoading();
        Dialog frames = ShadowDialog.getLatestDialog();
        assertTrue(frames instanceof LoadingDialog2 && frames.isShowing());
        AnimationDrawable animation = (AnimationDrawable) frames.findViewById(R.id.loading_view).getBackground();
        assertTrue(animation.isRunning());
        // hideLoading both dismisses the dialog and stops its animation.
        activity.hideLoading();
        assertFalse(frames.isShowing());
        assertFalse(animation.isRunning());

        LoadingDialog lottie = new LoadingDialog(activity);
        lottie.show();
        activity.finish();
        // After finish, dismiss is refused and the dialog stays showing.
        lottie.dismiss();
        assertTrue(lottie.isShowing());
        LoadingDialog2 late = new LoadingDialog2(activity);
        // A dialog created after finish refuses to show at all.
        late.show();
        assertFalse(late.isShowing());
        // A new LoadingDialog refuses to show as well, so the latest dialog is still the earlier
        // one.
        new LoadingDialog(activity).show();
        assertSame(lottie, ShadowDialog.getLatestDialog());
    }

    @Test
    public void toastsShowTextAndAnimatedIcons() {
        CountryCodeActivity activity = screen();
        ToastUtils.showToast(activity, "已保存");
        // An empty message shows no toast, so only one toast is counted.
        ToastUtils.showToast(activity, "");
        // Toasts are posted to the main looper, and idle runs them before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("已保存", text(ShadowToast.getLatestToast().getView(), R.id.tv_tips));

        ToastUtils.showWarning(activity, "请检查手机号");
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("请检查手机号", text(toast.getView(), R.id.tv_tips));
        // Robolectric runs animations at once: the icon shows when the slide-in ends, the toast goes ~2 s later.
        assertEquals(View.VISIBLE, toast.getView().findViewById(R.id.lav_toast).getVisibility());
        assertFalse(shadowOf(toast).isCancelled());
        // Advancing the main looper clock 3 s lets the delayed cancel run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(toast).isCancelled());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void recyclerAdapterBindsDataRowsAndPicksACountry() {
        CountryCodeActivity activity = screen();
        RecyclerView list = activity.findViewById(R.id.rv);
        // Polls until the list has its adapter, since it is not checked right after setup.
        waitFor(() -> list.getAdapter() != null);
        BaseRecyclerAdapter<RecyclerView.ViewHolder> adapter = (BaseRecyclerAdapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A single holder, created for the view type of position 0, is bound twice to check both
        // ends of the list.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(0));
        // The last row hides its divider line, while other rows show it.
        adapter.onBindViewHolder(holder, adapter.getItemCount() - 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.line).getVisibility());
        adapter.onBindViewHolder(holder, 1);
        assertEquals("中国香港", text(holder.itemView, R.id.tv_country));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.line).getVisibility());

        // Clicking a row finishes with RESULT_OK and the row's values as the short and tel extras.
        holder.itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("HK", shadowOf(activity).getResultIntent().getStringExtra("short"));
        assertEquals("852", shadowOf(activity).getResultIntent().getStringExtra("tel"));
    }

    public static class LazyFragment extends BaseLazyLoadFragment {
        /**
         * Counts onLazyLoad calls so the test sees when the base class decides to load.
         */
        int loads;

        @Override
        protected void onLazyLoad() {
            loads++;
        }
    }

    @Test
    public void lazyLoadWaitsUntilVisibleAndResumed() {
        ActivityController<CountryCodeActivity> screen = Robolectric.buildActivity(CountryCodeActivity.class).setup();
        CountryCodeActivity activity = screen.get();
        LazyFragment early = new LazyFragment(), hidden = new LazyFragment();
        // early is marked visible before it is attached. hidden is attached without any hint.
        early.setUserVisibleHint(true);
        assertEquals(0, early.loads);
        // commitNow attaches both at once. Only early loads, because it was already marked
        // visible.
        activity.getSupportFragmentManager().beginTransaction().add(early, "early").add(hidden, "hidden").commitNow();
        assertEquals(1, early.loads);
        assertEquals(0, hidden.loads);
        // Becoming visible while the screen is resumed loads hidden once.
        hidden.setUserVisibleHint(true);
        assertEquals(1, hidden.loads);
        hidden.setUserVisibleHint(false);
        // Hidden, paused, then shown again: the count stays 1 while the screen is paused.
        screen.pause();
        hidden.setUserVisibleHint(true);
        assertEquals(1, hidden.loads);
    }
}
