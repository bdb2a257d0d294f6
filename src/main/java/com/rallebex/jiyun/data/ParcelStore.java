package com.rallebex.jiyun.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地记录单号（逗号分隔），最多保留最近 30 条。
 */
public class ParcelStore {

    private static final String PREF = "rallebex_parcels";
    private static final int MAX = 30;
    private static final String KEY = "orderids";

    private static SharedPreferences pref(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static List<String> list(Context ctx) {
        String v = pref(ctx).getString(KEY, "");
        List<String> out = new ArrayList<>();
        if (v == null || v.isEmpty()) return out;
        // Ids are stored comma-joined, so an id containing ',' reads back as two.
        for (String s : v.split(",")) {
            String t = s.trim();
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    /** 追加一个单号并去重，保留最近 MAX 条。 */
    public static void add(Context ctx, String orderId) {
        if (orderId == null) return;
        String id = orderId.trim();
        if (id.isEmpty()) return;
        List<String> all = list(ctx);
        // An existing id moves to the front. Past 30, the oldest entry at the tail drops off.
        // Example: 30 stored plus a new one drops the last.
        all.remove(id);
        all.add(0, id);
        while (all.size() > MAX) all.remove(all.size() - 1);
        save(ctx, all);
    }

    public static void remove(Context ctx, String orderId) {
        List<String> all = list(ctx);
        // Exact match only. The id is not trimmed here, unlike in add.
        all.remove(orderId);
        save(ctx, all);
    }

    public static int count(Context ctx) {
        return list(ctx).size();
    }

    private static void save(Context ctx, List<String> all) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < all.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(all.get(i));
        }
        pref(ctx).edit().putString(KEY, sb.toString()).apply();
    }
}
