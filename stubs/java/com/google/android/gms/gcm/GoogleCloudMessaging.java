/*
 * Stand-in for play-services-gcm's GoogleCloudMessaging (no registry serves it). A device service:
 * register() hands out a registration id made from the package and the sender id, or fails as the
 * service does when the sender id is empty or the service can't be reached (serviceAvailable
 * false); getMessageType() reads the intent as GCM delivers it.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** Whether the registration service answers, as a device with or without its connection. */
    public static boolean serviceAvailable = true;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (!serviceAvailable) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return UUID.nameUUIDFromBytes((context.getPackageName() + ":" + senderIds[0]).getBytes()).toString();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
