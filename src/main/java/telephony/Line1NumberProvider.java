package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

/**
 * Reports the line 1 phone number, which may be null or empty.
 */
public final class Line1NumberProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(495);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getLine1Number(context);
    }

    /**
     * A null value is passed through. Throws only if TelephonyManager is unavailable.
     */
    protected String getLine1Number(Context context) throws ProviderException {
        return getTelephonyManager(context).getLine1Number();
    }

}
