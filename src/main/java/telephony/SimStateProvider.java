/*
 * Returns the TelephonyManager SIM state as a boxed int constant, never null; a missing
 * TelephonyManager surfaces as ProviderException.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class SimStateProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(508);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getSimState(context);
    }

    protected Integer getSimState(Context context) throws ProviderException {
        return getTelephonyManager(context).getSimState();
    }

}
