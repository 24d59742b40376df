/*
 * Runs the ad client against a local ad server loaded from a JSON file. StartAppSDK is queued with
 * two native ads, one the server approves and one it refuses. The first test loads through
 * AdHelper and checks several things: both ads are registered, only the approved one comes back,
 * and it is served. AdsViewer must count its impression and click and open its store listing,
 * while an impression for the refused ad is ignored. The second test uses an unknown API key and
 * expects a settings error after one request, with the client never ready.
 */
package com.privenex.tafad.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privenex.selfcamerashot.ad.AdHelper;
import com.privenex.tafad.ads.AdResource;
import com.privenex.tafad.ads.AdsManager;
import com.privenex.tafad.host.AdServerStandIn;
import com.privenex.tafad.server.AdServer;
import com.privenex.tafad.settings.AdProviderResource;
import com.startapp.android.publish.NativeAdDetails;
import com.startapp.android.publish.StartAppSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsClientTest {
    AdServerStandIn mServer;
    Activity mActivity;
    /**
     * Impressions and clicks are counted on these ad objects, and the test reads them from there.
     */
    NativeAdDetails mGood = new NativeAdDetails("Good", "good app", null, "com.example.good");
    NativeAdDetails mBlocked = new NativeAdDetails("Blocked", "blocked app", null, "com.example.blocked");
    /**
     * Stays null until onAdsReady runs. The idle loop stops once it is set.
     */
    List<AdResource> mReady;
    /**
     * 0 means no error has arrived yet; any other code stops the idle loop.
     */
    int mError;

    AdsClient.Listener mListener = new AdsClient.Listener() {
        @Override
        public void onClientReady() {
        }

        @Override
        public void onAdsReady(List<AdResource> ads) {
            mReady = ads;
        }
    };

    AdsManager.Listener mManagerListener = new AdsManager.Listener() {
        @Override
        public void onAdsReady(List<AdResource> ads) {
        }

        @Override
        public void onEnabledProvidersReceived(List<AdProviderResource> providers) {
        }

        @Override
        public void onError(int errorCode) {
            mError = errorCode;
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = AdServerStandIn.start("stubs/host/com/privenex/tafad/host/ad-server.json");
        // API_URL is static, so every client created in the test talks to this local server.
        AdServer.API_URL = mServer.getUrl();
        // Clears ads left over from earlier tests, then queues the refused ad first and the
        // approved one second.
        StartAppSDK.clearAds();
        StartAppSDK.addAd(mBlocked);
        StartAppSDK.addAd(mGood);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops the server after each test.
        mServer.stop();
    }

    /** Runs the main looper until the ads or an error arrive (10 s at most). */
    void idle() throws InterruptedException {
        // At most 1000 rounds of 10 ms. Each round idles the main looper so that queued callbacks
        // can set mReady or mError.
        for (int i = 0; i < 1000 && mReady == null && mError == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void approvedAdsAreOfferedAndReported() throws Exception {
        AdHelper helper = new AdHelper(mActivity);
        AdsClient client = helper.client();
        client.addListener(mListener);
        helper.load();
        idle();

        // both ads reached the server; only the approved one comes back and is offered
        assertEquals(2, mServer.registeredAds().size());
        assertEquals(1, mReady.size());
        AdResource ad = mReady.get(0);
        assertEquals("com.example.good", ad.getPackageName());
        // With one ad available, each requestAd call returns that same ad.
        for (int i = 0; i < 3; i++) {
            assertEquals(ad.getId(), client.requestAd().getId());
        }
        // Asking for five still yields only the single approved ad.
        assertEquals(1, client.requestAds(5).size());

        // the header panel reports the impression when shown, the click when tapped
        AdsViewer viewer = new AdsViewer(mActivity.getApplicationContext(), client);
        LinearLayout panel = new LinearLayout(mActivity);
        ImageView action = new ImageView(mActivity);
        viewer.setAdsPanel(panel);
        viewer.setTitleView(new TextView(mActivity));
        viewer.setIconView(new ImageView(mActivity));
        viewer.setActionButton(action);
        // Showing the ad makes the panel visible and records one impression on mGood.
        viewer.showAd(ad);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(1, mGood.getImpressions());
        // The click is counted and a store intent is started from the application context.
        action.performClick();
        assertEquals(1, mGood.getClicks());
        Intent store = shadowOf(mActivity.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.example.good", store.getDataString());

        // an ad the server refused is unknown to the client
        client.notifiyAdImpression("startapp:com.example.blocked");
        assertEquals(0, mBlocked.getImpressions());
        helper.release();
    }

    @Test
    public void refusedApiKeyLeavesClientNotReady() throws Exception {
        // Built directly with a key the server refuses, bypassing AdHelper.
        AdsClient client = new AdsClient(mActivity, "unknown-key", new AdsProviderFactory(mActivity, "app"));
        client.setup(mActivity);
        client.addListener(mListener);
        client.manager().addListener(mManagerListener);
        client.loadProviders();
        idle();

        assertEquals(AdsManager.ERROR_SETTINGS, mError);
        // Only the settings request is made, and no ad request follows the refusal.
        assertEquals("[GET /settings]", mServer.requests().toString());
        assertFalse(client.isReady());
        // onAdsReady never ran.
        assertNull(mReady);
        client.release();
    }
}
