/*
 * Reports the total size in bytes of the filesystem that holds the data directory, through StatFs.
 * The result is boxed as a Long, and below API 18 a ProviderException is thrown instead.
 */
package storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import atd.strings.StringLookup;
import atd.core.ProviderException;
import atd.core.ValueProvider;

import java.io.File;

public class DataPartitionSize implements ValueProvider {

    @Override
    public String getKey() {
        return StringLookup.get(482);
    }

    @Override
    public Object getValue(Context context) throws ProviderException {
        return getTotalBytes(context);
    }

    public Long getTotalBytes(Context context) throws ProviderException {

        // StatFs.getTotalBytes exists only from API 18, so this gate must stay ahead of the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new ProviderException(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, null);
        }

        final File path = Environment.getDataDirectory();
        // StatFs measures the whole partition under this path, not only the space that is free.
        final StatFs stat = new StatFs(path.getPath());
        return stat.getTotalBytes();
    }

}
