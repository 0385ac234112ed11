/*
 * Returns a Settings.Secure string on API 23 and below. The setting's name is not written here: it
 * is read at run time from a public static String field of Settings.Secure, looked up by name. On
 * later APIs, or when that field is absent or inaccessible, a ProviderException is thrown instead.
 */
package settings.secure;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import atd.strings.StringLookup;
import atd.core.ProviderException;
import atd.core.ValueProvider;

import java.lang.reflect.Field;

public final class ReflectedSecureStringSetting implements ValueProvider {

    @Override
    public String getKey() {
        return StringLookup.get(472);
    }

    @Override
    public Object getValue(Context context) throws ProviderException {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            try {
                // The setting key is read from a constant field of Settings.Secure
                Field f = Settings.Secure.class.getField(StringLookup.get(473));
                // Passing null as the receiver reads the field as a static value.
                String key = (String) f.get(null);
                return Settings.Secure.getString(context.getContentResolver(), key);
            } catch (NoSuchFieldException | IllegalAccessException ignore) {
            }
        }

        // Reached both on API 24 and later and after a failed reflection on older APIs, so callers
        // see one error for either case.
        throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
    }

    private static final String KEY_NAME = StringLookup.get(474);

}
