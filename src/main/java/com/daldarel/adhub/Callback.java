package com.daldarel.adhub;

import android.view.View;

/**
 * Result of a native ad request.
 */
public interface Callback {
    void onAdLoaded(View view);

    void onLoadError();
}
