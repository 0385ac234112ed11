/*
 * Stand-in for the Linphone SDK's org.linphone.mediastream.Version, which no registry serves. See
 * the README's list of stand-ins.
 */
package org.linphone.mediastream;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

/** The Android platform the media streamer runs on. */
public final class Version {
    private Version() {}

    public static boolean sdkAboveOrEqual(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    public static List<String> getCpuAbis() {
        return Arrays.asList(Build.SUPPORTED_ABIS);
    }
}
