/*
 * Returns the network operator code string from TelephonyManager unchanged, which may be empty; a
 * missing TelephonyManager surfaces as ProviderException.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class NetworkOperatorProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(499);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getNetworkOperator(context);
    }

    protected String getNetworkOperator(Context context) throws ProviderException {
        return getTelephonyManager(context).getNetworkOperator();
    }

}
