package com.rallebex.jiyun.tool;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.rallebex.jiyun.util.Ui;

import java.io.OutputStream;
import java.util.Collections;

/**
 * 二维码工具。
 *   1. 输入文字 / 链接 → 现场生成二维码
 *   2. 相机扫码 → 自动解析并展示内容
 *   3. 已生成的二维码可保存到相册
 */
public class QrActivity extends AppCompatActivity {

    private EditText input;
    private ImageView preview;
    private TextView tipText;
    /**
     * Last bitmap that encoded successfully. Saving writes this bitmap, not the current text in
     * the box, so edited text must be generated again before it is saved.
     */
    private Bitmap current;

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * the Activity Result API requires.
     */
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                // Null contents means the scan was cancelled or nothing was read. The box and the
                // preview are then left as they were.
                if (result == null || result.getContents() == null) return;
                String text = result.getContents();
                input.setText(text);
                render(text);
                Toast.makeText(this, "已识别内容，可直接生成或复制", Toast.LENGTH_SHORT).show();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildUi());
        // Renders a sample code on open, so the preview and the save button have a bitmap from the
        // start.
        render("https://www.shipping.example");
    }

    private View buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.parseColor("#FF0B0B0D"));
        scroll.setFillViewport(true);

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18);
        body.setPadding(pad, Ui.dp(this, 20), pad, Ui.dp(this, 28));
        scroll.addView(body);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("二维码");
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(22f);
        tvTitle.setTypeface(null, Typeface.BOLD);
        body.addView(tvTitle);

        TextView tvSub = new TextView(this);
        tvSub.setText("输入文字或链接生成二维码，也可以扫描识别");
        tvSub.setTextColor(Color.parseColor("#FF74747E"));
        tvSub.setTextSize(12f);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = Ui.dp(this, 6);
        tvSub.setLayoutParams(subLp);
        body.addView(tvSub);

        input = new EditText(this);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.parseColor("#FF74747E"));
        input.setHint("要生成二维码的内容");
        input.setTextSize(14f);
        input.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        input.setBackgroundColor(Color.parseColor("#FF16161A"));
        input.setMinLines(2);
        LinearLayout.LayoutParams iparam = new LinearLayout.LayoutParams(-1, -2);
        iparam.topMargin = Ui.dp(this, 16);
        input.setLayoutParams(iparam);
        body.addView(input);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
        rowLp.topMargin = Ui.dp(this, 12);
        row.setLayoutParams(rowLp);
        body.addView(row);

        Button genBtn = makeButton("生成二维码", true);
        genBtn.setOnClickListener(v -> {
            // Trimmed, so input that is only whitespace is rejected instead of being encoded.
            String txt = input.getText().toString().trim();
            if (TextUtils.isEmpty(txt)) { Toast.makeText(this, "先输入内容", Toast.LENGTH_SHORT).show(); return; }
            render(txt);
        });
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(0, -2, 1);
        gLp.rightMargin = Ui.dp(this, 10);
        genBtn.setLayoutParams(gLp);
        row.addView(genBtn);

        Button scanBtn = makeButton("扫一扫", false);
        scanBtn.setOnClickListener(v -> {
            ScanOptions opt = new ScanOptions();
            // Limits the scanner to QR codes, so other barcode types are ignored.
            opt.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
            opt.setPrompt("把二维码放进取景框");
            opt.setBeepEnabled(false);
            opt.setOrientationLocked(false);
            scanLauncher.launch(opt);
        });
        scanBtn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(scanBtn);

        preview = new ImageView(this);
        LinearLayout.LayoutParams prvLp = new LinearLayout.LayoutParams(Ui.dp(this, 200), Ui.dp(this, 200));
        prvLp.topMargin = Ui.dp(this, 20);
        prvLp.gravity = Gravity.CENTER_HORIZONTAL;
        preview.setLayoutParams(prvLp);
        preview.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        body.addView(preview);

        tipText = new TextView(this);
        tipText.setTextColor(Color.parseColor("#FFB8B8C0"));
        tipText.setTextSize(12f);
        tipText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tipLp = new LinearLayout.LayoutParams(-1, -2);
        tipLp.topMargin = Ui.dp(this, 12);
        tipText.setLayoutParams(tipLp);
        body.addView(tipText);

        Button btnSave = makeButton("保存到相册", false);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(-1, -2);
        sLp.topMargin = Ui.dp(this, 14);
        btnSave.setLayoutParams(sLp);
        btnSave.setOnClickListener(v -> saveToGallery());
        body.addView(btnSave);

        TextView tvTip = new TextView(this);
        tvTip.setText("提示：二维码在本机生成，不会上传你的内容。");
        tvTip.setTextColor(Color.parseColor("#FF74747E"));
        tvTip.setTextSize(11f);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(-1, -2);
        pLp.topMargin = Ui.dp(this, 16);
        tvTip.setLayoutParams(pLp);
        body.addView(tvTip);

        return scroll;
    }

    private Button makeButton(String text, boolean primary) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(14f);
        if (primary) {
            b.setTextColor(Color.WHITE);
            b.setBackgroundColor(Color.parseColor("#FFFF2D55"));
        } else {
            b.setTextColor(Color.parseColor("#FFB8B8C0"));
            b.setBackgroundColor(Color.parseColor("#FF202027"));
        }
        return b;
    }

    private void render(String content) {
        try {
            int size = 640;
            // The writer can return a matrix larger than 640 when the content needs more modules,
            // so width and height are read back from the matrix. Content that is too long, or
            // empty, makes encode throw, which ends in the toast below.
            // UTF-8, as the encoder's default Latin-1 turns Chinese text into question marks.
            BitMatrix m = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int w = m.getWidth(), h = m.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int row = y * w;
                // Set modules become opaque black and all others opaque white, packed row by row
                // in ARGB ints.
                for (int x = 0; x < w; x++) pixels[row + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The stride is w because the rows in pixels are packed with no gap.
            bm.setPixels(pixels, 0, w, 0, 0, w, h);
            // Only reached on success. A failed encode keeps the previous bitmap, preview and tip.
            current = bm;
            preview.setImageBitmap(bm);
            // The tip shows at most 60 chars. For example, a 100-char link shows its first 60
            // chars plus "…".
            String tip = content.length() > 60 ? content.substring(0, 60) + "…" : content;
            tipText.setText("内容：" + tip);
        } catch (Exception e) {
            Toast.makeText(this, "生成失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void saveToGallery() {
        if (current == null) { Toast.makeText(this, "还没有二维码", Toast.LENGTH_SHORT).show(); return; }
        // MediaStore IS_PENDING and inserting into shared images without a storage permission need
        // API 29. Older systems are only told to take a screenshot.
        if (Build.VERSION.SDK_INT < 29) { Toast.makeText(this, "当前系统版本请用截图保存", Toast.LENGTH_SHORT).show(); return; }
        try {
            ContentValues values = new ContentValues();
            // The millisecond timestamp gives each save its own file name.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "qr_" + System.currentTimeMillis() + ".png");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // A pending entry stays hidden from other apps until the bytes are written. It is
            // published by setting the flag back to 0 below.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) { Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show(); return; }
            OutputStream out = getContentResolver().openOutputStream(uri);
            // The quality value is ignored for PNG, which is lossless.
            current.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (out != null) out.close();
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
            Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
