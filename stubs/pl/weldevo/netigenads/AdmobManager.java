// Stand-in for the maker's ad library's AdmobManager. No ad network is reachable here, so no ad
// ever loads: a full-screen ad is never shown and what was to follow it happens at once, and the
// banner stays empty.
package pl.weldevo.netigenads;

import android.content.Context;
import android.content.Intent;
import android.widget.RelativeLayout;

public class AdmobManager {
    private static AdmobManager instance;

    public OnAddClosedCallback onAddClosedCallback;

    private Context context;

    public static AdmobManager getInstance(Context context) {
        if (instance == null) instance = new AdmobManager();
        instance.context = context;
        return instance;
    }

    public void settingsAdLoader(Context context) {
    }

    public void showFullScreenAndChangeFragments(boolean changeFragments) {
        if (onAddClosedCallback != null) onAddClosedCallback.notLoaded();
    }

    public void showFullScreenIfAvailable(Intent intent, boolean startActivity, boolean showAd) {
        context.startActivity(intent);
    }

    public void onBannerAdResume(RelativeLayout bannerLayout) {
    }

    public void onBannerAdPause() {
    }
}
