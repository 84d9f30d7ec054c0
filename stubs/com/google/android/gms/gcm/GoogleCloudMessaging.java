/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves. register()
 * makes the registration id that the messaging service would hand out: one per sender, app and
 * device. Pushes themselves reach the app as broadcasts, which a test delivers.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = String.join(",", senderIds) + "|" + context.getPackageName() + "|" + device + "|" + Build.FINGERPRINT;
        return "APA91" + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
