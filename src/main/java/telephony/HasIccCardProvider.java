/*
 * Returns TelephonyManager.hasIccCard autoboxed to Boolean, so the value is never null; a missing
 * TelephonyManager surfaces as ProviderException.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class HasIccCardProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(487);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getHasIccCard(context);
    }

    protected Boolean getHasIccCard(Context context) throws ProviderException {
        return getTelephonyManager(context).hasIccCard();
    }

}
