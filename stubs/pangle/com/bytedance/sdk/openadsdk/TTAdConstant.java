/*
 * Stand-in for the Pangle ad SDK, which no package registry serves: only the members that
 * com.rallebex.jiyun.ad.PangleAd calls. No ads are fetched; a load hands back an ad at once.
 */
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {
    int HORIZONTAL = 2;
    int VERTICAL = 1;
}
