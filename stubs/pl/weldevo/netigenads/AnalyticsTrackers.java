// Stand-in for the maker's ad library's AnalyticsTrackers: hands out the one Tracker, which only
// logs its hits.
package pl.weldevo.netigenads;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class AnalyticsTrackers {
    private static final AnalyticsTrackers INSTANCE = new AnalyticsTrackers();

    private final Tracker tracker = new Tracker();

    public static AnalyticsTrackers getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker get() {
        return tracker;
    }
}
