/*
 * Stand-in for the Pangle ad SDK, which no package registry serves: only the members that
 * com.rallebex.jiyun.ad.PangleAd calls. No ads are fetched; a load hands back an ad at once.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {

    /** The loader hands each slot straight back as a loaded ad. */
    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
                TTRewardVideoAd ad = new TTRewardVideoAd(slot);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached(ad);
            }

            @Override
            public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
                TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
                listener.onFullScreenVideoAdLoad(ad);
                listener.onFullScreenVideoCached(ad);
            }
        };
    }
}
