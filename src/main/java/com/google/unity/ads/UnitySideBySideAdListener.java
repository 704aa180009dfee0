package com.google.unity.ads;

import com.google.android.gms.ads.LoadAdError;

/**
 * Receives the ad events of a {@link UnitySideBySideAd}. The game's scripts implement it. Each
 * call arrives on a new background thread, so calls have no fixed order.
 */
public interface UnitySideBySideAdListener {

    /**
     * Called when an ad has loaded.
     */
    void onAdLoaded();

    /**
     * Called when an ad request failed.
     *
     * @param error The error that says why.
     */
    void onAdFailedToLoad(LoadAdError error);

    /**
     * Called when an impression is recorded for an ad.
     */
    void onAdImpression();

    /**
     * Called when the ad is tapped.
     */
    void onAdClicked();

    /**
     * Called when the ad is closed, by the ad itself or by the close button.
     */
    void onAdClosed();

    /**
     * Called when the ad is estimated to have earned money.
     *
     * @param precisionType The precision of the value.
     * @param valueMicros   The value in micros of the currency.
     * @param currencyCode  The ISO 4217 currency code.
     */
    void onPaidEvent(int precisionType, long valueMicros, String currencyCode);
}
