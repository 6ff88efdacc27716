// Stand-in for Google Play services' advertising id client, which no registry here serves: the id
// is one random UUID per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info INFO = new Info(UUID.randomUUID().toString());

    /**
     * The context is ignored and this never throws, unlike the library, which queries Play
     * services.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return INFO;
    }

    public static class Info {
        private final String mId;

        Info(String id) {
            mId = id;
        }

        public String getId() {
            return mId;
        }
    }
}
