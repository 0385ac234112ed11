/*
 * Returns the network country ISO code from TelephonyManager unchanged, which may be empty; a
 * missing TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class NetworkCountryIsoProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(498);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getNetworkCountryIso(context);
    }

    protected String getNetworkCountryIso(Context context) throws ProviderException {
        return getTelephonyManager(context).getNetworkCountryIso();
    }

}
