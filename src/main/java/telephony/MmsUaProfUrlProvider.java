/*
 * Returns the MMS user-agent profile URL from TelephonyManager, only from API 19 on.
 */
package telephony;

import android.content.Context;
import android.os.Build;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class MmsUaProfUrlProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(496);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getMmsUaProfUrl(context);
    }

    protected String getMmsUaProfUrl(Context context) throws ProviderException {
        // Below API 19 this throws without fetching TelephonyManager. Example: API 18 takes the
        // else branch, and API 19 reads the URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getTelephonyManager(context).getMmsUAProfUrl();
        } else {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
    }

}
