/*
 * Holds the ad SDK app ID and slot IDs and works out from them whether real ads can run. Rewarded
 * video needs a non-blank app ID that is not the placeholder, plus a reward slot. Interstitials
 * also need their own slot.
 */
package com.rallebex.jiyun.ad;

/** 穿山甲广告配置 */
public final class AdConfig {

    private AdConfig() {
    }

    /** 穿山甲应用 AppID */
    public static final String APP_ID = "YOUR_PANGLE_APP_ID";

    /** 激励视频广告位 ID（CodeId）。未配置则按 MOCK 模式走占位弹窗 */
    public static final String SLOT_REWARD = "";

    /** 插屏广告位 ID（CodeId）。未配置则插屏走占位弹窗 */
    public static final String SLOT_INTERSTITIAL = "";

    /** 占位 AppID，视为未配置 */
    private static final String PLACEHOLDER_APP_ID = "0000000";

    /** 基础配置是否齐备（AppID 与激励视频位） */
    public static boolean isConfigured() {
        return !APP_ID.trim().isEmpty() && !PLACEHOLDER_APP_ID.equals(APP_ID.trim())
                && !SLOT_REWARD.trim().isEmpty();
    }

    /** 是否已配置插屏位 */
    public static boolean hasInterstitial() {
        return isConfigured() && !SLOT_INTERSTITIAL.trim().isEmpty();
    }
}
