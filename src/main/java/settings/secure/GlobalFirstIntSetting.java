/*
 * Reads one integer setting, from Settings.Global on API 17 and above and from Settings.Secure
 * below that, each under its own StringLookup name, and returns null when the setting is missing
 * or not an integer.
 */
package settings.secure;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import atd.strings.StringLookup;
import atd.core.ProviderException;
import atd.core.ValueProvider;

public class GlobalFirstIntSetting implements ValueProvider {

    @Override
    public String getKey() {
        return StringLookup.get(460);
    }

    @Override
    public Object getValue(Context context) throws ProviderException {
        return readSetting(context);
    }

    public Integer readSetting(Context context) {
        ContentResolver cr = context.getContentResolver();
        try {
            // Example: API 16 takes the Secure branch with index 462, and API 17 or later uses
            // index 461.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Global.getInt(cr, StringLookup.get(461));
            } else {
                return Settings.Secure.getInt(cr, StringLookup.get(462));
            }
        } catch (Settings.SettingNotFoundException e) {
            return null;
        }
    }

}
