/*
 * Returns whether the device reports hearing-aid compatibility support, from API 23 on, as a
 * non-null Boolean.
 */
package telephony;

import android.content.Context;
import android.os.Build;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class HearingAidSupportedProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(489);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getHearingAidCompatibilitySupported(context);
    }

    protected Boolean getHearingAidCompatibilitySupported(Context context) throws ProviderException {
        // Below API 23 this throws without fetching TelephonyManager. Example: API 22 always takes
        // the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getTelephonyManager(context).isHearingAidCompatibilitySupported();
        } else {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
    }

}
