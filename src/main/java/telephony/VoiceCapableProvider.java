/*
 * Returns whether TelephonyManager reports the device as voice capable, from API 22 on, as a
 * non-null Boolean.
 */
package telephony;

import android.content.Context;
import android.os.Build;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class VoiceCapableProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(493);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getVoiceCapable(context);
    }

    protected Boolean getVoiceCapable(Context context) throws ProviderException {
        // Below API 22 this throws without fetching TelephonyManager. Example: API 21 takes the
        // else branch, and API 22 reads the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return getTelephonyManager(context).isVoiceCapable();
        } else {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
    }

}
