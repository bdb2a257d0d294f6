package com.rallebex.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.lorradex.download.UserAgent;
import com.rallebex.jiyun.data.CoinStore;
import com.rallebex.jiyun.data.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local data classes' public calls: coins, sign-in, play history, favourites, user agent. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void signInOnceADayAndSpendRefusesTooLittle() {
        CoinStore coins = CoinStore.get(ctx);
        assertFalse(coins.signedToday());
        assertTrue(coins.sign());
        assertFalse(coins.sign());
        assertTrue(coins.signedToday());
        assertEquals(CoinStore.SIGN_REWARD, coins.balance());

        assertFalse(coins.spend(CoinStore.SIGN_REWARD + 1, "x"));
        assertTrue(coins.spend(20, "a|b"));
        assertEquals(CoinStore.SIGN_REWARD - 20, coins.balance());
        assertEquals(-20, coins.entries().get(0).delta);
        assertEquals("a b", coins.entries().get(0).reason);
        assertEquals("每日签到", coins.entries().get(1).reason);
    }

    @Test
    public void logKeepsNewestFortyAndAdsStopAtDailyCap() {
        CoinStore coins = CoinStore.get(ctx);
        for (int i = 1; i <= 45; i++) coins.add(i, "r" + i);
        assertEquals(40, coins.entries().size());
        assertEquals("r45", coins.entries().get(0).reason);
        assertEquals("r6", coins.entries().get(39).reason);

        for (int i = 0; i < CoinStore.AD_DAILY_MAX; i++) {
            assertTrue(coins.canWatchAd());
            coins.markAdWatched();
        }
        assertFalse(coins.canWatchAd());
        assertEquals(CoinStore.AD_DAILY_MAX, coins.adCountToday());
    }

    @Test
    public void historyNewestFirstAndFavouritesToggle() {
        Prefs prefs = Prefs.get(ctx);
        prefs.saveHistory("a", 1, 100L);
        TestSupport.seconds(1);
        prefs.saveHistory("b", 2, 200L);
        assertEquals("b", prefs.allHistory().get(0).dramaId);
        assertEquals(1, prefs.history("a").episodeIndex);
        prefs.removeHistory("b");
        assertEquals(1, prefs.allHistory().size());
        prefs.clearHistory();
        assertTrue(prefs.allHistory().isEmpty());

        prefs.toggleFavorite("x");
        assertTrue(prefs.isFavorite("x"));
        assertEquals("[x]", prefs.favoriteIds().toString());
        prefs.toggleFavorite("x");
        assertFalse(prefs.isFavorite("x"));
    }

    @Test
    public void userAgentNamesReleaseModelAndBuild() {
        assertEquals("AppDownloader/" + Build.VERSION.RELEASE + " (Linux; U; Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + " Build/" + Build.ID + ")", UserAgent.USER_AGENT);
    }
}
