/*
 * Shows banner and interstitial ads in activities, but only after the Mobile Ads SDK has been
 * initialized once, and that happens only when the consent flow reports that ads can be requested.
 * showCookiesConsentDialogIfNeeded runs that flow and recreates the activity after the form
 * closes; until then canShowAds is false, banners stay hidden and interstitials do not load.
 * Banners are an AdView with id ads inside the ads_container view, found again by id for pause,
 * resume and destroy. Interstitials are wrapped by AdInterstitial, and showInterstitialAd shows
 * one in every three attempts, keeping counters and timestamps in ApplicationPreferences.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.briravex.setNotificationPolicy.ApplicationPreferences;
import com.briravex.setNotificationPolicy.Main;
import com.briravex.setNotificationPolicy.R;

@SuppressWarnings("unused")
public class AdsUtilities {

    private static final String COOKIES_CONSENT_OBTAINED_KEY = "cookies-consent-obtained";
    /**
     * The attempt counter is read modulo 3 by showInterstitialAd, and the shown counter and both
     * timestamps are only written, never read, in this class.
     */
    private static final String NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY = "number-of-interstitial-ads-show-attempts";
    private static final String NUMBER_OF_INTERSTITIAL_SHOWED_KEY = "number-of-interstitial-ads-showed";
    private static final String LAST_BANNER_ADS_SHOW_TIME_KEY = "last-banner-ads-show-time";
    private static final String LAST_INTERSTITIALS_SHOW_TIME_KEY = "last-interstitial-ads-show-time";

    public static final String GOOGLE_DATA_POLICY_LOCATION = "https://www.google.com/policies/privacy/partners/";

    /**
     * Set once by initialize and never reset here; it is the only condition checked by canShowAds.
     */
    private static boolean iInitialized = false;
    /**
     * Holds the AdView last bound by setAdsVisibility; destroyAds clears it only when it destroys
     * that same view.
     */
    private static AdView iCurrentAdView = null;

    /**
     * The flag makes repeated calls harmless, so both the consent callback and the immediate check
     * in showCookiesConsentDialogIfNeeded can call this.
     */
    private static void initialize(final Activity activity) {
        if (! iInitialized) {
            MobileAds.initialize(activity);
            iInitialized = true;
        }
    }

    private static boolean canShowAds() {
        return iInitialized;
    }

    /**
     * Runs when a banner finishes loading and checks isShowingAds again, because the setting may
     * have changed since the request. The timestamp is stored only when the banner is actually
     * made visible. The null check skips activities whose layout has no banner view.
     */
    private static void onBannerLoaded(final Activity activity) {
        boolean ads_allowed = Main.getInstance().isShowingAds();
        if (activity.findViewById(R.id.ads) != null) {
            if (ads_allowed) ApplicationPreferences.getInstance(activity).putLong(LAST_BANNER_ADS_SHOW_TIME_KEY, System.currentTimeMillis());
            activity.findViewById(R.id.ads_container).setVisibility(ads_allowed ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Width in dp is pixels divided by density, truncated by the int cast. For example, 1080 px at
     * density 2.75 gives 392.7, which becomes 392 dp for the anchored adaptive size.
     */
    private static AdSize getAdaptativeAdSize(final Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Lets each activity receive its own banner load event, which is forwarded to onBannerLoaded
     * for that activity.
     */
    public static class AdLoadedListener extends AdListener {

        private final Activity iActivity;

        public AdLoadedListener(final Activity activity) {
            iActivity = activity;
        }

        @Override
        public void onAdLoaded() {
            onBannerLoaded(iActivity);
        }
    }

    /**
     * Creates the AdView only the first time for a layout; later calls find it by id and reuse it,
     * so the listener argument is used only on creation. ads_container must be a LinearLayout for
     * the cast to work. The container is shown or hidden before loadAd, and a request is made only
     * when ads are both enabled and the SDK is initialized.
     */
    public static synchronized void setAdsVisibility(final Activity activity, final AdLoadedListener listener) {
        boolean show_ads = Main.getInstance().isShowingAds() && canShowAds();
        AdView adView = activity.findViewById(R.id.ads);
        if (adView == null) {
            adView = new AdView(activity);
            adView.setId(R.id.ads);
            adView.setAdListener(listener);
            adView.setAdUnitId(activity.getString(R.string.banner_ad_unit_id));
            adView.setAdSize(getAdaptativeAdSize(activity));
            ((LinearLayout) activity.findViewById(R.id.ads_container)).addView(adView);
        }
        iCurrentAdView = adView;
        activity.findViewById(R.id.ads_container).setVisibility(show_ads ? View.VISIBLE : View.GONE);
        if (show_ads) adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Passing true still goes through the isShowingAds and canShowAds checks of the other
     * overload; passing false only hides the container and leaves any existing AdView in place.
     */
    public static void setAdsVisibility(final Activity activity, boolean show_ads, final AdLoadedListener listener) {
        if (show_ads) setAdsVisibility(activity, listener);
        else activity.findViewById(R.id.ads_container).setVisibility(View.GONE);
    }

    /**
     * Any exception is logged and not rethrown, so calling this from activity teardown cannot
     * crash it; with no banner in the layout nothing happens.
     */
    public static synchronized void destroyAds(final Activity activity) {
        try {
            final AdView adView = activity.findViewById(R.id.ads);
            if (adView == null) return;
            if (iCurrentAdView == adView) iCurrentAdView = null;
            adView.destroy();
        } catch (Exception e) {
            LogUtilities.show(AdsUtilities.class, e);
        }
    }

    /**
     * Pauses the banner found by id; errors are logged and swallowed, like destroyAds.
     */
    public static synchronized void pauseAds(final Activity activity) {
        try {
            final AdView adView = activity.findViewById(R.id.ads);
            if (adView == null) return;
            adView.pause();
        } catch (Exception e) {
            LogUtilities.show(AdsUtilities.class, e);
        }
    }

    /**
     * Counterpart of pauseAds for when the activity resumes.
     */
    public static synchronized void resumeAds(final Activity activity) {
        try {
            final AdView adView = activity.findViewById(R.id.ads);
            if (adView == null) return;
            adView.resume();
        } catch (Exception e) {
            LogUtilities.show(AdsUtilities.class, e);
        }
    }

    /**
     * Returns true when the SDK is not yet initialized and a consent update was started, and false
     * once ads are already initialized. Each call made before initialization starts a new consent
     * request.
     */
    public static boolean showCookiesConsentDialogIfNeeded(final Activity activity) {
        if (!canShowAds()) {
            ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().build();
            final ConsentInformation consent_information = UserMessagingPlatform.getConsentInformation(activity);
            consent_information.requestConsentInfoUpdate(activity, parameters, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                @Override
                public void onConsentInfoUpdateSuccess() {
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            if (formError != null) LogUtilities.show(AdsUtilities.class, String.format("%s (%d)", formError.getMessage(), formError.getErrorCode()));
                            // After the form closes, the SDK is initialized if consent allows it,
                            // and the activity is recreated so that its banners are rebuilt with
                            // canShowAds now true.
                            if (consent_information.canRequestAds()) initialize(activity);
                            if (!activity.isFinishing() && !activity.isDestroyed()) activity.recreate();
                        }
                    });
                }
            }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                @Override
                public void onConsentInfoUpdateFailure(FormError formError) {
                    // A failed update is only logged, so the SDK stays uninitialized unless the
                    // check just below succeeds.
                    LogUtilities.show(AdsUtilities.class, String.format("%s (%d)", formError.getMessage(), formError.getErrorCode()));
                }
            });

            // Consent stored from an earlier session can already allow requests, so the SDK is
            // initialized right away instead of waiting for the asynchronous callbacks.
            if (consent_information.canRequestAds()) initialize(activity);
            return true;
        }
        return false;
    }

    /**
     * Waits about 100 ms on a background thread, then shows the ad in onPostExecute, which
     * AsyncTask runs on the main thread.
     */
    private static class ShowInterstitialTask extends AsyncTask<Void, Void, Void> {

        private static final long DELAY_BEFORE_SHOW_INTERSTITIAL = 100;

        private final AdInterstitial iInterstitial;
        private final AdInterstitial.OnInterstitialDismissed iListener;

        ShowInterstitialTask(final AdInterstitial interstitial, final AdInterstitial.OnInterstitialDismissed listener) {
            iInterstitial = interstitial;
            iListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ThreadUtilities.sleep(DELAY_BEFORE_SHOW_INTERSTITIAL);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The listener is attached just before show so that the full-screen callbacks of the
            // wrapped ad can report the dismissal to it.
            iInterstitial.setOnListenerDismissedCallback(iListener);
            iInterstitial.show();
        }
    }

    /**
     * Needed when the ad was created before SDK initialization, because load does nothing while
     * canShowAds is false.
     */
    public static void refreshInterstitialAd(final AdInterstitial interstitial) {
        interstitial.load();
    }

    public static AdInterstitial loadInterstitialAd(final Activity activity, boolean auto_refresh) {
        // Returns null when ads are disabled; showInterstitialAd accepts null and then calls the
        // listener at once.
        return Main.getInstance().isShowingAds() ? new AdInterstitial(activity, auto_refresh) : null;
    }

    public static AdInterstitial loadInterstitialAd(final Activity activity) {
        return loadInterstitialAd(activity, true);
    }

    /**
     * The counter advances only when a loaded ad exists and ads are enabled. Starting from 0,
     * attempts 0 and 3 show an ad, while attempts 1 and 2 call the listener immediately. If the ad
     * is missing or not loaded, the listener is also called at once, so the caller can always
     * continue.
     */
    public static void showInterstitialAd(final Context context, final AdInterstitial interstitial, final AdInterstitial.OnInterstitialDismissed listener) {
        boolean dismissed_called = false;
        if ((interstitial != null) && interstitial.isLoaded() && Main.getInstance().isShowingAds()) {
            int shows_attempts = ApplicationPreferences.getInstance(context).getInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, 0);
            ApplicationPreferences.getInstance(context).putInteger(NUMBER_OF_INTERSTITIAL_SHOW_ATTEMPTS_KEY, shows_attempts + 1);
            if ((shows_attempts % 3) == 0) {
                // When the ad is shown, the listener is not called here. It is called from the
                // full-screen callback instead, once the user closes the ad or it fails to show.
                dismissed_called = true;
                ApplicationPreferences.getInstance(context).putLong(LAST_INTERSTITIALS_SHOW_TIME_KEY, System.currentTimeMillis());
                ApplicationPreferences.getInstance(context).putInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, ApplicationPreferences.getInstance(context).getInteger(NUMBER_OF_INTERSTITIAL_SHOWED_KEY, 0) + 1);
                AsyncTaskUtilities.execute(new ShowInterstitialTask(interstitial, listener));
            }
        }
        if (!dismissed_called && (listener != null)) listener.onAdClosed();
    }

    /**
     * Subclasses InterstitialAd but passes calls to the ad held in iInterstitialAd once it has
     * loaded. A full-screen callback set from outside is stored and called after the internal one,
     * which handles the dismissal listener and auto refresh.
     */
    public static class AdInterstitial extends InterstitialAd {

        private final Activity iActivity;
        private final boolean iAutoRefresh;
        private boolean iLoading = false;
        private OnInterstitialDismissed iOnInterstitialDismissed = null;
        private InterstitialAd iInterstitialAd = null;
        private FullScreenContentCallback iFullScreenContentCallback = null;

        AdInterstitial(final Activity activity, boolean auto_refresh) {
            iActivity = activity;
            iAutoRefresh = auto_refresh;
            load();
        }

        public String getAdUnitId() {
            return iActivity.getString(R.string.interstitial_ad_unit_id);
        }

        /**
         * iLoading blocks overlapping requests, and before SDK initialization the call is ignored,
         * including the one made by the constructor.
         */
        public void load() {
            if (!iLoading && canShowAds()) {
                iLoading = true;
                InterstitialAd.load(iActivity, getAdUnitId(), new AdRequest.Builder().build(), new InterstitialLoadCallbacks());
            }
        }

        /**
         * True from a successful load until the ad reports it was shown.
         */
        public boolean isLoaded() {
            return (iInterstitialAd != null);
        }

        public void show(final Activity activity) {
            if (iInterstitialAd != null) iInterstitialAd.show(activity);
        }

        public void show() {
            show(iActivity);
        }

        public void setOnListenerDismissedCallback(OnInterstitialDismissed listener) {
            iOnInterstitialDismissed = listener;
        }

        public OnInterstitialDismissed getOnInterstitialDismissed() {
            return iOnInterstitialDismissed;
        }

        @Override
        public void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback) {
            iFullScreenContentCallback = callback;
        }

        @Nullable
        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return iFullScreenContentCallback;
        }

        @Override
        public void setImmersiveMode(boolean b) {
            if (iInterstitialAd != null) iInterstitialAd.setImmersiveMode(b);
        }

        @Nullable
        @Override
        public ResponseInfo getResponseInfo() {
            return (iInterstitialAd != null) ? iInterstitialAd.getResponseInfo() : null;
        }

        @Override
        public void setOnPaidEventListener(@Nullable OnPaidEventListener onPaidEventListener) {
            if (iInterstitialAd != null) iInterstitialAd.setOnPaidEventListener(onPaidEventListener);
        }

        @Nullable
        @Override
        public OnPaidEventListener getOnPaidEventListener() {
            return (iInterstitialAd != null) ? iInterstitialAd.getOnPaidEventListener() : null;
        }

        public interface OnInterstitialDismissed {
            void onAdClosed();
        }

        private class InterstitialLoadCallbacks extends InterstitialAdLoadCallback {

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The callback is installed on each newly loaded ad, so dismissal and failure
                // reach whichever listener was set most recently.
                iLoading = false;
                iInterstitialAd = interstitialAd;
                iInterstitialAd.setFullScreenContentCallback( new FullScreenContentCallback() {

                    public void onAdDismissedFullScreenContent() {
                        OnInterstitialDismissed listener = iOnInterstitialDismissed;
                        if (listener != null) listener.onAdClosed();
                        if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdDismissedFullScreenContent();
                    }

                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        // Nothing was shown, so the caller continues as if it had been closed.
                        OnInterstitialDismissed listener = iOnInterstitialDismissed;
                        if (listener != null) listener.onAdClosed();
                        if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdFailedToShowFullScreenContent(error);
                    }

                    public void onAdShowedFullScreenContent() {
                        // Clearing the reference makes isLoaded false, so the same ad is not shown
                        // twice; with auto refresh the next ad starts loading right away.
                        iInterstitialAd = null;
                        if (iFullScreenContentCallback != null) iFullScreenContentCallback.onAdShowedFullScreenContent();
                        if (iAutoRefresh) load();
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                // Only the flag is reset; there is no retry, so a new load needs
                // refreshInterstitialAd or a later show with auto refresh.
                iLoading = false;
            }
        }
    }
}
