package com.rallebex.jiyun;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command. Starts the stub server, launches the manifest's
 * launcher activity in Robolectric (the app's host here), prints the texts it shows and saves
 * a PNG of the screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.startStubServer();
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println("== " + screen.getName() + "\n" + TestSupport.screen(a));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog\n" + TestSupport.screen(d.getWindow().getDecorView()));
        }
        View decor = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/app-start.png");
    }
}
