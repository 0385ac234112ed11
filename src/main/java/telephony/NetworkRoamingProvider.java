/*
 * Returns TelephonyManager.isNetworkRoaming autoboxed to Boolean, so the value is never null; a
 * missing TelephonyManager surfaces as ProviderException.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class NetworkRoamingProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(490);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getNetworkRoaming(context);
    }

    protected Boolean getNetworkRoaming(Context context) throws ProviderException {
        return getTelephonyManager(context).isNetworkRoaming();
    }

}
