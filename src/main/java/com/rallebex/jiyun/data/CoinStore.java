package com.rallebex.jiyun.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 金币（积分）中心：本地存储 + 流水。
 */
public class CoinStore {

    public static final int SIGN_REWARD = 50;     // 每日签到
    public static final int AD_REWARD = 30;       // 看激励广告
    public static final int AD_DAILY_MAX = 15;    // 每天最多看几次

    private static final String SP = "rallebex_coin";
    private static final String K_BALANCE = "balance";
    private static final String K_LOG = "log";
    private static final String K_SIGN_DATE = "sign_date";
    private static final String K_AD_DATE = "ad_date";
    private static final String K_AD_COUNT = "ad_count";

    public static class Entry {
        public long time;
        public int delta;
        public String reason;

        public String timeText() {
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(time));
        }
    }

    private static CoinStore sInstance;

    public static synchronized CoinStore get(Context context) {
        // Holding the application context keeps the singleton from pinning an Activity.
        if (sInstance == null) sInstance = new CoinStore(context.getApplicationContext());
        return sInstance;
    }

    private final SharedPreferences sp;

    private CoinStore(Context context) {
        sp = context.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    private static String today() {
        // The day key comes from the device clock in the default time zone, so it changes at local
        // midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
    }

    public int balance() {
        return sp.getInt(K_BALANCE, 0);
    }

    private void setBalance(int v) {
        // The stored balance never goes below 0.
        sp.edit().putInt(K_BALANCE, Math.max(0, v)).apply();
    }

    /** 入账（正数），并写一条流水。 */
    public void add(int amount, String reason) {
        if (amount <= 0) return;
        setBalance(balance() + amount);
        pushLog(amount, reason);
    }

    /** 消费（正数传入），余额不足返回 false。 */
    public boolean spend(int amount, String reason) {
        if (amount <= 0) return false;
        if (balance() < amount) return false;
        setBalance(balance() - amount);
        pushLog(-amount, reason);
        return true;
    }

    private void pushLog(int delta, String reason) {
        // reason must not be null. Any "|" in it becomes a space, because entries() splits each
        // line on "|" and reads only the first three fields.
        String line = System.currentTimeMillis() + "|" + delta + "|" + reason.replace("|", " ");
        String old = sp.getString(K_LOG, "");
        // The new line goes in front, so the log is newest first. Blank pieces are skipped and at
        // most 40 lines are kept. With 40 stored, adding one drops the oldest.
        String merged = line + "\n" + old;
        // 只留最近 40 条
        String[] parts = merged.split("\n");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String p : parts) {
            if (p.trim().isEmpty()) continue;
            if (n++ >= 40) break;
            sb.append(p).append('\n');
        }
        sp.edit().putString(K_LOG, sb.toString()).apply();
    }

    public List<Entry> entries() {
        List<Entry> list = new ArrayList<>();
        String old = sp.getString(K_LOG, "");
        for (String p : old.split("\n")) {
            if (p.trim().isEmpty()) continue;
            String[] f = p.split("\\|");
            // An empty reason leaves "time|delta|". split drops the trailing empty field, so that
            // line has only 2 fields and is skipped.
            if (f.length < 3) continue;
            Entry e = new Entry();
            try {
                e.time = Long.parseLong(f[0]);
                e.delta = Integer.parseInt(f[1]);
            } catch (NumberFormatException ex) {
                continue;
            }
            e.reason = f[2];
            list.add(e);
        }
        return list;
    }

    // --------- 广告 ---------

    public int adCountToday() {
        String d = sp.getString(K_AD_DATE, "");
        // The count belongs to the day stored with it. A count from an earlier day reads as 0, so
        // no reset is needed.
        if (!today().equals(d)) return 0;
        return sp.getInt(K_AD_COUNT, 0);
    }

    public boolean canWatchAd() {
        return adCountToday() < AD_DAILY_MAX;
    }

    /** 记录看完一次广告（外部仍需自行调用 add 入账金币）。 */
    public void markAdWatched() {
        String d = today();
        String old = sp.getString(K_AD_DATE, "");
        // The first watch on a new day restarts the count at 1.
        int c = d.equals(old) ? sp.getInt(K_AD_COUNT, 0) : 0;
        sp.edit().putString(K_AD_DATE, d).putInt(K_AD_COUNT, c + 1).apply();
    }

    // --------- 签到 ---------

    public boolean signedToday() {
        return today().equals(sp.getString(K_SIGN_DATE, ""));
    }

    /** 签到成功返回 true 并入账，已签到返回 false。 */
    public boolean sign() {
        if (signedToday()) return false;
        // The date is written before crediting, so a second call on the same day returns false.
        sp.edit().putString(K_SIGN_DATE, today()).apply();
        add(SIGN_REWARD, "每日签到");
        return true;
    }
}
