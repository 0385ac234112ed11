/*
 * Returns the SIM country ISO code from TelephonyManager unchanged, which may be empty; a missing
 * TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class SimCountryIsoProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(504);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getSimCountryIso(context);
    }

    protected String getSimCountryIso(Context context) throws ProviderException {
        return getTelephonyManager(context).getSimCountryIso();
    }

}
