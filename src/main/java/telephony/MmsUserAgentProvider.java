/*
 * Returns the MMS user-agent string from TelephonyManager, only from API 19 on.
 */
package telephony;

import android.content.Context;
import android.os.Build;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class MmsUserAgentProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(497);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getMmsUserAgent(context);
    }

    protected String getMmsUserAgent(Context context) throws ProviderException {
        // Below API 19 this throws without fetching TelephonyManager. Example: API 18 takes the
        // else branch, and API 19 reads the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getTelephonyManager(context).getMmsUserAgent();
        } else {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
    }

}
