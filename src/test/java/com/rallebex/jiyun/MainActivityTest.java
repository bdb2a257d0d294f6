/*
 * Drives MainActivity under Robolectric to check the privacy consent dialog, tab switching, the
 * tracking box, the parcels card, the targets of each card and row, and the coin reward for
 * watching an ad. setUp clears the cached Prefs and CoinStore instances before each test. Most
 * tests then open the screen through launch, which stores consent first so no consent dialog gets
 * in the way. Launched screens are not run: each check reads the next intent that the shadow
 * activity recorded.
 */
package com.rallebex.jiyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.rallebex.jiyun.data.CoinStore;
import com.rallebex.jiyun.data.ParcelStore;
import com.rallebex.jiyun.data.Prefs;
import com.rallebex.jiyun.tool.CouponActivity;
import com.rallebex.jiyun.tool.CustomerServiceActivity;
import com.rallebex.jiyun.tool.FreightActivity;
import com.rallebex.jiyun.tool.MyOrdersActivity;
import com.rallebex.jiyun.tool.OrderCreateActivity;
import com.rallebex.jiyun.tool.ShippingRequestActivity;
import com.rallebex.jiyun.tool.TrackActivity;
import com.rallebex.jiyun.tool.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen and what it reaches. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Application context shared with the app's stores, so values the test writes through Prefs,
     * ParcelStore or CoinStore are the same ones the activity reads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Prefs and CoinStore hold their instance in a static field; without clearing it, a value
        // cached by an earlier test, such as accepted consent, would carry into this one.
        TestSupport.resetSingletons();
    }

    private MainActivity launch() {
        // Consent must be saved before setup runs the activity's creation, otherwise the consent
        // dialog opens first; tabsSwitchPages checks that no dialog appeared.
        Prefs.get(ctx).acceptPrivacy();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent next(MainActivity a) {
        // Each call takes one recorded intent off the shadow's queue, so successive calls see
        // successive launches, and null means nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstStartAsksConsentAndDecliningCloses() {
        // Built directly rather than through launch, so consent is not yet stored and the latest
        // dialog must be the consent prompt.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the click's handlers run before the finishing state is read.
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        assertFalse(Prefs.get(ctx).isPrivacyAccepted());

        // Declining stored nothing, so a fresh activity shows the dialog again; this time the
        // positive button is pressed.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(a.isFinishing());
        assertTrue(Prefs.get(ctx).isPrivacyAccepted());
    }

    @Test
    public void tabsSwitchPages() {
        MainActivity a = launch();
        // A null latest dialog shows that launch skipped the consent prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_home).getVisibility());
        a.findViewById(R.id.nav_mine).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.page_home).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_mine).getVisibility());
        // The selected tab's label takes the primary colour and the other label does not.
        int primary = ctx.getColor(R.color.primary);
        assertEquals(primary, ((TextView) a.findViewById(R.id.tv_nav_mine)).getCurrentTextColor());
        assertFalse(primary == ((TextView) a.findViewById(R.id.tv_nav_home)).getCurrentTextColor());
        a.findViewById(R.id.nav_home).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.page_home).getVisibility());
    }

    @Test
    public void trackingRefusesEmptyAndRemembersNumber() {
        MainActivity a = launch();
        // With the box empty, the hint text appears as a toast and no screen is started.
        a.findViewById(R.id.btn_track).performClick();
        assertEquals(ctx.getString(R.string.home_track_hint), ShadowToast.getTextOfLatestToast());
        assertNull(next(a));

        ((EditText) a.findViewById(R.id.et_track)).setText(" US2026120100001 ");
        // The typed number has spaces on both sides; both the intent extra and the stored list
        // must hold the trimmed form.
        a.findViewById(R.id.btn_track).performClick();
        Intent i = next(a);
        assertEquals(TrackActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("US2026120100001", i.getStringExtra("orderids"));
        assertEquals("[US2026120100001]", ParcelStore.list(ctx).toString());
    }

    @Test
    public void parcelsCardPassesRememberedNumbers() {
        MainActivity a = launch();
        // With no stored numbers, the card shows the empty-parcels toast and starts nothing.
        a.findViewById(R.id.card_parcels).performClick();
        assertEquals(ctx.getString(R.string.parcels_empty), ShadowToast.getTextOfLatestToast());
        assertNull(next(a));

        ParcelStore.add(ctx, "A1");
        ParcelStore.add(ctx, "B2");
        // The numbers are added after the first launch, so a fresh activity is built to show the
        // count of 2.
        a = launch();
        assertEquals("2", ((TextView) a.findViewById(R.id.tv_parcels_count)).getText().toString());
        a.findViewById(R.id.card_parcels).performClick();
        // A1 was added before B2, and the extra reads "B2,A1": the newest number comes first,
        // joined by commas.
        assertEquals("B2,A1", next(a).getStringExtra("orderids"));
    }

    @Test
    public void cardsAndRowsOpenTheirScreens() {
        MainActivity a = launch();
        // ids and screens are parallel arrays, so index i of one pairs with index i of the other;
        // card_freight goes with FreightActivity, and notice_bar with WebViewActivity.
        int[] ids = {R.id.card_freight, R.id.card_ship, R.id.card_orders, R.id.row_coupon,
                R.id.row_shipreq, R.id.row_service, R.id.notice_bar};
        Class<?>[] screens = {FreightActivity.class, OrderCreateActivity.class, MyOrdersActivity.class,
                CouponActivity.class, ShippingRequestActivity.class, CustomerServiceActivity.class,
                WebViewActivity.class};
        // Each loop pass consumes its own intent through next, so the following pass reads only
        // the launch from its own click.
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
        }
        // The about and privacy rows open dialogs instead of screens, so they are checked by their
        // message text.
        a.findViewById(R.id.row_about).performClick();
        TextView msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(msg.getText().toString().contains("一站搞定国际集运"));
        a.findViewById(R.id.row_privacy).performClick();
        msg = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertTrue(msg.getText().toString().contains("隐私"));
    }

    @Test
    public void watchingMockAdAddsCoinsUntilDailyCap() {
        MainActivity a = launch();
        // The ad row and the wallet balance are on the mine page, so that tab is opened first.
        a.findViewById(R.id.nav_mine).performClick();
        a.findViewById(R.id.row_watch_ad).performClick();
        // Five seconds of looper time let the ad's timed steps finish, and the balance then shows
        // one AD_REWARD.
        TestSupport.seconds(5);
        assertEquals(String.valueOf(CoinStore.AD_REWARD),
                ((TextView) a.findViewById(R.id.tv_wallet_balance)).getText().toString());
        assertEquals(1, CoinStore.get(ctx).adCountToday());

        // The loop starts at 1 because one ad has already been counted, so the day's count ends at
        // AD_DAILY_MAX; with a cap of 5, for example, it runs four times.
        for (int i = 1; i < CoinStore.AD_DAILY_MAX; i++) CoinStore.get(ctx).markAdWatched();
        a.findViewById(R.id.row_watch_ad).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("次数已用完"));
        // The balance still equals one reward, so the refused click paid nothing even after the
        // time ran on.
        TestSupport.seconds(5);
        assertEquals(CoinStore.AD_REWARD, CoinStore.get(ctx).balance());
    }
}
