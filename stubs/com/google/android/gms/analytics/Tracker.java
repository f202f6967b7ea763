/*
 * Stand-in for the analytics tracker of Google Play services, which is not served here and is an
 * outside service that is not rebuilt: send() writes the hit to the log (tag "Tracker") instead
 * of sending it.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
        Log.i("Tracker", params.toString());
    }
}
