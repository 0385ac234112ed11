/*
 * Reads one integer from Settings.Secure on every API level, with no version gate. A missing or
 * non-integer setting gives null, so this path raises no ProviderException of its own.
 */
package settings.secure;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import atd.strings.StringLookup;
import atd.core.ProviderException;
import atd.core.ValueProvider;

public class SecureIntSettingPlain implements ValueProvider {

    @Override
    public String getKey() {
        return StringLookup.get(466);
    }

    @Override
    public Object getValue(Context context) throws ProviderException {
        return readSetting(context);
    }

    public Integer readSetting(Context context) {
        ContentResolver cr = context.getContentResolver();
        try {
            // The int is autoboxed to Integer, which is what lets the catch branch return null.
            return Settings.Secure.getInt(cr, StringLookup.get(467));
        } catch (Settings.SettingNotFoundException e) {
            return null;
        }
    }

}
