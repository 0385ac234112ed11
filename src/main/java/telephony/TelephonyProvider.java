/*
 * Serves as the shared base for the telephony providers. It declares one required permission from
 * StringLookup and supplies getTelephonyManager, which each subclass here calls.
 */
package telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import atd.strings.StringLookup;
import atd.core.PermissionProvider;
import atd.core.ProviderException;

import java.util.Collections;
import java.util.List;

abstract class TelephonyProvider extends PermissionProvider {

    @Override
    protected List<String> getPermissions() {
        return Collections.singletonList(StringLookup.get(483));
    }

    TelephonyManager getTelephonyManager(Context context) throws ProviderException {
        // A null result from the system service lookup becomes ProviderException, so subclasses
        // need no null check of their own.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(StringLookup.get(484));
        if (tm == null) {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }
        return tm;
    }

}
