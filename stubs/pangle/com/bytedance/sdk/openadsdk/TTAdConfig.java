/*
 * Stand-in for the Pangle ad SDK, which no package registry serves: only the members that
 * com.rallebex.jiyun.ad.PangleAd calls. No ads are fetched; a load hands back an ad at once.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdConfig {

    final String appId;

    private TTAdConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder useMediation(boolean useMediation) {
            return this;
        }

        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TTAdConfig build() {
            return new TTAdConfig(appId);
        }
    }
}
