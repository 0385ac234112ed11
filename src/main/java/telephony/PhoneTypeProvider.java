/*
 * Returns the TelephonyManager phone type as a boxed int constant, never null; a missing
 * TelephonyManager surfaces as ProviderException.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class PhoneTypeProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(503);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getPhoneType(context);
    }

    protected Integer getPhoneType(Context context) throws ProviderException {
        return getTelephonyManager(context).getPhoneType();
    }

}
