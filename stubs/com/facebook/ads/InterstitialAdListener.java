// Stand-in for the Facebook Audience Network SDK's InterstitialAdListener: the callbacks FacebookAdapter implements.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
