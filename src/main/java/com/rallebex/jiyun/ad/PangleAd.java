/*
 * Wraps TTAdSdk. init configures and starts the SDK and keeps a shared TTAdNative loader in static
 * volatile fields. showRewarded and showInterstitial build an AdSlot from AdConfig, load an ad
 * asynchronously and show it on the given Activity once it loads. Both get the loader through
 * ensureNative, which can create it lazily even before start has reported success. Rewarded
 * results are mapped onto Ads.Listener, with the two SDK reward callbacks merged into one
 * onReward. Every interstitial outcome ends in a single run of onClosed.
 */
package com.rallebex.jiyun.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.rallebex.jiyun.data.CoinStore;

/**
 * 穿山甲广告：SDK 初始化，激励视频与插屏（全屏视频）的加载与展示。
 */
public final class PangleAd {

    private static final String TAG = "DemoAd";

    /**
     * Written from the SDK start callback and read by later calls, hence volatile.
     */
    private static volatile boolean sdkReady = false;
    private static volatile boolean startFailed = false;
    private static volatile TTAdNative adNative;

    private PangleAd() {
    }

    /** 写入配置并启动 SDK；已就绪或启动失败过则不再重复 */
    public static void init(Context ctx) {
        // Once start has succeeded or failed, later calls return here; a failed start is never
        // retried by init.
        if (sdkReady || startFailed) {
            return;
        }
        // The application context is used so the SDK and the loader do not hold on to the Activity
        // that called init.
        final Context app = ctx.getApplicationContext();
        // The SDK must be initialized with its config before start is called below.
        TTAdSdk.init(app, new TTAdConfig.Builder()
                .appId(AdConfig.APP_ID)
                .appName("示例应用")
                .useMediation(false)
                .allowShowNotify(true)
                .debug(false)
                .build());
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override
            public void success() {
                sdkReady = true;
                startFailed = false;
                // The loader is created only after start succeeds, unless ensureNative has already
                // made one on demand.
                adNative = TTAdSdk.getAdManager().createAdNative(app);
                Log.i(TAG, "穿山甲 SDK 就绪，AppID=" + AdConfig.APP_ID);
            }

            @Override
            public void fail(int code, String msg) {
                startFailed = true;
                sdkReady = false;
                Log.e(TAG, "穿山甲 SDK 启动失败 code=" + code + " msg=" + msg);
            }
        });
    }

    /** SDK 是否已就绪 */
    public static boolean isReady() {
        // Both must hold: start has succeeded and a loader exists.
        return sdkReady && adNative != null;
    }

    /**
     * Returns the shared loader, creating it from the application context if there is none.
     * Anything thrown by getAdManager or createAdNative is logged and gives null, which both show
     * methods treat as "not ready". It does not check sdkReady.
     */
    private static TTAdNative ensureNative(Context ctx) {
        if (adNative != null) {
            return adNative;
        }
        try {
            adNative = TTAdSdk.getAdManager().createAdNative(ctx.getApplicationContext());
        } catch (Throwable t) {
            Log.w(TAG, "createAdNative 失败：" + t);
        }
        return adNative;
    }

    /** 展示激励视频。奖励达成回调 onReward，关闭回调 onDismissed，失败回调 onFailed */
    public static void showRewarded(final Activity act, final String userId, final Ads.Listener listener) {
        // A null loader ends the request with onFailed; nothing is loaded.
        final TTAdNative loader = ensureNative(act);
        if (loader == null) {
            if (listener != null) {
                listener.onFailed("广告 SDK 尚未就绪，请稍后重试");
            }
            return;
        }
        // The slot carries reward name "抵扣金" and the amount an ad credits. userId is passed as
        // the media extra.
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(AdConfig.SLOT_REWARD)
                .setSupportDeepLink(true)
                .setOrientation(TTAdConstant.VERTICAL)
                .setRewardName("抵扣金")
                .setRewardAmount(CoinStore.AD_REWARD)
                .setMediaExtra(userId)
                .build();
        // Loading is asynchronous: the listener gets either onError or the loaded ad, and the ad
        // is shown only after that.
        loader.loadRewardVideoAd(slot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.w(TAG, "激励视频加载失败 " + code + " " + message);
                if (listener != null) {
                    listener.onFailed(message);
                }
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // A successful load with no ad object is reported as a failure, just like a load
                // error.
                if (ad == null) {
                    if (listener != null) {
                        listener.onFailed("广告对象为空");
                    }
                    return;
                }
                // 两个奖励回调都可能触发，只发放一次
                final boolean[] rewarded = {false};
                // The rewarded flag belongs to this loaded ad, so each showRewarded call can grant
                // at most one reward.
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                        // Unlike the local dialog, onDismissed can arrive without any onReward
                        // before it, for example after a skip.
                        if (listener != null) {
                            listener.onDismissed();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onVideoError() {
                        // Sending onFailed here does not detach the listener, so onAdClose can
                        // still deliver onDismissed later.
                        if (listener != null) {
                            listener.onFailed("视频播放出错");
                        }
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName,
                                               int errorCode, String errorMsg) {
                        // Rewards only when the SDK verifies the reward. rewardAmount is ignored,
                        // so the amount credited is up to the listener and not the reported value.
                        if (rewardVerify && !rewarded[0]) {
                            rewarded[0] = true;
                            if (listener != null) {
                                listener.onReward();
                            }
                        }
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                        if (isRewardValid && !rewarded[0]) {
                            rewarded[0] = true;
                            if (listener != null) {
                                listener.onReward();
                            }
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                        // Runs whatever the rewarded flag says, so a skip after a reward was
                        // granted still reports onFailed.
                        if (listener != null) {
                            listener.onFailed("已跳过，未获得奖励");
                        }
                    }
                });
                // Shown on the Activity passed to showRewarded, which the load callback keeps a
                // reference to until it runs.
                ad.showRewardVideoAd(act);
            }

            // The ad is shown from onRewardVideoAdLoad, so the cache notifications need no action.
            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
            }
        });
    }

    /** 展示插屏广告（全屏视频）。播完/关闭/跳过/失败都回调 onClosed */
    public static void showInterstitial(final Activity act, final Runnable onClosed) {
        // With no loader the caller is released straight away through onClosed, and no failure is
        // reported.
        final TTAdNative loader = ensureNative(act);
        if (loader == null) {
            if (onClosed != null) {
                onClosed.run();
            }
            return;
        }
        // Asks for 600 x 400 for both the image and the express view.
        AdSlot slot = new AdSlot.Builder()
                .setCodeId(AdConfig.SLOT_INTERSTITIAL)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(600, 400)
                .setExpressViewAcceptedSize(600f, 400f)
                .build();
        loader.loadFullScreenVideoAd(slot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Load errors are only logged; the caller sees them as an ordinary close.
                Log.w(TAG, "插屏加载失败 " + code + " " + message);
                if (onClosed != null) {
                    onClosed.run();
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                if (ad == null) {
                    if (onClosed != null) {
                        onClosed.run();
                    }
                    return;
                }
                // 播完、跳过、关闭都可能触发，只回调一次
                final boolean[] closed = {false};
                // Whichever of close, complete or skip fires first runs onClosed. Because
                // onVideoComplete counts, onClosed can run while the finished ad is still on
                // screen.
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdVideoBarClick() {
                    }

                    @Override
                    public void onAdClose() {
                        if (!closed[0]) {
                            closed[0] = true;
                            if (onClosed != null) {
                                onClosed.run();
                            }
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        if (!closed[0]) {
                            closed[0] = true;
                            if (onClosed != null) {
                                onClosed.run();
                            }
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                        if (!closed[0]) {
                            closed[0] = true;
                            if (onClosed != null) {
                                onClosed.run();
                            }
                        }
                    }
                });
                // Shown on the Activity passed to showInterstitial, once the load callback
                // delivers a non-null ad.
                ad.showFullScreenVideoAd(act);
            }

            // The ad is shown from onFullScreenVideoAdLoad, so neither cache callback needs to
            // act.
            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
            }
        });
    }
}
