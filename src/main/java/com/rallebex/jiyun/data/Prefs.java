package com.rallebex.jiyun.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 本地持久化：播放历史、收藏、隐私协议。
 */
public class Prefs {

    private static final String SP_NAME = "shuju_prefs";
    private static final String PREFIX_HISTORY = "h_";
    private static final String KEY_HISTORY_INDEX = "history_ids";
    private static final String KEY_FAV = "fav_ids";

    private static final String KEY_PRIVACY = "privacy_accepted";

    private static Prefs instance;

    public static synchronized Prefs get(Context context) {
        if (instance == null) {
            instance = new Prefs(context.getApplicationContext());
        }
        return instance;
    }

    private final SharedPreferences sp;

    private Prefs(Context context) {
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    // ---------- 历史 ----------

    public void saveHistory(String dramaId, int episodeIndex, long positionMs) {
        String key = PREFIX_HISTORY + dramaId;
        sp.edit()
                .putString(key, episodeIndex + "|" + positionMs + "|" + System.currentTimeMillis())
                .putStringSet(KEY_HISTORY_INDEX, union(sp.getStringSet(KEY_HISTORY_INDEX, null), dramaId))
                .apply();
    }

    public History history(String dramaId) {
        String value = sp.getString(PREFIX_HISTORY + dramaId, null);
        if (value == null) return null;
        String[] parts = value.split("\\|");
        // A missing or malformed record gives null.
        if (parts.length < 3) return null;
        History h = new History();
        h.dramaId = dramaId;
        try {
            h.episodeIndex = Integer.parseInt(parts[0]);
            h.positionMs = Long.parseLong(parts[1]);
            h.updatedAt = Long.parseLong(parts[2]);
        } catch (NumberFormatException e) {
            return null;
        }
        return h;
    }

    public List<History> allHistory() {
        List<History> list = new ArrayList<>();
        Set<String> ids = sp.getStringSet(KEY_HISTORY_INDEX, null);
        if (ids == null) return list;
        for (String id : ids) {
            History h = history(id);
            if (h != null) list.add(h);
        }
        // Sorted newest updatedAt first. Ids whose record is missing or malformed are left out.
        Collections.sort(list, new Comparator<History>() {
            @Override
            public int compare(History a, History b) {
                return Long.compare(b.updatedAt, a.updatedAt);
            }
        });
        return list;
    }

    // ---------- 收藏 ----------

    public void toggleFavorite(String dramaId) {
        // The set from getStringSet must not be modified, so it is copied and a new set is
        // written.
        Set<String> fav = new HashSet<>(sp.getStringSet(KEY_FAV, new HashSet<String>()));
        // remove returns false when the id is absent, so it is added instead.
        if (!fav.remove(dramaId)) {
            fav.add(dramaId);
        }
        sp.edit().putStringSet(KEY_FAV, fav).apply();
    }

    public boolean isFavorite(String dramaId) {
        Set<String> fav = sp.getStringSet(KEY_FAV, null);
        return fav != null && fav.contains(dramaId);
    }

    public List<String> favoriteIds() {
        Set<String> fav = sp.getStringSet(KEY_FAV, null);
        if (fav == null) return new ArrayList<>();
        return new ArrayList<>(fav);
    }

    public void removeHistory(String dramaId) {
        Set<String> ids = new HashSet<>(sp.getStringSet(KEY_HISTORY_INDEX, new HashSet<String>()));
        ids.remove(dramaId);
        sp.edit().remove(PREFIX_HISTORY + dramaId)
                .putStringSet(KEY_HISTORY_INDEX, ids)
                .apply();
    }

    public void clearHistory() {
        Set<String> ids = sp.getStringSet(KEY_HISTORY_INDEX, null);
        SharedPreferences.Editor ed = sp.edit();
        if (ids != null) {
            // All records and the index are removed in one edit and applied together.
            for (String id : ids) ed.remove(PREFIX_HISTORY + id);
        }
        ed.remove(KEY_HISTORY_INDEX).apply();
    }

    // ---------- 隐私协议 ----------

    public boolean isPrivacyAccepted() {
        return sp.getBoolean(KEY_PRIVACY, false);
    }

    public void acceptPrivacy() {
        sp.edit().putBoolean(KEY_PRIVACY, true).apply();
    }

    /**
     * Returns a new set so the stored one is never changed in place.
     */
    private static Set<String> union(Set<String> old, String id) {
        Set<String> s = new HashSet<>();
        if (old != null) s.addAll(old);
        s.add(id);
        return s;
    }

    public static class History {
        public String dramaId;
        public int episodeIndex;
        public long positionMs;
        public long updatedAt;
    }
}
