/*
 * Returns the TelephonyManager device ID unchanged, null included; a missing TelephonyManager
 * surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class DeviceIdProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(485);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getDeviceId(context);
    }

    protected String getDeviceId(Context context) throws ProviderException {
        return getTelephonyManager(context).getDeviceId();
    }

}
