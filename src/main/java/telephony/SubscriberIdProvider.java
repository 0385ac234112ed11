/*
 * Returns the subscriber ID from TelephonyManager unchanged, null included; a missing
 * TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class SubscriberIdProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(509);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getSubscriberId(context);
    }

    protected String getSubscriberId(Context context) throws ProviderException {
        return getTelephonyManager(context).getSubscriberId();
    }

}
