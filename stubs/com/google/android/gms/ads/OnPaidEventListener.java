/*
 * Stand-in for the ad SDK's interface of the same name, which can't be had here: hears the value
 * an ad earned.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {

    void onPaidEvent(AdValue adValue);
}
