package com.rallebex.jiyun;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rallebex.jiyun.data.CoinStore;
import com.rallebex.jiyun.data.Prefs;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

/** Test helpers: fresh singletons, waiting for worker threads, and the stub API server. */
public final class TestSupport {

    private static final Path STUB_DIR = Paths.get(System.getProperty("stub.dir", "stubs"));
    private static final Path WORK = Paths.get(System.getProperty("stub.work", "target/stub"));
    public static final Path DATA = WORK.resolve("data.json");

    private TestSupport() {
    }

    /** The first view under root, itself included, of the type that passes the test. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), type, test);
            if (t != null) return t;
        }
        return null;
    }

    /** The first text view with just this text, else the first whose text starts with it. */
    public static TextView text(View root, String prefix) {
        TextView exact = find(root, TextView.class, t -> t.getText().toString().equals(prefix));
        return exact != null ? exact : find(root, TextView.class, t -> t.getText().toString().startsWith(prefix));
    }

    public static TextView text(Activity a, String prefix) {
        return text(a.getWindow().getDecorView(), prefix);
    }

    /** The input whose hint starts with the prefix. */
    public static EditText field(Activity a, String hint) {
        return find(a.getWindow().getDecorView(), EditText.class,
                e -> e.getHint() != null && e.getHint().toString().startsWith(hint));
    }

    /** Every text the screen shows, one a line. */
    public static String screen(Activity a) {
        return screen(a.getWindow().getDecorView());
    }

    public static String screen(View root) {
        StringBuilder sb = new StringBuilder();
        find(root, TextView.class, t -> {
            if (t.isShown()) sb.append(t.getText()).append('\n');
            return false;
        });
        return sb.toString();
    }

    /** Prefs and CoinStore keep their SharedPreferences in statics across tests. */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {Prefs.class, CoinStore.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for up to 20 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Counted rather than timed: Robolectric's clock stands still while the test waits.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper's clock run on, one second at a time, so repeating ticks run too. */
    public static void seconds(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Lays down fresh server data and starts the stub server on port 443 once per test run. */
    public static void startStubServer() throws Exception {
        Files.createDirectories(WORK);
        Files.copy(STUB_DIR.resolve("data.json"), DATA, StandardCopyOption.REPLACE_EXISTING);
        if (listening()) return;
        Process p = new ProcessBuilder("python3", STUB_DIR.resolve("server.py").toString(),
                "--data", DATA.toString(), "--cert", WORK.resolve("server.pem").toString())
                .redirectOutput(new File(WORK.toFile(), "server.log"))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; !listening(); i++) {
            assertTrue("stub server did not start", p.isAlive() && i < 150);
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA), "UTF-8"));
    }

    /** Stands for staff editing the server's data file. */
    public static void writeData(JSONObject data) throws Exception {
        Files.write(DATA, data.toString().getBytes("UTF-8"));
    }
}
