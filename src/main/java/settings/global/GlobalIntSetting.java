/*
 * Reads one integer from Settings.Global under a name from StringLookup, only on API 17 through
 * API 25. getValue passes on readSetting's result: the boxed value, null when the setting is
 * missing or not an integer, or a ProviderException outside that range.
 */
package settings.global;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import atd.strings.StringLookup;
import atd.core.ProviderException;
import atd.core.ValueProvider;

public class GlobalIntSetting implements ValueProvider {

    @Override
    public String getKey() {
        return StringLookup.get(456);
    }

    @Override
    public Object getValue(Context context) throws ProviderException {
        return readSetting(context);
    }

    public Integer readSetting(Context context) throws ProviderException {

        // Both bounds are checked here. Example: API 25 passes, while API 16 and API 26 both throw
        // before the ContentResolver is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }

        ContentResolver cr = context.getContentResolver();
        Integer value;
        try {
            value = Settings.Global.getInt(cr, StringLookup.get(457));
        } catch (Settings.SettingNotFoundException e) {
            value = null;
        }

        return value;

    }

}
