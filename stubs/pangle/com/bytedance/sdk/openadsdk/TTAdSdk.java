/*
 * Stand-in for the Pangle ad SDK, which no package registry serves: only the members that
 * com.rallebex.jiyun.ad.PangleAd calls. No ads are fetched; a load hands back an ad at once.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdSdk {

    private static TTAdConfig config;

    private TTAdSdk() {
    }

    public interface Callback {
        void success();

        void fail(int code, String msg);
    }

    public static boolean init(Context context, TTAdConfig adConfig) {
        config = adConfig;
        return true;
    }

    /** Reports success once init has been given an app id. */
    public static void start(Callback callback) {
        if (config == null || config.appId == null || config.appId.isEmpty()) {
            callback.fail(4000, "init has not been called with an app id");
        } else {
            callback.success();
        }
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }
}
