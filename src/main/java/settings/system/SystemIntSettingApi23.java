/*
 * Reads one integer from Settings.System, only on API 23 and later. Below that, readSetting throws
 * ProviderException. Otherwise getValue returns the boxed value, or null when the setting is
 * missing or cannot be read as an integer.
 */
package settings.system;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import atd.strings.StringLookup;
import atd.core.ProviderException;
import atd.core.ValueProvider;

public class SystemIntSettingApi23 implements ValueProvider {

    @Override
    public String getKey() {
        return StringLookup.get(478);
    }

    @Override
    public Object getValue(Context context) throws ProviderException {
        return readSetting(context);
    }

    public Integer readSetting(Context context) throws ProviderException {

        // Example: API 22 throws here, and API 23 goes on to the lookup under index 479.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }

        ContentResolver cr = context.getContentResolver();
        Integer value;
        try {
            value = Settings.System.getInt(cr, StringLookup.get(479));
        } catch (Settings.SettingNotFoundException e) {
            value = null;
        }

        return value;

    }

}
