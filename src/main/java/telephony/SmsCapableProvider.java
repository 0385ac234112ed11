/*
 * Returns whether TelephonyManager reports the device as SMS capable, from API 21 on, as a
 * non-null Boolean.
 */
package telephony;

import android.content.Context;
import android.os.Build;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class SmsCapableProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(491);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getSmsCapable(context);
    }

    protected Boolean getSmsCapable(Context context) throws ProviderException {
        // Below API 21 this throws without fetching TelephonyManager. Example: API 20 takes the
        // else branch, and API 21 reads the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getTelephonyManager(context).isSmsCapable();
        } else {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
    }

}
