package atd;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atd.core.ProviderException;
import atd.core.ValueProvider;
import settings.global.*;
import settings.secure.*;
import settings.system.*;
import storage.*;
import telephony.*;

/**
 * Example: does the atd host's part for the device-data readers (telephony/, settings/, storage/):
 * runs every reader on the app's context and prints each key with its value, or with the code of
 * the ProviderException it threw. Not a test (Surefire's default includes skip it); run it with
 * mvn -B test -Dtest=ReadDeviceValues -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReadDeviceValues {

    @Test
    public void run() {
        // Nothing is granted to this context, so the permission-gated readers print
        // PERMISSION_NOT_GRANTED.
        Application app = RuntimeEnvironment.getApplication();
        // Readers run and print in this order. A reader that is not in this array is never run.
        ValueProvider[] readers = {
                new GlobalIntSetting(), new SecureIntSettingApi21(), new GlobalFirstIntSetting(),
                new GlobalFirstIntSettingAlt(), new SecureIntSettingPlain(), new SecureIntSettingApi19(),
                new SecureIntSettingApi21Alt(), new ReflectedSecureStringSetting(), new SecureListSetting(),
                new SystemIntSettingApi23(), new SystemIntSettingApi23Alt(), new DataPartitionSize(),
                new DeviceIdProvider(), new GroupIdLevel1Provider(), new HasIccCardProvider(),
                new HearingAidSupportedProvider(), new NetworkRoamingProvider(), new SmsCapableProvider(),
                new TtyModeSupportedProvider(), new VoiceCapableProvider(), new WorldPhoneProvider(),
                new Line1NumberProvider(), new MmsUaProfUrlProvider(), new MmsUserAgentProvider(),
                new NetworkCountryIsoProvider(), new NetworkOperatorProvider(), new NetworkOperatorNameProvider(),
                new NetworkTypeProvider(), new PhoneCountProvider(), new PhoneTypeProvider(),
                new SimCountryIsoProvider(), new SimOperatorProvider(), new SimOperatorNameProvider(),
                new SimSerialNumberProvider(), new SimStateProvider(), new SubscriberIdProvider(),
                new VoiceMailAlphaTagProvider(), new VoiceMailNumberProvider()};
        for (ValueProvider reader : readers) {
            Object value;
            try {
                value = reader.getValue(app);
            } catch (ProviderException e) {
                // Only ProviderException is caught. Any other exception ends the run, and the
                // readers after it are skipped.
                value = e.getErrorCode();
            }
            // getKey is read after getValue, whatever getValue returned or threw.
            System.out.println(reader.getKey() + " = " + value);
        }
    }
}
