/*
 * Turns one Settings.Secure string into a JSONArray by splitting it on a separator from
 * StringLookup. A null or empty setting gives an empty array, never null.
 */
package settings.secure;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import atd.strings.StringLookup;
import atd.core.ValueProvider;

import org.json.JSONArray;

public class SecureListSetting implements ValueProvider {

    @Override
    public String getKey() {
        return StringLookup.get(475);
    }

    @Override
    public Object getValue(Context context) {
        JSONArray ret = new JSONArray();
        String list = Settings.Secure.getString(context.getContentResolver(), StringLookup.get(476));
        if (!TextUtils.isEmpty(list)) {
            // split reads the separator as a regular expression and drops trailing empty pieces.
            String[] items = list.split(StringLookup.get(477));
            for (String item : items) {
                ret.put(item);
            }
        }
        return ret;
    }

}
