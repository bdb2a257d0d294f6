/*
 * Stand-in for the Pangle ad SDK, which no package registry serves: only the members that
 * com.rallebex.jiyun.ad.PangleAd calls. No ads are fetched; a load hands back an ad at once.
 */
package com.bytedance.sdk.openadsdk;

public final class AdSlot {

    final String rewardName;
    final int rewardAmount;

    private AdSlot(Builder b) {
        rewardName = b.rewardName;
        rewardAmount = b.rewardAmount;
    }

    public static class Builder {
        private String rewardName = "";
        private int rewardAmount;

        public Builder setCodeId(String codeId) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setRewardName(String name) {
            rewardName = name;
            return this;
        }

        public Builder setRewardAmount(int amount) {
            rewardAmount = amount;
            return this;
        }

        public Builder setMediaExtra(String extra) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
