/*
 * Returns the phone count reported by TelephonyManager as a boxed int, only from API 23 on.
 */
package telephony;

import android.content.Context;
import android.os.Build;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class PhoneCountProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(502);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getPhoneCount(context);
    }

    protected Integer getPhoneCount(Context context) throws ProviderException {
        // Below API 23 this throws without fetching TelephonyManager. Example: API 22 takes the
        // else branch, and API 23 returns the count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getTelephonyManager(context).getPhoneCount();
        } else {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
    }

}
