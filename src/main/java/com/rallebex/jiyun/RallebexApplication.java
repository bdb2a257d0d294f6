/*
 * Application class with a static gate that calls PangleAd.init only when AdConfig reports ads
 * configured and the stored privacy consent is accepted; onCreate does no ad setup.
 */
package com.rallebex.jiyun;

import android.app.Application;
import android.content.Context;

import com.rallebex.jiyun.ad.AdConfig;
import com.rallebex.jiyun.ad.PangleAd;
import com.rallebex.jiyun.data.Prefs;

public class RallebexApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 若已配置广告且用户已同意隐私政策，初始化穿山甲。
     */
    public static void initAdsIfAllowed(Context context) {
        if (!AdConfig.isConfigured()) return;
        // The application context, not the caller's, is passed to Prefs and PangleAd.
        Context app = context.getApplicationContext();
        if (!Prefs.get(app).isPrivacyAccepted()) return;
        PangleAd.init(app);
    }
}
