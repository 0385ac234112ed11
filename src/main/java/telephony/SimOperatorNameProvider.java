/*
 * Returns the SIM operator name from TelephonyManager unchanged, which may be empty; a missing
 * TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class SimOperatorNameProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(506);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getSimOperatorName(context);
    }

    protected String getSimOperatorName(Context context) throws ProviderException {
        return getTelephonyManager(context).getSimOperatorName();
    }

}
