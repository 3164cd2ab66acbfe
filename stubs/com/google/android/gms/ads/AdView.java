// Stand-in for AdMob's AdView (not the real SDK): an empty FrameLayout that loads nothing;
// loadAd reports to the AdListener that no ad loaded, so the screen goes on without a banner.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    /** Loads nothing: the listener (if any) hears onAdFailedToLoad on the main thread. */
    public void loadAd(AdRequest request) {
        // Needs no ad size or unit id; AdMob throws IllegalStateException without them.
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (listener != null) {
                listener.onAdFailedToLoad(new LoadAdError(3, "No ad to show (stand-in ads load nothing)"));
            }
        });
    }

    public void pause() { }

    public void resume() { }

    public void destroy() {
        adListener = null;
    }
}
