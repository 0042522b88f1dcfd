// Stand-in for Play services' AdvertisingIdClient (ads identifier, not to be had here): one
// advertising id, generated once per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    /**
     * Random for each process here; Play services keeps one id per device until the user resets
     * it.
     */
    private static final String AD_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Log.i("StandIn.AdId", "advertising id " + AD_ID);
        return new Info(AD_ID);
    }

    public static final class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
