package com.rallebex.jiyun;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallebex.jiyun.ad.Ads;
import com.rallebex.jiyun.data.CoinStore;
import com.rallebex.jiyun.data.OrderWatcher;
import com.rallebex.jiyun.data.ParcelStore;
import com.rallebex.jiyun.data.Prefs;
import com.rallebex.jiyun.tool.CouponActivity;
import com.rallebex.jiyun.tool.CustomerServiceActivity;
import com.rallebex.jiyun.tool.FreightActivity;
import com.rallebex.jiyun.tool.MyOrdersActivity;
import com.rallebex.jiyun.tool.OrderCreateActivity;
import com.rallebex.jiyun.tool.ShippingRequestActivity;
import com.rallebex.jiyun.tool.TrackActivity;
import com.rallebex.jiyun.tool.WebViewActivity;

/**
 * 启动页：首页（公告、查快递、工具卡片）与我的（抵扣金、看广告、兑换券、客服等）两个 Tab。
 */
public class MainActivity extends AppCompatActivity {

    private static final String NOTICE_TITLE = "年末仓库发货安排：12 月 28 日起截单提前至 16:00";
    private static final String NOTICE_URL = "https://www.shipping.example/";

    private static final String PRIVACY_TEXT = "我们重视你的隐私。\n\n"
            + "1. 为查询物流、提交寄件申请和提醒订单动态，本应用会把你填写的单号、收件信息和本机设备码发送到我们的服务器。\n"
            + "2. 查过的单号、抵扣金和兑换的券码只保存在本机。\n"
            + "3. 同意后才会初始化广告 SDK，广告平台可能收集设备信息用于广告投放。\n"
            + "4. 你可以随时联系客服删除与本机设备码关联的数据。";
    private static final String ABOUT_TEXT = "Rallebex 集运助手\n\n"
            + "运费估算、在线寄件、订单提醒、物流查询，一站搞定国际集运。\n"
            + "看广告攒抵扣金，可兑换运费券，下单时交给客服核销。";

    private View pageHome, pageMine;
    private TextView tvBalance, tvParcels, tvOrdersSub;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pageHome = findViewById(R.id.page_home);
        pageMine = findViewById(R.id.page_mine);
        tvBalance = findViewById(R.id.tv_wallet_balance);
        tvParcels = findViewById(R.id.tv_parcels_count);
        tvOrdersSub = findViewById(R.id.tv_orders_sub);

        findViewById(R.id.nav_home).setOnClickListener(v -> selectTab(true));
        findViewById(R.id.nav_mine).setOnClickListener(v -> selectTab(false));
        selectTab(true);

        ((TextView) findViewById(R.id.tv_notice_title)).setText(NOTICE_TITLE);
        findViewById(R.id.notice_bar).setOnClickListener(v -> {
            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("url", NOTICE_URL);
            i.putExtra("title", NOTICE_TITLE);
            startActivity(i);
        });

        findViewById(R.id.btn_track).setOnClickListener(v -> track());
        findViewById(R.id.card_parcels).setOnClickListener(v -> {
            if (ParcelStore.count(this) == 0) {
                Toast.makeText(this, R.string.parcels_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            openTrack(TextUtils.join(",", ParcelStore.list(this)));
        });
        open(R.id.card_freight, FreightActivity.class);
        open(R.id.card_ship, OrderCreateActivity.class);
        open(R.id.card_orders, MyOrdersActivity.class);
        open(R.id.row_coupon, CouponActivity.class);
        open(R.id.row_shipreq, ShippingRequestActivity.class);
        open(R.id.row_service, CustomerServiceActivity.class);
        findViewById(R.id.row_watch_ad).setOnClickListener(v -> watchAd());
        findViewById(R.id.row_privacy).setOnClickListener(v -> showText(getString(R.string.mine_privacy), PRIVACY_TEXT));
        findViewById(R.id.row_about).setOnClickListener(v -> showText(getString(R.string.mine_about), ABOUT_TEXT));

        if (Prefs.get(this).isPrivacyAccepted()) {
            startServices();
        } else {
            askPrivacy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        tvBalance.setText(String.valueOf(CoinStore.get(this).balance()));
        tvParcels.setText(String.valueOf(ParcelStore.count(this)));
        tvOrdersSub.setText(TextUtils.isEmpty(OrderWatcher.token(this))
                ? R.string.my_orders_desc : R.string.my_orders_bound);
    }

    private void askPrivacy() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.mine_privacy)
                .setMessage(PRIVACY_TEXT)
                .setCancelable(false)
                .setPositiveButton("同意", (d, w) -> {
                    Prefs.get(this).acceptPrivacy();
                    startServices();
                })
                // Without consent the app does not run.
                .setNegativeButton("不同意", (d, w) -> finish())
                .show();
    }

    private void startServices() {
        RallebexApplication.initAdsIfAllowed(this);
        OrderWatcher.start(this);
    }

    private void selectTab(boolean home) {
        pageHome.setVisibility(home ? View.VISIBLE : View.GONE);
        pageMine.setVisibility(home ? View.GONE : View.VISIBLE);
        tint(R.id.iv_nav_home, R.id.tv_nav_home, home);
        tint(R.id.iv_nav_mine, R.id.tv_nav_mine, !home);
    }

    private void tint(int iconId, int labelId, boolean selected) {
        int color = getResources().getColor(selected ? R.color.primary : R.color.text_tertiary, getTheme());
        ((ImageView) findViewById(iconId)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((TextView) findViewById(labelId)).setTextColor(color);
    }

    private void track() {
        EditText et = findViewById(R.id.et_track);
        String number = et.getText().toString().trim();
        if (number.isEmpty()) {
            Toast.makeText(this, R.string.home_track_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        ParcelStore.add(this, number);
        openTrack(number);
    }

    private void openTrack(String orderIds) {
        Intent i = new Intent(this, TrackActivity.class);
        i.putExtra("orderids", orderIds);
        startActivity(i);
    }

    private void open(int viewId, Class<?> screen) {
        findViewById(viewId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    private void watchAd() {
        final CoinStore coins = CoinStore.get(this);
        if (!coins.canWatchAd()) {
            Toast.makeText(this, "今天的广告次数已用完，明天再来吧", Toast.LENGTH_SHORT).show();
            return;
        }
        Ads.showRewarded(this, OrderWatcher.deviceId(this), new Ads.Listener() {
            @Override
            public void onReward() {
                coins.add(CoinStore.AD_REWARD, "看广告");
                coins.markAdWatched();
                tvBalance.setText(String.valueOf(coins.balance()));
                Toast.makeText(MainActivity.this, "抵扣金 +" + CoinStore.AD_REWARD, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDismissed() {
            }

            @Override
            public void onFailed(String message) {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showText(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton("知道了", null).show();
    }
}
