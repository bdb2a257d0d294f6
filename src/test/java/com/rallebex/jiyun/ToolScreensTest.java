/*
 * Exercises the screens that need no server: the QR tool, the customer-service screen and the
 * in-app web page. The QR tool is reached through the app's second launcher entry. Its generated
 * bitmap is decoded with ZXing to prove it holds the typed text, and a scan result is fed back
 * through the shadow activity. The other checks read started intents, the clipboard, toasts and
 * the shadow WebView's last loaded URL.
 */
package com.rallebex.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.List;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rallebex.jiyun.data.OrderWatcher;
import com.rallebex.jiyun.tool.CustomerServiceActivity;
import com.rallebex.jiyun.tool.QrActivity;
import com.rallebex.jiyun.tool.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screens that need no server: QR tool, customer service, website. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    static void click(Activity a, String text) {
        // Taps the first text view whose text matches exactly, or else the first one that starts
        // with the text.
        TestSupport.text(a, text).performClick();
    }

    @Test
    public void qrGeneratesRefusesEmptyShowsScanAndSaves() throws Exception {
        // Launcher entries are queried within this package only. Exactly two must exist,
        // MainActivity first, and the QR screen is built from the second entry's class name, which
        // ties that manifest entry to QrActivity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(2, entries.size());
        assertEquals(MainActivity.class.getName(), entries.get(0).activityInfo.name);
        ActivityInfo qr = entries.get(1).activityInfo;
        Intent open = new Intent(main).setClassName(qr.packageName, qr.name);
        QrActivity a = (QrActivity) Robolectric.buildActivity(
                Class.forName(qr.name).asSubclass(Activity.class), open).setup().get();
        View root = a.getWindow().getDecorView();
        // The first ImageView and the first EditText on the screen serve as the preview and the
        // input. The bitmap shown before any generation is kept, so later checks can compare by
        // identity.
        ImageView preview = TestSupport.find(root, ImageView.class, v -> true);
        Object sample = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        EditText input = TestSupport.find(root, EditText.class, v -> true);

        input.setText("  ");
        click(a, "生成二维码");
        assertEquals("先输入内容", ShadowToast.getTextOfLatestToast());
        // Whitespace-only input is refused, and the very same bitmap object stays in the preview.
        assertSame(sample, ((BitmapDrawable) preview.getDrawable()).getBitmap());

        input.setText("单号 RB20261201001");
        click(a, "生成二维码");
        Bitmap code = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertNotSame(sample, code);
        assertNotNull(TestSupport.text(root, "内容：单号 RB20261201001"));
        // The pixels are copied into an int array for RGBLuminanceSource, and the decoded text
        // must equal the input exactly.
        int[] px = new int[code.getWidth() * code.getHeight()];
        code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        assertEquals("单号 RB20261201001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)))).getText());

        click(a, "扫一扫");
        // The scan is started for a result. Delivering SCAN_RESULT back fills both the input and
        // the content label.
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://x.example/p"));
        assertEquals("https://x.example/p", input.getText().toString());
        assertNotNull(TestSupport.text(root, "内容：https://x.example/p"));

        click(a, "保存到相册");
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // Saving inserts a row into MediaStore's external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void customerServiceDialsAndCopiesDeviceCode() {
        CustomerServiceActivity a = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        click(a, "拨打电话");
        Intent dial = shadowOf(a).getNextStartedActivity();
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in; it does not
        // place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + CustomerServiceActivity.SERVICE_PHONE, dial.getData().toString());

        click(a, "本机设备码");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the device-code row copies OrderWatcher's device id to the clipboard and shows a
        // toast starting with 已复制：.
        assertEquals(OrderWatcher.deviceId(a), cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已复制："));
    }

    @Test
    public void webViewShowsTitleAndLoadsUrl() {
        // The url and title extras drive the screen: the title is shown as text, and the WebView
        // loads the url.
        Intent in = new Intent().putExtra("url", "https://www.shipping.example/").putExtra("title", "示例物流");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, in).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(TestSupport.text(root, "示例物流"));
        assertEquals("https://www.shipping.example/", shadowOf(TestSupport.find(root, WebView.class, v -> true)).getLastLoadedUrl());
    }
}
