/*
 * Returns the voicemail number from TelephonyManager unchanged, null included; a missing
 * TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class VoiceMailNumberProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(511);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getVoiceMailNumber(context);
    }

    protected String getVoiceMailNumber(Context context) throws ProviderException {
        return getTelephonyManager(context).getVoiceMailNumber();
    }

}
