/*
 * Robolectric tests that follow the chat screen's billing path from set-up to purchase. Each test
 * opens a chat and may set the Play-services flag or install a PaidBillingClient before calling
 * launchBillingFlow. It then checks the billing client, the counts of logged analytics events, any
 * toast, the premium status, whether ads are on and whether the home screen shows its
 * subscriptions menu item. Set-up marks the app as installed from the Play store package and
 * empties the analytics log, so event counts start at zero in every test. Teardown drops the
 * installed client and writes premium false for the test bot token.
 */
package com.pridatec.android.sdk.ads;

import static com.pridatec.android.sdk.SdkTestSupport.TOKEN;
import static com.pridatec.android.sdk.SdkTestSupport.events;
import static com.pridatec.android.sdk.SdkTestSupport.idle;
import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MenuItem;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.SdkTestSupport;
import com.pridatec.android.sdk.activities.SingleBotActivity;

import messenger.x.chat.bot.messenger.HomeActivity;
import messenger.x.chat.bot.messenger.release.R;

import org.dizitart.no2.Document;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J28: billing set-up on the chat screen, the premium status, the subscription purchase flow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnrootedDevice.class, instrumentedPackages = "com.scottyab.rootbeer")
public class PremiumSubscriptionTest {

    /**
     * Robolectric's application for the running test. The config store, the billing set-up and the
     * analytics log are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installed by Play, as the chat screen's billing set-up asks. */
    @Before
    public void installedByPlay() {
        // Events logged by earlier tests would otherwise raise the counts that several assertions
        // compare with zero.
        FirebaseAnalytics.getInstance(app).clearLoggedEvents();
        // The installer package name decides whether the chat screen sets up billing.
        // notInstalledByPlayNoBillingIsSetUp overrides it with null after this runs.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    /** The store and the billing client outlive a test: no premium status leaks into the next one. */
    @After
    public void forgetThePurchase() throws Exception {
        // Drops any client put in place by PaidBillingClient.install, so the next test does not
        // buy through it.
        PaidBillingClient.setClient(null);
        // The filter selects the config document of the test bot token. Storing premium false
        // undoes what the paid test left there.
        Pridatec.getConfigRepository(app).update(ObjectFilters.eq("bot_token", TOKEN),
                Document.createDocument("premium", false));
    }

    /**
     * Builds a fresh HomeActivity through its whole lifecycle, so the drawer menu reflects the
     * premium status at this moment. The subscriptions item must exist in the menu whether or not
     * it is visible.
     */
    private static boolean subscriptionsItemVisible() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(R.id.subscriptions);
        assertNotNull(item);
        return item.isVisible();
    }

    @Test
    public void billingIsSetUpButTheUserIsNotPremium() {
        SingleBotActivity chat = SdkTestSupport.openChat(app).get();

        // Read statically, so it is the client that the chat screen just created.
        BillingClient client = Pridatec.getBillingClient();
        assertNotNull("installed by Play: the chat screen sets up billing", client);
        assertTrue(events(app, "billing_initializing") > 0);
        // A client exists and billing_initializing was logged, yet it is not ready and
        // billing_initialized was never logged: set-up starts but does not complete here.
        assertFalse(client.isReady());
        assertEquals(0, events(app, "billing_initialized"));
        assertFalse(Pridatec.isPremium(chat));
        assertTrue("not premium: ads stay on", Pridatec.enabledAds(chat));
        // Not premium, so the drawer hides the subscriptions item. The paid test expects the
        // opposite.
        assertFalse(subscriptionsItemVisible());
    }

    @Test
    public void purchaseFlowWithTheStandInEndsUnpaid() {
        SingleBotActivity chat = SdkTestSupport.openChat(app).get();
        // even on a device with Play services the stand-in client never gets ready
        Pridatec.setPlayServices(true);

        chat.launchBillingFlow();
        // Lets the refused flow post its toast before the toast is read.
        idle(100);

        assertEquals("Oops, Billing is not available at the moment", ShadowToast.getTextOfLatestToast());
        // The flow stops before launching, so no launched_billing_flow event is logged.
        assertEquals(0, events(app, "launched_billing_flow"));
        assertFalse(Pridatec.isPremium(chat));
    }

    @Test
    public void withoutPlayServicesThePurchaseFlowIsRefused() {
        SingleBotActivity chat = SdkTestSupport.openChat(app).get();
        // The events are read without idling, so launchBillingFlow must log them during the call
        // itself.
        Pridatec.setPlayServices(false);

        chat.launchBillingFlow();

        assertTrue(events(app, "error_billing_not_available") > 0);
        assertEquals(0, events(app, "init_billing_flow"));
    }

    @Test
    public void notInstalledByPlayNoBillingIsSetUp() throws Exception {
        // Clears any client left behind, so the null check sees only what this chat creates.
        PaidBillingClient.setClient(null);
        // A null installer means the app was not installed by Play, and billing must then be
        // skipped.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), null);
        SdkTestSupport.openChat(app);

        assertEquals(null, Pridatec.getBillingClient());
        assertEquals(0, events(app, "billing_initializing"));
    }

    @Test
    public void aPaidSubscriptionMakesThePremiumStatusAndTurnsAdsOff() throws Exception {
        SingleBotActivity chat = SdkTestSupport.openChat(app).get();
        Pridatec.setPlayServices(true);
        // The installed client records in launchedSkus each SKU that the flow asks it to launch.
        PaidBillingClient paid = new PaidBillingClient().install();

        chat.launchBillingFlow();
        // The purchase completes asynchronously, so the premium status is polled instead of read
        // at once.
        waitFor("premium after the purchase", () -> Pridatec.isPremium(chat));

        // The first launched SKU must be the subscription SKU from the SDK's string resources.
        assertEquals(chat.getString(com.pridatec.android.sdk.R.string.sub_sku_string), paid.launchedSkus.get(0));
        assertTrue(events(app, "billing_subscription_successful") > 0);
        // Premium turns ads off, and a freshly built home screen shows the subscriptions item.
        assertFalse(Pridatec.enabledAds(chat));
        assertTrue(subscriptionsItemVisible());
    }
}
