package com.torvodor.android.lib.util;

import android.content.Context;

import java.security.SecureRandom;

/**
 * A random id of this installation: 16 lowercase hex characters, created on first use and kept
 * in the preferences, so it stays the same until the app data is cleared.
 */
public class DeviceIdentifier {

    private static final String PREF_NAME_DEVICE = "device";
    private static final String PREF_KEY_DEVICE_ID = "device.id";

    /**
     * synchronized keeps two threads from each creating and storing a different id.
     */
    public static synchronized String getID(Context context) {
        String id = AndroidUtil.getSharedPreferenceString(context, PREF_NAME_DEVICE, PREF_KEY_DEVICE_ID, null);
        if (id == null) {
            // %016x pads with zeros and shows negative longs as two's complement, e.g. 255 gives
            // "00000000000000ff".
            id = String.format("%016x", new SecureRandom().nextLong());
            AndroidUtil.putSharedPreferenceString(context, PREF_NAME_DEVICE, PREF_KEY_DEVICE_ID, id);
        }
        return id;
    }

}
