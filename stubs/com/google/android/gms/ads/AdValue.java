/*
 * Stand-in for the ad SDK's class of the same name, which can't be had here: what an ad earned,
 * as a precision type, a value in micros and a currency code.
 */
package com.google.android.gms.ads;

public class AdValue {

    private final int precisionType;
    private final long valueMicros;
    private final String currencyCode;

    public AdValue(int precisionType, long valueMicros, String currencyCode) {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
