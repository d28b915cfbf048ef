// Stand-in for Facebook's Android SDK (a sign-in and sharing service that can't be had here):
// only the members that myEbooks calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
