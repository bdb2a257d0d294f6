package com.rallebex.jiyun.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.rallebex.jiyun.R;
import com.rallebex.jiyun.data.OrderWatcher;
import com.rallebex.jiyun.util.Ui;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单：把订单号绑定到本机（/api/user/bind，保存返回的 token 供 OrderWatcher 轮询），
 * 再按 token 从 /api/user/myOrders 列出已绑定的订单。
 */
public class MyOrdersActivity extends AppCompatActivity {

    private EditText etOrder;
    private Button btnBind;
    private TextView tvStatus;
    private LinearLayout listBox;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildUi());
    }

    @Override
    protected void onResume() {
        super.onResume();
        load();
    }

    private ScrollView buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Color.parseColor("#FF0B0B0D"));
        sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 28));
        sv.addView(root);

        TextView title = new TextView(this);
        title.setText(R.string.my_orders);
        title.setTextColor(Color.WHITE);
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText(R.string.my_orders_desc);
        sub.setTextColor(Color.parseColor("#FF74747E"));
        sub.setTextSize(12);
        sub.setPadding(0, Ui.dp(this, 6), 0, 0);
        root.addView(sub);

        LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.topMargin = Ui.dp(this, 16);
        row.setLayoutParams(rlp);
        etOrder = new EditText(this);
        etOrder.setHint("输入订单号");
        etOrder.setSingleLine(true);
        etOrder.setTextColor(Color.WHITE);
        etOrder.setHintTextColor(Color.parseColor("#FF74747E"));
        etOrder.setTextSize(14);
        etOrder.setBackgroundColor(Color.parseColor("#FF16161A"));
        etOrder.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        etOrder.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(etOrder);
        btnBind = new Button(this);
        btnBind.setText("绑定");
        btnBind.setTextColor(Color.WHITE);
        btnBind.setBackgroundColor(Color.parseColor("#FFFF2D55"));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(-2, -2);
        blp.leftMargin = Ui.dp(this, 10);
        btnBind.setLayoutParams(blp);
        btnBind.setOnClickListener(v -> bind());
        row.addView(btnBind);
        root.addView(row);

        tvStatus = new TextView(this);
        tvStatus.setTextColor(Color.parseColor("#FFB8B8C0"));
        tvStatus.setTextSize(12);
        tvStatus.setPadding(0, Ui.dp(this, 14), 0, 0);
        root.addView(tvStatus);

        listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);
        return sv;
    }

    private void bind() {
        String sn = etOrder.getText().toString().trim();
        if (TextUtils.isEmpty(sn)) {
            Toast.makeText(this, "请输入订单号", Toast.LENGTH_SHORT).show();
            return;
        }
        btnBind.setEnabled(false);
        tvStatus.setText("绑定中…");
        new Thread(() -> {
            try {
                String resp = OrderWatcher.post(this, "bind",
                        "device=" + enc(OrderWatcher.deviceId(this))
                        + "&token=" + enc(OrderWatcher.token(this)) + "&ordersn=" + enc(sn));
                main.post(() -> {
                    btnBind.setEnabled(true);
                    onBind(resp);
                });
            } catch (Exception e) {
                main.post(() -> {
                    btnBind.setEnabled(true);
                    tvStatus.setText("绑定失败，请检查网络");
                });
            }
        }).start();
    }

    private void onBind(String resp) {
        try {
            JSONObject o = new JSONObject(resp);
            if (o.optInt("code") != 1) {
                String msg = o.optString("msg", "绑定失败");
                tvStatus.setText(msg);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                return;
            }
            String token = o.optJSONObject("data").optString("token");
            getSharedPreferences(OrderWatcher.SP_BIND, Context.MODE_PRIVATE)
                    .edit().putString("token", token).apply();
            etOrder.setText("");
            Toast.makeText(this, "绑定成功", Toast.LENGTH_SHORT).show();
            load();
        } catch (Exception e) {
            tvStatus.setText("返回内容无法解析");
        }
    }

    private void load() {
        listBox.removeAllViews();
        if (TextUtils.isEmpty(OrderWatcher.token(this))) {
            tvStatus.setText("还没有绑定订单，输入订单号绑定后可在这里查看");
            return;
        }
        tvStatus.setText("加载中…");
        new Thread(() -> {
            try {
                String resp = OrderWatcher.post(this, "myOrders",
                        "device=" + enc(OrderWatcher.deviceId(this))
                        + "&token=" + enc(OrderWatcher.token(this)));
                main.post(() -> render(resp));
            } catch (Exception e) {
                main.post(() -> tvStatus.setText("加载失败，请检查网络"));
            }
        }).start();
    }

    private void render(String resp) {
        listBox.removeAllViews();
        try {
            JSONObject o = new JSONObject(resp);
            if (o.optInt("code") != 1) {
                tvStatus.setText(o.optString("msg", "加载失败"));
                return;
            }
            JSONArray arr = o.optJSONArray("data");
            if (arr == null || arr.length() == 0) {
                tvStatus.setText("还没有绑定的订单");
                return;
            }
            tvStatus.setText("共 " + arr.length() + " 个订单");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.optJSONObject(i);
                if (it != null) addCard(it);
            }
        } catch (Exception e) {
            tvStatus.setText("返回内容无法解析");
        }
    }

    private void addCard(JSONObject it) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.parseColor("#FF16161A"));
        card.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 12);
        card.setLayoutParams(lp);

        LinearLayout head = new LinearLayout(this);
        TextView sn = new TextView(this);
        sn.setText("订单号 " + it.optString("ordersn", "-"));
        sn.setTextColor(Color.WHITE);
        sn.setTextSize(15);
        sn.setTypeface(null, Typeface.BOLD);
        sn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        head.addView(sn);
        TextView status = new TextView(this);
        status.setText(OrderWatcher.statusText(it.optInt("status", -1)));
        status.setTextColor(Color.parseColor("#FFFFC53D"));
        status.setTextSize(12);
        head.addView(status);
        card.addView(head);

        final String intl = it.optString("internationalsn", "");
        if (!TextUtils.isEmpty(intl)) {
            TextView tv = new TextView(this);
            tv.setText("国际单号 " + intl + "　查看物流轨迹 ›");
            tv.setTextColor(Color.parseColor("#FFFF2D55"));
            tv.setTextSize(12);
            tv.setPadding(0, Ui.dp(this, 8), 0, 0);
            card.addView(tv);
            card.setOnClickListener(v -> {
                Intent i = new Intent(this, TrackActivity.class);
                i.putExtra("orderids", intl);
                startActivity(i);
            });
        }
        listBox.addView(card);
    }

    private String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }
}
