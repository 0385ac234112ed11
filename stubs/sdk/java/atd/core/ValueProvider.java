/*
 * Stand-in for the atd host SDK (atd.core.ValueProvider), which no registry serves: a reader of one
 * device value, reported under its key. Only the members the readers in telephony/, settings/ and
 * storage/ use. See the README's list of stand-ins.
 */
package atd.core;

import android.content.Context;

public interface ValueProvider {

    String getKey();

    Object getValue(Context context) throws ProviderException;
}
