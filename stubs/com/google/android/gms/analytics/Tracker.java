// Stand-in for Google Analytics' Tracker (not served by Maven Central). There is no analytics
// server here: each hit is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("Tracker", hit.toString());
    }
}
