/*
 * Checks how the main and debug screens handle the ads banner and the interstitial. On a first
 * launch the main activity asks for consent, is destroyed and recreated, and only then shows the
 * banner. An interstitial that ends unloaded does not hold back the next screen, and a pro
 * purchase hides the banner and yields no interstitial.
 */
package com.briravex.setNotificationPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.briravex.utilities.AdsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndAdsTest extends AppTestCase {
    @Test
    public void theFirstStartAsksForConsentThenRecreatesTheScreenOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity first = controller.get();
        controller.setup();
        // The first instance is destroyed during setup with its banner still hidden, so consent is
        // handled before any ad shows and the controller now holds a new instance.
        assertTrue(first.isDestroyed());
        assertEquals(View.GONE, first.findViewById(R.id.ads_container).getVisibility());
        MainActivity recreated = controller.get();
        assertNotSame(first, recreated);
        assertTrue(Main.getInstance().isRunnableChecked());
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.ads_container).getVisibility());

        // A pause and resume must keep the recreated instance, which is the "once" in the test
        // name.
        controller.pause().resume();
        assertSame(recreated, controller.get());
        AdsUtilities.AdInterstitial interstitial = ReflectionHelpers.getField(recreated, "iInterstitialAd");
        // Draining the main looper lets the interstitial's load finish, and the test expects it to
        // end unloaded.
        idle();
        assertFalse(interstitial.isLoaded());
        // A failed load leaves room for the next one, which asks the network again.
        interstitial.load();
        // Pending work on the main looper shows that load() started a new request instead of being
        // refused after the earlier one ended unloaded.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void anUnloadedInterstitialLetsTheNextScreenOpenAtOnce() {
        startMain();
        DebugPreferencesActivity activity = Robolectric.buildActivity(DebugPreferencesActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ads_container).getVisibility());
        Intent next = new Intent(activity, HtmlActivity.class);
        // With nothing loaded, the intent is started directly, so the very same Intent object is
        // the next started activity.
        activity.openActivityAfterInterstitial(next);
        assertSame(next, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void paidScreensShowNoBanner() throws Exception {
        startMain();
        storeReports(PRO_SKU, 1, true);
        DebugPreferencesActivity activity = Robolectric.buildActivity(DebugPreferencesActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.ads_container).getVisibility());
        // A paid user gets no interstitial, while the ads view still exists inside the hidden
        // container.
        assertNull(AdsUtilities.loadInterstitialAd(activity));
        assertNotNull(activity.findViewById(R.id.ads));
    }
}
