/*
 * Returns the network operator name from TelephonyManager unchanged, which may be empty; a missing
 * TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class NetworkOperatorNameProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(500);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getNetworkOperatorName(context);
    }

    protected String getNetworkOperatorName(Context context) throws ProviderException {
        return getTelephonyManager(context).getNetworkOperatorName();
    }

}
