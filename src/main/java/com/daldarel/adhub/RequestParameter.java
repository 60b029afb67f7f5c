package com.daldarel.adhub;

/**
 * Per-request ids. A null id makes the network use its configured default, if it has one.
 */
public class RequestParameter {
    // AdMob ad unit id.
    public String adUnit;
    // Facebook placement id.
    public String placementId;
}
