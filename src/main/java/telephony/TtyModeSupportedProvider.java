/*
 * Returns whether TelephonyManager reports TTY mode support, from API 23 on, as a non-null
 * Boolean.
 */
package telephony;

import android.content.Context;
import android.os.Build;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class TtyModeSupportedProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(492);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getTtyModeSupported(context);
    }

    protected Boolean getTtyModeSupported(Context context) throws ProviderException {
        // Below API 23 this throws without fetching TelephonyManager. Example: API 22 takes the
        // else branch, and API 23 reads the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getTelephonyManager(context).isTtyModeSupported();
        } else {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
    }

}
