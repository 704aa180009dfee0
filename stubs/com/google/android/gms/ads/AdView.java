/*
 * Stand-in for the ad SDK's banner view, which can't be had here; no ad network is reached. A
 * load fails when the ad unit ID is empty and succeeds otherwise. The view measures itself at its
 * AdSize, and a tap on it reports onAdClicked. Impressions, the ad's own close and paid values
 * come only from the ad network: a caller reports them through getAdListener and
 * getOnPaidEventListener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    /** The code of a load that failed because the request was invalid. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;

    public AdView(Context context) {
        super(context);
        setClickable(true);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener == null) {
            return;
        }

        if (adUnitId == null || adUnitId.isEmpty()) {
            adListener.onAdFailedToLoad(
                    new LoadAdError(ERROR_CODE_INVALID_REQUEST, "The ad unit ID is empty."));
        } else {
            adListener.onAdLoaded();
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();

        if (adListener != null) {
            adListener.onAdClicked();
        }

        return handled;
    }

    /** Takes the AdSize in px at the display density; with no size, the usual measure. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(
                resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
    }

    /** Nothing refreshes here, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
        onPaidEventListener = null;
    }
}
