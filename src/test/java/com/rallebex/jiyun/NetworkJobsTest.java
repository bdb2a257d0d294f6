/*
 * Runs the server-backed screens (freight quote, online shipping form, request list, coupons,
 * order binding, order watcher, tracking) against the local API server that TestSupport starts.
 * Each test steers the server by reading and rewriting its JSON data file. setUp clears the cached
 * singletons and lays down fresh server data before each test. Replies arrive on worker threads,
 * so checks go through waitFor, which idles the main looper until the expected text or stored
 * value appears. Views are found by their visible text or input hint instead of by id. Server-side
 * effects are read back from the data file, or by counting request paths in the server log.
 */
package com.rallebex.jiyun;

import static com.rallebex.jiyun.TestSupport.field;
import static com.rallebex.jiyun.TestSupport.screen;
import static com.rallebex.jiyun.TestSupport.text;
import static com.rallebex.jiyun.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.widget.TextView;

import com.rallebex.jiyun.data.CoinStore;
import com.rallebex.jiyun.data.OrderWatcher;
import com.rallebex.jiyun.data.ParcelStore;
import com.rallebex.jiyun.data.Prefs;
import com.rallebex.jiyun.tool.CouponActivity;
import com.rallebex.jiyun.tool.FreightActivity;
import com.rallebex.jiyun.tool.MyOrdersActivity;
import com.rallebex.jiyun.tool.OrderCreateActivity;
import com.rallebex.jiyun.tool.ShippingRequestActivity;
import com.rallebex.jiyun.tool.TrackActivity;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The network jobs, run through the app's screens against the stub server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Copies the server data afresh every time, but starts the server process only when
        // nothing is listening yet.
        TestSupport.startStubServer();
    }

    /** Taps the picker until the countries have loaded, then picks the one at index. */
    private static void pickCountry(Activity a, String picker, int index) throws Exception {
        // The tap is repeated on every pass because a tap before the list arrives opens no dialog;
        // the loop ends once the latest dialog is showing.
        waitFor(() -> {
            text(a, picker).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing();
        });
        // Items are picked by list position, so each index depends on the country order in the
        // server data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent in) {
        // in may be null for screens that read no extras.
        return Robolectric.buildActivity(screen, in).setup().get();
    }

    private static String next(Activity a, String extra) {
        // Takes the next recorded launch off the queue and reads one string extra from it.
        return shadowOf(a).getNextStartedActivity().getStringExtra(extra);
    }

    @Test
    public void freightListsRoutesCheapestFirstAndRefusesZeroWeight() throws Exception {
        JSONObject data = TestSupport.readData();
        // A copy of the data is taken through toString, so data itself keeps its rates. The copy
        // with empty rates makes the first country load fail, and once the failure text is shown
        // the real data is written back.
        TestSupport.writeData(new JSONObject(data.toString()).put("rates", new JSONObject()));
        FreightActivity a = start(FreightActivity.class, null);
        waitFor(() -> screen(a).contains("国家列表加载失败"));
        TestSupport.writeData(data);
        // The failed load leaves no list, so pickCountry's repeated taps load it again from the
        // restored data, and the failure text then goes away.
        pickCountry(a, "选择目的国家", 0);
        assertFalse(screen(a).contains("国家列表加载失败"));
        field(a, "包裹重量").setText("1.2");
        text(a, "开始计算").performClick();
        waitFor(() -> screen(a).contains("共 3 条线路"));
        String s = screen(a);
        // Comparing where the three prices appear in the screen text proves the order ¥85.00, then
        // ¥159.00, then ¥250.00, cheapest first.
        assertTrue(s, s.indexOf("¥85.00") < s.indexOf("¥159.00") && s.indexOf("¥159.00") < s.indexOf("¥250.00"));

        field(a, "包裹重量").setText("0");
        text(a, "开始计算").performClick();
        // A zero weight is refused on the spot with a toast, so no wait is needed.
        assertEquals("重量要大于 0", ShadowToast.getTextOfLatestToast());

        // After a pick the picker no longer reads 选择目的国家, so it is found by the shorter prefix.
        // Index 3 is a country without routes in the data, which gives the no-route message.
        pickCountry(a, "目的国家", 3);
        field(a, "包裹重量").setText("2");
        text(a, "开始计算").performClick();
        waitFor(() -> screen(a).contains("该国家暂未开通线路"));
    }

    @Test
    public void onlineShippingStoresFullFormAndRefusesMissingAddress() throws Exception {
        JSONObject data = TestSupport.readData();
        TestSupport.writeData(new JSONObject(data.toString()).put("rates", new JSONObject()));
        // The country request count is taken before the screen opens. Waiting for it to rise
        // proves the failing first load has been served before the real data goes back; otherwise
        // the restored data might answer that first load.
        int before = requests("/api/index/country");
        OrderCreateActivity a = start(OrderCreateActivity.class, null);
        waitFor(() -> requests("/api/index/country") > before);
        TestSupport.writeData(data);
        pickCountry(a, "点击选择国家", 2);
        // Masking with TYPE_MASK_CLASS drops the variation flags, so only the plain text class is
        // compared.
        assertEquals(InputType.TYPE_CLASS_TEXT, field(a, "如 name@").getInputType() & InputType.TYPE_MASK_CLASS);
        field(a, "与证件一致").setText("Ann Lee");
        field(a, "带国际区号").setText("00447700900000");
        text(a, "提交寄件申请").performClick();
        // Without a street address the form is refused with a toast before anything is sent.
        assertEquals("请填写详细收件地址", ShadowToast.getTextOfLatestToast());

        field(a, "街道、门牌号").setText("1 High St");
        field(a, "如 Bristol、Los").setText("Bristol");
        text(a, "提交寄件申请").performClick();
        waitFor(() -> screen(a).contains("提交成功，客服会尽快联系你确认"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // setUp laid down fresh data, so index 0 of requests holds this submission.
        JSONObject req = TestSupport.readData().getJSONArray("requests").getJSONObject(0);
        assertEquals("英国", req.getString("country"));
        assertEquals("Bristol", req.getString("city"));
        // pack_type is never set by the test, so 纸箱 is the form's default value.
        assertEquals("纸箱", req.getString("pack_type"));
        // The stored device id ties the request to this device, which the request list later
        // filters on.
        assertEquals(OrderWatcher.deviceId(ctx), req.getString("device"));
    }

    @Test
    public void myRequestsListStoredRequestAndItsOrder() throws Exception {
        JSONObject data = TestSupport.readData();
        // Two requests are stored: this device's request from Tom, and a copy with id 2 from
        // another device. Only one must be listed, so the screen shows this device's requests
        // alone.
        JSONObject req = new JSONObject().put("id", 1).put("country", "美国").put("receive", "Tom")
                .put("address", "1 Main St").put("device", OrderWatcher.deviceId(ctx))
                .put("status", 0).put("createtime", 1765000000).put("order_sn", "");
        data.getJSONArray("requests").put(req).put(new JSONObject(req.toString()).put("id", 2)
                .put("device", "someone-else").put("receive", "Eve"));
        TestSupport.writeData(data);

        ShippingRequestActivity a = start(ShippingRequestActivity.class, null);
        waitFor(() -> screen(a).contains("共 1 条申请"));
        // Status 0 is shown as 待处理.
        assertTrue(screen(a).contains("美国 · Tom\n待处理"));

        // With status 1 and an order number, the row gains the order's state and international
        // number, both taken from the server's orders data.
        req.put("status", 1).put("order_sn", "RB20261201001");
        data.getJSONArray("requests").put(0, req);
        TestSupport.writeData(data);
        // A new screen is built because the first one has already loaded its list.
        ShippingRequestActivity b = start(ShippingRequestActivity.class, null);
        waitFor(() -> screen(b).contains("已生成订单　订单号 RB20261201001"));
        assertTrue(screen(b).contains("当前状态：运输中　国际单号 US2026120100001"));
        text(b, "查看物流轨迹").performClick();
        assertEquals("US2026120100001", next(b, "orderids"));
    }

    @Test
    public void couponRedeemsWithEnoughCoinsAndRefusesTooFew() throws Exception {
        CouponActivity a = start(CouponActivity.class, null);
        text(a, "立即兑换").performClick();
        // With no coins, the redeem button is refused before any request is sent.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("抵扣金不足"));

        // The balance of 350 falls to 50 after one 3元 coupon, so that coupon costs 300 coins.
        CoinStore.get(ctx).add(350, "test");
        text(a, "3元").performClick();
        text(a, "立即兑换").performClick();
        waitFor(() -> screen(a).contains("兑换成功"));
        // The first line of the code text starts with 券码 followed by a space, three characters in
        // all, so substring(3) leaves only the code.
        String code = text(a, "券码 ").getText().toString().split("\n")[0].substring(3);
        assertTrue(code, code.matches("FC[0-9A-F]{8}"));
        assertEquals(50, CoinStore.get(ctx).balance());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // A successful redeem also puts the code on the clipboard.
        assertEquals(code, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(screen(a).contains(code + "    抵 ¥3.0"));
    }

    @Test
    public void myOrdersBindsKnownNumberAndShowsServerMsgForUnknown() throws Exception {
        MyOrdersActivity a = start(MyOrdersActivity.class, null);
        assertTrue(screen(a).contains("还没有绑定订单"));
        field(a, "输入订单号").setText("RB0000");
        text(a, "绑定").performClick();
        // For an unknown number the server's message is shown as a toast, and the bind token stays
        // empty.
        waitFor(() -> "订单号不存在，请核对后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", OrderWatcher.token(ctx));

        field(a, "输入订单号").setText("RB20261201001");
        text(a, "绑定").performClick();
        // A known number binds. The server stores it under the new token, and the order row shows
        // status 运输中.
        waitFor(() -> screen(a).contains("共 1 个订单"));
        assertTrue(screen(a).contains("订单号 RB20261201001\n运输中"));
        String token = OrderWatcher.token(ctx);
        assertEquals("[\"RB20261201001\"]", TestSupport.readData().getJSONObject("bindings").getJSONArray(token).toString());
        ((android.view.View) text(a, "国际单号").getParent()).performClick();
        // Tapping the row that holds the international number opens tracking with that number.
        assertEquals("US2026120100001", next(a, "orderids"));

        // Consent is stored so the main screen opens without its dialog, and its orders subtitle
        // then reads as bound.
        Prefs.get(ctx).acceptPrivacy();
        MainActivity main = start(MainActivity.class, null);
        assertEquals(ctx.getString(R.string.my_orders_bound),
                ((TextView) main.findViewById(R.id.tv_orders_sub)).getText().toString());
        // The open started OrderWatcher's first poll, which seeds its snapshot.
        waitFor(() -> ctx.getSharedPreferences("rallebex_order_lastcheck", Context.MODE_PRIVATE).contains("t"));
    }

    /** How many requests to this path the stub server has logged. */
    private static int requests(String path) {
        // The log is split on the path followed by a space, so a longer path sharing the prefix
        // does not count. The -1 limit keeps the trailing piece, so a log with two matches gives
        // three pieces, counted as 2.
        try {
            String log = new String(Files.readAllBytes(TestSupport.DATA.resolveSibling("server.log")), "UTF-8");
            return log.split(path + " ", -1).length - 1;
        } catch (java.io.IOException e) {
            // Rethrown unchecked so the method can be called inside waitFor's condition lambda.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void orderWatchNotifiesStatusChange() throws Exception {
        int before = requests("/api/user/myOrders");
        OrderWatcher.start(ctx);
        // With no bind token saved yet, start sends no order request.
        assertEquals(before, requests("/api/user/myOrders"));

        JSONObject data = TestSupport.readData();
        data.getJSONObject("bindings").put("tok1", new JSONArray().put("RB20261201001"));
        TestSupport.writeData(data);
        // Saves token tok1 where the watcher reads it, and the server data above maps tok1 to the
        // order.
        ctx.getSharedPreferences("rallebex_bind", Context.MODE_PRIVATE).edit().putString("token", "tok1").commit();
        android.content.SharedPreferences last = ctx.getSharedPreferences("rallebex_order_lastcheck", Context.MODE_PRIVATE);
        // start is repeated until the first poll records its last-check time, and the check that
        // follows shows this first poll posted no notification.
        waitFor(() -> {
            OrderWatcher.start(ctx);
            return last.contains("t");
        });
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        data.getJSONArray("orders").getJSONObject(0).put("status", 6);
        TestSupport.writeData(data);
        OrderWatcher.start(ctx);
        // The count is still one above before, so this start, made right after a recorded check,
        // sent no second poll.
        assertEquals(before + 1, requests("/api/user/myOrders"));

        // Clearing the last-check time lets the next start poll again, and this poll sees status 6
        // after the earlier snapshot.
        last.edit().clear().commit();
        waitFor(() -> {
            OrderWatcher.start(ctx);
            return !shadowOf(nm).getAllNotifications().isEmpty();
        });
        // The notification names the international number, and its tap intent opens
        // MyOrdersActivity.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("单号 US2026120100001 已签收", shadowOf(n).getContentText().toString());
        assertEquals(MyOrdersActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The same text is also shown as a toast.
        waitFor(() -> "单号 US2026120100001 已签收".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackShowsEventsOfEachNumberAndRemoves() throws Exception {
        ParcelStore.add(ctx, "NOPE123");
        ParcelStore.add(ctx, "JP2026120500002");
        // The extra lists JP2026120500002 before NOPE123, and the screen keeps that order.
        Intent in = new Intent().putExtra("orderids", "JP2026120500002,NOPE123");
        TrackActivity a = start(TrackActivity.class, in);
        waitFor(() -> screen(a).contains("共 2 个单号"));
        // A known number shows its header, a remove button, then its events with the delivered
        // event first; the unknown one shows a no-information line.
        assertTrue(screen(a).contains("JP2026120500002\n移除\n已签收，签收人：本人\n2026-12-10 11:30\n东京派送中"));
        assertTrue(screen(a).contains("NOPE123\n移除\n暂无物流信息"));

        // text finds the first remove button, which belongs to JP2026120500002, so that number
        // leaves both the store and the screen.
        text(a, "移除").performClick();
        assertEquals("[NOPE123]", ParcelStore.list(ctx).toString());
        assertFalse(screen(a).contains("JP2026120500002"));
        text(a, "移除").performClick();
        // Removing the last number leaves the empty-parcels text.
        assertTrue(screen(a).contains(ctx.getString(R.string.parcels_empty)));
    }
}
