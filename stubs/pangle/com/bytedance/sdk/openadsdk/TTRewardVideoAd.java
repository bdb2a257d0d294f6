/*
 * Stand-in for the Pangle ad SDK, which no package registry serves: only the members that
 * com.rallebex.jiyun.ad.PangleAd calls. No ads are fetched; a load hands back an ad at once.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;

public final class TTRewardVideoAd {

    private final AdSlot slot;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(AdSlot slot) {
        this.slot = slot;
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode,
                            String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    /** Plays through at once: show, completion, the slot's reward, close. */
    public void showRewardVideoAd(Activity activity) {
        if (listener == null) return;
        listener.onAdShow();
        listener.onVideoComplete();
        listener.onRewardVerify(true, slot.rewardAmount, slot.rewardName, 0, "");
        Bundle extra = new Bundle();
        extra.putString("reward_name", slot.rewardName);
        extra.putInt("reward_amount", slot.rewardAmount);
        listener.onRewardArrived(true, 0, extra);
        listener.onAdClose();
    }
}
