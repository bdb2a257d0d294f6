package com.rallebex.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.rallebex.jiyun.ad.Ads;
import com.rallebex.jiyun.ad.PangleAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Rewarded and interstitial ads: the MOCK dialogs, and the SDK path through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> calls = new ArrayList<>();

    private final Ads.Listener listener = new Ads.Listener() {
        @Override public void onReward() { calls.add("reward"); }
        @Override public void onDismissed() { calls.add("dismissed"); }
        @Override public void onFailed(String message) { calls.add("failed " + message); }
    };

    @Test
    public void mockRewardedPaysOnceAfterCountdown() {
        assertTrue(Ads.IS_MOCK);
        Ads.showRewarded(act, "dev", listener);
        Dialog d = ShadowDialog.getLatestDialog();
        TestSupport.seconds(4);
        assertTrue(d.isShowing());
        assertTrue(calls.isEmpty());
        assertEquals("1 秒后可领取抵扣金", TestSupport.text(d.getWindow().getDecorView(), "1 秒").getText().toString());
        TestSupport.seconds(3);
        assertFalse(d.isShowing());
        assertEquals("[reward, dismissed]", calls.toString());
    }

    @Test
    public void mockInterstitialClosesOnceOnSkip() {
        int[] closed = {0};
        Ads.showInterstitial(act, () -> closed[0]++);
        Dialog d = ShadowDialog.getLatestDialog();
        TestSupport.text(d.getWindow().getDecorView(), "跳过").performClick();
        assertFalse(d.isShowing());
        TestSupport.seconds(4);
        assertEquals(1, closed[0]);

        act.finish();
        Ads.showRewarded(act, "dev", listener);
        assertEquals("[failed 页面已关闭]", calls.toString());
    }

    @Test
    public void sdkPathRewardsOnceAndClosesOnceThroughStandIn() {
        PangleAd.init(act);
        assertTrue(PangleAd.isReady());
        PangleAd.showRewarded(act, "dev", listener);
        assertEquals("[reward, dismissed]", calls.toString());
        int[] closed = {0};
        PangleAd.showInterstitial(act, () -> closed[0]++);
        assertEquals(1, closed[0]);
    }
}
