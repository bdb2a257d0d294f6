/*
 * Builds a customer-service screen entirely in code: onCreate sets as content the ScrollView that
 * buildUi returns, which holds a vertical column of labels and tap targets. Taps open the dialer
 * with the service phone filled in, copy the WeChat ID, the phone number or the code from
 * OrderWatcher.deviceId to the clipboard through copy, or start other activities of the app. The
 * button helper gives every action row the same look and takes its top margin as an argument. copy
 * and the dial handler report their outcome with toast, and every size on the screen passes
 * through dp.
 */
package com.rallebex.jiyun.tool;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallebex.jiyun.data.OrderWatcher;
import com.rallebex.jiyun.util.Ui;

/**
 * 联系客服：一键拨打（ACTION_DIAL 弹拨号盘，不直接拨）+ 复制微信 + 复制手机号 + 复制设备码。
 * 让用户秒联系客服去改绑或解绑订单。
 */
public class CustomerServiceActivity extends AppCompatActivity {

    /** 客服微信号。 */
    public static final String SERVICE_WECHAT = "service_demo";
    /** 客服电话。 */
    public static final String SERVICE_PHONE = "13000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // buildUi runs each time the activity is created, so the whole view tree is rebuilt then;
        // no view is kept in a field.
        setContentView(buildUi());
    }

    private View buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#FF0B0B0D"));
        // Fill viewport makes the child column at least as tall as the visible area when its
        // content is shorter than the screen.
        sv.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(22), dp(18), dp(28));
        // A ScrollView takes a single child, so every later view is added to root, never to sv.
        sv.addView(root);

        TextView title = new TextView(this);
        title.setText("联系客服");
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        TextView phoneBig = new TextView(this);
        phoneBig.setText(SERVICE_PHONE);
        phoneBig.setTextColor(Color.parseColor("#FFFFC53D"));
        phoneBig.setTextSize(30);
        phoneBig.setTypeface(null, Typeface.BOLD);
        // Wrap-content size plus an 18 dp top margin separates the large phone number from the
        // title.
        LinearLayout.LayoutParams ppp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ppp.topMargin = dp(18);
        phoneBig.setLayoutParams(ppp);
        root.addView(phoneBig);

        TextView hours = new TextView(this);
        hours.setText("工作时间 9:00 - 21:00，寄件、查单、理赔都可以直接联系我们");
        hours.setTextColor(Color.parseColor("#FF74747E"));
        hours.setTextSize(12f);
        hours.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hl.topMargin = dp(8);
        hours.setLayoutParams(hl);
        root.addView(hours);

        // 微信号行
        LinearLayout wxRow = new LinearLayout(this);
        wxRow.setOrientation(LinearLayout.HORIZONTAL);
        wxRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams wrp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrp.topMargin = dp(16);
        wxRow.setLayoutParams(wrp);
        TextView wxLabel = new TextView(this);
        wxLabel.setText("微信号");
        wxLabel.setTextColor(Color.parseColor("#FF74747E"));
        wxLabel.setTextSize(12);
        wxRow.addView(wxLabel);
        TextView wxVal = new TextView(this);
        wxVal.setText(SERVICE_WECHAT);
        wxVal.setTextColor(Color.WHITE);
        wxVal.setTextSize(14);
        // Width 0 with weight 1 gives the value all the row width left after the label, so a long
        // ID wraps inside the row instead of being pushed off screen.
        LinearLayout.LayoutParams wvl = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        wvl.leftMargin = dp(12);
        wxVal.setLayoutParams(wvl);
        wxRow.addView(wxVal);
        root.addView(wxRow);

        // === 主操作区 ===
        root.addView(button("拨打电话", Color.parseColor("#FFFF2D55"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // ACTION_DIAL only opens the dialer with the number prefilled, so it
                            // needs no call permission and the user still places the call.
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + SERVICE_PHONE)));
                        } catch (Exception e) {
                            // On a device with no dialer, startActivity throws; the catch falls
                            // back to a toast that shows the number to dial by hand.
                            toast("无法调起拨号，请手动拨 " + SERVICE_PHONE);
                        }
                    }
                }, 18));

        // The last argument of button is the top margin in dp: 18 sets the dial button apart from
        // the WeChat row, while 12 and 10 keep the rows after it closer together.
        root.addView(button("复制微信号", Color.parseColor("#FF16161A"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copy(SERVICE_WECHAT, "微信号");
                    }
                }, 12));

        root.addView(button("复制手机号", Color.parseColor("#FF16161A"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        copy(SERVICE_PHONE, "手机号");
                    }
                }, 10));

        // 本机设备码（用于找客服改绑/解绑）
        final String devId = OrderWatcher.deviceId(this);
        // devId is read once, when the screen is built, and is final so the anonymous listener can
        // capture it; the shown text and the copied value are therefore the same string.
        TextView devHint = new TextView(this);
        devHint.setText("本机设备码：" + devId + "\n点这里复制，发给客服即可改绑或解绑订单");
        devHint.setTextColor(Color.parseColor("#FF9AA5B4"));
        devHint.setTextSize(12);
        devHint.setLineSpacing(dp(4), 1f);
        devHint.setBackgroundColor(Color.parseColor("#FF101014"));
        devHint.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams dhl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dhl.topMargin = dp(18);
        devHint.setLayoutParams(dhl);
        // The whole hint box is the tap target, even though it is styled as a text panel rather
        // than a button.
        devHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(devId, "本机设备码");
            }
        });
        root.addView(devHint);

        root.addView(button("我的寄件申请", Color.parseColor("#FF16161A"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These navigation rows use explicit intents to start other screens of
                        // this app and leave this one on the back stack.
                        startActivity(new Intent(CustomerServiceActivity.this,
                                ShippingRequestActivity.class));
                    }
                }, 10));

        root.addView(button("在线寄件（预报包裹）", Color.parseColor("#FF16161A"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(CustomerServiceActivity.this,
                                OrderCreateActivity.class));
                    }
                }, 10));

        root.addView(button("运费估算", Color.parseColor("#FF16161A"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(CustomerServiceActivity.this,
                                FreightActivity.class));
                    }
                }, 10));

        root.addView(button("查看网站", Color.parseColor("#FF16161A"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(CustomerServiceActivity.this, WebViewActivity.class);
                        // The page address and a display title go to WebViewActivity as extras
                        // under the keys url and title.
                        i.putExtra("url", "https://www.shipping.example/");
                        i.putExtra("title", "示例物流");
                        startActivity(i);
                    }
                }, 10));

        // 提示
        TextView note = new TextView(this);
        note.setText("寄件咨询、订单查询、运费核算、理赔处理，都可以直接联系客服。\n"
                + "涉及理赔请在签收后 7 天内提供运单号与货物照片。");
        note.setTextColor(Color.parseColor("#FF74747E"));
        note.setTextSize(11);
        note.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nl.topMargin = dp(22);
        note.setLayoutParams(nl);
        root.addView(note);

        // The scroll view, not root, is returned because it is the top of the tree that onCreate
        // installs.
        return sv;
    }

    // ============================================================
    //   小零件
    // ============================================================

    private TextView button(String label, int bg, View.OnClickListener click, int topDp) {
        // Builds a full-width TextView that acts as a button: a centered white label on a solid
        // background, 14 dp of vertical padding and a top margin of topDp. The LinearLayout params
        // suit the LinearLayout parent that every call here uses.
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(15);
        b.setGravity(Gravity.CENTER);
        b.setBackgroundColor(bg);
        b.setPadding(0, dp(14), 0, dp(14));
        b.setClickable(true);
        // Focusable lets the row be reached by keyboard or accessibility navigation, which a plain
        // TextView does not allow by default.
        b.setFocusable(true);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(topDp);
        b.setLayoutParams(p);
        return b;
    }

    private void copy(String text, String label) {
        // Any exception while getting the clipboard or setting the clip ends in the fallback toast
        // instead of crashing the screen.
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // label only describes the clip; text is what gets pasted, so each call passes the
            // value first and its name second.
            cm.setPrimaryClip(ClipData.newPlainText(label, text));
            // The toast repeats the copied text so the user can check what was placed on the
            // clipboard.
            toast("已复制：" + text);
        } catch (Exception e) {
            toast("复制失败，请手动记下");
        }
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * dp delegates to Ui.dp with this activity as the context; every margin, padding and line
     * spacing on the screen goes through it.
     */
    private int dp(int v) { return Ui.dp(this, v); }
}
