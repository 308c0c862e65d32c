// Stand-in for Google Mobile Ads' AdSize (not served by Maven Central): only the smart banner's
// height, which SPL uses to size the banner area. No ad is shown here.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    /**
     * Fixed at 50 dp; a real smart banner's height varies with screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
