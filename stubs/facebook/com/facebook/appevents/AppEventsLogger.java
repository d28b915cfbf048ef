// Stand-in for Facebook's Android SDK: app events are not logged anywhere.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }
}
