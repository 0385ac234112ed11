/*
 * Checks LinphoneManager.reRegister against a real Core under Robolectric. LinphonePreferences
 * gets the application before each manager is built, and the manager is destroyed after each test.
 * The test starts the library and creates one UDP account with dial prefix 254. It then
 * re-registers with a UserPhone carrying a new id, server and pin. After the main looper runs, the
 * single remaining proxy config carries the new username, keeps the prefix and is registered.
 */
package com.solredex.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.solredex.phone.model.user.UserPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AccountCreator;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinphoneManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LinphoneManager manager;

    @Before
    public void setUp() {
        LinphonePreferences.instance().setContext(app);
        manager = new LinphoneManager(app);
    }

    @After
    public void tearDown() {
        manager.destroy();
    }

    private ProxyConfig createAccount(String username, String password) {
        AccountCreator creator = manager.getAccountCreator();
        creator.setUsername(username);
        creator.setDomain("sip.solredex.test");
        creator.setPassword(password);
        creator.setTransport(TransportType.Udp);
        ProxyConfig config = creator.createProxyConfig();
        // Runs the tasks posted to the main looper during creation before the config is returned
        // and changed.
        shadowOf(Looper.getMainLooper()).idle();
        return config;
    }

    @Test
    public void reRegisterReplacesTheAccountWithTheServersAndKeepsTheDialPrefix() {
        manager.startLibLinphone(false, new CoreListenerStub());
        createAccount("005555254712345678", "").setDialPrefix("254");
        UserPhone phone = new UserPhone();
        phone.setId("005555254799999999");
        phone.setSvrIP("sip2.solredex.test");
        phone.setPin("8765");

        manager.reRegister(phone, null);
        shadowOf(Looper.getMainLooper()).idle();

        ProxyConfig[] configs = LinphoneManager.getCore().getProxyConfigList();
        // Only one config remains, so the old account did not stay beside the new one.
        assertEquals(1, configs.length);
        assertEquals("005555254799999999", LinphonePreferences.instance().getAccountUsername(0));
        assertEquals("254", configs[0].getDialPrefix());
        // The Ok state is read only after the looper has run following reRegister.
        assertEquals(RegistrationState.Ok, configs[0].getState());
    }
}
