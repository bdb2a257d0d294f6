/*
 * Stand-in for the Pangle ad SDK, which no package registry serves: only the members that
 * com.rallebex.jiyun.ad.PangleAd calls. No ads are fetched; a load hands back an ad at once.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public final class TTFullScreenVideoAd {

    private FullScreenVideoAdInteractionListener listener;

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) {
        listener = l;
    }

    /** Plays through at once: show, completion, close. */
    public void showFullScreenVideoAd(Activity activity) {
        if (listener == null) return;
        listener.onAdShow();
        listener.onVideoComplete();
        listener.onAdClose();
    }
}
