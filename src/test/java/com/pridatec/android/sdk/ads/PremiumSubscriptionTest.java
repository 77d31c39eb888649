package com.pridatec.android.sdk.ads;

import static com.pridatec.android.sdk.ads.ChatScreen.idle;
import static com.pridatec.android.sdk.ads.ChatScreen.logged;
import static com.pridatec.android.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MenuItem;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.navigation.NavigationView;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.activities.SingleBotActivity;

import messenger.x.chat.bot.messenger.HomeActivity;
import messenger.x.chat.bot.messenger.TestMessengerApplication;
import messenger.x.chat.bot.messenger.release.R;

import org.dizitart.no2.Document;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J28: billing set-up on the chat screen, the premium status, the subscription purchase flow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMessengerApplication.class, shadows = UnrootedDevice.class, instrumentedPackages = "com.scottyab.rootbeer")
public class PremiumSubscriptionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The store and the billing client outlive a test: no premium status leaks into the next one. */
    @After
    public void forgetThePurchase() throws Exception {
        PaidBillingClient.setClient(null);
        Pridatec.getConfigRepository(app).update(ObjectFilters.eq("bot_token", ChatScreen.TOKEN),
                Document.createDocument("premium", false));
    }

    private static boolean subscriptionsItemVisible() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        MenuItem item = nav.getMenu().findItem(R.id.subscriptions);
        assertNotNull(item);
        return item.isVisible();
    }

    @Test
    public void billingIsSetUpButTheUserIsNotPremium() {
        SingleBotActivity chat = ChatScreen.open(app, true);

        BillingClient client = Pridatec.getBillingClient();
        assertNotNull("installed by Play: the chat screen sets up billing", client);
        assertTrue(logged(app, "billing_initializing"));
        assertFalse(client.isReady());
        assertFalse(logged(app, "billing_initialized"));
        assertFalse(Pridatec.isPremium(chat));
        assertTrue("not premium: ads stay on", Pridatec.enabledAds(chat));
        assertFalse(subscriptionsItemVisible());
    }

    @Test
    public void purchaseFlowWithTheStandInEndsUnpaid() {
        SingleBotActivity chat = ChatScreen.open(app, true);
        // even on a device with Play services the stand-in client never gets ready
        Pridatec.setPlayServices(true);

        chat.launchBillingFlow();
        idle(100);

        assertEquals("Oops, Billing is not available at the moment", ShadowToast.getTextOfLatestToast());
        assertFalse(logged(app, "launched_billing_flow"));
        assertFalse(Pridatec.isPremium(chat));
    }

    @Test
    public void withoutPlayServicesThePurchaseFlowIsRefused() {
        SingleBotActivity chat = ChatScreen.open(app, true);
        Pridatec.setPlayServices(false);

        chat.launchBillingFlow();

        assertTrue(logged(app, "error_billing_not_available"));
        assertFalse(logged(app, "init_billing_flow"));
    }

    @Test
    public void notInstalledByPlayNoBillingIsSetUp() throws Exception {
        PaidBillingClient.setClient(null);
        ChatScreen.open(app, false);

        assertEquals(null, Pridatec.getBillingClient());
        assertFalse(logged(app, "billing_initializing"));
    }

    @Test
    public void aPaidSubscriptionMakesThePremiumStatusAndTurnsAdsOff() throws Exception {
        SingleBotActivity chat = ChatScreen.open(app, true);
        Pridatec.setPlayServices(true);
        PaidBillingClient paid = new PaidBillingClient().install();

        chat.launchBillingFlow();
        waitFor("premium after the purchase", () -> Pridatec.isPremium(chat));

        assertEquals(chat.getString(com.pridatec.android.sdk.R.string.sub_sku_string), paid.launchedSkus.get(0));
        assertTrue(logged(app, "billing_subscription_successful"));
        assertFalse(Pridatec.enabledAds(chat));
        assertTrue(subscriptionsItemVisible());
    }
}
