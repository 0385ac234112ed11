/*
 * Reads one integer from Settings.Secure, only on API 21 and later. Below that, readSetting throws
 * ProviderException. Otherwise getValue returns the boxed value, or null when the setting is
 * missing or cannot be read as an integer.
 */
package settings.secure;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import atd.strings.StringLookup;
import atd.core.ProviderException;
import atd.core.ValueProvider;

public class SecureIntSettingApi21 implements ValueProvider {

    @Override
    public String getKey() {
        return StringLookup.get(458);
    }

    @Override
    public Object getValue(Context context) throws ProviderException {
        return readSetting(context);
    }

    public Integer readSetting(Context context) throws ProviderException {

        // Example: API 20 throws here, and API 21 goes on to the lookup under index 459.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }

        ContentResolver cr = context.getContentResolver();
        Integer value;
        try {
            value = Settings.Secure.getInt(cr, StringLookup.get(459));
        } catch (Settings.SettingNotFoundException e) {
            value = null;
        }

        return value;

    }

}
