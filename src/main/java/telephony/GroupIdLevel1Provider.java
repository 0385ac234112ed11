/*
 * Returns the group identifier level 1 from TelephonyManager, but only on API 18 or later and only
 * for a GSM phone type; any other case throws ProviderException.
 */
package telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class GroupIdLevel1Provider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(486);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getGroupIdLevel1(context);
    }

    protected String getGroupIdLevel1(Context context) throws ProviderException {
        TelephonyManager tm = getTelephonyManager(context);
        // The version test runs first and short-circuits, so getPhoneType is never called below
        // API 18. Example: a CDMA phone on API 21 fails the second test and throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            return tm.getGroupIdLevel1();
        } else {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
    }

}
