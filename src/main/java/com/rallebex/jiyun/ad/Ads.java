/*
 * Sends ad requests for an Activity either to PangleAd, when AdConfig reports a complete setup, or
 * to a local full-screen Dialog that imitates the ad with a countdown. A main-looper Handler
 * drives that countdown. Rewarded flows report through Listener: a finished local countdown calls
 * onReward and then onDismissed. Interstitial flows report through a single Runnable, which runs
 * once however the ad ends. Both entry points first turn away a null or finishing Activity, so no
 * Dialog is attached to a dead window.
 */
package com.rallebex.jiyun.ad;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallebex.jiyun.util.Ui;

/**
 * 广告调度入口：统一对外接口。已配置穿山甲时走真实广告；
 * MOCK 模式（未配置）走本地占位弹窗。
 * 供抵扣金等场景弹出激励视频，激励视频放完即到账（回调 onReward）。
 */
public class Ads {

    /**
     * Every countdown tick is posted to the main looper, where the Dialog and its TextViews may be
     * updated.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /** 是否处于 MOCK 模式（未配置，本地占位弹窗，不调用真实 SDK） */
    public static final boolean IS_MOCK = !AdConfig.isConfigured();

    private Ads() {
    }

    /** 广告结果回调 */
    public interface Listener {
        /** 放完达标，可以发放奖励（到账） */
        void onReward();

        /** 广告已关闭 */
        void onDismissed();

        /** 加载/播放失败，附提示文案 */
        void onFailed(String message);
    }

    /**
     * 弹出激励广告。
     *
     * @param act      当前页面 Activity（弹窗 / SDK 上下文）
     * @param userId   作为 MediaExtra 传给 SDK
     * @param listener 放完回调 onReward；关闭回调 onDismissed
     */
    public static void showRewarded(Activity act, String userId, Listener listener) {
        // A finishing Activity cannot host a Dialog, so the request fails at once with a message
        // and no callback other than onFailed is sent.
        if (act == null || act.isFinishing()) {
            if (listener != null) {
                listener.onFailed("页面已关闭");
            }
            return;
        }
        // Real-SDK path: from here on, every Listener callback comes from PangleAd.showRewarded
        // and its SDK listeners.
        if (!IS_MOCK) {
            PangleAd.showRewarded(act, userId, listener);
            return;
        }

        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back presses cannot close the placeholder early; the countdown is the
        // only way it closes, and it always grants the reward.
        dialog.setCancelable(false);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#FF0E0E11"));

        TextView tag = new TextView(act);
        tag.setText("广告");
        tag.setTextSize(11);
        tag.setTextColor(Color.parseColor("#99FFFFFF"));
        tag.setPadding(Ui.dp(act, 8), Ui.dp(act, 3), Ui.dp(act, 8), Ui.dp(act, 3));
        tag.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.gravity = Gravity.CENTER_HORIZONTAL;
        tag.setLayoutParams(tp);
        root.addView(tag);

        TextView title = new TextView(act);
        title.setText("激励视频");
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = Ui.dp(act, 14);
        title.setLayoutParams(titleLp);
        root.addView(title);

        TextView sub = new TextView(act);
        sub.setText("这里是广告展示位\n接入广告平台后，这里播放真实广告");
        sub.setTextSize(12);
        sub.setGravity(Gravity.CENTER);
        sub.setTextColor(Color.parseColor("#B8B8C0"));
        sub.setLineSpacing(Ui.dp(act, 4), 1.0f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = Ui.dp(act, 10);
        sub.setLayoutParams(subLp);
        root.addView(sub);

        // 倒计时提示（5 秒达成，模拟真实激励广告时长）
        final TextView countdown = new TextView(act);
        countdown.setText("5 秒后可领取抵扣金");
        countdown.setTextSize(13);
        countdown.setTextColor(Color.parseColor("#FFC53D"));
        LinearLayout.LayoutParams cdLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cdLp.topMargin = Ui.dp(act, 26);
        countdown.setLayoutParams(cdLp);
        root.addView(countdown);

        dialog.setContentView(root);
        // getWindow can return null, hence the guard. The transparent background and MATCH_PARENT
        // size make the dialog cover the screen like a full-screen ad.
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            win.setGravity(Gravity.FILL);
        }
        // Shown before the first tick is posted, because each tick stops the chain when the dialog
        // is not showing.
        dialog.show();

        // 5 秒达成：触发奖励 + 自动关闭（模拟真实激励回调）
        final int[] remain = {5};
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // If the dialog is no longer showing, the chain ends here without onReward or
                // onDismissed and without posting another tick.
                if (!dialog.isShowing()) {
                    return;
                }
                remain[0]--;
                if (remain[0] <= 0) {
                    // Dismiss failures are swallowed so that the listener is still told about the
                    // reward.
                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    if (listener != null) {
                        // onReward always comes before onDismissed here, so a caller can credit
                        // the reward before it reacts to the close.
                        listener.onReward();
                        listener.onDismissed();
                    }
                } else {
                    countdown.setText(remain[0] + " 秒后可领取抵扣金");
                    // Each tick posts at most one successor, so only one countdown chain runs for
                    // each dialog.
                    HANDLER.postDelayed(this, 1000L);
                }
            }
        };
        HANDLER.postDelayed(tick, 1000L);
    }

    /**
     * 弹出插屏广告。已接入穿山甲且配置插屏位时走真实插屏；否则 MOCK 占位。
     * 可跳过（点按钮）；播放结束或跳过后回调 onClosed。
     */
    public static void showInterstitial(Activity act, Runnable onClosed) {
        // Without a usable Activity the caller is still released through onClosed, so a flow that
        // waits on the interstitial goes on.
        if (act == null || act.isFinishing()) {
            if (onClosed != null) {
                onClosed.run();
            }
            return;
        }
        // A real interstitial needs both the base setup and its own slot. A configured app without
        // an interstitial slot still gets the placeholder.
        if (!IS_MOCK && AdConfig.hasInterstitial()) {
            PangleAd.showInterstitial(act, onClosed);
            return;
        }

        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable: the skip button and the timer, both of which go through finish, are the
        // only ways to close it.
        dialog.setCancelable(false);

        FrameLayout root = new FrameLayout(act);
        root.setBackgroundColor(Color.parseColor("#FF0E0E11"));

        LinearLayout mid = new LinearLayout(act);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setGravity(Gravity.CENTER);
        mid.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView tag = new TextView(act);
        tag.setText("插屏广告位");
        tag.setTextSize(11);
        tag.setTextColor(Color.parseColor("#99FFFFFF"));
        tag.setPadding(Ui.dp(act, 8), Ui.dp(act, 3), Ui.dp(act, 8), Ui.dp(act, 3));
        tag.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tp.gravity = Gravity.CENTER_HORIZONTAL;
        tag.setLayoutParams(tp);
        mid.addView(tag);

        TextView title = new TextView(act);
        title.setText("广告展示中");
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = Ui.dp(act, 10);
        title.setLayoutParams(titleLp);
        mid.addView(title);

        TextView sub = new TextView(act);
        sub.setText("广告由第三方广告平台提供");
        sub.setTextSize(12);
        sub.setTextColor(Color.parseColor("#B8B8C0"));
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = Ui.dp(act, 8);
        sub.setLayoutParams(subLp);
        mid.addView(sub);

        root.addView(mid);

        // 右上角跳过按钮
        final TextView skip = new TextView(act);
        skip.setText("跳过 3");
        skip.setTextSize(12);
        skip.setTextColor(Color.parseColor("#CCFFFFFF"));
        skip.setPadding(Ui.dp(act, 12), Ui.dp(act, 6), Ui.dp(act, 12), Ui.dp(act, 6));
        skip.setBackgroundColor(Color.parseColor("#44FFFFFF"));
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.gravity = Gravity.TOP | Gravity.END;
        int pad = Ui.dp(act, 16);
        // The top margin adds another 16 dp to the shared padding, so it is twice the side and
        // bottom margins.
        sp.setMargins(pad, Ui.dp(act, 16) + pad, pad, pad);
        skip.setLayoutParams(sp);
        root.addView(skip);

        dialog.setContentView(root);
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            win.setGravity(Gravity.FILL);
        }
        dialog.show();

        // 3 秒后自动关闭，也可随时跳过；关闭后只回调一次
        final boolean[] closed = {false};
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                // Both the click and the Handler run on the main thread, so this check-then-set
                // cannot interleave.
                if (closed[0]) {
                    return;
                }
                closed[0] = true;
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
                if (onClosed != null) {
                    onClosed.run();
                }
            }
        };

        // Starts at 3 to match the "跳过 3" label. Ticks show 2 and then 1, and the third tick, at
        // about 3 s, calls finish.
        final int[] remain = {3};
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Ends the chain once it is closed or dismissed, so a skipped dialog leaves no
                // ticks still rescheduling themselves.
                if (closed[0] || !dialog.isShowing()) {
                    return;
                }
                remain[0]--;
                if (remain[0] <= 0) {
                    finish.run();
                } else {
                    skip.setText("跳过 " + remain[0]);
                    HANDLER.postDelayed(this, 1000L);
                }
            }
        };
        HANDLER.postDelayed(tick, 1000L);

        // The click handler shares finish with the timer, so the closed flag covers a tap at any
        // point in the countdown.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish.run();
            }
        });
    }
}
