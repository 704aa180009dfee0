/*
 * Stand-in for the ad SDK's class of the same name, which can't be had here: a request that
 * carries nothing, made with new AdRequest.Builder().build().
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
