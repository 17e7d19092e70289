// Stand-in for the AnyThink (Taku) ad SDK, written for this app from its call sites; not the real SDK.
package com.anythink.core.api;

public class ATAdInfo {
    private final String showId;
    private final double ecpm;
    private final String currency;

    public ATAdInfo(String showId, double ecpm, String currency) {
        this.showId = showId;
        this.ecpm = ecpm;
        this.currency = currency;
    }

    public double getEcpm() { return ecpm; }

    public String getCurrency() { return currency; }

    public String getShowId() { return showId; }
}
