// Stand-in for the Google Mobile Ads SDK's MobileAds, which no registry serves: it only notes that
// the SDK was initialised; no ad service is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    static String applicationId;

    public static void initialize(Context context, String applicationId) {
        MobileAds.applicationId = applicationId;
    }
}
