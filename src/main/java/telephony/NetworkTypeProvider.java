/*
 * Returns the TelephonyManager network type as a boxed int constant, never null; a missing
 * TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class NetworkTypeProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(501);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getNetworkType(context);
    }

    protected Integer getNetworkType(Context context) throws ProviderException {
        return getTelephonyManager(context).getNetworkType();
    }

}
