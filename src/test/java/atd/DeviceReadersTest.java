package atd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowStatFs;

import atd.core.ProviderException;
import atd.strings.StringLookup;
import settings.global.GlobalIntSetting;
import storage.DataPartitionSize;
import telephony.NetworkOperatorNameProvider;

/** The device-data readers as their host runs them: the permission gate, the API range, a read. */
@RunWith(RobolectricTestRunner.class)
public class DeviceReadersTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void telephonyReaderWithoutItsPermissionThrows() {
        // Robolectric grants no permission by default, so the reader must refuse before reading
        // anything.
        ProviderException e = assertThrows(ProviderException.class,
                () -> new NetworkOperatorNameProvider().getValue(mApp));
        assertEquals(ProviderException.ErrorCode.PERMISSION_NOT_GRANTED, e.getErrorCode());
    }

    @Test
    public void telephonyReaderWithItsPermissionReads() throws Exception {
        // The permission and the service name are hidden strings: grant the one and answer the other
        // with the device's TelephonyManager, under the stand-in's tokens.
        shadowOf(mApp).grantPermissions(StringLookup.get(483));
        TelephonyManager tm = mApp.getSystemService(TelephonyManager.class);
        ((ShadowContextImpl) Shadow.extract(mApp.getBaseContext())).setSystemService(StringLookup.get(484), tm);
        shadowOf(tm).setNetworkOperatorName("Solredex Net");

        assertEquals("Solredex Net", new NetworkOperatorNameProvider().getValue(mApp));
    }

    @Test
    public void settingReaderOutsideItsApiRangeThrows() {
        // Settings.Global is read on API 17 to 25 only; this runs on 35.
        ProviderException e = assertThrows(ProviderException.class, () -> new GlobalIntSetting().getValue(mApp));
        // The range check comes before any read, so no setting needs to be seeded here.
        assertEquals(ProviderException.ErrorCode.UNSUPPORTED_BY_PLATFORM_OR_DEPRECATED, e.getErrorCode());
    }

    @Test
    public void dataPartitionSizeIsTheTotalSize() throws Exception {
        // The counts are total 1000, free 300 and available 200. They differ so the test can tell
        // total from free or available.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200);

        // Total blocks times the shadow's fixed block size. The long keeps the product from
        // overflowing int.
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, new DataPartitionSize().getValue(mApp));
    }
}
