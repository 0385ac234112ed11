/*
 * Stand-in for the atd host SDK (atd.core.PermissionProvider), which no registry serves: a reader
 * that reads its value only when every permission it asks for is granted. Only the members the
 * telephony readers use. See the README's list of stand-ins.
 */
package atd.core;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

public abstract class PermissionProvider implements ValueProvider {

    protected abstract List<String> getPermissions();

    protected abstract Object readValue(Context context) throws ProviderException;

    @Override
    public final Object getValue(Context context) throws ProviderException {
        for (String permission : getPermissions()) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                throw new ProviderException(ProviderException.ErrorCode.PERMISSION_NOT_GRANTED, permission);
            }
        }
        return readValue(context);
    }
}
