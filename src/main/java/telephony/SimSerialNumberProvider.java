/*
 * Returns the SIM serial number from TelephonyManager unchanged, null included; a missing
 * TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class SimSerialNumberProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(507);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getSimSerialNumber(context);
    }

    protected String getSimSerialNumber(Context context) throws ProviderException {
        return getTelephonyManager(context).getSimSerialNumber();
    }

}
