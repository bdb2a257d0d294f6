/*
 * Stand-in for the Pangle ad SDK, which no package registry serves: only the members that
 * com.rallebex.jiyun.ad.PangleAd calls. No ads are fetched; a load hands back an ad at once.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {

    void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener);

    void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener);

    interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }
}
