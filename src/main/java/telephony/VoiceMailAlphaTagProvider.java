/*
 * Returns the voicemail alpha tag from TelephonyManager unchanged, null included; a missing
 * TelephonyManager surfaces as ProviderException from the base class.
 */
package telephony;

import android.content.Context;

import atd.strings.StringLookup;
import atd.core.ProviderException;

public final class VoiceMailAlphaTagProvider extends TelephonyProvider {

    @Override
    public String getKey() {
        return StringLookup.get(510);
    }

    @Override
    protected Object readValue(Context context) throws ProviderException {
        return getVoiceMailAlphaTag(context);
    }

    protected String getVoiceMailAlphaTag(Context context) throws ProviderException {
        return getTelephonyManager(context).getVoiceMailAlphaTag();
    }

}
