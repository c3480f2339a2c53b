package com.obsatia.batterycycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {
    /** The anjlab library's request code for its purchase flow. */
    private static final int PURCHASE_FLOW_REQUEST_CODE = 32459;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.obsatia.batterycycle", Context.MODE_PRIVATE);
        MainScreenTest.setBattery(true, 4123);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void introPopupOpensOnlyOnTheFirstOpenAndOkClosesIt() {
        Intent popup = shadowOf(start()).getNextStartedActivity();
        assertEquals(InitPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(1, prefs.getInt("intOpenCount", 0));
        assertNull(shadowOf(start()).getNextStartedActivity());

        InitPopupActivity intro = Robolectric.buildActivity(InitPopupActivity.class, popup).setup().get();
        View text = intro.findViewById(R.id.txtView_Popup);
        assertTrue(text.isShown());
        intro.findViewById(R.id.btnOk).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void bannerAsksForAnAdUnlessAdsAreRemoved() {
        assertNotNull(((AdView) start().findViewById(R.id.adView)).getAdRequest());
        prefs.edit().putBoolean("mBooleanNoAds", true).commit();
        assertNull(((AdView) start().findViewById(R.id.adView)).getAdRequest());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(((AdView) main.findViewById(R.id.adView)).getAdRequest());
    }

    @Test
    public void removeAdsOfferBuysNothingWithoutAPlayStore() {
        StartActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.str_setting_alert_title),
                ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertFalse(prefs.contains("mBooleanNoAds"));

        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void purchaseResultRemovesTheAdsOnlyWhenItIsTheLibrarysAndOk() {
        StartActivity activity = start();
        AdView adView = activity.findViewById(R.id.adView);
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
        assertFalse(prefs.contains("mBooleanNoAds"));
        assertEquals(View.VISIBLE, adView.getVisibility());

        activity.onActivityResult(PURCHASE_FLOW_REQUEST_CODE, Activity.RESULT_OK, new Intent());
        assertTrue(prefs.getBoolean("mBooleanNoAds", false));
        assertEquals(activity.getString(R.string.str_noads_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, adView.getVisibility());
        assertNull(((AdView) start().findViewById(R.id.adView)).getAdRequest());
    }

    @Test
    public void billingStartsAndStoresNothingWithoutAListing() {
        BillingModule billing = new BillingModule(start());
        billing.initBillingProcessor();
        assertNotNull(billing.getBillingProcessor());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("mBooleanNoAds"));
    }
}
