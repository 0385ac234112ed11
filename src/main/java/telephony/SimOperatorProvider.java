/*
 * Returns the SIM operator code string from TelephonyManager unchanged, which may be empty; a
 * missing TelephonyManager surfaces as ProviderException.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class SimOperatorProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(505);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getSimOperator(context);
    }

    protected String getSimOperator(Context context) throws ProviderException {
        return getTelephonyManager(context).getSimOperator();
    }

}
